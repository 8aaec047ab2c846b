/*
 * Converts between dp and pixels using the display density, hides the soft keyboard, and measures
 * a view's natural width.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class DisplayUtils {
    /**
     * Example: at density 2.0, dpToPx(8) gives 16 px, and pxToDp(16) gives 8 dp back.
     */
    public static float dpToPx(float dp, Context context) {
        float density = getDensity(context);
        return dp * density;
    }

    public static float pxToDp(float px, Context context) {
        float density = getDensity(context);
        return px / density;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Does nothing when rootView is null; otherwise it dismisses the keyboard from the window that
     * rootView is attached to.
     */
    public static void hideKeyboard(Context context, View rootView) {
        if (rootView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    /**
     * The view is briefly added to a throwaway FrameLayout so that it has layout params while it
     * is measured, then removed; it must not already have a parent, because addView throws
     * IllegalStateException for a view that has one.
     */
    public static int measureWidth(Context context, View view) {
        ViewGroup dummyParent = new FrameLayout(context);
        dummyParent.addView(view, new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.forceLayout();
        view.measure(1000, 1000);
        int width = view.getMeasuredWidth();
        dummyParent.removeAllViews();
        return width;
    }

}
