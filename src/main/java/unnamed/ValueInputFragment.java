/*
 * Builds a page of numeric inputs and choices: nine text fields, four seek bars each paired with a
 * value label, several sets of radio buttons and two check boxes. Callers push stored values in
 * through the set and select methods and read results back from the public fields. The seek bars
 * share one listener that finds its label through the bar's view tag, and the text fields share a
 * long-click and a focus listener. Every set and select method needs onCreateView to have run,
 * since the views are null before it.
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

public class ValueInputFragment extends Fragment {
    public EditText firstInput;
    public EditText secondInput;
    public EditText thirdInput;
    public EditText fourthInput;
    public EditText fifthInput;
    public EditText sixthInput;
    public EditText seventhInput;
    public EditText eighthInput;
    public EditText ninthInput;
    /**
     * Long-pressing any of the nine inputs replaces its text with "255"; returning true marks the
     * long click as consumed, so no further long-click handling follows. The cast holds because
     * only EditTexts receive this listener.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(View view) {
            ((EditText) view).setText("255");
            return true;
        }
    };
    public SeekBar firstSeekBar;
    public SeekBar secondSeekBar;
    public SeekBar thirdSeekBar;
    public SeekBar fourthSeekBar;
    private TextView firstLabel;
    private TextView secondLabel;
    private TextView thirdLabel;
    private TextView fourthLabel;
    // Seek bar progress is the shown value offset by 128
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label comes from the tag set in onCreateView; progress 100 shows "-28" and
            // progress 128 shows "0".
            TextView label = (TextView) seekBar.getTag();
            label.setText(String.valueOf(progress - 128));
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Radio buttons fall into four sets by how they are wired and selected: first to sixth plus
     * twentyFifth, seventh to fifteenth plus twentySixth, sixteenth to nineteenth plus
     * twentyThird, and twentieth with twentyFourth. The private ones are the fallbacks of the
     * select methods below.
     */
    public RadioButton firstRadio, secondRadio, thirdRadio, fourthRadio;
    public RadioButton fifthRadio, sixthRadio, seventhRadio, eighthRadio, ninthRadio, tenthRadio;
    public RadioButton eleventhRadio, twelfthRadio, thirteenthRadio, fourteenthRadio;
    public RadioButton fifteenthRadio;
    public RadioButton sixteenthRadio, seventeenthRadio, eighteenthRadio, nineteenthRadio, twentiethRadio;
    private RadioButton twentyThirdRadio, twentyFourthRadio, twentyFifthRadio;
    private RadioButton twentySixthRadio;
    public CheckBox firstCheck;
    public CheckBox secondCheck;
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            // Acts only when the field loses focus: text shorter than three characters, such as an
            // empty field or "42", becomes "100"; only the length is tested, so "999" stays as
            // typed.
            if (!hasFocus) {
                EditText text = (EditText) v;
                int length = text.getText().length();
                if (length < 3) {
                    text.setText("100");
                }
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.config_value_input, container, false);
        firstSeekBar = (SeekBar) inflatedView.findViewById(R.id.valin_firstSeekBar);
        secondSeekBar = (SeekBar) inflatedView.findViewById(R.id.valin_secondSeekBar);
        thirdSeekBar = (SeekBar) inflatedView.findViewById(R.id.valin_thirdSeekBar);
        fourthSeekBar = (SeekBar) inflatedView.findViewById(R.id.valin_fourthSeekBar);
        firstLabel = (TextView) inflatedView.findViewById(R.id.valin_firstLabel);
        secondLabel = (TextView) inflatedView.findViewById(R.id.valin_secondLabel);
        thirdLabel = (TextView) inflatedView.findViewById(R.id.valin_thirdLabel);
        fourthLabel = (TextView) inflatedView.findViewById(R.id.valin_fourthLabel);

        // Each bar carries its own label as its tag so one shared listener can serve all four; the
        // tags are set before the listener is attached so the label is in place before any
        // callback.
        firstSeekBar.setTag(firstLabel);
        secondSeekBar.setTag(secondLabel);
        thirdSeekBar.setTag(thirdLabel);
        fourthSeekBar.setTag(fourthLabel);

        firstSeekBar.setOnSeekBarChangeListener(seekBarListener);
        secondSeekBar.setOnSeekBarChangeListener(seekBarListener);
        thirdSeekBar.setOnSeekBarChangeListener(seekBarListener);
        fourthSeekBar.setOnSeekBarChangeListener(seekBarListener);

        firstRadio = (RadioButton) inflatedView.findViewById(R.id.valin_firstRadio);
        secondRadio = (RadioButton) inflatedView.findViewById(R.id.valin_secondRadio);
        thirdRadio = (RadioButton) inflatedView.findViewById(R.id.valin_thirdRadio);
        fourthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_fourthRadio);
        twentyFifthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_twentyFifthRadio);
        fifthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_fifthRadio);
        sixthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_sixthRadio);
        seventhRadio = (RadioButton) inflatedView.findViewById(R.id.valin_seventhRadio);
        eighthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_eighthRadio);
        ninthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_ninthRadio);
        tenthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_tenthRadio);
        eleventhRadio = (RadioButton) inflatedView.findViewById(R.id.valin_eleventhRadio);
        twelfthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_twelfthRadio);
        thirteenthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_thirteenthRadio);
        fourteenthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_fourteenthRadio);
        fifteenthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_fifteenthRadio);
        twentySixthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_twentySixthRadio);

        firstInput = (EditText) inflatedView.findViewById(R.id.valin_firstInput);
        secondInput = (EditText) inflatedView.findViewById(R.id.valin_secondInput);
        thirdInput = (EditText) inflatedView.findViewById(R.id.valin_thirdInput);
        fourthInput = (EditText) inflatedView.findViewById(R.id.valin_fourthInput);
        fifthInput = (EditText) inflatedView.findViewById(R.id.valin_fifthInput);
        sixthInput = (EditText) inflatedView.findViewById(R.id.valin_sixthInput);
        seventhInput = (EditText) inflatedView.findViewById(R.id.valin_seventhInput);
        eighthInput = (EditText) inflatedView.findViewById(R.id.valin_eighthInput);
        ninthInput = (EditText) inflatedView.findViewById(R.id.valin_ninthInput);

        firstCheck = (CheckBox) inflatedView.findViewById(R.id.valin_firstCheck);
        secondCheck = (CheckBox) inflatedView.findViewById(R.id.valin_secondCheck);

        seventeenthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_seventeenthRadio);
        eighteenthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_eighteenthRadio);
        sixteenthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_sixteenthRadio);
        twentyThirdRadio = (RadioButton) inflatedView.findViewById(R.id.valin_twentyThirdRadio);
        nineteenthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_nineteenthRadio);
        twentiethRadio = (RadioButton) inflatedView.findViewById(R.id.valin_twentiethRadio);
        twentyFourthRadio = (RadioButton) inflatedView.findViewById(R.id.valin_twentyFourthRadio);

        // The first set goes to UiUtils.makeRadioGroup with no listener of its own.
        UiUtils.makeRadioGroup(new RadioButton[]{firstRadio, secondRadio, thirdRadio, fourthRadio,
                twentyFifthRadio, fifthRadio, sixthRadio});

        // The second set goes to UiUtils.bindRadioGroup with a listener that passes isChecked
        // straight to firstCheck.setEnabled for seventhRadio only, so firstCheck follows
        // seventhRadio on both check and uncheck callbacks. The third and fourth sets are passed
        // to neither helper.
        UiUtils.bindRadioGroup(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == seventhRadio) {
                    firstCheck.setEnabled(isChecked);
                }
            }
        }, new RadioButton[]{seventhRadio, eighthRadio, ninthRadio, tenthRadio, eleventhRadio, twelfthRadio,
                thirteenthRadio, fourteenthRadio, fifteenthRadio, twentySixthRadio});

        // Both listeners are shared, so any change to them affects all nine fields alike.
        for (EditText input : new EditText[]{firstInput, secondInput, thirdInput, fourthInput,
                fifthInput, sixthInput, seventhInput, eighthInput, ninthInput}) {
            input.setOnLongClickListener(longClickListener);
            input.setOnFocusChangeListener(focusChangeListener);
        }

        return inflatedView;
    }

    /**
     * Values are written as decimal text; a one- or two-character result such as "5" is turned
     * into "100" by the focus listener if the field later gains and loses focus.
     */
    public final void setFirstValues(int first, int second, int third) {
        firstInput.setText(String.valueOf(first));
        secondInput.setText(String.valueOf(second));
        thirdInput.setText(String.valueOf(third));
    }

    public final void setSecondValues(int first, int second, int third) {
        fourthInput.setText(String.valueOf(first));
        fifthInput.setText(String.valueOf(second));
        sixthInput.setText(String.valueOf(third));
    }

    /**
     * Stores the shown value shifted by 128, so -20 sets the bar to 108, and writes the label
     * directly too, since no change is reported when the bar already holds that progress; the
     * other three progress setters work the same way.
     */
    public final void setFirstProgress(int progress) {
        firstSeekBar.setProgress(128 + progress);
        firstLabel.setText(String.valueOf(progress));
    }

    public final void setThirdValues(int first, int second, int third) {
        seventhInput.setText(String.valueOf(first));
        eighthInput.setText(String.valueOf(second));
        ninthInput.setText(String.valueOf(third));
    }

    public final void setSecondProgress(int progress) {
        secondSeekBar.setProgress(128 + progress);
        secondLabel.setText(String.valueOf(progress));
    }

    public final void setThirdProgress(int progress) {
        thirdSeekBar.setProgress(128 + progress);
        thirdLabel.setText(String.valueOf(progress));
    }

    public final void setFourthProgress(int progress) {
        fourthSeekBar.setProgress(128 + progress);
        fourthLabel.setText(String.valueOf(progress));
    }

    /**
     * Codes do not follow field order: 0 checks fourthRadio, 1 firstRadio, 2 thirdRadio, 3
     * secondRadio, 4 fifthRadio, 5 sixthRadio, and any other value twentyFifthRadio.
     */
    public final void selectFirstGroupRadio(int index) {
        RadioButton button;
        if (index == 0) {
            button = fourthRadio;
        } else if (index == 1) {
            button = firstRadio;
        } else if (index == 2) {
            button = thirdRadio;
        } else if (index == 3) {
            button = secondRadio;
        } else if (index == 4) {
            button = fifthRadio;
        } else if (index == 5) {
            button = sixthRadio;
        } else {
            button = twentyFifthRadio;
        }
        button.setChecked(true);
    }

    /**
     * 0 to 8 pick seventhRadio to fifteenthRadio in order and anything else twentySixthRadio; code
     * 0 selects seventhRadio, the one button whose callback changes whether firstCheck is enabled.
     */
    public final void selectSecondGroupRadio(int index) {
        RadioButton button;
        if (index == 0) {
            button = seventhRadio;
        } else if (index == 1) {
            button = eighthRadio;
        } else if (index == 2) {
            button = ninthRadio;
        } else if (index == 3) {
            button = tenthRadio;
        } else if (index == 4) {
            button = eleventhRadio;
        } else if (index == 5) {
            button = twelfthRadio;
        } else if (index == 6) {
            button = thirteenthRadio;
        } else if (index == 7) {
            button = fourteenthRadio;
        } else if (index == 8) {
            button = fifteenthRadio;
        } else {
            button = twentySixthRadio;
        }
        button.setChecked(true);
    }

    /**
     * Only 1 checks the box; 0 and every other value clear it. setSecondCheck behaves the same.
     */
    public final void setFirstCheck(int index) {
        firstCheck.setChecked(index == 1);
    }

    public final void setSecondCheck(int index) {
        secondCheck.setChecked(index == 1);
    }

    /**
     * 0 to 3 pick sixteenthRadio to nineteenthRadio; anything else picks twentyThirdRadio.
     */
    public final void selectThirdGroupRadio(int index) {
        RadioButton button;
        if (index == 0) {
            button = sixteenthRadio;
        } else if (index == 1) {
            button = seventeenthRadio;
        } else if (index == 2) {
            button = eighteenthRadio;
        } else if (index == 3) {
            button = nineteenthRadio;
        } else {
            button = twentyThirdRadio;
        }
        button.setChecked(true);
    }

    /**
     * 0 picks twentiethRadio, anything else twentyFourthRadio.
     */
    public final void selectFourthGroupRadio(int index) {
        RadioButton button;
        if (index == 0) {
            button = twentiethRadio;
        } else {
            button = twentyFourthRadio;
        }
        button.setChecked(true);
    }
}
