package unnamed;

import android.app.ActionBar;
import android.app.FragmentTransaction;

/**
 * Action-bar tab listener that only needs tab selection.
 */
public abstract class TabSelectListener implements ActionBar.TabListener {

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
