/*
 * Adds nothing to AppCompatTextView; its three constructors only pass their arguments on, so the
 * view can be built in code, from a layout, or with a default style attribute.
 */
package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view, used in layouts and code wherever text is shown.
 */
public class AlleTextView extends AppCompatTextView {

    public AlleTextView(Context context) {
        super(context);
    }

    public AlleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
