/*
 * Inflates a panel of radio buttons and a level seek bar, stores them in fields, and offers
 * setters that check one button per integer code. The level group view depends on the seek bar
 * position. The listener updates it when the bar moves, and setLevelProgress sets it directly. The
 * level buttons and the hide buttons are passed to UiUtils.makeRadioGroup as two sets. The setters
 * use fields that onCreateView fills, so they must not run before it.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;

public class PanelFragment extends Fragment {

    /**
     * These fields stay null until onCreateView assigns them from the layout.
     */
    public RadioButton radioA, radioB, radioC, radioD, radioE, radioF, radioG, radioH, radioI, radioJ, radioK, radioL, radioM;
    private RadioButton radioN, radioO, radioP, radioQ, radioR, radioS, radioT;
    public SeekBar levelSeekBar;
    private View levelGroupView;

    // the level group is only shown at the last seek bar position
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SimpleSeekBarListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Positions 0 to 2 use GONE, so the hidden group also takes no layout space.
            levelGroupView.setVisibility(progress != 3 ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_panel, container, false);
        radioA = rootView.findViewById(R.id.lightDown);
        radioN = rootView.findViewById(R.id.lightUp);
        radioB = rootView.findViewById(R.id.hideRec);
        radioC = rootView.findViewById(R.id.hideREC);
        radioD = rootView.findViewById(R.id.hideRECT);
        radioO = rootView.findViewById(R.id.hideRECTAINER);
        radioE = rootView.findViewById(R.id.rotateDown);
        radioP = rootView.findViewById(R.id.rotateUp);
        levelSeekBar = rootView.findViewById(R.id.levelSeekBar);
        levelGroupView = rootView.findViewById(R.id.levelGroup);
        radioF = rootView.findViewById(R.id.level0);
        radioG = rootView.findViewById(R.id.level1);
        radioH = rootView.findViewById(R.id.level2);
        radioI = rootView.findViewById(R.id.levelMaster1);
        radioJ = rootView.findViewById(R.id.levelMaster2);
        radioQ = rootView.findViewById(R.id.levelSw);
        radioK = rootView.findViewById(R.id.screenUp);
        radioR = rootView.findViewById(R.id.screenDown);
        radioS = rootView.findViewById(R.id.frontLedNormal);
        radioL = rootView.findViewById(R.id.frontLedOff);
        radioT = rootView.findViewById(R.id.optionFirst);
        radioM = rootView.findViewById(R.id.optionSecond);

        // Six level buttons form one set and four hide buttons form another; the other buttons are
        // not passed here.
        UiUtils.makeRadioGroup(new RadioButton[]{radioF, radioG, radioH, radioI, radioJ, radioQ});
        UiUtils.makeRadioGroup(new RadioButton[]{radioB, radioC, radioD, radioO});
        // The listener is attached only after levelGroupView is assigned, because its callback
        // uses that view.
        levelSeekBar.setOnSeekBarChangeListener(seekBarListener);
        return rootView;
    }

    /**
     * Code 0 selects lightDown; every other value selects lightUp.
     */
    public final void setFirstSelection(int mode) {
        RadioButton radio = mode == 0 ? radioA : radioN;
        radio.setChecked(true);
    }

    /**
     * Codes 0 to 2 select hideRec, hideREC and hideRECT; any other code selects hideRECTAINER.
     */
    public final void setSecondSelection(int mode) {
        RadioButton radio;
        if (mode == 0)
            radio = radioB;
        else if (mode == 1)
            radio = radioC;
        else if (mode == 2)
            radio = radioD;
        else
            radio = radioO;
        radio.setChecked(true);
    }

    /**
     * Code 1 selects rotateDown, and 0 or any other code selects rotateUp.
     */
    public final void setThirdSelection(int mode) {
        RadioButton radio;
        if (mode == 1)
            radio = radioE;
        else
            radio = radioP;
        radio.setChecked(true);
    }

    /**
     * The codes map to positions in reverse for 0 to 2: 0 gives position 2, 1 gives 1, 2 gives 0,
     * and any other code gives 3. Visibility is set directly because setProgress gives no callback
     * when the position does not change. For codes 0 to 3 this matches the listener, since only 3
     * maps to position 3.
     */
    public final void setLevelProgress(int progress) {
        levelSeekBar.setProgress(progress == 0 ? 2 : (progress == 1 ? 1 : (progress == 2 ? 0 : 3)));
        levelGroupView.setVisibility(progress != 3 ? View.GONE : View.VISIBLE);
    }

    /**
     * Codes 0 to 4 select level0, level1, level2, levelMaster1 and levelMaster2; any other code
     * selects levelSw.
     */
    public final void setFourthSelection(int mode) {
        RadioButton radio;
        if (mode == 0)
            radio = radioF;
        else if (mode == 1)
            radio = radioG;
        else if (mode == 2)
            radio = radioH;
        else if (mode == 3)
            radio = radioI;
        else if (mode == 4)
            radio = radioJ;
        else
            radio = radioQ;
        radio.setChecked(true);
    }

    /**
     * Code 0 selects screenUp; every other value selects screenDown.
     */
    public final void setFifthSelection(int mode) {
        RadioButton radio = mode == 0 ? radioK : radioR;
        radio.setChecked(true);
    }

    /**
     * Code 0 selects frontLedNormal; every other value selects frontLedOff.
     */
    public final void setSixthSelection(int mode) {
        RadioButton radio = mode == 0 ? radioS : radioL;
        radio.setChecked(true);
    }

    /**
     * Code 0 selects optionFirst; every other value selects optionSecond.
     */
    public final void setSeventhSelection(int mode) {
        RadioButton radio = mode == 0 ? radioT : radioM;
        radio.setChecked(true);
    }

}
