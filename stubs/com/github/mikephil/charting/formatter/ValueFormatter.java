package com.github.mikephil.charting.formatter;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis value into its label. By default a whole number loses its decimals. */
public abstract class ValueFormatter {

    public String getAxisLabel(float value, AxisBase axis) {
        // MPAndroidChart's default keeps the decimal: 3 becomes 3.0.
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}
