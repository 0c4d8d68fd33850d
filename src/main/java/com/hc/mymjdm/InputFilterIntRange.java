package com.hc.mymjdm;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

/**
 * The purpose of this class is to allow entering an integer
 * range in an EditText.
 */
public class InputFilterIntRange implements InputFilter, View.OnFocusChangeListener {
    private final int min, max;

    /**
     * The bounds are swapped so that min <= max always holds. For example, (10, -5) becomes min
     * -5, max 10.
     */
    public InputFilterIntRange(int min, int max) {
        if (min > max) {
            // Input sanitization.
            int temp = min;
            min = max;
            max = temp;
        }
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Not checking for possible errors.
        String value = dest.toString();
        // This builds the candidate text by putting source in place of dstart..dend in the current text.
        String newVal = value.substring(0, dstart) + source.toString() + value.substring(dend);

        // The minus sign is necessary in case it is the first character.
        if (newVal.equalsIgnoreCase("-") && min < 0)
            return null;

        try {
            int newNumberValue = Integer.parseInt(newVal);
            if (this.mightBeInRange(newNumberValue))
                return null;
        } catch (NumberFormatException e) { }

        // Returning "" rejects the edit, while null keeps it as typed.
        return "";
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus == false && v instanceof EditText) {
            sanitizeValues((EditText) v);
        }
    }

    /**
     * This accepts partial input that could still grow into an in-range value. The exact check
     * waits for focus loss. For example, with min 10 and max 99, typing "1" passes because 1 has
     * fewer digits than min.
     */
    private boolean mightBeInRange(int newNumberValue) {
        // These two will be fulfilled when either is only composed of
        // positive or negative numbers.
        if (newNumberValue >= 0 && newNumberValue > max) return false;
        if (newNumberValue >= 0 && newNumberValue >= min) return true;
        if (newNumberValue < 0 && newNumberValue < min) return false;
        if (newNumberValue < 0 && newNumberValue <= max) return true;

        // This is true when the typed value is negative.
        boolean minIsNegative = newNumberValue < 0;

        // When both values have the same amount of digits, then this algorithm
        // accepts the input as long as it is above the negative minimum or
        // below the positive maximum.
        if (this.numberOfDigits(min) == this.numberOfDigits(max)) {
            if (!minIsNegative) {
                if (numberOfDigits(newNumberValue) >= numberOfDigits(min) && newNumberValue < min)
                    return false;
            } else {
                if (numberOfDigits(newNumberValue) >= numberOfDigits(max) && newNumberValue > max)
                    return false;
            }
        }
        return true;
    }

    private int numberOfDigits(int number) {
        return String.valueOf(number).replace("-", "").length();
    }

    /**
     * When focus is lost, the value is clamped to [min, max]. Unparsable text, such as "" or "-",
     * is cleared.
     */
    private void sanitizeValues(EditText editTextView) {
        try {
            int actualValue = Integer.parseInt(editTextView.getText().toString());
            if (actualValue < this.min)
                editTextView.setText(String.valueOf(this.min));
            else if (actualValue > this.max)
                editTextView.setText(String.valueOf(this.max));
        } catch (NumberFormatException e) {
            editTextView.setText("");
        }

    }
}
