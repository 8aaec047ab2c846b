/*
 * Builds a horizontal bar of tabs from a JSON array whose objects hold a "tagName". The array,
 * selected index and visible count travel as fragment arguments, the array as its JSON text, and
 * are read back in onCreate; selectTab and resetState write their changes back into the arguments
 * so a re-created bar shows the same state. Every change rebuilds all tabs through renderTabs,
 * which does nothing until onCreateView has made the container. Tab width comes from setTabHeight,
 * else from the screen width split by the visible count, else the tabs share the row.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * A row of text tabs built from JSON items that each hold a "tagName". The selected tab is
 * underlined. A tap on another tab selects it and calls onTabSelect on the parent fragment when it
 * is a TabListener, otherwise on the host activity when it is one. Creating the bar or calling
 * selectTab calls no listener.
 */
public class ModelTabFragment extends Fragment {
    private static final String ARG_TAGS = "tags";
    private static final String ARG_INDEX = "index";
    private static final String ARG_VISIBLE = "visible";

    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private TabListener tabListener;
    private JSONArray tags = new JSONArray();
    private int selectedIndex;
    /**
     * How many tabs fit across the screen; 0 lets the tabs share the width.
     */
    private int visibleCount;
    /**
     * Width of each tab in pixels set through setTabHeight; 0 when not set.
     */
    private int tabSize;
    private LinearLayout tabContainer;

    public ModelTabFragment() {
    }

    public static ModelTabFragment newInstance(JSONArray tags, int selected) {
        return newInstance(tags, selected, 0);
    }

    public static ModelTabFragment newInstance(JSONArray tags, int selected, int visibleCount) {
        ModelTabFragment fragment = new ModelTabFragment();
        Bundle bundle = new Bundle();
        // A null array is stored as an empty one; the array travels as its JSON text, which
        // onCreate parses back.
        bundle.putString(ARG_TAGS, tags == null ? "[]" : tags.toString());
        bundle.putInt(ARG_INDEX, selected);
        bundle.putInt(ARG_VISIBLE, visibleCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment that listens takes priority over the activity, so a bar nested in a
        // fragment reports to that fragment.
        Fragment parent = getParentFragment();
        if (parent instanceof TabListener) {
            this.tabListener = (TabListener) parent;
        } else if (context instanceof TabListener) {
            this.tabListener = (TabListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        try {
            this.tags = new JSONArray(args.getString(ARG_TAGS, "[]"));
        } catch (JSONException e) {
            // Unparsable text leaves tags as the empty array it started with, so the bar shows no
            // tabs.
            e.printStackTrace();
        }
        // A missing key gives 0 for both values: the first tab selected and no visible count.
        this.selectedIndex = args.getInt(ARG_INDEX);
        this.visibleCount = args.getInt(ARG_VISIBLE);
        Logger.log(tag, "tags = " + this.tags);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_model_tab, container, false);
        this.tabContainer = (LinearLayout) view.findViewById(R.id.model_tab_container);
        renderTabs();
        return view;
    }

    private void renderTabs() {
        // selectTab, setTabHeight and resetState may run before the view exists; they only store
        // their values, and onCreateView draws them later.
        if (tabContainer == null) {
            return;
        }
        tabContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(tabContainer.getContext());
        int width = tabSize;
        // Example: with no tab size, a 1080-pixel-wide screen and a visible count of 4, each tab
        // is 270 pixels wide; integer division drops any remainder.
        if (width == 0 && visibleCount > 0) {
            width = tabContainer.getResources().getDisplayMetrics().widthPixels / visibleCount;
        }

        for (int position = 0; position < tags.length(); position++) {
            // A missing or non-object item becomes a tab with an empty label rather than stopping
            // the loop.
            JSONObject item = tags.optJSONObject(position) == null ? new JSONObject() : tags.optJSONObject(position);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_model_tab, tabContainer, false);
            AlleTextView titleView = (AlleTextView) layout.findViewById(R.id.model_tab_text);
            View indicator = layout.findViewById(R.id.model_tab_indicator);

            titleView.setText(item.optString("tagName"));
            // Only the tab at selectedIndex is highlighted; an index outside the range leaves
            // every tab unselected.
            boolean selected = position == selectedIndex;
            titleView.setTextColor(tabContainer.getResources().getColor(selected ? R.color.tab_selected : R.color.tab_unselected, null));
            indicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

            // A width of 0 with weight 1 shares the row equally.
            LinearLayout.LayoutParams params = width > 0
                    ? new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            layout.setLayoutParams(params);

            final int finalPosition = position;
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing.
                    if (finalPosition == selectedIndex) {
                        return;
                    }
                    // The bar is redrawn before the listener runs, so getSelectedIndex already
                    // returns the new tab inside onTabSelect.
                    selectTab(finalPosition);
                    if (tabListener != null) {
                        tabListener.onTabSelect(finalPosition);
                    }
                }
            });
            tabContainer.addView(layout);
        }
    }

    /**
     * Moves the highlight only; the caller runs its own tab change.
     */
    public void selectTab(int index) {
        // Also stored in the arguments, so a re-created bar opens on this tab.
        this.selectedIndex = index;
        if (getArguments() != null) {
            getArguments().putInt(ARG_INDEX, index);
        }
        renderTabs();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Sets the room each tab takes along the bar, in pixels (the caller works it out from the
     * screen width).
     */
    public void setTabHeight(int size) {
        // A positive size overrides the width from the visible count; 0 goes back to it.
        this.tabSize = size;
        renderTabs();
    }

    /**
     * Replaces the label of one tab, e.g. to show an unread count.
     */
    public void resetState(int index, String text) {
        // An index outside the array, or an item that is not an object, changes nothing.
        JSONObject item = tags.optJSONObject(index);
        if (item == null) {
            return;
        }
        try {
            // The item is changed in place inside tags, then the whole array is written back as
            // text so re-creation keeps the new label.
            item.put("tagName", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (getArguments() != null) {
            getArguments().putString(ARG_TAGS, tags.toString());
        }
        renderTabs();
    }
}
