/*
 * Lets a standard x-axis show labels over several lines by splitting each label on "\n" and
 * drawing the parts one below another.
 */
package app.util;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class MultiLineXAxisRenderer extends XAxisRenderer {
    public MultiLineXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void drawLabel(Canvas c, String label, float x, float y, MPPointF anchor, float angleDegrees) {
        String[] arrAux = label.split("\n");
        Utils.drawXAxisValue(c, arrAux[0], x, y, this.mAxisLabelPaint, anchor, angleDegrees);
        // The offset is added to y directly, so on a rotated axis the lines still step straight
        // down the screen by one text size each rather than along the slant of the text.
        for (int i = 1; i < arrAux.length; i++) {
            Utils.drawXAxisValue(c, arrAux[i], x, y + (this.mAxisLabelPaint.getTextSize() * i), this.mAxisLabelPaint, anchor, angleDegrees);
        }
    }
}
