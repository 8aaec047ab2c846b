/*
 * Resolves the student id, shows a navigation bar and asks the server for the student's leave
 * requests. ApiCallback replies come back through onSuccess and onFail, keyed by the method name
 * passed to AuthApi. "normal" replaces leaveList and refreshes StdAdapter, which binds rows
 * straight from that list. "deleteAbs" shows a toast and reloads, so a cancelled request comes
 * back marked. A failure shows the server message in an alert; getChildId must hold a decimal
 * integer string when no "stdid" extra is given, or parseInt throws.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ApiCallback;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.net.AuthApi;
import app.session.SessionManager;
import app.util.DateUtil;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * One student's attendance (學生出缺席), opened with the extra "stdid" (else the role's child): the
 * student's leave requests, each live one with a button that cancels it after a confirmation
 * (AbsentActionClickListener).
 */
public class AbsentStdMainActivity extends BaseActivity implements ApiCallback {
    /**
     * The class name after its last dot, used as the log tag: "...absent.AbsentStdMainActivity"
     * gives "AbsentStdMainActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private int stdId;
    private final List<JSONObject> leaveList = new ArrayList<>();
    private StdAdapter adapter;
    private AlleTextView noDataText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in SchoolApp's activity list, as ActListActivity also does.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_std_main);
        // Opened without a stdid (the apps grid), the student is the one the role stands for.
        stdId = getIntent().hasExtra("stdid") ? getIntent().getIntExtra("stdid", 0)
                : Integer.parseInt(SessionManager.getInstance(this).getUserInfo().getChildId());

        NavigationBarFragment navigationBar = NavigationBarFragment.newInstance(this);
        navigationBar.addLeftView(navigationBar.createImageView(R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("學生出缺席");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Added when the top slot is empty and replaced otherwise, so a recreated activity, whose
        // manager restores the old bar, ends up with exactly one bar.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        transaction.commit();

        noDataText = findViewById(R.id.nodata);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StdAdapter(this);
        recyclerView.setAdapter(adapter);
        // Loaded only here at creation; later reloads come only from a successful cancel.
        loadLeaveList();
    }

    /** The leave requests of the student. */
    protected void loadLeaveList() {
        try {
            JSONObject jo = new JSONObject();
            // The body's "method" is a server parameter, while the first argument "normal" is the
            // name that onSuccess switches on.
            jo.put("method", "normal");
            jo.put("stdid", stdId);
            new AuthApi(this).postRequestWithParam("normal", SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/select", jo, SchoolApp.getInstance().getAuthCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Cancels (註銷) the leave request with this id, as the leave query of AbsentMainActivity does. */
    protected void cancelLeaveRequest(int id) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("web", "1");
            // The name "deleteAbs" sends the reply to the reload branch of onSuccess; the body
            // carries only the request id and web set to "1".
            new AuthApi(this).postRequestWithParam("deleteAbs", SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/delete", jo, SchoolApp.getInstance().getAuthCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String method, String status, JSONObject extra, JSONArray rows) throws JSONException {
        Logger.log(tag, "ApiName = " + method + " para = " + rows + " extra = " + extra);
        // Any other method name falls through with no effect.
        switch (method) {
            case "normal":
                leaveList.clear();
                for (int i = 0; i < rows.length(); i++) {
                    leaveList.add(rows.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
                // Visible exactly when the reply held zero rows; the list itself stays, just
                // empty.
                noDataText.setVisibility(leaveList.isEmpty() ? View.VISIBLE : View.GONE);
                break;
            case "deleteAbs":
                Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
                loadLeaveList();
                break;
        }
    }

    @Override
    public void onFail(String method, String status, JSONObject response) {
        Logger.log(tag, "ApiName = " + method + " returnCode = " + status + " para = " + response);
        // Falls back to the app's generic error string when the response has no "message".
        String message = response.has("message") ? response.optString("message") : getString(R.string.unkoown_error);
        // Keeps the text after the first colon, as the other absent screens do.
        message = message.substring(message.indexOf(":") + 1);
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /** The student's leave requests: date, type and sign status, and a cancel button on live ones. */
    class StdAdapter extends RecyclerView.Adapter<StdAdapter.LeaveViewHolder> {
        final AbsentStdMainActivity activity;
        private final LayoutInflater inflater;

        StdAdapter(AbsentStdMainActivity activity) {
            this.activity = activity;
            this.inflater = LayoutInflater.from((Context) activity);
        }

        @Override
        public int getItemCount() {
            // Rows are read from the outer leaveList, so the adapter holds no data of its own and
            // needs notifyDataSetChanged after each reload.
            return leaveList.size();
        }

        @Override
        public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LeaveViewHolder(inflater.inflate(R.layout.models_absent_std_main_leave_item, parent, false));
        }

        @Override
        public void onBindViewHolder(LeaveViewHolder holder, int position) {
            JSONObject item = leaveList.get(position);
            // aldate may list several dates joined by "|", and each one goes on its own line:
            // "d1|d2" shows as two lines.
            holder.dateText.setText(item.optString("aldate").replaceAll("\\|", "\n"));
            holder.libText.setText(item.optString("abslibname"));
            holder.applyText.setText(String.format("%s %s %s請假",
                    DateUtil.formatDate(item.optString("con_time"), true, "9"),
                    item.optString("con_pos_name"), item.optString("con_username")));
            // A request counts as cancelled only when del is the string "1". Any other value, a
            // missing one included, keeps the cancel button visible and the status blank.
            boolean cancelled = "1".equals(item.optString("del"));
            holder.statusText.setText(cancelled ? "已註銷" : "");
            holder.cancelBtn.setVisibility(cancelled ? View.GONE : View.VISIBLE);
            // The listener is replaced on every bind, so a recycled holder always acts on the item
            // it now shows, even while its button is hidden.
            holder.cancelBtn.setOnClickListener(new AbsentActionClickListener(this, item));
        }

        class LeaveViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            AlleTextView libText;
            AlleTextView applyText;
            AlleTextView statusText;
            AlleTextView cancelBtn;

            /**
             * The views are looked up once per holder and reused across binds.
             */
            LeaveViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
                libText = itemView.findViewById(R.id.libText);
                applyText = itemView.findViewById(R.id.applyText);
                statusText = itemView.findViewById(R.id.statusText);
                cancelBtn = itemView.findViewById(R.id.cancelBtn);
            }
        }
    }
}
