package com.github.mikephil.charting.formatter;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import com.github.mikephil.charting.components.AxisBase;

/** Labels the axis value i with the i-th string; a value with no string gets an empty label. */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] mValues;

    public IndexAxisValueFormatter(String[] values) {
        mValues = values != null ? values : new String[0];
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // 1.6 rounds to label 2 here; MPAndroidChart labels only whole values.
        int index = Math.round(value);
        if (index < 0 || index >= mValues.length || mValues[index] == null) {
            return "";
        }
        return mValues[index];
    }
}
