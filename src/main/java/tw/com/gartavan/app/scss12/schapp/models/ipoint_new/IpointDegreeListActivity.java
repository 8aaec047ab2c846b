/*
 * Shows the records of one degree within an activity: the degree's name and exchange points come
 * from intent extras, and the records are requested from the getDegreeRecord service and listed
 * through DegreeAdapter. initAll sets everything up in a fixed order and ends with loadRecords,
 * whose result arrives in onSuccess or onFail keyed by the "getDegreeRecord" api name. onSuccess
 * appends records, updates the people count and toggles the no-data text, while onFail shows the
 * server message. The records list is shared state: appendRecords and sortRecords change it and
 * the adapter reads it directly, so each change is followed by notifyDataSetChanged. The sort
 * button flips between ascending and descending order of achieve_date.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.session.SessionManager;
import data.StudentRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.StudentInfo;
import model.UserInfo;

import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.callback.ApiCallback;

import app.net.AuthApi;

public class IpointDegreeListActivity extends AppCompatActivity implements ApiCallback4, ApiCallback {

    private final String logTag = "IpointDegreeListActivity";
    private SchoolApp schoolApp;
    private UserInfo userData;
    private StudentInfo student;
    private JSONObject activityData;
    private JSONObject degreeData;
    private ProgressDialog progressDialog;
    private DrawableBuilder drawableBuilder;

    // 宣告與定義相關之 DrawableBuilder 所需的參數
    float marginPx, marginHalfPx, marginQuarterPx;

    // 宣告與定義各元件
    private AlleTextView degreeNameText, accumulationText, peopleCountText, explainButton;
    private LinearLayout sortButton;
    private RecyclerView stdListView;
    private DegreeAdapter listAdapter;
    /**
     * Records from every successful response are added here; the shown code never clears this
     * list, and the adapter reads it as its data.
     */
    private ArrayList<JSONObject> records = new ArrayList<>();
    /**
     * False before the first sort; while false sortRecords orders ascending, then sets it true so
     * the next tap orders descending.
     */
    private boolean sortAscending = false;
    private AlleTextView noDataText;

    /**
     * 讀取上一頁傳進來的資料內容
     */
    private void readIntentData() {
        // Both JSON extras fall back to an empty JSONObject when blank, so later optString calls
        // return "" rather than hit null; if either is malformed, the stack trace is printed and
        // the remaining steps in the try are skipped.
        Intent intent = getIntent();
        String activity = intent.getStringExtra("activity_data");
        String degree = intent.getStringExtra("degree_data");
        String permit_idno = intent.getStringExtra("permit_idno");
        try {
            if (StringUtil.isBlank(activity)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(activity);
            }
            Logger.debug(logTag, "activity_data = " + activityData);

            if (StringUtil.isBlank(degree)) {
                degreeData = new JSONObject();
            } else {
                degreeData = new JSONObject(degree);
            }
            Logger.debug(logTag, "degree_data = " + degreeData);

            // student is looked up only for a non-blank permit_idno, otherwise it stays null.
            if (!StringUtil.isBlank(permit_idno)) {
                student = StudentRepository.getInstance(this).findByIdno(permit_idno);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initAll() {
        this.schoolApp = SchoolApp.getInstance();
        this.userData = SessionManager.getInstance(this).getUserInfo();
        this.progressDialog = new ProgressDialog(this);
        this.drawableBuilder = DrawableBuilder.getInstance(this);
        // The margins are read before styleViews, which passes them to the drawable builder.
        this.marginPx = drawableBuilder.getDimensionDp(tw.com.gartavan.app.scss12.schteaapp.R.dimen.margin);
        this.marginHalfPx = drawableBuilder.getDimensionDp(tw.com.gartavan.app.scss12.schteaapp.R.dimen.margin_half);
        this.marginQuarterPx = drawableBuilder.getDimensionDp(tw.com.gartavan.app.scss12.schteaapp.R.dimen.margin_quarter);
        // readIntentData runs before addTopFragment and showDegreeInfo because both read
        // activityData or degreeData.
        this.readIntentData();
        this.findViews();
        this.styleViews();
        this.bindClicks();
        this.addTopFragment();
        this.showDegreeInfo();
        // The adapter is attached before loadRecords so that appendRecords has an adapter to
        // notify when the response arrives.
        this.listAdapter = new DegreeAdapter(this);
        this.stdListView.setLayoutManager(new LinearLayoutManager(this));
        this.stdListView.setAdapter(this.listAdapter);
        this.loadRecords();
    }

    // 樣式處理
    private void styleViews() {
        // Underlines the explain text through its Paint instead of through a text span.
        this.explainButton.getPaint().setUnderlineText(true);
        this.explainButton.getPaint().setAntiAlias(true);
        this.explainButton.getPaint().setDither(true);

        // The chain starts with clear() so the sort button's background is built only from the
        // settings that follow it.
        this.drawableBuilder.clear()
                .colorPairHex("#ffffff", "#cdcdcd")
                .cornerRadiusPx(this.marginQuarterPx)
                .strokeHex(1.0f, "#cdcdcd")
                .secondaryStrokeHex(1.0f, "#cdcdcd")
                .padding(this.marginHalfPx, this.marginHalfPx, this.marginPx, this.marginPx)
                .applyTo(this.sortButton);
    }

    /**
     * 連接資料內容
     *
     * @param records JSONArray，伺服器回應的資料
     */
    private void appendRecords(JSONArray records) {
        // Adds to the existing list without clearing it, and the count shows the total, e.g. 3
        // records and then 2 more show 5; if getJSONObject throws partway, the earlier objects
        // stay added but the count and refresh are skipped.
        try {

            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                this.records.add(record);
            }

            this.peopleCountText.setText(String.valueOf(this.records.size()));
            this.listAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始宣告各元件
     */
    private void findViews() {
        this.degreeNameText = this.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.tv_degreeName);
        this.accumulationText = this.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.tv_accumulationPoint);
        this.peopleCountText = this.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.tv_peopleAmount);
        this.explainButton = this.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.explainBtn);
        this.sortButton = this.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.sortBtn);
        this.stdListView = this.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.accomplishStdListRecyclerView);
        this.noDataText = this.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.nodata);
    }

    /**
     * 綁定各元件點擊事件
     */
    private void bindClicks() {
        this.sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorting is skipped when the list is empty, so the direction flag flips only when
                // there is something to sort.
                if (records.size() > 0) {
                    sortRecords();
                }
            }
        });

        this.explainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(IpointDegreeListActivity.this)
                        .setTitle(tw.com.gartavan.app.scss12.schteaapp.R.string.notice)
                        .setMessage("學位名單為每日更新\n當日達標同學將會在隔日更新資訊")
                        .setPositiveButton(tw.com.gartavan.app.scss12.schteaapp.R.string.confirm, null)
                        .show();
            }
        });
    }

    /**
     * 新增Fragment
     */
    private void addTopFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout);

        // Adds the title fragment when the container is empty, otherwise replaces the existing one
        // so only one stays in the container.
        if (fragment == null) {
            ft.add(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout,
                    FragmentFactory.createTitleFragment(
                            this.activityData.optString("activity_name"),
                            4
                    ));
            ft.commit();
        } else {
            ft.replace(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout,
                    FragmentFactory.createTitleFragment(
                            this.activityData.optString("activity_name"),
                            4
                    ));
            ft.commit();
        }
    }

    private void showDegreeInfo() {
        String degreeName = this.degreeData.optString("name");
        String degreePoint = this.degreeData.optString("exchange_point");

        this.degreeNameText.setText(degreeName);
        // E.g. exchange_point "30" shows "30點", while a missing value shows just "點".
        this.accumulationText.setText(degreePoint + "點");
    }

    /**
     * 進行日期排序
     */
    private void sortRecords() {
        // Compares achieve_date as plain strings, so "10" sorts before "9"; a missing date becomes
        // "" and sorts first ascending and last descending, and Collections.sort keeps equal dates
        // in their current order.
        Collections.sort(this.records, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String aAchieveDate = a.optString("achieve_date");
                String bAchieveDate = b.optString("achieve_date");

                if (!sortAscending) {
                    if (aAchieveDate.compareTo(bAchieveDate) > 0) {
                        return 1;
                    } else if (aAchieveDate.compareTo(bAchieveDate) < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    if (bAchieveDate.compareTo(aAchieveDate) > 0) {
                        return 1;
                    } else if (bAchieveDate.compareTo(aAchieveDate) < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        // The flag is flipped after sorting, so every tap reverses the direction of the previous
        // one.
        this.sortAscending = !this.sortAscending;
        this.listAdapter.notifyDataSetChanged();
    }

    /**
     * 讀取學位名單
     */
    private void loadRecords() {
        // The dialog is shown only when it is not already showing, so repeated loads do not call
        // show twice.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.setMessage(getString(tw.com.gartavan.app.scss12.schteaapp.R.string.loading));
            this.progressDialog.show();
        }

        try {
            JSONObject paramObj = new JSONObject();
            // The method name is also the apiName the callbacks match on; the uuids and schno come
            // from the extras and are "" when absent.
            paramObj.put("method", "getDegreeRecord");
            paramObj.put("activity_uuid", this.activityData.optString("uuid"));
            paramObj.put("degree_uuid", this.degreeData.optString("uuid"));
            paramObj.put("schno", this.activityData.optString("schno"));
            new AuthApi(this).postRequestWithParam(
                    "getDegreeRecord",
                    this.schoolApp.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/degree/select",
                    paramObj,
                    this.schoolApp.getAuthCode()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarBack() {
        this.finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        // Dismissal is guarded because the dialog may already be closed.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        try {
            String tmp;
            if (para.has("message")) {
                tmp = para.getString("message");
            } else {
                tmp = getString(tw.com.gartavan.app.scss12.schteaapp.R.string.unkoown_error);
            }

            // Keeps the text after the first colon, e.g. "E1:Bad" gives "Bad"; with no colon
            // indexOf returns -1, so the whole message is kept.
            String errorMsg = tmp.substring(tmp.indexOf(":") + 1);

            new AlertDialog
                    .Builder(IpointDegreeListActivity.this)
                    .setTitle(tw.com.gartavan.app.scss12.schteaapp.R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(tw.com.gartavan.app.scss12.schteaapp.R.string.confirm, null)
                    .show();

            switch (apiName) {
                case "getDegreeRecord":
                    // After a failed getDegreeRecord the no-data text is hidden; any exception
                    // while building the dialog is only printed.
                    noDataText.setVisibility(View.GONE);
                    break;
                default:
                    // Do Nothing.
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        switch (apiName) {
            case "getDegreeRecord":
                // A non-empty array hides the no-data text and appends; an empty one shows the
                // text and leaves earlier records and the count unchanged.
                if (para.length() > 0) {
                    noDataText.setVisibility(View.GONE);
                    appendRecords(para);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }

                break;
            default:
                // Do Nothing.
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initAll, because findViews looks up views in it.
        this.setContentView(tw.com.gartavan.app.scss12.schteaapp.R.layout.activity_ipoint_degree_list_new);
        this.initAll();
    }

    /**
     * 自定義學位名單的 Adapter
     */
    class DegreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        Context context;

        public DegreeAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = this.inflater.inflate(tw.com.gartavan.app.scss12.schteaapp.R.layout.activity_ipoint_degree_list_new_item, viewGroup, false);
            return new DegreeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            DegreeViewHolder degreeItemHolder = (DegreeViewHolder) viewHolder;
            JSONObject record = records.get(i);
            // Rows show std_display and date_display, while sortRecords orders by achieve_date, a
            // separate field; missing keys show "".
            String stdDisplay = record.optString("std_display");
            String achieveDate = record.optString("date_display");

            degreeItemHolder.nameText.setText(stdDisplay);
            degreeItemHolder.dateText.setText(achieveDate);

        }


        /**
         * Holds the views of one activity_ipoint_degree_list_new_item row; binding fills dateText
         * and nameText.
         */
        class DegreeViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView dateText, nameText;

            DegreeViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.layout);
                dateText = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.tv_dateTime);
                nameText = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.tv_stdInformation);
            }
        }
    }
}
