/*
 * Lists the school's air-conditioner groups as one tappable row each, showing the group's name,
 * built from the dashboard reply cached in WidgetCache. Tapping a row stores that group's JSON in
 * SchoolApp and then opens EmsGroupListActivity with isgroup set to true. The rows come from the
 * cache on each create, so what shows is whatever the dashboard loaded last.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;
import widget.WidgetCache;

/**
 * The air-conditioner groups of the school, as the energy dashboard last loaded them (the
 * ems_group reply in WidgetCache), opened from the dashboard. A group opens its rooms in
 * EmsGroupListActivity (group mode), handed over in SchoolApp.setUserInfo.
 */
public class EmsGroupMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_ems_group_main);
        NavigationBarFragment topBar = NavigationBarFragment.newInstance(this);
        // The back chevron only finishes this screen.
        topBar.addLeftView(topBar.createImageView(R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        topBar.setTitle("冷氣群組");
        // setContentView must run first so that the modeltopLayout container exists when the bar
        // is added.
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, topBar).commit();

        LinearLayout groupLayout = findViewById(R.id.groupLayout);
        // An empty array adds no rows, which leaves only the top bar.
        JSONArray groups = WidgetCache.getInstance().getEmsGroups();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            // The item layout's root must be an AlleTextView or this cast fails. It is inflated
            // with attachToRoot false so that it gets groupLayout's layout params and is then
            // added explicitly.
            AlleTextView row = (AlleTextView) LayoutInflater.from(this).inflate(R.layout.models_ems_group_main_item, groupLayout, false);
            row.setText(group.optString("name"));
            row.setOnClickListener((View v) -> {
                // Each lambda captures its own group, so every row hands over the group it shows.
                // The store must happen before the start so that the next screen finds it.
                SchoolApp.getInstance().setUserInfo(group);
                startActivity(new Intent(this, EmsGroupListActivity.class).putExtra("isgroup", true));
            });
            groupLayout.addView(row);
        }
    }
}
