/*
 * One-shot layout listener: on the first global layout pass it posts the action to the view's
 * queue and unregisters itself, so the action runs once, after layout.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public final class RunOnceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final View view;
    final Runnable action;

    public RunOnceLayoutListener(View view, Runnable action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void onGlobalLayout() {
        view.post(new Runnable() {
            @Override
            public void run() {
                action.run();
            }
        });

        // ICE_CREAM_SANDWICH_MR1 is API 15. The renamed removal method exists from API 16, and
        // older versions use the old name.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
