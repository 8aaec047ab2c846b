package com.github.mikephil.charting.utils;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

/**
 * Maps chart values to pixels in the content area: x grows to the right, y grows upward.
 */
public class Transformer {
    protected final ViewPortHandler mViewPortHandler;

    private float mXChartMin = 0f;
    private float mYChartMin = 0f;
    private float mScaleX = 1f;
    private float mScaleY = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /**
     * Fits the value range [xChartMin, xChartMin + deltaX] x [yChartMin, yChartMin + deltaY] to the
     * current content area.
     */
    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        mXChartMin = xChartMin;
        mYChartMin = yChartMin;
        mScaleX = deltaX == 0f ? 0f : mViewPortHandler.contentWidth() / deltaX;
        mScaleY = deltaY == 0f ? 0f : mViewPortHandler.contentHeight() / deltaY;
    }

    /** Converts x,y value pairs in place to pixel positions. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            // Only scale and shift; MPAndroidChart also applies the chart's zoom, pan and offset
            // matrices, so a zoomed chart maps differently.
            pts[i] = mViewPortHandler.contentLeft() + (pts[i] - mXChartMin) * mScaleX;
            pts[i + 1] = mViewPortHandler.contentBottom() - (pts[i + 1] - mYChartMin) * mScaleY;
        }
    }
}
