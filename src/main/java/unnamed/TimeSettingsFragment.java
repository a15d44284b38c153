/*
 * Builds and drives a settings screen of radio-button groups plus an hours/minutes pair, and
 * translates each group to and from small integer codes for the caller. onCreateView inflates the
 * layout, caches every widget in fields, stores Float tags on the duration and interval buttons,
 * and wires four listeners. Every other method relies on those fields, so it may only be called
 * after the view exists. enableListener recomputes which repeat, limit and long-duration buttons
 * are enabled whenever any of them changes, while intervalListener and timeFocusListener multiply
 * the checked duration tag by the interval tag and show the product in a reused Toast. applyPreset
 * resets every group through the setters, and getTimeMinutes normalizes the time fields before
 * reading them.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.Locale;

public class TimeSettingsFragment extends Fragment {
    private RadioButton radioStartOff;
    private RadioButton radioStartOn;
    private RadioButton radioStartDelay;
    private RadioButton radioStartOther;

    /**
     * View whose descendants are disabled while radioStartOther is checked, through
     * startOtherListener.
     */
    private View container;

    private RadioButton radioSideA;
    private RadioButton radioSideB;

    private RadioButton radioSideC;
    private RadioButton radioSideD;

    private RadioButton radioSideE;
    private RadioButton radioSideF;

    private RadioButton radioSideG;
    private RadioButton radioSideH;

    private RadioButton radioModeA;
    private RadioButton radioModeB;
    private RadioButton radioModeC;

    private RadioButton radioStepA;
    private RadioButton radioStepB;
    private RadioButton radioStepC;
    private RadioButton radioStepD;
    private RadioButton radioStepE;

    private RadioButton radioEndA;
    private RadioButton radioEndB;
    private RadioButton radioEndC;

    private RadioButton radioTrackA;
    private RadioButton radioRepeatOff;
    private RadioButton radioRepeatOn;

    private RadioButton radioLimitOff;
    private RadioButton radioLimitOn;

    /**
     * Each duration button carries a Float tag from 5 to 60, set in onCreateView and multiplied by
     * the interval tag for the toast.
     */
    private RadioButton radioDuration5;
    private RadioButton radioDuration10;
    private RadioButton radioDuration15;
    private RadioButton radioDuration20;
    private RadioButton radioDuration25;
    private RadioButton radioDuration30;
    private RadioButton radioDuration50;
    private RadioButton radioDuration60;

    /**
     * Every interval button except radioIntervalNone carries a Float tag; radioIntervalCustom's
     * tag holds the entered time in seconds and changes at runtime.
     */
    private RadioButton radioIntervalNone;
    private RadioButton radioInterval025;
    private RadioButton radioInterval05;
    private RadioButton radioInterval1;
    private RadioButton radioInterval2;
    private RadioButton radioInterval5;
    private RadioButton radioInterval10;
    private RadioButton radioInterval30;
    private RadioButton radioIntervalCustom;

    /**
     * Hours and minutes of the custom interval, kept within 24:00 by timeFocusListener.
     */
    private EditText hoursInput;
    private EditText minutesInput;

    /**
     * Resource text used as the String.format pattern in showTimeToast.
     */
    private String toastFormat;
    /**
     * Created on the first toast and reused afterwards.
     */
    private Toast toast;

    /**
     * Recomputes five enabled flags from the current check states, ignoring which button fired.
     * radioTrackA is enabled only while neither duration 50 nor 60 is checked, and those two are
     * enabled only when radioRepeatOn is checked, or radioRepeatOff is checked with radioLimitOff
     * unchecked. Example: preset 2 (limit on, repeat off, duration 60) leaves 50 and 60 enabled
     * and disables radioTrackA and radioLimitOff.
     */
    private final CompoundButton.OnCheckedChangeListener enableListener = (button, check) -> {
        radioRepeatOff.setEnabled((!radioDuration50.isChecked() && !radioDuration60.isChecked()) || !radioLimitOff.isChecked() || radioLimitOn.isChecked());
        radioTrackA.setEnabled(!radioDuration50.isChecked() && !radioDuration60.isChecked());
        radioLimitOff.setEnabled(!radioRepeatOff.isChecked() || (!radioDuration50.isChecked() && !radioDuration60.isChecked()));
        radioDuration50.setEnabled((radioRepeatOff.isChecked() && !radioLimitOff.isChecked()) || radioRepeatOn.isChecked());
        radioDuration60.setEnabled((radioRepeatOff.isChecked() && !radioLimitOff.isChecked()) || radioRepeatOn.isChecked());
    };

    private final CompoundButton.OnCheckedChangeListener intervalListener = (button, check) -> {
        // Acts only on the callback for a button being unchecked, and stays silent while
        // radioIntervalNone is checked; that button has no tag and is left out of intervalGroup.
        if (!check && !radioIntervalNone.isChecked()) {
            RadioButton[] durationGroup = { radioDuration5, radioDuration10, radioDuration15, radioDuration20, radioDuration25, radioDuration30, radioDuration50, radioDuration60 };
            RadioButton[] intervalGroup = { radioInterval025, radioInterval05, radioInterval1, radioInterval2, radioInterval5, radioInterval10, radioInterval30, radioIntervalCustom };
            // Product of the two checked tags, e.g. duration 30 with interval 2 gives 60, and
            // duration 5 with interval 0.25 gives 1.25. If no button of a group is checked,
            // getCheckedTag returns 0 and so does the product.
            float time = TimeSettingsFragment.getCheckedTag(durationGroup) * TimeSettingsFragment.getCheckedTag(intervalGroup);
            // Inside the lambda, this is the enclosing fragment, which the static helper needs for
            // its toast and visibility check.
            TimeSettingsFragment.showTimeToast(this, time);
        }
    };

    /**
     * Normalizes both time fields when either loses focus. getTimeMinutes also calls it with a
     * null view to get the same normalization without updating the custom tag or showing a toast.
     */
    private final View.OnFocusChangeListener timeFocusListener = (v, f) -> {
        if (!f) {
            // Empty fields become 0 so parseInt below always gets text. Otherwise the fields must
            // hold decimal integers, as parseInt throws NumberFormatException on anything else.
            if (hoursInput.getText().length() == 0) {
                hoursInput.setText("0");
            }

            if (minutesInput.getText().length() == 0) {
                minutesInput.setText("0");
            }

            int hours = Integer.parseInt(hoursInput.getText().toString());
            int minutes = Integer.parseInt(minutesInput.getText().toString());

            // Caps the total at 24:00. Example: 23:75 is 1455 minutes, over 1440, so the fields
            // become 24 and 0; 10:75 is only 675 minutes, so the else branch caps minutes at 60
            // and gives 10:60.
            if (hours >= 24 || ((hours * 60) + minutes) > 1440) {
                hours = 24;
                minutes = 0;
                hoursInput.setText(String.valueOf(hours));
                minutesInput.setText(String.valueOf(minutes));
            } else if (minutes > 60) {
                minutes = 60;
                minutesInput.setText(String.valueOf(minutes));
            }

            // A null view means the call came from getTimeMinutes. The tag and toast are therefore
            // touched only on real focus changes, and only while the custom interval is selected.
            if (v != null && !radioIntervalNone.isChecked() && radioIntervalCustom.isChecked()) {
                RadioButton[] durationGroup = {radioDuration5, radioDuration10, radioDuration15, radioDuration20, radioDuration25, radioDuration30, radioDuration50, radioDuration60};
                // Custom interval in seconds, e.g. 1:30 gives 5400, the same unit setTime writes.
                // The toast shows this value times the checked duration tag.
                float time = 60 * minutes + 3600 * hours;
                radioIntervalCustom.setTag(time);
                TimeSettingsFragment.showTimeToast(this, time * TimeSettingsFragment.getCheckedTag(durationGroup));
            }
        }
    };

    /**
     * Disables everything under container while radioStartOther is checked and enables it again
     * when it is unchecked.
     */
    private final CompoundButton.OnCheckedChangeListener startOtherListener = (button, check) -> UiUtils.setEnabledRecursive(container, !check);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the parent, since the fragment returns the view for the
        // framework to add.
        View view = inflater.inflate(R.layout.time_settings_fragment, container, false);

        radioStartOff = view.findViewById(R.id.radioStartOff);
        radioStartOn = view.findViewById(R.id.radioStartOn);
        radioStartDelay = view.findViewById(R.id.radioStartDelay);
        radioStartOther = view.findViewById(R.id.radioStartOther);

        // The container parameter shadows the field, hence the explicit this.
        this.container = view.findViewById(R.id.container);

        radioSideA = view.findViewById(R.id.radioSideA);
        radioSideB = view.findViewById(R.id.radioSideB);

        radioSideC = view.findViewById(R.id.radioSideC);
        radioSideD = view.findViewById(R.id.radioSideD);

        radioSideE = view.findViewById(R.id.radioSideE);
        radioSideF = view.findViewById(R.id.radioSideF);

        radioSideG = view.findViewById(R.id.radioSideG);
        radioSideH = view.findViewById(R.id.radioSideH);

        radioModeA = view.findViewById(R.id.radioModeA);
        radioModeB = view.findViewById(R.id.radioModeB);
        radioModeC = view.findViewById(R.id.radioModeC);

        radioStepA = view.findViewById(R.id.radioStepA);
        radioStepB = view.findViewById(R.id.radioStepB);
        radioStepC = view.findViewById(R.id.radioStepC);
        radioStepD = view.findViewById(R.id.radioStepD);
        radioStepE = view.findViewById(R.id.radioStepE);

        radioEndA = view.findViewById(R.id.radioEndA);
        radioEndB = view.findViewById(R.id.radioEndB);
        radioEndC = view.findViewById(R.id.radioEndC);

        radioLimitOff = view.findViewById(R.id.radioLimitOff);
        radioLimitOn = view.findViewById(R.id.radioLimitOn);

        radioTrackA = view.findViewById(R.id.radioTrackA);
        radioRepeatOff = view.findViewById(R.id.radioRepeatOff);
        radioRepeatOn = view.findViewById(R.id.radioRepeatOn);

        radioDuration5 = view.findViewById(R.id.radioDuration5);
        radioDuration10 = view.findViewById(R.id.radioDuration10);
        radioDuration15 = view.findViewById(R.id.radioDuration15);
        radioDuration20 = view.findViewById(R.id.radioDuration20);
        radioDuration25 = view.findViewById(R.id.radioDuration25);
        radioDuration30 = view.findViewById(R.id.radioDuration30);
        radioDuration50 = view.findViewById(R.id.radioDuration50);
        radioDuration60 = view.findViewById(R.id.radioDuration60);

        radioIntervalNone = view.findViewById(R.id.radioIntervalNone);
        radioInterval025 = view.findViewById(R.id.radioInterval025);
        radioInterval05 = view.findViewById(R.id.radioInterval05);
        radioInterval1 = view.findViewById(R.id.radioInterval1);
        radioInterval2 = view.findViewById(R.id.radioInterval2);
        radioInterval5 = view.findViewById(R.id.radioInterval5);
        radioInterval10 = view.findViewById(R.id.radioInterval10);
        radioInterval30 = view.findViewById(R.id.radioInterval30);
        radioIntervalCustom = view.findViewById(R.id.radioIntervalCustom);

        hoursInput = view.findViewById(R.id.hoursInput);
        minutesInput = view.findViewById(R.id.minutesInput);

        // getCheckedTag unboxes these tags as Float, so every tagged button needs its Float before
        // any of its check changes reach a listener. The custom tag starts at 0 until setTime or a
        // focus change writes seconds.
        radioInterval025.setTag(0.25f);
        radioInterval05.setTag(0.5f);
        radioInterval1.setTag(1f);
        radioInterval2.setTag(2f);
        radioInterval5.setTag(5f);
        radioInterval10.setTag(10f);
        radioInterval30.setTag(30f);
        radioIntervalCustom.setTag(0f);

        UiUtils.bindRadioGroup(intervalListener, new RadioButton[]{radioIntervalNone, radioInterval025, radioInterval05, radioInterval1, radioInterval2, radioInterval5, radioInterval10, radioInterval30, radioIntervalCustom});
        UiUtils.makeRadioGroup(new RadioButton[]{radioStepA, radioStepB, radioStepC, radioStepD, radioStepE});

        // enableListener is attached to each repeat and limit button individually and to the
        // duration buttons through bindRadioGroup, so a change in any of the three groups
        // recomputes the enabled flags.
        radioTrackA.setOnCheckedChangeListener(enableListener);
        radioRepeatOff.setOnCheckedChangeListener(enableListener);
        radioRepeatOn.setOnCheckedChangeListener(enableListener);
        radioLimitOff.setOnCheckedChangeListener(enableListener);
        radioLimitOn.setOnCheckedChangeListener(enableListener);

        // Both fields share one listener, so leaving either one normalizes both.
        hoursInput.setOnFocusChangeListener(timeFocusListener);
        minutesInput.setOnFocusChangeListener(timeFocusListener);

        radioDuration5.setTag(5f);
        radioDuration10.setTag(10f);
        radioDuration15.setTag(15f);
        radioDuration20.setTag(20f);
        radioDuration25.setTag(25f);
        radioDuration30.setTag(30f);
        radioDuration50.setTag(50f);
        radioDuration60.setTag(60f);

        UiUtils.bindRadioGroup(enableListener, new RadioButton[]{radioDuration5, radioDuration10, radioDuration15, radioDuration20, radioDuration25, radioDuration30, radioDuration50, radioDuration60});

        radioStartOther.setOnCheckedChangeListener(startOtherListener);
        // Runs the listener once as if unchecked, so container gets setEnabledRecursive(true)
        // before any later check of radioStartOther disables it.
        startOtherListener.onCheckedChanged(radioStartOther, false);

        // Read once here. showTimeToast passes in the number already rendered as text.
        toastFormat = (String) inflater.getContext().getText(R.string.time);

        return view;
    }

    /**
     * Presets every group. Preset 2 selects limit on, repeat off and duration 60. Any other value
     * selects limit off, radioTrackA and duration 30. setTime(1) leaves 0:01 in the fields and 60
     * in the custom tag.
     */
    public final void applyPreset(int preset) {
        if (preset == 2) {
            setLimitGroup(1);
            setRepeatGroup(1);
            setDurationGroup(1);
        } else {
            setLimitGroup(0);
            setRepeatGroup(0);
            setDurationGroup(3);
        }

        setModeA(0);
        setSideSelect(1);
        setSideGroup(0);
        setStartGroup(0);
        setTrackGroup(0);
        setModeGroup(1);
        setStepGroup(4);
        setEndGroup(0);
        setIntervalGroup(0);
        setTime(1);
    }

    // Returns the Float tag of the first checked button among the first eight, or 0.
    private static float getCheckedTag(RadioButton[] radios) {
        // Reads exactly eight entries. Both callers pass eight-element arrays, and a shorter array
        // would throw ArrayIndexOutOfBoundsException. The cast unboxes the Float tag written in
        // onCreateView or by the time code.
        for (int i = 0; i < 8; i++) {
            RadioButton radio = radios[i];

            if (radio.isChecked()) {
                return (float) radio.getTag();
            }
        }

        return 0f;
    }

    /**
     * 0 → off, 1 → on, 2 → delay, anything else → radioStartOther. The last also disables
     * container through startOtherListener.
     */
    public final void setModeA(int value) {
        RadioButton radioMode;

        switch (value) {
            case 0:
                radioMode = radioStartOff;
                break;
            case 1:
                radioMode = radioStartOn;
                break;
            case 2:
                radioMode = radioStartDelay;
                break;
            default:
                radioMode = radioStartOther;
                break;
        }

        radioMode.setChecked(true);
    }

    /**
     * Reverse of setModeA. It returns 3 both for radioStartOther and when none of the four is
     * checked.
     */
    public final int getModeA() {
        int value;

        if (radioStartOff.isChecked()) {
            value = 0;
        } else if (radioStartOn.isChecked()) {
            value = 1;
        } else if (radioStartDelay.isChecked()) {
            value = 2;
        } else {
            value = 3;
        }

        return value;
    }

    /**
     * Any value other than 1 selects radioSideB, and getSideSelect returns 1 only for radioSideA,
     * so every value except 1 reads back as 0.
     */
    public final void setSideSelect(int value) {
        (value == 1 ? radioSideA : radioSideB).setChecked(true);
    }

    public final int getSideSelect() {
        return radioSideA.isChecked() ? 1 : 0;
    }

    public final void setSideGroup(int value) {
        (value == 1 ? radioSideC : radioSideD).setChecked(true);
    }

    public final int getSideGroup() {
        return radioSideC.isChecked() ? 1 : 0;
    }

    /**
     * Inverted compared with the other side pairs: 0 selects radioSideF, any other value selects
     * radioSideE, and getStartGroup returns 1 for radioSideE.
     */
    public final void setStartGroup(int value) {
        (value == 0 ? radioSideF : radioSideE).setChecked(true);
    }

    public final int getStartGroup() {
        return radioSideE.isChecked() ? 1 : 0;
    }

    /**
     * 1 selects radioSideG and anything else radioSideH; getTrackGroup reads radioSideG only.
     */
    public final void setTrackGroup(int value) {
        (value == 1 ? radioSideG : radioSideH).setChecked(true);
    }

    public final int getTrackGroup() {
        return radioSideG.isChecked() ? 1 : 0;
    }

    /**
     * Codes run against the letter order: 0 is radioModeC, 1 is radioModeB, and anything else is
     * radioModeA.
     */
    public final void setModeGroup(int value) {
        RadioButton radioMode;

        switch (value) {
            case 0:
                radioMode = radioModeC;
                break;
            case 1:
                radioMode = radioModeB;
                break;
            default:
                radioMode = radioModeA;
                break;
        }

        radioMode.setChecked(true);
    }

    /**
     * Returns 2 for radioModeA and also when no mode button is checked.
     */
    public final int getModeGroup() {
        int value;

        if (radioModeC.isChecked()) {
            value = 0;
        } else if (radioModeB.isChecked()) {
            value = 1;
        } else {
            value = 2;
        }

        return value;
    }

    /**
     * 0 to 3 select A to D. Every other value, including negatives, selects radioStepE, which
     * getStepGroup reports as 4, also its fallback when nothing is checked.
     */
    public final void setStepGroup(int value) {
        RadioButton radioStep;

        switch (value) {
            case 0:
                radioStep = radioStepA;
                break;
            case 1:
                radioStep = radioStepB;
                break;
            case 2:
                radioStep = radioStepC;
                break;
            case 3:
                radioStep = radioStepD;
                break;
            default:
                radioStep = radioStepE;
                break;
        }

        radioStep.setChecked(true);
    }

    public final int getStepGroup() {
        int value;

        if (radioStepA.isChecked()) {
            value = 0;
        } else if (radioStepB.isChecked()) {
            value = 1;
        } else if (radioStepC.isChecked()) {
            value = 2;
        } else if (radioStepD.isChecked()) {
            value = 3;
        } else {
            value = 4;
        }

        return value;
    }

    /**
     * 0 selects radioEndB and 1 selects radioEndA, so the codes do not follow the letter order;
     * anything else selects radioEndC.
     */
    public final void setEndGroup(int value) {
        RadioButton radioEnd;

        switch (value) {
            case 0:
                radioEnd = radioEndB;
                break;
            case 1:
                radioEnd = radioEndA;
                break;
            default:
                radioEnd = radioEndC;
                break;
        }

        radioEnd.setChecked(true);
    }

    public final int getEndGroup() {
        int value;

        if (radioEndB.isChecked()) {
            value = 0;
        } else if (radioEndA.isChecked()) {
            value = 1;
        } else {
            value = 2;
        }

        return value;
    }

    public final void setLimitGroup(int value) {
        (value == 0 ? radioLimitOff : radioLimitOn).setChecked(true);
    }

    /**
     * Returns 1 whenever radioLimitOff is unchecked, including when neither button is checked.
     */
    public final int getLimitGroup() {
        return radioLimitOff.isChecked() ? 0 : 1;
    }

    /**
     * The repeat group's codes are radioTrackA for 0, radioRepeatOff for 1 and radioRepeatOn for
     * any other value.
     */
    public final void setRepeatGroup(int value) {
        RadioButton radioRepeat;

        switch (value) {
            case 0:
                radioRepeat = radioTrackA;
                break;
            case 1:
                radioRepeat = radioRepeatOff;
                break;
            default:
                radioRepeat = radioRepeatOn;
                break;
        }

        radioRepeat.setChecked(true);
    }

    public final int getRepeatGroup() {
        int value;

        if (radioTrackA.isChecked()) {
            value = 0;
        } else if (radioRepeatOff.isChecked()) {
            value = 1;
        } else {
            value = 2;
        }

        return value;
    }

    /**
     * Codes count down from the longest duration: 1 is 60, 3 is 30, 7 is 10, and 0, 8 or any other
     * value selects 5.
     */
    public final void setDurationGroup(int value) {
        RadioButton radioDuration;

        switch (value) {
            case 1:
                radioDuration = radioDuration60;
                break;
            case 2:
                radioDuration = radioDuration50;
                break;
            case 3:
                radioDuration = radioDuration30;
                break;
            case 4:
                radioDuration = radioDuration25;
                break;
            case 5:
                radioDuration = radioDuration20;
                break;
            case 6:
                radioDuration = radioDuration15;
                break;
            case 7:
                radioDuration = radioDuration10;
                break;
            default:
                radioDuration = radioDuration5;
                break;
        }

        radioDuration.setChecked(true);
    }

    /**
     * Reports duration 5 as 8, and also returns 8 when nothing is checked, so setDurationGroup(0)
     * reads back as 8.
     */
    public final int getDurationGroup() {
        int value;

        if (radioDuration60.isChecked()) {
            value = 1;
        } else if (radioDuration50.isChecked()) {
            value = 2;
        } else if (radioDuration30.isChecked()) {
            value = 3;
        } else if (radioDuration25.isChecked()) {
            value = 4;
        } else if (radioDuration20.isChecked()) {
            value = 5;
        } else if (radioDuration15.isChecked()) {
            value = 6;
        } else if (radioDuration10.isChecked()) {
            value = 7;
        } else {
            value = 8;
        }

        return value;
    }

    /**
     * 0 selects radioIntervalNone, 1 to 7 the tagged intervals from 0.25 to 30, and 8 or any other
     * value radioIntervalCustom.
     */
    public final void setIntervalGroup(int value) {
        RadioButton radioInterval;

        switch (value) {
            case 0:
                radioInterval = radioIntervalNone;
                break;
            case 1:
                radioInterval = radioInterval025;
                break;
            case 2:
                radioInterval = radioInterval05;
                break;
            case 3:
                radioInterval = radioInterval1;
                break;
            case 4:
                radioInterval = radioInterval2;
                break;
            case 5:
                radioInterval = radioInterval5;
                break;
            case 6:
                radioInterval = radioInterval10;
                break;
            case 7:
                radioInterval = radioInterval30;
                break;
            default:
                radioInterval = radioIntervalCustom;
                break;
        }

        radioInterval.setChecked(true);
    }

    /**
     * Returns 8 both for radioIntervalCustom and when no interval is checked.
     */
    public final int getIntervalGroup() {
        int value;

        if (radioIntervalNone.isChecked()) {
            value = 0;
        } else if (radioInterval025.isChecked()) {
            value = 1;
        } else if (radioInterval05.isChecked()) {
            value = 2;
        } else if (radioInterval1.isChecked()) {
            value = 3;
        } else if (radioInterval2.isChecked()) {
            value = 4;
        } else if (radioInterval5.isChecked()) {
            value = 5;
        } else if (radioInterval10.isChecked()) {
            value = 6;
        } else if (radioInterval30.isChecked()) {
            value = 7;
        } else {
            value = 8;
        }

        return value;
    }

    /**
     * Splits whole minutes into the two fields and stores the custom interval in seconds, e.g. 125
     * gives 2 and 5 with tag 7500. No clamping happens here; the focus listener applies the 24:00
     * cap later.
     */
    public final void setTime(int minutes) {
        hoursInput.setText(String.valueOf(minutes / 60));
        minutesInput.setText(String.valueOf(minutes % 60));
        radioIntervalCustom.setTag(minutes * 60f);
    }

    public final int getTimeMinutes() {
        // Normalizes the fields first, so empty input reads as 0 and the result is at most 1440,
        // e.g. 1:30 returns 90. The null view leaves the custom tag and toast untouched.
        timeFocusListener.onFocusChange(null, false);
        return Integer.parseInt(hoursInput.getText().toString()) * 60 + Integer.parseInt(minutesInput.getText().toString());
    }

    // Shows the computed time only while the fragment is visible on screen.
    private static void showTimeToast(TimeSettingsFragment fragment, float value) {
        boolean show;

        // Shown only while the fragment is added, not hidden, and its view is attached to a window
        // and visible. Changes made while the screen is off-screen, including applyPreset, stay
        // silent.
        if (fragment.isVisible()) {
            show = true;
        } else {
            show = false;
        }

        if (show) {
            // Whole values print through %d in the default locale, e.g. 60.0 as 60. Others go
            // through %s, which gives Float.toString, e.g. 1.25.
            String string = String.format(fragment.toastFormat, value == (int) value ? String.format(Locale.getDefault(), "%d", (int) value) : String.format("%s", value));

            // The Toast is created on first use and kept on the fragment. Later calls replace its
            // text and show it again.
            if (fragment.toast == null) {
                fragment.toast = Toast.makeText(fragment.getContext(), string, Toast.LENGTH_SHORT);
            } else {
                fragment.toast.setText(string);
            }

            fragment.toast.show();
        }
    }
}
