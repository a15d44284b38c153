/*
 * Hosts a two-tab pager of media fragments and keeps the action-bar tabs, the pager page and the
 * delete and select menu items in step. A tab click moves the pager, and a swipe moves the tab
 * selection. itemCountListener enables the menu items from the item count of the fragment being
 * shown. The two fragments are created, or restored from saved state, in onCreate, linked to each
 * other, and saved again in onSaveInstanceState. Storage permission is requested on first
 * creation, and the result either refreshes both fragments or shows a dialog to ask again or
 * leave.
 */
package cz.sollaria.mobiusactioncam.browser;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cz.sollaria.mobiusactioncam.R;

import unnamed.Analytics;
import unnamed.AppUtils;
import unnamed.DeleteClickListener;
import unnamed.DeviceFragment;
import unnamed.DevicePrefs;
import unnamed.LocalFragment;
import unnamed.MediaBrowserFragment;
import unnamed.ScreenSizeResolver;
import unnamed.TabSelectListener;
import unnamed.UiUtils;

/**
 * Two-page media browser. Page 0 and its tab show deviceFragment (DeviceFragment), and page 1 shows
 * localFragment (LocalFragment). Each fragment holds the other as its otherFragment.
 */
public class MediaBrowserActivity extends FragmentActivity
{
    /**
     * Stays null until onCreateOptionsMenu runs, which is why most uses check it first.
     */
    private MenuItem deleteItem;
    /**
     * Holds the action_select menu item, whose icon follows selection mode.
     */
    private MenuItem refreshItem;
    private ViewPager pager;

    private MediaBrowserFragment deviceFragment;
    private MediaBrowserFragment localFragment;
    private MediaPagerAdapter pagerAdapter;

    /**
     * The last orientation handled. onResume compares it with the current one, so a different
     * orientation still triggers the top-bar resize.
     */
    private int orientation;
    /**
     * Set by the first non-empty item report from either fragment, so the start and the feature
     * usage are recorded once per activity instance.
     */
    private boolean mediaPlayerOpened;

    private final MediaBrowserFragment.Listener itemCountListener = new MediaBrowserFragment.Listener()
    {
        @Override
        public final void onItemsChanged(Fragment fragment, int itemsCount)
        {
            // The menu items follow only the fragment currently shown, so counts reported by the
            // other page do not change them.
            if (fragment == pagerAdapter.getItem(pager.getCurrentItem()))
            {
                if (deleteItem != null)
                    deleteItem.setEnabled(itemsCount > 0);
                if (refreshItem != null)
                    refreshItem.setEnabled(itemsCount > 0);
            }

            if (!mediaPlayerOpened && itemsCount > 0)
            {
                mediaPlayerOpened = true;
                DevicePrefs.recordStart(MediaBrowserActivity.this, DevicePrefs.Section.MEDIA_PLAYER);
                Analytics.getInstance().trackFeatureUsage("MEDIA_BROWSER");
            }
        }

        @Override
        public final void onSelectionChanged(boolean isInSelectionMode)
        {
            refreshItem.setIcon(isInSelectionMode ? R.drawable.refresh_selected : R.drawable.refresh);
        }
    };

    private final ActionBar.TabListener tabListener = new TabSelectListener()
    {
        @Override
        public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            final int position = tab.getPosition();
            // Only the delete item is updated here. The refresh item is updated by onPageSelected
            // when the page actually changes.
            pager.setCurrentItem(position);

            if (deleteItem != null)
                deleteItem.setEnabled(((MediaBrowserFragment) pagerAdapter.getItem(position)).getItemCount() > 0);
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public final void onPageSelected(int position)
        {
            ActionBar actionBar = getActionBar();
            // Mirrors a swipe into the tab bar, so tab position and page index stay equal.
            if (actionBar != null)
                actionBar.setSelectedNavigationItem(position);

            MediaBrowserFragment fragment = (MediaBrowserFragment) pagerAdapter.getItem(position);
            final int itemCount = fragment.getItemCount();
            if (deleteItem != null)
                deleteItem.setEnabled(itemCount > 0);
            if (refreshItem != null)
                refreshItem.setEnabled(itemCount > 0);

            // The fragment picked here is the page just left: landing on page 1 means page 0
            // (camera card) was left. Its selection mode is ended.
            fragment = position == 1 ? deviceFragment : localFragment;
            if (fragment.hasSelection())
                fragment.toggleSelection();
        }

        @Override
        public final void onPageScrollStateChanged(int state)
        {
            // When a swipe starts, the current page's popup is closed and cleared.
            if (state == ViewPager.SCROLL_STATE_DRAGGING)
            {
                final MediaBrowserFragment fragment = pager.getCurrentItem() == 0 ? deviceFragment : localFragment;
                fragment.dismissPopupAndClear();
            }
        }
    };

    private void resizeTopBar()
    {
        // From KitKat on, the status_bar_area view is given the status bar height plus the action
        // bar height, e.g. 24 + 56 = 80 px. That height is computed inside the runnable passed to
        // UiUtils.runOnLayoutChange, not right away. Older versions leave the view unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            final View topBar = findViewById(R.id.status_bar_area);
            UiUtils.runOnLayoutChange(pager, new Runnable()
            {
                @Override
                public final void run()
                {
                    final ViewGroup.LayoutParams params = topBar.getLayoutParams();
                    params.height = UiUtils.getStatusBarHeight(MediaBrowserActivity.this);
                    ActionBar actionBar = getActionBar();
                    if (actionBar != null)
                        params.height += actionBar.getHeight();
                    topBar.requestLayout();
                }
            });
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Stored so that onResume compares against the latest orientation.
        orientation = newConfig.orientation;
        resizeTopBar();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);

        // On a fresh start both fragments are new. After recreation they are looked up under the
        // class-name keys written in onSaveInstanceState.
        if (savedInstanceState == null)
        {
            deviceFragment = new DeviceFragment();
            localFragment = new LocalFragment();
        }
        else
        {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            deviceFragment = (DeviceFragment) fragmentManager.getFragment(savedInstanceState, DeviceFragment.class.getName());
            localFragment = (LocalFragment) fragmentManager.getFragment(savedInstanceState, LocalFragment.class.getName());
        }

        // Set on every creation, fresh or restored, so both fragments point at each other and
        // report to this activity's listener.
        deviceFragment.otherFragment = localFragment;
        localFragment.otherFragment = deviceFragment;
        deviceFragment.listener = localFragment.listener = itemCountListener;

        // Created after the fragment fields are set, because getItem returns those fields.
        pagerAdapter = new MediaPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.media_player_pager);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);

        // setup action bar
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setTitle(R.string.app_media_player);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(45, 45, 45)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.rgb(85, 85, 85)));

            // Tabs are added in page order, because onTabSelected uses the tab position directly
            // as the page index.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            ActionBar.Tab tab = actionBar.newTab().setText(R.string.media_player_videos).setTabListener(tabListener);
            actionBar.addTab(tab);
            // Small screens get a shorter label for the second tab.
            tab = actionBar.newTab().setText(getString(ScreenSizeResolver.getScreenSize(this) == ScreenSizeResolver.ScreenSize.SMALL ? R.string.media_player_photos_short : R.string.media_player_photos)).setTabListener(tabListener);
            actionBar.addTab(tab);

            UiUtils.disablePermanentMenuKey(this);
        }

        resizeTopBar();
        // Permission is requested only on first creation, not after recreation.
        if (savedInstanceState == null)
            AppUtils.checkStoragePermission(this);
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_media_player, menu);

        refreshItem = menu.findItem(R.id.action_select);
        deleteItem = menu.findItem(R.id.action_delete);
        // Delete starts disabled until the shown fragment reports items.
        deleteItem.setEnabled(false);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.action_delete)
        {
            // Delete acts on the fragment of the shown page. The dialog's positive button hands
            // that fragment to DeleteClickListener, and cancel does nothing.
            final MediaBrowserFragment fragment = pager.getCurrentItem() == 0 ? deviceFragment : localFragment;
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            builder.setTitle(R.string.delete_dialog_title);
            builder.setMessage(R.string.delete_dialog_message);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setPositiveButton(R.string.button_delete, new DeleteClickListener(fragment));
            UiUtils.setDialogWrapContent(builder.show());
            return true;
        }

        if (id == R.id.action_select)
        {
            // Selection mode is toggled only on the page currently shown.
            MediaBrowserFragment fragment = pager.getCurrentItem() == 0 ? deviceFragment : localFragment;
            fragment.toggleSelection();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. A single granted entry is enough to refresh both
        // fragments and return. If none is granted, including when the array is empty, a
        // non-cancelable dialog offers to ask again or close the browser.
        if (requestCode == 1)
        {
            for (int result : grantResults)
                if (result == PackageManager.PERMISSION_GRANTED)
                {
                    deviceFragment.refresh();
                    localFragment.refresh();
                    return;
                }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.permissions_dialog_title);
            builder.setMessage(Html.fromHtml(getString(R.string.permissions_dialog_text)));
            builder.setPositiveButton(getString(R.string.button_grant_permission), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    AppUtils.checkStoragePermission(MediaBrowserActivity.this);
                }
            });
            builder.setNeutralButton(getString(R.string.button_not_now), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
            UiUtils.setDialogWrapContent(builder.show());
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Configuration config = getResources().getConfiguration();
        // Replays onConfigurationChanged, which resizes the top bar and stores the new
        // orientation.
        if (config.orientation != orientation)
            onConfigurationChanged(config);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // putFragment needs the fragment to be in this manager, so a fragment that is not added is
        // skipped.
        if (localFragment.isAdded())
            fragmentManager.putFragment(outState, LocalFragment.class.getName(), localFragment);
        if (deviceFragment.isAdded())
            fragmentManager.putFragment(outState, DeviceFragment.class.getName(), deviceFragment);
    }

    public final class MediaPagerAdapter extends FragmentPagerAdapter
    {
        public MediaPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public final int getCount()
        {
            // The count is fixed at two, matching the two tabs added in onCreate.
            return 2;
        }

        @Override
        public final Fragment getItem(int i)
        {
            // Position 0 is the card and 1 the phone. The tab order, the delete and select handlers
            // and onPageSelected all rely on this mapping.
            return i == 0 ? deviceFragment : localFragment;
        }

        @Override
        public final int getItemPosition(Object object)
        {
            // Returning POSITION_NONE makes the pager treat every item as changed whenever
            // notifyDataSetChanged is called, so it requests the items again.
            return POSITION_NONE;
        }
    }
}
