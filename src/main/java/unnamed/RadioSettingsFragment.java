/*
 * Translates integer codes to and from radio button groups and a seek bar on a settings screen,
 * with one setter and one getter per setting. Two listeners keep the first style from being
 * selected together with the fourth or sixth color: choosing one side disables the other, and a
 * conflicting selection already in place moves to the second button of the other group.
 * applyPreset sets every group in one pass, style before color. All accessors use fields filled by
 * onCreateView, so they must run after the view is created.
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
import android.widget.SeekBar;

public class RadioSettingsFragment extends Fragment
{

    /**
     * Holds the level inverted, with progress equal to 6 minus the level.
     */
    private SeekBar levelSeekBar;

    private RadioButton alignStartButton;

    private RadioButton alignCenterButton;

    private RadioButton alignEndButton;

    private RadioButton alignFillButton;

    private RadioButton flagOneButton;

    private RadioButton flagTwoButton;

    private RadioButton modeOneButton;

    private RadioButton modeTwoButton;

    private RadioButton sizeSmallButton;

    private RadioButton sizeMediumButton;

    private RadioButton sizeLargeButton;

    private RadioButton sizeXLargeButton;

    private RadioButton tintOneButton;

    private RadioButton tintTwoButton;

    private RadioButton wrapOnButton;

    private RadioButton wrapOffButton;

    private RadioButton weightOneButton;

    private RadioButton weightTwoButton;

    private RadioButton weightThreeButton;

    private RadioButton weightFourButton;

    private RadioButton styleOneButton;

    private RadioButton styleTwoButton;

    private RadioButton styleThreeButton;

    private RadioButton colorOneButton;

    private RadioButton colorTwoButton;

    private RadioButton colorThreeButton;

    private RadioButton colorFourButton;

    private RadioButton colorFiveButton;

    private RadioButton colorSixButton;

    private RadioButton shadowOffButton;

    private RadioButton shadowOnButton;

    // Choosing the first style disables the fourth and sixth colors
    private final CompoundButton.OnCheckedChangeListener styleChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Acts only on the button that becomes checked, and ignores the unchecked callback from
        // the button being left. Any style other than the first re-enables the fourth and sixth
        // colors, so switching from the first style to the third lifts the restriction.
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked)
        {
            if (checked)
            {
                boolean enabled;
                if (compoundButton != styleOneButton)
                {
                    enabled = true;
                }
                else
                {
                    enabled = false;
                }
                colorSixButton.setEnabled(enabled);
                colorFourButton.setEnabled(enabled);
                // True only when enabled is false and the fourth or sixth color is checked, for example
                // when the first style is chosen while the fourth color is selected. The selection
                // then moves to the second color, so no disabled color stays checked.
                if (!(enabled || !colorFourButton.isChecked() && !colorSixButton.isChecked()))
                {
                    colorTwoButton.setChecked(true);
                }
            }
        }
    };

    // Choosing the fourth or sixth color disables the first style
    private final CompoundButton.OnCheckedChangeListener colorChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Mirrors styleChangeListener for the color side and reacts only to the newly checked
        // color. For example, with the first style selected, checking the fourth color disables
        // the first style and checks the second style. That runs styleChangeListener for the
        // second style, which keeps both restricted colors enabled. Checking any other color, such
        // as the second, re-enables the first style.
        public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked)
        {
            if (checked)
            {
                boolean enabled;
                if (compoundButton != colorSixButton && compoundButton != colorFourButton)
                {
                    enabled = true;
                }
                else
                {
                    enabled = false;
                }
                styleOneButton.setEnabled(enabled);
                // Moves the style only when the first style is now disabled and still checked.
                if (!(enabled || !styleOneButton.isChecked()))
                {
                    styleTwoButton.setChecked(true);
                }
            }
        }
    };

    public RadioSettingsFragment()
    {
    }

    /**
     * Code 2 gives the second style with color code 0 (the sixth button). Any other code gives the
     * first style with color code 1 (the second button). Both pairs satisfy the style and color
     * rule, so neither listener has to move a selection. The style is set first so that, for code
     * 2, styleChangeListener has already re-enabled the sixth color before it is checked.
     */
    public void applyPreset(final int n)
    {
        if (n == 2)
        {
            setStyle(1);
            setColor(0);
        }
        else
        {
            setStyle(0);
            setColor(1);
        }
        // The remaining groups get fixed codes whatever the preset: flagOneButton, modeTwoButton,
        // level 3 (progress 3), the small size, end alignment, shadowOffButton, tintTwoButton,
        // wrapOnButton and the first weight.
        setFlag(1);
        setMode(0);
        setLevel(3);
        setSize(0);
        setAlign(2);
        setShadow(1);
        setTint(0);
        setWrap(0);
        setWeight(0);
    }

    /**
     * Code 1 checks flagOneButton, and every other code, 0 included, checks flagTwoButton.
     */
    public void setFlag(final int n)
    {
        RadioButton radioButton;
        if (n == 1)
        {
            radioButton = flagOneButton;
        }
        else
        {
            radioButton = flagTwoButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 1 only for flagOneButton, so only codes 0 and 1 survive a round trip.
     */
    public int getFlag()
    {
        int n;
        if (flagOneButton.isChecked())
        {
            n = 1;
        }
        else
        {
            n = 0;
        }
        return n;
    }

    /**
     * Uses the same rule as setFlag: 1 selects modeOneButton and anything else selects
     * modeTwoButton.
     */
    public void setMode(final int n)
    {
        RadioButton radioButton;
        if (n == 1)
        {
            radioButton = modeOneButton;
        }
        else
        {
            radioButton = modeTwoButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 1 when modeOneButton is checked and 0 otherwise.
     */
    public int getMode()
    {
        int n;
        if (modeOneButton.isChecked())
        {
            n = 1;
        }
        else
        {
            n = 0;
        }
        return n;
    }

    /**
     * Stores the level inverted: level 3 gives progress 3, level 0 gives 6 and level 6 gives 0.
     */
    public void setLevel(final int n)
    {
        levelSeekBar.setProgress(6 - n);
    }

    /**
     * Undoes the inversion of setLevel, so progress 2 reads as level 4.
     */
    public int getLevel()
    {
        return 6 - levelSeekBar.getProgress();
    }

    /**
     * 0 to 2 select small, medium and large, and any other value, such as 3 or -1, selects extra
     * large.
     */
    public void setSize(final int n)
    {
        RadioButton radioButton;
        if (n != 0)
        {
            if (n != 1)
            {
                if (n != 2)
                {
                    radioButton = sizeXLargeButton;
                }
                else
                {
                    radioButton = sizeLargeButton;
                }
            }
            else
            {
                radioButton = sizeMediumButton;
            }
        }
        else
        {
            radioButton = sizeSmallButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 3 whenever none of the first three size buttons is checked.
     */
    public int getSize()
    {
        int n4;
        if (sizeSmallButton.isChecked())
        {
            n4 = 0;
        }
        else if (sizeMediumButton.isChecked())
        {
            n4 = 1;
        }
        else if (sizeLargeButton.isChecked())
        {
            n4 = 2;
        }
        else
        {
            n4 = 3;
        }
        return n4;
    }

    /**
     * 0 and 1 pick the first and second style, and every other value picks the third. Checking the
     * first style runs styleChangeListener, which may also move the color.
     */
    public void setStyle(final int n)
    {
        RadioButton radioButton;
        if (n != 0)
        {
            if (n != 1)
            {
                radioButton = styleThreeButton;
            }
            else
            {
                radioButton = styleTwoButton;
            }
        }
        else
        {
            radioButton = styleOneButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 2 when neither of the first two style buttons is checked.
     */
    public int getStyle()
    {
        int n;
        if (styleOneButton.isChecked())
        {
            n = 0;
        }
        else if (styleTwoButton.isChecked())
        {
            n = 1;
        }
        else
        {
            n = 2;
        }
        return n;
    }

    /**
     * Codes do not follow the field names: 0 is the sixth button, 1 the second, 2 the third, 3 the
     * fourth and 4 the fifth. Any other value selects the first button. Checking the fourth or
     * sixth moves the style off the first one through colorChangeListener.
     */
    public void setColor(final int n)
    {
        RadioButton radioButton;
        if (n != 0)
        {
            if (n != 1)
            {
                if (n != 2)
                {
                    if (n != 3)
                    {
                        if (n != 4)
                        {
                            radioButton = colorOneButton;
                        }
                        else
                        {
                            radioButton = colorFiveButton;
                        }
                    }
                    else
                    {
                        radioButton = colorFourButton;
                    }
                }
                else
                {
                    radioButton = colorThreeButton;
                }
            }
            else
            {
                radioButton = colorTwoButton;
            }
        }
        else
        {
            radioButton = colorSixButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Reads codes 0 to 4 in the same button order that setColor writes them, testing the sixth
     * button first.
     */
    public int getColor()
    {
        int n6;
        if (colorSixButton.isChecked())
        {
            n6 = 0;
        }
        else if (colorTwoButton.isChecked())
        {
            n6 = 1;
        }
        else if (colorThreeButton.isChecked())
        {
            n6 = 2;
        }
        else if (colorFourButton.isChecked())
        {
            n6 = 3;
        }
        else if (colorFiveButton.isChecked())
        {
            n6 = 4;
        }
        else
        {
            n6 = 6;
        }
        return n6;
    }

    /**
     * 0 to 2 select start, center and end alignment, and any other value selects fill.
     */
    public void setAlign(final int n)
    {
        RadioButton radioButton;
        if (n != 0)
        {
            if (n != 1)
            {
                if (n != 2)
                {
                    radioButton = alignFillButton;
                }
                else
                {
                    radioButton = alignEndButton;
                }
            }
            else
            {
                radioButton = alignCenterButton;
            }
        }
        else
        {
            radioButton = alignStartButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 3 whenever none of the first three alignment buttons is checked.
     */
    public int getAlign()
    {
        int n4;
        if (alignStartButton.isChecked())
        {
            n4 = 0;
        }
        else if (alignCenterButton.isChecked())
        {
            n4 = 1;
        }
        else if (alignEndButton.isChecked())
        {
            n4 = 2;
        }
        else
        {
            n4 = 3;
        }
        return n4;
    }

    /**
     * Code 0 checks shadowOnButton and any other code checks shadowOffButton, so setShadow(1) in
     * applyPreset selects shadowOffButton.
     */
    public void setShadow(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = shadowOnButton;
        }
        else
        {
            radioButton = shadowOffButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 0 for shadowOnButton and 1 otherwise.
     */
    public int getShadow()
    {
        int n;
        if (shadowOnButton.isChecked())
        {
            n = 0;
        }
        else
        {
            n = 1;
        }
        return n;
    }

    /**
     * 0 to 2 select the first three weight buttons and any other value selects the fourth.
     */
    public void setWeight(final int n)
    {
        RadioButton radioButton;
        if (n != 0)
        {
            if (n != 1)
            {
                if (n != 2)
                {
                    radioButton = weightFourButton;
                }
                else
                {
                    radioButton = weightThreeButton;
                }
            }
            else
            {
                radioButton = weightTwoButton;
            }
        }
        else
        {
            radioButton = weightOneButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 3 when none of the first three weight buttons is checked.
     */
    public int getWeight()
    {
        int n4;
        if (weightOneButton.isChecked())
        {
            n4 = 0;
        }
        else if (weightTwoButton.isChecked())
        {
            n4 = 1;
        }
        else if (weightThreeButton.isChecked())
        {
            n4 = 2;
        }
        else
        {
            n4 = 3;
        }
        return n4;
    }

    /**
     * 1 checks tintOneButton and any other code checks tintTwoButton, so setTint(0) in applyPreset
     * selects tintTwoButton.
     */
    public void setTint(final int n)
    {
        RadioButton radioButton;
        if (n == 1)
        {
            radioButton = tintOneButton;
        }
        else
        {
            radioButton = tintTwoButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 1 only when tintOneButton is checked.
     */
    public int getTint()
    {
        int n;
        if (tintOneButton.isChecked())
        {
            n = 1;
        }
        else
        {
            n = 0;
        }
        return n;
    }

    /**
     * 0 checks wrapOnButton and any other code checks wrapOffButton.
     */
    public void setWrap(final int n)
    {
        RadioButton radioButton;
        if (n == 0)
        {
            radioButton = wrapOnButton;
        }
        else
        {
            radioButton = wrapOffButton;
        }
        radioButton.setChecked(true);
    }

    /**
     * Returns 0 for wrapOnButton and 1 otherwise.
     */
    public int getWrap()
    {
        int n;
        if (wrapOnButton.isChecked())
        {
            n = 0;
        }
        else
        {
            n = 1;
        }
        return n;
    }

    /**
     * Inflates the layout unattached and looks up every control before wiring any listener,
     * because both listeners read the style and color fields when they fire.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle)
    {
        final View inflate = layoutInflater.inflate(R.layout.fragment_radio, viewGroup, false);
        alignStartButton = (RadioButton) inflate.findViewById(R.id.alignStartButton);
        alignCenterButton = (RadioButton) inflate.findViewById(R.id.alignCenterButton);
        alignEndButton = (RadioButton) inflate.findViewById(R.id.alignEndButton);
        alignFillButton = (RadioButton) inflate.findViewById(R.id.alignFillButton);
        flagOneButton = (RadioButton) inflate.findViewById(R.id.flagOneButton);
        flagTwoButton = (RadioButton) inflate.findViewById(R.id.flagTwoButton);
        modeOneButton = (RadioButton) inflate.findViewById(R.id.modeOneButton);
        modeTwoButton = (RadioButton) inflate.findViewById(R.id.modeTwoButton);
        levelSeekBar = (SeekBar) inflate.findViewById(R.id.levelSeekBar);
        sizeSmallButton = (RadioButton) inflate.findViewById(R.id.sizeSmallButton);
        sizeMediumButton = (RadioButton) inflate.findViewById(R.id.sizeMediumButton);
        sizeLargeButton = (RadioButton) inflate.findViewById(R.id.sizeLargeButton);
        sizeXLargeButton = (RadioButton) inflate.findViewById(R.id.sizeXLargeButton);
        tintOneButton = (RadioButton) inflate.findViewById(R.id.tintOneButton);
        tintTwoButton = (RadioButton) inflate.findViewById(R.id.tintTwoButton);
        wrapOnButton = (RadioButton) inflate.findViewById(R.id.wrapOnButton);
        wrapOffButton = (RadioButton) inflate.findViewById(R.id.wrapOffButton);
        weightOneButton = (RadioButton) inflate.findViewById(R.id.weightOneButton);
        weightThreeButton = (RadioButton) inflate.findViewById(R.id.weightThreeButton);
        weightTwoButton = (RadioButton) inflate.findViewById(R.id.weightTwoButton);
        weightFourButton = (RadioButton) inflate.findViewById(R.id.weightFourButton);
        styleOneButton = (RadioButton) inflate.findViewById(R.id.styleOneButton);
        styleTwoButton = (RadioButton) inflate.findViewById(R.id.styleTwoButton);
        styleThreeButton = (RadioButton) inflate.findViewById(R.id.styleThreeButton);
        colorOneButton = (RadioButton) inflate.findViewById(R.id.colorOneButton);
        colorThreeButton = (RadioButton) inflate.findViewById(R.id.colorThreeButton);
        colorFiveButton = (RadioButton) inflate.findViewById(R.id.colorFiveButton);
        colorTwoButton = (RadioButton) inflate.findViewById(R.id.colorTwoButton);
        colorFourButton = (RadioButton) inflate.findViewById(R.id.colorFourButton);
        colorSixButton = (RadioButton) inflate.findViewById(R.id.colorSixButton);
        shadowOffButton = (RadioButton) inflate.findViewById(R.id.shadowOffButton);
        shadowOnButton = (RadioButton) inflate.findViewById(R.id.shadowOnButton);
        // colorChangeListener compares the button it receives by identity, so the order of this
        // array plays no part in its logic.
        UiUtils.bindRadioGroup(colorChangeListener, new RadioButton[]{colorOneButton, colorThreeButton, colorFiveButton, colorTwoButton, colorFourButton, colorSixButton});
        // The style buttons get styleChangeListener, and the color buttons get
        // colorChangeListener through bindRadioGroup.
        UiUtils.setCheckedChangeListeners(styleChangeListener, styleOneButton, styleTwoButton, styleThreeButton);
        return inflate;
    }
}
