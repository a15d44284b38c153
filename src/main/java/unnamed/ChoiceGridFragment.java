package unnamed;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

/**
 * Each select method checks one radio. The last listed button catches every index not matched,
 * including negatives.
 */
public class ChoiceGridFragment extends Fragment {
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
        View inflatedView = inflater.inflate(2131296266, container, false);
        firstRadio = (RadioButton) inflatedView.findViewById(2131165518);
        firstAltRadio = (RadioButton) inflatedView.findViewById(2131165517);
        secondRadio = (RadioButton) inflatedView.findViewById(2131165512);
        thirdRadio = (RadioButton) inflatedView.findViewById(2131165509);
        secondAltRadio = (RadioButton) inflatedView.findViewById(2131165516);
        fourthRadio = (RadioButton) inflatedView.findViewById(2131165545);
        fifthRadio = (RadioButton) inflatedView.findViewById(2131165532);
        sixthRadio = (RadioButton) inflatedView.findViewById(2131165533);
        seventhRadio = (RadioButton) inflatedView.findViewById(2131165535);
        eighthRadio = (RadioButton) inflatedView.findViewById(2131165536);
        ninthRadio = (RadioButton) inflatedView.findViewById(2131165539);
        tenthRadio = (RadioButton) inflatedView.findViewById(2131165534);
        eleventhRadio = (RadioButton) inflatedView.findViewById(2131165537);
        thirdAltRadio = (RadioButton) inflatedView.findViewById(2131165540);
        twelfthRadio = (RadioButton) inflatedView.findViewById(2131165522);
        thirteenthRadio = (RadioButton) inflatedView.findViewById(2131165521);
        fourteenthRadio = (RadioButton) inflatedView.findViewById(2131165519);
        fourthAltRadio = (RadioButton) inflatedView.findViewById(2131165520);
        // Only the nine priority radios are grouped here, the same set selectPriority chooses
        // from.
        UiUtils.makeRadioGroup(new RadioButton[]{fourthRadio, fifthRadio, sixthRadio, seventhRadio,
                eighthRadio, ninthRadio, tenthRadio, eleventhRadio, thirdAltRadio});
        return inflatedView;
    }

    /**
     * Only 1 picks firstRadio. 0 and any other value pick firstAltRadio.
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
     * 0 picks secondRadio, 1 picks thirdRadio, and anything else picks secondAltRadio.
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
     * 0 to 7 pick fourthRadio through eleventhRadio in field order, and any other value picks
     * thirdAltRadio.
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
     * The order is not field order: 1 picks fourteenthRadio and 2 picks thirteenthRadio. Any value
     * above 2 or below 0 picks fourthAltRadio.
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
