package com.github.mikephil.charting.renderer;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the radar chart's x labels: label i is centred just outside the web at the end of spoke i.
 */
public class XAxisRendererRadarChart extends XAxisRenderer {
    private final RadarChart mChart;

    public XAxisRendererRadarChart(ViewPortHandler viewPortHandler, XAxis xAxis, RadarChart chart) {
        super(viewPortHandler, xAxis, null);
        mChart = chart;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
            return;
        }
        RadarData data = mChart.getData();
        IRadarDataSet set = data == null ? null : data.getMaxEntryCountSet();
        if (set == null) {
            return;
        }
        applyLabelStyle();

        float sliceAngle = mChart.getSliceAngle();
        MPPointF center = mChart.getCenterOffsets();
        // Half a line beyond the web, so a one-line label centred there clears the outer ring.
        float dist = mChart.getRadius() + mXAxis.getYOffset() + Utils.getLineHeight(mAxisLabelPaint) / 2f;
        MPPointF anchor = new MPPointF(0.5f, 0.5f);

        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = mXAxis.getValueFormatter().getAxisLabel(i, mXAxis);
            MPPointF p = Utils.getPosition(center, dist, sliceAngle * i + mChart.getRotationAngle());
            drawLabel(c, label, p.x, p.y, anchor, 0f);
        }
    }
}
