package cz.sollaria.mobiusactioncam.uvc;

import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import unnamed.UiUtils;

final class LiveVideoActivity$5 implements UiUtils.ToggleCallback {
    final LiveVideoActivity activity;

    LiveVideoActivity$5(LiveVideoActivity liveVideoActivity) {
        activity = liveVideoActivity;
    }

    /**
     * When the toggle finishes, shows the open-camera-failed message and hides the spinner and
     * action button, so this panel offers no retry.
     */
    @Override
    public final void onFinished() {
        activity.titleView.setText(R.string.live_video_open_camera_failed_title);
        activity.messageView.setText(R.string.live_video_open_camera_failed_text);
        activity.resolutionSpinner.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.GONE);
    }
}
