package com.github.mikephil.charting.data;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/** Radar values with their outline (colour, width) and optional fill. */
public class RadarDataSet extends DataSet<RadarEntry> implements IRadarDataSet {
    private float mLineWidth = Utils.convertDpToPixel(2.5f);
    private int mFillColor;
    private boolean mDrawFilled = false;

    public RadarDataSet(List<RadarEntry> entries, String label) {
        super(entries, label);
        mFillColor = getColor();
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        // No clamp here; MPAndroidChart limits the width to 0..10 dp before converting.
        mLineWidth = Utils.convertDpToPixel(width);
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }
}
