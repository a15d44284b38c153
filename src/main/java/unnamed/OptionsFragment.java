/*
 * Shows three seek bars with value labels, two radio-button sets and two check boxes, and lets
 * callers set each of them from integer codes. Each seek bar holds its label TextView as its tag.
 * One shared listener reads that tag and writes the label from the progress, using a formula that
 * belongs to that bar. The setProgress setters repeat the same three formulas so that a value set
 * in code shows the same text as one set by dragging. The first radio set is bound with a listener
 * that ties checkOne's enabled state to radioFirst. Every setter needs onCreateView to have run
 * first.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class OptionsFragment extends Fragment {
    /**
     * One listener serves all three bars and tells them apart by identity. A bar that matches no
     * branch leaves its label unchanged, so a new bar needs its own branch here.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The cast relies on onCreateView having stored each bar's label as its tag.
            TextView t = (TextView) seekBar.getTag();
            if (seekBar == firstSeekBar) {
                // The label counts down as the bar moves right: progress 0 shows "2" and progress
                // 4 shows "-2".
                t.setText(String.valueOf(2 - progress));
            } else if (seekBar == secondSeekBar) {
                // The centre position is shown as a plain "0" rather than "0.00".
                if (progress == 6) {
                    t.setText("0");
                } else {
                    // progress 0..12 maps to -2..2
                    float value = (float) progress / 12 * 4 - 2;
                    // For example, progress 3 gives 3 / 12 * 4 - 2 = -1 and shows "-1.00".
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    t.setText(String.format("%.2f", value));
                }
            } else if (seekBar == thirdSeekBar) {
                // The value is centred on 6: progress 0 shows "-6" and progress 9 shows "3".
                t.setText(String.valueOf(progress - 6));
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private TextView firstValueText, secondValueText, thirdValueText;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_options, container, false);
        firstSeekBar = rootView.findViewById(R.id.firstSeekBar);
        secondSeekBar = rootView.findViewById(R.id.secondSeekBar);
        thirdSeekBar = rootView.findViewById(R.id.thirdSeekBar);
        firstValueText = rootView.findViewById(R.id.firstValueText);
        secondValueText = rootView.findViewById(R.id.secondValueText);
        thirdValueText = rootView.findViewById(R.id.thirdValueText);

        // The tags are set before the listeners are attached, so any callback already finds its
        // label.
        firstSeekBar.setTag(firstValueText);
        secondSeekBar.setTag(secondValueText);
        thirdSeekBar.setTag(thirdValueText);
        secondSeekBar.setOnSeekBarChangeListener(seekBarListener);
        thirdSeekBar.setOnSeekBarChangeListener(seekBarListener);
        firstSeekBar.setOnSeekBarChangeListener(seekBarListener);

        radioFirst = rootView.findViewById(R.id.mode0);
        radioSecond = rootView.findViewById(R.id.mode1);
        radioThird = rootView.findViewById(R.id.mode2);
        radioFourth = rootView.findViewById(R.id.mode3);
        radioFifth = rootView.findViewById(R.id.mode4);

        checkOne = rootView.findViewById(R.id.checkBox1);
        checkTwo = rootView.findViewById(R.id.checkBox2);
        radioGroupTwoFirst = rootView.findViewById(R.id.outputMode0);
        radioGroupTwoSecond = rootView.findViewById(R.id.outputMode1);
        radioGroupTwoThird = rootView.findViewById(R.id.outputMode2);
        radioGroupTwoFourth = rootView.findViewById(R.id.outputMode3);
        radioGroupTwoFifth = rootView.findViewById(R.id.outputMode4);

        // A change reported for radioFirst enables checkOne while radioFirst is checked and
        // disables it otherwise. Events from the other four buttons leave checkOne as it is.
        UiUtils.bindRadioGroup(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton == radioFirst) {
                    checkOne.setEnabled(isChecked);
                }
            }
        }, new RadioButton[]{
                        radioFirst,
                        radioSecond,
                        radioThird,
                        radioFourth,
                        radioFifth
                }
        );

        return rootView;
    }

    public final void setFirstProgress(int progress) {
        // The label is also written directly on the next line because SeekBar gives no change
        // callback when the progress is already at this value.
        firstSeekBar.setProgress(progress);
        firstValueText.setText(String.valueOf(2 - progress));
    }

    /**
     * Uses the same formula as the listener, for example progress 9 gives 9 / 12 * 4 - 2 = 1 and
     * shows "1.00". Both places must change together.
     */
    public final void setSecondProgress(int progress) {
        secondSeekBar.setProgress(progress);
        String text;
        if (progress == 6) {
            text = "0";
        } else {
            float value = (float) progress / 12 * 4 - 2;
            text = String.format("%.2f", value);
        }
        secondValueText.setText(text);

    }

    /**
     * Uses the same offset of 6 as the listener, so progress 6 shows "0".
     */
    public final void setThirdProgress(int progress) {
        thirdSeekBar.setProgress(progress);
        thirdValueText.setText(String.valueOf(progress - 6));
    }

    /**
     * Codes 0 to 3 select the first four mode buttons; any other code selects radioFifth.
     */
    public final void setRadioSelection(int mode) {
        RadioButton radio;
        if (mode == 0) {
            radio = radioFirst;
        } else if (mode == 1) {
            radio = radioSecond;
        } else if (mode == 2) {
            radio = radioThird;
        } else if (mode == 3) {
            radio = radioFourth;
        } else {
            radio = radioFifth;
        }
        radio.setChecked(true);
    }

    /**
     * Only the value 1 checks the box; 0, 2, -1 or any other value leaves it unchecked.
     */
    public final void setCheckOne(int state) {
        checkOne.setChecked(state == 1);
    }

    public final void setCheckTwo(int state) {
        checkTwo.setChecked(state == 1);
    }

    /**
     * Codes 1 and 2 are swapped relative to the field order: 1 selects radioGroupTwoThird
     * (outputMode2) and 2 selects radioGroupTwoSecond (outputMode1). Code 0 selects the first
     * button, 3 the fourth, and any other code the fifth.
     */
    public final void setRadioGroupTwoSelection(int outputMode) {
        RadioButton radio;
        if (outputMode == 0) {
            radio = radioGroupTwoFirst;
        } else if (outputMode == 1) {
            radio = radioGroupTwoThird;
        } else if (outputMode == 2) {
            radio = radioGroupTwoSecond;
        } else if (outputMode == 3) {
            radio = radioGroupTwoFourth;
        } else {
            radio = radioGroupTwoFifth;
        }
        radio.setChecked(true);
    }

    /**
     * All of these fields are null until onCreateView assigns them.
     */
    public SeekBar firstSeekBar, secondSeekBar, thirdSeekBar;
    public RadioButton radioFirst, radioSecond, radioThird, radioFourth;
    private RadioButton radioFifth;
    public CheckBox checkOne, checkTwo;
    public RadioButton radioGroupTwoFirst, radioGroupTwoSecond, radioGroupTwoThird, radioGroupTwoFourth;
    private RadioButton radioGroupTwoFifth;
}
