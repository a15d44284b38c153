/*
 * Emulates USB cameras for Robolectric tests: the Connection shadow sends close, bulk and control
 * calls on any UsbDeviceConnection to the instance held in the static current, which plugIn sets.
 * bulkOut parses a 31-byte block marked USBC, then either stores the data of the next out transfer
 * or queues reply bytes. bulkIn returns that queue, with each 13-byte USBS status given in a read
 * of its own. control reads and writes a register array and a two-row clock, choosing the
 * operation by the high byte of value. Tests then check writes, closes, block, clock and
 * registers.
 */
package cz.sollaria.mobiusactioncam.config;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the USB cameras (a device that can't be had): it answers the vendor bulk commands
 * (Mobius, N16) from a settings block, and the UVC extension-unit requests (Mobius Mini) from a
 * register map and a clock, and keeps what the app writes. Connection routes Robolectric's
 * UsbDeviceConnection to the current camera.
 */
public final class SimulatedCamera {

    /**
     * The Connection shadow has no state of its own, so plugging in another camera redirects every
     * open connection to it.
     */
    static SimulatedCamera current;

    final int vendorId, productId, deviceClass;
    String version;
    byte[] block;            // bulk cameras: the settings block, replaced by a write
    byte[] clock;            // bulk cameras: the last 24-byte clock write
    final byte[] registers = new byte[0x80];   // UVC camera
    final short[][] uvcClock = {{2024, 5, 17}, {10, 20, 30}};
    /**
     * writes counts block writes and register writes, not clock writes; closes counts connection
     * close calls.
     */
    int writes, closes;
    boolean refuseWrites;

    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private int expectOut;   // bytes of a data-out command still to come
    /**
     * True when the pending data-out command announced exactly 24 bytes, which sends its payload
     * to clock instead of block.
     */
    private boolean outIsClock;
    /**
     * Copied from bytes 4–7 of the last command block and echoed in each status block, so a status
     * can be matched to its command.
     */
    private byte[] tag = new byte[4];
    /**
     * A selector 0x1A write picks the register that the next 0x0A read returns; a 0x1C write picks
     * the uvcClock row that a 0x0C read returns.
     */
    private int selectedRegister, clockSelect;

    SimulatedCamera(int vendorId, int productId, int deviceClass, String version, int blockSize) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.version = version;
        this.block = new byte[blockSize];
    }

    static SimulatedCamera mobius() {
        return new SimulatedCamera(0x0603, 0x1001, 0, "FWv2.41", 240);
    }

    static SimulatedCamera n16() {
        return new SimulatedCamera(0x0546, 0x3304, 0, "DVRv1.12", 104);
    }

    static SimulatedCamera mini() {
        return new SimulatedCamera(0x2AAD, 0x6353, 0xEF, "x0.91", 0);
    }

    /** Adds the camera to Robolectric's UsbManager and makes it the one connections talk to. */
    UsbDevice plugIn(boolean permission) {
        current = this;
        UsbInterface intf = new UsbInterface(0, 0, null, 8, 6, 80);
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {intf});
        // The path ends in productId & 7: 0x1001 gives 001/001, 0x3304 gives 001/004 and 0x6353
        // gives 001/003.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 7), vendorId, productId,
                deviceClass, deviceClass == 0xEF ? 2 : 0, deviceClass == 0xEF ? 1 : 0, "maker", "camera", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * The device is removed before the detach broadcast, so receivers that query UsbManager no
     * longer find it.
     */
    static void unplug(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Residue and status are zero, so each status reports success.
     */
    private void queueStatus() {
        replies.write('U'); replies.write('S'); replies.write('B'); replies.write('S');
        replies.write(tag, 0, 4);
        replies.write(new byte[5], 0, 5); // residue 0, status 0
    }

    /** Host to camera: a 31-byte command block, or the data of the last data-out command. */
    private synchronized int bulkOut(byte[] data, int length) {
        // A pending data-out command takes this whole transfer as its payload, whatever its
        // length; the copy keeps later changes to the caller's buffer out of the camera state.
        if (expectOut > 0) {
            byte[] payload = Arrays.copyOf(data, length);
            if (outIsClock) clock = payload; else { block = payload; writes++; }
            expectOut = 0;
            queueStatus();
            return length;
        }
        // Otherwise -1, as for a failed transfer, with nothing queued.
        if (length != 31 || data[0] != 'U' || data[1] != 'S' || data[2] != 'B' || data[3] != 'C') return -1;
        tag = Arrays.copyOfRange(data, 4, 8);
        int dataLength = data[8] & 0xff;
        boolean dataIn = (data[12] & 0x80) != 0;
        // Kind 0x02 with phase 0x02 is a read: area 0x01 returns the version text, and any other
        // area returns the settings block.
        int kind = data[25] & 0xff, phase = data[26] & 0xff, area = data[27] & 0xff;
        if (!dataIn) {
            // The data follows on the next transfer; until then nothing can be read.
            expectOut = dataLength;
            // A 24-byte announcement sends the payload to clock; any other length replaces block,
            // so a 240-byte write gives the Mobius a new block.
            outIsClock = dataLength == 24;
        } else if (kind == 0x02 && phase == 0x02) {
            byte[] reply = new byte[dataLength];
            if (area == 0x01) {
                byte[] text = version.getBytes();
                // At most dataLength - 1 bytes are copied, so the reply ends in zero; FWv2.41 in a
                // 16-byte read fills bytes 0–6 and leaves 7–15 zero.
                System.arraycopy(text, 0, reply, 0, Math.min(text.length, dataLength - 1));
            } else {
                System.arraycopy(block, 0, reply, 0, Math.min(block.length, dataLength));
            }
            replies.write(reply, 0, reply.length);
            queueStatus();
        } else {
            queueStatus();
        }
        return length;
    }

    /** Camera to host: queued data and status; an empty queue times out. */
    private synchronized int bulkIn(byte[] buffer, int length) {
        byte[] queued = replies.toByteArray();
        if (queued.length == 0) return -1;
        int n = Math.min(length, queued.length);
        // A status block is never merged with the data before it.
        if (queued.length > 13 && n > queued.length - 13) n = queued.length - 13;
        System.arraycopy(queued, 0, buffer, 0, n);
        replies.reset();
        // The unread rest is written back and becomes the new front of the queue.
        replies.write(queued, n, queued.length - n);
        return n;
    }

    private synchronized int control(int type, int request, int value, byte[] buffer, int length) {
        int selector = value >> 8;
        // A request type of 0x80 returns its length, capped at 18, and leaves the buffer
        // untouched.
        if (type == 0x80) return Math.min(length, 18);
        if (request == 0x85) { buffer[0] = 2; buffer[1] = 0; return 2; }
        if (request == 0x01) {
            if (selector == 0x1A) selectedRegister = buffer[0];
            else if (selector == 0x1C) clockSelect = buffer[2];
            else if (selector == 0x0B) { if (refuseWrites) return -1; registers[buffer[0]] = buffer[4]; writes++; }
            else if (selector == 0x0D) {
                // Each field is two bytes, low byte first, from offset 4, and buffer[2] picks the
                // row; bytes 0xE8 0x07 become 2024.
                for (int i = 0; i < 3; i++) uvcClock[buffer[2]][i] = (short) ((buffer[4 + 2 * i] & 0xff) | (buffer[5 + 2 * i] << 8));
            }
            return length;
        }
        if (selector == 0x0A) { buffer[0] = registers[selectedRegister]; return 1; }
        if (selector == 0x0C) {
            for (int i = 0; i < 3; i++) { buffer[2 * i] = (byte) uvcClock[clockSelect][i]; buffer[2 * i + 1] = (byte) (uvcClock[clockSelect][i] >> 8); }
            return 6;
        }
        if (selector == 0x0E) {
            // Zeroing first makes a version shorter than length end in zeros; a longer one is cut
            // to length.
            Arrays.fill(buffer, (byte) 0);
            byte[] text = version.getBytes();
            System.arraycopy(text, 0, buffer, 0, Math.min(text.length, length));
            return length;
        }
        return -1;
    }

    /**
     * Robolectric shadow for UsbDeviceConnection; a test must call plugIn before using a
     * connection, or current is null.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected void close() {
            current.closes++;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The 0x81 endpoint has the IN direction and reads queued replies; the 0x02 endpoint
            // sends commands and data. timeout is ignored.
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? current.bulkIn(buffer, length) : current.bulkOut(buffer, length);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return current.control(requestType, request, value, buffer, length);
        }
    }
}
