package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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
 * The reasons of an IPoint activity (extras data, function "give" or "reason"), as the server
 * lists them (reason/select); for "give" a reason opens 給點 (IpointGiveActivity) with it.
 */
public class IpointReasonActivity extends BaseActivity implements ApiCallback, ApiCallback4 {
    private JSONObject activityData = new JSONObject();
    private final List<JSONObject> reasons = new ArrayList<>();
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
        getSupportFragmentManager().beginTransaction()
                .add(R.id.modeltopLayout, FragmentFactory.newInstance(getString(isGive() ? R.string.ipoint_give : R.string.ipoint_reason_search), 4)).commit();
        noDataView = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ReasonAdapter());
        requestReasons();
    }

    private boolean isGive() {
        return "give".equals(getIntent().getStringExtra("function"));
    }

    private void requestReasons() {
        try {
            JSONObject param = new JSONObject();
            param.put("method", "getReason");
            param.put("activity_uuid", activityData.optString("uuid"));
            new AuthApi(this).postRequestWithParam("getReason", SchoolApp.getInstance().getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/reason/select", param, SchoolApp.getInstance().getAuthCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String action, String status, JSONObject extra, JSONArray list) {
        reasons.clear();
        for (int i = 0; i < list.length(); i++) {
            reasons.add(list.optJSONObject(i));
        }
        noDataView.setVisibility(reasons.isEmpty() ? View.VISIBLE : View.GONE);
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

    @Override
    public void onTopBarAction() {
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    /** A reason: its type tag in the type's colour, the reason and its points. */
    private class ReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.item_ipoint_reason, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject reason = reasons.get(position);
            String typeId = reason.optString("type_id");
            CardView typeCard = holder.itemView.findViewById(R.id.card_type);
            typeCard.setVisibility(typeId.isEmpty() ? View.GONE : View.VISIBLE);
            typeCard.setCardBackgroundColor(Color.parseColor(IpointHelper.getReasonTypeColor(typeId)));
            ((TextView) holder.itemView.findViewById(R.id.tv_type)).setText(IpointHelper.reasonTypeNames.get(typeId));
            ((TextView) holder.itemView.findViewById(R.id.tv_reason)).setText(String.format("%s (%s點)",
                    reason.optString("reason"), reason.optString("point")));
            if (isGive()) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IpointReasonActivity.this, IpointGiveActivity.class);
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("reason", reason.toString());
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return reasons.size();
        }
    }
}
