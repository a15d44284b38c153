package unnamed;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ViewLayoutUtils {

    /**
     * Runs an action once, on the view's next global layout.
     * @param view View to be awaited
     * @param action Action to be run when View is laid out
     */
    public static void runOnGlobalLayout(final View view, final Runnable action) {
        // The listener is removed before the action runs, so it fires once even if the action
        // causes another layout. The observer is fetched again because the one held at
        // registration may no longer be alive.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public final void onGlobalLayout() {
                // removeOnGlobalLayoutListener only exists from API 16; older versions only have
                // the deprecated name.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    //noinspection deprecation
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }

}
