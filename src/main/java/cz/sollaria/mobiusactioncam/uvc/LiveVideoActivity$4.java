package cz.sollaria.mobiusactioncam.uvc;

import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import unnamed.UiUtils;

final class LiveVideoActivity$4 implements UiUtils.ToggleCallback {
    final LiveVideoActivity activity;

    LiveVideoActivity$4(LiveVideoActivity liveVideoActivity) {
        activity = liveVideoActivity;
    }

    /**
     * When the toggle finishes, shows the USB-not-supported message; neither the resolution
     * spinner nor the action button is offered in this state.
     */
    @Override
    public final void onFinished() {
        activity.titleView.setText(R.string.live_video_usb_not_supported_title);
        activity.messageView.setText(R.string.live_video_usb_not_supported_text);
        activity.resolutionSpinner.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.GONE);
    }
}
