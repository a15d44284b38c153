package cz.sollaria.mobiusactioncam.uvc;

import android.hardware.usb.UsbDevice;
import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import unnamed.UiUtils;

final class LiveVideoActivity$8 implements UiUtils.ToggleCallback {
    final LiveVideoActivity activity;
    final UsbDevice device;

    LiveVideoActivity$8(LiveVideoActivity liveVideoActivity, UsbDevice usbDevice) {
        activity = liveVideoActivity;
        device = usbDevice;
    }

    /**
     * Permission-needed state: the action button asks for USB permission for the device captured
     * at construction.
     */
    @Override
    public final void onFinished() {
        activity.titleView.setText(R.string.live_video_perm_needed_title);
        activity.messageView.setText(R.string.live_video_perm_needed_text);
        activity.resolutionSpinner.setVisibility(View.GONE);
        activity.actionButton.setText(R.string.live_video_perm_needed_action);
        activity.actionButton.setVisibility(View.VISIBLE);
        // This replaces whatever click handler an earlier panel state installed on the shared
        // action button.
        activity.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                activity.usbPermissionRequester.requestAccess(device);
            }
        });
    }
}
