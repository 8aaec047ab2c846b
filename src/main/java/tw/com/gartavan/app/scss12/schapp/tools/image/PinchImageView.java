/*
 * Draws its own zoom matrix on top of the image view's fitted picture. The scale gesture detector
 * receives every touch and updates the matrix together with the running scale. onDraw then applies
 * that matrix before the picture is drawn.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose picture can be zoomed with two fingers, from its fitted size up to MAX_SCALE
 * times, around the point between the fingers.
 */
public class PinchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;

    public PinchImageView(Context context) {
        super(context);
        init(context);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The running scale is clamped and the matrix gets only the ratio of change. At
                // 3.5 with a gesture factor of 1.5, next is 4 and the matrix scales by 4/3.5 ≈
                // 1.14, so the zoom never passes MAX_SCALE.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = next / scale;
                scale = next;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Back at 1 the matrix is cleared, dropping the shift left by zooming around
                // off-centre points, so the picture returns to its fitted place.
                if (scale == 1f) {
                    zoom.reset();
                }
                invalidate();
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view; the superclass never
        // sees these events, so ordinary clicks are not handled.
        return true;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // save and restore limit the zoom to this draw.
        canvas.save();
        canvas.concat(zoom);
        super.onDraw(canvas);
        canvas.restore();
    }
}
