/*
 * Unlike MPAndroidChart's RadarChart, no value labels, highlights or legend are drawn, and drags
 * do nothing. The y axis labels are never rendered; the y axis only places the rings.
 */
package com.github.mikephil.charting.charts;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.renderer.XAxisRendererRadarChart;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * A radar chart: one spoke per entry, the first pointing up and the rest clockwise; web rings at
 * the y axis label values; each data set as an outlined (and optionally filled) polygon; x labels
 * at the spokes' ends. Values are placed by the y axis range, which the caller may fix.
 */
public class RadarChart extends Chart<RadarData> {
    private final YAxis mYAxis = new YAxis();
    protected XAxisRendererRadarChart mXAxisRenderer = new XAxisRendererRadarChart(mViewPortHandler, mXAxis, this);

    private float mWebLineWidth = Utils.convertDpToPixel(1.5f);
    private float mInnerWebLineWidth = Utils.convertDpToPixel(0.75f);
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private int mWebAlpha = 150;
    private boolean mDrawWeb = true;
    private boolean mRotationEnabled = true;
    private float mRotationAngle = 270f;

    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelMeasurePaint = new Paint();

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    /** Width of the spokes, in dp. */
    public void setWebLineWidth(float width) {
        mWebLineWidth = Utils.convertDpToPixel(width);
    }

    /** Width of the rings, in dp. */
    public void setWebLineWidthInner(float width) {
        mInnerWebLineWidth = Utils.convertDpToPixel(width);
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    /** Alpha of the whole web, 0 to 255. */
    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    public void setDrawWeb(boolean enabled) {
        mDrawWeb = enabled;
    }

    /** Whether a drag turns the chart; this stand-in has no touch handling and keeps the setting only. */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** Angle of the first spoke, clockwise from 3 o'clock. */
    public float getRotationAngle() {
        return mRotationAngle;
    }

    /** Degrees between two spokes. */
    public float getSliceAngle() {
        IRadarDataSet set = mData == null ? null : mData.getMaxEntryCountSet();
        int count = set == null ? 0 : set.getEntryCount();
        return 360f / Math.max(1, count);
    }

    public MPPointF getCenterOffsets() {
        return mViewPortHandler.getContentCenter();
    }

    /** Radius of the web in pixels: half the content area's short side, less room for the labels. */
    public float getRadius() {
        float labelRoom = 0f;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mLabelMeasurePaint.setTextSize(mXAxis.getTextSize());
            labelRoom = 2f * Utils.getLineHeight(mLabelMeasurePaint) + mXAxis.getYOffset();
        }
        float half = Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight()) / 2f;
        return Math.max(0f, half - labelRoom);
    }

    /** Pixels per y unit. */
    public float getFactor() {
        // A zero y range gives 0 here, which puts every point at the centre; MPAndroidChart
        // divides by the range without this check.
        return mYAxis.getAxisRange() == 0f ? 0f : getRadius() / mYAxis.getAxisRange();
    }

    @Override
    protected void calculateOffsets() {
        float margin = Utils.convertDpToPixel(10f);
        mViewPortHandler.restrainViewPort(margin, margin, margin, margin + mExtraBottomOffset);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        IRadarDataSet maxSet = mData.getMaxEntryCountSet();
        if (maxSet == null || maxSet.getEntryCount() == 0) {
            return;
        }
        mYAxis.calculate(Math.min(0f, mData.getYMin()), mData.getYMax());
        int count = maxSet.getEntryCount();
        float sliceAngle = getSliceAngle();
        float factor = getFactor();
        MPPointF center = getCenterOffsets();

        if (mDrawWeb) {
            drawWeb(canvas, count, sliceAngle, center);
        }

        for (IRadarDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float dist = (set.getEntryForIndex(i).getY() - mYAxis.getAxisMinimum()) * factor;
                MPPointF p = Utils.getPosition(center, dist, sliceAngle * i + mRotationAngle);
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            if (set.isDrawFilledEnabled()) {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getFillColor());
                // The fill alpha is fixed at 85 here, while MPAndroidChart takes it from the data
                // set's fill alpha, which defaults to 85.
                mDataPaint.setAlpha(85);
                canvas.drawPath(path, mDataPaint);
            }
            mDataPaint.setStyle(Paint.Style.STROKE);
            mDataPaint.setColor(set.getColor());
            mDataPaint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, mDataPaint);
        }

        mXAxisRenderer.renderAxisLabels(canvas);
    }

    private void drawWeb(Canvas canvas, int count, float sliceAngle, MPPointF center) {
        float radius = getRadius();
        mWebPaint.setStyle(Paint.Style.STROKE);

        mWebPaint.setStrokeWidth(mWebLineWidth);
        mWebPaint.setColor(mWebColor);
        mWebPaint.setAlpha(mWebAlpha);
        for (int i = 0; i < count; i++) {
            MPPointF p = Utils.getPosition(center, radius, sliceAngle * i + mRotationAngle);
            canvas.drawLine(center.x, center.y, p.x, p.y, mWebPaint);
        }

        mWebPaint.setStrokeWidth(mInnerWebLineWidth);
        mWebPaint.setColor(mWebColorInner);
        mWebPaint.setAlpha(mWebAlpha);
        mYAxis.calculateEntries(mYAxis.getAxisMinimum(), mYAxis.getAxisMaximum());
        float factor = getFactor();
        for (float value : mYAxis.mEntries) {
            float dist = (value - mYAxis.getAxisMinimum()) * factor;
            if (dist <= 0f) {
                continue;
            }
            for (int i = 0; i < count; i++) {
                MPPointF a = Utils.getPosition(center, dist, sliceAngle * i + mRotationAngle);
                MPPointF b = Utils.getPosition(center, dist, sliceAngle * (i + 1) + mRotationAngle);
                canvas.drawLine(a.x, a.y, b.x, b.y, mWebPaint);
            }
        }
    }
}
