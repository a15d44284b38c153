/*
 * Static UI helpers: dp and pixel conversion, status and navigation bar heights, status bar
 * translucency and immersive flags, wrap-content and HTML dialogs, short fade animations,
 * callbacks on layout change, and grouping checkable buttons so only one stays checked. The class
 * keeps no fields. The fade helpers must touch views on the main thread, so a call from any other
 * thread posts itself to the view and runs again there. The bar heights come from framework
 * dimension resources looked up by name, and each falls back to 0 when the resource is missing.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.lang.reflect.Field;

/**
 * Utilities
 */
public final class UiUtils {

    /**
     * Convert pixel unit into device independent pixel unit
     *
     * @param px The pixels to convert from
     */
    public static float pxToDp(float px) {
        // Uses the system display density, not an activity's. At density 2.0, 96 px gives 48 dp.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Convert device independent pixel to pixel unit
     *
     * @param dp The device independent pixels to convert from
     */
    public static int dpToPx(float dp) {
        // The cast truncates toward zero: 10.7 dp at density 1.5 is 16.05 and becomes 16.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Gets the height of status bar.
     *
     * @param activity The app UI
     * @return The height of status bar
     */
    public static int getStatusBarHeight(Activity activity) {
        // Reflection reads the action bar's private mContainerView. If it sits at y 0, the height
        // reported is 0. Any failure, including a null view, is swallowed and falls through to the
        // framework dimension.
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            try {
                final Field containerView = actionBar.getClass().getDeclaredField("mContainerView");
                containerView.setAccessible(true);
                final View view = (View) containerView.get(actionBar);
                if (view.getY() == 0) {
                    return 0;
                }
            } catch (Exception ex) {
                // Ignore
            }
        }

        final Resources resources = activity.getResources();
        // getIdentifier returns 0 when the name is not found, which ends in 0 here.
        final int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Automatically determine whether there is a navigation bar and its height.
     *
     * @param context app context
     * @return The height of the navigation bar
     */
    public static int getNavigationBarHeight(Context context) {
        if (!hasNavigationBar(context)) {
            return 0;
        }

        final Resources resources = context.getResources();
        final int orientation = resources.getConfiguration().orientation;
        final boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // Only portrait uses the portrait key, so landscape and undefined orientations both read
        // the landscape dimension.
        final String key = isPortrait ? "navigation_bar_height" : "navigation_bar_height_landscape";
        final int resourceId = resources.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Set a wrap content (as small as possible) dialog.
     *
     * @param dialog to be modifies
     * @return modified dialog
     */
    public static Dialog setDialogWrapContent(Dialog dialog) {
        // Copies the current attributes so only width and height change. The dialog needs a
        // window, so call this on a shown dialog.
        final WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(wmlp);
        return dialog;
    }

    public static void setTranslucentStatusBar(Activity activity) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            // Translucent status bar flag only from KitKat up to Lollipop
            setTranslucentFlag(activity, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lay out the content behind the status bar
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // setStatusBarColor has no effect while FLAG_TRANSLUCENT_STATUS is set, so the flag is
        // cleared first. The layout flags set above still draw content under the now-transparent
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTranslucentFlag(activity, false);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Updates bit flag to make status bar translucent.
     */
    private static void setTranslucentFlag(Activity activity, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets the bit when on is true and clears it otherwise, leaving all other window flags as
        // they were.
        winParams.flags = on
                ? winParams.flags | bits
                : winParams.flags & ~bits;
        window.setAttributes(winParams);
    }

    /**
     * Makes the framework report that the device has no permanent menu key.
     *
     * @param context application context
     */
    public static void disablePermanentMenuKey(Context context) {
        // Writes the private static field through reflection, so every ViewConfiguration then
        // reports no permanent menu key, and hasNavigationBar's fallback sees that too. Where the
        // field does not exist, the exception is swallowed and nothing changes.
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field permanentMenuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (permanentMenuKey != null) {
                permanentMenuKey.setAccessible(true);
                permanentMenuKey.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * The dialog can't be cancelled, so only the OK button, with no listener, closes it. Wrap
     * content is applied after show, once the dialog has a window.
     */
    public static void showHtmlAlert(Context context, int titleResId, int messageResId) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setCancelable(false);
        adb.setTitle(titleResId);
        adb.setMessage(Html.fromHtml(context.getString(messageResId)));
        adb.setPositiveButton(context.getString(R.string.ok), null);
        UiUtils.setDialogWrapContent(adb.show());
    }

    /**
     * Hides the navigation bar in sticky immersive mode if available, otherwise sets flag 8
     *
     * @param decorView pass getWindow().getDecorView()
     */
    private static void setSystemUiFlags(View decorView) {
        // From KitKat the navigation bar is hidden in sticky immersive mode, where an edge swipe
        // shows it for a moment before it hides again.
        decorView.setSystemUiVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? 8
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Cancels any running animation on the view first, then shows it at alpha 0 and animates to 1
     * over 150 ms. The callback fires when that animation ends.
     */
    public static void fadeIn(final View view, final FadeCallback finished) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.animate().cancel();
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
            view.animate()
                    .alpha(1)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Detaching the listener keeps it from firing again for this
                            // animation.
                            animation.removeListener(this);
                            if (finished != null) {
                                finished.onFinished();
                            }
                        }
                    });
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    fadeIn(view, finished);
                }
            });
        }
    }

    /**
     * Hides the view gradually
     *
     * @param view target view
     */
    public static void fadeOutAndHide(final View view, final FadeCallback finished) {
        // Animates to alpha 0 over 150 ms, then sets GONE and restores alpha 1, so a later plain
        // setVisibility(VISIBLE) shows the view opaque.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.animate().cancel();
            view.animate()
                    .alpha(0)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animation.removeListener(this);
                            view.setVisibility(View.GONE);
                            view.setAlpha(1);

                            if (finished != null) {
                                finished.onFinished();
                            }
                        }
                    });
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    fadeOutAndHide(view, finished);
                }
            });
        }
    }

    /**
     * Dims a visible view and fades it back in, notifying the callback in between.
     * A hidden view is faded in only when a callback is given.
     *
     * @param view target view
     */
    public static void fadeToggle(final View view, final ToggleCallback finished) {
        // A visible view dims from 1 to 0.1 over 75 ms, then the callback runs and fadeIn brings
        // it back. A hidden view with a null callback is left untouched.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setAlpha(1);
                view.animate()
                        .alpha(0.1f)
                        .setDuration(75)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animation.removeListener(this);
                                if (finished != null) {
                                    finished.onFinished();
                                }
                                // fadeIn starts from alpha 0, so the view drops from 0.1 to 0
                                // before rising to 1 over 150 ms.
                                fadeIn(view, null);
                            }
                        });
            } else if (finished != null) {
                finished.onFinished();
                fadeIn(view, null);
            }
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    fadeToggle(view, finished);
                }
            });
        }
    }

    public interface FadeCallback {
        void onFinished();
    }

    public interface ToggleCallback {
        void onFinished();
    }

    /**
     * The size is captured at call time. The action is posted on the first layout whose width or
     * height differs, and then the listener removes itself. If the size never changes, the
     * listener stays registered.
     */
    public static void runOnLayoutChange(final View view, final Runnable action) {
        final int oldWidth = view.getWidth();
        final int oldHeight = view.getHeight();

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() != oldWidth || view.getHeight() != oldHeight) {
                    view.post(action);

                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Depth-first over the whole subtree, each parent set before its children.
     */
    public static void setEnabledRecursive(View target, boolean enabled) {
        target.setEnabled(enabled);

        if (target instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) target;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * One shared listener serves all buttons. When one becomes checked, each other button is
     * unchecked and reported to listener as false, then the source's own change is forwarded.
     * Unchecking a button that was checked re-enters this listener with isChecked false, which
     * only forwards that event.
     */
    public static void bindRadioGroup(final CompoundButton.OnCheckedChangeListener listener, final RadioButton... buttons) {
        CompoundButton.OnCheckedChangeListener changeListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            for (RadioButton button : buttons) {
                                if (button != compoundButton) {
                                    button.setChecked(false);
                                    listener.onCheckedChanged(button, false);
                                }
                            }
                        }

                        listener.onCheckedChanged(compoundButton, isChecked);
                    }
                };

        setCheckedChangeListeners(changeListener, buttons);
    }

    /**
     * Unlike setEnabledRecursive, children of the given views are not touched.
     */
    public static void setEnabledAll(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Same exclusive checking as bindRadioGroup, without a callback.
     */
    public static void makeRadioGroup(final RadioButton... buttons) {
        final CompoundButton.OnCheckedChangeListener changeListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            for (RadioButton button : buttons) {
                                if (button != compoundButton) {
                                    button.setChecked(false);
                                }
                            }
                        }
                    }
                };

        setCheckedChangeListeners(changeListener, buttons);
    }

    /**
     * setOnCheckedChangeListener holds a single listener, so this replaces whatever each button
     * had.
     */
    public static void setCheckedChangeListeners(CompoundButton.OnCheckedChangeListener listener, RadioButton... buttons) {
        for (RadioButton button : buttons) {
            button.setOnCheckedChangeListener(listener);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isTranslucentNavigation(Activity activity) {
        // The flag is a positive int bit, so greater than 0 means it is set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) > 0;
    }

    /**
     * Checks device has a navigation bar or not
     *
     * @param context app context
     * @return true if device has navigation bar
     */
    private static boolean hasNavigationBar(Context context) {
        // Prefers the framework's config_showNavigationBar value. Without it, a device with
        // neither a permanent menu key nor a back key is assumed to have an on-screen bar.
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * Stops at the first checked button. No arguments gives false.
     */
    public static boolean anyChecked(CompoundButton... cbs) {
        boolean any = false;
        for (CompoundButton cb : cbs) {
            if (cb.isChecked()) {
                any = true;
                break;
            }
        }
        return any;
    }

    /**
     * Same non-cancellable, wrap-content HTML dialog as showHtmlAlert, with no title and a fixed
     * message resource.
     */
    public static void showMessageDialog(Context context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setCancelable(false);
        adb.setMessage(Html.fromHtml(context.getString(R.string.dialog_dev_message)));
        adb.setPositiveButton(context.getString(R.string.ok), null);
        UiUtils.setDialogWrapContent(adb.show());
    }

    public static void hideSystemUi(Activity activity) {
        UiUtils.setSystemUiFlags(activity.getWindow().getDecorView());
    }
}
