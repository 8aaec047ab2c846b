/*
 * Draws a row of tabs from JSON descriptions passed as arguments and tracks which one is selected.
 * newInstance stores the JSON strings, selected index and tab type in the arguments. onCreate
 * parses them, and onCreateView inflates the container and calls renderTabs. Each render rebuilds
 * every tab, highlights the selected one and reports it to the host's TabListener, so a click or
 * selectTab re-renders the row and notifies the host again.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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

public class TabFragment extends Fragment {
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private TabListener tabListener;
    private SchoolApp appData;
    private Activity activity;

    private List<JSONObject> items;
    private int selectedIndex;
    private List<Integer> counts = new ArrayList<>();

    private LinearLayout tabLayout;
    private int tabType;

    /**
     * Reads the selection at click time, so a tab's listener compares against the latest index,
     * not the one current when the tab was drawn.
     */
    static int getSelected(TabFragment tabFragment) {
        return tabFragment.selectedIndex;
    }

    public TabFragment() {
    }

    /**
     * paras holds one JSON object string per tab, with the title, icon and icon_select keys that
     * renderTabs reads. type must be 1, the only layout renderTabs draws.
     */
    public static TabFragment newInstance(String[] paras, int selected, int type) {
        TabFragment fragment = new TabFragment();

        Bundle bundle = new Bundle();
        bundle.putStringArray("jsons", paras);
        bundle.putInt("index", selected);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs only after onAttach and onCreateView, since it needs activity, tabLayout and, for the
     * selected tab, tabListener. A selectedIndex outside 0..size-1 highlights no tab and notifies
     * nobody.
     */
    private void renderTabs() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // One params object is shared by every tab, and weight 1 splits the row's spare width
        // evenly between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // Clearing first lets each call rebuild the row from scratch instead of appending to it.
        tabLayout.removeAllViews();

        for (int position = 0; position < items.size(); position++) {

            // Any type other than 1 throws, but only when there is at least one item; an empty
            // list renders nothing for any type.
            switch (tabType) {
                case 1: {
                    LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_tab_item3, null);
                    ImageView iconView = (ImageView) layout.findViewById(com.youth.banner.R.id.icon);
                    AlleTextView titleView = (AlleTextView) layout.findViewById(com.youth.banner.R.id.title);
                    AlleTextView countView = (AlleTextView) layout.findViewById(R.id.count);
                    View barView = (View) layout.findViewById(R.id.barView);

                    // The count badge stays hidden. Its text is filled only when counts has an
                    // entry for this position.
                    countView.setVisibility(View.GONE);

                    JSONObject item = items.get(position) == null ? new JSONObject() : items.get(position);

                    titleView.setText(item.optString("title"));
                    if (position < counts.size()){
                        countView.setText(String.valueOf(counts.get(position)));
                    }

                    if (this.selectedIndex == position) {
                        iconView.setImageResource(item.optInt("icon_select"));
                        titleView.setTextColor(Color.parseColor("#ffa700"));
                        barView.setBackgroundColor(Color.parseColor("#ffa700"));
                        // The host hears about the selected tab on every render, including the
                        // first one from onCreateView, not only on clicks.
                        tabListener.onTabSelect(position);
                    } else {
                        iconView.setImageResource(item.optInt("icon"));
                        titleView.setTextColor(Color.parseColor("#575757"));
                        barView.setBackgroundColor(Color.parseColor("#ffffff"));
                    }

                    final int finalPosition = position;
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the tab already selected does nothing. Any other tab goes
                            // through selectTab, which re-renders the row and notifies the host.
                            if (TabFragment.getSelected(TabFragment.this) != finalPosition) {
                                selectTab(finalPosition);
                            }
                        }
                    });

                    layout.setLayoutParams(params);
                    tabLayout.addView(layout);
                    break;
                }

                default:
                    throw new IllegalStateException("Unexpected value: " + tabType);
            }


        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TabListener, or attaching fails with a RuntimeException, and it
        // is then cast to Activity as well.
        if (context instanceof TabListener) {
            this.tabListener = (TabListener) context;
            this.activity = (Activity) context;
            this.appData = SchoolApp.getInstance();
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.items = new ArrayList<>();
        String[] jsons = this.getArguments() == null ? new String[0] : this.getArguments().getStringArray("jsons");
        if (jsons == null) {
            jsons = new String[0];
        }
        // Strings that fail to parse are skipped, shifting later tabs down. For valid A, bad,
        // valid C there are two tabs, and index 1 means C.
        for (String s : jsons) {
            try {
                JSONObject item = new JSONObject(s);
                this.items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.log(tag, "para = " + this.items);

        // A missing index or type reads as 0. Type 0 makes renderTabs throw when there are tabs.
        this.selectedIndex = this.getArguments().getInt("index");
        this.tabType = this.getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab2, container, false);

        this.tabLayout = (LinearLayout) view.findViewById(R.id.tabLayout);
        this.renderTabs();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.tabListener = null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * An index out of range clears the highlight. The view must exist, because renderTabs writes
     * into tabLayout.
     */
    public void selectTab(int index) {
        this.selectedIndex = index;
        this.renderTabs();
    }

}
