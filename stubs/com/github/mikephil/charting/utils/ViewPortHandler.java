package com.github.mikephil.charting.utils;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

/**
 * The chart's size and the content area inside it (the chart less its offsets).
 */
public class ViewPortHandler {
    protected float mChartWidth = 0f;
    protected float mChartHeight = 0f;

    protected float mOffsetLeft = 0f;
    protected float mOffsetTop = 0f;
    protected float mOffsetRight = 0f;
    protected float mOffsetBottom = 0f;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
    }

    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mOffsetLeft = offsetLeft;
        mOffsetTop = offsetTop;
        mOffsetRight = offsetRight;
        mOffsetBottom = offsetBottom;
    }

    public float getChartWidth() {
        return mChartWidth;
    }

    public float getChartHeight() {
        return mChartHeight;
    }

    public float contentLeft() {
        return mOffsetLeft;
    }

    public float contentTop() {
        return mOffsetTop;
    }

    public float contentRight() {
        return mChartWidth - mOffsetRight;
    }

    public float contentBottom() {
        return mChartHeight - mOffsetBottom;
    }

    public float contentWidth() {
        return contentRight() - contentLeft();
    }

    public float contentHeight() {
        return contentBottom() - contentTop();
    }

    /**
     * Each call here allocates a new MPPointF, where the library's ViewPortHandler takes one from
     * the MPPointF pool through getInstance; the centre it holds is the same.
     */
    public MPPointF getContentCenter() {
        return new MPPointF(contentLeft() + contentWidth() / 2f, contentTop() + contentHeight() / 2f);
    }

    /** True when x lies within the content area, allowing one pixel for rounding at the edges. */
    public boolean isInBoundsX(float x) {
        return x >= contentLeft() - 1f && x <= contentRight() + 1f;
    }
}
