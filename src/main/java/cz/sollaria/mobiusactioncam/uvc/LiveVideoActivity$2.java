package cz.sollaria.mobiusactioncam.uvc;

import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import unnamed.UiUtils;

final class LiveVideoActivity$2 implements UiUtils.ToggleCallback {
    final LiveVideoActivity activity;

    LiveVideoActivity$2(LiveVideoActivity liveVideoActivity) {
        activity = liveVideoActivity;
    }

    /**
     * Runs once the panel toggle completes; shows the camera-not-found message and hides both the
     * resolution spinner and the action button.
     */
    @Override
    public final void onFinished() {
        activity.titleView.setText(R.string.live_video_camera_not_found_title);
        activity.messageView.setText(R.string.live_video_camera_not_found_text);
        activity.resolutionSpinner.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.GONE);
    }
}
