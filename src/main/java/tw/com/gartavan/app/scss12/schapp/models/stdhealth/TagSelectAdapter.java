/*
 * Shows string labels as tags in a TagFlowLayout whose on/off state lives in the activity's
 * select-flag array, read through StdReplyActivity.getSelectFlags on every access. A tap flips the
 * tapped flag between '1' and '0', then redraws the layout so getView repaints each tag. The tag
 * at the last index of a second list also shows or hides the footer view. Short labels share one
 * width, measured once the flow layout has been laid out.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.util.DisplayUtils;

import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import com.zhy.view.flowlayout.FlowLayout;

import java.util.List;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

class TagSelectAdapter extends TagAdapter<String> {
    final StdReplyActivity activity;
    final TagFlowLayout layout;
    /**
     * Used only for its size: its last index picks the tag that drives the footer; e.g. with 6
     * entries, position 5.
     */
    final List items;
    final TextView footer;
    /**
     * 0 until a listener measures the layout.
     */
    final int[] width = {0};

    TagSelectAdapter(StdReplyActivity activity, List items, TagFlowLayout layout, List tag_items, TextView footer_txt) {
        super(items);
        this.activity = activity;
        this.layout = layout;
        this.items = tag_items;
        this.footer = footer_txt;
    }

    @Override
    public void onSelected(int position, View view) {
        super.onSelected(position, view);
        // The activity's flag array must cover every position of the item list; any value other
        // than '1' becomes '1'.
        if( StdReplyActivity.getSelectFlags(this.activity)[position] == '1') StdReplyActivity.getSelectFlags(this.activity)[position] = '0';
        else StdReplyActivity.getSelectFlags(this.activity)[position] = '1';
        // Rebuilds the tags through getView so colours and footer follow the new flag.
        notifyDataChanged();
    }

    @Override
    public View getView(FlowLayout flowTagLayout, int position, String s) {
        View view = StdReplyActivity.getInflater(this.activity).inflate(R.layout.item_std_health_tagflow, flowTagLayout, false);
        AlleTextView tv = (AlleTextView) view.findViewById(R.id.text);
        if(s.length() <= 4)
        {
            // Each short tag rendered before measuring registers a separate listener.
            if( this.width[0] == 0) {
                ViewTreeObserver vto = this.layout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new WidthListener(this, tv));
            }
            else
                tv.setWidth(width[0]);
        }
        tv.setText(s);
        if( StdReplyActivity.getSelectFlags(this.activity)[position] == '1'){
            tv.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
            tv.setTextColor(Color.WHITE);
            // The footer reflects that tag's flag only when the tag is redrawn.
            if( position == items.size() - 1 )
                this.footer.setVisibility(View.VISIBLE);
        }
        else
        {
            tv.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
            tv.setTextColor(Color.BLACK);
            // GONE also drops the footer's space while the tag is off.
            if( position == items.size() - 1 )
                this.footer.setVisibility(View.GONE);
        }
        return view;
    }

    class WidthListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final TagSelectAdapter adapter;
        final AlleTextView textView;

        WidthListener( TagSelectAdapter adapter, AlleTextView textView)
        {
            this.adapter = adapter;
            this.textView = textView;
        }
        @Override
        public void onGlobalLayout() {
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // E.g. an 800 px layout and 5 from pxToDp gives 200 - 30 = 170.
            width[0] = (int)((layout.getWidth() / 4) - DisplayUtils.pxToDp(activity.getResources().getDimension(R.dimen.margin_half), activity) * 6);
            this.textView.setWidth(width[0]);
        }
    }

}
