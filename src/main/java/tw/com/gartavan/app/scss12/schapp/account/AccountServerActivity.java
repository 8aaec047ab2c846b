/*
 * Lists schools for the user to pick. onCreate asks CommonApi for the list, and the answer arrives
 * in onSuccess and fills schools. filterSchools rebuilds shownSchools from that list for the
 * current search text, and SchoolAdapter draws shownSchools. Tapping a row runs openLogin, which
 * may move SchoolApp to the school's own server before opening the login screen. A failed request
 * shows its message in a dialog and leaves the list as it was.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import java.util.ArrayList;
import java.util.List;

import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.SchoolApp;
import app.net.CommonApi;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The first screen of a new user (or a tourist): picks the school. The list comes from the
 * scss-server (client_list), one entry per school: {city, country, name, schno, country_id}, and
 * where the school has its own server, the same keys as a server-test entry (targetURLBase,
 * fixedTargetURLBase, AlleTargetURLBase, clientID, clientSecret). Tapping a school sets those URLs
 * and opens AccountLoginActivity with fromServer=true and the entry as schObj; its change-school
 * button comes back here.
 */
public class AccountServerActivity extends BaseActivity implements UploadResultHandler {

    /**
     * The simple class name, AccountServerActivity, used as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private EditText searchEdit;
    private RecyclerView recyclerView;
    private AlleTextView noDataText;

    /**
     * Every school from the last answer, replaced as a whole. shownSchools is the filtered subset
     * the adapter reads, so it must be rebuilt and the adapter notified together.
     */
    private final List<JSONObject> schools = new ArrayList<>();
    private final List<JSONObject> shownSchools = new ArrayList<>();
    private SchoolAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_server);
        SchoolApp.getInstance().addActivity(this);

        searchEdit = findViewById(R.id.searchEdit);
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.noDataText);

        adapter = new SchoolAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit; leading and trailing spaces are ignored.
                filterSchools(s.toString().trim());
            }
        });

        requestSchoolList();
    }

    private void requestSchoolList() {
        try {
            JSONObject para = new JSONObject();
            para.put("appid", SchoolApp.getInstance().getAppId());
            // Asks the fixed server URL for the list, sending only the app id. The answer comes
            // back through this activity's UploadResultHandler methods.
            new CommonApi(this).loadSchoolList(SchoolApp.getInstance().getFixedTargetUrl(), para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** An empty query shows every school; otherwise those whose county, city or name contains it. */
    private void filterSchools(String query) {
        shownSchools.clear();
        for (JSONObject school : schools) {
            // County and city are joined as on the row, so a query may span both: country "AB"
            // with city "CD" matches "BC". The match is case-sensitive.
            String place = school.optString("country") + school.optString("city");
            if (query.isEmpty() || place.contains(query) || school.optString("name").contains(query)) {
                shownSchools.add(school);
            }
        }
        // The no-data text shows when nothing matches and is hidden otherwise.
        noDataText.setVisibility(shownSchools.isEmpty() ? View.VISIBLE : View.GONE);
        // The whole list is refreshed, since any school may have come or gone.
        adapter.notifyDataSetChanged();
    }

    /**
     * A school with a server of its own moves the app there, as a server-test switch does: a blank
     * fixed or Alle URL falls back to targetURLBase. A school without one keeps the URLs the
     * initial data set.
     */
    private void openLogin(JSONObject school) {
        String targetUrl = school.optString("targetURLBase");
        // isBlank is also true for a missing key, since optString gives an empty string then.
        if (!StringUtil.isBlank(targetUrl)) {
            SchoolApp.getInstance().setTargetUrlBase(targetUrl);
            // If only targetURLBase is set, all three URLs become that one.
            SchoolApp.getInstance().setFixedTargetUrl(StringUtil.isBlank(school.optString("fixedTargetURLBase")) ? targetUrl : school.optString("fixedTargetURLBase"));
            SchoolApp.getInstance().setAllTargetUrl(StringUtil.isBlank(school.optString("AlleTargetURLBase")) ? targetUrl : school.optString("AlleTargetURLBase"));
            // The client id and secret are taken as given, empty when absent.
            SchoolApp.getInstance().setClientId(school.optString("clientID"));
            SchoolApp.getInstance().setClientSecret(school.optString("clientSecret"));
        }

        Intent intent = new Intent(this, AccountLoginActivity.class);
        intent.putExtra("fromServer", true);
        // Passed as JSON text, since a JSONObject cannot go into an Intent.
        intent.putExtra("schObj", school.toString());
        startActivity(intent);
    }

    @Override
    public void onSuccess(JSONArray item, String from, JSONObject result) throws JSONException {
        Logger.log(tag, "ApiName = " + from + " para = " + item);
        // Answers for other APIs are only logged.
        if ("getSchoolList".equals(from)) {
            // The old list is dropped before copying, so a second answer replaces it rather than
            // appending.
            schools.clear();
            for (int i = 0; i < item.length(); i++) {
                schools.add(item.getJSONObject(i));
            }
            // Text typed before the answer arrived is applied to the new list.
            filterSchools(searchEdit.getText().toString().trim());
        }
    }

    @Override
    public void onFailure(JSONObject item, String failFrom) {
        Logger.log(tag, "ApiName = " + failFrom + " para = " + item);
        // Uses the server's message when it sent one, else the generic error string.
        String message = item.has("message") ? item.optString("message") : getString(R.string.unkoown_error);
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private class SchoolAdapter extends RecyclerView.Adapter<SchoolAdapter.ItemHolder> {

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_server_school, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // Rows read the filtered list, so positions are those of shownSchools, not schools.
            JSONObject school = shownSchools.get(position);
            holder.placeText.setText(school.optString("country") + school.optString("city"));
            holder.nameText.setText(school.optString("name"));
            // The row's school is captured at bind time, and a rebind after filtering sets a new
            // listener.
            holder.itemView.setOnClickListener(v -> openLogin(school));
        }

        @Override
        public int getItemCount() {
            return shownSchools.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            AlleTextView placeText, nameText;

            ItemHolder(View itemView) {
                super(itemView);
                placeText = itemView.findViewById(R.id.placeText);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }
}
