/*
 * Inflates a timer layout, holds several sets of radio buttons mapped to integer indices, and
 * edits a duration split across day, hour and minute fields. setDuration splits a total in minutes
 * into the three fields, and getTotalMinutes combines them again. A shared focus listener fills
 * blank fields with zero and clamps the values when a field loses focus. getTotalMinutes runs the
 * same check before parsing. onCreateView must run before any other method, because it assigns
 * every view field.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

public class DurationFragment extends Fragment {

    private RadioButton radioA;
    private RadioButton radioB;

    private RadioButton radioC;
    private RadioButton radioD;

    private RadioButton radioE;
    private RadioButton radioF;
    private RadioButton radioG;
    private RadioButton radioH;

    private RadioButton slotA;
    private RadioButton slotB;
    private RadioButton slotC;
    private RadioButton slotD;

    private RadioButton slotE;
    private RadioButton slotF;
    private RadioButton slotG;
    private RadioButton slotH;
    private RadioButton slotI;

    private EditText dayInput;
    private EditText hourInput;
    private EditText minuteInput;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.timer, container, false);

        radioA = (RadioButton) v.findViewById(R.id.radio_a);
        radioB = (RadioButton) v.findViewById(R.id.radio_b);
        radioC = (RadioButton) v.findViewById(R.id.radio_c);
        radioD = (RadioButton) v.findViewById(R.id.radio_d);
        radioE = (RadioButton) v.findViewById(R.id.range_a);
        radioF = (RadioButton) v.findViewById(R.id.range_b);
        radioG = (RadioButton) v.findViewById(R.id.range_c);
        radioH = (RadioButton) v.findViewById(R.id.range_d);

        slotA = (RadioButton) v.findViewById(R.id.timer_a);
        slotB = (RadioButton) v.findViewById(R.id.timer_b);
        slotC = (RadioButton) v.findViewById(R.id.timer_c);
        slotD = (RadioButton) v.findViewById(R.id.timer_d);
        slotE = (RadioButton) v.findViewById(R.id.timer_e);
        slotF = (RadioButton) v.findViewById(R.id.timer_f);
        slotG = (RadioButton) v.findViewById(R.id.timer_g);
        slotH = (RadioButton) v.findViewById(R.id.timer_h);
        slotI = (RadioButton) v.findViewById(R.id.timer_i);

        // The nine slot buttons are passed together to UiUtils.makeRadioGroup; none of the other
        // radio pairs are registered there.
        UiUtils.makeRadioGroup(new RadioButton[]{
                slotA, slotB, slotC,
                slotD, slotE, slotF,
                slotG, slotH, slotI
        });

        dayInput = (EditText) v.findViewById(R.id.number_days);
        hourInput = (EditText) v.findViewById(R.id.number_hours);
        minuteInput = (EditText) v.findViewById(R.id.number_minutes);

        dayInput.setOnFocusChangeListener(focusValidator);
        hourInput.setOnFocusChangeListener(focusValidator);
        minuteInput.setOnFocusChangeListener(focusValidator);

        return v;
    }

    /**
     * Only index 1 selects radioA, and every other value selects radioB, consistent with
     * getRadioAState.
     */
    public final void setRadioAB(int index) {
        if(index == 1)
            radioA.setChecked(true);
        else
            radioB.setChecked(true);
    }

    public final void setRadioCD(int index) {
        if(index == 1)
            radioC.setChecked(true);
        else
            radioD.setChecked(true);
    }

    public final int getRadioAState() {
        return radioA.isChecked() ? 1 : 0;
    }

    /**
     * Indices 0 to 2 map to the first three buttons and anything else maps to radioH.
     * getRadioEIndex inverts this and returns 3 when none of the first three is checked.
     */
    public final void setRadioEFGH(int index) {
        (index == 0 ? radioE : index == 1 ? radioF : index == 2 ? radioG : radioH).setChecked(true);
    }

    public final int getRadioCState() {
        return radioC.isChecked() ? 1 : 0;
    }

    /**
     * Indices 0 to 7 pick slotA to slotH; any other value, including 8 or a negative number,
     * selects slotI. getSlotIndex likewise returns 8 when none of the first eight is checked.
     */
    public final void setSlot(int index) {
        (index == 0 ? slotA : index == 1 ? slotB : index == 2 ? slotC : index == 3 ? slotD :
                index == 4 ? slotE : index == 5 ? slotF : index == 6 ? slotG : index == 7 ?
                slotH : slotI).setChecked(true);
    }

    public final int getRadioEIndex() {
        return radioE.isChecked() ? 0 : radioF.isChecked() ? 1 : radioG.isChecked() ? 2 : 3;
    }

    // Splits a duration in minutes into the day, hour and minute fields.
    public final void setDuration(int minutes) {
        // For 1500 minutes this gives 1500 / 1440 = 1 day, (1500 % 1440) / 60 = 1 hour and 60 % 60
        // = 0 minutes. A negative input yields negative parts, because Java integer division
        // truncates toward zero.
        dayInput.setText(String.valueOf(minutes / 1440));
        hourInput.setText(String.valueOf((minutes % 1440) / 60));
        minuteInput.setText(String.valueOf(((minutes % 1440) % 60)));
    }

    public final int getSlotIndex() {
        return slotA.isChecked() ? 0 : slotB.isChecked() ? 1 : slotC.isChecked() ? 2
                : slotD.isChecked() ? 3 : slotE.isChecked() ? 4 : slotF.isChecked() ? 5
                : slotG.isChecked() ? 6 : slotH.isChecked() ? 7 : 8;
    }

    public final int getTotalMinutes() {
        // Running the validator with hasFocus false first replaces empty fields with "0" and
        // applies the caps, so the parseInt calls below do not see blank text. The view argument
        // is ignored, so null can be passed.
        focusValidator.onFocusChange(null, false);

        return (Integer.parseInt(dayInput.getText().toString()) * 1440)
                + (Integer.parseInt(hourInput.getText().toString()) * 60)
                + Integer.parseInt(minuteInput.getText().toString());
    }

    // Fills empty fields with zero and clamps the duration to at most 30 days.
    private final View.OnFocusChangeListener focusValidator =
            new View.OnFocusChangeListener() {
                // Does nothing while a field gains focus; all checks run only when focus is lost.
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        if(dayInput.getText().length() == 0) {
                            dayInput.setText("0");
                        }

                        if(hourInput.getText().length() == 0) {
                            hourInput.setText("0");
                        }

                        if(minuteInput.getText().length() == 0) {
                            minuteInput.setText("0");
                        }

                        // The steps above ensure that no field is blank when it is parsed here.
                        int days = Integer.parseInt(dayInput.getText().toString());
                        int hours = Integer.parseInt(hourInput.getText().toString());
                        int minutes = Integer.parseInt(minuteInput.getText().toString());

                        // 43200 is 30 × 1440, the number of minutes in 30 days. For example, 29
                        // days, 23 hours and 61 minutes totals 41760 + 1380 + 61 = 43201, so the
                        // fields reset to 30 days.
                        if(days >= 30
                                || ((days * 1440) + (hours * 60) + minutes) > 43200)
                        {
                            dayInput.setText("30");
                            hourInput.setText("0");
                            minuteInput.setText("0");
                            return;
                        }

                        // Each cap returns at once, so after the hours are clamped, the minute
                        // check waits for the next loss of focus.
                        if(hours > 24) {
                            hourInput.setText("24");
                            return;
                        }

                        if(minutes > 60) {
                            minuteInput.setText("60");
                        }
                    }
                }
            };
}
