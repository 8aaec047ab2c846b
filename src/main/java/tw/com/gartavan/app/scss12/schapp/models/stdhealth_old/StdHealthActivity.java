/*
 * Shows the school health-room screen: it either hands homeroom teachers straight to their class
 * page, or uses two stored program permissions to pick one of four page modes, and onResume acts
 * on that mode. Record mode polls the server every ten seconds through AuthApi; the reply comes
 * back in onSuccess, which caches the array in records and runs applyRecordFilter to fill
 * RecordListAdapter according to the board tile chosen in filterStatus. Class mode fills a padded
 * grid from ClassRepository, and when both permissions are present a two-tab fragment switches
 * between the modes through onTabSelect. Ending a rest observation edits the record's leave_time
 * in a dialog, posts an update, and refetches the list once the update succeeds.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.ClassRepository;
import data.PreferenceHelper;
import app.session.SessionManager;
import data.StudentRepository;

import app.util.HealthUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.core.TabListener;
import app.core.ApiCallback4;
import app.core.Logger;
import app.core.FragmentFactory;
import app.core.ModelTabFragment;
import app.core.SchoolApp;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdHealthClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdHealthStatActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRegisterActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdReplyActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

/**
 * Acts as the callback for its own AuthApi requests (onSuccess and onFail, keyed by the request
 * name), for the tab fragment's selection and for the top bar's buttons.
 */
public class StdHealthActivity extends BaseActivity implements ApiCallback, ApiCallback4, TabListener {
    private SchoolApp settings;
    private UserInfo userInfo;
    /**
     * Keeps only the simple class name for log lines, taking the text after the last dot of the
     * fully qualified name.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Shown only while a rest-status update is in flight and dismissed in onSuccess or onFail;
     * board tile taps are ignored while it is visible.
     */
    private ProgressDialog loadingDialog;
    /**
     * Created anew by each startAutoRefresh call and cancelled in onPause and when tab 1 is
     * selected; it is null until the first start.
     */
    private Timer refreshTimer;

    private LinearLayout boardLayout, waitLayout, todayLayout, restLayout, newLayout;
    private AlleTextView waitCountText, todayCountText, restCountText, noDataText;
    private View waitIndicator, todayIndicator, restIndicator;
    private RecyclerView recordRecycler, classRecycler;

    private RecordListAdapter recordAdapter;
    private ClassListAdapter classAdapter;
    private ModelTabFragment healthTabFragment;

    /**
     * Filled by isHomeroomTeacher from the teacher's class and passed to the class page on
     * redirect; it stays empty when the user has no class.
     */
    private String classId = "";
    /**
     * Sent as the "title" extra to every screen this one opens; onTabSelect overwrites it with the
     * selected tab's title.
     */
    private String pageTitle = "健康照護系統";

    /**
     * Set by setupClassGrid and used by loadClassList as a modulus, so it must be positive and the
     * grid must be set up before any class list is loaded.
     */
    private int gridSpanCount;
    /**
     * 0 means neither permission, 1 the record list only, 2 the class grid only, 3 both behind
     * tabs; onResume branches on it.
     */
    private int pageMode;
    /**
     * Selects which cached records are listed: 0 keeps status "0", 1 keeps every record, 2 keeps
     * status "1" with rest_status "1". It starts at 0, matching the first tile.
     */
    private int filterStatus;
    /**
     * Holds the last non-empty array returned for get_health_acc; an empty reply leaves the
     * previous records in place.
     */
    private JSONArray records = new JSONArray();

    /**
     * Indexed by the numeric place code of a record, so "3" shows 普通教室; index 0 is a placeholder
     * that the binder hides, and code "99" is handled separately.
     */
    private final String[] placeOptions = {
            "請選擇地點", "操場", "遊戲運動器材",
            "普通教室", "專科教室", "走廊", "樓梯", "地下室",
            "體育館活動中心", "廁所", "校外", "其他"
    };

    /**
     * Position i names the symptom flagged by character i of a record's hsymptom string, so "0101"
     * lists 暈眩 and 頭痛.
     */
    private final String[] internalSymptoms = {
            "發燒", "暈眩", "噁心嘔吐", "頭痛", "牙痛", "胃痛", "腹痛",
            "腹瀉", "經痛", "氣喘", "流鼻血", "疹癢", "眼疾", "內科其他"
    };

    /**
     * Position i names the wound flagged by character i of a record's asymptom string.
     */
    private final String[] woundTypes = {
            "擦傷", "裂割刺傷", "夾壓傷", "挫撞傷", "扭傷", "灼燙傷",
            "叮咬傷", "骨折", "舊傷", "外科其他"
    };

    /**
     * Position i names the body part flagged by character i of bodyparts; positions 1, 10 and 12
     * also get a left, right or both suffix from the eye, hand and foot memos.
     */
    private final String[] bodyPartNames = {
            "頭", "眼", "口腔", "顏面", "耳鼻喉", "頸", "胸", "腹",
            "背", "肩", "上肢", "腰", "下肢", "臀部", "會陰部"
    };

    /**
     * Position i names the handling flagged by character i of msymptom; position 3 is followed by
     * a duration built from the record's mins.
     */
    private final String[] handlingOptions = {
            "傷科處理", "冰敷", "熱敷", "休息觀察", "通知家長",
            "家長帶回", "校方送醫", "衛生教育", "處理其他"
    };

    private final String[] durationOptions = {
            "請選擇時間", "5分鐘", "10分鐘", "20分鐘", "30分鐘",
            "1小時", "2小時", "3小時", "4小時", "5小時",
            "6小時", "7小時", "8小時"
    };

    /**
     * The redirect check runs before any view is bound, and its return keeps the rest of the setup
     * off an activity that is already finishing.
     */
    private void setupPage() {
        if (isHomeroomTeacher()) {
            Intent intent = new Intent(this, StdHealthClassActivity.class);
            intent.putExtra("classid", classId);
            intent.putExtra("title", pageTitle);
            startActivity(intent);
            finish();
            return;
        }

        bindViews();
        setupTabListeners();
        setupTopFragment("健康照護系統");

        // A program that is absent from the preferences counts as permission "0", so only a stored
        // value of "4" turns a feature on.
        String stdHealth = PreferenceHelper.getInstance(this).getProgram("stdhealth") == null ? "0"
                : PreferenceHelper.getInstance(this).getProgram("stdhealth").getPermission();
        String webHealth = PreferenceHelper.getInstance(this).getProgram("web-health") == null ? "0"
                : PreferenceHelper.getInstance(this).getProgram("web-health").getPermission();

        // With both permissions the recycler visibility is left to onTabSelect, which onResume
        // calls with the tab fragment's current index.
        if (stdHealth.equals("4") && webHealth.equals("4")) {
            pageMode = 3;
            boardLayout.setVisibility(View.VISIBLE);
            setupTabFragment();
            setupRecordList();
            setupClassGrid();
        } else if (stdHealth.equals("4")) {
            pageMode = 1;
            boardLayout.setVisibility(View.VISIBLE);
            recordRecycler.setVisibility(View.VISIBLE);
            classRecycler.setVisibility(View.GONE);
            setupRecordList();
        } else if (webHealth.equals("4")) {
            pageMode = 2;
            boardLayout.setVisibility(View.GONE);
            recordRecycler.setVisibility(View.GONE);
            classRecycler.setVisibility(View.VISIBLE);
            setupClassGrid();
        } else {
            // No list or grid is built in this mode; onResume shows a dialog and closes the
            // screen.
            pageMode = 0;
        }
    }

    /**
     * Builds the grid contents from every class in ClassRepository; blank JSONObjects act as
     * spacers, which ClassListAdapter hides because they carry no className.
     */
    private void loadClassList() {
        noDataText.setVisibility(View.GONE);

        List<ClassInfo> classInfoList = ClassRepository.getInstance(this).getAllClasses();
        List<JSONObject> classList = new ArrayList<>();
        String previousYear = "";

        for (ClassInfo info : classInfoList) {
            String year = info.getYear();
            String classid = info.getClassId();
            String className = info.getClassName();

            // Pads to a multiple of the span count whenever the year changes: with 4 columns and 6
            // classes in the first year, 6 % 4 = 2, so two spacers are added and the next year
            // starts at position 8, the first cell of a row. Classes of one year must arrive
            // together for this to hold.
            if (!year.equals(previousYear)) {
                // pad the grid so that each year starts on a new row
                while (classList.size() % gridSpanCount > 0) {
                    classList.add(new JSONObject());
                }
                previousYear = year;
            }

            // A JSONException drops only that class; the loop carries on with the rest.
            try {
                JSONObject item = new JSONObject();
                item.put("year", year);
                item.put("classid", classid);
                item.put("className", className);
                classList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        classAdapter.setClasses(classList);
    }

    /**
     * Estimates the column count by inflating one grid item with sample text and measuring it, so
     * every class name is expected to fit in roughly that width.
     */
    private void setupClassGrid() {
        View dummyView = LayoutInflater.from(this)
                .inflate(R.layout.models_std_basic_list_item, null, false);

        AlleTextView nameText = dummyView.findViewById(R.id.nameText);
        nameText.setText(" 一年一班 ");

        // column count from the width of a sample item
        int itemWidth = DisplayUtils.measureWidth(this, dummyView);
        // Integer division rounds down: a 1080-pixel screen and a 250-pixel item give 4 columns.
        gridSpanCount = settings.getScreenWidth() / itemWidth;

        classAdapter = new ClassListAdapter(this, new ArrayList<>());
        classRecycler.setLayoutManager(new GridLayoutManager(this, gridSpanCount));
        classRecycler.setAdapter(classAdapter);
    }

    /**
     * Rebuilds the visible list from the cached records each time it runs, both after a fetch and
     * after a tile tap, so switching tiles needs no network request. A filterStatus outside 0 to 2
     * yields an empty list.
     */
    private void applyRecordFilter() {
        List<JSONObject> filteredList = new ArrayList<>();

        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);

            String status = item.optString("status");
            String restStatus = item.optString("rest_status");

            switch (filterStatus) {
                case 0:
                    if (status.equals("0")) {
                        filteredList.add(item);
                    }
                    break;
                case 1:
                    filteredList.add(item);
                    break;
                case 2:
                    if (status.equals("1") && restStatus.equals("1")) {
                        filteredList.add(item);
                    }
                    break;
            }
        }

        recordAdapter.setRecords(filteredList);
    }

    /**
     * Must run before every other setup method, because they all read these view fields.
     */
    private void bindViews() {
        boardLayout = findViewById(R.id.linear_board);

        waitLayout = findViewById(R.id.linear_wait);
        waitCountText = findViewById(R.id.tv_wait);

        todayLayout = findViewById(R.id.linear_today);
        todayCountText = findViewById(R.id.tv_today);

        restLayout = findViewById(R.id.linear_rest);
        restCountText = findViewById(R.id.tv_rest);

        newLayout = findViewById(R.id.linear_new);
        noDataText = findViewById(R.id.noData);

        recordRecycler = findViewById(R.id.recyclerView1);
        classRecycler = findViewById(R.id.recyclerView2);

        waitIndicator = findViewById(R.id.view_wait);
        todayIndicator = findViewById(R.id.view_today);
        restIndicator = findViewById(R.id.view_rest);
    }

    /**
     * Starts with an empty list; records arrive later through setRecords.
     */
    private void setupRecordList() {
        recordAdapter = new RecordListAdapter(this, new ArrayList<>());
        recordRecycler.setLayoutManager(new LinearLayoutManager(this));
        recordRecycler.setAdapter(recordAdapter);
    }

    /**
     * One shared listener serves the three board tiles: it first returns every tile to its
     * unselected colours and hides every indicator, then highlights only the tapped tile and sets
     * the matching filterStatus.
     */
    private void setupTabListeners() {
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignoring taps while the loading dialog is up keeps the filter from changing in
                // the middle of a rest update.
                if (loadingDialog.isShowing()) {
                    return;
                }

                waitLayout.setBackgroundColor(Color.parseColor("#00000000"));
                todayLayout.setBackgroundColor(Color.parseColor("#00000000"));
                restLayout.setBackgroundColor(Color.parseColor("#00000000"));

                waitCountText.setTextColor(Color.parseColor("#2384f5"));
                todayCountText.setTextColor(Color.parseColor("#93c329"));
                restCountText.setTextColor(Color.parseColor("#ff6767"));

                waitCountText.setBackgroundColor(Color.WHITE);
                todayCountText.setBackgroundColor(Color.WHITE);
                restCountText.setBackgroundColor(Color.WHITE);

                waitIndicator.setVisibility(View.INVISIBLE);
                todayIndicator.setVisibility(View.INVISIBLE);
                restIndicator.setVisibility(View.INVISIBLE);

                int id = v.getId();
                if (id == R.id.linear_wait) {
                    filterStatus = 0;
                    waitIndicator.setVisibility(View.VISIBLE);
                    waitLayout.setBackgroundColor(Color.WHITE);
                    waitCountText.setTextColor(Color.WHITE);
                    waitCountText.setBackgroundColor(Color.parseColor("#2384f5"));

                } else if (id == R.id.linear_today) {
                    filterStatus = 1;
                    todayIndicator.setVisibility(View.VISIBLE);
                    todayLayout.setBackgroundColor(Color.WHITE);
                    todayCountText.setTextColor(Color.WHITE);
                    todayCountText.setBackgroundColor(Color.parseColor("#93c329"));

                } else if (id == R.id.linear_rest) {
                    filterStatus = 2;
                    restIndicator.setVisibility(View.VISIBLE);
                    restLayout.setBackgroundColor(Color.WHITE);
                    restCountText.setTextColor(Color.WHITE);
                    restCountText.setBackgroundColor(Color.parseColor("#ff6767"));
                }

                // Filters the cached records at once; the data itself is refreshed only by the
                // polling timer.
                applyRecordFilter();
            }
        };

        waitLayout.setOnClickListener(tabClickListener);
        todayLayout.setOnClickListener(tabClickListener);
        restLayout.setOnClickListener(tabClickListener);

        // Opens the registration screen for a new record, passing the current page title.
        newLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StdHealthActivity.this, StdRegisterActivity.class);
                intent.putExtra("title", pageTitle);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds the two tab titles and attaches a ModelTabFragment with index 0 selected, replacing
     * any fragment already in the container so that only one instance exists, for example after
     * the activity is recreated.
     */
    private void setupTabFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();

        Fragment fragment = manager.findFragmentById(R.id.modeltabLayout);

        JSONArray tabList = new JSONArray();
        String[] tabTitles = {"學生健康登錄", "健康量測紀錄"};

        for (String title : tabTitles) {
            try {
                JSONObject tab = new JSONObject();
                tab.put("tagName", title);
                tabList.put(tab);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (fragment == null) {
            healthTabFragment = ModelTabFragment.newInstance(tabList, 0);
            fragmentTransaction.add(R.id.modeltabLayout, healthTabFragment);
            fragmentTransaction.commit();

        } else {
            healthTabFragment = ModelTabFragment.newInstance(tabList, 0);
            fragmentTransaction.replace(R.id.modeltabLayout, healthTabFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * A delay of 0 fetches at once, and the period is seconds times 1000 ms, so 10 refreshes every
     * 10000 ms. The task runs on the Timer's own thread and only builds and posts the request; the
     * reply is handled in onSuccess.
     */
    private void startAutoRefresh(int seconds) {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchHealthRecords();
            }
        }, 0, seconds * 1000);
    }

    /**
     * Uses the same add-or-replace pattern as setupTabFragment for the top bar; any exception is
     * printed and the screen carries on without it.
     */
    private void setupTopFragment(String title) {
        try {
            FragmentManager manager = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();

            Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);

            if (fragment == null) {
                fragment = FragmentFactory.newInstance(title, 33);
                fragmentTransaction.add(R.id.modeltopLayout, fragment);
                fragmentTransaction.commit();

            } else {
                fragment = FragmentFactory.newInstance(title, 33);
                fragmentTransaction.replace(R.id.modeltopLayout, fragment);
                fragmentTransaction.commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so only its confirm button closes it.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Asks for the two notification position names; onSuccess stores them in HealthUtils, where
     * the record rows read them. It uses the same endpoint as the record fetch and differs only by
     * its method field and request name.
     */
    private void fetchPosNames() {
        JSONObject data = new JSONObject();

        try {
            data.put("method", "getNotiPosname");

        } catch (Exception e) {
            e.printStackTrace();
        }

        new AuthApi(this).postRequestWithParam("getNotiPosname",
                settings.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/select",
                data,
                settings.getAuthCode());
    }

    /**
     * Uses the same value for start and end date so that a single day's records come back; the
     * request name get_health_acc is the key onSuccess switches on.
     */
    private void fetchHealthRecords() {
        JSONObject data = new JSONObject();

        try {
            data.put("method", "getAppList");
            data.put("sdate", DateUtil.getCurrentDateTime(8));
            data.put("edate", DateUtil.getCurrentDateTime(8));
            data.put("noti_readtime", "1");

        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug(logTag, "data = " + data);

        new AuthApi(this).postRequestWithParam("get_health_acc",
                settings.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/select",
                data,
                settings.getAuthCode());
    }

    /**
     * Changes the caller's record object in place, which is the same object the adapter holds,
     * setting rest_status to "2" alongside the leave_time already written by the dialog. The
     * loading dialog stays up until onSuccess or onFail dismisses it, and a success triggers a
     * fresh fetch.
     */
    private void updateRestStatus(JSONObject data) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            data.put("method", "");
            data.put("rest_status", "2");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        new AuthApi(this).postRequestWithParam("update_health_acc",
                settings.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/update",
                data,
                settings.getAuthCode());
    }

    /**
     * settings, userInfo and loadingDialog must exist before setupPage, because the redirect check
     * reads userInfo and the tile listener reads loadingDialog.
     */
    private void initState() {
        settings = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        loadingDialog = new ProgressDialog(this);

        setupPage();

        // The position names live in static fields, so they are fetched only while either one is
        // still blank in this process.
        if (StringUtil.isBlank(HealthUtils.tlPosName) || StringUtil.isBlank(HealthUtils.dirPosName)) {
            fetchPosNames();
        }
    }

    /**
     * Returns true only when all three hold: the user type is "sch", the teacher has a class with
     * a non-blank id, and the job title contains 導師 or 級任. It sets classId as a side effect even
     * when a later check returns false.
     */
    private boolean isHomeroomTeacher() {
        if (!userInfo.getUserType().equals("sch")) {
            return false;
        }

        ClassInfo classInfo = SessionManager.getInstance(this).getTeacherClass(this);

        if (classInfo != null) {
            classId = classInfo.getClassId();
        }

        if (StringUtil.isBlank(classId)) {
            return false;
        }

        if (!userInfo.getJobTitle().contains("導師") && !userInfo.getJobTitle().contains("級任")) {
            return false;
        }

        return true;
    }

    /**
     * Shows a cancellable custom dialog whose white background has 60-pixel corners; its enter
     * button only dismisses it.
     */
    private void showNoticeDialog(String title, String message) {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.activity_std_record_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.layout);
        AlleTextView titleText = dialogView.findViewById(com.youth.banner.R.id.title);
        AlleTextView contentText = dialogView.findViewById(R.id.context);
        AlleTextView enterButton = dialogView.findViewById(R.id.enterBtn);

        DrawableBuilder.getInstance(this).solidColorHex("#ffffff")
                .cornerRadiusPx(60.0F).applyTo(dialogLayout);

        AlertDialog dialog = builder.create();

        titleText.setText(title);
        contentText.setText(message);

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Pre-fills a time picker with the record's leave time, or the current time when it is blank,
     * and on confirm writes back a leave_time that keeps the first eight characters and swaps in
     * the picked hour and minute before posting the update.
     */
    private void showRestTimeDialog(JSONObject item) {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_std_health_rest, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        AlleTextView contentText = dialogView.findViewById(R.id.tv_content);
        TimePicker timePicker = dialogView.findViewById(R.id.timePicker);
        AlleTextView cancelButton = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmButton = dialogView.findViewById(R.id.confirmBtn);

        String studentId = item.optString("idno");
        String leaveTime = item.optString("leave_time");

        if (StringUtil.isBlank(leaveTime)) {
            leaveTime = DateUtil.getCurrentDateTime(12);
        }

        // A student missing from the repository is replaced by an empty StudentInfo so that the
        // message can still be built.
        StudentInfo studentInfo = StudentRepository.getInstance(this).findByIdno(studentId);

        if (studentInfo == null) {
            studentInfo = new StudentInfo();
        }

        contentText.setText(String.format("確定以下列離開時間結束學生 %s的休息觀察狀態？", studentInfo.getName()));

        // leave_time is yyyyMMddHHmm
        timePicker.setCurrentHour(Integer.parseInt(leaveTime.substring(8, 10)));
        // leaveTime needs at least 12 digits here, since characters 8 to 12 are parsed as numbers;
        // "...1430" sets the picker to 14:30.
        timePicker.setCurrentMinute(Integer.parseInt(leaveTime.substring(10, 12)));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // leaveTime is reassigned above, so the listener below captures this unchanging copy
        // instead.
        String leaveTimeBase = leaveTime;

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pads to two ASCII digits under Locale.ROOT: 9 becomes "09", so choosing 15:05
                // gives the first eight characters followed by "1505".
                String hour = String.format(Locale.ROOT, "%02d", timePicker.getCurrentHour());
                String minute = String.format(Locale.ROOT, "%02d", timePicker.getCurrentMinute());

                try {
                    item.put("leave_time", leaveTimeBase.substring(0, 8).concat(hour).concat(minute));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                updateRestStatus(item);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * The top bar action opens the statistics screen.
     */
    @Override
    public void onTopBarAction() {
        Intent intent = new Intent(StdHealthActivity.this, StdHealthStatActivity.class);
        startActivity(intent);
    }

    /**
     * Dismisses the loading dialog and shows the server message, or a generic error when the reply
     * has no message field. A null para throws inside the try and is only printed.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        try {
            loadingDialog.dismiss();
            String message;

            if(para.has("message")){
                message = para.getString("message");
            }
            else{
                message = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon: "E01:Timeout" shows "Timeout", and a
            // message without a colon is shown whole, because indexOf gives -1 and +1 gives 0.
            String formatMsg = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), formatMsg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    /**
     * Dispatches on the request name given when the request was posted; any other name is ignored.
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject para, JSONArray dataArray) throws JSONException {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " +  dataArray + " extra = " + para);

        switch (apiName) {
            case "get_health_acc":
                // The three counts come from the reply's para object, not from the array; an empty
                // array only shows the no-data label and keeps the old list and counts.
                if (dataArray.length() > 0) {
                    noDataText.setVisibility(View.GONE);

                    waitCountText.setText(para.optString("waitcount"));
                    todayCountText.setText(para.optString("totalcount"));
                    restCountText.setText(para.optString("restcount"));

                    records = dataArray;
                    applyRecordFilter();
                }
                else{
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;

            case "getNotiPosname":
                // Only the first two entries are used, the first for the tl name and the second
                // for the dir name; further entries are ignored.
                if (dataArray.length() > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject item = dataArray.getJSONObject(i);

                        if (i == 0) {
                            HealthUtils.tlPosName = item.optString("pos_name", "");
                        }
                        if (i == 1) {
                            HealthUtils.dirPosName = item.optString("pos_name", "");
                        }
                    }
                }
                break;

            case "update_health_acc":
                // After a rest update the list is fetched again so that the record shows its new
                // rest state.
                loadingDialog.dismiss();
                fetchHealthRecords();
                break;
        }
    }

    /**
     * Called by the tab fragment and by onResume in mode 3: tab 0 shows the board and list and
     * starts polling, while tab 1 stops polling and shows the class grid.
     */
    @Override
    public void onTabSelect(int position) {
        switch (position) {
            case 0:
                pageTitle = "學生健康登錄";
                boardLayout.setVisibility(View.VISIBLE);
                recordRecycler.setVisibility(View.VISIBLE);
                classRecycler.setVisibility(View.GONE);
                startAutoRefresh(10);
                break;

            case 1:
                pageTitle = "健康量測紀錄";
                refreshTimer.cancel();
                boardLayout.setVisibility(View.GONE);
                recordRecycler.setVisibility(View.GONE);
                classRecycler.setVisibility(View.VISIBLE);
                loadClassList();
                break;
        }
    }

    /**
     * The layout must be set before initState, since bindViews looks up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.old_activity_std_health);
        initState();
    }

    /**
     * Stops polling while the screen is not visible; a cancelled Timer cannot be reused, which is
     * why startAutoRefresh creates a new one on resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        switch (pageMode) {
            case 0:
                // Without either permission a non-cancellable notice is shown, and its confirm
                // button closes the screen.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("權限不足。")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                break;

            case 1:
                startAutoRefresh(10);
                break;

            case 2:
                loadClassList();
                break;

            case 3:
                // Re-applies the tab selected before the pause, restarting polling when the list
                // tab is active.
                onTabSelect(healthTabFragment.getSelectedIndex());
                break;
        }
    }

    /**
     * Binds each health record JSON object to an item_std_health card, with the symptom and body
     * part flags, the leave time, the rest action, the memo, the notification states for five
     * recipients and the photos.
     */
    public class RecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private Context context;
        private final LayoutInflater inflater;

        public RecordListAdapter(Context context, List<JSONObject> list) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = list;
        }

        /**
         * Replaces the list reference and redraws every row.
         */
        public void setRecords(List<JSONObject> records) {
            items = records;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            RecordViewHolder recordTarget = (RecordViewHolder) holder;
            final JSONObject dataMap = items.get(position);

            final int id = dataMap.optInt("id");
            String stdyear = dataMap.optString("stdyear");
            String stdclassno = dataMap.optString("stdclassno");
            String stdno = dataMap.optString("stdno");
            String idno = dataMap.optString("pid");
            String regdates = dataMap.optString("reg_dates");
            // An empty place becomes "0", which the place branch below hides.
            String place = !dataMap.optString("place").equals("")
                    ? dataMap.optString("place") : "0";
            String bodyparts = dataMap.optString("bodyparts");
            String hsymptom = dataMap.optString("hsymptom");
            String asymptom = dataMap.optString("asymptom");
            String msymptom = dataMap.optString("msymptom");
            String heat = dataMap.optString("heat");
            String leaveTime = dataMap.optString("leave_time");
            String memo = dataMap.optString("memos");
            String pNoti = dataMap.optString("par_noti", "0");
            String pNotitime = dataMap.optString("par_notitime");
            String pReadtime = dataMap.optString("par_readtime");
            String pSigntime = dataMap.optString("par_signtime");
            String pNotiReadTime = dataMap.optString("par_noti_readtime");
            String tNoti = dataMap.optString("tea_noti", "0");
            String tNotitime = dataMap.optString("tea_notitime");
            String tReadtime = dataMap.optString("tea_readtime");
            String tSigntime = dataMap.optString("tea_signtime");
            String tNotiReadTime = dataMap.optString("tea_noti_readtime");
            String tlNoti = dataMap.optString("tl_noti", "0");
            String tlNotitime = dataMap.optString("tl_notitime");
            String tlReadtime = dataMap.optString("tl_readtime");
            String tlNotiReadTime = dataMap.optString("tl_noti_readtime");
            String dNoti = dataMap.optString("dir_noti", "0");
            String dNotitime = dataMap.optString("dir_notitime");
            String dReadtime = dataMap.optString("dir_readtime");
            String dNotiReadTime = dataMap.optString("dir_noti_readtime");
            String piNoti = dataMap.optString("prn_noti", "0");
            String piNotitime = dataMap.optString("prn_notitime");
            String piReadtime = dataMap.optString("prn_readtime");
            String piNotiReadTime = dataMap.optString("prn_noti_readtime");
            String history = dataMap.optString("history");
            String status = dataMap.optString("status");
            String eyeMemo = dataMap.optString("eye_memo", "00");
            String handMemo = dataMap.optString("hand_memo", "00");
            String footMemo = dataMap.optString("foot_memo", "00");
            String restStatus = dataMap.optString("rest_status", "0");
            int mins = dataMap.optInt("mins");
            String photos = dataMap.optString("photo_paths");
            String parAttention = dataMap.optString("par_attention");
            // Gives "(memo)" when place_memo has text, otherwise an empty string, so it can always
            // be appended.
            String placeMemoSuffix = "".equals(dataMap.optString("place_memo"))
                    ? "" : String.format("(%s)", dataMap.optString("place_memo"));

            // The class name is looked up by stdyear followed directly by stdclassno.
            String className = ClassRepository.getInstance(StdHealthActivity.this).getClassName(stdyear.concat(stdclassno));
            StudentInfo studentInfo = StudentRepository.getInstance(StdHealthActivity.this).findByIdno(idno);

            if (studentInfo == null) {
                studentInfo = new StudentInfo();
            }

            // Title line: class name, seat number with 號, student name, then the symptom title
            // that HealthUtils builds from the two symptom flag strings.
            final String record = String.format("%s %s號 %s %s", className, stdno, studentInfo.getName(),
                    HealthUtils.getSymptomTitle(hsymptom, asymptom));

            recordTarget.nameText.setText(record);

            if (StringUtil.isBlank(history)) {
                recordTarget.sickImage.setVisibility(View.GONE);
            } else {
                recordTarget.sickImage.setVisibility(View.VISIBLE);
            }

            recordTarget.timeText.setText(DateUtil.formatDate(regdates, true, "yyyy-MM-dd(E)HH:mm"));

            // Code "99" shows 其他 plus the memo suffix; any other non-zero code is parsed and used
            // as an index into placeOptions.
            if (StringUtil.isBlank(place) || place.equals("0")) {
                recordTarget.placeLayout.setVisibility(View.GONE);

            } else if (place.equals("99")) {
                recordTarget.placeLayout.setVisibility(View.VISIBLE);
                recordTarget.placeText.setText("其他" + placeMemoSuffix);

            } else {
                recordTarget.placeLayout.setVisibility(View.VISIBLE);
                recordTarget.placeText.setText(placeOptions[Integer.parseInt(place)] + placeMemoSuffix);
            }

            // Each flagged symptom is added with a leading 、, and substring(1) removes the first
            // one: hsymptom "1001" builds "、發燒、頭痛" and shows "發燒、頭痛".
            String inner = "";
            for (int i = 0; i < hsymptom.length(); i++) {
                if (hsymptom.charAt(i) == '1') {
                    inner = inner.concat(String.format("、%s", internalSymptoms[i]));
                }
            }

            if (StringUtil.isBlank(inner)) {
                recordTarget.innerStatusLayout.setVisibility(View.GONE);

            } else {
                recordTarget.innerStatusLayout.setVisibility(View.VISIBLE);
                recordTarget.innerStatusText.setText(inner.substring(1));
            }

            String outer = "";
            for (int i = 0; i < asymptom.length(); i++) {
                if (asymptom.charAt(i) == '1') {
                    outer = outer.concat(String.format("、%s", woundTypes[i]));
                }
            }

            if (StringUtil.isBlank(outer)) {
                recordTarget.outerStatusLayout.setVisibility(View.GONE);

            } else {
                recordTarget.outerStatusLayout.setVisibility(View.VISIBLE);
                recordTarget.outerStatusText.setText(outer.substring(1));
            }

            // Eye, hand and foot memos are two-character left/right flags: "10" adds the left
            // suffix, "01" the right, "11" both, and the default "00" adds nothing. bodyparts "01"
            // with eyeMemo "11" shows "眼(雙眼)".
            String part = "";
            for (int i = 0; i < bodyparts.length(); i++) {
                if (bodyparts.charAt(i) == '1') {
                    part = part.concat(String.format("、%s", bodyPartNames[i]));

                    if (i == 1) {
                        if (eyeMemo.equals("10")) {
                            part = part.concat("(左眼)");
                        } else if (eyeMemo.equals("01")) {
                            part = part.concat("(右眼)");
                        } else if (eyeMemo.equals("11")) {
                            part = part.concat("(雙眼)");
                        }

                    } else if (i == 10) {
                        if (handMemo.equals("10")) {
                            part = part.concat("(左上肢)");
                        } else if (handMemo.equals("01")) {
                            part = part.concat("(右上肢)");
                        } else if (handMemo.equals("11")) {
                            part = part.concat("(雙上肢)");
                        }

                    } else if (i == 12) {
                        if (footMemo.equals("10")) {
                            part = part.concat("(左下肢)");
                        } else if (footMemo.equals("01")) {
                            part = part.concat("(右下肢)");
                        } else if (footMemo.equals("11")) {
                            part = part.concat("(雙下肢)");
                        }
                    }
                }
            }

            if (StringUtil.isBlank(part)) {
                recordTarget.bodyPartsLayout.setVisibility(View.GONE);

            } else {
                recordTarget.bodyPartsLayout.setVisibility(View.VISIBLE);
                recordTarget.bodyPartsText.setText(part.substring(1));

                if (Build.VERSION.SDK_INT >= 29) {
                    recordTarget.bodyPartsText.isSingleLine();
                }
            }

            // The rest-observation option at index 3 has its duration appended directly: mins 90
            // gives "休息觀察1小時30分鐘", 120 gives "休息觀察2小時", and 45 gives "休息觀察45分鐘".
            String handle = "";
            for (int i = 0; i < msymptom.length(); i++) {
                if (msymptom.charAt(i) == '1') {
                    handle = handle.concat(String.format("、%s", handlingOptions[i]));

                    if (i == 3) {
                        if (mins >= 60) {
                            int min = mins % 60;

                            if (min == 0) {
                                handle = handle.concat(String.format("%s小時", mins / 60));

                            } else {
                                handle = handle.concat(String.format("%s小時%s分鐘", mins / 60, min));
                            }
                        } else {
                            handle = handle.concat(mins + "分鐘");
                        }
                    }
                }
            }

            if (StringUtil.isBlank(handle)) {
                recordTarget.msymptomText.setVisibility(View.GONE);

            } else {
                recordTarget.msymptomText.setVisibility(View.VISIBLE);
                recordTarget.msymptomText.setText(handle.substring(1));
            }

            // A blank temperature, or one that truncates to 0 such as "0.0", hides the row; "37.5"
            // shows "體溫37.5度".
            if (StringUtil.isBlank(heat) || (int) Float.parseFloat(heat) == 0) {
                recordTarget.temperatureLayout.setVisibility(View.GONE);

            } else {
                recordTarget.temperatureLayout.setVisibility(View.VISIBLE);
                recordTarget.temperatureText.setText(String.format("體溫%s度", heat));
            }

            // The leave time is hidden when it is blank or its HHmm part, starting at offset 8, is
            // "0000"; a shorter string makes startsWith return false, so it is shown.
            if (StringUtil.isBlank(leaveTime) || leaveTime.startsWith("0000", 8)) {
                recordTarget.leaveTimeText.setVisibility(View.GONE);

            } else {
                recordTarget.leaveTimeText.setVisibility(View.VISIBLE);

                // Checks the handling text built above, so the wording changes when 家長帶回 is among
                // the flagged options; otherwise an open rest (rest_status "1") gets the 預計
                // prefix.
                if (handle.contains("家長帶回")) {
                    recordTarget.leaveTimeText.setText(DateUtil.formatDate(leaveTime, true, "於 HH:mm 由家長帶回"));

                } else {
                    recordTarget.leaveTimeText.setText(DateUtil.formatDate(leaveTime, true, "於 HH:mm 離開保健室"));

                    if (!StringUtil.isBlank(restStatus) && "1".equals(restStatus)) {
                        recordTarget.leaveTimeText.setText("預計".concat(recordTarget.leaveTimeText.getText().toString()));
                    }
                }
            }

            // Only an open rest shows the end-rest button; the dialog edits this same record
            // object before posting the update.
            if (restStatus.equals("1")) {
                recordTarget.noRestText.setVisibility(View.VISIBLE);
                recordTarget.noRestText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRestTimeDialog(dataMap);
                    }
                });

            } else {
                recordTarget.noRestText.setVisibility(View.GONE);
            }

            if (StringUtil.isBlank(memo)) {
                recordTarget.memoLayout.setVisibility(View.GONE);
                recordTarget.memoText.setVisibility(View.GONE);

            } else {
                recordTarget.memoLayout.setVisibility(View.VISIBLE);
                recordTarget.memoText.setVisibility(View.VISIBLE);
                recordTarget.memoText.setText(memo);
            }

            // par_attention "1" tints the whole card and shows the attention label.
            if (parAttention.equals("1")) {
                recordTarget.itemLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                recordTarget.parAttentionText.setVisibility(View.VISIBLE);

            } else {
                recordTarget.itemLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                recordTarget.parAttentionText.setVisibility(View.GONE);
            }

            // The notification block is hidden for records whose status is still "0".
            if (status.equals("0")) {
                recordTarget.notiLayout.setVisibility(View.GONE);

            } else {
                recordTarget.notiLayout.setVisibility(View.VISIBLE);
            }

            // Each of the five recipient rows follows one pattern: visible when its *_noti flag is
            // "1", the yellow3 bell once a notify time exists and yellow4 before that, and 未讀
            // until a read time or noti-read time is present.
            if (pNoti.equals("1")) {
                recordTarget.parNotiLayout.setVisibility(View.VISIBLE);

            } else {
                recordTarget.parNotiLayout.setVisibility(View.GONE);
            }

            if (StringUtil.isBlank(pNotitime)) {
                recordTarget.parNotiImage.setImageResource(R.drawable.icon_bell_yellow4);

            } else {
                recordTarget.parNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if (StringUtil.isBlank(pReadtime) && StringUtil.isBlank(pNotiReadTime)) {
                recordTarget.parReadText.setText("未讀");

            } else {
                // Only the parent and teacher rows can show 已簽, which takes the place of 已讀 once a
                // sign time exists.
                if (!StringUtil.isBlank(pSigntime)) {
                    recordTarget.parReadText.setText("已簽");

                } else {
                    recordTarget.parReadText.setText("已讀");
                }
            }

            if (tNoti.equals("1")) {
                recordTarget.teaNotiLayout.setVisibility(View.VISIBLE);

            } else {
                recordTarget.teaNotiLayout.setVisibility(View.GONE);
            }

            if (StringUtil.isBlank(tNotitime)) {
                recordTarget.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow4);

            } else {
                recordTarget.teaNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if (StringUtil.isBlank(tReadtime) && StringUtil.isBlank(tNotiReadTime)) {
                recordTarget.teaReadText.setText("未讀");

            } else {
                if (!StringUtil.isBlank(tSigntime)) {
                    recordTarget.teaReadText.setText("已簽");

                } else {
                    recordTarget.teaReadText.setText("已讀");
                }
            }

            // Shows the name cached by fetchPosNames; until that reply arrives it is blank, and
            // rows already bound pick it up only on their next bind.
            recordTarget.tlPosnameText.setText(HealthUtils.tlPosName);

            if (tlNoti.equals("1")) {
                recordTarget.tlNotiLayout.setVisibility(View.VISIBLE);

            } else {
                recordTarget.tlNotiLayout.setVisibility(View.GONE);
            }

            if (StringUtil.isBlank(tlNotitime)) {
                recordTarget.tlNotiImage.setImageResource(R.drawable.icon_bell_yellow4);

            } else {
                recordTarget.tlNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if (StringUtil.isBlank(tlReadtime) && StringUtil.isBlank(tlNotiReadTime)) {
                recordTarget.tlReadText.setText("未讀");

            } else {
                recordTarget.tlReadText.setText("已讀");
            }

            recordTarget.dirPosnameText.setText(HealthUtils.dirPosName);

            if (dNoti.equals("1")) {
                recordTarget.dirNotiLayout.setVisibility(View.VISIBLE);

            } else {
                recordTarget.dirNotiLayout.setVisibility(View.GONE);
            }

            if (StringUtil.isBlank(dNotitime)) {
                recordTarget.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow4);

            } else {
                recordTarget.dirNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if (StringUtil.isBlank(dReadtime) && StringUtil.isBlank(dNotiReadTime)) {
                recordTarget.dirReadText.setText("未讀");

            } else {
                recordTarget.dirReadText.setText("已讀");
            }

            if (piNoti.equals("1")) {
                recordTarget.prnNotiLayout.setVisibility(View.VISIBLE);

            } else {
                recordTarget.prnNotiLayout.setVisibility(View.GONE);
            }

            if (StringUtil.isBlank(piNotitime)) {
                recordTarget.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow4);

            } else {
                recordTarget.prnNotiImage.setImageResource(R.drawable.icon_bell_yellow3);
            }

            if (StringUtil.isBlank(piReadtime) && StringUtil.isBlank(piNotiReadTime)) {
                recordTarget.prnReadText.setText("未讀");

            } else {
                recordTarget.prnReadText.setText("已讀");
            }

            // photo_paths is a comma-separated list, and the container is cleared first because a
            // recycled holder would otherwise keep the last record's photos.
            if (StringUtil.isBlank(photos)) {
                recordTarget.photoLayout.setVisibility(View.GONE);

            } else {
                recordTarget.photoLayout.setVisibility(View.VISIBLE);
                recordTarget.photoContainer.removeAllViews();

                String[] photoArray = photos.split(",");

                for(String photoUrl : photoArray){
                    View photoView = inflater.inflate(R.layout.item_photo, null);
                    HealthUtils.loadPhoto(StdHealthActivity.this, photoView, photoUrl);
                    recordTarget.photoContainer.addView(photoView);
                }
            }

            // Opens the reply screen with the record id and the whole record serialized as a JSON
            // string.
            recordTarget.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StdHealthActivity.this, StdReplyActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("object", dataMap.toString());
                    intent.putExtra("title", pageTitle);
                    startActivity(intent);
                }
            });

            // A memo tap shows the memo in a notice dialog titled with the record's registration
            // time.
            recordTarget.memoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNoticeDialog(DateUtil.formatDate(regdates, true, "yyyy-MM-dd(E) HH:mm 醫囑小叮嚀"),
                            String.format("請注意：%s", memo));
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_std_health, parent, false);
            return new RecordViewHolder(itemView);
        }

        /**
         * Looks up every view once per holder and permanently hides the time, sign and
         * parent-notice texts, so the binder's changes to them never show.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout, placeLayout, bodyPartsLayout, temperatureLayout,
                    notiLayout, memoLayout, parNotiLayout, teaNotiLayout, dirNotiLayout,
                    prnNotiLayout;

            AlleTextView nameText, timeText, placeText, bodyPartsText, msymptomText,
                    temperatureText, leaveTimeText, memoText, parAttentionText, signText,
                    parNotiText, parReadText, teaReadText, dirPosnameText, dirReadText,
                    prnReadText, noRestText;

            ImageView sickImage, parNotiImage, teaNotiImage, dirNotiImage,
                    prnNotiImage, enterImage;

            LinearLayout photoLayout;
            LinearLayout photoContainer;
            LinearLayout tlNotiLayout;
            AlleTextView tlPosnameText;
            ImageView tlNotiImage;
            AlleTextView tlReadText;

            LinearLayout innerStatusLayout;
            AlleTextView innerStatusText;
            LinearLayout outerStatusLayout;
            AlleTextView outerStatusText;

            RecordViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                placeLayout = itemView.findViewById(R.id.linear_place);
                bodyPartsLayout = itemView.findViewById(R.id.linear_bodyparts);
                temperatureLayout = itemView.findViewById(R.id.linear_temperture);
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
                temperatureText = itemView.findViewById(R.id.tv_temperture);
                leaveTimeText = itemView.findViewById(R.id.tv_leavetime);
                memoText = itemView.findViewById(R.id.tv_memo);
                parAttentionText = itemView.findViewById(R.id.tv_par_attention);
                signText = itemView.findViewById(R.id.tv_sign);
                parNotiText = itemView.findViewById(R.id.tv_par_noti);
                parReadText = itemView.findViewById(R.id.tv_par_read);
                teaReadText = itemView.findViewById(R.id.tv_tea_read);
                dirPosnameText = itemView.findViewById(R.id.tv_dir_posname);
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
                tlPosnameText = itemView.findViewById(R.id.tv_tl_posname);
                tlNotiImage = itemView.findViewById(R.id.img_tl_noti);
                tlReadText = itemView.findViewById(R.id.tv_tl_read);
                innerStatusLayout = itemView.findViewById(R.id.innerStatusBgView);
                innerStatusText = itemView.findViewById(R.id.innerStatus);
                outerStatusLayout = itemView.findViewById(R.id.outerStatusBgView);
                outerStatusText = itemView.findViewById(R.id.outerStatus);

                timeText.setVisibility(View.GONE);
                signText.setVisibility(View.GONE);
                parNotiText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the class grid; the spacer entries from loadClassList bind as hidden, unclickable
     * cells.
     */
    public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public ClassListAdapter(Context context, List<JSONObject> list) {
            inflater = LayoutInflater.from(context);
            items = list;
        }

        public void setClasses(List<JSONObject> classes) {
            items = classes;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder classTarget = (ClassViewHolder) holder;
            JSONObject dataMap = items.get(position);

            // Years "a", "b" and "c", in either case, become 1, 2 and 3, and other values are
            // kept; odd years get the blue background and even ones grey, so "B" turns grey and
            // "3" turns blue.
            String year = dataMap.optString("year");

            switch (year.toLowerCase(Locale.ROOT)) {
                case "a":
                    year = "1";
                    break;
                case "b":
                    year = "2";
                    break;
                case "c":
                    year = "3";
                    break;
            }

            // This local shadows the activity's classId field and is final so that the click
            // listener can capture it.
            final String classId = dataMap.optString("classid");
            String className = dataMap.optString("className");

            if (StringUtil.isBlank(className)) {
                classTarget.nameText.setVisibility(View.GONE);

            } else {
                classTarget.nameText.setVisibility(View.VISIBLE);

                if (!StringUtil.isBlank(year) && Integer.parseInt(year) % 2 != 0) {
                    classTarget.nameText.setBackgroundResource(R.drawable.pub_btn_blue_press11);

                } else {
                    classTarget.nameText.setBackgroundResource(R.drawable.pub_btn_grey_press4);
                }

                classTarget.nameText.setText(className);

                classTarget.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the class page with showHealthData set, passing this cell's class
                        // id and the current page title.
                        Intent intent = new Intent(StdHealthActivity.this, StdHealthClassActivity.class);
                        intent.putExtra("classid", classId);
                        intent.putExtra("showHealthData",true);
                        intent.putExtra("title", pageTitle);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_std_basic_list_item, parent, false);
            return new ClassViewHolder(itemView);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;

            ClassViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.nameText);
            }
        }
    }
}
