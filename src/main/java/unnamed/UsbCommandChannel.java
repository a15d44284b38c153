/*
 * Sends raw commands over a USB bulk interface and reads the replies, used to read a firmware
 * version string and to set the device clock. Each send is a write followed by a read whose length
 * is taken from the bytes sent, and sendHexCommand turns the hex command strings into those bytes.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class UsbCommandChannel {

    public UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;

    /**
     * Takes endpoint 0 of interface 0 as input and endpoint 1 as output, and claims the interface
     * with force; USB permission for the device must already be granted.
     */
    public UsbCommandChannel(Context context, UsbDevice device) {

        UsbInterface intf = device.getInterface(0);

        this.inEndpoint = intf.getEndpoint(0);
        this.outEndpoint = intf.getEndpoint(1);

        this.connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
        this.connection.claimInterface(intf, true);
    }

    /**
     * Reads up to size bytes with a one-second timeout and returns the buffer even when nothing
     * arrives, in which case it is all zero.
     */
    private byte[] readResponse(int size) {

        byte[] buffer = new byte[size];

        int result = this.connection.bulkTransfer(this.inEndpoint, buffer, buffer.length, 1000);
        if (result > 0) {
            // data that is not a "USBS" status block is followed by a 13-byte status block
            if (buffer[0] != 'U' || buffer[1] != 'S' || buffer[2] != 'B' || buffer[3] != 'S') {
                readResponse(13);
            }
        }
        return buffer;
    }

    public final String readFirmwareVersion() {

        sendHexCommand("55 53 42 43 54 6F 43 68 70 00 00 00 80 00 10 C5 07 00 00 00 00 00 00 " +
                "00 70 02 01 01 00 00 00");

        sendHexCommand("55 53 42 43 54 6F 43 68 10 00 00 00 80 00 10 C5 07 00 00 00 00 00 00 " +
                "00 10 FF 04 00 00 00 00");

        // read version
        byte[] buf = sendHexCommand("55 53 42 43 54 6F 43 68 70 00 00 00 80 00 10 C5 07 00 00 " +
                "00 00 00 00 00 70 02 02 01 00 00 00");

        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            if (b == 0x0) {
                break;
            }
            sb.append((char) b);
        }

        String text = sb.toString();
        // Keeps the text after the last character with code 118; if that character is missing or
        // is the first one, null is returned.
        int startIndex = text.lastIndexOf(118);
        if (startIndex > 0) {
            return text.substring(startIndex + 1);
        }
        return null;
    }

    public final void syncDateTime() {

        sendHexCommand("55 53 42 43 54 6F 43 68 10 00 00 00 80 00 10 C5 07 00 00 00 00 00 00 00 " +
                "10 FF 05 00 00 00 00");

        sendHexCommand("55 53 42 43 54 6F 43 68 18 00 00 00 00 00 10 C5 07 00 00 00 00 00 00 00 " +
                "18 02 03 00 00 00 00");

        Date timeToSet = new Date(System.currentTimeMillis() + 1000);

        byte[] datetime = new byte[24];

        // Each field takes its own four-byte slot, low byte first; only the year needs two bytes,
        // its low byte at index 0 and its high byte at index 1.
        datetime[0] = (byte)(Integer.parseInt(new SimpleDateFormat("yyyy", Locale.getDefault())
                .format(timeToSet)) & 255);

        datetime[1] = (byte)((Integer.parseInt(new SimpleDateFormat("yyyy", Locale.getDefault())
                .format(timeToSet)) & 65280) >> 8);

        datetime[4] = (byte)Integer.parseInt(new SimpleDateFormat("MM", Locale.getDefault())
                .format(timeToSet));

        datetime[8] = (byte)Integer.parseInt(new SimpleDateFormat("dd", Locale.getDefault())
                .format(timeToSet));

        datetime[12] = (byte)Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault())
                .format(timeToSet));

        datetime[16] = (byte)Integer.parseInt(new SimpleDateFormat("mm", Locale.getDefault())
                .format(timeToSet));

        datetime[20] = (byte)Integer.parseInt(new SimpleDateFormat("ss", Locale.getDefault())
                .format(timeToSet));

        // Byte 2 is always 0, so sendBytes does not find the command signature and reads a 13-byte
        // reply.
        sendBytes(datetime);

    }

    public final byte[] sendHexCommand(String cmd) {

        // Tokens must be separated by single spaces; "C5" parses to 197 and is stored as the byte
        // -59.
        String[] byteStr = cmd.split(" ");
        byte[] bytes = new byte[byteStr.length];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)(Integer.parseInt(byteStr[i], 16) & 255);
        }

        return sendBytes(bytes);

    }

    public final byte[] sendBytes(byte[] bytes) {

        this.connection.bulkTransfer(this.outEndpoint, bytes, bytes.length, 1000);

        int responseLen = 13;

        // A command starting with bytes 85 83 66 67 carries its reply length in byte 8, read as
        // unsigned from 0 to 255; the first command in readFirmwareVersion has 70 hex there, so
        // 112 bytes are read. All other data gets a 13-byte reply.
        if (bytes[0] == 85 && bytes[1] == 83 && bytes[2] == 66 && bytes[3] == 67) {
            responseLen = bytes[8] & 255;
        }

        return readResponse(responseLen);
    }

}
