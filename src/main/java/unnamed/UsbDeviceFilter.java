package unnamed;

import android.hardware.usb.UsbDevice;

/**
 * A device matches only when every field that isn't -1 equals the device's value. All -1 matches
 * any non-null device.
 */
public final class UsbDeviceFilter {


    // USB Vendor ID (or -1 for unspecified)
    private final int vendorId;
    // USB Product ID (or -1 for unspecified)
    private final int productId;
    // USB device class (or -1 for unspecified)
    private final int deviceClass;
    // USB device subclass (or -1 for unspecified)
    private final int deviceSubclass;
    // USB device protocol (or -1 for unspecified)
    private final int deviceProtocol;


    /**
     * Argument order is vendor, product, class, subclass, protocol. Pass -1 for any field that
     * shouldn't be checked.
     */
    public UsbDeviceFilter(int vid, int pid, int clasz, int subclass, int protocol) {
        vendorId = vid;
        productId = pid;
        deviceClass = clasz;
        deviceSubclass = subclass;
        deviceProtocol = protocol;
    }

    // returns true if devices matches this filter
    public final boolean matches(UsbDevice device) {
        // A null device never matches, even a filter of all -1.
        if (device == null) return false;
        if (vendorId != -1 && device.getVendorId() != vendorId) return false;
        if (productId != -1 && device.getProductId() != productId) return false;

        // check device class/subclass/protocol
        if (deviceClass != -1 && device.getDeviceClass() != deviceClass) return false;
        if (deviceSubclass != -1 && device.getDeviceSubclass() != deviceSubclass) return false;
        //noinspection RedundantIfStatement
        if (deviceProtocol != -1 && device.getDeviceProtocol() != deviceProtocol) return false;

        return true;
    }

    @Override public final String toString() {
        return "DeviceFilter[mVendorId=" + vendorId + ",mProductId=" + productId +
                ",mClass=" + deviceClass + ",mSubclass=" + deviceSubclass +
                ",mProtocol=" + deviceProtocol + "]";
    }

}
