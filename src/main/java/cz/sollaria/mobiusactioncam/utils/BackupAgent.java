package cz.sollaria.mobiusactioncam.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the "_preferences" shared preferences file under the key "prefs".
 */
public class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate(){
        BackupHelper prefs = new SharedPreferencesBackupHelper(this, "_preferences");
        addHelper("prefs", prefs);
    }
}
