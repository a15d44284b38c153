/*
 * Builds the live-video control menu: hint and capture buttons, a reset and an action button, two
 * switches, a resolution spinner, a repeat-click button and three progress bars. Every widget
 * listener maps the view id to a MenuOption constant and hands it, with a value, to
 * notifyListener. notifyListener posts the ValueListener call onto the main looper. The grid-lines
 * switch state is saved in the default SharedPreferences and restored when the view is created.
 * The handler, preferences and view fields are set only in onCreateView, so notifyListener and the
 * public setters depend on it having run first.
 */
package cz.sollaria.mobiusactioncam.uvc;

import android.support.v4.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import cz.sollaria.mobiusactioncam.R;
import cz.sollaria.mobiusactioncam.view.ButtonRepeatClick;
import cz.sollaria.mobiusactioncam.view.ImageButtonHint;

import unnamed.DevicePrefs;
import unnamed.PreviewSize;

public class LiveVideoMenuFragment extends Fragment {
    private Handler handler;
    /**
     * Read inside the Runnable that notifyListener posts, so it must be non-null when that
     * Runnable runs, not merely when the widget event fires.
     */
    ValueListener listener;
    private SharedPreferences preferences;

    private ImageButtonHint firstHintButton;
    private ImageButtonHint secondHintButton;
    private ImageButtonHint captureButton;
    private Switch gridLinesSwitch;
    private Switch hintSwitch;
    Spinner spinner;
    private ButtonRepeatClick repeatButton;
    private Button settingButton;
    Button actionButton;
    ProgressBar progressBar;
    private ProgressBar secondaryProgressBar;
    private ProgressBar tertiaryProgressBar;

    /**
     * Both switches share this listener and it dispatches on view id. The grid-lines preference is
     * written before the notification, so the stored value already matches when the listener
     * receives it.
     */
    private final android.widget.CompoundButton.OnCheckedChangeListener checkedChangeListener = new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            switch (compoundButton.getId()) {
                case R.id.hint_toggle_switch:
                    notifyListener(MenuOption.hintToggle, Boolean.valueOf(checked));
                    return;
                case R.id.grid_lines_switch:
                    preferences.edit().putBoolean("uvc_menu_grid_lines", checked).apply();
                    notifyListener(MenuOption.gridLines, Boolean.valueOf(checked));
                    return;
                default:
            }
        }
    };
    /**
     * Every button sends Boolean true. The value carries nothing, and the option alone tells the
     * receiver which button was pressed; btn_reset maps to MenuOption.reset.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_capture:
                    notifyListener(MenuOption.capture, Boolean.valueOf(true));
                    return;
                case R.id.btn_hint_1:
                    notifyListener(MenuOption.hint1, Boolean.valueOf(true));
                    return;
                case R.id.btn_hint_2:
                    notifyListener(MenuOption.hint2, Boolean.valueOf(true));
                    return;
                case R.id.btn_action:
                    notifyListener(MenuOption.action, Boolean.valueOf(true));
                    return;
                case R.id.btn_reset:
                    notifyListener(MenuOption.reset, Boolean.valueOf(true));
                    return;
                default:
            }
        }
    };
    /**
     * Forwards the repeat count from ButtonRepeatClick as an Integer under MenuOption.repeat, so
     * the receiver sees how many repeats have fired so far.
     */
    private final ButtonRepeatClick.OnClickRepeatListener repeatClickListener = new ButtonRepeatClick.OnClickRepeatListener() {
        @Override
        public final void onClickRepeat(View view, int repeatCount) {
            switch (view.getId()) {
                case R.id.firmware_repeat_btn:
                    notifyListener(MenuOption.repeat, Integer.valueOf(repeatCount));
                    return;
                default:
            }
        }
    };
    /**
     * Sends the adapter position as an Integer, not the PreviewSize itself. onNothingSelected
     * sends nothing, so clearing the selection produces no notification.
     */
    final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            notifyListener(MenuOption.resolution, Integer.valueOf(position));
        }

        @Override
        public final void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /** Menu options as 1-based int constants. */
    public static final class MenuOption {
        public static final int capture = 3;
        public static final int gridLines = 7;
        public static final int hint1 = 1;
        public static final int hint2 = 2;
        public static final int hintToggle = 8;
        public static final int resolution = 4;
        public static final int repeat = 5;
        public static final int reset = 6;
        public static final int action = 9;
        /**
         * Listed in ascending value order, so values()[k] == k + 1; for example, values()[2] is
         * capture (3). values() returns a clone, so callers cannot alter this table.
         */
        private static final int[] allValues = new int[]{hint1, hint2, capture, resolution, repeat, reset, gridLines, hintToggle, action};

        public static int[] values() {
            return MenuOption.allValues.clone();
        }

        protected MenuOption() {
        }
    }

    /**
     * Keeps the sizes in its own array rather than in ArrayAdapter's list, so getCount and both
     * view methods are overridden to read that array. The layout passed to super is not the one
     * inflated for rows.
     */
    final class ItemAdapter extends ArrayAdapter<PreviewSize> {
        private PreviewSize[] items;

        public ItemAdapter(PreviewSize[] sizes) {
            super(LiveVideoMenuFragment.this.requireContext(), R.layout.live_video_menu);
            items = sizes;
        }

        /**
         * Inflates a fresh TextView on every call and ignores any recycled view; i must lie in
         * 0..items.length-1, and the label is PreviewSize.toString().
         */
        private TextView createItemView(int i, ViewGroup viewGroup) {
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.live_video_menu_item, viewGroup, false);
            textView.setText(items[i].toString());
            return textView;
        }

        @Override
        public final int getCount() {
            return items.length;
        }

        @Override
        public final View getDropDownView(int i, View view, ViewGroup viewGroup) {
            TextView createItemView = createItemView(i, viewGroup);
            // Drop-down entries are centred horizontally; the closed spinner view keeps the
            // layout's own gravity.
            createItemView.setGravity(Gravity.CENTER_HORIZONTAL);
            return createItemView;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            return createItemView(i, viewGroup);
        }
    }

    public interface ValueListener {
        void onValueChanged(int option, Object value);
    }

    /**
     * Posting to the main looper makes the listener run on the UI thread, after the current event
     * has returned, rather than inside the widget callback. The handler exists only after
     * onCreateView.
     */
    private synchronized void notifyListener(final int option, final Object value) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                listener.onValueChanged(option, value);
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.live_video_menu, viewGroup, false);
        // Created before any listener is attached below, so a callback can never run
        // notifyListener with a null handler.
        handler = new Handler(Looper.getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        firstHintButton = (ImageButtonHint) inflate.findViewById(R.id.btn_hint_1);
        secondHintButton = (ImageButtonHint) inflate.findViewById(R.id.btn_hint_2);
        captureButton = (ImageButtonHint) inflate.findViewById(R.id.btn_capture);
        gridLinesSwitch = (Switch) inflate.findViewById(R.id.grid_lines_switch);
        hintSwitch = (Switch) inflate.findViewById(R.id.hint_toggle_switch);
        spinner = (Spinner) inflate.findViewById(R.id.resolution_combo);
        repeatButton = (ButtonRepeatClick) inflate.findViewById(R.id.firmware_repeat_btn);
        settingButton = (Button) inflate.findViewById(R.id.btn_reset);
        actionButton = (Button) inflate.findViewById(R.id.btn_action);
        progressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar);
        this.secondaryProgressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar_2);
        this.tertiaryProgressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar_3);
        // All three indeterminate spinners start red; only the tertiary one can be recoloured
        // later, through setProgressColor.
        this.progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        this.secondaryProgressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        this.tertiaryProgressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        firstHintButton.setOnClickListener(clickListener);
        secondHintButton.setOnClickListener(clickListener);
        captureButton.setOnClickListener(clickListener);
        gridLinesSwitch.setOnCheckedChangeListener(checkedChangeListener);
        hintSwitch.setOnCheckedChangeListener(checkedChangeListener);
        repeatButton.setOnClickRepeatListener(repeatClickListener);
        settingButton.setOnClickListener(clickListener);
        actionButton.setOnClickListener(clickListener);
        // The burst count becomes a repeat interval in ms by integer division: 4 gives 250 and 3
        // gives 333. A count of 0 skips the division and leaves the interval at 0.
        int burstModeCount = DevicePrefs.getBurstModeCount(requireContext());
        int repeatInterval = 0;
        if (burstModeCount != 0) {
            repeatInterval = 1000 / burstModeCount;
        }
        repeatButton.setRepeatInterval(repeatInterval);
        // The check-change listener is already attached, so a restored value that differs from the
        // switch's current state rewrites the same preference and sends a gridLines notification.
        gridLinesSwitch.setChecked(preferences.getBoolean("uvc_menu_grid_lines", false));
        return inflate;
    }

    public final void setProgressColor(int color) {
        this.tertiaryProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The hint and capture buttons are disabled by removing their click listener; the spinner,
     * both switches and the action button are disabled through setClickable instead. The repeat
     * button and the reset button are not changed here.
     */
    public final void setControlsEnabled(boolean enabled) {
        View.OnClickListener onClickListener;
        ImageButtonHint imageButtonHint = firstHintButton;
        if (enabled) {
            onClickListener = clickListener;
        } else {
            onClickListener = null;
        }
        imageButtonHint.setOnClickListener(onClickListener);
        imageButtonHint = secondHintButton;
        if (enabled) {
            onClickListener = clickListener;
        } else {
            onClickListener = null;
        }
        imageButtonHint.setOnClickListener(onClickListener);
        imageButtonHint = captureButton;
        if (enabled) {
            onClickListener = clickListener;
        } else {
            onClickListener = null;
        }
        imageButtonHint.setOnClickListener(onClickListener);
        spinner.setClickable(enabled);
        gridLinesSwitch.setClickable(enabled);
        hintSwitch.setClickable(enabled);
        actionButton.setClickable(enabled);
    }

    public final void setSecondaryProgressVisible(boolean visible) {
        // INVISIBLE, not GONE, so a hidden bar keeps its layout space.
        this.secondaryProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public final void setTertiaryProgressVisible(boolean visible) {
        // Uses INVISIBLE as the secondary bar does, so toggling it never shifts the surrounding
        // layout.
        this.tertiaryProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
