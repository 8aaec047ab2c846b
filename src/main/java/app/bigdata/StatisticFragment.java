/*
 * setGroups, setBigData and filter may arrive before or after the view exists. Each stores its
 * value and calls showRows. showRows returns early until onViewCreated has made the adapter, and
 * onViewCreated then calls it once to show whatever was stored. Every call rebuilds a flat list of
 * text rows: groups first, then each statistic in the order it first arrived. Rows are filtered by
 * the current query and the new list replaces the adapter's.
 */
package app.bigdata;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The homepage's "統計" tab. The homepage hands it the statistic groups (getBigdataGroup) and the
 * rows of each statistic (getBigdata_*), and the text typed into its search (filter). It lists the
 * groups, then the rows of each statistic, keeping only the rows that contain the search text.
 */
public class StatisticFragment extends Fragment {
    private JSONArray groups = new JSONArray();
    /**
     * Insertion order decides the display order; putting an apiName again replaces its rows but
     * keeps its original place.
     */
    private final Map<String, JSONArray> bigData = new LinkedHashMap<>();
    /**
     * An empty query keeps every row.
     */
    private String query = "";

    private AlleTextView noDataText;
    private RowAdapter adapter;

    public static StatisticFragment newInstance() {
        return new StatisticFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noDataText = (AlleTextView) view.findViewById(R.id.nodata);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.statisticRecyclerView);
        adapter = new RowAdapter(view.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);
        showRows();
    }

    public void setGroups(JSONArray groups) {
        // A null array becomes an empty one so addRows can always loop over it.
        this.groups = groups == null ? new JSONArray() : groups;
        showRows();
    }

    /** The rows of one statistic, under the name it came back with. */
    public void setBigData(String apiName, JSONArray rows) {
        bigData.put(apiName, rows == null ? new JSONArray() : rows);
        showRows();
    }

    public void filter(String query) {
        this.query = query == null ? "" : query;
        showRows();
    }

    private void showRows() {
        // Before onViewCreated both adapter and noDataText are null, so nothing is drawn yet, but
        // the stored values are not lost.
        if (adapter == null) return;
        List<String> rows = new ArrayList<>();
        addRows(rows, groups);
        for (JSONArray data : bigData.values()) addRows(rows, data);
        adapter.setRows(rows);
        // The no-data text also shows when rows exist but the query filters every one of them out.
        noDataText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Each row is shown as its values in order; a row without the search text is left out. */
    private void addRows(List<String> rows, JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            // Entries that are not objects, such as strings or numbers, are shown through
            // String.valueOf.
            Object value = data.opt(i);
            String text;
            if (value instanceof JSONObject) {
                StringBuilder sb = new StringBuilder();
                JSONObject row = (JSONObject) value;
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    // Values are joined by two spaces in the order keys() yields them, e.g.
                    // {"name":"A","count":3} gives "A  3".
                    if (sb.length() > 0) sb.append("  ");
                    sb.append(row.optString(keys.next()));
                }
                text = sb.toString();
            } else {
                text = String.valueOf(value);
            }
            // contains is case-sensitive and searches the joined text, so the query "3" keeps "A
            // 3".
            if (query.isEmpty() || text.contains(query)) rows.add(text);
        }
    }

    private static class RowAdapter extends RecyclerView.Adapter<RowAdapter.ViewHolder> {
        private final LayoutInflater inflater;
        private List<String> rows = new ArrayList<>();

        RowAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setRows(List<String> rows) {
            // The list is kept as given; showRows builds a fresh one on each call, so no list is
            // shared between calls.
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.item_statistic_row, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.text.setText(rows.get(position));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final AlleTextView text;

            ViewHolder(View itemView) {
                super(itemView);
                text = (AlleTextView) itemView.findViewById(R.id.statisticRowText);
            }
        }
    }
}
