/*
 * Robolectric tests of the settings screen, opened the way a user reaches it: through the
 * launcher's settings button. Each test covers one control (the burst-count slider and its label,
 * the language spinner, the live-video port field, and the info button with the version text).
 * Each checks both what the screen shows and what lands in the default shared preferences.
 */
package cz.sollaria.mobiusactioncam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.info.InfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingsActivity activity;

    /** Opens the settings screen from the launcher. */
    @Before
    public void openFromLauncher() {
        // Skipping the info screen means the next started activity after the click is the settings
        // screen.
        prefs.edit().putBoolean("info_not_show", true).commit();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        launcher.findViewById(R.id.settingsButton).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the very intent the launcher started; setup() takes it
        // through create, start and resume.
        activity = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    @Test
    public void burstCountLabelFollowsSliderAndIsSavedWhenDragEnds() {
        TextView label = activity.findViewById(R.id.settings_burst_mode_label);
        SeekBar seekBar = activity.findViewById(R.id.settings_burst_mode_seekbar);
        // The label starts at 10 shots, which matches the default of 10 that the later getInt
        // calls fall back on.
        assertEquals("10 shots", label.getText().toString());
        seekBar.setProgress(0);
        // The two ends of the slider show words instead of a count: 0 shows the infinite text and
        // 30 shows the maximum text.
        assertEquals(app.getString(R.string.settings_burst_mode_infinite), label.getText().toString());
        seekBar.setProgress(30);
        assertEquals(app.getString(R.string.settings_burst_mode_max), label.getText().toString());
        seekBar.setProgress(1);
        // A count of one takes the singular form, "1 shot".
        assertEquals("1 shot", label.getText().toString());
        // Moving the slider alone stores nothing; the count is written only when
        // onStopTrackingTouch runs on the next line.
        assertEquals(10, prefs.getInt("live_video_burst_mode_count", 10));
        activity.onStopTrackingTouch(seekBar);
        assertEquals(1, prefs.getInt("live_video_burst_mode_count", 10));
    }

    @Test
    public void languageChangeIsStoredAppliedAndRebuildsScreen() {
        Spinner spinner = activity.findViewById(R.id.language_spinner);
        // The spinner has 14 entries, and position 0 is selected on a fresh install.
        assertEquals(14, spinner.getCount());
        assertEquals(0, spinner.getSelectedItemPosition());
        TextView before = activity.findViewById(R.id.app_version);
        spinner.setSelection(2);
        // Idling the looper lets the posted selection callback run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cs", prefs.getString("settings_language", null));
        assertEquals(new Locale("cs"), activity.getResources().getConfiguration().locale);
        // A different view object for app_version shows that the layout was inflated again.
        assertNotSame(before, activity.findViewById(R.id.app_version));
        // The rebuilt spinner keeps position 2 selected.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.language_spinner)).getSelectedItemPosition());
    }

    @Test
    public void portIsClampedOnCommitAndFlaggedWhileTyping() {
        EditText port = activity.findViewById(R.id.settings_live_video_port);
        // The port field starts with the default value of 1112.
        assertEquals("1112", port.getText().toString());
        port.setText("80");
        shadowOf(Looper.getMainLooper()).idle();
        // A value below the range is flagged while it is being typed but is not changed until the
        // edit is committed.
        assertNotNull(port.getError());
        port.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // On DONE the value 80 is raised to the lower bound of 1024 and stored.
        assertEquals("1024", port.getText().toString());
        assertEquals(1024, prefs.getInt("live_video_stream_port", 0));
        port.setText("65000");
        port.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 65000 is lowered to the upper bound of 49151, and the cursor is placed after its five
        // digits.
        assertEquals("49151", port.getText().toString());
        assertEquals(5, port.getSelectionStart());
        port.setText("");
        port.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Committing empty text leaves the stored 1024 unchanged.
        assertEquals(1024, prefs.getInt("live_video_stream_port", 0));
    }

    @Test
    public void infoButtonOpensInfoScreenAndVersionIsShown() {
        // The version name and the version code are formatted into the app_version string.
        assertEquals(app.getString(R.string.app_version, "1.19.12", 78),
                ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        activity.findViewById(R.id.app_info_button).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The click started exactly one activity, since a second query finds none.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
