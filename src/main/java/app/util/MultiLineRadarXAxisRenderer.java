/*
 * Renders radar-chart x-axis labels that contain newline characters as several stacked lines, each
 * drawn through the chart library's own label routine with the original anchor and rotation.
 */
package app.util;

import android.graphics.Canvas;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRendererRadarChart;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class MultiLineRadarXAxisRenderer extends XAxisRendererRadarChart {
    public MultiLineRadarXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, RadarChart chart) {
        super(viewPortHandler, xAxis, chart);
    }

    @Override
    protected void drawLabel(Canvas c, String label, float x, float y, MPPointF anchor, float angleDegrees) {
        String[] arrAux = label.split("\n");
        Utils.drawXAxisValue(c, arrAux[0], x, y, this.mAxisLabelPaint, anchor, angleDegrees);
        // Line i is drawn i text heights below y: with a 30-pixel paint, "Math\n85" puts "85" at y
        // + 30.
        for (int i = 1; i < arrAux.length; i++) {
            Utils.drawXAxisValue(c, arrAux[i], x, y + (this.mAxisLabelPaint.getTextSize() * i), this.mAxisLabelPaint, anchor, angleDegrees);
        }
    }
}
