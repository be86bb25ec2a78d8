package com.shawnlin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for ShawnLin's NumberPicker, which no registry here serves: android.widget.NumberPicker
 * does the work, over 1 to 60 minutes, and reports changes through this class's own listener type.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1);
        setMaxValue(60);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener((picker, oldVal, newVal) -> listener.onValueChange(this, oldVal, newVal));
    }
}
