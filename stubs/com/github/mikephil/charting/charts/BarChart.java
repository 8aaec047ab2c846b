/*
 * Unlike MPAndroidChart's BarChart, this one has no right axis, touch, highlighting, value labels
 * or legend drawing; drawChart only fills one rectangle per entry and renders the x labels.
 */
package com.github.mikephil.charting.charts;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * Bars from 0 to each entry's value, one colour per entry, with the x labels. The y range runs
 * from the lowest value (or 0) to the highest (or 0); no y labels or grid are drawn.
 */
public class BarChart extends Chart<BarData> {
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelMeasurePaint = new Paint();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BarData getBarData() {
        return mData;
    }

    /** This chart scales every data set by the one y axis. */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        // The argument is ignored, so RIGHT also gets the left transformer, whereas MPAndroidChart
        // keeps a separate transformer for each axis.
        return mLeftAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    @Override
    protected void calculateOffsets() {
        float margin = Utils.convertDpToPixel(10f);
        float labelRoom = 0f;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mLabelMeasurePaint.setTextSize(mXAxis.getTextSize());
            labelRoom = Utils.getLineHeight(mLabelMeasurePaint) + mXAxis.getYOffset();
        }
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mViewPortHandler.restrainViewPort(margin,
                margin + (bottom ? 0f : labelRoom),
                margin,
                margin + (bottom ? labelRoom : 0f) + mExtraBottomOffset);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        mXAxis.calculate(mData.getXMin() - half, mData.getXMax() + half);
        float yMin = Math.min(0f, mData.getYMin());
        float yMax = Math.max(0f, mData.getYMax());
        if (yMax == yMin) {
            yMax = yMin + 1f;
        }
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.getAxisMinimum(), mXAxis.getAxisRange(),
                yMax - yMin, yMin);

        float[] rect = new float[4];
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                rect[0] = e.getX() - half;
                rect[1] = Math.max(e.getY(), 0f);
                rect[2] = e.getX() + half;
                rect[3] = Math.min(e.getY(), 0f);
                mLeftAxisTransformer.pointValuesToPixel(rect);
                mBarPaint.setColor(set.getColor(i));
                canvas.drawRect(rect[0], rect[1], rect[2], rect[3], mBarPaint);
            }
        }

        mXAxis.calculateEntries(mXAxis.getAxisMinimum(), mXAxis.getAxisMaximum());
        mXAxisRenderer.renderAxisLabels(canvas);
    }
}
