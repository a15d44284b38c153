/*
 * Start screen with five buttons. Four of them open a section screen while DevicePrefs reports a
 * grace period for that section or the BillingManager reports premium; otherwise they start a
 * purchase. The fifth opens settings with no check. On a fresh start it also shows the info screen
 * unless the "info_not_show" preference is set. billingManager is created in onCreate and is then
 * used by onClick, onActivityResult and onDestroy.
 */
package cz.sollaria.mobiusactioncam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import cz.sollaria.mobiusactioncam.browser.MediaBrowserActivity;
import cz.sollaria.mobiusactioncam.config.ConfigurationActivity;
import cz.sollaria.mobiusactioncam.firmware.FirmwareUpdateActivity;
import cz.sollaria.mobiusactioncam.info.InfoActivity;
import cz.sollaria.mobiusactioncam.uvc.LiveVideoActivity;
import unnamed.BillingManager;
import unnamed.DevicePrefs;

/**
 * Start screen: opens each section, behind its trial period or the purchase.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // One BillingManager serves every gated button, and open reads its hasPremium flag on each
        // click.
        billingManager = new BillingManager(this, "premium_features");
        // A click from any view not matched by the four section ids in onClick falls through to
        // the settings branch.
        for (int id : new int[] {R.id.liveVideoButton, R.id.mediaBrowserButton, R.id.configurationButton, R.id.firmwareButton, R.id.settingsButton})
            findViewById(id).setOnClickListener(this);
        // savedInstanceState is null only on a fresh creation, so recreation after a configuration
        // change does not reopen the info screen. The preference defaults to false, so the screen
        // keeps appearing until the flag is stored as true.
        if (savedInstanceState == null && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("info_not_show", false))
            startActivity(new Intent(this, InfoActivity.class));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.liveVideoButton) open(LiveVideoActivity.class, DevicePrefs.Section.LIVE_VIDEO);
        else if (id == R.id.mediaBrowserButton) open(MediaBrowserActivity.class, DevicePrefs.Section.MEDIA_PLAYER);
        else if (id == R.id.configurationButton) open(ConfigurationActivity.class, DevicePrefs.Section.CONFIGURATION);
        else if (id == R.id.firmwareButton) open(FirmwareUpdateActivity.class, DevicePrefs.Section.FIRMWARE_UPDATE);
        else startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * The grace period is checked first, so a section opens without a purchase while its period
     * lasts.
     */
    private void open(Class<? extends Activity> screen, DevicePrefs.Section section) {
        if (DevicePrefs.isInGracePeriod(this, section) || billingManager.hasPremium)
            startActivity(new Intent(this, screen));
        else
            billingManager.startPurchase();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the billing manager reports as handled, by returning true, are not passed
        // on to the superclass.
        if (!billingManager.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The billing service connection held by billingManager is unbound here, when the activity
        // that owns it goes away.
        unbindService(billingManager.serviceConnection);
        super.onDestroy();
    }
}
