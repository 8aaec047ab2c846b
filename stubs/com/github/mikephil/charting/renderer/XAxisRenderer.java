package com.github.mikephil.charting.renderer;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the x axis labels: each value in the axis' entries is turned into pixels by the
 * transformer and its label is handed to drawLabel, below the content area (or above it).
 */
public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /** Takes the axis' text size and colour for the labels. */
    protected void applyLabelStyle() {
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        applyLabelStyle();

        float y;
        MPPointF anchor;
        if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            // The label hangs below the point: its top edge touches y.
            y = mViewPortHandler.contentBottom() + mXAxis.getYOffset();
            anchor = new MPPointF(0.5f, 0f);
        } else {
            y = mViewPortHandler.contentTop() - mXAxis.getYOffset();
            anchor = new MPPointF(0.5f, 1f);
        }

        float[] pts = new float[2];
        for (float value : mXAxis.mEntries) {
            pts[0] = value;
            pts[1] = 0f;
            mTrans.pointValuesToPixel(pts);
            if (!mViewPortHandler.isInBoundsX(pts[0])) {
                continue;
            }
            String label = mXAxis.getValueFormatter().getAxisLabel(value, mXAxis);
            // The angle is always 0 here; MPAndroidChart passes the axis' label rotation angle,
            // and also draws the sided and inside positions.
            drawLabel(c, label, pts[0], y, anchor, 0f);
        }
    }

    protected void drawLabel(Canvas c, String label, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, label, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }
}
