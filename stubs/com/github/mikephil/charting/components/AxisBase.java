/*
 * No range check here: MPAndroidChart clamps the label count to 2..25, while this stub keeps any
 * value, and calculateEntries then treats anything below 1 as 1.
 */
package com.github.mikephil.charting.components;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import com.github.mikephil.charting.formatter.ValueFormatter;

/** Settings of an axis, its range and the values that get a label. */
public abstract class AxisBase extends ComponentBase {
    protected ValueFormatter mAxisValueFormatter;
    protected int mLabelCount = 6;
    protected boolean mForceLabels = false;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected boolean mDrawLabels = true;
    protected boolean mCenterAxisLabels = false;

    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;
    public float mAxisRange = 0f;

    /** The values that get a label, worked out by calculateEntries. */
    public float[] mEntries = new float[0];

    public void setValueFormatter(ValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        if (mAxisValueFormatter == null) {
            // This fallback prints whole numbers without decimals and other values in full;
            // MPAndroidChart falls back to a formatter with a fixed number of decimals worked out
            // for the axis.
            mAxisValueFormatter = new ValueFormatter() {
            };
        }
        return mAxisValueFormatter;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
        mForceLabels = false;
    }

    /** With force, exactly count labels are spread evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    /** The smallest step between two labels; setting it turns it on. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    /** Labels placed halfway between the values instead of on them. */
    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public float getAxisRange() {
        return mAxisRange;
    }

    /** Sets the range from the data, except the ends that were set by hand. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        // Only the free ends open here, so an axis whose two ends were both set to the same value
        // keeps a range of zero; MPAndroidChart opens both ends by one whenever the range is zero.
        if (max == min) {
            // A range of zero cannot be scaled; open it by one on each free end.
            if (!mCustomAxisMax) {
                max = max + 1f;
            }
            if (!mCustomAxisMin) {
                min = min - 1f;
            }
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - min);
    }

    /**
     * Works out the values between min and max that get a label: the label count sets the step,
     * raised to a multiple of the granularity when one is set, else to a round 1, 2 or 5 step.
     */
    public void calculateEntries(float min, float max) {
        int count = Math.max(1, mLabelCount);
        float range = Math.abs(max - min);

        if (range == 0f || count == 1 && mForceLabels) {
            mEntries = new float[]{min};
            return;
        }

        if (mForceLabels) {
            float step = range / (count - 1);
            mEntries = new float[count];
            for (int i = 0; i < count; i++) {
                mEntries[i] = min + step * i;
            }
            return;
        }

        double step = range / count;
        if (mGranularityEnabled && mGranularity > 0f) {
            step = Math.ceil(step / mGranularity) * mGranularity;
        } else {
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            double unit = step / magnitude;
            step = (unit <= 1 ? 1 : unit <= 2 ? 2 : unit <= 5 ? 5 : 10) * magnitude;
        }

        double first = Math.ceil(min / step) * step;
        double last = Math.floor(max / step) * step;
        int n = first > last ? 0 : (int) Math.round((last - first) / step) + 1;
        double shift = mCenterAxisLabels ? step / 2 : 0;
        mEntries = new float[n];
        for (int i = 0; i < n; i++) {
            mEntries[i] = (float) (first + step * i + shift);
        }
    }
}
