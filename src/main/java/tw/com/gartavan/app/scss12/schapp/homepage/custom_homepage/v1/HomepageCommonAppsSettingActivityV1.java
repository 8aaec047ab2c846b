/*
 * Shows every program from SchoolApp as a multiple-choice list, checks those whose prog_name_en is
 * in the saved preference, and on confirm writes the checked ids back. progIds and the adapter's
 * names are filled in the same loop, so list position i and progIds index i always name the same
 * program. Both the restore loop and the save loop rely on this.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.SchoolApp;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Picks the homepage's common apps. The choice is kept as the prog_name_en of each checked app,
 * joined by commas in list order, in the "CommonData" preferences under "CommonApps_prog_name_en",
 * where AppsFragment reads it back; saving returns RESULT_OK, cancelling returns nothing.
 */
public class HomepageCommonAppsSettingActivityV1 extends BaseActivity {
    final String prefName = "CommonData";
    final String commonAppsKey = "CommonApps_prog_name_en";

    private final List<String> progIds = new ArrayList<>();
    private ListView appsListView;

    /**
     * Walks the rows in list order, not in the order they were checked. With rows x, y, z and x
     * and z checked, the stored value is "x,z"; with none checked it is an empty string. apply
     * writes in the background, so finish does not wait for the write.
     */
    private void saveCommonApps() {
        StringBuilder selected = new StringBuilder();
        for (int i = 0; i < progIds.size(); i++) {
            if (appsListView.isItemChecked(i)) {
                if (selected.length() > 0) selected.append(",");
                selected.append(progIds.get(i));
            }
        }

        SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs.edit().putString(commonAppsKey, selected.toString()).apply();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_common_apps_setting_v1);

        appsListView = findViewById(R.id.appsListView);
        AlleTextView cancelBtn = findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = findViewById(R.id.confirmBtn);

        // The same program list the apps grid shows.
        JSONArray programs = SchoolApp.getInstance().getPrograms();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.optJSONObject(i);
            progIds.add(program.optString("prog_name_en"));
            names.add(program.optString("prog_name"));
        }

        appsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        appsListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        // The apps saved before start checked.
        SharedPreferences prefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // The stored string is split on commas, and a program is checked only when its
        // prog_name_en equals one piece exactly, so a stored "ab" does not check a program whose
        // id is "a".
        List<String> saved = Arrays.asList(prefs.getString(commonAppsKey, "").split(","));
        for (int i = 0; i < progIds.size(); i++) {
            appsListView.setItemChecked(i, saved.contains(progIds.get(i)));
        }

        cancelBtn.setOnClickListener(view -> finish());
        confirmBtn.setOnClickListener(view -> saveCommonApps());
    }
}
