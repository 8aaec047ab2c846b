/*
 * Before the normal draw, it saves the paint's colour, style and stroke width and strokes the text
 * layout in white, 3dp wide, where the text view will place the text. It then restores the paint,
 * so the normal fill draws the text over the outline. While there is no layout yet, only the
 * normal draw runs.
 */
package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A text view whose letters have a white outline, so that a title stays readable over a picture.
 * The outline is drawn from the text's layout first, then the text in its own colour over it.
 */
public class OutLineTextView extends AlleTextView {
    /**
     * Outline width in dp, converted with the display density; 3 at density 2.0 gives 6 px, half
     * of it outside each glyph edge.
     */
    private static final float OUTLINE_DP = 3f;

    public OutLineTextView(Context context) {
        super(context);
    }

    public OutLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            // The paint is the view's own, so its settings must be put back, or the fill pass
            // would draw in white strokes.
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float strokeWidth = paint.getStrokeWidth();

            // The same place the text view draws its layout: inside the padding, moved down by
            // the vertical gravity.
            int boxHeight = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
            int offset = 0;
            // Only vertical gravity is handled here; horizontal placement comes from the layout's
            // own alignment.
            int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            if (vertical == Gravity.CENTER_VERTICAL) {
                // For example, a box of 100 px with a layout of 40 px gives an offset of 30 when
                // centred, 60 at the bottom and 0 at the top.
                offset = (boxHeight - layout.getHeight()) / 2;
            } else if (vertical == Gravity.BOTTOM) {
                offset = boxHeight - layout.getHeight();
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(OUTLINE_DP * getResources().getDisplayMetrics().density);
            paint.setColor(Color.WHITE);
            canvas.save();
            // A negative offset, when the text is taller than the box, is raised to 0 so the
            // outline starts at the top padding.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + Math.max(0, offset));
            layout.draw(canvas);
            canvas.restore();

            paint.setStyle(style);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
        }
        // Runs in every case and draws the text, in its restored colour, over the outline.
        super.onDraw(canvas);
    }
}
