/*
 * Requests the course list once in onCreate with an empty JSON body. On success it rebuilds a
 * vertical LinearLayout of plain text rows, one per course, and each row starts
 * ActTimeListActivity with that course's JSON as the string extra "data". Failures are handed to
 * ApiResultHandler.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ApiCallback;
import app.core.ApiResultHandler;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.net.AuthApi;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The activity courses (校園活動) of the act_register program: the module's course list, one row a
 * course; a row opens the course's sessions (ActTimeListActivity) with its record as "data".
 */
public class ActListActivity extends BaseActivity implements ApiCallback {
    private LinearLayout listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp session = SchoolApp.getInstance();
        session.addActivity(this);
        setContentView(R.layout.models_act_register_act_list);
        listLayout = findViewById(R.id.listLayout);

        NavigationBarFragment nav = NavigationBarFragment.newInstance(this);
        nav.addLeftView(nav.createImageView(R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        nav.setTitle("校園活動");
        // replace rather than add, so the top slot holds one bar even if something was already
        // there.
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, nav).commit();

        new AuthApi(this).postRequestWithParam("getActcls", session.getTargetUrlBase(),
                "oauth_data/service/web-stdchk/actcls/select", new JSONObject(), session.getAuthCode());
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray courses) throws JSONException {
        // Cleared first, so a second reply replaces the rows instead of adding to them; the reply
        // is used whatever apiName it carries.
        listLayout.removeAllViews();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, listLayout, false);
            // The row text is the order, then the name: cls_order 3 and clsname "Art" give "3
            // Art", and a missing cls_order shows as 0.
            row.setText(String.format("%d %s", course.optInt("cls_order"), course.optString("clsname")));
            // course is a new local on each pass of the loop, so each row's lambda sends its own
            // course.
            row.setOnClickListener(v -> startActivity(new Intent(this, ActTimeListActivity.class).putExtra("data", course.toString())));
            listLayout.addView(row);
        }
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        new ApiResultHandler(this).handleError(para);
    }
}
