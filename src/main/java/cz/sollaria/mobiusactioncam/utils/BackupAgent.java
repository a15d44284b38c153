package cz.sollaria.mobiusactioncam.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the default shared preferences file ("<package>_preferences") under the key "prefs".
 */
public class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate(){
        BackupHelper prefs = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
        addHelper("prefs", prefs);
    }
}
