/*
 * Shows meal-pack statistics as a drill-down of lists, switching between a date, district or
 * school list and a per-student list. Startup reads the pack uuid, binds views, sets
 * role-dependent layout, and asks for month options. Every network reply comes back through
 * onSuccess, which routes by API name: option replies fill the spinners, and a spinner pick or row
 * tap sends the next stat request. Shared fields hold the chosen month, day and district between
 * requests. The current level is never stored on its own; it is read back from the list title text
 * and from the student layout's visibility.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.callback.ApiCallback;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;
import codec.ParamEncoder;
import app.net.AuthApi;
import app.util.DateUtil;
import app.util.DrawableBuilder;
import app.variant.AppVariant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Acts as the callback for both API interfaces, so every AuthApi request made here returns to
 * onSuccess or onFail on this activity.
 */
public class LovemealStatList extends AppCompatActivity implements ApiCallback4, ApiCallback {

    /**
     * Made on the first non-student result; after that showStatList only notifies it, because it
     * reads dateStats through getDateStats on each bind.
     */
    private StatAdapter statAdapter;
    private RecyclerView statRecyclerView;
    /**
     * Made the first time a student-level result arrives; it reads stdStats live, like the date
     * adapter.
     */
    private StdStatAdapter statStdAdapter;
    private RecyclerView statStdRecyclerView;
    private LinearLayout statLayout;
    private LinearLayout statStdLayout;
    private ConstraintLayout ssoLayout;
    private LinearLayout goSsoLayout1;
    private LinearLayout goSsoLayout2;
    private LinearLayout tutorialBtnLayout;
    private ConstraintLayout countLayout;
    private TextView titleText;
    private TextView peopleCountText;
    private TextView mealCountText;
    private TextView moneyText;
    private TextView subTitleText;
    private TextView careText;
    private TextView endTimeText;
    private FragmentFactory couponFragment;
    private LinearLayout simpleCountLayout;
    private TextView simpleCountText;
    private TextView listTitleText;
    private TextView listUnreceivedText;
    private TextView listReceivedText;
    private TextView listNextText;
    private TextView noDataText;
    private ProgressDialog loadingDialog;
    private LinearLayout careBtnLayout;
    private SchoolApp schoolApp;
    private Spinner timeSpinner;
    private Spinner placeSpinner;
    private LinearLayout timeLayout;
    private LinearLayout placeLayout;
    /**
     * Unused by the shown code; the log calls pass the same text as a literal.
     */
    private final String logTag = "LovemealStatList";
    /**
     * Month key taken from monthKeys; it is sent as fd_year_month in every stat request and passed
     * on to the student detail screen.
     */
    private String selectedYearMonth = "";
    /**
     * Two-digit day key such as "05", set either from a tapped date row or from the day spinner.
     */
    private String selectedDay = "";
    /**
     * Holds the tapped row's area name after a district row tap, but the spinner's key k after a
     * district spinner pick.
     */
    private String selectedCityArea = "";
    /**
     * These three key lists run parallel to the labels of the spinner last built for their type,
     * so a spinner position indexes the matching key.
     */
    private ArrayList<String> monthKeys = new ArrayList();
    private ArrayList<String> dayKeys = new ArrayList();
    private ArrayList<String> cityAreaKeys = new ArrayList();
    /**
     * Raw option replies are kept so onTopBarBack can rebuild a spinner without a new request.
     */
    private JSONArray monthOptions = new JSONArray();
    private JSONArray dayOptions = new JSONArray();
    private JSONArray placeOptions = new JSONArray();
    /**
     * The adapters' data sources; showStatList points them at whichever per-level list was last
     * shown.
     */
    private ArrayList<JSONObject> dateStats = new ArrayList();
    private ArrayList<JSONObject> stdStats = new ArrayList();
    /**
     * One list per drill level; each is cleared and refilled in place when its result arrives.
     */
    private ArrayList<JSONObject> dateList = new ArrayList();
    private ArrayList<JSONObject> placeList = new ArrayList();
    private ArrayList<JSONObject> schoolList = new ArrayList();
    private ArrayList<JSONObject> stdList = new ArrayList();
    private boolean canManage = LovemealRoles.isSchoolScope();
    /**
     * Read once at construction and compared with role names such as "bureau_manage",
     * "sch_manage", "sch_edit", "par" and "std".
     */
    private String userRole = LovemealRoles.getRole();
    /**
     * Filled from the intent in readPackUuid; it forms part of every pack-scoped request path and
     * is passed to child screens.
     */
    private String packUuid = "";

    public LovemealStatList() {
    }

    /**
     * Must run after bindViews, since each line dereferences a bound view field.
     */
    private void setupClickListeners() {
        this.careBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LovemealStatList.this, LovemealCareList.class);
                intent.putExtra("pack_uuid", LovemealStatList.this.packUuid);
                LovemealStatList.this.startActivity(intent);
            }
        });
        this.tutorialBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The tutorial screen depends on the build variant: variant 3 opens the video
                // tutorial, all others the plain one.
                if (AppVariant.matchesAnyVariant(3)) {
                    intent.setClass(LovemealStatList.this, LovemealVideoTutorial.class);
                } else {
                    intent.setClass(LovemealStatList.this, LovemealTutorial.class);
                }

                LovemealStatList.this.startActivity(intent);
            }
        });
        this.goSsoLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first SSO button does not open a page directly; it requests a login URL, and
                // onSuccess opens it once the getSSOLoginURL reply arrives.
                openSso(LovemealStatList.this);
            }
        });
        this.goSsoLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second SSO button opens a fixed login page in whatever app handles
                // ACTION_VIEW for that URI.
                Uri loginUri = Uri.parse("https://mepwebt.easycard.com.tw/login");
                Intent intent = new Intent("android.intent.action.VIEW", loginUri);
                LovemealStatList.this.startActivity(intent);
            }
        });
    }

    /**
     * An empty list hides the list view and shows noDataText; a non-empty one does the reverse.
     * The text view is shared by both list types.
     */
    private void setListVisibility(View listView, ArrayList<JSONObject> items) {
        if (items.size() <= 0) {
            listView.setVisibility(8);
            this.noDataText.setVisibility(0);
        } else {
            listView.setVisibility(0);
            this.noDataText.setVisibility(8);
        }

    }

    /**
     * Called only from showStatResults. It also closes the loading dialog that fetchStatList
     * opened, so a result reaching here always ends the spinner-wait state.
     */
    private void showStatList(ArrayList<JSONObject> items, String listType) {
        this.loadingDialog.dismiss();
        // "statStd" selects the student adapter; any other value, in practice "stat", selects the
        // date/district/school adapter.
        if ("statStd".equals(listType)) {
            // The adapter reads stdStats on every bind, so swapping this reference before
            // notifyDataSetChanged is what makes the new rows appear.
            this.stdStats = items;
            this.setListVisibility(this.statStdRecyclerView, items);
            // The layout switch below runs only when the adapter is first made. On later student
            // results showStatResults has already switched the layouts itself.
            if (this.statStdAdapter == null) {
                this.statLayout.setVisibility(8);
                this.statRecyclerView.setVisibility(8);
                this.statStdLayout.setVisibility(0);
                this.statStdAdapter = new StdStatAdapter(this);
                this.statStdRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                this.statStdRecyclerView.setAdapter(this.statStdAdapter);
            } else {
                this.statStdAdapter.notifyDataSetChanged();
            }
        } else {
            // This may be dateList, placeList or schoolList; StatAdapter decides which fields to
            // show from the title text, not from which list this is.
            this.dateStats = items;
            this.setListVisibility(this.statRecyclerView, items);
            if (this.statAdapter == null) {
                this.statLayout.setVisibility(0);
                this.statStdLayout.setVisibility(8);
                this.statStdRecyclerView.setVisibility(8);
                this.statAdapter = new StatAdapter(this);
                this.statRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                this.statRecyclerView.setAdapter(this.statAdapter);
            } else {
                this.statAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * The adapter always goes to one of the two spinners, chosen by type. Setting the selection
     * after the listener lets the spinner report it to that listener, and that listener is what
     * sends the next stat request.
     */
    private void setupSpinner(ArrayList<String> labels, final String type, int selection) {
        ArrayAdapter<String> adapter = new ArrayAdapter(this, R.layout.spinner_item3, labels);
        adapter.setDropDownViewResource(R.layout.spinner_item3);
        // Both dropdown widths come from the current layout widths, e.g. a 400 px timeLayout gives
        // round(340.0) = 340 px. Before the first layout pass getWidth returns 0.
        timeSpinner.setDropDownWidth((int) Math.round((double) timeLayout.getWidth() * 0.85D));
        placeSpinner.setDropDownWidth((int) Math.round((double) placeLayout.getWidth() * 0.9D));

        switch (type) {
            // "day" and "month" share the time spinner. The listener checks the captured type
            // again to decide which request to send.
            case "day":
            case "month":
                this.timeSpinner.setAdapter(adapter);
                this.timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            JSONObject params;
                            switch (type) {
                                case "month":
                                    // A month pick always asks for the type 1 date list, whatever
                                    // the role.
                                    LovemealStatList.this.selectedYearMonth = (String) LovemealStatList.this.monthKeys.get(position);
                                    params = new JSONObject();
                                    params.put("type", "1");
                                    params.put("isApp", "1");
                                    params.put("fd_year_month", LovemealStatList.this.selectedYearMonth);
                                    LovemealStatList.requestStatList(LovemealStatList.this, params, "date");
                                    break;
                                case "day":
                                    // For a day pick the role sets the next level: "bureau_manage"
                                    // gets the type 2 district list, the school roles get the type
                                    // 4 student list, and other roles send nothing.
                                    switch (LovemealStatList.this.userRole) {
                                        case "bureau_manage":
                                            LovemealStatList.this.selectedDay = (String) LovemealStatList.this.dayKeys.get(position);
                                            params = new JSONObject();
                                            params.put("type", "2");
                                            params.put("isApp", "1");
                                            params.put("fd_year_month", LovemealStatList.this.selectedYearMonth);
                                            params.put("fd_day", LovemealStatList.this.selectedDay);
                                            LovemealStatList.requestStatList(LovemealStatList.this, params, "place");
                                            break;
                                        case "sch_manage":
                                        case "sch_edit":
                                            LovemealStatList.this.selectedDay = (String) LovemealStatList.this.dayKeys.get(position);
                                            params = new JSONObject();
                                            params.put("type", "4");
                                            params.put("isApp", "1");
                                            params.put("fd_year_month", LovemealStatList.this.selectedYearMonth);
                                            params.put("fd_day", LovemealStatList.this.selectedDay);
                                            LovemealStatList.requestStatList(LovemealStatList.this, params, "std");
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                Logger.log("HIHI", "" + selection);
                this.timeSpinner.setSelection(selection);
                break;
            case "place":
                // A district pick asks for the type 3 school list, filtered by month, day and the
                // chosen district key.
                this.placeSpinner.setAdapter(adapter);
                this.placeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            LovemealStatList.this.selectedCityArea = (String) LovemealStatList.this.cityAreaKeys.get(position);
                            JSONObject params = new JSONObject();
                            params.put("type", "3");
                            params.put("isApp", "1");
                            params.put("fd_year_month", LovemealStatList.this.selectedYearMonth);
                            params.put("fd_day", LovemealStatList.this.selectedDay);
                            params.put("addr_city_area", LovemealStatList.this.selectedCityArea);
                            LovemealStatList.requestStatList(LovemealStatList.this, params, "school");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                this.placeSpinner.setSelection(selection);
                // At the school level the time spinner's listener is replaced, so a day change
                // reloads the school list for the same district instead of the district list.
                // setupSpinner("day") puts the day listener back.
                this.timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            LovemealStatList.this.selectedDay = (String) LovemealStatList.this.dayKeys.get(position);
                            JSONObject params = new JSONObject();
                            params.put("type", "3");
                            params.put("isApp", "1");
                            params.put("fd_year_month", LovemealStatList.this.selectedYearMonth);
                            params.put("fd_day", LovemealStatList.this.selectedDay);
                            params.put("addr_city_area", LovemealStatList.this.selectedCityArea);
                            LovemealStatList.requestStatList(LovemealStatList.this, params, "school");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                break;
            default:
                break;
        }

    }

    // Builds the spinner labels for the option type and finds the entry to preselect.
    private void populateOptions(JSONArray options, String type) {
        // Labels go to the spinner and keys to the matching key list in the same order, so
        // positions line up.
        ArrayList labels = new ArrayList();
        int selection;
        switch (type) {
            case "day":
                // Keys are cleared but not the raw options, so a rebuild from dayOptions gives the
                // same positions as before.
                this.dayKeys.clear();
                selection = 0;

                try {
                    for (int i = 0; i < options.length(); ++i) {
                        JSONObject option = options.getJSONObject(i);
                        String key = option.getString("k");
                        // Single-digit day keys are zero-padded, e.g. "5" becomes "05", so they
                        // match fd_day values such as those set from tapped rows.
                        if (key.length() == 1) {
                            key = "0" + key;
                        }

                        String value = option.getString("v");
                        this.dayKeys.add(key);
                        StringBuilder label = new StringBuilder();
                        // Each day label is the formatted selected month followed by the option's
                        // v text.
                        label.append(DateUtil.formatYearMonth(this.selectedYearMonth, true, "21"));
                        label.append(value);
                        labels.add(label.toString());
                        // Preselects the day last chosen; if none matches, position 0 is used.
                        if (this.selectedDay.equals(key)) {
                            selection = labels.size() - 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "month":
                this.monthKeys.clear();
                // When nothing is chosen yet the current month is preselected; once a month is
                // chosen, it wins. Example: keys A, B, C with selectedYearMonth "" and the current
                // month equal to B gives selection 1.
                String currentMonth = DateUtil.currentDate(6);
                selection = 0;

                try {
                    for (int i = 0; i < options.length(); ++i) {
                        JSONObject option = options.getJSONObject(i);
                        String key = option.getString("k");
                        String value = option.getString("v");
                        this.monthKeys.add(key);
                        labels.add(value);
                        if ((currentMonth.equals(key) && "".equals(this.selectedYearMonth)) || this.selectedYearMonth.equals(key)) {
                            selection = i;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "place":
                // The place spinner is shown only once district options exist. onTopBarBack hides it
                // again with 4 (INVISIBLE), so the layout keeps its space.
                this.placeLayout.setVisibility(0);
                this.cityAreaKeys.clear();
                selection = 0;

                try {
                    for (int i = 0; i < options.length(); ++i) {
                        JSONObject option = options.getJSONObject(i);
                        String key = option.getString("k");
                        String value = option.getString("v");
                        this.cityAreaKeys.add(key);
                        labels.add(value);
                        // This compares with the label v rather than the key, which matches the
                        // area name stored by a district row tap.
                        if (this.selectedCityArea.equals(value)) {
                            selection = labels.size() - 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                // An unknown type still builds an empty label list, but setupSpinner attaches it
                // to neither spinner.
                selection = 0;
        }

        this.setupSpinner(labels, type, selection);
    }

    /**
     * Puts the top-bar fragment into modeltopLayout. If the container is empty it is added without
     * a back-stack entry; otherwise the old fragment is replaced and the change is put on the back
     * stack.
     */
    private void showCouponFragment() {
        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment current = manager.findFragmentById(R.id.modeltopLayout);
        this.couponFragment = FragmentFactory.newInstance("餐食券", 1);
        if (current == null) {
            transaction.add(R.id.modeltopLayout, this.couponFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, this.couponFragment);
            transaction.addToBackStack(FragmentFactory.class.getSimpleName());
            transaction.commit();
        }

    }

    /**
     * Only the first array element is read. An empty array throws on getJSONObject(0), which is
     * caught and leaves every summary view unchanged.
     */
    private void showSummary(JSONArray summary) {
        try {
            JSONObject event = summary.getJSONObject(0);
            // Missing fields fall back to a placeholder text or "0", so formatCount below gets "0"
            // rather than an empty string.
            String packName = event.optString("pack_name", "–·–");
            String rowCount = event.optString("fd_row_count", "0");
            String stdPackCount = event.optString("fd_stdpak_count", "0");
            String careCount = event.optString("care_count", "0");
            String beginDate = event.optString("bgndate_display", "–·–");
            String endDate = event.optString("enddate_display", "–·–");
            this.titleText.setText(packName);
            TextView periodText = this.subTitleText;
            StringBuilder text = new StringBuilder();
            text.append("統計期間 ");
            text.append(beginDate);
            text.append(" ~ ");
            text.append(endDate);
            periodText.setText(text.toString());
            // The care count is inserted as the server text, without thousands grouping.
            this.careText.setText(String.format("待關心 %s 人", careCount));
            text = new StringBuilder();
            // The same row count fills both simpleCountText and mealCountText; initScreen shows
            // one of their layouts depending on scope.
            text.append(this.formatCount(rowCount));
            text.append("份");
            this.simpleCountText.setText(text.toString());
            text = new StringBuilder();
            text.append(this.formatCount(stdPackCount));
            text.append("人");
            this.peopleCountText.setText(text.toString());
            text = new StringBuilder();
            text.append(this.formatCount(rowCount));
            text.append("份");
            this.mealCountText.setText(text.toString());
            this.endTimeText.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requests the district options; the reply reaches onSuccess as getMealEventPlace and builds
     * the district spinner.
     */
    private void fetchPlaceOptions() {
        JSONObject params = new JSONObject();
        (new AuthApi(this)).getRequestWithParam("getMealEventPlace", this.schoolApp.getTargetUrlBase(), "web-lovemeal/res/oauth_data/gen/addr_city/addr_city_area_list", params, this.schoolApp.getAuthCode(), 0);
    }

    /**
     * Requests the pack summary; onResume calls it, and the reply is drawn by showSummary.
     */
    private void fetchEventStatistics() {
        StringBuilder url = new StringBuilder();
        url.append("web-lovemeal/res/oauth_data/gen/fd_pack/uuid/");
        url.append(this.packUuid);
        String path = url.toString();
        JSONObject params = new JSONObject();
        (new AuthApi(this)).getRequestWithParam("getMealEventStatistics", this.schoolApp.getTargetUrlBase(), path, params, this.schoolApp.getAuthCode(), 0);
    }

    /**
     * A new ProgressDialog is made and shown for each call; showStatList dismisses it when the
     * result arrives.
     */
    private void fetchStatList(JSONObject params, String listType) {
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage(this.getString(R.string.loading));
        this.loadingDialog.show();
        Logger.log("LovemealStatList", "input_para = " + params);
        // The whole filter object, with type, isApp, fd_year_month and so on, is encoded into the
        // operator query value rather than sent as separate parameters.
        String operator = ParamEncoder.encode(params.toString());
        StringBuilder url = new StringBuilder();
        url.append("web-lovemeal/res/oauth_data/gen/fd_row/pack_uuid/");
        url.append(this.packUuid);
        url.append("?operator=");
        url.append(operator);
        // The sort parameter is left empty.
        url.append("&sort=");
        String path = url.toString();
        (new AuthApi(this)).getRequestFull("getMealStatList", this.schoolApp.getTargetUrlBase(), path, new JSONObject(), this.schoolApp.getAuthCode(), listType, 0);
    }

    private void fetchDayOptions(String yearMonth) {
        StringBuilder url = new StringBuilder();
        url.append("web-lovemeal/res/oauth_data/date_list/year_month/");
        url.append(yearMonth);
        String path = url.toString();
        JSONObject params = new JSONObject();
        (new AuthApi(this)).getRequestWithParam("getOptionMealDays", this.schoolApp.getTargetUrlBase(), path, params, this.schoolApp.getAuthCode(), 0);
    }

    private void fetchMonthOptions() {
        StringBuilder url = new StringBuilder();
        url.append("web-lovemeal/res/oauth_data/date_list/pack_uuid/");
        url.append(this.packUuid);
        String path = url.toString();
        JSONObject params = new JSONObject();
        (new AuthApi(this)).getRequestWithParam("getOptionMealMonth", this.schoolApp.getTargetUrlBase(), path, params, this.schoolApp.getAuthCode(), 0);
    }

    private void fetchSsoUrl() {
        (new AuthApi(this)).getRequestWithParam("getSSOLoginURL", this.schoolApp.getTargetUrlBase(), "web-lovemeal/res/oauth_data/login_token_url/url_data", new JSONObject(), this.schoolApp.getAuthCode(), 0);
    }

    /**
     * These static accessors let the adapters and anonymous listeners read and change the
     * activity's private state.
     */
    static ArrayList getDateStats(LovemealStatList activity) {
        return activity.dateStats;
    }

    static ArrayList getStdStats(LovemealStatList activity) {
        return activity.stdStats;
    }

    static ArrayList getDayKeys(LovemealStatList activity) {
        return activity.dayKeys;
    }

    static TextView getListTitleView(LovemealStatList activity) {
        return activity.listTitleText;
    }

    static TextView getListUnreceivedView(LovemealStatList activity) {
        return activity.listUnreceivedText;
    }

    static String getUserRole(LovemealStatList activity) {
        return activity.userRole;
    }

    static ArrayList getMonthKeys(LovemealStatList activity) {
        return activity.monthKeys;
    }

    static String getPackUuid(LovemealStatList activity) {
        return activity.packUuid;
    }

    static ArrayList getCityAreaKeys(LovemealStatList activity) {
        return activity.cityAreaKeys;
    }

    static String getSelectedDay(LovemealStatList activity) {
        return activity.selectedDay;
    }

    static String getSelectedYearMonth(LovemealStatList activity) {
        return activity.selectedYearMonth;
    }

    static String getSelectedCityArea(LovemealStatList activity) {
        return activity.selectedCityArea;
    }

    static void setSelectedDay(LovemealStatList activity, String day) {
        activity.selectedDay = day;
    }

    static void setSelectedYearMonth(LovemealStatList activity, String yearMonth) {
        activity.selectedYearMonth = yearMonth;
    }

    static void setSelectedCityArea(LovemealStatList activity, String cityArea) {
        activity.selectedCityArea = cityArea;
    }

    /**
     * Wrappers like this one let the inner classes reach the private helpers.
     */
    static String formatCountFor(LovemealStatList activity, String count) {
        return activity.formatCount(count);
    }

    static void reloadPlaceOptions(LovemealStatList activity) {
        activity.fetchPlaceOptions();
    }

    static void requestStatList(LovemealStatList activity, JSONObject params, String listType) {
        activity.fetchStatList(params, listType);
    }

    static void requestDayOptions(LovemealStatList activity, String yearMonth) {
        activity.fetchDayOptions(yearMonth);
    }

    static void openSso(LovemealStatList activity) {
        activity.fetchSsoUrl();
    }

    /**
     * Adds thousands grouping, e.g. "12345" becomes "12,345". An empty string is returned
     * unchanged; non-numeric text, or a value outside int range, makes Integer.parseInt throw
     * NumberFormatException.
     */
    private String formatCount(String count) {
        return !"".equals(count) ? (new DecimalFormat(",###")).format((long) Integer.parseInt(count)) : count;
    }

    private void readPackUuid() {
        // Reads the extra that LovemealStatList's callers put under "pack_uuid"; the same key is
        // used when starting child screens.
        this.packUuid = this.getIntent().getStringExtra("pack_uuid");
    }

    /**
     * The order matters: schoolApp and packUuid must be set before any fetch, and bindViews must
     * come before styleViews, the listeners and the visibility changes.
     */
    private void initScreen() {
        this.schoolApp = SchoolApp.getInstance();
        this.readPackUuid();
        this.showCouponFragment();
        this.bindViews();
        this.styleViews();
        this.setupClickListeners();
        // School scope shows a single count, hides the list's next column, and shows the SSO area;
        // ninth scope also shows the care button and the second SSO button. Other scopes show the
        // full count layout with no SSO area.
        if (LovemealRoles.isSchoolScope()) {
            this.simpleCountLayout.setVisibility(0);
            this.countLayout.setVisibility(8);
            this.endTimeText.setVisibility(8);
            this.listNextText.setVisibility(4);
            if (LovemealRoles.isNinthScope()) {
                this.careBtnLayout.setVisibility(0);
            } else {
                this.careBtnLayout.setVisibility(8);
            }

            this.ssoLayout.setVisibility(0);
            this.goSsoLayout1.setVisibility(0);
            if (LovemealRoles.isNinthScope()) {
                this.goSsoLayout2.setVisibility(0);
            } else {
                this.goSsoLayout2.setVisibility(8);
            }
        } else {
            this.listNextText.setVisibility(0);
            this.simpleCountLayout.setVisibility(8);
            this.countLayout.setVisibility(0);
            this.ssoLayout.setVisibility(8);
        }

        // Starts the data chain: month options, then the month spinner, then the date list.
        this.fetchMonthOptions();
    }

    private void styleViews() {
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(5.0F).strokeHex(1.0F, "#ee3d83").secondaryStrokeHex(1.0F, "#ee3d83").padding(4.0F, 4.0F, 16.0F, 16.0F).applyTo(this.careBtnLayout);
        DrawableBuilder.getInstance(this).solidColorHex("#e29140").cornerRadiusPx(5.0F).padding(4.0F, 4.0F, 16.0F, 16.0F).applyTo(this.tutorialBtnLayout);
        DrawableBuilder.getInstance(this).solidColorHex("#eceef0").cornerRadiusPx(5.0F).applyToViews(new View[]{this.timeLayout, this.placeLayout});
    }

    /**
     * listType is one of the names the callers gave fetchStatList. Each level refills its own list
     * and sets the title that StatAdapter and onTopBarBack later read as the current level.
     */
    private void showStatResults(JSONArray results, String listType) {
        int i;
        switch (listType) {
            case "school":
                this.listTitleText.setText("校名");
                // School rows cannot be drilled into, so the next column header is hidden.
                this.listNextText.setVisibility(4);
                this.schoolList.clear();

                for (i = 0; i < results.length(); ++i) {
                    this.schoolList.add(results.optJSONObject(i));
                }

                this.showStatList(this.schoolList, "stat");
                break;
            // The layout switch is done here on every student result, because showStatList only
            // does it when it first makes the student adapter.
            case "std":
                this.statLayout.setVisibility(8);
                this.statRecyclerView.setVisibility(8);
                this.statStdLayout.setVisibility(0);
                this.statStdRecyclerView.setVisibility(0);
                this.stdList.clear();

                for (i = 0; i < results.length(); ++i) {
                    this.stdList.add(results.optJSONObject(i));
                }

                this.showStatList(this.stdList, "statStd");
                break;
            case "date":
                this.listTitleText.setText("日期");
                this.dateList.clear();

                for (i = 0; i < results.length(); ++i) {
                    this.dateList.add(results.optJSONObject(i));
                }

                this.showStatList(this.dateList, "stat");
                break;
            case "place":
                this.listTitleText.setText("行政區");
                this.placeList.clear();

                for (i = 0; i < results.length(); ++i) {
                    this.placeList.add(results.optJSONObject(i));
                }

                this.showStatList(this.placeList, "stat");
                break;
            default:
                break;
        }

    }

    /**
     * Layout ids come from activity_lovemeal_stat_list, which onCreate sets before initScreen
     * calls this.
     */
    private void bindViews() {
        this.ssoLayout = (ConstraintLayout) this.findViewById(R.id.ssoLayout);
        this.goSsoLayout1 = (LinearLayout) this.findViewById(R.id.goSSOLayout1);
        this.goSsoLayout2 = (LinearLayout) this.findViewById(R.id.goSSOLayout2);
        this.titleText = (TextView) this.findViewById(R.id.titleText);
        this.peopleCountText = (TextView) this.findViewById(R.id.peopleCountText);
        this.mealCountText = (TextView) this.findViewById(R.id.mealCountText);
        this.moneyText = (TextView) this.findViewById(R.id.moneyText);
        this.subTitleText = (TextView) this.findViewById(R.id.subTitleText);
        this.endTimeText = (TextView) this.findViewById(R.id.endTimeText);
        this.careText = (TextView) this.findViewById(R.id.careText);
        this.careBtnLayout = (LinearLayout) this.findViewById(R.id.careBtn);
        this.tutorialBtnLayout = (LinearLayout) this.findViewById(R.id.tutorialBtn);
        this.countLayout = (ConstraintLayout) this.findViewById(R.id.countLayout);
        this.simpleCountLayout = (LinearLayout) this.findViewById(R.id.simpleCountLayout);
        this.simpleCountText = (TextView) this.findViewById(R.id.simpleCountText);
        this.timeLayout = (LinearLayout) this.findViewById(R.id.timeLayout);
        this.placeLayout = (LinearLayout) this.findViewById(R.id.placeLayout);
        this.timeSpinner = (Spinner) this.findViewById(R.id.timeSpinner);
        this.placeSpinner = (Spinner) this.findViewById(R.id.placeSpinner);
        this.statLayout = (LinearLayout) this.findViewById(R.id.statLayout);
        this.statRecyclerView = (RecyclerView) this.findViewById(R.id.statRecyclerView);
        this.listTitleText = (TextView) this.findViewById(R.id.listTitleText);
        this.listReceivedText = (TextView) this.findViewById(R.id.listReceivedText);
        this.listUnreceivedText = (TextView) this.findViewById(R.id.listUnreceivedText);
        this.listNextText = (TextView) this.findViewById(R.id.listNextText);
        this.statStdLayout = (LinearLayout) this.findViewById(R.id.statStdLayout);
        this.statStdRecyclerView = (RecyclerView) this.findViewById(R.id.statStdRecyclerView);
        this.noDataText = (TextView) this.findViewById(R.id.noDataText);
    }

    // Steps back through the drill-down levels before leaving the screen.
    @Override
    public void onTopBarBack() {
        // The student layout's visibility is checked first, because the title stays "日期" while
        // students are shown.
        if (this.statStdLayout.getVisibility() == 0) {
            this.statLayout.setVisibility(0);
            this.statRecyclerView.setVisibility(0);
            this.statStdLayout.setVisibility(8);
            this.statStdRecyclerView.setVisibility(8);
            // Rebuilding the month spinner reselects selectedYearMonth, and its listener then
            // reloads the date list.
            this.populateOptions(this.monthOptions, "month");
        } else if ("行政區".equals(this.listTitleText.getText().toString())) {
            this.listTitleText.setText("日期");
            this.populateOptions(this.monthOptions, "month");
        } else if ("校名".equals(this.listTitleText.getText().toString())) {
            this.listTitleText.setText("行政區");
            this.listNextText.setVisibility(0);
            this.placeLayout.setVisibility(4);
            // Rebuilding the day spinner also puts back the day listener; for "bureau_manage" that
            // reloads the district list for selectedDay.
            this.populateOptions(this.dayOptions, "day");
        } else if ("日期".equals(this.listTitleText.getText().toString()) && this.statLayout.getVisibility() == 0) {
            this.finish();
        } else {
            this.finish();
        }

    }

    @Override
    public void onTopBarAction() {
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log("LovemealStatList", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray data) throws JSONException {
        StringBuilder message = new StringBuilder();
        message.append("ApiName = ");
        message.append(apiName);
        message.append(" returnCode = ");
        message.append(returnCode);
        message.append(" para = ");
        message.append(data);
        message.append(" extra = ");
        message.append(extra);
        Logger.log("LovemealStatList", message.toString());

        // Routing is by API name, so each fetch method's first argument must match one of these
        // cases.
        switch (apiName) {
            case "getMealEventPlace":
                this.placeOptions = data;
                this.populateOptions(data, "place");
                break;
            case "getOptionMealMonth":
                this.monthOptions = data;
                this.populateOptions(data, "month");
                break;
            case "getMealStatList":
                // The stat list reply gives returnCode to showStatResults as its list type, and it
                // is matched against the listType names given to getRequestFull.
                this.showStatResults(data, returnCode);
                break;
            case "getMealEventStatistics":
                this.showSummary(data);
                break;
            case "getSSOLoginURL":
                // An empty reply shows a long toast, "開啟失敗", and opens nothing.
                if (data.length() == 0) {
                    Toast.makeText(this, "開啟失敗", 1).show();
                    return;
                }

                // A first element without "url" throws JSONException, which this method declares.
                String url = data.getJSONObject(0).getString("url");
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                this.startActivity(intent);
                break;
            case "getOptionMealDays":
                this.dayOptions = data;
                this.populateOptions(data, "day");
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lovemeal_stat_list);
        this.initScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press of the hardware back key (code 4) runs the same level-by-level back step
        // as the top bar and is consumed; repeats and other keys go to the default handling.
        if (keyCode == 4 && event.getRepeatCount() == 0) {
            this.onTopBarBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Roles other than "par" and "std" reload the summary each time the screen resumes, for
        // example after returning from the care list.
        if (!"par".equals(this.userRole) && !"std".equals(this.userRole)) {
            this.fetchEventStatistics();
        }

    }

    /**
     * Shows one row per student from stdStats; tapping a row opens the student detail for the
     * selected month.
     */
    private class StdStatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        public StdStatAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return LovemealStatList.getStdStats(LovemealStatList.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Rows are read from the activity's current stdStats, which showStatList replaces
            // before notifying.
            JSONObject item = (JSONObject) LovemealStatList.getStdStats(LovemealStatList.this).get(position);
            StdStatViewHolder holder = (StdStatViewHolder) viewHolder;
            final String stdPackUuid = item.optString("fd_stdpak_uuid");
            String stdClass = item.optString("std_class");
            String stdName = item.optString("stdname");
            String display = item.optString("shop_fd_display");
            String receivedCount = item.optString("shop_fd_1");
            item.optString("shop_fd_0");
            holder.serialNumText.setText(String.valueOf(position + 1));
            holder.classNumText.setText(stdClass);
            holder.stdNameText.setText(stdName);
            // A status containing "已領餐" is cut to its first three characters and shown in green
            // with the received meal count; any other status is shown in full in orange.
            if (display.contains("已領餐")) {
                holder.statText.setText(display.substring(0, 3));
                holder.statText.setTextColor(Color.parseColor("#3e9d21"));
                StringBuilder countText = new StringBuilder();
                countText.append(LovemealStatList.formatCountFor(LovemealStatList.this, receivedCount));
                countText.append("份");
                holder.stdMealCountText.setText(countText.toString());
            } else {
                holder.statText.setText(display);
                holder.statText.setTextColor(Color.parseColor("#ef7922"));
                // The count is cleared explicitly because recycled holders still carry the
                // previous row's text.
                holder.stdMealCountText.setText("");
            }

            // stdPackUuid is captured per row, while pack uuid and month are read at click time.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(LovemealStatList.this, LovemealStdDetail.class);
                    intent.putExtra("pack_uuid", LovemealStatList.getPackUuid(LovemealStatList.this));
                    intent.putExtra("fd_stdpak_uuid", stdPackUuid);
                    intent.putExtra("fd_year_month", LovemealStatList.getSelectedYearMonth(LovemealStatList.this));
                    LovemealStatList.this.startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.activity_lovemeal_stat_std_items, parent, false);
            return new StdStatViewHolder(view);
        }

        class StdStatViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            TextView classNumText;
            TextView serialNumText;
            TextView stdMealCountText;
            TextView stdNameText;
            TextView statText;

            public StdStatViewHolder(View view) {
                super(view);
                this.layout = (LinearLayout) view.findViewById(R.id.layout);
                this.serialNumText = (TextView) view.findViewById(R.id.serialNumText);
                this.classNumText = (TextView) view.findViewById(R.id.classNumText);
                this.stdNameText = (TextView) view.findViewById(R.id.stdNameText);
                this.statText = (TextView) view.findViewById(R.id.statText);
                this.stdMealCountText = (TextView) view.findViewById(R.id.stdMealCountText);
            }
        }
    }

    /**
     * Serves the date, district and school levels from dateStats; the title text sets both the
     * fields shown and what a tap does.
     */
    private class StatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;

        public StatAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return LovemealStatList.getDateStats(LovemealStatList.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            JSONObject item = (JSONObject) LovemealStatList.getDateStats(LovemealStatList.this).get(position);
            StatViewHolder holder = (StatViewHolder) viewHolder;
            String dateDisplay = item.optString("date_display");
            item.optString("fd_month");
            final String fdDay = item.optString("fd_day");
            item.optString("fd_week");
            final String areaName = item.optString("area_name");
            String schoolName = item.optString("schname");
            String unreceivedCount = item.optString("shop_fd_0");
            String receivedCount = item.optString("shop_fd_1");
            // The next icon is reset to visible on every bind, since the school level hides it and
            // holders are recycled.
            holder.nextIcon.setVisibility(0);
            // In school scope the not-received column and its header are hidden; the header is set
            // again on every bind.
            if (LovemealRoles.isSchoolScope()) {
                holder.unreceivedText.setVisibility(4);
                LovemealStatList.getListUnreceivedView(LovemealStatList.this).setVisibility(4);
            } else {
                holder.unreceivedText.setVisibility(0);
                LovemealStatList.getListUnreceivedView(LovemealStatList.this).setVisibility(0);
            }

            if ("日期".equals(LovemealStatList.getListTitleView(LovemealStatList.this).getText().toString())) {
                holder.contentTitleText.setText(dateDisplay);
                TextView countView = holder.unreceivedText;
                StringBuilder countText = new StringBuilder();
                countText.append(LovemealStatList.formatCountFor(LovemealStatList.this, unreceivedCount));
                countText.append("人");
                countView.setText(countText.toString());
                countView = holder.receivedText;
                countText = new StringBuilder();
                countText.append(LovemealStatList.formatCountFor(LovemealStatList.this, receivedCount));
                countText.append("人");
                countView.setText(countText.toString());
            } else if ("行政區".equals(LovemealStatList.getListTitleView(LovemealStatList.this).getText().toString())) {
                holder.contentTitleText.setText(areaName);
                TextView countView = holder.unreceivedText;
                StringBuilder countText = new StringBuilder();
                countText.append(LovemealStatList.formatCountFor(LovemealStatList.this, unreceivedCount));
                countText.append("人");
                countView.setText(countText.toString());
                countView = holder.receivedText;
                StringBuilder receivedText = new StringBuilder();
                receivedText.append(LovemealStatList.formatCountFor(LovemealStatList.this, receivedCount));
                receivedText.append("人");
                countView.setText(receivedText.toString());
            } else if ("校名".equals(LovemealStatList.getListTitleView(LovemealStatList.this).getText().toString())) {
                holder.nextIcon.setVisibility(4);
                holder.contentTitleText.setText(schoolName);
                TextView countView = holder.unreceivedText;
                StringBuilder countText = new StringBuilder();
                countText.append(LovemealStatList.formatCountFor(LovemealStatList.this, unreceivedCount));
                countText.append("人");
                countView.setText(countText.toString());
                countView = holder.receivedText;
                StringBuilder receivedText = new StringBuilder();
                receivedText.append(LovemealStatList.formatCountFor(LovemealStatList.this, receivedCount));
                receivedText.append("人");
                countView.setText(receivedText.toString());
            }

            // fdDay and areaName are captured from this row; the role and current level are read
            // at click time.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        switch (LovemealStatList.getUserRole(LovemealStatList.this)) {
                            case "bureau_manage":
                                // "bureau_manage" can go from a date to the district list through
                                // the day options, and from a district to the school list through
                                // the district options.
                                if ("日期".equals(LovemealStatList.getListTitleView(LovemealStatList.this).getText().toString())) {
                                    LovemealStatList.setSelectedDay(LovemealStatList.this, fdDay);
                                    LovemealStatList.requestDayOptions(LovemealStatList.this, LovemealStatList.getSelectedYearMonth(LovemealStatList.this));
                                } else if ("行政區".equals(LovemealStatList.getListTitleView(LovemealStatList.this).getText().toString())) {
                                    LovemealStatList.setSelectedCityArea(LovemealStatList.this, areaName);
                                    LovemealStatList.reloadPlaceOptions(LovemealStatList.this);
                                }
                                break;
                            case "sch_manage":
                            case "sch_edit":
                                // School roles can only go on from the date level; the day
                                // spinner's listener then asks for the student list.
                                if ("日期".equals(LovemealStatList.getListTitleView(LovemealStatList.this).getText().toString())) {
                                    LovemealStatList.setSelectedDay(LovemealStatList.this, fdDay);
                                    LovemealStatList.requestDayOptions(LovemealStatList.this, LovemealStatList.getSelectedYearMonth(LovemealStatList.this));
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.activity_lovemeal_stat_items, parent, false);
            return new StatViewHolder(view);
        }

        /**
         * Holds the views of one activity_lovemeal_stat_items row, bound once when the holder is
         * made.
         */
        class StatViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            TextView contentTitleText;
            ImageView nextIcon;
            TextView receivedText;
            TextView unreceivedText;

            public StatViewHolder(View view) {
                super(view);
                this.layout = (LinearLayout) view.findViewById(R.id.layout);
                this.contentTitleText = (TextView) view.findViewById(R.id.contentTitleText);
                this.receivedText = (TextView) view.findViewById(R.id.receivedText);
                this.unreceivedText = (TextView) view.findViewById(R.id.unreceivedText);
                this.nextIcon = (ImageView) view.findViewById(R.id.nextIcon);
            }
        }
    }
}
