/*
 * Shows a horizontal tab bar whose state lives in the fragment arguments: newInstance stores the
 * JSON strings, start index, visible count and text size, and onCreate parses them into items and
 * fields. onCreateView inflates the container and draws it with renderTabs. That method rebuilds
 * every tab view from items and selectedIndex, so selectTab and setItems only change that state,
 * write it back into the arguments, and redraw. Before onCreateView the container is null, so
 * those calls change only state and the first draw uses it.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * A row of tabs with an optional icon and count badge, built from JSON items passed as strings.
 * Each item has a label ("name", or "tagName"), icons as "icon"/"icon_select" or
 * "unselectedIcon"/"selectedIcon", and a count in "unread_count", "count" or
 * "needAddDocumentCount"; a count above 0 shows a badge.
 * <p>
 * A tap on another tab selects it and calls switchTab on the listener when it is a
 * SwitchTabListener, otherwise onTabSelect when it is a TabListener. The listener is the parent
 * fragment when there is one, otherwise the host activity. Creating the bar, selectTab and the
 * item setters call no listener.
 */
public class SwitchTabFragment extends Fragment {
    /**
     * Keys into the arguments bundle; onCreate reads them and selectTab and setItems write under
     * the same keys, so a re-created fragment restores the latest state.
     */
    private static final String ARG_ITEMS = "items";
    private static final String ARG_INDEX = "index";
    private static final String ARG_VISIBLE = "visible";
    private static final String ARG_TEXT_SIZE = "text_size";

    /**
     * Simple class name used as the log tag; if there is no dot, lastIndexOf gives -1 and the
     * whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Both listeners may be set when the host implements both interfaces, but a tap then only
     * calls switchTab.
     */
    private SwitchTabListener switchTabListener;
    private TabListener tabListener;
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Not range-checked; an index outside the items highlights no tab, and every tap then counts
     * as a change.
     */
    private int selectedIndex;
    /**
     * How many tabs fit across the screen; more tabs scroll. 0 lets the tabs share the width.
     */
    private int visibleCount;
    /**
     * Label size in sp; 0 keeps the layout's size.
     */
    private int textSize;
    private LinearLayout tabContainer;

    /**
     * Fragments are re-created through the public no-argument constructor, so state must come from
     * the arguments via newInstance.
     */
    public SwitchTabFragment() {
    }

    public static SwitchTabFragment newInstance(String[] items, int selected, int visibleCount) {
        // A text size of 0 keeps the layout's label size.
        return newInstance(items, selected, visibleCount, 0);
    }

    public static SwitchTabFragment newInstance(String[] items, int selected, int visibleCount, int textSize) {
        SwitchTabFragment fragment = new SwitchTabFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray(ARG_ITEMS, items);
        bundle.putInt(ARG_INDEX, selected);
        bundle.putInt(ARG_VISIBLE, visibleCount);
        bundle.putInt(ARG_TEXT_SIZE, textSize);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so a nested bar reports to it even when the
        // activity also implements a listener.
        Object host = getParentFragment() != null ? getParentFragment() : context;
        this.switchTabListener = host instanceof SwitchTabListener ? (SwitchTabListener) host : null;
        this.tabListener = host instanceof TabListener ? (TabListener) host : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the bar has no tabs, and index, visible count and text size all read
        // as 0.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String[] jsons = args.getStringArray(ARG_ITEMS);
        this.items = new ArrayList<>();
        if (jsons != null) {
            for (String s : jsons) {
                // A string that is not valid JSON still takes its place, as an empty tab, so the
                // positions keep matching the caller's list.
                JSONObject item = new JSONObject();
                try {
                    item = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.items.add(item);
            }
        }
        this.selectedIndex = args.getInt(ARG_INDEX);
        this.visibleCount = args.getInt(ARG_VISIBLE);
        this.textSize = args.getInt(ARG_TEXT_SIZE);
        Logger.log(tag, "items = " + this.items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch_tab, container, false);
        this.tabContainer = (LinearLayout) view.findViewById(R.id.switch_tab_container);
        // The first draw happens here because renderTabs returns early while tabContainer is null.
        renderTabs();
        return view;
    }

    /**
     * Returns the value of the first key present, even if it is 0 or not a number:
     * {"unread_count":0,"count":5} gives 0. Returns 0 when no key is present.
     */
    private static int firstInt(JSONObject item, String... keys) {
        for (String key : keys) {
            if (item.has(key)) {
                return item.optInt(key);
            }
        }
        return 0;
    }

    private void renderTabs() {
        if (tabContainer == null) {
            return;
        }
        // Every render starts from an empty container, so repeated calls never duplicate tabs.
        tabContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(tabContainer.getContext());
        // Screen width split evenly, with the remainder dropped: 1080 px and 4 visible gives 270
        // px per tab, so 6 tabs span 1620 px.
        int width = visibleCount > 0 ? tabContainer.getResources().getDisplayMetrics().widthPixels / visibleCount : 0;

        for (int position = 0; position < items.size(); position++) {
            JSONObject item = items.get(position);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_switch_tab, tabContainer, false);
            ImageView iconView = (ImageView) layout.findViewById(R.id.switch_tab_icon);
            AlleTextView titleView = (AlleTextView) layout.findViewById(R.id.switch_tab_text);
            AlleTextView badgeView = (AlleTextView) layout.findViewById(R.id.switch_tab_badge);

            boolean selected = position == selectedIndex;
            // Falls back to "tagName"; with neither key, optString gives an empty label.
            titleView.setText(item.has("name") ? item.optString("name") : item.optString("tagName"));
            titleView.setTextColor(tabContainer.getResources().getColor(selected ? R.color.tab_selected : R.color.tab_unselected, null));
            if (textSize > 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
            layout.setBackgroundResource(selected ? R.color.switch_tab_selected_bg : R.color.switch_tab_bg);

            // The value is used as a drawable resource id; 0 hides the icon view.
            int icon = selected ? firstInt(item, "icon_select", "selectedIcon") : firstInt(item, "icon", "unselectedIcon");
            if (icon != 0) {
                iconView.setImageResource(icon);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }

            int count = firstInt(item, "unread_count", "count", "needAddDocumentCount");
            if (count > 0) {
                badgeView.setText(String.valueOf(count));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }

            // A width of 0 with weight 1 makes all tabs share the container width equally.
            LinearLayout.LayoutParams params = width > 0
                    ? new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            layout.setLayoutParams(params);

            // A final copy of the loop index for the anonymous listener to capture.
            final int finalPosition = position;
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing.
                    if (finalPosition == selectedIndex) {
                        return;
                    }
                    // Redraws first, so this tapped view is replaced during its own click, and
                    // only then tells the listener.
                    selectTab(finalPosition);
                    if (switchTabListener != null) {
                        switchTabListener.switchTab(finalPosition);
                    } else if (tabListener != null) {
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
        this.selectedIndex = index;
        if (getArguments() != null) {
            // Keeps the arguments in step so onCreate restores this selection after re-creation.
            getArguments().putInt(ARG_INDEX, index);
        }
        renderTabs();
    }

    /**
     * Replaces the items, e.g. with new counts, and keeps the selected position.
     */
    public void setItems(List<JSONObject> items) {
        // Copies the list so later changes to the caller's list do not reach the bar; the
        // JSONObjects themselves are shared. Null gives an empty bar.
        this.items = items == null ? new ArrayList<JSONObject>() : new ArrayList<>(items);
        // Kept in the arguments too, so an onCreate still to come or a re-created fragment uses
        // the new items.
        String[] jsons = new String[this.items.size()];
        for (int i = 0; i < this.items.size(); i++) {
            // Serialised to strings, which onCreate parses back into JSONObjects.
            jsons[i] = this.items.get(i).toString();
        }
        if (getArguments() != null) {
            getArguments().putStringArray(ARG_ITEMS, jsons);
        }
        renderTabs();
    }

    /**
     * Same as setItems.
     */
    public void setData(List<JSONObject> items) {
        setItems(items);
    }

    /**
     * Same as setItems.
     */
    public void updateItems(List<JSONObject> items) {
        setItems(items);
    }
}
