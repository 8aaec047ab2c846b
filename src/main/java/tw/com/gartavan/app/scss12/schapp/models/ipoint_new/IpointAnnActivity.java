/*
 * Announcement list of one IPoint activity, built on IpointRowsActivity: the base class fetches
 * the rows and calls bindRow once per announcement. The list is requested again on every onResume,
 * not once in onCreate. activityData, held by the base class, supplies the title, the manager flag
 * and the data passed to every screen opened from here.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The announcements of an IPoint activity (extras data, function "announce"), as the server lists
 * them (announce/select): one opens its detail (IpointAnnDetailActivity); a manager of the
 * activity adds one from the top bar (IpointAnnNewActivity).
 */
public class IpointAnnActivity extends IpointRowsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A manager's bar has the add button (icon 1).
        showTopBar(activityData.optString("activity_name"), activityData.optBoolean("is_manage") ? 41 : 4);
    }

    /** Each return here reloads the list, so an added, edited or deleted announcement shows. */
    @Override
    protected void onResume() {
        super.onResume();
        // Sent with an empty body. The first load also comes from here, since onResume follows
        // onCreate.
        requestRows("getAnnounce", "announce/select", new JSONObject());
    }

    /** 新增公告. */
    @Override
    public void onTopBarAction() {
        // The whole activity JSON is passed as a string extra, the same way the detail screen
        // receives it.
        startActivity(new Intent(this, IpointAnnNewActivity.class).putExtra("data", activityData.toString()));
    }

    /** An announcement: its title. */
    @Override
    protected void bindRow(View view, final JSONObject announce) {
        // The row layout's type chip is hidden, and its reason text view is reused to hold the
        // title.
        view.findViewById(R.id.card_type).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tv_reason)).setText(announce.optString("title"));
        // announce is final and captured per row, so each click opens its own announcement; both
        // extras are JSON strings.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IpointAnnActivity.this, IpointAnnDetailActivity.class);
                intent.putExtra("data", activityData.toString());
                intent.putExtra("object", announce.toString());
                startActivity(intent);
            }
        });
    }
}
