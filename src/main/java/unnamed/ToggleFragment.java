/*
 * Inflates two community groups and a pair of eddm buttons, stores the radio buttons, and exposes
 * setters that check one button per integer code. The fragment is itself the checked-change
 * listener for radioA and radioJ. Each change works out the enabled state of both group views
 * again from radioA. Six community-2 buttons are passed to UiUtils.makeRadioGroup as one set. The
 * setters use fields that onCreateView fills, so they must not run before it.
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

public class ToggleFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public RadioButton radioA, radioB, radioC, radioD, radioE, radioF, radioG, radioH, radioI;
    private RadioButton radioJ;
    private RadioButton radioK;
    private RadioButton radioL;
    private RadioButton radioM;
    private View firstGroupView;
    private View secondGroupView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_toggle, container, false);
        firstGroupView = rootView.findViewById(R.id.community1Group);
        secondGroupView = rootView.findViewById(R.id.community2Group);
        radioA = rootView.findViewById(R.id.loopCommunity1);
        radioJ = rootView.findViewById(R.id.differentialCommunity1);
        radioB = rootView.findViewById(R.id.channelsLinkedCommunity1);
        radioC = rootView.findViewById(R.id.channelsUnlinkedCommunity1);
        radioK = rootView.findViewById(R.id.stereoSurroundCommunity1);
        radioD = rootView.findViewById(R.id.doubleModeCommunity2);
        radioE = rootView.findViewById(R.id.sakuraFullCommunity2);
        radioF = rootView.findViewById(R.id.musicPlaybackCommunity2);
        radioG = rootView.findViewById(R.id.noMusicPlaybackCommunity2);
        radioH = rootView.findViewById(R.id.encDecCurveCommunity2);
        radioL = rootView.findViewById(R.id.compressorCommunity2);
        // Only these two buttons report to onCheckedChanged. setChecked from
        // setFirstGroupSelection also fires it whenever the checked state actually changes.
        radioA.setOnCheckedChangeListener(this);
        radioJ.setOnCheckedChangeListener(this);

        radioM = rootView.findViewById(R.id.eddmDSD);
        radioI = rootView.findViewById(R.id.eddmPCM);

        UiUtils.makeRadioGroup(new RadioButton[]{radioD, radioE, radioF, radioG, radioH, radioL});
        return rootView;
    }

    /**
     * Code 0 selects radioJ (differential), which disables both groups through the listener; any
     * other value selects radioA and enables them.
     */
    public final void setFirstGroupSelection(int loopBack) {
        (loopBack == 0 ? radioJ : radioA).setChecked(true);
    }

    /**
     * Code 0 selects linked channels, 1 selects unlinked channels, and any other code selects
     * stereo surround.
     */
    public final void setSecondGroupSelection(int linkMode) {
        RadioButton radio;
        if (linkMode == 0)
            radio = radioB;
        else if (linkMode == 1)
            radio = radioC;
        else
            radio = radioK;
        radio.setChecked(true);
    }

    /**
     * Codes 0 to 4 select double mode, sakura full, music playback, no music playback and enc/dec
     * curve; any other code selects the compressor button.
     */
    public final void setThirdGroupSelection(int comMode) {
        RadioButton radio;
        if (comMode == 0)
            radio = radioD;
        else if (comMode == 1)
            radio = radioE;
        else if (comMode == 2)
            radio = radioF;
        else if (comMode == 3)
            radio = radioG;
        else if (comMode == 4)
            radio = radioH;
        else
            radio = radioL;
        radio.setChecked(true);
    }

    /**
     * Code 0 selects the DSD button (radioM); every other value selects PCM (radioI).
     */
    public final void setFourthGroupSelection(int eddmWav) {
        (eddmWav == 0 ? radioM : radioI).setChecked(true);
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // both groups are only enabled while radioA is checked
        boolean enabled = radioA.isChecked();
        UiUtils.setEnabledRecursive(firstGroupView, enabled);
        UiUtils.setEnabledRecursive(secondGroupView, enabled);
    }
}
