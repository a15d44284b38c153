package cz.sollaria.mobiusactioncam.uvc;

import android.hardware.usb.UsbDevice;

final class LiveVideoActivity$12 implements Runnable {
    final LiveVideoActivity activity;
    final UsbDevice device;

    LiveVideoActivity$12(LiveVideoActivity liveVideoActivity, UsbDevice usbDevice) {
        activity = liveVideoActivity;
        device = usbDevice;
    }

    /**
     * Defers checkCamera for the device captured at construction until this Runnable is run.
     */
    @Override
    public final void run() {
        activity.checkCamera(device);
    }
}
