package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * The announcements of an IPoint activity (extras data, function "announce"), as the server lists
 * them (announce/select): one opens its detail (IpointAnnDetailActivity); a manager of the
 * activity adds one from the top bar (IpointAnnNewActivity).
 */
public class IpointAnnActivity extends BaseActivity implements ApiCallback, ApiCallback4 {
    private JSONObject activityData = new JSONObject();
    private final List<JSONObject> announces = new ArrayList<>();
    private RecyclerView recyclerView;
    private View noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_list_new);
        SchoolApp.getInstance().addActivity(this);
        try {
            activityData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A manager's bar has the add button (icon 1).
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout,
                FragmentFactory.newInstance(activityData.optString("activity_name"), activityData.optBoolean("is_manage") ? 41 : 4)).commit();
        noDataView = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AnnounceAdapter());
    }

    /** Each return here reloads the list, so an added, edited or deleted announcement shows. */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            JSONObject param = new JSONObject();
            param.put("activity_uuid", activityData.optString("uuid"));
            new AuthApi(this).postRequestWithParam("getAnnounce", SchoolApp.getInstance().getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/announce/select", param, SchoolApp.getInstance().getAuthCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String action, String status, JSONObject extra, JSONArray list) {
        announces.clear();
        for (int i = 0; i < list.length(); i++) {
            announces.add(list.optJSONObject(i));
        }
        noDataView.setVisibility(announces.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onFail(String action, String errMsg, JSONObject extra) {
        noDataView.setVisibility(View.VISIBLE);
        new ApiResultHandler(this).handleError(extra);
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /** 新增公告. */
    @Override
    public void onTopBarAction() {
        startActivity(new Intent(this, IpointAnnNewActivity.class).putExtra("data", activityData.toString()));
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    /** An announcement: its title. */
    private class AnnounceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.item_ipoint_reason, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject announce = announces.get(position);
            holder.itemView.findViewById(R.id.card_type).setVisibility(View.GONE);
            ((TextView) holder.itemView.findViewById(R.id.tv_reason)).setText(announce.optString("title"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IpointAnnActivity.this, IpointAnnDetailActivity.class);
                    intent.putExtra("data", activityData.toString());
                    intent.putExtra("object", announce.toString());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return announces.size();
        }
    }
}
