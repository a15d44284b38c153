package cz.sollaria.mobiusactioncam.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.MainActivity;
import cz.sollaria.mobiusactioncam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstRunFromLauncherOpensLinksAndOkStoresFlag() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();

        assertEquals(View.GONE, info.findViewById(R.id.cbNotShowAgain).getVisibility());
        info.onBackPressed();
        assertFalse(info.isFinishing());

        ListView list = info.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.info_cable_text3), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.info_cable_text4), ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        shadowOf(list).performItemClick(1);
        Intent browser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.mobius-actioncam.com/store/products/mobius-otg-to-android-cable-6-inch-lg/", browser.getDataString());

        info.findViewById(R.id.okButton).performClick();
        assertTrue(prefs.getBoolean("info_showed", false));
        assertTrue(info.isFinishing());
    }

    @Test
    public void laterShowingOffersDontShowAgainAndBack() {
        prefs.edit().putBoolean("info_showed", true).commit();
        InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
        CheckBox checkBox = info.findViewById(R.id.cbNotShowAgain);
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        assertFalse(checkBox.isChecked());
        checkBox.performClick();
        assertTrue(prefs.getBoolean("info_not_show", false));
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }
}
