/*
 * Lists the job postings from one AnnounceApi request and opens either a posting's detail or the
 * substitute lesson history. The reply comes back to onSuccess under the name getAnnounceList.
 * Each row hands its whole posting to SchoolApp.setUserInfo just before it starts the detail
 * screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.UploadResultHandler;
import app.core.ApiResultHandler;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.net.AnnounceApi;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The education job list (教育104): the postings (the announcements' temopn table), a row
 * opening the posting (handed over in SchoolApp.setUserInfo), and 歷史代課 opening the
 * substitute lessons, which a notification's "show_reqmemo" opens at once.
 */
public class EduHRListActivity extends BaseActivity implements UploadResultHandler {
    private LinearLayout listLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_eduhr_list);

        NavigationBarFragment bar = NavigationBarFragment.newInstance(this);
        bar.addLeftView(bar.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        bar.setTitle("教育104");
        // The right button and the notification path both go through openHistory, so both open the
        // same screen.
        bar.addRightView(bar.createTextView("歷史代課", null, Color.WHITE, v -> openHistory()));
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, bar).commit();

        listLayout = (LinearLayout) findViewById(R.id.listLayout);
        SchoolApp app = SchoolApp.getInstance();
        // The request sends an empty body. The rows appear only when the reply arrives.
        new AnnounceApi(this).loadAnnounceList(app.getTargetUrlBase(), new JSONObject(), app.getAuthCode());
        // With show_reqmemo true, the history starts at once on top of this list while the list
        // still loads behind it, so backing out of the history lands on the list.
        if (getIntent().getBooleanExtra("show_reqmemo", false)) {
            openHistory();
        }
    }

    private void openHistory() {
        startActivity(new Intent(this, EduHRHistoryListActivity.class));
    }

    @Override
    public void onSuccess(JSONArray item, String from, JSONObject result) throws JSONException {
        if (!"getAnnounceList".equals(from)) return;
        // Cleared before filling, so a repeated reply does not double the rows.
        listLayout.removeAllViews();
        for (int i = 0; i < item.length(); i++) {
            JSONObject posting = item.getJSONObject(i);
            TextView row = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, listLayout, false);
            row.setText(posting.optString("opn_title"));
            row.setOnClickListener(v -> {
                // The posting is stored at click time, not when the rows are built, so the shared
                // slot holds the posting tapped last.
                SchoolApp.getInstance().setUserInfo(posting);
                startActivity(new Intent(this, EduHRDetailActivity.class));
            });
            listLayout.addView(row);
        }
    }

    @Override
    public void onFailure(JSONObject item, String failFrom) {
        new ApiResultHandler(this).handleError(item);
    }
}
