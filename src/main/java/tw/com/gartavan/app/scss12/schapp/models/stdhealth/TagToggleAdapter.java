/*
 * Renders string labels as tags in a TagFlowLayout and mirrors each one's on/off state in the
 * activity's toggle-flag array, fetched through StdReplyActivity.getToggleFlags each time. Tapping
 * a tag flips its flag between '1' and '0' and redraws the layout, so getView recolours each tag
 * from the flags. The tag at the last index of a second list controls the footer's visibility.
 * Labels of at most four characters get a shared width, computed after the flow layout has been
 * laid out.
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

class TagToggleAdapter extends TagAdapter<String> {
    final StdReplyActivity activity;
    final TagFlowLayout layout;
    /**
     * Only its size matters here; a list of 4 makes position 3 the footer tag.
     */
    final List items;
    final TextView footer;
    final int[] width = {0};

    TagToggleAdapter(StdReplyActivity activity, List items, TagFlowLayout layout, List tag_items, TextView footer_txt) {
        super(items);
        this.activity = activity;
        this.layout = layout;
        this.items = tag_items;
        this.footer = footer_txt;
    }

    @Override
    public void onSelected(int position, View view) {
        super.onSelected(position, view);
        // Any flag other than '1' turns into '1'; positions past the flag array's end throw.
        if( StdReplyActivity.getToggleFlags(this.activity)[position] == '1') StdReplyActivity.getToggleFlags(this.activity)[position] = '0';
        else StdReplyActivity.getToggleFlags(this.activity)[position] = '1';
        // Triggers a rebuild, so the tap's new state reaches getView.
        notifyDataChanged();
    }

    @Override
    public View getView(FlowLayout flowTagLayout, int position, String s) {
        View view = StdReplyActivity.getInflater(this.activity).inflate(R.layout.item_std_health_tagflow, flowTagLayout, false);
        AlleTextView tv = (AlleTextView) view.findViewById(R.id.text);
        if(s.length() <= 4)
        {
            // With no width cached yet, every short tag adds its own one-shot listener.
            if( this.width[0] == 0) {
                ViewTreeObserver vto = this.layout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new TagToggleAdapter.WidthListener(this, tv));
            }
            else
                tv.setWidth(width[0]);
        }
        tv.setText(s);
        // '1' draws the filled grey background with white text, any other value the outlined one
        // with black text.
        if( StdReplyActivity.getToggleFlags(this.activity)[position] == '1'){
            tv.setBackgroundResource(R.drawable.pub_btn_grey_stroke2);
            tv.setTextColor(Color.WHITE);
            // Showing the footer depends on the last-index tag being redrawn after its flag
            // changes.
            if( position == items.size() - 1 )
                this.footer.setVisibility(View.VISIBLE);
        }
        else
        {
            tv.setBackgroundResource(R.drawable.pub_btn_grey_stroke);
            tv.setTextColor(Color.BLACK);
            if( position == items.size() - 1 )
                this.footer.setVisibility(View.GONE);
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
            // Detached first so this listener computes the width only once.
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // E.g. 800 px of layout width and 5 from pxToDp: 200 - 30 = 170; a 0 result makes
            // later calls measure again.
            width[0] = (int)((layout.getWidth() / 4) - DisplayUtils.pxToDp(activity.getResources().getDimension(R.dimen.margin_half), activity) * 6);
            this.textView.setWidth(width[0]);
        }
    }

}
