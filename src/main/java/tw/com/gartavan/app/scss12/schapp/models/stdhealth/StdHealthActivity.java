/*
 * Shows a school-health list of one day's health-room visit records and keeps it current by
 * polling the server every ten seconds while the screen is visible. loadClassList posts a select
 * request, and onSuccess stores the returned array in records, updates the three tab counters and
 * calls filterRecords. filterRecords picks rows by the selected tab into HealthAdapter, which
 * turns each record's code and bitmask strings into readable text and status badges. From a row, a
 * rest-status edit goes through showRestDialog and updateRestStatus, and a successful update
 * triggers another load. Tab clicks, the timer and server replies all share records, filterMode
 * and loadingDialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.StudentRepository;
import app.session.SessionManager;
import data.ClassRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.core.ApiCallback4;
import app.core.SchoolApp;
import app.core.Logger;
import app.core.FragmentFactory;

import model.StudentInfo;
import model.UserInfo;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

import app.util.HealthUtils;

import app.variant.AppVariant;

import base.BaseActivity;

/**
 * Gets server replies through ApiCallback and ApiCallback4 (onSuccess and onFail), which are
 * routed by the api name passed to each AuthApi request.
 */
public class StdHealthActivity extends BaseActivity implements ApiCallback, ApiCallback4 {
    /**
     * Keeps the part of the runtime class name after the last dot, so log lines carry the simple
     * class name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Supplies the server base URL and auth code for every AuthApi request. It is set in initViews
     * before the first request is made.
     */
    private SchoolApp sessionManager;
    private LinearLayout waitLayout, todayLayout, restLayout, newLayout;
    private AlleTextView waitText, todayText, restText, noDataText;
    private View waitIndicator, todayIndicator, restIndicator;
    private RecyclerView recyclerView;
    private HealthAdapter adapter;

    //過濾條件
    private int filterMode;
    
    /**
     * Shared busy indicator. While it is showing, tab clicks are ignored; onSuccess and onFail
     * dismiss it.
     */
    private ProgressDialog loadingDialog;
    /**
     * Current user, read in onBindViewHolder to hide the reply-user line for the "par" and "std"
     * user types.
     */
    private UserInfo dataManager;
    private final String text = "";
    private Timer refreshTimer;
    /**
     * Looked up by the numeric place code. Code 0 and a blank code hide the place row, and code 99
     * is handled apart from this array, so in practice only indexes 1 to 11 are read from it.
     */
    private final String[] placeNames = {"請選擇地點", "操場", "遊戲運動器材", "普通教室", "專科教室", "走廊", "樓梯",
            "地下室", "體育館活動中心", "廁所", "校外", "其他"};

    /**
     * Position i in the record's hsymptom string matches index i here. A '1' at that position adds
     * this name to the row's internal-symptom text.
     */
    private final String[] symptomNames = {"發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛",
            "胃痛", "腹痛", "腹瀉", "經痛", "氣喘",
            "流鼻血", "疹癢", "眼疾", "內科其他"}; //14件
    /**
     * Position i in the record's asymptom string matches index i here, in the same way as
     * symptomNames.
     */
    private final String[] woundNames = {"擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷",
            "灼燙傷", "叮咬傷", "骨折", "舊傷", "外科其他"}; //10件
    /**
     * Position i in the bodyparts string matches index i here. Indexes 1, 10 and 12 can also take
     * a side suffix taken from eye_memo, hand_memo or foot_memo.
     */
    private final String[] bodyPartNames = {"頭", "眼", "口腔", "顏面", "耳鼻喉", "頸",
            "胸", "腹", "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"};//15件
    private final String[] handleNames = {"傷科處理", "冰敷", "熱敷", "休息觀察", "通知家長", "家長帶回",
            "校方送醫", "衛生教育", "處理其他"}; //9件
    private final String[] durationNames = {"請選擇時間", "5分鐘", "10分鐘", "20分鐘", "30分鐘", "1小時",
            "2小時", "3小時", "4小時", "5小時", "6小時", "7小時", "8小時"};
    /**
     * The last non-empty record array from get_health_acc. filterRecords reads it on every tab
     * change and after every fetch. An empty fetch leaves it as it was.
     */
    private JSONArray records = new JSONArray();


    /**
     * Must run after bindViews and after loadingDialog is created, because the listeners use those
     * fields.
     */
    private void setupTabListeners() {
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching tabs during a request is blocked, so the filter cannot change while a
                // load or update is in flight.
                if (loadingDialog.isShowing()) {
                    return;
                }
                // Resets all three tabs to their unselected look (transparent row, coloured text
                // on white, indicator hidden), so the switch below only has to style the clicked
                // tab.
                waitLayout.setBackgroundColor(Color.parseColor("#00000000"));
                todayLayout.setBackgroundColor(Color.parseColor("#00000000"));
                restLayout.setBackgroundColor(Color.parseColor("#00000000"));
                waitText.setTextColor(Color.parseColor("#2384f5"));
                todayText.setTextColor(Color.parseColor("#93c329"));
                restText.setTextColor(Color.parseColor("#ff6767"));
                waitText.setBackgroundColor(Color.WHITE);
                todayText.setBackgroundColor(Color.WHITE);
                restText.setBackgroundColor(Color.WHITE);
                waitIndicator.setVisibility(View.INVISIBLE);
                todayIndicator.setVisibility(View.INVISIBLE);
                restIndicator.setVisibility(View.INVISIBLE);

                // Sets filterMode from the clicked tab: 0 for the wait tab, 1 for today, 2 for
                // rest. The same colour then becomes that tab's filled label background.
                switch (v.getId()) {
                    case R.id.linear_wait:
                        filterMode = 0;
                        waitIndicator.setVisibility(View.VISIBLE);
                        waitLayout.setBackgroundColor(Color.WHITE);
                        waitText.setTextColor(Color.WHITE);
                        waitText.setBackgroundColor(Color.parseColor("#2384f5"));
                        break;
                    case R.id.linear_today:
                        filterMode = 1;
                        todayIndicator.setVisibility(View.VISIBLE);
                        todayLayout.setBackgroundColor(Color.WHITE);
                        todayText.setTextColor(Color.WHITE);
                        todayText.setBackgroundColor(Color.parseColor("#93c329"));
                        break;
                    case R.id.linear_rest:
                        filterMode = 2;
                        restIndicator.setVisibility(View.VISIBLE);
                        restLayout.setBackgroundColor(Color.WHITE);
                        restText.setTextColor(Color.WHITE);
                        restText.setBackgroundColor(Color.parseColor("#ff6767"));
                        break;
                }
                // Re-filters the cached records at once without a new request, so the list changes
                // as soon as the tab does.
                filterRecords();
            }
        };

        waitLayout.setOnClickListener(tabListener);
        todayLayout.setOnClickListener(tabListener);
        restLayout.setOnClickListener(tabListener);

        // The new-record button opens the registration screen. The new record shows up here on the
        // next load, through onResume or the timer.
        newLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StdHealthActivity.this, StdRegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Polls loadClassList with no delay and then every 10000 ms on the Timer's own background
     * thread. The Timer is replaced whenever polling restarts.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadClassList();
            }
        }, 0, 10000);
    }

    /**
     * Puts the header fragment into modeltopLayout. It adds one if the container is empty and
     * replaces the existing one otherwise, so calling it again does not stack fragments.
     */
    private void showHealthFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
            // The fragment gets path 33 by default, or 331 when the launching intent has the nurse
            // flag set to true.
            int path = 33;
            if (getIntent().getBooleanExtra("has_web-health_auth_is_nurse", false)) {
                path = 331;
            }
            String url = HealthUtils.getInstance().getModuleTitle(this, true);
            if (fragment == null) {   //新增
                ft.add(R.id.modeltopLayout, FragmentFactory.newInstance(url, path));
                ft.commit();
            } else {  //改變Fragmnet
                ft.replace(R.id.modeltopLayout, FragmentFactory.newInstance(url, path));
                ft.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-cancelable error dialog, closed only by its confirm button, which has no further
     * action.
     */
    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }


    /**
     * Asks the server for the health records. The reply comes back in onSuccess under the name
     * get_health_acc.
     */
    private void loadClassList() {
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getAppList");
            // sdate and edate get the same DateUtil.getNow(8) value, so the query covers a single
            // day, the current one.
            data.put("sdate", DateUtil.getNow(8));
            data.put("edate", DateUtil.getNow(8));
            data.put("noti_readtime", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(tag, "data = " + data);
        new AuthApi(this).postRequestWithParam("get_health_acc",
                sessionManager.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/select",
                data, sessionManager.getAuthCode());
    }

    /**
     * Marks a record's rest as finished on the server. The same JSONObject is sent back with its
     * fields overwritten, and the reply arrives as update_health_acc.
     */
    private void updateRestStatus(JSONObject object) {
        loadingDialog.setMessage(getString(R.string.loading));
        // Showing the loading dialog here also blocks tab clicks until onSuccess or onFail
        // dismisses it.
        loadingDialog.show();
        try {
            // method is cleared and rest_status set to "2". showRestDialog has already written the
            // chosen leave_time into this object.
            object.put("method", "");
            object.put("rest_status", "2");//  休息完畢
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AuthApi(this).postRequestWithParam("update_health_acc",
                sessionManager.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/update",
                object, sessionManager.getAuthCode());
    }

    /**
     * Order matters. The session objects and loadingDialog come before the tab listeners that read
     * them, the views are bound before any are used, and the adapter exists before the timer's
     * first reply reaches filterRecords.
     */
    private void initViews() {
        sessionManager = SchoolApp.getInstance();
        dataManager = SessionManager.getInstance(this).getCurrentUser();
        loadingDialog = new ProgressDialog(this);
        bindViews();
        setupTabListeners();
        showHealthFragment();
        adapter = new HealthAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Starting the timer here sets refreshTimer, so the null check in the first onResume does
        // not start a second timer.
        startRefreshTimer();
    }


    /**
     * Shows a cancelable dialog with a title and a body. Its enter button only dismisses it, and
     * the dialog's root gets a white background with corner radius 60 px.
     */
    private void showNoteDialog(String title, String content) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        LinearLayout linear_layout = layout.findViewById(R.id.layout);
        AlleTextView tv_title = layout.findViewById(com.youth.banner.R.id.title);
        AlleTextView tv_context = layout.findViewById(R.id.context);
        AlleTextView enterBtn = layout.findViewById(R.id.enterBtn);
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(60.0F).applyTo(linear_layout);
        AlertDialog dialog = builder.create();
        tv_title.setText(title);
        tv_context.setText(content);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks the user to confirm ending a student's rest-observation state with a chosen leave time.
     * On confirm it writes the time into item and calls updateRestStatus.
     */
    private void showRestDialog(JSONObject item) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_std_health_rest, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        AlleTextView tv_content = layout.findViewById(R.id.tv_content);
        TimePicker timePicker = layout.findViewById(R.id.timePicker);
        AlleTextView cancelBtn = layout.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = layout.findViewById(R.id.confirmBtn);

        String idno = item.optString("idno");
        String leaveTime = item.optString("leave_time");
        // When leave_time is blank, it falls back to DateUtil.getNow(12). The code below needs at
        // least 12 characters, with the hour at 8-9 and the minute at 10-11.
        if (StringUtil.isBlank(leaveTime)) {
            leaveTime = DateUtil.getNow(12);
        }
        // If the student is not found, an empty StudentInfo is used so that getName can still be
        // called for the prompt text.
        StudentInfo student = StudentRepository.getInstance(this).findByIdno(idno);
        if (student == null) {
            student = new StudentInfo();
        }
        tv_content.setText(String.format("確定以下列離開時間結束學生 %s的休息觀察狀態？", student.getName()));
        // The picker starts at the stored time. For a value whose characters 8 to 11 are "0930",
        // it opens at 9:30.
        timePicker.setCurrentHour(Integer.parseInt(leaveTime.substring(8, 10)));
        timePicker.setCurrentMinute(Integer.parseInt(leaveTime.substring(10, 12)));

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A final copy of leaveTime, because the click listener below can only capture effectively
        // final locals.
        String finalLeaveTime = leaveTime;
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hour = String.valueOf(timePicker.getCurrentHour());
                String minute = String.valueOf(timePicker.getCurrentMinute());
                // Pads to two digits so the stored time keeps its fixed width. A pick of 7:05
                // gives hour "7" and minute "5", which become "07" and "05".
                if (hour.length() == 1) {
                    hour = "0".concat(hour);
                }
                if (minute.length() == 1) {
                    minute = "0".concat(minute);
                }

                try {
                    // Keeps the first 8 characters of the original leave time and replaces the
                    // rest with the picked HHmm. With the 7:05 pick above, the result is the same
                    // 8-character prefix followed by "0705".
                    item.put("leave_time", finalLeaveTime.substring(0, 8).concat(hour).concat(minute));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                updateRestStatus(item);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the visible list from records by filterMode. Mode 0 keeps status "0", mode 1 keeps
     * every record, and mode 2 keeps records with status "1" and rest_status "1". Any other mode
     * gives an empty list.
     */
    private void filterRecords() {
        String status, rest_status;
        List<JSONObject> filterList = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            status = item.optString("status");
            rest_status = item.optString("rest_status");
            switch (filterMode) {
                case 0:
                    if (status.equals("0")) {
                        filterList.add(item);
                    }
                    break;
                case 1:
                    filterList.add(item);
                    break;
                case 2:
                    if (status.equals("1") && rest_status.equals("1")) {
                        filterList.add(item);
                    }
                    break;
            }
        }
        // Hands over a fresh list each time, so the adapter never shares a list that a later call
        // changes.
        adapter.updateItems(filterList);
    }

    /**
     * Looks up the activity's own views by id. It must run after setContentView, which onCreate
     * does before initViews.
     */
    private void bindViews() {
        waitLayout = findViewById(R.id.linear_wait);
        waitText = findViewById(R.id.tv_wait);
        todayLayout = findViewById(R.id.linear_today);
        todayText = findViewById(R.id.tv_today);
        restLayout = findViewById(R.id.linear_rest);
        restText = findViewById(R.id.tv_rest);
        newLayout = findViewById(R.id.linear_new);
        noDataText = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
        waitIndicator = findViewById(R.id.view_wait);
        todayIndicator = findViewById(R.id.view_today);
        restIndicator = findViewById(R.id.view_rest);
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * Opens the web statistics screen when AppVariant matches variant 3, and the native statistics
     * screen otherwise.
     */
    @Override
    public void onTopBarAction() {
        if (AppVariant.matchesAnyVariant(3)) {
            startActivity(new Intent(this, HealthStatWebActivity.class));
        } else {
            startActivity(new Intent(this, StdHealthStatActivity.class));
        }
    }

    /**
     * Dismisses the loading dialog and shows the server message, or a generic unknown-error string
     * when the reply has no message field.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        String errorMsg, errorMessage;
        Logger.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        try {
            loadingDialog.dismiss();
            if (para.has("message")) {
                errorMsg = para.getString("message");
            } else {
                errorMsg = getString(R.string.unkoown_error);
            }
            // Shows only the text after the first colon. "code:text" becomes "text". With no
            // colon, indexOf returns -1 and substring(0) keeps the whole message.
            int startIndex = errorMsg.indexOf(":");
            errorMessage = errorMsg.substring(startIndex + 1);
            showErrorDialog(getString(R.string.error), errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens HealthActivity with the nurse flag set to true. showHealthFragment reads this same
     * extra key to choose path 331.
     */
    @Override
    public void onTopBarSecondaryAction() {
        Intent mIntent = new Intent(this, HealthActivity.class);
        mIntent.putExtra("has_web-health_auth_is_nurse", true);
        startActivity(mIntent);
    }

    /**
     * Replies for both requests come through here. The dialog is dismissed first, whichever
     * request it was showing for.
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject para, JSONArray data) {
        Logger.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + data + " extra = " + para);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }


        switch (apiName) {
            case "get_health_acc":
                // Counts and the list change only when data is non-empty. An empty reply only
                // reveals the no-data text and leaves the earlier counts and rows on screen.
                if (data.length() > 0) {
                    noDataText.setVisibility(View.GONE);
                    // The three tab labels show the server's waitcount, totalcount and restcount
                    // figures, not the sizes of the filtered lists.
                    waitText.setText(para.optString("waitcount"));
                    todayText.setText(para.optString("totalcount"));
                    restText.setText(para.optString("restcount"));
                    records = data;
                    filterRecords();
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
            // After a successful rest update, the list is reloaded so that it shows the record's
            // new state from the server.
            case "update_health_acc":
                loadClassList();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the app-wide SchoolApp instance before the layout is set
        // and views are built.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_std_health);
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is stopped while the activity is hidden. onResume reloads the list and
        // restarts polling.
        if (refreshTimer != null) {
            // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared to
            // null and the null check in onResume makes a new one.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads at once on every resume, for example when coming back from the registration or
        // reply screens, rather than waiting for the next tick.
        loadClassList();
        if (refreshTimer == null) {
            startRefreshTimer();
        }
    }

    /**
     * Binds one record JSONObject to each row. The rows are recycled, so every branch in
     * onBindViewHolder sets a view's visibility or content both ways, so no earlier record's state
     * is left behind.
     */
    public class HealthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;
        private Context context;

        public HealthAdapter(Context context, List<JSONObject> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = data;
        }

        /**
         * Swaps in the whole list and redraws every row. There is no diff, so scroll-related item
         * animations are not kept.
         */
        public void updateItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the adapter can be drawn before any data
            // arrives.
            return items == null ? 0 : items.size();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            HealthViewHolder viewHolder = (HealthViewHolder) holder;

            JSONObject item = items.get(position);

            final int id = item.optInt("id");
            String stdYear = item.optString("stdyear");
            String stdClassNo = item.optString("stdclassno");
            String stdNo = item.optString("stdno");
            String stdId = item.optString("pid");

            String reg_date = item.optString("reg_dates");

            // An empty place becomes "0", which the place section below treats as "no place" and
            // hides.
            String place = "";
            if (item.optString("place").equals("")) {
                place = "0";
            } else {
                place = item.optString("place");
            }
            // A non-empty place memo is wrapped in parentheses so it can be added straight after
            // the place label.
            String placeMemo = "";
            if ("".equals(item.optString("place_memo"))) {
                placeMemo = "";
            } else {
                placeMemo = String.format("(%s)", item.optString("place_memo"));
            }
            String bodyparts = item.optString("bodyparts");//部位
            String hSymptom = item.optString("hsymptom");  //內科症狀
            String hotherMemo = item.optString("hother_memo");//內科其他
            String aSymptom = item.optString("asymptom");  //外科症狀
            String aotherMemo = item.optString("aother_memo");//外科其他
            String msymptom = item.optString("msymptom");  //處理方法
            String heat = item.optString("heat");          //體溫

            String leavetime = item.optString("leave_time"); //保健室進出時間

            String memos = item.optString("memos");                         //備註

            String par_noti = item.optString("par_noti", "0");              //是否需要家長確認
            String par_notitime = item.optString("par_notitime");           //通知家長時間
            String par_readtime = item.optString("par_readtime");           //家長已讀時間
            String par_signTime = item.optString("par_signtime");           //家長簽名時間
            String par_noti_readtime = item.optString("par_noti_readtime");

            String tea_noti = item.optString("tea_noti", "0");             //是否需要老師確認
            String tea_notitime = item.optString("tea_notitime");          //老師通知時間
            String tea_readtime = item.optString("tea_readtime");          //老師閱讀時間
            String tea_signTime = item.optString("tea_signtime");          //老師簽名時間
            String tea_noti_readtime = item.optString("tea_noti_readtime");

            String tl_noti = item.optString("tl_noti", "0");
            String tl_notitime = item.optString("tl_notitime");
            String tl_readtime = item.optString("tl_readtime");
            String tl_noti_readtime = item.optString("tl_noti_readtime");

            String dir_noti = item.optString("dir_noti", "0");
            String dir_notitime = item.optString("dir_notitime");
            String dir_readtime = item.optString("dir_readtime");
            String dir_noti_readtime = item.optString("dir_noti_readtime");

            String prn_noti = item.optString("prn_noti", "0");
            String prn_notitime = item.optString("prn_notitime");
            String prn_readtime = item.optString("prn_readtime");
            String prn_noti_readtime = item.optString("prn_noti_readtime");

            String history = item.optString("history");//過往病史
            String status = item.optString("status");
            // These two-character side codes mean: "10" adds the left-side suffix, "01" the right
            // side, "11" both sides. The default "00" or any other value adds nothing.
            String eye_memo = item.optString("eye_memo", "00");
            String hand_memo = item.optString("hand_memo", "00");
            String foot_memo = item.optString("foot_memo", "00");
            // rest_status "1" marks a student still resting. It adds the expected-time prefix to
            // the leave line and shows the end-rest action.
            String rest_status = item.optString("rest_status", "0"); //觀察是否離開休息
            int mins = item.optInt("mins");
            String photo_paths = item.optString("photo_paths");

            String par_attention = item.optString("par_attention");
            String reply_idno = item.optString("reply_idno");
            String reply_time = item.optString("reply_time");
            //取得姓名
            String className = ClassRepository.getInstance(StdHealthActivity.this)
                    .getClassName(stdYear.concat(stdClassNo));                                    //取班級名稱
            StudentInfo student_data = StudentRepository.getInstance(StdHealthActivity.this).findByIdno(stdId);//取學生資料
            // The class name comes from stdyear concatenated with stdclassno. A student not found
            // in the repository gets an empty StudentInfo, so the name part falls back to whatever
            // an empty record returns.
            String name = String.format("%s %s號 %s %s", className, stdNo,
                    (student_data == null ? new StudentInfo() : student_data).getName(),
                    HealthUtils.getSymptomTitle(hSymptom, aSymptom));
            viewHolder.nameText.setText(name);

            //有過往病史時顯示圖示
            if (StringUtil.isBlank(history)) {
                viewHolder.sickImage.setVisibility(View.GONE);
            } else {
                viewHolder.sickImage.setVisibility(View.VISIBLE);
            }
            viewHolder.timeText.setText(DateUtil.formatDate(reg_date, true, "yyyy-MM-dd(E)HH:mm"));

            // Code 99 shows the "other" label plus the memo. Any other code indexes placeNames, so
            // code 3 shows placeNames[3] followed by the memo.
            if (StringUtil.isBlank(place) || place.equals("0")) {
                //無資料就不顯示
                viewHolder.placeLayout.setVisibility(View.GONE);
            } else if (place.equals("99")) {
                viewHolder.placeLayout.setVisibility(View.VISIBLE);
                viewHolder.placeText.setText("其他" + placeMemo);
            } else {
                viewHolder.placeLayout.setVisibility(View.VISIBLE);
                viewHolder.placeText.setText(placeNames[Integer.parseInt(place)] + placeMemo);
            }
            //檢查病名字串是否有符合命名
            String hTemp = "";
            // Each '1' at position i adds a separator and symptomNames[i]. hSymptom
            // "10000000000001" gives entries 0 and 13, and a memo is added only after the entry at
            // the string's last position.
            for (int i = 0; i < hSymptom.length(); i++) {
                if (hSymptom.charAt(i) == '1') {
                    hTemp = hTemp.concat(String.format("、%s", symptomNames[i]));
                    if (i == hSymptom.length() - 1 && !StringUtil.isBlank(hotherMemo)) {
                        hTemp = hTemp.concat(String.format("(%s)", hotherMemo));
                    }
                }
            }
            if (StringUtil.isBlank(hTemp)) {
                viewHolder.innerStatusBgView.setVisibility(View.GONE);
            } else {
                viewHolder.innerStatusBgView.setVisibility(View.VISIBLE);
                // substring(1) drops the separator in front of the first entry, which each step
                // adds before its name.
                viewHolder.innerStatusText.setText(hTemp.substring(1));
            }

            hTemp = "";
            // The same bitmask walk as above, applied to wound names and the wound memo. The hTemp
            // variable is reused after being cleared.
            for (int i = 0; i < aSymptom.length(); i++) {
                if (aSymptom.charAt(i) == '1') {
                    hTemp = hTemp.concat(String.format("、%s", woundNames[i]));
                    if (i == aSymptom.length() - 1 && !StringUtil.isBlank(aotherMemo)) {
                        hTemp = hTemp.concat(String.format("(%s)", aotherMemo));
                    }
                }
            }

            if (StringUtil.isBlank(hTemp)) {
                viewHolder.outerStatusBgView.setVisibility(View.GONE);
            } else {
                viewHolder.outerStatusBgView.setVisibility(View.VISIBLE);
                viewHolder.outerStatusText.setText(hTemp.substring(1));
            }

            //檢查部位字串是否有符合命名與規則
            String btemp = "";
            // For example, bodyparts "0100000000100" with eye_memo "10" and hand_memo "11" gives
            // the eye entry with its left suffix, then the upper-limb entry with its both-sides
            // suffix.
            for (int i = 0; i < bodyparts.length(); i++) {
                if (bodyparts.charAt(i) == '1') {
                    btemp = btemp.concat(String.format("、%s", bodyPartNames[i]));
                    if (i == 1) {//眼睛才要放此行
                        if (eye_memo.equals("10")) {
                            btemp = btemp.concat("(左眼)");
                        } else if (eye_memo.equals("01")) {
                            btemp = btemp.concat("(右眼)");
                        } else if (eye_memo.equals("11")) {
                            btemp = btemp.concat("(雙眼)");
                        }
                    } else if (i == 10) {//上肢才要放此行
                        if (hand_memo.equals("10")) {
                            btemp = btemp.concat("(左上肢)");
                        } else if (hand_memo.equals("01")) {
                            btemp = btemp.concat("(右上肢)");
                        } else if (hand_memo.equals("11")) {
                            btemp = btemp.concat("(雙上肢)");
                        }
                    } else if (i == 12) {//下肢才要放此行
                        if (foot_memo.equals("10")) {
                            btemp = btemp.concat("(左下肢)");
                        } else if (foot_memo.equals("01")) {
                            btemp = btemp.concat("(右下肢)");
                        } else if (foot_memo.equals("11")) {
                            btemp = btemp.concat("(雙下肢)");
                        }
                    }
                }
            }
            if (StringUtil.isBlank(btemp)) {
                viewHolder.bodyPartsLayout.setVisibility(View.GONE);
            } else {
                viewHolder.bodyPartsLayout.setVisibility(View.VISIBLE);
                viewHolder.bodyPartsText.setText(btemp.substring(1));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    viewHolder.bodyPartsText.isSingleLine();
                }
            }
            String msymptomTxt = HealthUtils.getMsymptomText(StdHealthActivity.this, item);

            if (StringUtil.isBlank(msymptomTxt)) {
                viewHolder.msymptomBgView.setVisibility(View.GONE);
            } else {
                viewHolder.msymptomBgView.setVisibility(View.VISIBLE);
                viewHolder.msymptomText.setText(msymptomTxt);
            }

            String bodyState = HealthUtils.getBodyStateText(item);

            if (StringUtil.isBlank(bodyState)) {
                viewHolder.bodyStateBgView.setVisibility(View.GONE);
            } else {
                viewHolder.bodyStateBgView.setVisibility(View.VISIBLE);
                viewHolder.bodyStateText.setText(bodyState);
            }


            // The leave line is hidden when leave_time is blank or when its characters 8 to 11 are
            // "0000", which means no time has been set.
            if (StringUtil.isBlank(leavetime) || leavetime.startsWith("0000", 8)) {  //離開時間
                viewHolder.leaveTimeText.setVisibility(View.GONE);
            } else {
                viewHolder.leaveTimeText.setVisibility(View.VISIBLE);
                // The parent pickup wording is used when the handling text contains
                // handleNames[5]. Otherwise it is the leave-the-room wording, with an
                // expected-time prefix while rest_status is still "1".
                if (msymptomTxt.contains("家長帶回")) {
                    viewHolder.leaveTimeText.setText(DateUtil.formatDate(leavetime, true, "於 HH:mm 由家長帶回"));
                } else {
                    viewHolder.leaveTimeText.setText(DateUtil.formatDate(leavetime, true, "於 HH:mm 離開保健室"));
                    if (!StringUtil.isBlank(rest_status) && "1".equals(rest_status)) {
                        viewHolder.leaveTimeText.setText("預計" + viewHolder.leaveTimeText.getText().toString());
                    }
                }
            }


            // Only resting records get the clickable end-rest action, which opens showRestDialog
            // for this record.
            if (rest_status.equals("1")) {
                viewHolder.noRestText.setVisibility(View.VISIBLE);
                viewHolder.noRestText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRestDialog(item);
                    }
                });
            } else {
                viewHolder.noRestText.setVisibility(View.GONE);
            }

            if (StringUtil.isBlank(memos)) {   //醫囑小叮嚀
                viewHolder.memoLayout.setVisibility(View.GONE);
                viewHolder.memoText.setVisibility(View.GONE);
            } else {
                viewHolder.memoLayout.setVisibility(View.VISIBLE);
                viewHolder.memoText.setVisibility(View.VISIBLE);
                viewHolder.memoText.setText(memos);
            }

            //回復用戶
            String replyUser = HealthUtils.getReplyUserText(context, reply_idno, reply_time);
            // The reply-user line is hidden for "par" and "std" users, and when HealthUtils
            // returns no text.
            if ("par".equals(dataManager.getUserType()) || "std".equals(dataManager.getUserType()) ||
                    StringUtil.isBlank(replyUser)) {
                viewHolder.replyUserText.setVisibility(View.GONE);
            } else {
                viewHolder.replyUserText.setVisibility(View.VISIBLE);
                viewHolder.replyUserText.setText(replyUser);
            }
            //須注意標記
            if (par_attention.equals("1")) {
                // Records flagged par_attention "1" get a pink background and an attention label.
                // All others are set back to white.
                viewHolder.itemLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                viewHolder.parAttentionText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemLayout.setBackgroundColor(Color.WHITE);
                viewHolder.parAttentionText.setVisibility(View.GONE);
            }
            // The notification section is hidden for status "0", the same value the wait tab
            // filters on.
            if (status.equals("0")) {
                viewHolder.notiLayout.setVisibility(View.GONE);
            } else {
                viewHolder.notiLayout.setVisibility(View.VISIBLE);
            }
            //家長區塊
            if (par_noti.equals("1")) {
                viewHolder.parNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.parNotiLayout.setVisibility(View.GONE);
            }
            // The bell icon shows whether a notification was sent: icon 3 when par_notitime is
            // set, icon 4 when it is not.
            if (StringUtil.isBlank(par_notitime)) {
                viewHolder.parNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.parNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }
            // A read counts if either read time is set. Parent and teacher blocks also show a
            // signed state when a sign time exists, and this takes the place of the read state.
            if (StringUtil.isBlank(par_readtime) && StringUtil.isBlank(par_noti_readtime)) {
                viewHolder.parReadText.setText("未讀");
            } else {
                if (!StringUtil.isBlank(par_signTime)) {
                    viewHolder.parReadText.setText("已簽");
                } else {
                    viewHolder.parReadText.setText("已讀");
                }
            }
            //老師區塊
            if (tea_noti.equals("1")) {
                viewHolder.teaNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.teaNotiLayout.setVisibility(View.GONE);
            }
            if (StringUtil.isBlank(tea_notitime)) {
                viewHolder.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }
            if (StringUtil.isBlank(tea_readtime) && StringUtil.isBlank(tea_noti_readtime)) {
                viewHolder.teaReadText.setText("未讀");
            } else {
                if (!StringUtil.isBlank(tea_signTime)) {
                    viewHolder.teaReadText.setText("已簽");
                } else {
                    viewHolder.teaReadText.setText("已讀");
                }
            }
            // Uses the position-name label held in HealthUtils. The tl, dir and prn blocks below
            // follow the same flag, bell and read rules, but have no signed state.
            viewHolder.tlPosNameText.setText(HealthUtils.firstPosName);
            if (tl_noti.equals("1")) {
                viewHolder.tlNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tlNotiLayout.setVisibility(View.GONE);
            }
            if (StringUtil.isBlank(tl_notitime)) {
                viewHolder.tlNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.tlNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }
            if (StringUtil.isBlank(tl_readtime) && StringUtil.isBlank(tl_noti_readtime)) {
                viewHolder.tlReadText.setText("未讀");
            } else {
                viewHolder.tlReadText.setText("已讀");
            }
            viewHolder.dirPosNameText.setText(HealthUtils.secondPosName);
            if (dir_noti.equals("1")) {
                viewHolder.dirNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dirNotiLayout.setVisibility(View.GONE);
            }
            if (StringUtil.isBlank(dir_notitime)) {
                viewHolder.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }
            if (StringUtil.isBlank(dir_readtime) && StringUtil.isBlank(dir_noti_readtime)) {
                viewHolder.dirReadText.setText("未讀");
            } else {
                viewHolder.dirReadText.setText("已讀");
            }
            if (prn_noti.equals("1")) {
                viewHolder.prnNotiLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.prnNotiLayout.setVisibility(View.GONE);
            }
            if (StringUtil.isBlank(prn_notitime)) {
                viewHolder.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow4);
            } else {
                viewHolder.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }
            if (StringUtil.isBlank(prn_readtime) && StringUtil.isBlank(prn_noti_readtime)) {
                viewHolder.prnReadText.setText("未讀");
            } else {
                viewHolder.prnReadText.setText("已讀");
            }
            //建立圖片
            if (StringUtil.isBlank(photo_paths)) {
                viewHolder.photoLayout.setVisibility(View.GONE);
            } else {
                viewHolder.photoLayout.setVisibility(View.VISIBLE);
                // Clears photos left by a recycled row before adding this record's photos.
                viewHolder.photoContainer.removeAllViews();
                // photo_paths is a comma-separated list, and each entry becomes its own inflated
                // photo view loaded by HealthUtils.
                String[] photos = photo_paths.split(",");
                View photoView = null;
                for (String fileName : photos) {
                    photoView = inflater.inflate(R.layout.item_photo, null);
                    HealthUtils.loadPhoto(StdHealthActivity.this, photoView, fileName);
                    viewHolder.photoContainer.addView(photoView);
                }
            }

            // Opens the reply screen with the record id and the whole record as a JSON string.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StdHealthActivity.this, StdReplyActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("object", item.toString());
                    startActivity(intent);
                }
            });

            // Shows the memo in the note dialog, titled with the formatted registration time.
            String finalMemos = memos;
            viewHolder.memoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNoteDialog(DateUtil.formatDate(reg_date, true, "yyyy-MM-dd(E) HH:mm 醫囑小叮嚀"),
                            String.format("請注意：%s", finalMemos));
                }
            });
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the parent for layout params but does not attach, since RecyclerView
            // attaches the row itself.
            View view = inflater.inflate(R.layout.item_std_health_2, parent, false);
            return new HealthViewHolder(view);
        }

        /**
         * Holds the view references for one row so binding does not repeat findViewById lookups.
         */
        class HealthViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout,
                    placeLayout, bodyPartsLayout, msymptomBgView, bodyStateBgView,
                    notiLayout, memoLayout, parNotiLayout,
                    teaNotiLayout, dirNotiLayout, prnNotiLayout;
            AlleTextView nameText, timeText, placeText, bodyPartsText,
                    msymptomText, bodyStateText, leaveTimeText, memoText,
                    parAttentionText, signText, parNotiText, parReadText,
                    teaReadText, dirPosNameText, dirReadText, prnReadText, noRestText;

            ImageView sickImage, parNotiImage, teaNotiImage,
                    dirNotiImage, prnNotiImage, enterImage;

            LinearLayout photoLayout, photoContainer;

            LinearLayout tlNotiLayout;
            AlleTextView tlPosNameText;
            ImageView tlNotiImage;
            AlleTextView tlReadText;

            LinearLayout innerStatusBgView;
            AlleTextView innerStatusText;

            LinearLayout outerStatusBgView;
            AlleTextView outerStatusText;

            AlleTextView replyUserText;


            HealthViewHolder(@NonNull View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                msymptomBgView = itemView.findViewById(R.id.tv_msymptom_bgView);
                bodyStateBgView = itemView.findViewById(R.id.bodyStateBgView);

                notiLayout = itemView.findViewById(R.id.linear_noti);
                memoLayout = itemView.findViewById(R.id.linear_memo);

                parNotiLayout = itemView.findViewById(R.id.linear_par_noti);
                teaNotiLayout = itemView.findViewById(R.id.linear_tea_noti);
                dirNotiLayout = itemView.findViewById(R.id.linear_dir_noti);
                prnNotiLayout = itemView.findViewById(R.id.linear_prn_noti);

                nameText = itemView.findViewById(R.id.tv_name);
                timeText = itemView.findViewById(R.id.tv_time);
                placeText = itemView.findViewById(R.id.tv_place);
                bodyPartsText = itemView.findViewById(R.id.tv_bodyparts);
                msymptomText = itemView.findViewById(R.id.tv_msymptom);
                bodyStateText = itemView.findViewById(R.id.tv_bodyState);

                leaveTimeText = itemView.findViewById(R.id.tv_leavetime);
                memoText = itemView.findViewById(R.id.tv_memo);
                parAttentionText = itemView.findViewById(R.id.tv_par_attention);
                signText = itemView.findViewById(R.id.tv_sign);
                parNotiText = itemView.findViewById(R.id.tv_par_noti);
                parReadText = itemView.findViewById(R.id.tv_par_read);
                teaReadText = itemView.findViewById(R.id.tv_tea_read);
                dirPosNameText = itemView.findViewById(R.id.tv_dir_posname);
                dirReadText = itemView.findViewById(R.id.tv_dir_read);
                prnReadText = itemView.findViewById(R.id.tv_prn_read);
                noRestText = itemView.findViewById(R.id.tv_no_rest);

                sickImage = itemView.findViewById(R.id.img_sick);
                parNotiImage = itemView.findViewById(R.id.img_par_noti);
                teaNotiImage = itemView.findViewById(R.id.img_tea_noti);
                dirNotiImage = itemView.findViewById(R.id.img_dir_noti);
                prnNotiImage = itemView.findViewById(R.id.img_prn_noti);
                enterImage = itemView.findViewById(R.id.img_enter);

                photoLayout = itemView.findViewById(R.id.linear_photo_layout);
                photoContainer = itemView.findViewById(R.id.linear_photo);

                tlNotiLayout = itemView.findViewById(R.id.linear_tl_noti);
                tlPosNameText = itemView.findViewById(R.id.tv_tl_posname);
                tlNotiImage = itemView.findViewById(R.id.img_tl_noti);
                tlReadText = itemView.findViewById(R.id.tv_tl_read);

                innerStatusBgView = itemView.findViewById(R.id.innerStatusBgView);
                innerStatusText = itemView.findViewById(R.id.innerStatus);
                outerStatusBgView = itemView.findViewById(R.id.outerStatusBgView);
                outerStatusText = itemView.findViewById(R.id.outerStatus);
                replyUserText = itemView.findViewById(R.id.replyUser);


                // These three views are hidden once at creation. onBindViewHolder never changes
                // their visibility, so they stay hidden, and timeText keeps getting text it never
                // shows.
                timeText.setVisibility(View.GONE);
                signText.setVisibility(View.GONE);
                parNotiText.setVisibility(View.GONE);
            }
        }

    }


}
