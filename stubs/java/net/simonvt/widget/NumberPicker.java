// Stand-in for the simonvt NumberPicker backport (net.simonvt.widget.NumberPicker), which no
// package registry serves. It is the platform NumberPicker plus a listener for a press on the
// selected value.
package net.simonvt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A number picker that also reports a tap on its selected (middle) value.
 */
public class NumberPicker extends android.widget.NumberPicker {

    /**
     * Called when the selected value is pressed.
     */
    public interface OnValuePressListener {
        void onValuePress(NumberPicker picker);
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The platform picker turns a tap between its selection dividers into a click, and opens the
     * keyboard only when no click listener takes it; so the listener here takes those clicks.
     * Taps above or below the middle still step the value. Null removes the listener.
     */
    public void setOnValuePressListener(final OnValuePressListener listener) {
        if (listener == null) {
            setOnClickListener(null);
            return;
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onValuePress(NumberPicker.this);
            }
        });
    }
}
