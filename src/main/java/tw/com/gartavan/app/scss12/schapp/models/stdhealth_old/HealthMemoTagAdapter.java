/*
 * Draws string labels as selectable tags in a TagFlowLayout, holding each tag's state in a char
 * array shared with the caller, where '1' is on. Each tap flips the flag; at positions 1, 10 and
 * 12 it also clears or saves the eye, hand or foot memo through the activity. The layout is then
 * rebuilt so getView recolours all tags. Short labels take a common width worked out from the flow
 * layout after a layout pass and cached in width.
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

import org.json.JSONException;

import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdReplyActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class HealthMemoTagAdapter extends TagAdapter<String> {
    final StdReplyActivity activity;
    final TagFlowLayout layout;
    /**
     * Held by reference, so the caller sees each flip; it must be no shorter than the item list.
     */
    final char[] flags;
    /**
     * 0 means no width measured yet.
     */
    final int[] width = {0};

    public HealthMemoTagAdapter(StdReplyActivity activity, List items, TagFlowLayout layout, char[] flags) {
        super(items);
        this.activity = activity;
        this.layout = layout;
        this.flags = flags;
    }

    @Override
    public void onSelected(int position, View view) {
        super.onSelected(position, view);
        try {
            // Only '1' counts as on; every other value is switched to '1'.
            if (this.flags[position] == '1') {
                this.flags[position] = '0';
                // Clearing position 1, 10 or 12 writes "00" under that memo key; other positions
                // only flip.
                if (position == 1)
                    StdReplyActivity.getMemoJson(this.activity).put("eye_memo", "00");
                else if (position == 10)
                    StdReplyActivity.getMemoJson(this.activity).put("hand_memo", "00");
                else if( position == 12 )
                    StdReplyActivity.getMemoJson(activity).put( "foot_memo", "00");
            }
            else
            {
                this.flags[position] = '1';
                // Setting one of those three positions calls saveMemo with its area name.
                if (position == 1)
                    StdReplyActivity.saveMemo(this.activity, "eye");
                else if (position == 10)
                    StdReplyActivity.saveMemo(this.activity, "hand");
                else if( position == 12 )
                    StdReplyActivity.saveMemo(this.activity, "foot");
            }
        } catch(JSONException e) {
            // The flag has already flipped, and the redraw below still runs.
            e.printStackTrace();
        }
        notifyDataChanged();
    }

    @Override
    public View getView(FlowLayout flowTagLayout, int position, String s) {
        // Inflated with the flow layout as parent for layout params but not attached; the library
        // adds the returned view.
        View view = StdReplyActivity.getInflater(this.activity).inflate(R.layout.item_std_health_tagflow, flowTagLayout, false);
        AlleTextView tv = (AlleTextView) view.findViewById(R.id.text);
        // Labels longer than four characters keep the item layout's own width.
        if(s.length() <= 4)
        {
            // Each short tag drawn before measuring adds a listener of its own.
            if( this.width[0] == 0) {
                ViewTreeObserver vto = this.layout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new WidthListener(this, tv));
            }
            else
                tv.setWidth(width[0]);
        }
        tv.setText(s);
        // '1' draws the filled grey style with white text; anything else the outlined style with
        // black text.
        if( flags[position] == '1'){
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
        final HealthMemoTagAdapter adapter;
        final AlleTextView textView;

        WidthListener( HealthMemoTagAdapter adapter, AlleTextView textView)
        {
            this.adapter = adapter;
            this.textView = textView;
        }
        @Override
        public void onGlobalLayout() {
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // 800 px wide and 5 from pxToDp gives 200 - 30 = 170; a result of 0 keeps the cache
            // unmeasured.
            width[0] = (int)((layout.getWidth() / 4) - DisplayUtils.pxToDp(activity.getResources().getDimension(R.dimen.margin_half), activity) * 6);
            this.textView.setWidth(width[0]);
        }
    }

}
