package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

/**
 * Below API 21 this returns a plain instance whose toBundle() is null, meaning no scene
 * transition.
 */
public class ActivityOptionsCompat {
    protected ActivityOptionsCompat() { }

    public static ActivityOptionsCompat create(Activity activity, final View view, final String transitionName) {
        if (Build.VERSION.SDK_INT >= 21) {
            final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                    activity, view, transitionName);
            // The API 23 and 24 wrappers behave the same as the API 21 wrapper, returning the
            // bundle of the wrapped options.
            if (Build.VERSION.SDK_INT >= 24) {
                return new ActivityOptionsCompatApi24(options);
            } else if (Build.VERSION.SDK_INT >= 23) {
                return new ActivityOptionsCompatApi23(options);
            } else {
                return new ActivityOptionsCompatApi21(options);
            }
        } else {
            return new ActivityOptionsCompat();
        }
    }

    /**
     * Callers must accept null here; only the API 21+ subclasses return a bundle.
     */
    public Bundle toBundle() {
        return null;
    }

    static class ActivityOptionsCompatApi21 extends ActivityOptionsCompat {
        protected final ActivityOptions options;

        ActivityOptionsCompatApi21(ActivityOptions options) {
            this.options = options;
        }

        @Override
        public final Bundle toBundle() {
            return options.toBundle();
        }
    }

    static class ActivityOptionsCompatApi23 extends ActivityOptionsCompatApi21 {
        ActivityOptionsCompatApi23(ActivityOptions options) {
            super(options);
        }
    }

    static final class ActivityOptionsCompatApi24 extends ActivityOptionsCompatApi23 {
        ActivityOptionsCompatApi24(ActivityOptions options) {
            super(options);
        }
    }
}
