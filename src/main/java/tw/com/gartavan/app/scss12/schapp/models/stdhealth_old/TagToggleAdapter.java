/*
 * Presents string labels as tags in a TagFlowLayout with on/off state kept in the activity's
 * toggle-flag array, read via StdReplyActivity.getToggleFlags each time. Tapping flips that flag
 * between '1' and '0' and redraws the layout, so getView repaints each tag from the flags. Labels
 * of at most four characters share a width computed from the flow layout after it is laid out,
 * using the half-margin in pixels.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;

import app.util.DisplayUtils;

import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdReplyActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class TagToggleAdapter extends TagAdapter<String> {
    final StdReplyActivity activity;
    final TagFlowLayout layout;
    /**
     * Cached tag width; 0 means unmeasured, including when the computation yields 0.
     */
    final int[] width = {0};

    public TagToggleAdapter(StdReplyActivity activity, List items, TagFlowLayout layout) {
        super(items);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onSelected(int position, View view) {
        super.onSelected(position, view);
        // Values other than '1' become '1'; positions beyond the flag array throw.
        if( StdReplyActivity.getToggleFlags(this.activity)[position] == '1') StdReplyActivity.getToggleFlags(this.activity)[position] = '0';
        else StdReplyActivity.getToggleFlags(this.activity)[position] = '1';
        // Makes the layout call getView again so the new state is drawn.
        notifyDataChanged();
    }

    @Override
    public View getView(FlowLayout flowTagLayout, int position, String s) {
        View view = StdReplyActivity.getInflater(this.activity).inflate(R.layout.item_std_health_tagflow, flowTagLayout, false);
        AlleTextView tv = (AlleTextView) view.findViewById(R.id.text);
        // Longer labels keep the width set by the item layout.
        if(s.length() <= 4)
        {
            // Short tags drawn before measurement each queue a listener for their own text view.
            if( this.width[0] == 0) {
                ViewTreeObserver vto = this.layout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new WidthListener(this, tv));
            }
            else
                tv.setWidth(width[0]);
        }
        tv.setText(s);
        // '1' gets the filled grey background and white text; other values the outlined one and
        // black text.
        if( StdReplyActivity.getToggleFlags(this.activity)[position] == '1'){
            tv.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
            tv.setTextColor(Color.WHITE);
        }
        else
        {
            tv.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
            tv.setTextColor(Color.BLACK);
        }
        return view;
    }

    class WidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final TagToggleAdapter adapter;
        final AlleTextView textView;

        WidthListener( TagToggleAdapter adapter, AlleTextView textView)
        {
            this.adapter = adapter;
            this.textView = textView;
        }
        @Override
        public void onGlobalLayout() {
            // Detached right away so this listener runs once.
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Quarter of the flow width minus six half-margins in px, giving about four tags per
            // row; e.g. 800 px and 5 px gives 170.
            width[0] = (int)((layout.getWidth() / 4) - activity.getResources().getDimension(R.dimen.margin_half) * 6);
            this.textView.setWidth(width[0]);
        }
    }

}
