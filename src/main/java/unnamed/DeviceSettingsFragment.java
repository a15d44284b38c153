/*
 * Inflates a settings layout, keeps references to its radio buttons and one text field, and
 * exposes each radio set as an integer index through paired setters and getters. onCreateView must
 * run before any setter or getter, because every field is assigned there. Only the enabled and
 * disabled buttons get a listener, and toggling them turns the details and extras panels on or off
 * together. The text field is read back padded to at least four characters.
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

public class DeviceSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private RadioButton enabledRadio;
    private RadioButton disabledRadio;

    private View detailsPanel;
    private View extrasPanel;

    private RadioButton firstChoice;
    private RadioButton secondChoice;
    private RadioButton thirdChoice;

    private RadioButton levelOne;
    private RadioButton levelTwo;
    private RadioButton levelThree;
    private RadioButton levelFour;

    private RadioButton choiceA;
    private RadioButton choiceB;

    private RadioButton zeroRadio;
    private RadioButton oneRadio;

    private RadioButton secondaryRadio;
    private RadioButton primaryRadio;

    private RadioButton activeRadio;
    private RadioButton inactiveRadio;

    private EditText valueInput;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.options2, container, false);

        detailsPanel = v.findViewById(R.id.details_panel);
        extrasPanel = v.findViewById(R.id.extras_panel);

        enabledRadio = (RadioButton) v.findViewById(R.id.enabled_button);
        disabledRadio = (RadioButton) v.findViewById(R.id.disabled_button);

        firstChoice = (RadioButton) v.findViewById(R.id.first_choice);
        secondChoice = (RadioButton) v.findViewById(R.id.second_choice);
        thirdChoice = (RadioButton) v.findViewById(R.id.third_choice);

        levelOne = (RadioButton) v.findViewById(R.id.level_one);
        levelTwo = (RadioButton) v.findViewById(R.id.level_two);
        levelThree = (RadioButton) v.findViewById(R.id.level_three);
        levelFour = (RadioButton) v.findViewById(R.id.level_four);

        choiceA = (RadioButton) v.findViewById(R.id.choice_a);
        choiceB = (RadioButton) v.findViewById(R.id.choice_b);

        zeroRadio = (RadioButton) v.findViewById(R.id.zero_radio);
        oneRadio = (RadioButton) v.findViewById(R.id.one_radio);

        secondaryRadio = (RadioButton) v.findViewById(R.id.secondary_radio);
        primaryRadio = (RadioButton) v.findViewById(R.id.primary_radio);

        activeRadio = (RadioButton) v.findViewById(R.id.active_radio);
        inactiveRadio = (RadioButton) v.findViewById(R.id.inactive_radio);

        valueInput = (EditText) v.findViewById(R.id.stupid_value);

        // Only this pair is watched, so changes to any other radio button leave the panels'
        // enabled state untouched.
        enabledRadio.setOnCheckedChangeListener(this);
        disabledRadio.setOnCheckedChangeListener(this);

        return v;
    }

    // Pads the entered value with trailing zeros to at least four characters.
    public final String getPaddedValue() {
        // Zeros are appended only while the text is shorter than four characters, so "12" becomes
        // "1200" and "12345" is returned unchanged; the input is never truncated.
        StringBuilder sb = new StringBuilder(valueInput.getText().toString());
        while(sb.length() < 4) {
            sb.append("0");
        }
        return sb.toString();
    }

    public final void setValue(String value) {
        valueInput.setText(value);
    }

    public final void setEnabledChoice(int index) {
        if(index == 0)
            disabledRadio.setChecked(true);
        else
            enabledRadio.setChecked(true);
    }

    /**
     * Index 0 and index 1 both check secondChoice, and any other value checks thirdChoice, so
     * firstChoice is never selected from here.
     */
    public final void setSecondChoice(int index) {
        if(index == 0 || index == 1)
            secondChoice.setChecked(true);
        else
            thirdChoice.setChecked(true);
    }

    /**
     * Returns 1 for enabled and 0 otherwise, matching setEnabledChoice, where 0 selects the
     * disabled button.
     */
    public final int getEnabledIndex() {
        if(enabledRadio.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * Indices 0 to 2 pick the first three levels; any other index, including a negative one, falls
     * through to levelFour.
     */
    public final void setLevel(int index) {
        (index == 0 ? levelOne : index == 1 ? levelTwo : index == 2 ? levelThree : levelFour).setChecked(true);
    }

    public final int getFirstIndex() {
        return firstChoice.isChecked() ? 0 : secondChoice.isChecked() ? 1 : 2;
    }

    /**
     * Index 0 selects choiceB and anything else selects choiceA, mirroring getFlagIndex, which
     * returns 1 only for choiceA.
     */
    public final void setChoice(int index) {
        if(index == 0)
            choiceB.setChecked(true);
        else
            choiceA.setChecked(true);
    }

    /**
     * Returns 3 whenever none of the first three levels is checked, matching the fall-through in
     * setLevel.
     */
    public final int getLevelIndex() {
        return levelOne.isChecked() ? 0 : levelTwo.isChecked() ? 1 : levelThree.isChecked() ? 2 : 3;
    }

    public final void setZeroOne(int index) {
        if(index == 1)
            oneRadio.setChecked(true);
        else
            zeroRadio.setChecked(true);
    }

    public final int getFlagIndex() {
        if(choiceA.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * Index 0 selects primaryRadio; getSecondaryIndex reads the same pair back and returns 1 for
     * secondaryRadio.
     */
    public final void setPrimaryState(int index) {
        if(index == 0)
            primaryRadio.setChecked(true);
        else
            secondaryRadio.setChecked(true);
    }

    public final int getZeroIndex() {
        return zeroRadio.isChecked() ? 0 : 1;
    }

    /**
     * This is the inverse of getActiveIndex: 0 checks inactiveRadio and any other value checks
     * activeRadio.
     */
    public final void setActive(int index) {
        if(index == 0)
            inactiveRadio.setChecked(true);
        else
            activeRadio.setChecked(true);
    }

    public final int getSecondaryIndex() {
        return secondaryRadio.isChecked() ? 1 : 0;
    }

    public final int getActiveIndex() {
        return activeRadio.isChecked() ? 1 : 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reads enabledRadio instead of the isChecked argument, because the listener fires for
        // both buttons, including the one being unchecked. The result is the same whichever button
        // triggered the call.
        boolean enabled = enabledRadio.isChecked();

        UiUtils.setEnabledRecursive(detailsPanel, enabled);
        UiUtils.setEnabledRecursive(extrasPanel, enabled);
    }

}
