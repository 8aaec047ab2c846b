/*
 * Makes a ViewPager take the height of one chosen page instead of the height the parent gives it.
 * measureCurrentView stores the page and asks for layout, and onMeasure turns that page's natural
 * height into an exact height spec.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager as high as its current page: the adapter names the page (measureCurrentView) each
 * time another one becomes the primary page, and the pager measures itself again to fit it.
 */
public class DynamicHeightViewPager extends ViewPager {
    /**
     * Null until the adapter names a page. While it is null, the pager measures as a plain
     * ViewPager.
     */
    private View currentView;

    public DynamicHeightViewPager(Context context) {
        super(context);
    }

    public DynamicHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void measureCurrentView(View view) {
        currentView = view;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentView != null) {
            // The page is measured at the pager's width with no height limit, to find its natural
            // height. A height of 0 keeps the spec the parent gave.
            currentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = currentView.getMeasuredHeight();
            if (height > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
