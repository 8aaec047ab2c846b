/*
 * Shows the signed-in staff user's leave statistics. It fills a profile header from the session,
 * reads dashboard and request-status JSON from intent extras, picks a statistics date range, and
 * sends an API request with this activity as the callback. When onSuccess gets "getLeaveAgent",
 * showLeaveStatistics builds a header row plus statistic objects for the nested adapter, whose
 * rows open NewLeaveAgentStatisticsDetail. The date range fields are shared by initData, which
 * sets them, and by the adapter, which reads them when it binds and on clicks. The loading dialog
 * shown in initData is dismissed by whichever callback runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import data.PreferenceHelper;
import app.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.net.ApiClient;
import app.callback.UploadResultHandler;
import model.UserInfo;
import base.BaseActivity;

public class NewLeaveAgentStatistics extends BaseActivity implements UploadResultHandler, ApiCallback4 {

    /**
     * Simple class name, worked out in the constructor and used as the Logger tag.
     */
    private String logTag;
    private SchoolApp appConfig;
    private UserInfo userInfo;
    /**
     * Read from the "app-staff-attendance" preference in initData.
     */
    private String staffAttendanceKey;
    /**
     * Parsed in readExtras. A blank extra gives an empty object, so the optString lookups in
     * initData return "" and do not throw.
     */
    private JSONObject dashboardData;
    private JSONObject requestStatusData;
    /**
     * Created and shown at the end of initData, and dismissed in both onSuccess and onFailure.
     */
    private ProgressDialog loadingDialog;

    private RoundedImageView accountImage;
    private AlleTextView positionTextView;
    private AlleTextView nameTextView;
    private AlleTextView sexTextView;
    private LinearLayout applicationLayout;
    private RecyclerView recyclerView;

    /**
     * Renders a mixed list: view type 1 uses the header layout and view type 0 uses a statistic
     * row, which opens the detail screen when tapped.
     */
    public class LeaveStatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public LeaveStatisticsAdapter(Context context, List<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            this.items = list;
        }

        /**
         * Any object with a "header" key is a header. Only the object that showLeaveStatistics
         * puts at position 0 has that key.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject object = items.get(position);
            if (object.has("header")) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() { return items.size(); }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_statistics_list, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is worked out again from the item, so the cast below matches the
            // holder that onCreateViewHolder built.
            int type = getItemViewType(position);
            JSONObject object = items.get(position);
            if (type == 1) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.headerIcon.setImageResource(R.drawable.icon_statistic);
                // The title is a fixed label followed by the activity's date range in yyyy/MM/dd
                // form. The fields are read at bind time, so it shows whatever initData last
                // stored.
                headerViewHolder.headerTitle.setText(
                    "假別統計".concat(String.format(" (%s ~ %s)", DateUtil.formatDate(statisticStartDate, true, "yyyy/MM/dd"), DateUtil.formatDate(statisticEndDate, true, "yyyy/MM/dd")))
                );
            } else {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                try {
                    String no = object.has("no") ? object.getString("no") : "";
                    final String name = object.has("name") ? object.getString("name") : "";
                    String used_days, used_hours, limit_days;
                    int dayInt, hourInt;
                    // For these four numbers, "limit" is shown as ready-made text with its own
                    // title. All other rows turn limit_days into a day count.
                    if (no.equals("17") || no.equals("27") || no.equals("28") || no.equals("29")) {
                        String limit = object.has("limit") ? object.getString("limit") : "";
                        used_days = object.has("used_days") ? object.getString("used_days") : "";
                        used_hours = object.has("used_hrs") ? object.getString("used_hrs") : "";
                        // The cast cuts off the fraction, so "2.9" gives 2. A missing key gives ""
                        // here and then 0.
                        dayInt = !used_days.equals("") ? (int)Float.parseFloat(used_days) : 0;
                        hourInt = !used_hours.equals("") ? (int)Float.parseFloat(used_hours) : 0;
                        itemViewHolder.typeNameText.setText(name);
                        // For example, used_days "3.0" and used_hrs "4.5" give "3日4時". Zero hours
                        // give just "3日".
                        if (hourInt == 0) {
                            itemViewHolder.usedText.setText(String.format("%s日", dayInt));
                        } else {
                            itemViewHolder.usedText.setText(String.format("%s日%s時", dayInt, hourInt));
                        }
                        // A missing or empty limit shows as "0日".
                        itemViewHolder.limitText.setText(limit.equals("") ? "0日" : limit);
                        itemViewHolder.limitTitleText.setText("剩餘天數");
                        // Copies for the click listener, which rebuilds the same used text so the
                        // detail screen shows the row's label.
                        final String n = no;
                        final int h = hourInt;
                        final int d = dayInt;
                        // Tapping passes this row's no, name, used text, limit text and the date
                        // range to the detail screen.
                        itemViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NewLeaveAgentStatistics.this, NewLeaveAgentStatisticsDetail.class);
                                intent.putExtra("no", n);
                                intent.putExtra("name", name);
                                intent.putExtra("used", h == 0 ? String.format("%s日", d) : String.format("%s日%s時", d, h));
                                intent.putExtra("limit", limit.equals("") ? "0日" : limit);
                                intent.putExtra("sdate", statisticStartDate);
                                intent.putExtra("edate", statisticEndDate);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Missing keys default to "0". A key that is present but empty still gives
                        // "", which the checks below treat as 0 or "-".
                        used_days = object.has("used_days") ? object.getString("used_days") : "0";
                        used_hours = object.has("used_hrs") ? object.getString("used_hrs") : "0";
                        limit_days = object.has("limit_days") ? object.getString("limit_days") : "0";
                        dayInt = !used_days.equals("") ? (int)Float.parseFloat(used_days) : 0;
                        hourInt = !used_hours.equals("") ? (int)Float.parseFloat(used_hours) : 0;
                        int limitInt = !limit_days.equals("") ? (int)Float.parseFloat(limit_days) : 0;
                        itemViewHolder.typeNameText.setText(name);
                        if (hourInt == 0) {
                            itemViewHolder.usedText.setText(String.format("%s日", dayInt));
                        } else {
                            itemViewHolder.usedText.setText(String.format("%s日%s時", dayInt, hourInt));
                        }
                        // Type 12 always shows "-". Otherwise an empty limit_days shows "-", while
                        // "14.0" shows "14日". A missing key becomes "0", so it shows "0日".
                        if (no.equals("12")) {
                            itemViewHolder.limitText.setText("-");
                        } else {
                            if (limit_days.equals("")) {
                                itemViewHolder.limitText.setText("-");
                            } else {
                                itemViewHolder.limitText.setText(limitInt + "日");
                            }
                        }
                        itemViewHolder.limitTitleText.setText("核定天數");
                        final String n = no;
                        final int h = hourInt;
                        final int d = dayInt;
                        // Captured so the listener can send the same limit label as the row.
                        final String l = limit_days;
                        itemViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NewLeaveAgentStatistics.this, NewLeaveAgentStatisticsDetail.class);
                                intent.putExtra("no", n);
                                intent.putExtra("name", name);
                                intent.putExtra("used", h == 0 ? String.format("%s日", d) : String.format("%s日%s時", d, h));
                                // The same label as the row's, "-" for type 12 too.
                                intent.putExtra("limit", l.equals("") || n.equals("12") ? "-" : limitInt + "日");
                                intent.putExtra("sdate", statisticStartDate);
                                intent.putExtra("edate", statisticEndDate);
                                startActivity(intent);
                            }
                        });
                    }

                } catch (JSONException je) { je.printStackTrace(); }
            }
        }

        /**
         * Header views are looked up with ids from the com.youth.banner R class, not the app's own
         * R.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView headerIcon;
            AlleTextView headerTitle;
            HeaderViewHolder(View v) {
                super(v);
                headerIcon = v.findViewById(com.youth.banner.R.id.icon);
                headerTitle = v.findViewById(com.youth.banner.R.id.title);
            }
        }

        /**
         * Holds the statistic row's views, which are looked up once per inflated row.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            AlleTextView typeNameText, usedText, limitText, limitTitleText;
            CardView card;
            ItemViewHolder(View v) {
                super(v);
                typeNameText = v.findViewById(R.id.typeName);
                usedText = v.findViewById(R.id.used);
                limitText = v.findViewById(R.id.limit);
                limitTitleText = v.findViewById(R.id.limit_title);
                card = v.findViewById(R.id.cardView1);
                itemLayout = v.findViewById(R.id.layout);
            }
        }
    }

    /**
     * Both start as "" from the constructor. initData sets them, and the adapter reads them at
     * bind and click time.
     */
    private String statisticStartDate, statisticEndDate;

    /**
     * For example,
     * "tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentStatistics" becomes
     * the tag "NewLeaveAgentStatistics".
     */
    public NewLeaveAgentStatistics() {
        String name = getClass().getName();
        logTag = name.substring(name.lastIndexOf(".")+1);
        statisticStartDate = statisticEndDate = "";
    }

    /**
     * A missing or blank extra becomes an empty JSONObject. Malformed JSON is only printed as a
     * stack trace.
     */
    private void readExtras() {
        Intent intent = getIntent();
        String dbStr = intent.getStringExtra("dashBoard");
        String rsStr = intent.getStringExtra("reqStatue");
        try {
            dashboardData = StringUtil.isBlank(dbStr) ? new JSONObject() : new JSONObject(dbStr);
            requestStatusData = StringUtil.isBlank(rsStr) ? new JSONObject() : new JSONObject(rsStr);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Order matters here: bindViews must run before setListeners and the profile text below,
     * because both use the bound fields, and readExtras must run before the date range is chosen.
     */
    private void initData() {
        appConfig = SchoolApp.getInstance();
        SessionManager sessionManager = SessionManager.get(this);
        userInfo = sessionManager.getUserInfo();
        PreferenceHelper preference = PreferenceHelper.get(this);
        staffAttendanceKey = preference.getString("app-staff-attendance");
        bindViews();
        setupTopFragment();
        setListeners();
        readExtras();
        try {
            positionTextView.setText(userInfo.getPosition() == null ? "" : userInfo.getPosition());
            nameTextView.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String photoPath = userInfo.getPhotoPath();
            // Only an exactly empty path skips the photo. Glide shows the default account icon
            // until the image loads.
            if (!"".equals(photoPath)) {
                String url = appConfig.getTargetUrlBase() + photoPath;
                Logger.log(logTag, "picurl = " + url);
                Glide.with(this)
                    .load(url)
                    .placeholder(R.drawable.icon_account_default)
                    .into(accountImage);
            }
        } catch (Exception e) { e.printStackTrace(); }

        // The request is sent before the date range is stored and before the loading dialog
        // exists. The results come back through onSuccess or onFailure.
        fetchLeaveAgent();

        // The balance_sdate/balance_edate pair is used only when lib is "2" and lib2_annual_stats
        // is not "2". For example, lib "2" with lib2_annual_stats "1" picks the balance dates.
        // Every other combination uses statistic_start_date/statistic_end_date.
        String lib = requestStatusData.optString("lib");
        String lib2AnnualStats = requestStatusData.optString("lib2_annual_stats");
        if ("2".equals(lib)) {
            if ("2".equals(lib2AnnualStats)) {
                statisticStartDate = dashboardData.optString("statistic_start_date");
                statisticEndDate = dashboardData.optString("statistic_end_date");
            } else {
                statisticStartDate = dashboardData.optString("balance_sdate");
                statisticEndDate = dashboardData.optString("balance_edate");
            }
        } else {
            statisticStartDate = dashboardData.optString("statistic_start_date");
            statisticEndDate = dashboardData.optString("statistic_end_date");
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
    }

    /**
     * getJSONArray and getJSONObject throw if a key is missing, and the exception leaves through
     * onSuccess. The resulting order is the header, then the server rows in their own order, then
     * statistics17, 27, 28 and 29.
     */
    private void showLeaveStatistics(JSONObject extra) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray items = extra.getJSONArray("reqleave_statistics");
        JSONObject s17 = extra.getJSONObject("statistics17");
        JSONObject s27 = extra.getJSONObject("statistics27");
        JSONObject s28 = extra.getJSONObject("statistics28");
        JSONObject s29 = extra.getJSONObject("statistics29");

        // First row is the list header
        JSONObject header = new JSONObject();
        header.put("header", 1);
        list.add(header);
        for (int i = 0; i < items.length(); i++) {
            String no;
            JSONObject statistic = items.getJSONObject(i);
            // A row without "no" gets "" and is kept. Only "1a", "1b" and "1c" are dropped.
            no = statistic.has("no") ? statistic.optString("no") : "";
            if (!no.equals("1a") && !no.equals("1b") && !no.equals("1c")) { list.add(statistic); }
        }

        // Each extra object is added only when its "limit" is non-blank. This suits the adapter,
        // which shows that limit as text.
        if (!StringUtil.isBlank(s17.optString("limit"))) { list.add(s17); }
        if (!StringUtil.isBlank(s27.optString("limit"))) { list.add(s27); }
        if (!StringUtil.isBlank(s28.optString("limit"))) { list.add(s28); }
        if (!StringUtil.isBlank(s29.optString("limit"))) { list.add(s29); }
        Logger.log(logTag, "list = " + list);
        LeaveStatisticsAdapter adapter = new LeaveStatisticsAdapter(this, list);
        // A new layout manager and adapter are set on every call, replacing any earlier list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionTextView = findViewById(R.id.positionText);
        nameTextView = findViewById(R.id.nameText);
        sexTextView = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Tapping the application area opens NewLeaveAgentApply2 without extras.
     */
    private void setListeners() {
        applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NewLeaveAgentStatistics.this, NewLeaveAgentApply2.class);
                startActivity(intent);
            }
        });
    }

    /**
     * A top-bar fragment is added if the container is empty, or replaced if one is already there,
     * for example after the activity is recreated. So only one stays in the container.
     */
    private void setupTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
            ft.commit();
        }
    }
    /**
     * The top-bar back action closes this screen. The other two top-bar actions do nothing.
     */
    @Override
    public void onTopBarBack() { finish(); }
    @Override
    public void onTopBarAction() {}
    @Override
    public void onTopBarSecondaryAction() {}

    /**
     * Sends {"angular":"1"} to the configured base URL with the app's auth code. Any exception
     * while building or sending is only printed, so no callback may follow.
     */
    protected void fetchLeaveAgent() {
        try {
            JSONObject params = new JSONObject();
            ApiClient api = new ApiClient(this);
            params.put("angular", "1");
            api.sendRequest(appConfig.getTargetUrlBase(), params, appConfig.getAuthCode());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The text shown is what follows the first colon. For example, "E01:Timeout" becomes
     * "Timeout". With no colon, indexOf returns -1, so the substring starts at 0 and the whole
     * message is kept.
     */
    @Override
    public void onFailure(JSONObject result, String apiName) {
        try {
            loadingDialog.dismiss();
            String message = result.has("message") ? result.getString("message") : getString(R.string.unkoown_error);
            String extracted = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(extracted)
                .setPositiveButton(R.string.confirm, null)
                .show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The layout must be set before initData, because initData looks up views by id. The activity
     * is also registered with the SchoolApp instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_new_leave_agent_statistics);
        initData();
    }

    @Override
    protected void onResume() { super.onResume(); }

    /**
     * The loading dialog is dismissed for every API name, but only "getLeaveAgent" builds the
     * list. Any other name is ignored after logging.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        Logger.log(logTag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        switch (apiName) {
            case "getLeaveAgent":
                showLeaveStatistics(extra);
                break;

            default: break;
        }
    }
}
