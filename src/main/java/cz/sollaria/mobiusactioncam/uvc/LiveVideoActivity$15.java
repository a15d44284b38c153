package cz.sollaria.mobiusactioncam.uvc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class LiveVideoActivity$15 extends AnimatorListenerAdapter {
    final LiveVideoActivity activity;

    LiveVideoActivity$15(LiveVideoActivity liveVideoActivity) {
        activity = liveVideoActivity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Detaching first keeps a reused animator from hiding the overlay again on later runs.
        animator.removeListener(this);
        // The overlay disappears only after the animation has ended.
        activity.overlayView.setVisibility(View.GONE);
    }
}
