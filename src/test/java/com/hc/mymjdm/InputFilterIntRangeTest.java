/*
 * Tests InputFilterIntRange used on an EditText as both its input filter and its focus listener.
 * Typing keeps only text that can still grow into the range, losing focus clamps the text to the
 * nearer bound, and bounds given high-first are swapped.
 */
package com.hc.mymjdm;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputFilterIntRangeTest {

    private static EditText field(InputFilterIntRange filter) {
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        e.setFilters(new InputFilter[]{filter});
        e.setOnFocusChangeListener(filter);
        return e;
    }

    @Test
    public void acceptsPartialInputAndRejectsWhatCannotFit() {
        EditText e = field(new InputFilterIntRange(10, 99));
        e.append("1");
        assertEquals("1", e.getText().toString());
        e.append("5");
        assertEquals("15", e.getText().toString());
        // Range 10..99: "1" and "15" can still fit, but "150" exceeds 99, so the 0 is dropped and
        // "15" stays.
        e.append("0");
        assertEquals("15", e.getText().toString());
        e.getText().replace(1, 2, "9"); // the 5 selected and typed over
        assertEquals("19", e.getText().toString());
    }

    @Test
    public void clampsOnFocusLoss() {
        InputFilterIntRange filter = new InputFilterIntRange(10, 99999);
        EditText e = field(filter);
        e.append("5");
        // Focus loss raises "5" to the minimum 10; a lone "-" holds no number and is cleared.
        filter.onFocusChange(e, false);
        assertEquals("10", e.getText().toString());
        e.setText("-");
        filter.onFocusChange(e, false);
        assertEquals("", e.getText().toString());
    }

    @Test
    public void swapsBounds() {
        // Bounds 50 and 2 act as 2..50, so "60" is refused, "6" survives focus loss and "1" is
        // raised to 2.
        InputFilterIntRange filter = new InputFilterIntRange(50, 2);
        EditText e = field(filter);
        e.append("6");
        e.append("0");
        assertEquals("6", e.getText().toString());
        filter.onFocusChange(e, false);
        assertEquals("6", e.getText().toString());
        e.setText("1");
        filter.onFocusChange(e, false);
        assertEquals("2", e.getText().toString());
    }
}
