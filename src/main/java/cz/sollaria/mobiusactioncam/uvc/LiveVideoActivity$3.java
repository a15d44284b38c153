package cz.sollaria.mobiusactioncam.uvc;

import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import unnamed.UiUtils;

final class LiveVideoActivity$3 implements UiUtils.ToggleCallback {
    final LiveVideoActivity activity;

    LiveVideoActivity$3(LiveVideoActivity liveVideoActivity) {
        activity = liveVideoActivity;
    }

    /**
     * When the toggle finishes, shows the camera-not-supported message; the spinner and action
     * button are hidden, so nothing can be started from here.
     */
    @Override
    public final void onFinished() {
        activity.titleView.setText(R.string.live_video_camera_not_supported_title);
        activity.messageView.setText(R.string.live_video_camera_not_supported_text);
        activity.resolutionSpinner.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.GONE);
    }
}
