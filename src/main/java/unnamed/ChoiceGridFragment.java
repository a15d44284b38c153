/*
 * Inflates a settings page of radio buttons and keeps a reference to each, then lets a caller
 * restore a stored choice by passing an integer code to one of four select methods, each of which
 * maps the code to one button and checks it. The buttons fall into four sets: type (firstRadio,
 * firstAltRadio), category (secondRadio, thirdRadio, secondAltRadio), priority (fourthRadio to
 * eleventhRadio plus thirdAltRadio) and format (twelfthRadio to fourteenthRadio plus
 * fourthAltRadio). onCreateView must run before any select method, because every button field is
 * null until then.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class ChoiceGridFragment extends Fragment {
    /**
     * Public so a caller can read isChecked() back directly; the four Alt buttons are private and
     * can only be checked through the select methods, where each is the fallback for codes the
     * method does not list.
     */
    public RadioButton firstRadio;
    public RadioButton secondRadio;
    public RadioButton thirdRadio;
    public RadioButton fourthRadio;
    public RadioButton fifthRadio;
    public RadioButton sixthRadio;
    public RadioButton seventhRadio;
    public RadioButton eighthRadio;
    public RadioButton ninthRadio;
    public RadioButton tenthRadio;
    public RadioButton eleventhRadio;
    public RadioButton twelfthRadio;
    public RadioButton thirteenthRadio;
    public RadioButton fourteenthRadio;
    private RadioButton firstAltRadio, secondAltRadio, thirdAltRadio, fourthAltRadio;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment's host adds the returned view
        // itself.
        View inflatedView = inflater.inflate(R.layout.config_choice_grid, container, false);
        firstRadio = (RadioButton) inflatedView.findViewById(R.id.choice_firstRadio);
        firstAltRadio = (RadioButton) inflatedView.findViewById(R.id.choice_firstAltRadio);
        secondRadio = (RadioButton) inflatedView.findViewById(R.id.choice_secondRadio);
        thirdRadio = (RadioButton) inflatedView.findViewById(R.id.choice_thirdRadio);
        secondAltRadio = (RadioButton) inflatedView.findViewById(R.id.choice_secondAltRadio);
        fourthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_fourthRadio);
        fifthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_fifthRadio);
        sixthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_sixthRadio);
        seventhRadio = (RadioButton) inflatedView.findViewById(R.id.choice_seventhRadio);
        eighthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_eighthRadio);
        ninthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_ninthRadio);
        tenthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_tenthRadio);
        eleventhRadio = (RadioButton) inflatedView.findViewById(R.id.choice_eleventhRadio);
        thirdAltRadio = (RadioButton) inflatedView.findViewById(R.id.choice_thirdAltRadio);
        twelfthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_twelfthRadio);
        thirteenthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_thirteenthRadio);
        fourteenthRadio = (RadioButton) inflatedView.findViewById(R.id.choice_fourteenthRadio);
        fourthAltRadio = (RadioButton) inflatedView.findViewById(R.id.choice_fourthAltRadio);
        // Only the priority buttons are passed to UiUtils.makeRadioGroup; the type, category and
        // format buttons are left out of this call.
        UiUtils.makeRadioGroup(new RadioButton[]{fourthRadio, fifthRadio, sixthRadio, seventhRadio,
                eighthRadio, ninthRadio, tenthRadio, eleventhRadio, thirdAltRadio});
        return inflatedView;
    }

    /**
     * Unlike the other select methods, code 1 rather than 0 picks firstRadio; 0 and every other
     * value fall back to firstAltRadio.
     */
    public final void selectTypeOption(int index) {
        RadioButton button;
        if (index == 1) {
            button = firstRadio;
        } else {
            button = firstAltRadio;
        }
        button.setChecked(true);
    }

    /**
     * Codes 0 and 1 pick secondRadio and thirdRadio; any other value, including negatives, picks
     * secondAltRadio.
     */
    public final void selectCategory(int index) {
        RadioButton button;
        if (index == 0) {
            button = secondRadio;
        } else if (index == 1) {
            button = thirdRadio;
        } else {
            button = secondAltRadio;
        }
        button.setChecked(true);
    }

    /**
     * Codes 0 to 7 pick fourthRadio to eleventhRadio in order, so 5 checks ninthRadio; 8,
     * negatives and anything larger check thirdAltRadio.
     */
    public final void selectPriority(int index) {
        RadioButton button;
        if (index == 0) {
            button = fourthRadio;
        } else if (index == 1) {
            button = fifthRadio;
        } else if (index == 2) {
            button = sixthRadio;
        } else if (index == 3) {
            button = seventhRadio;
        } else if (index == 4) {
            button = eighthRadio;
        } else if (index == 5) {
            button = ninthRadio;
        } else if (index == 6) {
            button = tenthRadio;
        } else if (index == 7) {
            button = eleventhRadio;
        } else {
            button = thirdAltRadio;
        }
        button.setChecked(true);
    }

    /**
     * The mapping does not follow field order: 1 checks fourteenthRadio and 2 checks
     * thirteenthRadio, while 0 picks twelfthRadio and any other value fourthAltRadio.
     */
    public final void selectFormat(int index) {
        RadioButton button;
        if (index == 0) {
            button = twelfthRadio;
        } else if (index == 1) {
            button = fourteenthRadio;
        } else if (index == 2) {
            button = thirteenthRadio;
        } else {
            button = fourthAltRadio;
        }
        button.setChecked(true);
    }
}
