/*
 * Setters only store values, and draw reads all of them on each call. The caller must give a size
 * and a tick count before anything appears, and must redraw after changing values, because nothing
 * here triggers a redraw. draw paints in this order: the tick ring, the two scale-end labels, the
 * icon, the value, "kW", and the percentage. The lit count and the limit tick are both worked out
 * from the percentages. The quota only labels the scale end.
 */
package app.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Locale;

/**
 * The power gauge: an open ring of tick marks from 0 to the contract quota, lit in proportion to
 * the use percentage, with a longer red tick at the alarm limit (a percentage of the quota).
 * The centre shows the flash icon, the current power and the percentage. The lit ticks turn
 * orange while either over-contract flag is "1".
 */
public class GaugeChart {
    // The ring opens at the bottom: it starts at 135 degrees (clockwise from 3 o'clock) and
    // sweeps 270 degrees.
    private static final float START_ANGLE = 135f;
    /**
     * With y pointing down on the canvas, the last tick sits at 135 + 270 = 405 degrees, the same
     * direction as 45, so the gap lies between the two lower ends.
     */
    private static final float SWEEP_ANGLE = 270f;

    private static final int COLOR_IDLE = Color.parseColor("#e3e6ee");
    private static final int COLOR_NORMAL = Color.parseColor("#5bbaff");
    private static final int COLOR_WARNING = Color.parseColor("#ff834b");
    private static final int COLOR_LIMIT = Color.parseColor("#ff5a60");
    private static final int COLOR_TEXT = Color.parseColor("#424360");

    private int width = 0;
    private int height = 0;

    private int ticks = 0;
    private int quota = 0;
    /**
     * value is only printed; the lit ticks come from percent, which the caller supplies separately
     * rather than having it derived from value and quota.
     */
    private double value = 0D;
    private int limit = 0;
    private double percent = 0D;
    private Bitmap icon;
    /**
     * Only the exact string "1" counts. Any other value, including "" or null, means no warning.
     */
    private String overContractNotify = "";
    private String overContractAlarmNotify = "";

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public GaugeChart() {
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Number of tick marks on the ring. */
    public void setTicks(int ticks) {
        this.ticks = ticks;
    }

    /** Contract quota in kW: the end of the scale. */
    public void setQuota(int quota) {
        this.quota = quota;
    }

    /** Current power use in kW. */
    public void setValue(double value) {
        this.value = value;
    }

    /** Alarm limit as a percentage of the quota; 0 draws no limit tick. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** Current use as a percentage of the quota; NaN lights no tick. */
    public void setPercent(double percent) {
        this.percent = percent;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setOverContractNotify(String overContractNotify) {
        this.overContractNotify = overContractNotify;
    }

    public void setOverContractAlarmNotify(String overContractAlarmNotify) {
        this.overContractAlarmNotify = overContractAlarmNotify;
    }

    /** Index of the tick that stands for a percentage of the quota, 100 and over being the last. */
    private int tickIndex(double pct) {
        // Example: with 41 ticks and a limit of 80, the index is round(40 × 0.8) = 32. Anything
        // from 100 up lands on the last index, ticks - 1.
        double fraction = Math.min(pct, 100D) / 100D;
        return (int) Math.round((ticks - 1) * fraction);
    }

    /** How many ticks are lit: none for 0, NaN or less, all of them from 100 up. */
    private int litTicks() {
        if (Double.isNaN(percent) || percent <= 0D) {
            return 0;
        }
        // Unlike tickIndex this multiplies by ticks, not ticks - 1, so 100 lights every tick.
        // Example: 40 ticks at 37.5% gives round(15) = 15 lit, indices 0 to 14.
        return (int) Math.round(ticks * Math.min(percent, 100D) / 100D);
    }

    private static String formatNumber(double number) {
        if (Double.isNaN(number)) {
            return "--";
        }
        // Whole numbers print without decimals, so 12.0 shows "12". Others get two decimals, so
        // 12.5 shows "12.50". Locale.US keeps the decimal point as "." whatever the device locale.
        if (number == Math.rint(number)) {
            return String.valueOf((long) number);
        }
        return String.format(Locale.US, "%.2f", number);
    }

    /** Nothing is drawn before the chart has a size or while it has no ticks. */
    public void draw(Canvas canvas) {
        if (width <= 0 || height <= 0 || ticks <= 0) {
            return;
        }
        float cx = width / 2f;
        float cy = height / 2f;
        // The smaller side sets the radius so the whole ring fits. Ticks run from 80% to 95% of
        // it.
        float radius = Math.min(width, height) / 2f;
        float outer = radius * 0.95f;
        float inner = radius * 0.80f;

        boolean warning = "1".equals(overContractNotify) || "1".equals(overContractAlarmNotify);
        int lit = litTicks();
        // -1 never equals a loop index, so no tick is drawn as the limit.
        int limitTick = limit > 0 ? tickIndex(limit) : -1;
        // At least 1, so a single tick causes no division by zero and sits at the start angle.
        int steps = Math.max(1, ticks - 1);

        tickPaint.setStrokeWidth(Math.max(1f, radius * 0.025f));
        for (int i = 0; i < ticks; i++) {
            // Tick i sits at 135 + 270·i/steps degrees. Example: 31 ticks give steps of 30, so the
            // ticks are 9 degrees apart.
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / steps);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float from = inner;
            // The limit check comes first, so the limit tick stays red and longer, starting at 70%
            // of the radius, even when it falls inside the lit range.
            if (i == limitTick) {
                tickPaint.setColor(COLOR_LIMIT);
                from = radius * 0.70f;
            } else if (i < lit) {
                tickPaint.setColor(warning ? COLOR_WARNING : COLOR_NORMAL);
            } else {
                tickPaint.setColor(COLOR_IDLE);
            }
            canvas.drawLine(cx + from * cos, cy + from * sin, cx + outer * cos, cy + outer * sin, tickPaint);
        }

        // Scale ends under the ring's two ends: 0 and the quota.
        textPaint.setColor(COLOR_TEXT);
        textPaint.setTextSize(radius * 0.10f);
        double startRad = Math.toRadians(START_ANGLE);
        double endRad = Math.toRadians(START_ANGLE + SWEEP_ANGLE);
        // Both labels share one baseline because the sine of 135 and of 405 degrees is the same.
        // The baseline sits 0.15 radius below the ring's end.
        float endY = cy + outer * (float) Math.sin(startRad) + radius * 0.15f;
        // Each label sits at the inner radius of its own end; the cosine is negative at the start
        // and positive at the end.
        canvas.drawText("0", cx + inner * (float) Math.cos(startRad), endY, textPaint);
        canvas.drawText(String.valueOf(quota), cx + inner * (float) Math.cos(endRad), endY, textPaint);

        if (icon != null) {
            float side = radius * 0.25f;
            float top = cy - radius * 0.50f;
            // A null source rectangle draws the whole bitmap, scaled into a square 0.25 radius
            // wide whose top is 0.5 radius above the centre.
            canvas.drawBitmap(icon, null, new RectF(cx - side / 2f, top, cx + side / 2f, top + side), iconPaint);
        }

        textPaint.setColor(warning ? COLOR_WARNING : COLOR_TEXT);
        textPaint.setTextSize(radius * 0.28f);
        // The large value uses the same warning colour as the lit ticks.
        canvas.drawText(formatNumber(value), cx, cy + radius * 0.10f, textPaint);

        textPaint.setColor(COLOR_TEXT);
        textPaint.setTextSize(radius * 0.11f);
        canvas.drawText("kW", cx, cy + radius * 0.28f, textPaint);
        // A NaN percent prints as "--%".
        canvas.drawText(formatNumber(percent) + "%", cx, cy + radius * 0.48f, textPaint);
    }
}
