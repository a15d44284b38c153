package cz.sollaria.mobiusactioncam.uvc;

import android.hardware.usb.UsbDevice;
import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import unnamed.UiUtils;

final class LiveVideoActivity$7 implements UiUtils.ToggleCallback {
    final LiveVideoActivity activity;
    final UsbDevice device;

    LiveVideoActivity$7(LiveVideoActivity liveVideoActivity, UsbDevice usbDevice) {
        activity = liveVideoActivity;
        device = usbDevice;
    }

    /**
     * Permission-requested state: the action button re-sends the USB permission request for the
     * device captured at construction.
     */
    @Override
    public final void onFinished() {
        activity.titleView.setText(R.string.live_video_perm_requested_title);
        activity.messageView.setText(R.string.live_video_perm_requested_test);
        activity.resolutionSpinner.setVisibility(View.GONE);
        activity.actionButton.setText(R.string.live_video_perm_requested_action);
        activity.actionButton.setVisibility(View.VISIBLE);
        // setOnClickListener replaces any handler left by an earlier state, so a click only
        // requests permission for this device.
        activity.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                activity.usbPermissionRequester.requestAccess(device);
            }
        });
    }
}
