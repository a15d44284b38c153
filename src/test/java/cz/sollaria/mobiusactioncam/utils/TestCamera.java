package cz.sollaria.mobiusactioncam.utils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

/** Presents a USB device with the given ids through Robolectric's UsbManager. */
public final class TestCamera {
    public static final int[] MOBIUS = {0x0603, 0x1001, 0, 0, 0};
    public static final int[] MOBIUS_UPDATE_MODE = {0x0603, 0x1002, 239, 2, 1};

    public static UsbDevice attach(int[] ids) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", ids[0], ids[1], ids[2], ids[3], ids[4],
                "maker", "camera", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
