/*
 * Robolectric tests of the launcher, of the USB-attach entry screen and of application start. The
 * tests steer behaviour through the default shared preferences: "info_not_show" skips the
 * first-run info screen, and a stored first-start time ages the grace period. Each test checks
 * which activity would start next through the activity's shadow, without running that activity.
 */
package cz.sollaria.mobiusactioncam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.browser.MediaBrowserActivity;
import cz.sollaria.mobiusactioncam.info.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import unnamed.Analytics;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Preferences written through this application are committed before each activity is built, so
     * that activity's onCreate already sees them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The README's start command: starts the launcher and prints what it shows. */
    @Test
    public void launcherShowsSectionsAndFirstRunInfo() {
        // No "info_not_show" is stored in this test, so creating the launcher starts InfoActivity,
        // which the last line asserts.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        StringBuilder shown = new StringBuilder(activity.getTitle() + "\n");
        // Child 0 of the content frame is the root of the launcher layout, and print walks it.
        print((ViewGroup) content.getChildAt(0), shown);
        System.out.print(shown);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Walks the views depth-first and appends each TextView as a "[text]" line, descending into
     * other ViewGroups. Buttons are subclasses of TextView, so their labels are printed too.
     */
    private static void print(ViewGroup group, StringBuilder out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) out.append("[").append(((TextView) child).getText()).append("]\n");
            else if (child instanceof ViewGroup) print((ViewGroup) child, out);
        }
    }

    @Test
    public void launcherOpensSectionInGracePeriod() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("info_not_show", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A null result shows that the info screen was skipped at start.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.mediaBrowserButton).performClick();
        assertEquals(MediaBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherRefusesSectionAfterGracePeriodWhenUnpaid() {
        // The stored first start lies 2 * 3600000 ms = 7,200,000 ms, or two hours, in the past;
        // the test expects that to be outside the grace period.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("info_not_show", true)
                .putLong("first_successful_start_MEDIA_PLAYER", System.currentTimeMillis() - 2 * 3600000L).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.mediaBrowserButton).performClick();
        // When access is refused, the click starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void usbAttachWithNoScreenOpenStartsLauncher() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Only create() runs; the launch has to happen during onCreate.
        UsbAttachedActivity activity = Robolectric.buildActivity(UsbAttachedActivity.class, attached).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Only the NEW_TASK bit is masked out, so other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void applicationStartInitialisesAnalyticsAndAppliesStoredLanguage() {
        // The instance already exists from the application start that Robolectric performs before
        // each test.
        assertNotNull(Analytics.getInstance());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_language", "cs").commit();
        // onCreate runs a second time after "cs" is stored, so that the stored language is applied
        // to the resources.
        app.onCreate();
        assertEquals(new Locale("cs"), app.getResources().getConfiguration().locale);
    }
}
