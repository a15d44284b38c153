/*
 * Shows an info screen with a list of three cable links, an OK button and a "not show again"
 * checkbox, all driven by two default-preference flags. Until "info_showed" is true the screen has
 * to be acknowledged: back is ignored, the up arrow and the checkbox are hidden, and OK sets the
 * flag before closing. On later visits back and the up arrow close the screen, and the checkbox
 * writes "info_not_show". The items list is filled in onCreate and shared by the adapter, which
 * draws rows from it, and by onItemClick, which opens the URL of the tapped row.
 */
package cz.sollaria.mobiusactioncam.info;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.R;

import java.util.ArrayList;

public class InfoActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Snapshot of "info_showed" taken once in onCreate. The preference write in onClick does not
     * update it, but onClick finishes the activity right after.
     */
    private boolean infoShowed;
    private SharedPreferences prefs;

    private ArrayList<LinkItem> items;

    @Override
    public void onBackPressed() {
        // On the first visit the back key does nothing, so the only way out is the OK button,
        // which records the acknowledgement.
        if (infoShowed)
            super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox is visible only when infoShowed is true, so this write only happens on
        // later visits.
        prefs.edit().putBoolean("info_not_show", isChecked).apply();
    }

    @Override
    public void onClick(View v) {
        // The flag is written only when it is still false, so repeated OK presses cause no further
        // preference writes.
        if (!prefs.getBoolean("info_showed", false))
            prefs.edit().putBoolean("info_showed", true).apply();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);

        setTitle(R.string.info_title);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before the action bar and checkbox setup, because both take their visibility from
        // it.
        infoShowed = prefs.getBoolean("info_showed", false);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(45, 45, 45)));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.rgb(85, 85, 85)));
            // The up arrow appears under the same condition that lets back work, so both exits
            // open together.
            actionBar.setDisplayHomeAsUpEnabled(infoShowed);
        }

        // The order of the adds is the row order, and onItemClick uses the row position to index
        // this same list.
        items = new ArrayList<>();
        items.add(new LinkItem(R.string.info_cable_text1, R.string.info_cable_text2, "http://www.ebay.com/itm/USB-Mini-OTG-Cable-Use-with-Android-Devices-for-Mobius-Actioncam-16-Camera-New-/161273266568?hash=item258ca2c188:g:uGUAAOxy7nNTR5cX#shpCntId"));
        items.add(new LinkItem(R.string.info_cable_text3, R.string.info_cable_text4, "https://www.mobius-actioncam.com/store/products/mobius-otg-to-android-cable-6-inch-lg/"));
        items.add(new LinkItem(R.string.info_cable_text5, R.string.info_cable_text6, "http://mobiuscam.ru/goods/miniUSB-microUSB-OTG-kable"));
        findViewById(R.id.okButton).setOnClickListener(this);
        CheckBox cb = (CheckBox) findViewById(R.id.cbNotShowAgain);
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger a preference write.
        cb.setChecked(prefs.getBoolean("info_not_show", false));
        cb.setOnCheckedChangeListener(this);
        cb.setVisibility(infoShowed ? View.VISIBLE : View.GONE);

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new LinkAdapter());
        listView.setOnItemClickListener(this);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.content);
        // This listener is never removed, so the ScrollView jumps back to the top after every
        // layout pass, not only the first one.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly, which holds because the adapter's getCount is
        // items.size().
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).url)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id comes from the up arrow, which is only enabled when infoShowed is true.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the activity's items list instead of ArrayAdapter's own storage, so getCount and
     * getView must both use items.
     */
    final class LinkAdapter extends ArrayAdapter<LinkItem> {

        public LinkAdapter() {
            super(InfoActivity.this, R.layout.info_activity);
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A new row is inflated and given a ViewHolder tag only when no recycled view is
            // passed in. A recycled row reuses its tagged holder, which skips the findViewById
            // lookups.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.info_list_item, null);

                ViewHolder holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);

                view.setTag(holder);
            }

            LinkItem item = items.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            // Titles are stored as resource ids and resolved on every bind, so they follow the
            // current locale.
            holder.titleView.setText(getContext().getString(item.titleResId));
            holder.subtitleView.setText(getContext().getString(item.subtitleResId));

            return view;
        }

        final class ViewHolder {
            TextView titleView, subtitleView;
        }

    }

    /**
     * One link row: two string resource ids for the row text and the URL opened on tap.
     */
    final class LinkItem {
        int titleResId, subtitleResId;
        String url;

        LinkItem(int titleResId, int subtitleResId, String url) {
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
            this.url = url;
        }
    }
}
