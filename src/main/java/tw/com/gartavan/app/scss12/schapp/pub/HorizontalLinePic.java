/*
 * Draws one line with a stroke as wide as the view is high, centred vertically, so it fills the
 * view's whole box in the colour given to setLineColor.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal line across the middle of the view, as thick as the view is high, in a colour set
 * by its hex code (a timetable row's time marker).
 */
public class HorizontalLinePic extends View {
    /**
     * Until setLineColor runs, the paint keeps its default colour.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalLinePic(Context context) {
        super(context);
    }

    public HorizontalLinePic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The line's colour, "#01bbd2". */
    public void setLineColor(String colorHex) {
        // parseColor throws IllegalArgumentException on text it cannot read, for example a hex
        // code without its '#'; invalidate then redraws with the new colour.
        paint.setColor(Color.parseColor(colorHex));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width is set on each draw, so the line follows size changes. Height 4 puts y at 2,
        // and the stroke covers 0 to 4.
        paint.setStrokeWidth(getHeight());
        float y = getHeight() / 2f;
        canvas.drawLine(0, y, getWidth(), y, paint);
    }
}
