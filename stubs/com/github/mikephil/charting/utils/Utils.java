package com.github.mikephil.charting.utils;

/*
 * Stand-in for MPAndroidChart written for this project (the library is not served by any registry).
 * It keeps what is set on it and draws little; only the members this app calls are here.
 */

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        // Reads the system display density and needs no setup; MPAndroidChart uses metrics set by
        // Utils.init and returns dp unchanged when that was never called.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Height of one line of text drawn with this paint. */
    public static float getLineHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Draws one line of text so that the point (x, y) sits at the anchor's fraction of the text
     * box; a non-zero angle turns the text around that point.
     */
    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint,
                                      MPPointF anchor, float angleDegrees) {
        Paint.Align oldAlign = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);

        Paint.FontMetrics fm = paint.getFontMetrics();
        float width = paint.measureText(text);
        float height = fm.descent - fm.ascent;
        // Top-left corner of the text box relative to (x, y), then the baseline below it.
        float left = -width * anchor.x;
        float baseline = -height * anchor.y - fm.ascent;

        if (angleDegrees != 0f) {
            c.save();
            c.translate(x, y);
            c.rotate(angleDegrees);
            c.drawText(text, left, baseline, paint);
            c.restore();
        } else {
            c.drawText(text, x + left, y + baseline, paint);
        }
        paint.setTextAlign(oldAlign);
    }

    /** The point at distance dist from center, at angleDegrees clockwise from 3 o'clock. */
    public static MPPointF getPosition(MPPointF center, float dist, float angleDegrees) {
        double rad = Math.toRadians(angleDegrees);
        return new MPPointF((float) (center.x + dist * Math.cos(rad)),
                (float) (center.y + dist * Math.sin(rad)));
    }
}
