/*
 * Drives a two-level choice: four mode buttons (firstRadio to fourthRadio) decide which of nine
 * sub-option buttons (fifthRadio to thirteenthRadio) are enabled, and the pair is packed into a
 * single code from 0 to 11. checkedListener reacts to a mode being checked by enabling that mode's
 * sub-options and checking a default one where needed. getSelectedIndex encodes the current pair;
 * checkGroupIndex and checkIndex decode a code back into the mode button and the sub-option
 * button, and applyPreset chains them. The buttons exist only once onCreateView has run.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class ModeSelectFragment extends Fragment {
    private RadioButton firstRadio, secondRadio, thirdRadio, fourthRadio;
    private RadioButton fifthRadio, sixthRadio, seventhRadio, eighthRadio, ninthRadio, tenthRadio;
    private RadioButton eleventhRadio, twelfthRadio, thirteenthRadio;
    // Enables only the sub-options that belong to the chosen mode
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
            // Unchecking also fires when another mode takes over; returning early means each
            // switch is handled once, for the newly checked mode.
            if (!isChecked) {
                return;
            }
            if (checkedView == firstRadio) {
                // The first mode has a single sub-option, so seventhRadio is checked
                // unconditionally before the rest are disabled.
                seventhRadio.setChecked(true);
                UiUtils.setEnabledAll(false, new View[]{thirteenthRadio, twelfthRadio, eleventhRadio,
                        tenthRadio, ninthRadio, eighthRadio, sixthRadio, fifthRadio});
                UiUtils.setEnabledAll(true, new View[]{seventhRadio});
            } else if (checkedView == secondRadio) {
                // A sub-option already checked among this mode's six (fifthRadio to tenthRadio) is
                // kept, so coming from the third mode with tenthRadio checked leaves it checked;
                // only when none is checked does tenthRadio become the default.
                if (!UiUtils.anyChecked(new CompoundButton[]{tenthRadio, ninthRadio, eighthRadio, seventhRadio,
                        sixthRadio, fifthRadio})) {
                    tenthRadio.setChecked(true);
                }
                UiUtils.setEnabledAll(false, new View[]{thirteenthRadio, twelfthRadio, eleventhRadio});
                UiUtils.setEnabledAll(true, new View[]{tenthRadio, ninthRadio, eighthRadio, seventhRadio,
                        sixthRadio, fifthRadio});
            } else if (checkedView == thirdRadio) {
                // The third mode allows ninth, tenth, eleventh and twelfth; twelfthRadio is the
                // default when none of those is checked.
                if (!UiUtils.anyChecked(new CompoundButton[]{tenthRadio, ninthRadio, eleventhRadio, twelfthRadio})) {
                    twelfthRadio.setChecked(true);
                }
                UiUtils.setEnabledAll(false, new View[]{thirteenthRadio, eighthRadio, seventhRadio,
                        sixthRadio, fifthRadio});
                UiUtils.setEnabledAll(true, new View[]{tenthRadio, ninthRadio, eleventhRadio, twelfthRadio});
            } else if (checkedView == fourthRadio) {
                // Like the first mode, the fourth has one sub-option, thirteenthRadio, which is
                // forced on.
                thirteenthRadio.setChecked(true);
                UiUtils.setEnabledAll(false, new View[]{twelfthRadio, eleventhRadio, tenthRadio,
                        ninthRadio, eighthRadio, seventhRadio, sixthRadio, fifthRadio});
                UiUtils.setEnabledAll(true, new View[]{thirteenthRadio});
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.config_mode_select, container, false);
        firstRadio = (RadioButton) inflatedView.findViewById(R.id.mode_firstRadio);
        secondRadio = (RadioButton) inflatedView.findViewById(R.id.mode_secondRadio);
        thirdRadio = (RadioButton) inflatedView.findViewById(R.id.mode_thirdRadio);
        fourthRadio = (RadioButton) inflatedView.findViewById(R.id.mode_fourthRadio);
        fifthRadio = (RadioButton) inflatedView.findViewById(R.id.mode_fifthRadio);
        sixthRadio = (RadioButton) inflatedView.findViewById(R.id.mode_sixthRadio);
        seventhRadio = (RadioButton) inflatedView.findViewById(R.id.mode_seventhRadio);
        eighthRadio = (RadioButton) inflatedView.findViewById(R.id.mode_eighthRadio);
        ninthRadio = (RadioButton) inflatedView.findViewById(R.id.mode_ninthRadio);
        tenthRadio = (RadioButton) inflatedView.findViewById(R.id.mode_tenthRadio);
        eleventhRadio = (RadioButton) inflatedView.findViewById(R.id.mode_eleventhRadio);
        twelfthRadio = (RadioButton) inflatedView.findViewById(R.id.mode_twelfthRadio);
        thirteenthRadio = (RadioButton) inflatedView.findViewById(R.id.mode_thirteenthRadio);

        // Sub-options go to UiUtils.makeRadioGroup as one set while the four mode buttons get
        // checkedListener, so the two layers are wired separately.
        UiUtils.makeRadioGroup(new RadioButton[]{fifthRadio, sixthRadio, seventhRadio, eighthRadio, ninthRadio,
                tenthRadio, eleventhRadio, twelfthRadio, thirteenthRadio});
        UiUtils.setCheckedChangeListeners(checkedListener, firstRadio, secondRadio, thirdRadio, fourthRadio);
        return inflatedView;
    }

    /**
     * Preset 2 selects index 1: secondRadio, then tenthRadio. Any other preset selects
     * firstRadio, then sub-option index 0 (seventhRadio, the one sub-option that mode enables).
     */
    public final void applyPreset(int preset) {
        int number;
        if (preset == 2) {
            // The mode is checked before the sub-option because checking a mode runs
            // checkedListener, which may set its own default sub-option; checkIndex then has the
            // last word.
            checkGroupIndex(1);
            number = 1;
        } else {
            checkGroupIndex(0);
            number = 0;
        }
        checkIndex(number);
    }

    /**
     * Codes 1 to 6 belong to the second mode and 7 to 10 to the third, matching getSelectedIndex;
     * negatives land in the second mode and 11 or more in the fourth.
     */
    public final void checkGroupIndex(int index) {
        RadioButton button;
        if (index == 0) {
            button = firstRadio;
        } else if (index < 7) {
            button = secondRadio;
        } else if (index < 11) {
            button = thirdRadio;
        } else {
            button = fourthRadio;
        }
        button.setChecked(true);
    }

    /**
     * Reads the mode first, then the sub-option within it: with secondRadio and eighthRadio
     * checked the result is 3, with thirdRadio and tenthRadio it is 9.
     */
    public final int getSelectedIndex() {
        if (firstRadio.isChecked()) {
            return 0;
        }
        if (secondRadio.isChecked()) {
            if (tenthRadio.isChecked()) {
                return 1;
            }
            if (ninthRadio.isChecked()) {
                return 2;
            }
            if (eighthRadio.isChecked()) {
                return 3;
            }
            if (seventhRadio.isChecked()) {
                return 4;
            }
            // fifthRadio is not tested; anything left in the second mode yields 6, even when no
            // sub-option is checked, just as ninthRadio is the leftover third-mode case yielding
            // 10.
            return sixthRadio.isChecked() ? 5 : 6;
        } else if (thirdRadio.isChecked()) {
            if (twelfthRadio.isChecked()) {
                return 7;
            }
            if (eleventhRadio.isChecked()) {
                return 8;
            }
            return tenthRadio.isChecked() ? 9 : 10;
        } else {
            // The fourth mode, and also the state where no mode is checked, both report 11.
            return 11;
        }
    }

    public final void checkIndex(int index) {
        RadioButton button;
        // Several codes share a button because sub-options are shared between modes: 0 and 4 both
        // mean seventhRadio, 1 and 9 tenthRadio, 2 and 10 ninthRadio; the mode button set by
        // checkGroupIndex tells them apart.
        switch (index) {
            case 0:
            case 4:
                button = seventhRadio;
                break;
            case 1:
            case 9:
                button = tenthRadio;
                break;
            case 2:
            case 10:
                button = ninthRadio;
                break;
            case 3:
                button = eighthRadio;
                break;
            case 5:
                button = sixthRadio;
                break;
            case 6:
                button = fifthRadio;
                break;
            case 7:
                button = twelfthRadio;
                break;
            case 8:
                button = eleventhRadio;
                break;
            // 11 and any unlisted value check thirteenthRadio.
            default:
                button = thirteenthRadio;
                break;
        }
        button.setChecked(true);
    }
}
