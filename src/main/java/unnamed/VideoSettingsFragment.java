/*
 * Binds the video settings layout: three seek bars whose value labels show progress minus 2, a
 * five-button mode group and a seven-button group, each group converted to and from an int through
 * a setter and a getter. The seek bars are public and are set through setters that take raw
 * progress, and one shared listener keeps their labels current. Every field is assigned in
 * onCreateView, so every method here needs it to have run first. Only the seven group buttons are
 * passed to UiUtils.makeRadioGroup.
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
import android.widget.TextView;

public class VideoSettingsFragment extends Fragment {
    private RadioButton modeRadio1;
    private RadioButton modeRadio2;
    private RadioButton modeRadio0;
    private RadioButton modeRadio3;
    private RadioButton modeRadio4;
    public SeekBar seekBarOne;
    public SeekBar seekBarTwo;
    public SeekBar seekBarThree;
    private TextView seekBarOneValue;
    private TextView seekBarTwoValue;
    private TextView seekBarThreeValue;
    private RadioButton groupRadio1;
    private RadioButton groupRadio2;
    private RadioButton groupRadio3;
    private RadioButton groupRadio4;
    private RadioButton groupRadio0;
    private RadioButton groupRadio5;
    private RadioButton groupRadio6;

    /**
     * One listener serves all three bars and picks the label by comparing the SeekBar reference.
     */
    private final SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows progress less 2: progress 0 shows -2 and progress 4 shows 2. It also runs for
            // setProgress calls from the setters, with fromUser false. Labels are written only
            // here, so a bar whose progress never changes keeps the label text from the layout.
            if (seekBar == seekBarOne)
                seekBarOneValue.setText(String.valueOf(progress - 2));
            else if (seekBar == seekBarTwo)
                seekBarTwoValue.setText(String.valueOf(progress - 2));
            else if (seekBar == seekBarThree)
                seekBarThreeValue.setText(String.valueOf(progress - 2));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_settings, container, false);

        seekBarOne = root.findViewById(R.id.seek_bar_one);
        seekBarTwo = root.findViewById(R.id.seek_bar_two);
        seekBarThree = root.findViewById(R.id.seek_bar_three);

        // The listener writes to the value labels, which are assigned a few lines below. Nothing
        // changes a bar's progress inside onCreateView, so no callback runs before the labels exist.
        seekBarOne.setOnSeekBarChangeListener(progressListener);
        seekBarTwo.setOnSeekBarChangeListener(progressListener);
        seekBarThree.setOnSeekBarChangeListener(progressListener);

        seekBarOneValue = root.findViewById(R.id.seek_bar_one_value);
        seekBarTwoValue = root.findViewById(R.id.seek_bar_two_value);
        seekBarThreeValue = root.findViewById(R.id.seek_bar_three_value);

        modeRadio1 = root.findViewById(R.id.mode_radio_1);
        modeRadio2 = root.findViewById(R.id.mode_radio_2);
        modeRadio0 = root.findViewById(R.id.mode_radio_0);
        modeRadio3 = root.findViewById(R.id.mode_radio_3);
        modeRadio4 = root.findViewById(R.id.mode_radio_4);

        // Field numbers follow the code value, not the id suffix. groupRadio0 is the view ending
        // in _6, groupRadio2 ends in _3, groupRadio3 in _0, groupRadio5 in _7 and groupRadio6 in
        // _5. Only groupRadio1 and groupRadio4 match their ids.
        groupRadio1 = root.findViewById(R.id.radio_button_video_group_1);
        groupRadio2 = root.findViewById(R.id.radio_button_video_group_3);
        groupRadio3 = root.findViewById(R.id.radio_button_video_group_0);
        groupRadio4 = root.findViewById(R.id.radio_button_video_group_4);
        groupRadio0 = root.findViewById(R.id.radio_button_video_group_6);
        groupRadio5 = root.findViewById(R.id.radio_button_video_group_7);
        groupRadio6 = root.findViewById(R.id.radio_button_video_group_5);

        UiUtils.makeRadioGroup(new RadioButton[] {
                groupRadio1, groupRadio2, groupRadio3, groupRadio4, groupRadio0, groupRadio5, groupRadio6
        });

        return root;
    }

    /**
     * Takes raw progress, not the shown value, so to show 0 you pass 2; SeekBar clamps the value
     * to its 0-to-max range.
     */
    public void setSeekBarOneProgress(int progress) {
        seekBarOne.setProgress(progress);
    }

    public void setSeekBarTwoProgress(int progress) {
        seekBarTwo.setProgress(progress);
    }

    /**
     * Checks mode buttons 0 to 3 in order and returns 4 when none of them is checked.
     */
    public int getModeChoice() {
        if(modeRadio0.isChecked())
            return 0;
        else if(modeRadio1.isChecked())
            return 1;
        else if(modeRadio2.isChecked())
            return 2;
        else if(modeRadio3.isChecked())
            return 3;
        else
            return 4;
    }

    public void setSeekBarThreeProgress(int progress) {
        seekBarThree.setProgress(progress);
    }

    /**
     * Returns 6 both for groupRadio6 and when no group button is checked.
     */
    public int getGroupChoice() {
        if(groupRadio0.isChecked())
            return 0;
        else if(groupRadio1.isChecked())
            return 1;
        else if(groupRadio2.isChecked())
            return 2;
        else if(groupRadio3.isChecked())
            return 3;
        else if(groupRadio4.isChecked())
            return 4;
        else if(groupRadio5.isChecked())
            return 5;
        else
            return 6;
    }

    /**
     * 0 to 3 pick their buttons; 4 and every other value check modeRadio4.
     */
    public void setModeChoice(int value) {
        RadioButton selection;
        if(value == 0) {
            selection = modeRadio0;
        } else if(value == 1) {
            selection = modeRadio1;
        } else if(value == 2) {
            selection = modeRadio2;
        } else if(value == 3) {
            selection = modeRadio3;
        } else {
            selection = modeRadio4;
        }
        selection.setChecked(true);
    }

    /**
     * Values 0 to 5 pick their own buttons, so setGroupChoice(0) checks the view with id suffix
     * _6; 6 and every value outside 0 to 5 check groupRadio6.
     */
    public void setGroupChoice(int value) {
        RadioButton selection;
        if(value == 0) {
            selection = groupRadio0;
        } else if(value == 1) {
            selection = groupRadio1;
        } else if(value == 2) {
            selection = groupRadio2;
        } else if(value == 3) {
            selection = groupRadio3;
        } else if(value == 4) {
            selection = groupRadio4;
        } else if(value == 5) {
            selection = groupRadio5;
        } else {
            selection = groupRadio6;
        }
        selection.setChecked(true);
    }
}
