/*
 * Inflates a page of independent radio-button choices and keeps a reference to each button,
 * grouped by name into pairs, triples and one set of four. Each select method turns an integer
 * code into one button of its set with a chained conditional and checks it; the last button in
 * each chain is the fallback for every code not listed before it. No listeners or grouping are
 * attached here, and every select method needs onCreateView to have run first, since the fields
 * are null until then.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

public class RadioOptionsFragment extends Fragment {
    /**
     * These buttons are public so callers can read their checked state; the ones declared private
     * below can only be checked through the select methods.
     */
    public RadioButton style1, style2, sort1, align2, spacing1, weight1, weight2, shadow1, shadow2;
    public RadioButton border1, font1, color1, theme1, icon1, icon2, icon3, mode2;
    private RadioButton style3, sort2, align1, spacing2, weight3, shadow3, border2, font2, color2;
    private RadioButton theme2, icon4, mode1;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.config_radio_options, container, false);
        style1 = (RadioButton) inflatedView.findViewById(R.id.radopt_style1);
        style2 = (RadioButton) inflatedView.findViewById(R.id.radopt_style2);
        style3 = (RadioButton) inflatedView.findViewById(R.id.radopt_style3);
        sort1 = (RadioButton) inflatedView.findViewById(R.id.radopt_sort1);
        sort2 = (RadioButton) inflatedView.findViewById(R.id.radopt_sort2);
        align2 = (RadioButton) inflatedView.findViewById(R.id.radopt_align2);
        align1 = (RadioButton) inflatedView.findViewById(R.id.radopt_align1);
        spacing1 = (RadioButton) inflatedView.findViewById(R.id.radopt_spacing1);
        spacing2 = (RadioButton) inflatedView.findViewById(R.id.radopt_spacing2);
        weight1 = (RadioButton) inflatedView.findViewById(R.id.radopt_weight1);
        weight2 = (RadioButton) inflatedView.findViewById(R.id.radopt_weight2);
        weight3 = (RadioButton) inflatedView.findViewById(R.id.radopt_weight3);
        shadow1 = (RadioButton) inflatedView.findViewById(R.id.radopt_shadow1);
        shadow2 = (RadioButton) inflatedView.findViewById(R.id.radopt_shadow2);
        shadow3 = (RadioButton) inflatedView.findViewById(R.id.radopt_shadow3);
        border2 = (RadioButton) inflatedView.findViewById(R.id.radopt_border2);
        border1 = (RadioButton) inflatedView.findViewById(R.id.radopt_border1);
        font2 = (RadioButton) inflatedView.findViewById(R.id.radopt_font2);
        font1 = (RadioButton) inflatedView.findViewById(R.id.radopt_font1);
        color1 = (RadioButton) inflatedView.findViewById(R.id.radopt_color1);
        color2 = (RadioButton) inflatedView.findViewById(R.id.radopt_color2);
        theme1 = (RadioButton) inflatedView.findViewById(R.id.radopt_theme1);
        theme2 = (RadioButton) inflatedView.findViewById(R.id.radopt_theme2);
        icon1 = (RadioButton) inflatedView.findViewById(R.id.radopt_icon1);
        icon2 = (RadioButton) inflatedView.findViewById(R.id.radopt_icon2);
        icon3 = (RadioButton) inflatedView.findViewById(R.id.radopt_icon3);
        icon4 = (RadioButton) inflatedView.findViewById(R.id.radopt_icon4);
        mode2 = (RadioButton) inflatedView.findViewById(R.id.radopt_mode2);
        mode1 = (RadioButton) inflatedView.findViewById(R.id.radopt_mode1);
        return inflatedView;
    }

    /**
     * 0 checks style1, 1 style2, and any other value, such as 2 or -1, style3; selectWeight and
     * selectShadow follow the same pattern.
     */
    public final void selectStyle(int index) {
        (index == 0 ? style1 : index == 1 ? style2 : style3).setChecked(true);
    }

    public final void selectSort(int index) {
        (index == 0 ? sort1 : sort2).setChecked(true);
    }

    /**
     * Code 0 picks align1 even though align2 is looked up first; any other code picks align2.
     */
    public final void selectAlign(int index) {
        (index == 0 ? align1 : align2).setChecked(true);
    }

    /**
     * The test is on 1 rather than 0: only 1 checks spacing2, while 0 and every other code check
     * spacing1.
     */
    public final void selectSpacing(int index) {
        (index == 1 ? spacing2 : spacing1).setChecked(true);
    }

    public final void selectWeight(int index) {
        (index == 0 ? weight1 : index == 1 ? weight2 : weight3).setChecked(true);
    }

    public final void selectShadow(int index) {
        (index == 0 ? shadow1 : index == 1 ? shadow2 : shadow3).setChecked(true);
    }

    public final void selectBorder(int index) {
        (index == 0 ? border1 : border2).setChecked(true);
    }

    public final void selectFont(int index) {
        (index == 0 ? font1 : font2).setChecked(true);
    }

    public final void selectColor(int index) {
        (index == 0 ? color1 : color2).setChecked(true);
    }

    public final void selectTheme(int index) {
        (index == 0 ? theme1 : theme2).setChecked(true);
    }

    /**
     * Codes 0 to 2 pick icon1 to icon3; 3 and any other value pick icon4.
     */
    public final void selectIcon(int index) {
        (index == 0 ? icon1 : index == 1 ? icon2 : index == 2 ? icon3 : icon4).setChecked(true);
    }

    /**
     * 0 picks mode1, everything else mode2.
     */
    public final void selectMode(int index) {
        (index == 0 ? mode1 : mode2).setChecked(true);
    }
}
