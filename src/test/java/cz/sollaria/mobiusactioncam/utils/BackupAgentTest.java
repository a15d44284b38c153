package cz.sollaria.mobiusactioncam.utils;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupHelper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Test
    public void backsUpTheFileThatTheSettingsAreWrittenTo() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("live_video_stream_port", 2000).commit();
        BackupAgent agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();

        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] groups = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        assertTrue(app.getSharedPreferencesPath(groups[0]).exists());
    }
}
