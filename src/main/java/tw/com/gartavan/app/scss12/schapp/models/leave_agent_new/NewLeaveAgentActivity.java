/*
 * Builds a two-row menu and, in the same onCreate, posts the dashboard request. The reply's
 * parameter object is kept as text and handed to the statistics screen when that row is tapped.
 * Both rows work before the reply arrives.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ApiCallback;
import app.core.ApiResultHandler;
import app.core.SchoolApp;
import app.net.AuthApi;
import app.util.DateUtil;
import base.ModuleRowsActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The new staff leave and attendance module's main screen: the sign-in log and the leave
 * statistics, each of which opens the leave form. The module's dashboard (asked for as the
 * homepage's leave card asks for it) gives the statistics their period ("dashBoard").
 */
public class NewLeaveAgentActivity extends ModuleRowsActivity implements ApiCallback {
    /**
     * Empty until getDashboard succeeds, so a tap on the statistics row before then passes an
     * empty dashBoard extra.
     */
    private String dashboard = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRows(getString(R.string.leave_agent_title));
        addRow("出勤紀錄", new Intent(this, NewLeaveAgentSignLog.class));
        // The lambda reads the field when tapped, not when the row is added, so it sees a reply
        // that arrives later.
        addRow("請假統計", v -> startActivity(new Intent(this, NewLeaveAgentStatistics.class).putExtra("dashBoard", dashboard)));
        try {
            JSONObject para = new JSONObject().put("method", "getDashboard").put("date", DateUtil.formatNow(8))
                    .put("staff_attendance", true);
            new AuthApi(this).postRequestWithParam("getDashboard", SchoolApp.getInstance().getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/dashboard/select", para, SchoolApp.getInstance().getAuthCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String callbackName, String apiGroup, JSONObject para, JSONArray result) {
        // Stores the para object, not the result array, as the dashboard text.
        dashboard = para.toString();
    }

    @Override
    public void onFail(String callbackName, String apiGroup, JSONObject result) {
        // On failure the dashboard stays empty, and the statistics row still opens with it.
        new ApiResultHandler(this).handleError(result);
    }
}
