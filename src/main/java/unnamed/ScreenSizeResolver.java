package unnamed;

import android.content.Context;
import android.content.res.Resources;

import cz.sollaria.mobiusactioncam.R;

/**
 * Resolves the physical size of the screen.
 */
public final class ScreenSizeResolver {

    /**
     * Returns the ScreenSize.
     * @param context Application context.
     * @return ScreenSize value.
     */
    public static int getScreenSize(Context context) {
        Resources resources = context.getResources();
        // boolean resources that mark large and extra-large screens
        if(resources.getBoolean(R.bool.is_large)) return ScreenSize.LARGE;
        else if(resources.getBoolean(R.bool.is_xlarge)) return ScreenSize.XLARGE;
        else return ScreenSize.SMALL;
    }

    public static final class ScreenSize {
        public static final int SMALL = 1, LARGE = 2, XLARGE = 3;

        protected ScreenSize() {
        }
    }
}
