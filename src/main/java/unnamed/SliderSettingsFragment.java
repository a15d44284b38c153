/*
 * Loads and reads a settings screen made of four signed sliders, two eight-way radio groups, nine
 * numeric text fields and two check boxes. Slider values are stored as seek bar progress offset by
 * 128, and a shared listener writes the signed value into the label held in each seek bar's tag.
 * The text fields share a long click handler that fills in 255 and a focus handler that replaces
 * text shorter than three characters with 100 when focus leaves. The getters parse the field text
 * as integers. The first button of the second group decides whether the first check box is
 * enabled.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class SliderSettingsFragment extends Fragment
{

    /**
     * Each seek bar carries its value label as its tag, set in onCreateView.
     */
    private SeekBar firstSeekBar;

    private SeekBar secondSeekBar;

    private SeekBar thirdSeekBar;

    private SeekBar fourthSeekBar;

    private TextView firstValueText;

    private TextView secondValueText;

    private TextView thirdValueText;

    private TextView fourthValueText;

    private RadioButton firstRadioButton;

    private RadioButton secondRadioButton;

    private RadioButton thirdRadioButton;

    private RadioButton fourthRadioButton;

    private RadioButton fifthRadioButton;

    private RadioButton sixthRadioButton;

    private RadioButton seventhRadioButton;

    private RadioButton eighthRadioButton;

    private RadioButton firstGroupRadioButton;

    private RadioButton secondGroupRadioButton;

    private RadioButton thirdGroupRadioButton;

    private RadioButton fourthGroupRadioButton;

    private RadioButton fifthGroupRadioButton;

    private RadioButton sixthGroupRadioButton;

    private RadioButton seventhGroupRadioButton;

    private RadioButton eighthGroupRadioButton;

    private EditText leftValueEdit;

    private EditText middleValueEdit;

    private EditText rightValueEdit;

    private EditText fourthValueEdit;

    private EditText fifthValueEdit;

    private EditText sixthValueEdit;

    private EditText seventhValueEdit;

    private EditText eighthValueEdit;

    private EditText ninthValueEdit;

    /**
     * Public, and its enabled state follows whether firstGroupRadioButton is checked.
     */
    public CheckBox firstCheckBox;

    public CheckBox secondCheckBox;

    /**
     * Shared by all nine text fields: it replaces whatever text is there with 255 and returns true
     * to mark the long click as consumed.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        public boolean onLongClick(final View view)
        {
            ((EditText) view).setText("255");
            return true;
        }
    };

    /**
     * Runs when a field loses focus. Text of zero, one or two characters, such as 7 or 42, becomes
     * 100, while three or more characters, such as 1000 or abc, stay as typed.
     */
    private final View.OnFocusChangeListener focusResetListener = new View.OnFocusChangeListener()
    {
        public void onFocusChange(final View view, final boolean hasFocus)
        {
            if (!hasFocus)
            {
                final EditText editText = (EditText) view;
                if (editText.getText().length() < 3)
                {
                    editText.setText("100");
                }
            }
        }
    };

    // Seek bar progress is offset by 128 so the label shows a signed value
    private final SeekBar.OnSeekBarChangeListener seekBarValueListener = new SeekBar.OnSeekBarChangeListener()
    {
        // Serves all four bars because the label comes from the tag. For example, progress 100
        // shows -28 and progress 128 shows 0.
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
        {
            ((TextView) seekBar.getTag()).setText(String.valueOf(progress - 128));
        }

        public void onStartTrackingTouch(final SeekBar seekBar)
        {
        }

        public void onStopTrackingTouch(final SeekBar seekBar)
        {
        }
    };

    public SliderSettingsFragment()
    {
    }

    /**
     * Writes the three values of the first row as plain decimal text, which getFirstValue to
     * getThirdValue parse back.
     */
    public void setFirstValues(final int n, final int n2, final int n3)
    {
        leftValueEdit.setText(String.valueOf(n));
        middleValueEdit.setText(String.valueOf(n2));
        rightValueEdit.setText(String.valueOf(n3));
    }

    /**
     * Fills the second row of fields, which getFourthValue to getSixthValue read back.
     */
    public void setSecondValues(final int n, final int n2, final int n3)
    {
        fourthValueEdit.setText(String.valueOf(n));
        fifthValueEdit.setText(String.valueOf(n2));
        sixthValueEdit.setText(String.valueOf(n3));
    }

    /**
     * Stores the signed value as progress n + 128, so -5 becomes 123. It also writes the label
     * directly, so the label shows n even when the progress did not change and no progress
     * callback fires.
     */
    public void setFirstSlider(final int n)
    {
        firstSeekBar.setProgress(n + 128);
        firstValueText.setText(String.valueOf(n));
    }

    /**
     * Fills the third row of fields, which getSeventhValue to getNinthValue read back.
     */
    public void setThirdValues(final int n, final int n2, final int n3)
    {
        seventhValueEdit.setText(String.valueOf(n));
        eighthValueEdit.setText(String.valueOf(n2));
        ninthValueEdit.setText(String.valueOf(n3));
    }

    /**
     * Uses the same 128 offset as setFirstSlider, so 0 becomes progress 128.
     */
    public void setSecondSlider(final int n)
    {
        secondSeekBar.setProgress(n + 128);
        secondValueText.setText(String.valueOf(n));
    }

    /**
     * Removes the 128 offset, so progress 0 reads as -128.
     */
    public int getFirstSlider()
    {
        return firstSeekBar.getProgress() - 128;
    }

    public void setThirdSlider(final int n)
    {
        thirdSeekBar.setProgress(n + 128);
        thirdValueText.setText(String.valueOf(n));
    }

    public int getSecondSlider()
    {
        return secondSeekBar.getProgress() - 128;
    }

    public void setFourthSlider(final int n)
    {
        fourthSeekBar.setProgress(n + 128);
        fourthValueText.setText(String.valueOf(n));
    }

    public int getThirdSlider()
    {
        return thirdSeekBar.getProgress() - 128;
    }

    /**
     * Codes do not follow the field names: 0 is fifthRadioButton, 1 first, 2 second, 3 fourth, 4
     * third, 5 sixth, 6 seventh, and any other value eighthRadioButton.
     */
    public void setFirstGroup(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = fifthRadioButton;
        }
        else if (n == 1)
        {
            radioButton = firstRadioButton;
        }
        else if (n == 2)
        {
            radioButton = secondRadioButton;
        }
        else if (n == 3)
        {
            radioButton = fourthRadioButton;
        }
        else if (n == 4)
        {
            radioButton = thirdRadioButton;
        }
        else if (n == 5)
        {
            radioButton = sixthRadioButton;
        }
        else if (n == 6)
        {
            radioButton = seventhRadioButton;
        }
        else
        {
            radioButton = eighthRadioButton;
        }
        radioButton.setChecked(true);
    }

    public int getFourthSlider()
    {
        return fourthSeekBar.getProgress() - 128;
    }

    /**
     * Codes 0 to 6 pick the buttons in matching position and any other value picks the eighth. A
     * change to firstGroupRadioButton also enables or disables firstCheckBox through the listener
     * set in onCreateView.
     */
    public void setSecondGroup(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = firstGroupRadioButton;
        }
        else if (n == 1)
        {
            radioButton = secondGroupRadioButton;
        }
        else if (n == 2)
        {
            radioButton = thirdGroupRadioButton;
        }
        else if (n == 3)
        {
            radioButton = fourthGroupRadioButton;
        }
        else if (n == 4)
        {
            radioButton = fifthGroupRadioButton;
        }
        else if (n == 5)
        {
            radioButton = sixthGroupRadioButton;
        }
        else if (n == 6)
        {
            radioButton = seventhGroupRadioButton;
        }
        else
        {
            radioButton = eighthGroupRadioButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Reads with the same shuffled order as setFirstGroup, and returns 7 when none of the first
     * seven is checked.
     */
    public int getFirstGroup()
    {
        int n8;
        if (fifthRadioButton.isChecked())
        {
            n8 = 0;
        }
        else if (firstRadioButton.isChecked())
        {
            n8 = 1;
        }
        else if (secondRadioButton.isChecked())
        {
            n8 = 2;
        }
        else if (fourthRadioButton.isChecked())
        {
            n8 = 3;
        }
        else if (thirdRadioButton.isChecked())
        {
            n8 = 4;
        }
        else if (sixthRadioButton.isChecked())
        {
            n8 = 5;
        }
        else if (seventhRadioButton.isChecked())
        {
            n8 = 6;
        }
        else
        {
            n8 = 7;
        }
        return n8;
    }

    /**
     * Only code 1 checks the box, and 0 or any other value clears it. No getter reads it back, but
     * the box itself is public.
     */
    public void setFirstCheck(final int n)
    {
        boolean checked = true;
        if (n != 1)
        {
            checked = false;
        }
        firstCheckBox.setChecked(checked);
    }

    /**
     * Returns 7 when none of the first seven group buttons is checked.
     */
    public int getSecondGroup()
    {
        int n8;
        if (firstGroupRadioButton.isChecked())
        {
            n8 = 0;
        }
        else if (secondGroupRadioButton.isChecked())
        {
            n8 = 1;
        }
        else if (thirdGroupRadioButton.isChecked())
        {
            n8 = 2;
        }
        else if (fourthGroupRadioButton.isChecked())
        {
            n8 = 3;
        }
        else if (fifthGroupRadioButton.isChecked())
        {
            n8 = 4;
        }
        else if (sixthGroupRadioButton.isChecked())
        {
            n8 = 5;
        }
        else if (seventhGroupRadioButton.isChecked())
        {
            n8 = 6;
        }
        else
        {
            n8 = 7;
        }
        return n8;
    }

    /**
     * Same rule as setFirstCheck: only 1 checks secondCheckBox.
     */
    public void setSecondCheck(final int n)
    {
        boolean checked = true;
        if (n != 1)
        {
            checked = false;
        }
        secondCheckBox.setChecked(checked);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the text is empty or not a decimal
     * integer, for example 1.5 or abc, and the same holds for the eight getters below.
     */
    public int getFirstValue()
    {
        return Integer.parseInt(leftValueEdit.getText().toString());
    }

    public int getSecondValue()
    {
        return Integer.parseInt(middleValueEdit.getText().toString());
    }

    public int getThirdValue()
    {
        return Integer.parseInt(rightValueEdit.getText().toString());
    }

    public int getFourthValue()
    {
        return Integer.parseInt(fourthValueEdit.getText().toString());
    }

    public int getFifthValue()
    {
        return Integer.parseInt(fifthValueEdit.getText().toString());
    }

    public int getSixthValue()
    {
        return Integer.parseInt(sixthValueEdit.getText().toString());
    }

    public int getSeventhValue()
    {
        return Integer.parseInt(seventhValueEdit.getText().toString());
    }

    public int getEighthValue()
    {
        return Integer.parseInt(eighthValueEdit.getText().toString());
    }

    public int getNinthValue()
    {
        return Integer.parseInt(ninthValueEdit.getText().toString());
    }

    /**
     * Inflates the layout unattached and stores every control in a field, which every accessor
     * uses.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle)
    {
        final View inflate = layoutInflater.inflate(R.layout.fragment_slider, viewGroup, false);
        firstSeekBar = (SeekBar) inflate.findViewById(R.id.firstSeekBar);
        secondSeekBar = (SeekBar) inflate.findViewById(R.id.secondSeekBar);
        thirdSeekBar = (SeekBar) inflate.findViewById(R.id.thirdSeekBar);
        fourthSeekBar = (SeekBar) inflate.findViewById(R.id.fourthSeekBar);
        firstValueText = (TextView) inflate.findViewById(R.id.firstValueText);
        secondValueText = (TextView) inflate.findViewById(R.id.secondValueText);
        thirdValueText = (TextView) inflate.findViewById(R.id.thirdValueText);
        fourthValueText = (TextView) inflate.findViewById(R.id.fourthValueText);
        // Tags are set before the listener is attached, so the listener always finds a label.
        firstSeekBar.setTag(firstValueText);
        secondSeekBar.setTag(secondValueText);
        thirdSeekBar.setTag(thirdValueText);
        fourthSeekBar.setTag(fourthValueText);
        secondSeekBar.setOnSeekBarChangeListener(seekBarValueListener);
        thirdSeekBar.setOnSeekBarChangeListener(seekBarValueListener);
        fourthSeekBar.setOnSeekBarChangeListener(seekBarValueListener);
        firstSeekBar.setOnSeekBarChangeListener(seekBarValueListener);
        firstRadioButton = (RadioButton) inflate.findViewById(R.id.firstRadioButton);
        secondRadioButton = (RadioButton) inflate.findViewById(R.id.secondRadioButton);
        thirdRadioButton = (RadioButton) inflate.findViewById(R.id.thirdRadioButton);
        fourthRadioButton = (RadioButton) inflate.findViewById(R.id.fourthRadioButton);
        fifthRadioButton = (RadioButton) inflate.findViewById(R.id.fifthRadioButton);
        eighthRadioButton = (RadioButton) inflate.findViewById(R.id.eighthRadioButton);
        sixthRadioButton = (RadioButton) inflate.findViewById(R.id.sixthRadioButton);
        seventhRadioButton = (RadioButton) inflate.findViewById(R.id.seventhRadioButton);
        firstGroupRadioButton = (RadioButton) inflate.findViewById(R.id.firstGroupRadioButton);
        secondGroupRadioButton = (RadioButton) inflate.findViewById(R.id.secondGroupRadioButton);
        thirdGroupRadioButton = (RadioButton) inflate.findViewById(R.id.thirdGroupRadioButton);
        fourthGroupRadioButton = (RadioButton) inflate.findViewById(R.id.fourthGroupRadioButton);
        fifthGroupRadioButton = (RadioButton) inflate.findViewById(R.id.fifthGroupRadioButton);
        sixthGroupRadioButton = (RadioButton) inflate.findViewById(R.id.sixthGroupRadioButton);
        seventhGroupRadioButton = (RadioButton) inflate.findViewById(R.id.seventhGroupRadioButton);
        eighthGroupRadioButton = (RadioButton) inflate.findViewById(R.id.eighthGroupRadioButton);
        leftValueEdit = (EditText) inflate.findViewById(R.id.leftValueEdit);
        middleValueEdit = (EditText) inflate.findViewById(R.id.middleValueEdit);
        rightValueEdit = (EditText) inflate.findViewById(R.id.rightValueEdit);
        fourthValueEdit = (EditText) inflate.findViewById(R.id.fourthValueEdit);
        fifthValueEdit = (EditText) inflate.findViewById(R.id.fifthValueEdit);
        sixthValueEdit = (EditText) inflate.findViewById(R.id.sixthValueEdit);
        seventhValueEdit = (EditText) inflate.findViewById(R.id.seventhValueEdit);
        eighthValueEdit = (EditText) inflate.findViewById(R.id.eighthValueEdit);
        ninthValueEdit = (EditText) inflate.findViewById(R.id.ninthValueEdit);
        firstCheckBox = (CheckBox) inflate.findViewById(R.id.firstCheckBox);
        secondCheckBox = (CheckBox) inflate.findViewById(R.id.secondCheckBox);
        UiUtils.makeRadioGroup(new RadioButton[]{firstRadioButton, secondRadioButton, thirdRadioButton, fourthRadioButton, fifthRadioButton, eighthRadioButton, sixthRadioButton, seventhRadioButton});
        UiUtils.bindRadioGroup(new CompoundButton.OnCheckedChangeListener()
        {
            // The flag here is the checked state of the button that changed. Only changes of
            // firstGroupRadioButton matter, so firstCheckBox is enabled while that button is
            // checked and disabled once it is unchecked.
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean enabled)
            {
                if (compoundButton == firstGroupRadioButton)
                {
                    firstCheckBox.setEnabled(enabled);
                }
            }
        }, new RadioButton[]{firstGroupRadioButton, secondGroupRadioButton, thirdGroupRadioButton, fourthGroupRadioButton, fifthGroupRadioButton, sixthGroupRadioButton, seventhGroupRadioButton, eighthGroupRadioButton});
        final EditText[] array = {leftValueEdit, middleValueEdit, rightValueEdit, fourthValueEdit, fifthValueEdit, sixthValueEdit, seventhValueEdit, eighthValueEdit, ninthValueEdit};
        // The loop bound matches the nine fields in the array, and each field gets the same two
        // shared listeners.
        for (int i = 0; i < 9; ++i)
        {
            final EditText editText = array[i];
            editText.setOnLongClickListener(longClickListener);
            editText.setOnFocusChangeListener(focusResetListener);
        }
        return inflate;
    }
}
