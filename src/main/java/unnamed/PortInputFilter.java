/*
 * Checks the text that an edit to a port field would produce against the range 1024 to 49151, and
 * shows an error on the field when the value falls outside it. Every edit is let through
 * unchanged; the filter only marks invalid values.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

/**
 * minimum and maximum number input text filter.
 */
public final class PortInputFilter implements InputFilter {

    private int minValue, maxValue;
    private EditText editText;
    private String errorMessage;
    
    public PortInputFilter(EditText editText) {
        this.editText = editText;
        minValue = 1024;
        maxValue = 49151;
        errorMessage = String.format(
            editText.getResources().getString(R.string.servicePortInvalidNumberText),
            minValue, maxValue);
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end,
                                     Spanned dest, int dstart, int dend) {
        try {
            // Builds the text after the edit by cutting dest between dstart and dend and inserting
            // source at dstart; dest "80" with "8" typed at position 2 gives "808".
            String remaining = dest.toString().substring(0, dstart) +
                               dest.toString().substring(dend, dest.toString().length());
            String result = remaining.substring(0, dstart) + source.toString() +
                            remaining.substring(dstart, remaining.length());
            // Empty text, as after deleting everything, is also flagged.
            if (result.length() > 0) {
                int input = Integer.parseInt(result);
                if (input <= maxValue && input >= minValue)
                    return null;
            }
        } catch (final NumberFormatException nfe) { }
        
        // setError is posted so that it runs after the filter returns.
        editText.post(new Runnable() {
                public void run() {
                    editText.setError(errorMessage);
                }
            });
        return null;
    }
}
