/*
 * Inflates a layout of radio buttons, keeps each one in a field, and lets callers check one button
 * per option group from an integer code. The move-speed, light, date/time-format and status-sound
 * buttons are passed to UiUtils.makeRadioGroup as four sets. The drawing, screen-resize and option
 * buttons are not passed there. Every setter reads the fields that onCreateView fills, so it must
 * not be called before the view exists, or the fields are still null. Each setter maps its known
 * codes to buttons and sends any other value, negative ones included, to one fallback button.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class GridFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment system adds the
        // returned view to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_grid, container, false);
        radioC = rootView.findViewById(R.id.noneDrawing);
        radioD = rootView.findViewById(R.id.rule3x3Drawing);
        radioE = rootView.findViewById(R.id.ruleDiagonalDrawing);
        radioF = rootView.findViewById(R.id.sizeguideGoldenDrawing);
        radioZ = rootView.findViewById(R.id.xphGoldenDrawing);
        radioY = rootView.findViewById(R.id.screenResize0Drawing);
        radioA = rootView.findViewById(R.id.screenResize1Drawing);
        radioB = rootView.findViewById(R.id.screenResize2Drawing);
        radioG = rootView.findViewById(R.id.moveSpeed0PV);
        radioH = rootView.findViewById(R.id.moveSpeed1PV);
        radioI = rootView.findViewById(R.id.moveSpeed2PV);
        radioJ = rootView.findViewById(R.id.moveSpeed3PV);
        radioK = rootView.findViewById(R.id.moveSpeed4PV);
        radioAa = rootView.findViewById(R.id.moveSpeed5PV);
        radioL = rootView.findViewById(R.id.lightColorPV);
        radioM = rootView.findViewById(R.id.lightOnBlinkPV);
        radioN = rootView.findViewById(R.id.lightOnRedPV);
        radioO = rootView.findViewById(R.id.lightOnBluePV);
        radioP = rootView.findViewById(R.id.lightOnYellowPV);
        radioBb = rootView.findViewById(R.id.lightOnOrangePV);
        radioQ = rootView.findViewById(R.id.lightOffPV);
        radioR = rootView.findViewById(R.id.dateTimeFormat0PV);
        radioS = rootView.findViewById(R.id.dateTimeFormat1PV);
        radioT = rootView.findViewById(R.id.dateTimeFormat2PV);
        radioCc = rootView.findViewById(R.id.dateTimeFormat3PV);
        radioU = rootView.findViewById(R.id.statusSound0PV);
        radioV = rootView.findViewById(R.id.statusSound1PV);
        radioW = rootView.findViewById(R.id.statusSound2PV);
        radioDd = rootView.findViewById(R.id.statusSound3PV);
        radioEe = rootView.findViewById(R.id.optionFirst);
        radioX = rootView.findViewById(R.id.optionSecond);

        // Each set lists its buttons in layout order, which is not always the order of the setter
        // codes below.
        UiUtils.makeRadioGroup(new RadioButton[]{radioG, radioH, radioI, radioJ, radioK, radioAa});
        UiUtils.makeRadioGroup(new RadioButton[]{radioL, radioM, radioN, radioO, radioP, radioBb, radioQ});
        UiUtils.makeRadioGroup(new RadioButton[]{radioR, radioS, radioT, radioCc});
        UiUtils.makeRadioGroup(new RadioButton[]{radioU, radioV, radioW, radioDd});
        return rootView;
    }

    /**
     * Codes 0 to 3 select none, rule 3x3, rule diagonal and size guide in that order; any other
     * code, for example 4 or -1, selects radioZ.
     */
    public final void setFirstGroupSelection(int mode) {
        RadioButton radio;
        if (mode == 0)
            radio = radioC;
        else if (mode == 1)
            radio = radioD;
        else if (mode == 2)
            radio = radioE;
        else if (mode == 3)
            radio = radioF;
        else
            radio = radioZ;
        radio.setChecked(true);
    }

    /**
     * The codes run in reverse of the button names: 0 selects radioB (screenResize2Drawing), 1
     * selects radioA (screenResize1Drawing), and every other code, 2 included, selects radioY
     * (screenResize0Drawing).
     */
    public final void setSecondGroupSelection(int mode) {
        (mode == 0 ? radioB : (mode == 1 ? radioA : radioY)).setChecked(true);
    }

    /**
     * Codes 0 to 4 select move speeds 0 to 4; any other code selects radioAa, move speed 5.
     */
    public final void setThirdGroupSelection(int mode) {
        RadioButton radio;
        if (mode == 0)
            radio = radioG;
        else if (mode == 1)
            radio = radioH;
        else if (mode == 2)
            radio = radioI;
        else if (mode == 3)
            radio = radioJ;
        else if (mode == 4)
            radio = radioK;
        else
            radio = radioAa;
        radio.setChecked(true);
    }

    /**
     * Code 0 selects the off button, radioQ, although it is last in the group's set; 1 to 5 select
     * color, blink, red, blue and yellow; any other code selects orange.
     */
    public final void setFourthGroupSelection(int mode) {
        RadioButton radio;
        if (mode == 0)
            radio = radioQ;
        else if (mode == 1)
            radio = radioL;
        else if (mode == 2)
            radio = radioM;
        else if (mode == 3)
            radio = radioN;
        else if (mode == 4)
            radio = radioO;
        else if (mode == 5)
            radio = radioP;
        else
            radio = radioBb;
        radio.setChecked(true);
    }

    /**
     * Codes 0 to 2 select date/time formats 0 to 2; any other code selects format 3.
     */
    public final void setFifthGroupSelection(int mode) {
        (mode == 0 ? radioR : (mode == 1 ? radioS : (mode == 2 ? radioT : radioCc))).setChecked(true);
    }

    /**
     * Codes 0 to 2 select status sounds 0 to 2; any other code selects status sound 3.
     */
    public final void setSixthGroupSelection(int mode) {
        (mode == 0 ? radioU : (mode == 1 ? radioV : (mode == 2 ? radioW : radioDd))).setChecked(true);
    }

    /**
     * Only code 0 selects optionFirst; every other value selects optionSecond.
     */
    public final void setSeventhGroupSelection(int mode) {
        (mode == 0 ? radioEe : radioX).setChecked(true);
    }

    /**
     * The private fields below can be changed only through the setters above.
     */
    public RadioButton radioA, radioB, radioC, radioD, radioE, radioF, radioG, radioH, radioI, radioJ, radioK, radioL, radioM, radioN, radioO, radioP, radioQ, radioR, radioS, radioT, radioU, radioV, radioW, radioX;
    private RadioButton radioZ, radioY, radioAa, radioBb, radioCc, radioDd, radioEe;
}
