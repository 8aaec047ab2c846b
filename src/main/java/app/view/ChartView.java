/*
 * A View whose onDraw runs View's own drawing first and then the subclass's drawChart on the same
 * canvas, so a subclass paints its chart only in drawChart.
 */
package app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base view of the app's own charts: the subclass draws its chart in drawChart, which runs on
 * every draw of the view, on screen or into an off-screen canvas.
 */
public abstract class ChartView extends View {

    public ChartView(Context context) {
        super(context);
    }

    /** Inflated from a layout. */
    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChart(canvas);
    }

    public abstract void drawChart(Canvas canvas);
}
