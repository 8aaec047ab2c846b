/*
 * Shows one footer tab per title of R.array.c_lesson_titles and marks the tab at the stored index.
 * That index lives in the fragment's arguments, so it survives re-creation, while the listener and
 * SchoolApp come back through onAttach. A tap on another tab stores its index, rebuilds all tabs
 * to move the mark, then reports the index to the TabListener.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The footer of the study-course module: one tab per view of the module (the titles of
 * R.array.c_lesson_titles), the current view ("types") marked. A tap on another tab goes to the
 * host's TabListener.onTabSelect with its index; taps that come too fast are dropped.
 */
public class FunctionTabFragment extends Fragment {
    private static final String ARG_INDEX = "index";

    private TabListener tabListener;
    private SchoolApp app;
    private LinearLayout tabContainer;

    public FunctionTabFragment() {
        // Every instance starts with an empty arguments Bundle, so requireArguments never throws
        // and getInt gives 0, the first tab, when no index was put.
        setArguments(new Bundle());
    }

    public FunctionTabFragment(Context host, int selected, SchoolApp app) {
        this();
        requireArguments().putInt(ARG_INDEX, selected);
        this.tabListener = host instanceof TabListener ? (TabListener) host : null;
        this.app = app;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A footer re-created by the system has no host or app from the constructor.
        if (tabListener == null && context instanceof TabListener) {
            tabListener = (TabListener) context;
        }
        if (app == null) {
            app = SchoolApp.getInstance();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_function_tab, container, false);
        tabContainer = (LinearLayout) view.findViewById(R.id.function_tab_container);
        renderTabs();
        return view;
    }

    private void renderTabs() {
        // Rebuilding from scratch drops the old tabs and their click listeners before new ones are
        // made.
        tabContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(tabContainer.getContext());
        String[] titles = getResources().getStringArray(R.array.c_lesson_titles);
        int selected = requireArguments().getInt(ARG_INDEX);
        for (int position = 0; position < titles.length; position++) {
            AlleTextView tab = (AlleTextView) inflater.inflate(R.layout.item_function_tab, tabContainer, false);
            tab.setText(titles[position]);
            tab.setSelected(position == selected);
            final int index = position;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read from the arguments at tap time, since a tap replaces it.
                    // Because of the short-circuit, a tap on the current tab never reaches
                    // isRapidClick, so it does not start the rapid-tap window.
                    if (index == requireArguments().getInt(ARG_INDEX) || app.isRapidClick()) {
                        return;
                    }
                    requireArguments().putInt(ARG_INDEX, index);
                    // The rebuild runs before the listener, so the footer is already marked when
                    // the listener runs.
                    renderTabs();
                    if (tabListener != null) {
                        tabListener.onTabSelect(index);
                    }
                }
            });
            tabContainer.addView(tab);
        }
    }
}
