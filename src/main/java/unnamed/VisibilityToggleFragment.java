package unnamed;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * firstGroup and secondGroup are enabled only while firstRadio is checked.
 */
public class VisibilityToggleFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public RadioButton firstRadio;
    public RadioButton secondRadio;
    public RadioButton thirdRadio;
    public RadioButton fourthRadio;
    public RadioButton fifthRadio;
    public RadioButton sixthRadio;
    private RadioButton seventhRadio, eighthRadio, ninthRadio;
    private View firstGroup;
    private View secondGroup;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(2131296265, container, false);
        firstGroup = inflatedView.findViewById(2131165468);
        secondGroup = inflatedView.findViewById(2131165474);
        firstRadio = (RadioButton) inflatedView.findViewById(2131165467);
        seventhRadio = (RadioButton) inflatedView.findViewById(2131165466);
        secondRadio = (RadioButton) inflatedView.findViewById(2131165469);
        thirdRadio = (RadioButton) inflatedView.findViewById(2131165471);
        eighthRadio = (RadioButton) inflatedView.findViewById(2131165470);
        fourthRadio = (RadioButton) inflatedView.findViewById(2131165480);
        fifthRadio = (RadioButton) inflatedView.findViewById(2131165475);
        sixthRadio = (RadioButton) inflatedView.findViewById(2131165477);
        ninthRadio = (RadioButton) inflatedView.findViewById(2131165481);
        // Both radios of the pair report here, so switching in either direction recomputes the
        // state.
        firstRadio.setOnCheckedChangeListener(this);
        seventhRadio.setOnCheckedChangeListener(this);
        return inflatedView;
    }

    public final void selectDisplayMode(int index) {
        (index == 0 ? seventhRadio : firstRadio).setChecked(true);
    }

    public final void selectSortOrder(int index) {
        (index == 0 ? secondRadio : index == 1 ? thirdRadio : eighthRadio).setChecked(true);
    }

    public final void selectLayoutOption(int index) {
        (index == 0 ? fourthRadio : index == 1 ? fifthRadio : index == 2 ? sixthRadio : ninthRadio).setChecked(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The state is read from firstRadio rather than the event, so the check and uncheck events
        // of one switch give the same result.
        isChecked = firstRadio.isChecked();
        UiUtils.setEnabledRecursive(firstGroup, isChecked);
        UiUtils.setEnabledRecursive(secondGroup, isChecked);
    }
}
