/*
 * Binds the video options layout to radio-button groups and converts each one to and from an int
 * code through setter/getter pairs. Each setter checks one button. Each getter reports the first
 * checked button in a fixed order and falls back to a default when none of the earlier ones is
 * checked. Setters and getters work only after onCreateView, which assigns every button field. Two
 * groups get extra wiring there: the five wide-format buttons go to UiUtils.makeRadioGroup, and
 * the nine nonary buttons share a listener that enables gatedRow unless nonaryRadio1 or
 * nonaryRadio2 is checked.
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

public class VideoOptionsFragment extends Fragment {
    private RadioButton primaryRadio0;
    private RadioButton primaryRadio1;
    private RadioButton secondaryRadio0;
    private RadioButton secondaryRadio1;
    private RadioButton tertiaryRadio0;
    private RadioButton tertiaryRadio1;
    private RadioButton quaternaryRadio0;
    private RadioButton quaternaryRadio1;
    /**
     * gatedRow is the only non-button view here; the nonary listener enables or disables it and
     * nothing hides it.
     */
    private View gatedRow;
    private RadioButton quinaryRadio0;
    private RadioButton quinaryRadio1;
    private RadioButton sixRadio0;
    private RadioButton sixRadio1;
    private RadioButton sixRadio2;
    private RadioButton sixRadio3;
    private RadioButton sixRadio4;
    private RadioButton septenaryRadio0;
    private RadioButton septenaryRadio1;
    private RadioButton septenaryRadio2;
    private RadioButton octaryRadio0;
    private RadioButton octaryRadio1;
    private RadioButton octaryRadio2;
    private RadioButton octaryRadio3;
    private RadioButton nonaryRadio0;
    private RadioButton nonaryRadio1;
    private RadioButton nonaryRadio2;
    private RadioButton nonaryRadio3;
    private RadioButton nonaryRadio4;
    private RadioButton nonaryRadio5;
    private RadioButton nonaryRadio6;
    private RadioButton nonaryRadio7;
    private RadioButton nonaryRadio8;
    private RadioButton finalRadio0;
    private RadioButton finalRadio1;
    private RadioButton finalRadio2;
    private RadioButton finalRadio3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_settings_manager, container, false);

        primaryRadio1 = root.findViewById(R.id.stabilization_choice_primary_1);
        primaryRadio0 = root.findViewById(R.id.stabilization_choice_primary_0);
        secondaryRadio1 = root.findViewById(R.id.quality_choice_secondary_1);
        secondaryRadio0 = root.findViewById(R.id.quality_choice_secondary_0);
        tertiaryRadio1 = root.findViewById(R.id.mic_volume_choice_tertiary_1);
        tertiaryRadio0 = root.findViewById(R.id.mic_volume_choice_tertiary_0);
        quaternaryRadio1 = root.findViewById(R.id.frame_rate_choice_quaternary_1);
        quaternaryRadio0 = root.findViewById(R.id.frame_rate_choice_quaternary_0);
        gatedRow = root.findViewById(R.id.gyro_group);
        quinaryRadio1 = root.findViewById(R.id.led_status_choice_quinary_1);
        quinaryRadio0 = root.findViewById(R.id.led_status_choice_quinary_0);
        // The six fields match their id suffixes, but setSenaryChoice and getSenaryChoice map
        // codes onto them in reverse order.
        sixRadio0 = root.findViewById(R.id.wide_video_format_six_0);
        sixRadio1 = root.findViewById(R.id.wide_video_format_six_1);
        sixRadio2 = root.findViewById(R.id.wide_video_format_six_2);
        sixRadio3 = root.findViewById(R.id.wide_video_format_six_3);
        sixRadio4 = root.findViewById(R.id.wide_video_format_six_4);
        septenaryRadio0 = root.findViewById(R.id.video_encoding_choice_seven_0);
        // Field numbers follow the code value, not the id suffix: septenaryRadio1 is the view
        // whose id ends in _2, and septenaryRadio2 is the one ending in _1.
        septenaryRadio1 = root.findViewById(R.id.video_encoding_choice_seven_2);
        septenaryRadio2 = root.findViewById(R.id.video_encoding_choice_seven_1);
        octaryRadio0 = root.findViewById(R.id.video_bit_rate_choice_octary_0);
        octaryRadio1 = root.findViewById(R.id.video_bit_rate_choice_octary_1);
        octaryRadio2 = root.findViewById(R.id.video_bit_rate_choice_octary_2);
        octaryRadio3 = root.findViewById(R.id.video_bit_rate_choice_octary_3);
        nonaryRadio0 = root.findViewById(R.id.video_stabilization_choice_nonary_0);
        nonaryRadio1 = root.findViewById(R.id.video_stabilization_choice_nonary_1);
        nonaryRadio2 = root.findViewById(R.id.video_stabilization_choice_nonary_2);
        nonaryRadio3 = root.findViewById(R.id.video_stabilization_choice_nonary_3);
        nonaryRadio4 = root.findViewById(R.id.video_stabilization_choice_nonary_4);
        nonaryRadio5 = root.findViewById(R.id.video_stabilization_choice_nonary_5);
        nonaryRadio6 = root.findViewById(R.id.video_stabilization_choice_nonary_6);
        nonaryRadio7 = root.findViewById(R.id.video_stabilization_choice_nonary_7);
        nonaryRadio8 = root.findViewById(R.id.video_stabilization_choice_nonary_8);
        finalRadio0 = root.findViewById(R.id.led_audio_alerts_choice_final_0);
        finalRadio1 = root.findViewById(R.id.led_audio_alerts_choice_final_1);
        finalRadio2 = root.findViewById(R.id.led_audio_alerts_choice_final_2);
        finalRadio3 = root.findViewById(R.id.led_audio_alerts_choice_final_3);

        // The wide-format set is the only group passed to UiUtils.makeRadioGroup; the two-button
        // groups get no grouping in this code.
        UiUtils.makeRadioGroup(new RadioButton[] {
                sixRadio0, sixRadio1, sixRadio2, sixRadio3, sixRadio4
        });

        // One listener instance is bound to all nine nonary buttons through
        // UiUtils.bindRadioGroup.
        UiUtils.bindRadioGroup(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Events for a button being unchecked are ignored, and the newly checked button's
                // event does the update. It reads nonaryRadio1 and nonaryRadio2 directly rather
                // than buttonView. Nothing runs this during onCreateView, so gatedRow keeps its
                // layout state until a nonary button is checked.
                if(isChecked) {
                    // Example: setNonaryChoice(2) checks nonaryRadio2, this line sees it and
                    // disables gatedRow; a later setNonaryChoice(3) enables it again.
                    UiUtils.setEnabledRecursive(gatedRow, !nonaryRadio1.isChecked() && !nonaryRadio2.isChecked());
                }
            }
        }, new RadioButton[] {
                nonaryRadio0, nonaryRadio1, nonaryRadio2, nonaryRadio3, nonaryRadio4,
                nonaryRadio5, nonaryRadio6, nonaryRadio7, nonaryRadio8
        });

        return root;
    }

    /**
     * Any nonzero value checks primaryRadio1, which getPrimaryChoice reports as 1; the other
     * two-button setters below follow the same rule.
     */
    public void setPrimaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = primaryRadio0;
        else
            selection = primaryRadio1;
        selection.setChecked(true);
    }

    public void setSecondaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = secondaryRadio0;
        else
            selection = secondaryRadio1;
        selection.setChecked(true);
    }

    /**
     * Returns 1 only when primaryRadio1 is checked, so a pair with nothing checked reads as 0.
     */
    public int getPrimaryChoice() {
        if(primaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * Nonzero values check tertiaryRadio1, and getTertiaryChoice returns 1 for it.
     */
    public void setTertiaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = tertiaryRadio0;
        else
            selection = tertiaryRadio1;
        selection.setChecked(true);
    }

    public int getSecondaryChoice() {
        if(secondaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    public void setQuaternaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = quaternaryRadio0;
        else
            selection = quaternaryRadio1;
        selection.setChecked(true);
    }

    public int getTertiaryChoice() {
        if(tertiaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    public void setQuinaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = quinaryRadio0;
        else
            selection = quinaryRadio1;
        selection.setChecked(true);
    }

    public int getQuaternaryChoice() {
        if(quaternaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * Codes run opposite to the field numbers: 0 checks sixRadio4, 2 checks sixRadio3, 3 checks
     * sixRadio2 and 4 checks sixRadio1. Code 1 has no button of its own, so it and every value
     * above 4 or below 0 check sixRadio0, which getSenaryChoice reads back as 5.
     */
    public void setSenaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = sixRadio4;
        else if(value == 2)
            selection = sixRadio3;
        else if(value == 3)
            selection = sixRadio2;
        else if(value == 4)
            selection = sixRadio1;
        else
            selection = sixRadio0;
        selection.setChecked(true);
    }

    public int getQuinaryChoice() {
        if(quinaryRadio1.isChecked())
            return 1;
        else
            return 0;
    }

    /**
     * 0 and 1 pick their buttons; 2 and every other value check septenaryRadio2, the view with id
     * suffix _1.
     */
    public void setSeptenaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = septenaryRadio0;
        else if(value == 1)
            selection = septenaryRadio1;
        else
            selection = septenaryRadio2;
        selection.setChecked(true);
    }

    /**
     * Returns 0, 2, 3, 4 or 5, never 1; it also returns 5 when no button is checked.
     */
    public int getSenaryChoice() {
        if(sixRadio4.isChecked())
            return 0;
        else if(sixRadio3.isChecked())
            return 2;
        else if(sixRadio2.isChecked())
            return 3;
        else if(sixRadio1.isChecked())
            return 4;
        else
            return 5;
    }

    /**
     * Values 0 to 2 pick their buttons; 3 and every other value check octaryRadio3.
     */
    public void setOctaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = octaryRadio0;
        else if(value == 1)
            selection = octaryRadio1;
        else if(value == 2)
            selection = octaryRadio2;
        else
            selection = octaryRadio3;
        selection.setChecked(true);
    }

    /**
     * Falls back to 2 when neither septenaryRadio0 nor septenaryRadio1 is checked.
     */
    public int getSeptenaryChoice() {
        if(septenaryRadio0.isChecked())
            return 0;
        else if(septenaryRadio1.isChecked())
            return 1;
        else
            return 2;
    }

    /**
     * Values 1 and 2 disable gatedRow through the listener bound in onCreateView. Any value outside
     * 0 to 7 selects nonaryRadio8.
     */
    public void setNonaryChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = nonaryRadio0;
        else if(value == 1)
            selection = nonaryRadio1;
        else if(value == 2)
            selection = nonaryRadio2;
        else if(value == 3)
            selection = nonaryRadio3;
        else if(value == 4)
            selection = nonaryRadio4;
        else if(value == 5)
            selection = nonaryRadio5;
        else if(value == 6)
            selection = nonaryRadio6;
        else if(value == 7)
            selection = nonaryRadio7;
        else
            selection = nonaryRadio8;
        selection.setChecked(true);
    }

    /**
     * Returns 3 both for octaryRadio3 and when no button is checked.
     */
    public int getOctaryChoice() {
        if(octaryRadio0.isChecked())
            return 0;
        else if(octaryRadio1.isChecked())
            return 1;
        else if(octaryRadio2.isChecked())
            return 2;
        else
            return 3;
    }

    /**
     * Same mapping as setOctaryChoice: 0 to 2 pick their buttons, and anything else checks
     * finalRadio3.
     */
    public void setFinalChoice(int value) {
        RadioButton selection;
        if(value == 0)
            selection = finalRadio0;
        else if(value == 1)
            selection = finalRadio1;
        else if(value == 2)
            selection = finalRadio2;
        else
            selection = finalRadio3;
        selection.setChecked(true);
    }

    /**
     * Returns 8 both when nonaryRadio8 is checked and when no nonary button is.
     */
    public int getNonaryChoice() {
        if(nonaryRadio0.isChecked())
            return 0;
        else if(nonaryRadio1.isChecked())
            return 1;
        else if(nonaryRadio2.isChecked())
            return 2;
        else if(nonaryRadio3.isChecked())
            return 3;
        else if(nonaryRadio4.isChecked())
            return 4;
        else if(nonaryRadio5.isChecked())
            return 5;
        else if(nonaryRadio6.isChecked())
            return 6;
        else if(nonaryRadio7.isChecked())
            return 7;
        else
            return 8;
    }

    /**
     * Returns 3 for finalRadio3 and also when no button is checked.
     */
    public int getFinalChoice() {
        if(finalRadio0.isChecked())
            return 0;
        else if(finalRadio1.isChecked())
            return 1;
        else if(finalRadio2.isChecked())
            return 2;
        else
            return 3;
    }
}
