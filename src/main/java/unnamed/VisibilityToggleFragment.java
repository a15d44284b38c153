/*
 * Shows a page whose two panels, firstGroup and secondGroup, are enabled only while firstRadio is
 * checked; the fragment is its own checked-change listener and is registered on firstRadio and
 * seventhRadio, the two display-mode buttons. Three select methods restore stored codes by
 * checking one button each, and checking a display-mode button runs the same enable logic.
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
        View inflatedView = inflater.inflate(R.layout.config_visibility_toggle, container, false);
        firstGroup = inflatedView.findViewById(R.id.vistog_firstGroup);
        secondGroup = inflatedView.findViewById(R.id.vistog_secondGroup);
        firstRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_firstRadio);
        seventhRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_seventhRadio);
        secondRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_secondRadio);
        thirdRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_thirdRadio);
        eighthRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_eighthRadio);
        fourthRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_fourthRadio);
        fifthRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_fifthRadio);
        sixthRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_sixthRadio);
        ninthRadio = (RadioButton) inflatedView.findViewById(R.id.vistog_ninthRadio);
        firstRadio.setOnCheckedChangeListener(this);
        seventhRadio.setOnCheckedChangeListener(this);
        return inflatedView;
    }

    /**
     * Code 0 checks seventhRadio; any other code checks firstRadio, the choice that enables the
     * panels.
     */
    public final void selectDisplayMode(int index) {
        (index == 0 ? seventhRadio : firstRadio).setChecked(true);
    }

    /**
     * 0 picks secondRadio, 1 thirdRadio, anything else eighthRadio; selectLayoutOption likewise
     * falls back to ninthRadio after fourthRadio to sixthRadio.
     */
    public final void selectSortOrder(int index) {
        (index == 0 ? secondRadio : index == 1 ? thirdRadio : eighthRadio).setChecked(true);
    }

    public final void selectLayoutOption(int index) {
        (index == 0 ? fourthRadio : index == 1 ? fifthRadio : index == 2 ? sixthRadio : ninthRadio).setChecked(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The arguments are ignored and isChecked is overwritten with firstRadio's state, so
        // whichever of the two buttons fired and whether it was checked or unchecked, the panels
        // end up matching firstRadio.
        isChecked = firstRadio.isChecked();
        UiUtils.setEnabledRecursive(firstGroup, isChecked);
        UiUtils.setEnabledRecursive(secondGroup, isChecked);
    }
}
