/*
 * Only opens the chart's protected mXAxisRenderer to callers; the constructors pass their
 * arguments on unchanged.
 */
package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.renderer.XAxisRendererRadarChart;

/**
 * A radar chart whose x axis labels are drawn by a renderer the caller gives (labels of several
 * lines, for example).
 */
public class CustomRadarChart extends RadarChart {

    public CustomRadarChart(Context context) {
        super(context);
    }

    public CustomRadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Draws the x axis labels with this renderer from now on. */
    public void setXAxisRendererRadarChart(XAxisRendererRadarChart renderer) {
        // The chart's constructor creates its default renderer, so this must be called after
        // construction; the new renderer is used from the next draw on.
        mXAxisRenderer = renderer;
    }
}
