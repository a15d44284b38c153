package cz.sollaria.mobiusactioncam.uvc;

import android.view.View;

import cz.sollaria.mobiusactioncam.R;

import unnamed.UiUtils;

final class LiveVideoActivity$6 implements UiUtils.ToggleCallback {
    final LiveVideoActivity activity;

    LiveVideoActivity$6(LiveVideoActivity liveVideoActivity) {
        activity = liveVideoActivity;
    }

    /**
     * Shows the pending-camera message once the toggle finishes; the spinner and action button
     * stay hidden until a later state shows them.
     */
    @Override
    public final void onFinished() {
        activity.titleView.setText(R.string.live_video_pending_camera_title);
        activity.messageView.setText(R.string.live_video_pending_camera_text);
        activity.resolutionSpinner.setVisibility(View.GONE);
        activity.actionButton.setVisibility(View.GONE);
    }
}
