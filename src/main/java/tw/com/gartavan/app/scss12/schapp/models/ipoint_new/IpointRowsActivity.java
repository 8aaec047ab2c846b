/*
 * Base of the IPoint list screens. onCreate reads the activity JSON from the data extra and wires
 * a RecyclerView to the rows list; a subclass then sets its top bar and calls requestRows.
 * onSuccess replaces the rows with the server reply. The rows list is shared by onSuccess and the
 * adapter, so the adapter is notified only after the list is refilled. Subclasses supply bindRow
 * to fill each item_ipoint_reason view; the top bar's back button finishes the screen and its
 * other actions do nothing.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.callback.ApiCallback;
import app.core.ApiCallback4;
import app.core.ApiResultHandler;
import app.core.FragmentFactory;
import app.core.SchoolApp;
import app.net.AuthApi;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * A list of an IPoint activity (extra data: the activity) as the server lists it: one row a
 * record (item_ipoint_reason, filled by bindRow), a no-data text when there are none, and a
 * failed reply shown as the iPoint screens show one.
 */
public abstract class IpointRowsActivity extends BaseActivity implements ApiCallback, ApiCallback4 {
    /**
     * Starts empty, so a missing or unparsable data extra leaves an activity with no fields;
     * requestRows then sends an empty uuid from optString.
     */
    protected JSONObject activityData = new JSONObject();
    /**
     * Replaced in whole by each successful reply, and read by position in the adapter.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    private RecyclerView recyclerView;
    private View noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_list_new);
        SchoolApp.getInstance().addActivity(this);
        try {
            // Any failure here, including a missing extra, is caught by the broad catch and leaves
            // activityData as the empty object.
            activityData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        noDataView = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is set before any request, so it exists by the time onSuccess calls
        // notifyDataSetChanged.
        recyclerView.setAdapter(new RowAdapter());
    }

    /** The top bar: the title, and the FragmentFactory mode of its buttons. */
    protected void showTopBar(String title, int mode) {
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, FragmentFactory.newInstance(title, mode)).commit();
    }

    /** Asks the module's service (path under web-ipoint/service/oauth_data/) for the activity's rows. */
    protected void requestRows(String apiName, String path, JSONObject param) {
        try {
            // Every request carries the activity's uuid. It is added to the caller's param, which
            // is therefore changed in place.
            param.put("activity_uuid", activityData.optString("uuid"));
            new AuthApi(this).postRequestWithParam(apiName, SchoolApp.getInstance().getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/" + path, param, SchoolApp.getInstance().getAuthCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Fills a row's view (item_ipoint_reason) with its record. */
    protected abstract void bindRow(View view, JSONObject row);

    @Override
    public void onSuccess(String action, String status, JSONObject extra, JSONArray list) {
        // A reply replaces the rows rather than appending to them, so repeated requests do not
        // duplicate them.
        rows.clear();
        for (int i = 0; i < list.length(); i++) {
            rows.add(list.optJSONObject(i));
        }
        // The no-data text shows only for an empty reply and is hidden otherwise.
        noDataView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onFail(String action, String errMsg, JSONObject extra) {
        // On failure the earlier rows stay in the list, but the no-data text is shown and
        // ApiResultHandler presents the error.
        noDataView.setVisibility(View.VISIBLE);
        new ApiResultHandler(this).handleError(extra);
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * Left empty because these list screens have no top bar actions.
     */
    @Override
    public void onTopBarAction() {
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; every
            // row uses item_ipoint_reason.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.item_ipoint_reason, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow(holder.itemView, rows.get(position));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
