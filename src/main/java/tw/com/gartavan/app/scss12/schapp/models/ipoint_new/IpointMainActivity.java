/*
 * Shows the main screen for one point activity. It first settles which activity to show: the
 * stored activity JSON, else a uuid extra, else the first entry of the user's activity list. It
 * then fetches that activity's details and reason types and sets the screen up as manage, giver or
 * permit mode from the activity's flags. Each server request goes through AuthApi under an action
 * name, and onSuccess and onFail switch on that name to fill the point panel, the records list,
 * the chart, the announcement marker and the pending parent-give count. loadingDepth pairs
 * showLoading with onRequestDone, so the dialog closes only after the last counted request
 * answers. One shared click listener opens the other screens, passing the activity JSON and the
 * viewed date, and picks the target from the text the function buttons currently show.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import data.ClassRepository;
import app.session.SessionManager;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.ClassInfo;
import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;
import app.util.MultiLineRadarXAxisRenderer;
import app.util.MultiLineXAxisRenderer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.CustomRadarChart;
import tw.com.gartavan.app.scss12.schapp.tools.OutLineTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

/**
 * Receives every AuthApi response for this screen through onSuccess and onFail. Work on the
 * activity happens only after getSingleActivity has filled activityJson.
 */
public class IpointMainActivity extends BaseActivity implements ApiCallback, ApiCallback4{

    /**
     * Class name without its package, used as the log tag; for example a.b.IpointMainActivity
     * gives IpointMainActivity.
     */
    private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp session;
    private UserInfo userInfo;
    private ProgressDialog loadingDialog;
    /**
     * School-type rows for a manager view. loadActivityData replaces the list as a whole rather
     * than editing it.
     */
    private List<JSONObject> manageList = new ArrayList<>();
    /**
     * Starts empty, so the first onResume falls through to the uuid extra or the activity list.
     * After that, getSingleActivity replaces it, and every screen launched from here gets its
     * string form as "data".
     */
    private JSONObject activityJson = new JSONObject();
    private ManageAdapter manageAdapter;

    // 點數限制
    private final int minPoint =0, maxPoint=0,startIndex = 0;
    /**
     * validPoint is the total less used and bid points. totalPoint is overwritten by whichever
     * point response arrives last.
     */
    private int validPoint, totalPoint;
    /**
     * Viewed day, read by the code as year, month and day digits at 0–4, 4–6 and 6–8. Requests and
     * launched screens get it with "0000" appended.
     */
    private String currentDate = DateUtil.getNow(8);
    /**
     * Rebuilt from each getRecord response, with a "color" key added to every record.
     */
    private List<JSONObject> recordList = new ArrayList<>();
    /**
     * Rows of the last non-empty getSearch response. The rank screen is built from a sorted copy
     * of this list.
     */
    private List<JSONObject> searchList = new ArrayList<>();

    private View chartView;



    //權限功能
    private boolean isManage, isGiver, isGiverPar;
    private String stdClass;


    private String classId, schno;
    /**
     * These labels double as dispatch keys: the click listener compares a function button's shown
     * text against them, so changing a label here changes which screen that button opens.
     */
    private final String[] manageFuncNames = {"給點歷程","兌換管理","點數管理","活動設定"};
    private final String[] giveFuncNames = {"積點歷程","獎品兌換","積點學位","獎品競標"};
    private final String[] teacherFuncNames = {"給點歷程","獎品兌換","點數管理","班級列表"};

    //功能按鈕

    private AlleTextView funcBtnText3, funcBtnText4;



    //上面按鈕
    private AlleTextView tvBtnRed, tvBtnBlue;
    private ImageView iconBtnRed,iconBtnBlue;
    private LinearLayout stdRecordBar, layoutPointRecord, btnGiveRecord, btnPointMgt, dateLayout, chartLayout;
    private ImageView pointRecordIcon;
    private AlleTextView tvPointRecordTitle, tvPointRecord;


    private AlleTextView recordDateText;
    private ImageView btnLast, btnNext;

    private ImageView btnSearch;
    private ImageView pointRecordEnterBtn;
    float margin;

    private AlleTextView btnReason, btnReason2;




    //查詢資料
    private AlleTextView noDataText, noData2Text;

    //管理類
    private LinearLayout manageRecordBar;
    private RecyclerView recyclerView;
    private String schType;//管理者所屬的學校狀態

    // Loading 相關
    private ScrollView scrollView;//需要隱藏的組件
    private ImageView footerImage;//需要隱藏的組件
    private OutLineTextView titleText;

    /**
     * Result reported to the caller when the activity list comes back empty, just before this
     * screen finishes.
     */
    private final int cancelResultCode = 140 ;

    /**
     * Activity uuid from the launching intent. It is null when the extra is absent, and onResume
     * treats that as blank.
     */
    private String uuid = "";


    /**
     * Set once getAnnounce finds an announcement whose uuid is not in the read list.
     * showModelTopFragment reads it to choose the top bar variant.
     */
    private boolean announced = false;

    /**
     * Set only by setupManageMode. It sends func_btn4 to the class list and selects the
     * school-role top bar.
     */
    private boolean isSchoolRole = false;//是否為學校老師角色
    /**
     * showLoading raises it and onRequestDone lowers it, from both callbacks. The two activity
     * lookups show the dialog directly and are not counted, so their callbacks skip the decrement.
     */
    int loadingDepth = 0;//loading dialog 層數




    /**
     * Order matters here: views are bound before styleButtons and setupClickListeners use them,
     * and the uuid extra is read here so onResume can use it.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        IpointHelper.load();
        loadingDialog = new ProgressDialog(this);
        loadUuidExtra();
        bindViews();
        styleButtons();
        setupClickListeners();
    }


    private void setupClickListeners() {
        // One listener serves every registered view and switches on the view id. Several buttons
        // open different screens depending on mode and on the label they currently show.
        View.OnClickListener clickLisenter = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the loading dialog is up, so no screen opens while a
                // request is still being answered.
                if(loadingDialog.isShowing()){
                    return;
                }
                Intent intent = new Intent();
                switch (view.getId()) {
                    case R.id.btn_give_record://給點紀錄(給點老師版)
                        intent.putExtra("data",activityJson.toString());
                        // sdate is the viewed day plus "0000", the same form requestRecords sends
                        // as its start time.
                        intent.putExtra("sdate", currentDate.concat("0000"));
                        intent.putExtra("permit_idno",IpointHelper.targetUser.optString("idno"));
                        intent.putExtra("isGiverRecord",true);
                        // holdSum stays empty until a getGiveRecord response sets it, so the
                        // record screen gets an empty string before then.
                        intent.putExtra("hold_sum_str",holdSum);
                        intent.setClass(IpointMainActivity.this, IpointRecordActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.btn_red:
                        // Opens the give screen. In permit mode the same button reads 家長給點 for
                        // parents of a giver_par activity and opens the same target.
                        intent.putExtra("data",activityJson.toString());
                            intent.putExtra("function","give");
                            intent.setClass(IpointMainActivity.this, IpointReasonActivity.class);

                        startActivity(intent);
                        break;
                    case R.id.layout_point_record:
                       // callOnClick runs this same listener again with the other view's id, so
                       // givers land on the give history and everyone else on func_btn1's target.
                       if(isGiver)
                           btnGiveRecord.callOnClick();//給點歷程
                        else
                            funcBtn1.callOnClick();

                        break;
                    case R.id.btn_last:
                        // Steps the viewed day back by one and reloads records for the new day;
                        // btn_next does the same forward.
                        shiftRecordDate(-1);
                        break;
                    case R.id.btn_next:
                        shiftRecordDate(1);
                        break;
                    case R.id.btn_reason:
                    case R.id.btn_reason2:
                        intent.putExtra("data",activityJson.toString());
                        intent.putExtra("function","reason");
                        intent.setClass(IpointMainActivity.this, IpointReasonActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.btn_search:
                        // 管理類 查詢
                        intent.putExtra("function","saerch");
                        intent.putExtra("data",activityJson.toString());
                        intent.putExtra("sdate", currentDate.concat("0000"));
                        intent.setClass(IpointMainActivity.this, IpointSearchActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.btn_blue:

                        // When the blue button's label reads 查詢學生, the tap is forwarded to the
                        // search button's handler, and no intent is started from here.
                        if("查詢學生".equals(tvBtnBlue.getText().toString())){
                            btnSearch.performClick();
                            return;
                        }else if(IpointHelper.isClassTeacher()) {//班導兌換獎品
                            // The user's grade must parse as an int, because Integer.parseInt
                            // throws otherwise. The matching ClassInfo supplies the classid handed
                            // to the class-teacher choose screen.
                            String grade = userInfo.getGrade();
                            ClassRepository classRepository = ClassRepository.getInstance(IpointMainActivity.this);
                            ClassInfo classInfo = classRepository.getClassInfo(Integer.parseInt(grade));
                            classId = classInfo.getClassId();
                            intent.putExtra("data", activityJson.toString());
                            intent.putExtra("classid", classId);
                            intent.setClass(IpointMainActivity.this, IpointClsTeaChooseActivity.class);
                        }else {//兌換獎品學生
                            intent.putExtra("data", activityJson.toString());
                            intent.putExtra("permit_idno",IpointHelper.targetUser.optString("idno"));
                            intent.putExtra("function","gift");
                            intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                        }
                        startActivity(intent);
                        break;
                    case R.id.btn_point_mgt://學生點數管理
                        intent.putExtra("data", activityJson.toString());
                        intent.putExtra("function","pointMgt");
                        intent.setClass(IpointMainActivity.this, IpointPointMgtActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.manage_record_bar:
                    case R.id.std_record_bar:
                        // The listed students by their points: 班排 for a class teacher's class, else 校排.
                        List<JSONObject> ranked = new ArrayList<>(searchList);
                        // Sorts by sum, highest first, on a copy so searchList keeps its server
                        // order; for example, sums 50 and 80 put the 80 row first.
                        java.util.Collections.sort(ranked, (first, second) -> second.optInt("sum") - first.optInt("sum"));
                        intent.putExtra("data", activityJson.toString());
                        intent.putExtra("rank_data", new JSONArray(ranked).toString());
                        // The rank screen is told which bar was tapped: 4 for the student bar, 2
                        // for the manage bar.
                        intent.putExtra("show", view.getId() == R.id.std_record_bar ? 4 : 2);
                        intent.setClass(IpointMainActivity.this, IpointRankActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.tv_record_date://選擇日期
                        openDatePicker();
                        break;
                    case R.id.tv_announce:
                        intent.putExtra("data",activityJson.toString());
                        intent.putExtra("function","parApply");
                        // parApplyList is filled by the same getParApply response that makes this
                        // link visible with its pending count.
                        intent.putExtra("applyList",parApplyList.toString());
                        intent.setClass(IpointMainActivity.this, IpointParApplyActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.func_btn1:
                        //班導
                        if(manageFuncNames[0].equals(funcBtnText1.getText().toString())||teacherFuncNames[0].equals(funcBtnText1.getText().toString())) {

                            intent.putExtra("data",activityJson.toString());
                            intent.putExtra("sdate", currentDate.concat("0000"));
                            intent.putExtra("permit_idno",IpointHelper.targetUser.optString("idno"));
                            intent.putExtra("isGiverRecord",true);
                            intent.putExtra("hold_sum_str",holdSum);
                            intent.setClass(IpointMainActivity.this, IpointRecordActivity.class);
                            startActivity(intent);

                        }else {
                            intent.putExtra("data",activityJson.toString());
                            intent.putExtra("function","record");
                            intent.putExtra("mypoint",validPoint);
                            intent.putExtra("std_class",stdClass);
                            intent.putExtra("sdate", currentDate.concat("0000"));
                            intent.putExtra("permit_idno",IpointHelper.targetUser.optString("idno"));
                            intent.setClass(IpointMainActivity.this, IpointRecordActivity.class);
                            startActivity(intent);
                        }
                        break;
                    case R.id.func_btn2:

                        // A class-teacher giver whose second button reads 獎品兌換 goes to the
                        // class-teacher choose screen. That label matches giveFuncNames[1], so the
                        // class-teacher and isGiver checks keep permit users out of this branch.
                        if(IpointHelper.isClassTeacher()&&
                                teacherFuncNames[1].equals(funcBtnText2.getText().toString())
                                && isGiver){
                            String grade = userInfo.getGrade();
                            ClassRepository classRepository = ClassRepository.getInstance(IpointMainActivity.this);
                            ClassInfo classInfo = classRepository.getClassInfo(Integer.parseInt(grade));
                            classId = classInfo.getClassId();
                            intent.putExtra("data", activityJson.toString());
                            intent.putExtra("classid", classId);
                            intent.setClass(IpointMainActivity.this, IpointClsTeaChooseActivity.class);
                            startActivity(intent);
                        }
                        else if(manageFuncNames[1].equals(funcBtnText2.getText().toString())) {
                            //點數兌換
                            intent.putExtra("data",activityJson.toString());
                            intent.putExtra("permit_idno",IpointHelper.targetUser.optString("idno"));
                            intent.putExtra("function","gift");
                            intent.putExtra("tag",1);
                            intent.putExtra("hold_sum",holdSum);
                            intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                            startActivity(intent);
                        }
                        else{
                            // Permit users reach the prize exchange only when the activity has
                            // awd_prize set; otherwise isFunctionOpen shows a notice and nothing
                            // opens.
                            if(isFunctionOpen(giveFuncNames[1])){
                                //點數兌換
                                intent.putExtra("data",activityJson.toString());
                                intent.putExtra("permit_idno",IpointHelper.targetUser.optString("idno"));
                                intent.putExtra("function","gift");
                                intent.putExtra("tag",1);
                                intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                                startActivity(intent);
                            }
                        }
                        break;
                    case R.id.func_btn3:
                        // A class-teacher giver's 點數管理 button and the manage-mode one open the
                        // same point-management screen.
                        if(IpointHelper.isClassTeacher()
                                &&teacherFuncNames[2].equals(funcBtnText3.getText().toString())
                                && isGiver
                        ) {//點數管理
                                intent.putExtra("data",activityJson.toString());
                                intent.putExtra("function","pointMgt");
                                intent.setClass(IpointMainActivity.this, IpointPointMgtActivity.class);
                                startActivity(intent);
                        }
                        else if(manageFuncNames[2].equals(funcBtnText3.getText().toString())) {//點數管理
                            intent.putExtra("data",activityJson.toString());
                            intent.putExtra("function","pointMgt");
                            intent.setClass(IpointMainActivity.this, IpointPointMgtActivity.class);
                            startActivity(intent);
                        }
                        else {
                            // In permit mode the third button is 積點學位, opened with tag 0 and gated
                            // by the activity's awd_degree flag.
                            if(isFunctionOpen(giveFuncNames[2])){
                                //積點學位
                                intent.putExtra("data",activityJson.toString());
                                intent.putExtra("permit_idno",IpointHelper.targetUser.optString("idno"));
                                intent.putExtra("function","gift");
                                intent.putExtra("tag",0);
                                intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                                startActivity(intent);
                            }
                        }
                        break;
                    case R.id.func_btn4:
                        //班導 和 行政 顯示班級列表
                        if(teacherFuncNames[3].equals(funcBtnText4.getText().toString())) {
                            intent.putExtra("data",activityJson.toString());
                            intent.putExtra("function","pointMgt");
                            intent.setClass(IpointMainActivity.this, IpointClassListActivity.class);
                            startActivity(intent);
                        }
                        else if(isSchoolRole){
                            intent.putExtra("data",activityJson.toString());
                            intent.putExtra("function","pointMgt");
                            intent.setClass(IpointMainActivity.this, IpointClassListActivity.class);
                            startActivity(intent);
                        }else if(manageFuncNames[3].equals(funcBtnText4.getText().toString())) {
                            //活動設定
                            intent.putExtra("data",activityJson.toString());
                            intent.putExtra("function","setting");
                            intent.setClass(IpointMainActivity.this, IpointNewActivity.class);
                            // Request code 101 pairs with onActivityResult, which closes this
                            // screen when the settings screen returns RESULT_OK.
                            startActivityForResult(intent,101);
                        }
                        else {
                            // The fourth permit button, 獎品競標, opens the award screen with tag 2
                            // only when awd_bid is set.
                            if(isFunctionOpen(giveFuncNames[3])){
                                //獎品競標
                                intent.putExtra("data",activityJson.toString());
                                intent.putExtra("permit_idno",IpointHelper.targetUser.optString("idno"));
                                intent.putExtra("function","gift");
                                intent.putExtra("tag",2);
                                intent.setClass(IpointMainActivity.this, IpointAwdActivity.class);
                                startActivity(intent);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        // Only views registered below reach the listener. The function button images and labels
        // are not registered and rely on their parent LinearLayout.
        btnRed.setOnClickListener(clickLisenter);
        btnBlue.setOnClickListener(clickLisenter);
        btnLast.setOnClickListener(clickLisenter);
        btnNext.setOnClickListener(clickLisenter);
        btnReason.setOnClickListener(clickLisenter);
        btnReason2.setOnClickListener(clickLisenter);
        btnSearch.setOnClickListener(clickLisenter);

        announceText.setOnClickListener(clickLisenter);
        recordDateText.setOnClickListener(clickLisenter);

        funcBtn1.setOnClickListener(clickLisenter);
        funcBtn2.setOnClickListener(clickLisenter);
        funcBtn3.setOnClickListener(clickLisenter);
        funcBtn4.setOnClickListener(clickLisenter);
        btnPointMgt.setOnClickListener(clickLisenter);
        manageRecordBar.setOnClickListener(clickLisenter);
        stdRecordBar.setOnClickListener(clickLisenter);
        btnGiveRecord.setOnClickListener(clickLisenter);
        layoutPointRecord.setOnClickListener(clickLisenter);

    }

    /**
     * Also assigns the fields declared further down the class, such as btnRed, btnBlue,
     * functionBar and funcBtn1–4. It must run before anything touches them.
     */
    private void bindViews(){
        scrollView = (ScrollView)findViewById(R.id.scroll_view_need_hide);
        footerImage = (ImageView)findViewById(R.id.fotter_need_hide);
        titleText = findViewById(R.id.tv_title);
        btnRed = findViewById(R.id.btn_red);
        btnBlue = findViewById(R.id.btn_blue);
        recordDateText = findViewById(R.id.tv_record_date);
        btnLast = findViewById(R.id.btn_last);
        btnNext = findViewById(R.id.btn_next);
        noDataText = findViewById(R.id.tv_noData);
        noData2Text = findViewById(R.id.tv_noData2);
        btnReason = findViewById(R.id.btn_reason);
        btnSearch = findViewById(R.id.btn_search);
        btnReason2 = findViewById(R.id.btn_reason2);
        manageRecordBar = findViewById(R.id.manage_record_bar);
        recyclerView = findViewById(R.id.recyclerViewManage);
        announceText = findViewById(R.id.tv_announce);
        iconBtnRed = findViewById(R.id.icon_btn_red);
        giverLayout = findViewById(R.id.giver_layout);//積點老師版面
        btnGiveRecord = findViewById(R.id.btn_give_record);//給點歷程
        btnPointMgt = findViewById(R.id.btn_point_mgt);//點數管理(學生)
        stdRecordBar = findViewById(R.id.std_record_bar);
        redTvLayout = findViewById(R.id.layout_btn_red_tv);
        tvBtnRed = findViewById(R.id.tv_btn_red);
        tvBtnBlue = findViewById(R.id.tv_btn_blue);
        iconBtnBlue = findViewById(R.id.icon_btn_blue);
        functionBar = (LinearLayout)findViewById(R.id.function_bar);
        funcBtn1 = (LinearLayout)findViewById(R.id.func_btn1);
        funcBtn2 = (LinearLayout)findViewById(R.id.func_btn2);
        funcBtn3 = (LinearLayout)findViewById(R.id.func_btn3);
        funcBtn4 = (LinearLayout)findViewById(R.id.func_btn4);
        funcBtnPic1 = (ImageView) findViewById(R.id.func_btn_pic1);
        funcBtnPic2 = (ImageView) findViewById(R.id.func_btn_pic2);
        funcBtnPic3 = (ImageView) findViewById(R.id.func_btn_pic3);
        funcBtnPic4 = (ImageView) findViewById(R.id.func_btn_pic4);
        funcBtnText1 = (AlleTextView) findViewById(R.id.func_btn_text1);
        funcBtnText2 = (AlleTextView) findViewById(R.id.func_btn_text2);
        funcBtnText3 = (AlleTextView) findViewById(R.id.func_btn_text3);
        funcBtnText4 = (AlleTextView) findViewById(R.id.func_btn_text4);

        // 積點歷程的版型
        layoutPointRecord = findViewById(R.id.layout_point_record);
        pointRecordIcon = findViewById(R.id.point_record_p_icon);
        pointRecordEnterBtn = findViewById(R.id.point_record_enter_btn);
        tvPointRecordTitle = findViewById(R.id.tv_point_record_title);
        tvPointRecord = findViewById(R.id.tv_point_record);

        dateLayout = (LinearLayout) findViewById(R.id.layout_date_pick);
        chartLayout = findViewById(R.id.chart_layout);

    }

    /**
     * Runs after every getSingleActivity response, including the ones after onResume, so each call
     * rebuilds adapters, resets button labels and re-sends every data request for the activity.
     */
    private void applyActivityInfo() {
        showModelTopFragment();
        String title = this.activityJson.optString("activity_name");
        // The mode flags come only from the activity JSON: is_manage wins over is_giver, and
        // giver_par must be the string "1".
        isManage = activityJson.optBoolean("is_manage");
        isGiver = activityJson.optBoolean("is_giver");
        isGiverPar = activityJson.optString("giver_par").equals("1");

        //活動過期時間,若過期則顯示灰色
        String endDate = activityJson.optString("edate");

        // set title text
        this.titleText.setText(title);

        //活動結束
        if(Long.parseLong(endDate)< Long.parseLong(DateUtil.getNow(12))){
            titleText.setTextColor(Color.parseColor("#afafaf"));
        }

        // Only class teachers ask for pending parent gives. The blue button is shown when the
        // activity is not tied to a classid.
        if(IpointHelper.isClassTeacher()){
            //查詢待審核的家長給點
            requestParGive();
            if(activityJson.isNull("classid")||"".equals(activityJson.optString("classid")))
                btnBlue.setVisibility(View.VISIBLE);
        }

        // Exactly one setup runs, and mode is set before it because the point fragment created by
        // later responses is built with mode.
        if (isManage) {
            mode = "manage";
            setupManageMode();
        } else if (isGiver) {
            mode = "giver";
            setupGiverMode();
        } else {
            mode = "permit";
            setupPermitMode();

            // 本月第一天至下月第一天
            int days  = DateUtil.getDaysOfMonth(Integer.parseInt(currentDate.substring(0,4)),Integer.parseInt(currentDate.substring(4,6)));
            String first  = currentDate.substring(0,6)+"01";
            // Adding the month's day count to the 1st lands on the 1st of the next month; for
            // example, a 30-day month gives the 1st plus 30 days.
            String last  = DateUtil.addDays(currentDate.substring(0,6)+"01",days);
            // This month-bounded request and the unbounded one below both write totalPoint.
            // Whichever response arrives last wins. Only the unbounded one writes validPoint and
            // (getValidPoint) updates the point fragment, and only the month one updates the
            // record title and number.
            requestValidPoint(first,last);
            requestValidPoint("","");
        }

        // Runs after the mode setup because it reads the blue button's final visibility.
        adjustEmptyBar();
        requestAnnounce();
        // A zero shift keeps the viewed day and starts the day's record or search request. It runs
        // last, once the adapter for the mode exists.
        shiftRecordDate(0);
    }

    /**
     * Giver mode: the recycler gets a fresh empty adapter, and both branches below finish with
     * giverLayout hidden and the four-slot functionBar shown.
     */
    private void setupGiverMode() {
        manageAdapter = new ManageAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(manageAdapter);

        this.giverLayout.setVisibility(View.VISIBLE);//給點老師版面
        this.functionBar.setVisibility(View.GONE);
        dateLayout.setVisibility(View.VISIBLE);
        btnReason.setVisibility(View.GONE);
        btnRed.setVisibility(View.VISIBLE);

        // Class teachers get all four teacher buttons, with the second repainted blue and labelled
        // 獎品兌換. Other givers lose the second button entirely.
        if(IpointHelper.isClassTeacher()){// 給點老師
            btnBlue.setVisibility(View.GONE);
            giverLayout.setVisibility(View.GONE);
            functionBar.setVisibility(View.VISIBLE);
            DrawableBuilder.getInstance(this).solidColorHex("#5EA8FE").cornerRadiusPx(4).applyTo(funcBtn2);
            funcBtnPic2.setImageResource(R.drawable.icon_ipoint_btn_search);
            funcBtnPic3.setImageResource(R.drawable.icon_ipoint_btn_point_mgt);
            funcBtnPic4.setImageResource(R.drawable.icon_acc_cards);
            funcBtnText1.setText(teacherFuncNames[0]);
            funcBtnText2.setText(teacherFuncNames[1]);
            funcBtnText3.setText(teacherFuncNames[2]);
            funcBtnText4.setText(teacherFuncNames[3]);
            funcBtnText4.setText("班級列表");
        }
        else {
            giverLayout.setVisibility(View.GONE);
            functionBar.setVisibility(View.VISIBLE);
            funcBtn2.setVisibility(View.GONE);
            funcBtnPic2.setImageResource(R.drawable.icon_ipoint_btn_search);
            funcBtnPic3.setImageResource(R.drawable.icon_ipoint_btn_point_mgt);
            funcBtnPic4.setImageResource(R.drawable.icon_acc_cards);
            funcBtnText1.setText(teacherFuncNames[0]);
            funcBtnText3.setText(teacherFuncNames[2]);
            funcBtnText4.setText(teacherFuncNames[3]);
            funcBtnText4.setText("班級列表");
        }
        // Fetches the already-given and held sums for the target user's idno within the user's
        // school; the response fills the record panel and the point fragment.
        requestGiveRecords(IpointHelper.targetUser.optString("idno"), userInfo.getSchoolNo());

    }

    /**
     * Manage mode keeps the red give button only for managers who are also givers, and labels the
     * function buttons with the manage names.
     */
    private void setupManageMode() {
        manageAdapter = new ManageAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(manageAdapter);
        btnReason.setVisibility(View.VISIBLE);
        if(!isGiver){//整體對於IPOINT能管理不能給(只分析不能給)的老師 紅點消失
            btnRed.setVisibility(View.GONE);
        }
        iconBtnBlue.setImageResource(R.drawable.icon_ipoint_btn_search);
        functionBar = (LinearLayout)findViewById(R.id.function_bar);
        funcBtnPic3.setImageResource(R.drawable.icon_ipoint_btn_point_mgt);
        funcBtnPic4.setImageResource(R.drawable.icon_ipoint_btn_setting);
        funcBtnText1.setText(manageFuncNames[0]);
        funcBtnText2.setText(manageFuncNames[1]);
        funcBtnText3.setText(manageFuncNames[2]);
        funcBtnText4.setText(manageFuncNames[3]);

        String creator_role = activityJson.optString("creator_role");
        // Activities created by a school, or by edu when the user's school number does not end in
        // "9999", turn the fourth button into the class list and mark the school role.
        if(creator_role.equals("school")||(creator_role.equals("edu") && !userInfo.getSchoolNo().endsWith("9999") )){
            funcBtnPic4.setImageResource(R.drawable.icon_acc_cards);
            funcBtnText4.setText("班級列表");
            isSchoolRole = true;
            // Redrawn at once so the top bar switches to the school-role variant without waiting
            // for the announcement check.
            showModelTopFragment();
        }

        dateLayout.setVisibility(View.VISIBLE);
        requestGiveRecords(IpointHelper.targetUser.optString("idno"), userInfo.getSchoolNo());
    }

    private void setupPermitMode() {
        // Only a parent, and only when the activity allows parent giving, sees the red button,
        // relabelled 家長給點.
        if( "par".equals(userInfo.getRole())&& isGiverPar){
            tvBtnRed.setText("家長給點");
            btnRed.setVisibility(View.VISIBLE);
        }else {
            btnRed.setVisibility(View.GONE);
        }
        tvPointRecord.setTextColor(Color.parseColor("#1f62c7"));
        pointRecordIcon.setImageResource(R.drawable.icon_ipoint_dark_blue_p);

        // Permit users see the reason chart and the permit function names. The date picker row is
        // hidden, so the viewed day stays today.
        chartLayout.setVisibility(View.VISIBLE);
        btnReason.setVisibility(View.VISIBLE);
        functionBar.setVisibility(View.VISIBLE);
        funcBtnPic3.setImageResource(R.drawable.icon_ipoint_btn_degree);
        funcBtnPic4.setImageResource(R.drawable.icon_ipoint_btn_bid);
        funcBtnText1.setText(giveFuncNames[0]);
        funcBtnText2.setText(giveFuncNames[1]);
        funcBtnText3.setText(giveFuncNames[2]);
        funcBtnText4.setText(giveFuncNames[3]);

        dateLayout.setVisibility(View.GONE);

    }

    /**
     * With the blue button gone, the red button's text is centred and the spacer inside it is
     * shown to fill the freed width.
     */
    private void  adjustEmptyBar(){
        if(this.btnBlue.getVisibility()==View.GONE){
            redTvLayout.setGravity(Gravity.CENTER);
            View view = redTvLayout.findViewById(R.id.space);
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Folds records into one total per reason type, then draws nothing, a bar chart or a radar
     * chart depending on how many types remain.
     */
    private void drawPointChart(JSONArray reasonTypeCountArr) {
        Map<String, Integer> pointMap = new HashMap<>();
        float[] pointFloatArr;
        float[] scaledPointArr;
        String[] pointLabelArr;
        String[] pointColorArr;

        //單一事由的最大點數，用於雷達圖比例
        Integer maxPoint = 0;

        //加總同類型事由的點數
        for(int i = 0; i < reasonTypeCountArr.length(); i++) {
            JSONObject jsonObj = reasonTypeCountArr.optJSONObject(i);
            String typeId = jsonObj.optString("reason_type_id");
            Integer point = jsonObj.optInt("point");

            // Records with the same reason_type_id add up; for example, +10 and −3 of one type
            // give 7.
            if(pointMap.containsKey(typeId)) {
                pointMap.put(typeId, pointMap.get(typeId) + point);
            }
            else {
                pointMap.put(typeId, point);
            }

        }
        // The scale is the largest summed type by its size, as the chart draws sums.
        for (Integer sum : pointMap.values()) {
            // Absolute value, so a type that sums negative can still set the scale.
            maxPoint = Math.max(maxPoint, Math.abs(sum));
        }

        // 設定點數以及顏色陣列
        pointFloatArr = new float[pointMap.size()];
        scaledPointArr = new float[pointMap.size()];
        pointLabelArr = new String[pointMap.size()];
        pointColorArr = new String[pointMap.size()];

        //將轉換後的資料存進原本定義的陣列中
        int index = 0;
        // Map iteration order decides the order of labels, values and colours. All four arrays
        // share one index, so they stay aligned.
        for (String key : pointMap.keySet()) {
            // The label keeps the signed sum, while the drawn length below uses the absolute
            // value.
            pointLabelArr[index] = formatPointLabel(IpointHelper.reasonTypeNames.get(key), pointMap.get(key));
            // A sum of −30 draws as 30; a sum of 30 is kept as is.
            pointFloatArr[index] = (pointMap.get(key) > 0) ? pointMap.get(key) : -pointMap.get(key);
            // Scales each type so that the largest summed type reaches 95 on the radar's fixed
            // 0–100 axis. For example, sums of 40 and 20 give 95 and 47.5.
            scaledPointArr[index] = pointFloatArr[index] / maxPoint * 95;

            pointColorArr[index] = IpointHelper.getReasonTypeColor(key);

            index ++;
        }

        // 1. 沒紀錄
        if (pointMap.size() == 0) {
            showEmptyChart();
        }
        else if (pointMap.size() > 3 ) {
            showRadarChart(pointLabelArr, scaledPointArr, pointColorArr);
        }
        else {
            showBarChart(pointLabelArr, pointFloatArr, pointColorArr);
        }

    }

    /**
     * Each of the three permit features is open only when its activity flag is the string "1". Any
     * other name, or a closed feature, shows a notice and returns false.
     */
    private boolean isFunctionOpen(String functionName) {

        if(giveFuncNames[1].equals(functionName) && this.activityJson.optString("awd_prize").equals("1"))//獎品兌換
            return true;
        else if(giveFuncNames[2].equals(functionName)&& this.activityJson.optString("awd_degree").equals("1"))//積點學位
            return true;
        else if(giveFuncNames[3].equals(functionName)&& this.activityJson.optString("awd_bid").equals("1"))//獎品競標
            return true;
        else {
            showAlert(getString(R.string.notice),"此活動未開啟 「"+functionName+"」 功能");
            return false;
        }
    }


    /**
     * Paints rounded solid backgrounds. Each colour is shared by a giver-layout button and the
     * function-bar button in the same place.
     */
    private void styleButtons() {
        margin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);

        // 上方 眉毛按鈕
        DrawableBuilder.getInstance(this).solidColorHex("#ff667b").cornerRadiusPx(4).applyToViews(new View[]{btnGiveRecord,funcBtn1});
        DrawableBuilder.getInstance(this).solidColorHex("#565fe4").cornerRadiusPx(4).applyToViews(new View[]{btnPointMgt,funcBtn3});
        DrawableBuilder.getInstance(this).solidColorHex("#00d7e3").cornerRadiusPx(4).applyTo(funcBtn2);
        DrawableBuilder.getInstance(this).solidColorHex("#ff9546").cornerRadiusPx(4).applyTo(funcBtn4);


        // 積點歷程區塊
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(13).applyTo(layoutPointRecord);

        // 查詢事由 大按鈕
        DrawableBuilder.getInstance(this).solidColorHex("#0ec1cc").cornerRadiusPx(margin).applyToViews(new View[]{btnReason,btnReason2});
    }

    private void loadUuidExtra() {
        this.uuid = getIntent().getStringExtra("uuid");
    }

    /**
     * Moves currentDate by the given number of days and refreshes the label. School-role users
     * reload activity data for that day; everyone else reloads the personal records of the target
     * user, falling back to their own idno.
     */
    private void shiftRecordDate(int days) {
        this.currentDate = DateUtil.addDays(currentDate,days);
        this.recordDateText.setText(DateUtil.formatDate(currentDate,true,"yyyy-MM-dd(E)"));

        if("sch".equals(userInfo.getRole())){
            loadActivityData();
        }else {
            requestRecords(IpointHelper.targetUser.optString("idno",userInfo.getIdno()), null,null,null,null);
        }
    }


    private void openDatePicker() {
        // DatePickerDialog months run 0–11, so one is taken off the stored month here and added
        // back in onDateSet.
        int year = Integer.parseInt(currentDate.substring(0,4));
        int month = Integer.parseInt(currentDate.substring(4,6))-1;
        int day = Integer.parseInt(currentDate.substring(6,8));

        DatePickerDialog dialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String yearStr = String.valueOf(year);
                String monthStr = String.valueOf(month+1);
                String dayStr = String.valueOf(day);

                // Zero-pads month and day to two digits; for example, month index 2 and day 5 give
                // "03" and "05". month<9 tests the 0-based index before the +1.
                String date = String.format("%s%s%s",yearStr,month<9? "0"+monthStr:monthStr,day<10? "0"+dayStr:dayStr);
                recordDateText.setText(DateUtil.formatDate(date,true,"yyyy-MM-dd(E)"));
                currentDate = date;
                // A zero shift re-sends the request for the picked day without moving it again.
                shiftRecordDate(0);
            }
        }, year,month, day);

        dialog.show();
    }


    /**
     * Chooses the record query for school-role users. Class teachers get their own class, managers
     * get a list of school types or a single-type search, and others get their whole school.
     */
    private void loadActivityData() {
        // Class teachers use the class view unless they manage an activity that is not bound to a
        // classid.
        if (IpointHelper.isClassTeacher() && (!isManage||(!activityJson.isNull("classid")&&!"".equals(activityJson.optString("classid")))) ){

            this.stdRecordBar.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);

            String grade = userInfo.getGrade();
            ClassRepository classRepository = ClassRepository.getInstance(this);
            ClassInfo classInfo = classRepository.getClassInfo(Integer.parseInt(grade));
            classId = classInfo.getClassId();

            schno = userInfo.getSchoolNo();
            // With a blank permit_idno, requestRecords asks for a one-day getSearch filtered by
            // school and class.
            requestRecords(null, null,schno,null,classId);

        }else if(IpointHelper.isManager()){
            String schtypes = activityJson.optString("schtypes");
            // Without schtypes, every known school type becomes a row, and no request is sent for
            // this path.
            if(StringUtil.isBlank(schtypes)){
                manageList = IpointHelper.schoolTypeList;
                recyclerView.setVisibility(View.VISIBLE);
                manageAdapter.updateItems(manageList);//管理者的條列式查詢學校集合
            }else {
                //學校狀態清單大於一筆需要條列式查詢學校，否則查詢單一學校狀態的資料
                String[] typesArr = schtypes.split(",");
                List typeList = Arrays.asList(typesArr);
                // Two or more comma-separated types keep only the schoolTypeList entries whose
                // "value" is one of them; each kept entry becomes one row.
                if(typeList.size()>1){
                    List<JSONObject> types = new ArrayList<>();
                    for (JSONObject json:IpointHelper.schoolTypeList){
                        if(typeList.contains(json.optString("value"))){
                            types.add(json);
                        }
                    }
                    this.manageList =types ;
                    recyclerView.setVisibility(View.VISIBLE);
                    manageAdapter.updateItems(types);//條列式查詢學校集合
                }else {
                    // A single type skips the list and searches that type directly.
                    schType = (String) typeList.get(0);
                    manageRecordBar.setVisibility(View.VISIBLE);
                    requestRecords(null, schType,null,null,null);
                }
            }
        }
        else {
            // Anyone else searches the whole school for the viewed day.
            schno = userInfo.getSchoolNo();
            requestRecords(null, null,schno,null,null);
        }
    }


    /**給點的畫面需要動態調整位置畫面*/
    private LinearLayout functionBar,giverLayout;
    /**
     * Assigned in bindViews even though declared here. Their labels decide the click dispatch.
     */
    private LinearLayout funcBtn1, funcBtn2, funcBtn3, funcBtn4;
    private ImageView funcBtnPic1, funcBtnPic2, funcBtnPic3, funcBtnPic4;
    private AlleTextView funcBtnText1, funcBtnText2;


    private AlleTextView announceText;
    private LinearLayout redTvLayout;
    /**
     * mode is manage, giver or permit after applyActivityInfo and goes into each new point
     * fragment. holdSum is the formatted held sum from getGiveRecord.
     */
    private String  mode = "",holdSum = "";

    private LinearLayout btnRed,btnBlue;


    /**
     * Pending parent-give rows from getParApply, forwarded as a string when tv_announce is tapped.
     */
    private JSONArray parApplyList;

    //記錄所有api成功後執行
    @Override
    public void onSuccess(String action, String status, JSONObject message, JSONArray para)    throws JSONException {
        // Both callbacks switch on the action name given to AuthApi, not on the server "method"
        // parameter. The two can differ, as with getValidPoint and getParApply.
        Logger.log(simpleClassName, "ApiName = " + action + " returnCode = " + status + " para = " + para+ " extra = "+message);

        // The two activity lookups open the dialog without showLoading, so they skip the decrement
        // to keep loadingDepth balanced.
        if(!"getSingleActivity".equals(action)&&!"getActivity".equals(action))
            onRequestDone();

        switch (action){
            //查詢目前可使用的點數
            case "getValidPoint":

                totalPoint = message.optInt("sum");
                int sumUsed = message.optInt("sum_used");//已使用的點數
                int bidUsed= message.optInt("bid_used");//競標出去的點數
                // For example, sum 120, sum_used 30 and bid_used 10 leave 80 valid points.
                validPoint = totalPoint- sumUsed-bidUsed;
                //剩餘=總共-已使用-競標出去

                Logger.log(simpleClassName," extra = "+ message);
                // Only the unbounded point request replaces the top point fragment.
                showPointFragment(IpointHelper.formatPoint(validPoint));
                break;
            case "getValidPointMonth":
                // The month-bounded request shows the month's earned sum as 本月獲得 in the record
                // panel.
                totalPoint = message.optInt("sum");
                tvPointRecordTitle.setText("本月獲得");
                tvPointRecord.setText(IpointHelper.formatPoint(totalPoint));
                break;
            case "getGiveRecord":
                int alreadyGiveSum = message.optInt("already_give_sum");//已發出的點數
                int holdSumInt = message.optInt("hold_sum");

                tvPointRecordTitle.setText("已發出點數");
                tvPointRecord.setText(IpointHelper.formatPoint(alreadyGiveSum));

                // Kept as text so the record and award screens receive the same formatted value
                // the fragment shows.
                holdSum = IpointHelper.formatPoint(holdSumInt);
                showPointFragment(holdSum);
                break;
            case "getRecord":
                recordList = new ArrayList<>();
                // Removes the previous chart before drawing. Each draw path sets chartView and
                // adds it, so only one chart is in the layout at a time.
                chartLayout.removeView(chartView);//del chartView
                for(int i =startIndex; i<para.length(); i++) {
                    JSONObject jsonObj = para.optJSONObject(i);
                    // Stores the reason type's colour on each record for later use by the list.
                    jsonObj.put("color", IpointHelper.getReasonTypeColor(jsonObj.optString("reason_type_id")));
                    recordList.add(jsonObj);
                }
                drawPointChart(para);
                break;
            case "getSearch":
                if(para.length()>0) {
                    this.noDataText.setVisibility(View.GONE);

                    // Class teachers use the student bar set in loadActivityData, so only other
                    // users get the manage bar here.
                    if(!IpointHelper.isClassTeacher())
                        manageRecordBar.setVisibility(View.VISIBLE);

                    this.recyclerView.setVisibility(View.VISIBLE);
                    searchList = new ArrayList<>();//查詢紀錄
                    for (int i = startIndex; i < para.length(); i++) {
                        JSONObject jsonObj = para.optJSONObject(i);
                        searchList.add(jsonObj);
                    }
                    manageAdapter.updateItems(searchList);
                }else {
                    // An empty result hides both bars and the list and shows the no-data text.
                    manageRecordBar.setVisibility(View.GONE);
                    stdRecordBar.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                    manageRecordBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);

                }
                break;
            case "updateActivity":
                // A successful update closes this screen through the same path as the top bar's
                // back action.
                onTopBarBack();
                break;
            // 查詢場域清單
            case "getActivity":
                // Only the first activity in the list is opened. The return skips the switch's
                // break because nothing else follows.
                if(para.length()>0){
                    JSONObject actJson = para.optJSONObject(0);
                    String uuid = actJson.optString("uuid");
                    requestSingleActivity(uuid);
                    return;
                }else {
                    // No activity at all reports cancelResultCode to the caller and closes.
                    setResult(cancelResultCode);
                    finish();
                }

                break;

            case "getSingleActivity":

                // An empty detail response changes nothing, so the screen keeps its previous
                // setup.
                if(para.length()>0){
                    JSONObject actJson = para.optJSONObject(0);
                    // Reason types are renamed from type_id and type_name to id, name and status.
                    // An entry missing either key is added as an empty object, so its map key and
                    // name both become empty strings.
                    if(message.has("reason_type_list")){
                        JSONArray reasonTypeArr = message.optJSONArray("reason_type_list");
                        actJson.put("reason_type_list", reasonTypeArr);
                        JSONArray resTArr = new JSONArray();
                        for (int i = 0; i < reasonTypeArr.length(); i++) {
                            JSONObject myTypeObj = reasonTypeArr.getJSONObject(i);
                            JSONObject newTypeObj = new JSONObject();
                            if (myTypeObj.has("type_id") && myTypeObj.has("type_name")) {
                                newTypeObj.put("id", myTypeObj.optString("type_id"));
                                newTypeObj.put("name", myTypeObj.optString("type_name"));
                                newTypeObj.put("status", myTypeObj.optString("status"));
                            }
                            resTArr.put(newTypeObj);
                        }
                        IpointHelper.setReasonTypes(buildReasonTypeMap(resTArr),resTArr);
                    }
                    // Reason types and point limits go to IpointHelper before applyActivityInfo,
                    // because charts and labels read reason names and colours from there.
                    IpointHelper.setPointLimits(message.optJSONArray("point_limit_list"));
                    this.activityJson = actJson;
                    applyActivityInfo();
                }
                break;
            case "getAnnounce":
                ArrayList<String> announceArrayList = new ArrayList<>();
                String uuidAnnouce = IpointHelper.getReadAnnounceUuids(this);
                for(int i = startIndex;i<para.length();i++){
                    JSONObject jsonObj = para.optJSONObject(i);
                    // Each uuid is checked as a substring of the stored read-uuid string. The
                    // first unread one sets the flag, redraws the top bar and stops the loop.
                    if(!uuidAnnouce.contains(jsonObj.getString("uuid"))){
                        announced = true;
                        showModelTopFragment();
                        break;
                    }
                }
                break;
            case "getParApply":
                if(para.length()>0){
                    announceText.setVisibility(View.VISIBLE);
                    // Shows the number of pending parent gives, for example "3筆家長給點待審核 >" for
                    // three rows.
                    announceText.setText(String.format("%d筆家長給點待審核 >",para.length()));
                    parApplyList = para;
                }else{
                    announceText.setVisibility(View.GONE);
                }
                break;
        }
    }



    /**
     * Maps each reason type id to its name. A null array gives an empty map, and a later duplicate
     * id overwrites the earlier one.
     */
    private HashMap<String, String> buildReasonTypeMap(JSONArray resTArr) {

        HashMap<String, String> reasonTypeMap = new HashMap<String, String>();
        if(resTArr==null)
            return reasonTypeMap;

        for (int i = 0; i < resTArr.length(); i++) {
            JSONObject jsonObj = resTArr.optJSONObject(i);
            reasonTypeMap.put(jsonObj.optString("id"),jsonObj.optString("name"));
        }
        return reasonTypeMap;
    }

    /**
     * Counted by showLoading and answered under the action getGiveRecord. It passes the target
     * idno and the given school number.
     */
    private void requestGiveRecords(String stdIdno,String schno) {
        loadingDialog.setMessage(getString(R.string.loading));
        showLoading();
        try {
            JSONObject jsonObjparam = new JSONObject();
            jsonObjparam.put("method", "getGiveRecord");
            jsonObjparam.put("activity_uuid", activityJson.optString("uuid"));
            jsonObjparam.put("idno",stdIdno);
            jsonObjparam.put("schno",schno);
            AuthApi api = new AuthApi(this);
            api.postRequestWithParam("getGiveRecord", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", jsonObjparam, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  查詢待審核的家長給點
     * */
    private void requestParGive() {
        loadingDialog.setMessage(getString(R.string.loading));
        showLoading();
        try {
            JSONObject jsonObjparam = new JSONObject();
            // The server method is getParGive while the callback action is getParApply; onSuccess
            // switches on the action.
            jsonObjparam.put("method", "getParGive");
            jsonObjparam.put("activity_uuid", activityJson.optString("uuid"));

            // The classid comes from the user's grade through ClassRepository, which requires the
            // grade to parse as an int.
            if(IpointHelper.isClassTeacher()){
                String grade = userInfo.getGrade();
                ClassRepository classRepository = ClassRepository.getInstance(this);
                ClassInfo classInfo = classRepository.getClassInfo(Integer.parseInt(grade));
                String grade1 = classInfo.getClassId();
                jsonObjparam.put("classid", grade1);
            }

            AuthApi api = new AuthApi(this);
            api.postRequestWithParam("getParApply", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", jsonObjparam, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  查詢紀錄，未指定 permit_idno 時以目前日期查詢 (getSearch)
     * */
    private void requestRecords(String permit_idno,String permit_schtype,String permit_schno,String permit_year,String grade) {
        loadingDialog.setMessage(getString(R.string.loading));
        showLoading();
        try {
            // Starts as a personal record query. The callback action becomes getSearch when no
            // permit_idno is given.
            String method = "getRecord";

            JSONObject jsonObjparam = new JSONObject();
            jsonObjparam.put("method", method);
            jsonObjparam.put("activity_uuid", activityJson.optString("uuid"));
            jsonObjparam.put("permit_idno",permit_idno);
            // With no idno, the query covers the viewed day from its start to the start of the
            // next day, each with "0000" appended.
            if (StringUtil.isBlank(permit_idno)){
                jsonObjparam.put("sdate", currentDate.concat("0000"));
                String nextDay  = DateUtil.addDays(currentDate,1);
                jsonObjparam.put("edate", nextDay.concat("0000"));
                method = "getSearch";//查詢
            }
            // Only one filter pair is sent, in this priority: school and class, then school and
            // year, then school alone, then school type alone. For example, the class-teacher call
            // passes both school and class and takes the first branch.
            if(!StringUtil.isBlank(permit_schno)&&!StringUtil.isBlank(grade)){
                jsonObjparam.put("permit_schno", permit_schno);
                jsonObjparam.put("permit_classid", grade);
            }else if(!StringUtil.isBlank(permit_schno)&&!StringUtil.isBlank(permit_year)){
                jsonObjparam.put("permit_schno", permit_schno);
                jsonObjparam.put("permit_year", permit_year);
            }else if(!StringUtil.isBlank(permit_schno)){
                jsonObjparam.put("permit_schno", permit_schno);

            }else if(!StringUtil.isBlank(permit_schtype)) {
                jsonObjparam.put("permit_schtype", permit_schtype);
            }

            AuthApi api = new AuthApi(this);
            api.postRequestWithParam(method, session.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", jsonObjparam, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counted by showLoading. The response only decides whether the top bar shows the
     * unread-announcement variant.
     */
    private void requestAnnounce() {
        loadingDialog.setMessage(getString(R.string.loading));
        showLoading();
        try{
            String actUuid = activityJson.optString("uuid");
            JSONObject jsonObjparam = new JSONObject();
            jsonObjparam.put("activity_uuid", actUuid);
            AuthApi api = new AuthApi(this);
            api.postRequestWithParam("getAnnounce", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/announce/select", jsonObjparam, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog directly instead of through showLoading, so loadingDepth is untouched and
     * the getActivity callback skips onRequestDone.
     */
    private void requestActivityList(boolean history) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try{
            JSONObject jsonObjparam = new JSONObject();
            jsonObjparam.put("method","getActivity");
            jsonObjparam.put("idno", IpointHelper.targetUser.optString("idno",userInfo.getIdno()));
            jsonObjparam.put("history", history);
            jsonObjparam.put("school_type", userInfo.getSchoolType());
            // The role comes from the target user, falling back to the logged-in user. Parents are
            // sent as std with the user's classid, and roles other than par, std and sch send no
            // role.
            switch (IpointHelper.targetUser.optString("role",userInfo.getRole())) {
                case "par":
                    jsonObjparam.put("classid", userInfo.getClassId());
                    jsonObjparam.put("role", "std");
                    break;
                case "std":
                    jsonObjparam.put("role", "std");
                    jsonObjparam.put("classid", userInfo.getClassId());
                    break;
                case "sch":
                    //學校代碼符合此格式者以 edu 身分查詢
                    String regex = "^[A-Za-z0-9]{2}[9]{3}[0-9]$";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(userInfo.getSchoolNo());
                    if (matcher.matches()) {
                        jsonObjparam.put("role", "edu");
                    }else {
                        jsonObjparam.put("role", "sch");
                    }
                    break;
            }

            AuthApi api = new AuthApi(this);
            api.postRequestWithParam("getActivity", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/ipoint/select", jsonObjparam, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same query as the activity list, narrowed to one activity_uuid and asking for reason types.
     * It is answered as getSingleActivity, again outside loadingDepth.
     */
    private void requestSingleActivity(String uuid) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try{
            JSONObject jsonObjparam = new JSONObject();
            jsonObjparam.put("method","getActivity");
            jsonObjparam.put("idno", IpointHelper.targetUser.optString("idno",userInfo.getIdno()));
            jsonObjparam.put("history", false);
            jsonObjparam.put("school_type", userInfo.getSchoolType());
            jsonObjparam.put("reason_type", true);
            jsonObjparam.put("activity_uuid", uuid);
            switch (IpointHelper.targetUser.optString("role",userInfo.getRole())) {
                case "par":
                    jsonObjparam.put("classid", userInfo.getClassId());
                    jsonObjparam.put("role", "std");
                    break;
                case "std":
                    jsonObjparam.put("role", "std");
                    jsonObjparam.put("classid", userInfo.getClassId());
                    break;
                case "sch":
                    //學校代碼符合此格式者以 edu 身分查詢
                    String regex = "^[A-Za-z0-9]{2}[9]{3}[0-9]$";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(userInfo.getSchoolNo());
                    if (matcher.matches()) {
                        jsonObjparam.put("role", "edu");
                    }else {
                        jsonObjparam.put("role", "sch");
                    }
                    break;
            }

            AuthApi api = new AuthApi(this);
            api.postRequestWithParam("getSingleActivity", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/ipoint/select", jsonObjparam, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 活動場域相關區段 ------- ----------- --------- --------- ----------

    /** 查詢點數
     * 有起訖日期時查詢該區間的點數 (getValidPointMonth)，否則查詢全部 (getValidPoint)
     * */
    private void requestValidPoint(String sdate,String edate) {
        loadingDialog.setMessage(getString(R.string.loading));
        showLoading();
        try{
            String method = "getValidPoint";
            JSONObject jsonObjparam = new JSONObject();

            if (!StringUtil.isBlank(sdate)&&!StringUtil.isBlank(edate)){
                jsonObjparam.put("sdate",sdate);
                jsonObjparam.put("edate",edate);
                // Dates switch only the callback action. The server always receives method
                // getRecord with get_valid_point set.
                method = "getValidPointMonth";

            }
            jsonObjparam.put("method", "getRecord");
            jsonObjparam.put("activity_uuid", activityJson.optString("uuid"));
            // The idno is the target user's, falling back to the logged-in user's when the target
            // has none.
            jsonObjparam.put("permit_idno",IpointHelper.targetUser.optString("idno",userInfo.getIdno()));
            jsonObjparam.put("get_valid_point","1");


            AuthApi api = new AuthApi(this);
            api.postRequestWithParam(method, session.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", jsonObjparam, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds a chart label from a reason name and a signed point, inserting line breaks so long
     * names wrap.
     */
    private String formatPointLabel(String key,int point){

        if(key== null)
            key="";

        int keyLen = key.length();

        String str ;
        // Positive points get a plus sign and zero or negative points print as is; for example, 5
        // gives "(+5)" and −2 gives "(-2)".
        if(point>0)
            str ="+"+point;
        else
            str =""+point;

        String point1 = "("+str+")";

        //如為4,5,9,10的時候則進行換行
        int len = keyLen%5;
        if( len>3 || len==0)
            point1 ="\n"+point1;

        // Names over five characters break after the fifth; for example, a 7-character name
        // becomes five characters, a newline, then two.
        if(keyLen>5)
            key= key.replace(key.substring(5),"\n"+key.substring(5));

        // After the first break the string is one longer, so index 11 is the original index 10. A
        // 12-character name ends up as 5, newline, 5, newline, 2.
        if(keyLen>10)
            key= key.replace(key.substring(11),"\n"+key.substring(11));



        key =key +point1;

        return key;
    }

    /**
     * Picks one of four top bar fragments from the announced and school-role flags. It adds the
     * fragment when the slot is empty and replaces it otherwise.
     */
    private void showModelTopFragment() {
        //查詢Fragment
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft  = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        FragmentFactory f = null;
        if(announced){
            if(isSchoolRole){
                f = FragmentFactory.newInstance("IPoint", 613);
            }else {
                f = FragmentFactory.newInstance("IPoint", 611);
            }
        }
        else {
            if(isSchoolRole){
                f=FragmentFactory.newInstance("IPoint", 614);
            }else {
                f=FragmentFactory.newInstance("IPoint", 612);
            }
        }
        if(fragment==null){
            ft.add(R.id.modeltopLayout,f);
            ft.commit();
        }
        else{
            ft.replace(R.id.modeltopLayout,f);
            ft.commit();
        }
    }

    /**
     * Builds a new point fragment each time with the current mode, so mode must be set before any
     * point response arrives.
     */
    private void showPointFragment(String point) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft  = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.ipoint_pub_top);

        IpointPointFragment f;
        f=  IpointPointFragment.newInstance(mode,userInfo,point,this);

        if(fragment==null)
        {
            ft.add(R.id.ipoint_pub_top,f);
            ft.commit();
        }
        else
        {
            ft.replace(R.id.ipoint_pub_top,f);
            ft.commit();
        }
    }

    private void showAlert(String title,String content) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Draws one bar per reason type, using the raw absolute sums, coloured per type, with
     * multi-line labels under each bar.
     */
    private void showBarChart(String[]xLabel
            ,float[] vals
            ,String[] colorArr) {
        // 建立圖表資料列表
        ArrayList<BarEntry> entries = new ArrayList<>();
        //圖表的X軸文字陣列
        ArrayList<String> labels = new ArrayList<String>();

        // 載入圖表模組
        LayoutInflater inflater = LayoutInflater.from(this);
        chartView = inflater.inflate(R.layout.models_ipoint_bar_chart, null,false);
        BarChart chart = (BarChart) chartView.findViewById(R.id.chart1);

        for(int i = 0; i < xLabel.length; i++) {
            labels.add(xLabel[i]);
            entries.add(new BarEntry(i, vals[i]));
        }
        chart.setMinimumHeight(800);
        // Uses the layout's current width, which is 0 if the layout has not been measured yet.
        chart.setMinimumWidth(chartLayout.getWidth());

        Description description = new Description();
        description.setText("");
        chart.setDescription(description);



        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Granularity 1, with one label per bar, makes each x index show exactly one label, looked
        // up by index in xLabel.
        xAxis.setGranularity(1f);//间隔
        xAxis.setLabelCount(labels.size());

        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabel));

        BarDataSet barDataSet = new BarDataSet(entries, "");
        ArrayList<Integer> colors = new ArrayList<>();
        for(int i = 0; i<colorArr.length; i++) {
            colors.add(Color.parseColor(colorArr[i]));
        }
        // The extra bottom offset leaves room for the multi-line labels drawn by
        // MultiLineXAxisRenderer.
        chart.setExtraBottomOffset(25f);
        chart.getLegend().setEnabled(false);
        chart.setXAxisRenderer(new MultiLineXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));
        xAxis.setCenterAxisLabels(false);
        barDataSet.setColors(colors);
        List<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(barDataSet);

        BarData data = new BarData(dataSets);
        data.setHighlightEnabled(false);
        data.setDrawValues(false);
        chart.setData(data);

        //一个BarEntry所占比重
        chart.getBarData().setBarWidth(0.2f);

        chart.invalidate();
        // Added after configuration, and removed by the next getRecord response before a new chart
        // is drawn.
        chartLayout.addView(chartView);
    }



    /**
     * Zero reason types show the plain radar layout with no data set, so the chart area is not
     * left blank.
     */
    private void showEmptyChart() {
        // 載入圖表模組

        LayoutInflater inflater = LayoutInflater.from(this);
        chartView = inflater.inflate(R.layout.models_ipoint_radar_chart, null,false);
        chartLayout.addView(chartView);
    }

    /**
     * 點數事由超過三種時使用雷達圖
     * */
    private void showRadarChart(String[]xLabel
            ,float[] vals
            ,String[] colorArr) {

        // 載入圖表模組
        LayoutInflater inflater = LayoutInflater.from(this);
        chartView = inflater.inflate(R.layout.models_ipoint_radar_chart_custom, null,false);
        CustomRadarChart chart =  (CustomRadarChart) chartView.findViewById(R.id.chart1);

        chart.getDescription().setEnabled(false);

        // The chart is square, with sides of the screen width plus 10.
        int SIDE_LEN = SchoolApp.getInstance().getScreenWidth()+10;

        chart.setMinimumHeight(SIDE_LEN);
        chart.setMinimumWidth(SIDE_LEN);
        chart.setWebLineWidth(1f);
        chart.setWebColor(Color.GRAY);
        chart.setWebLineWidthInner(1f);
        chart.setWebColorInner(Color.GRAY);
        chart.setWebAlpha(100);

        chart.setDrawWeb(true);
        chart.setRotationEnabled(false);


        // Each entry holds the scaled value. Labels come from xLabel by index through the
        // formatter set below.
        ArrayList<RadarEntry> entries = new ArrayList<>();

        for(int i = 0; i<xLabel.length; i++) {

            RadarEntry entry = new RadarEntry(vals[i]);
            entry.setIcon(new ColorDrawable(Color.parseColor(colorArr[i])));
            entries.add(new RadarEntry(vals[i]));//百分比
        }

        //設置雷達圖資料 - 定義股線與顏色
        RadarDataSet radarDataSet = new RadarDataSet(entries, "積點事由");
        radarDataSet.setLineWidth(2f);
        radarDataSet.setColor(Color.parseColor("#5bbaff"));//藍色
        radarDataSet.setFillColor(Color.parseColor("#5bbaff"));
        radarDataSet.setDrawFilled(true);

        List<IRadarDataSet> radarDataSets = new ArrayList<IRadarDataSet>();

        radarDataSets.add(radarDataSet);

        //設定雷達圖資料
        RadarData radarData = new RadarData(radarDataSet);

        // 關閉 Value 說明文字
        radarData.setDrawValues(false);


        chart.setXAxisRendererRadarChart(new MultiLineRadarXAxisRenderer(
                chart.getViewPortHandler(), chart.getXAxis(),chart));
        chart.setData(radarData);
        chart.invalidate();

        // 設定XAxis
        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabel));
        xAxis.setTextColor(Color.BLACK);
        // 設定YAxis
        YAxis yAxis = chart.getYAxis();
        // The fixed 0–100 range, with six hidden labels, keeps the radar's scale independent of
        // the data, so scaled values keep their proportions.
        yAxis.setLabelCount(6, true);
        yAxis.setTextSize(14);
        yAxis.setAxisMinimum(0);
        yAxis.setAxisMaximum(100);

        yAxis.setDrawLabels(false);

        chart.getLegend().setEnabled(false);

        chartLayout.addView(chartView);
    }

    /**
     * Each call counts one pending request. The dialog is shown only if it is not already up.
     */
    public void showLoading() {
        loadingDepth ++;
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * The depth drops for every answered request, whether the dialog is showing or not. The
     * scroll view and footer are revealed only when the last pending request finishes.
     */
    public void onRequestDone() {
        // Called from onSuccess and onFail for every counted action. Reaching zero also reveals
        // the scroll view and footer.
        loadingDepth --;
        if (loadingDialog != null) {
            if (loadingDepth <= 0) {
                loadingDialog.dismiss();
                scrollView.setVisibility(View.VISIBLE);
                footerImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFail(String action, String errMsg, JSONObject extra) {
        Logger.log(simpleClassName, "ApiName = " + action + " returnCode = " + errMsg+ " para = "+extra);
        // Counted actions lower the depth here too, but the dialog is dismissed right after in all
        // cases, even if other requests are still pending.
        if(!"getSingleActivity".equals(action)&&!"getActivity".equals(action))
            onRequestDone();
        loadingDialog.dismiss();
        try{
            String message;

            if(extra.has("message"))
                message = extra.getString("message");
            else
                message = this.getString(R.string.unkoown_error);

            // Keeps only the text after the first colon; for example, "code:text" shows "text".
            // Without a colon, indexOf gives −1 and the whole message is kept.
            int idx = message.indexOf(":");
            message = message.substring(idx+1);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error).setMessage(message);
            builder.setPositiveButton(R.string.confirm, null);
            builder.show();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the settings request code, and −1 is RESULT_OK, so a completed setting closes
        // this screen.
        if (requestCode == 101 && resultCode == -1) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_main_new);
        // Registers the screen with the application before initialize builds its views and dialog.
        SchoolApp.getInstance().addActivity(this);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The top bar is redrawn on every resume, before the activity data reloads.
        showModelTopFragment();

        // Every resume reloads the activity from its uuid, so changes made on other screens show
        // on return. Without a known uuid, the first entry of the activity list is used.
        if(activityJson.has("uuid"))
            requestSingleActivity(activityJson.optString("uuid"));
        else if(!StringUtil.isBlank(uuid))
            requestSingleActivity(uuid);
        else {
            loadingDialog.setMessage(getString(R.string.loading));
            loadingDialog.show();
            requestActivityList(false);
        }
    }

    @Override
    public void onTopBarBack() {
        this.finish();
    }

    @Override
    public void onTopBarAction() {
        // Opens the activity settings screen with the same request code as func_btn4, so a
        // successful save also closes this screen.
        Intent intent = new Intent();
        intent.putExtra("data",activityJson.toString());
        intent.putExtra("function","setting");
        intent.setClass(IpointMainActivity.this, IpointNewActivity.class);
        startActivityForResult(intent,101);
    }

    //開放公告頁面
    @Override
    public void onTopBarSecondaryAction() {
        // Opens the announcement screen for this activity; the unread state is re-checked by the
        // next getAnnounce response.
        Intent intent = new Intent();
        intent.putExtra("data",activityJson.toString());
        intent.putExtra("function","announce");
        intent.setClass(IpointMainActivity.this, IpointAnnActivity.class);
        startActivity(intent);
    }

    /**
     * Shows rows of three kinds from one layout: school-type or grade summaries, per-student
     * search rows, and rows carrying only a "text" message.
     */
    public class ManageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public ManageAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the list reference outright and redraws all rows.
         */
        public void updateItems(List<JSONObject> newItems) {
            items = newItems;
            notifyDataSetChanged();
        }

        class ManageViewHolder extends RecyclerView.ViewHolder {
            AlleTextView gradeText;
            AlleTextView peopleCountText;
            AlleTextView giveCountText;
            AlleTextView pointCountText;
            AlleTextView useCountText;
            LinearLayout itemLayout;

            ManageViewHolder(View itemView) {
                super(itemView);
                gradeText = (AlleTextView) itemView.findViewById(R.id.tv_grade);
                peopleCountText = (AlleTextView) itemView.findViewById(R.id.tv_people_count);
                giveCountText = (AlleTextView) itemView.findViewById(R.id.tv_give_count);
                pointCountText = (AlleTextView) itemView.findViewById(R.id.tv_point_count);
                useCountText = (AlleTextView) itemView.findViewById(R.id.tv_use_count);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.layout);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_record_manage_new, parent, false);
            return new ManageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject jsonObj = items.get(position);
            ManageViewHolder aholder = (ManageViewHolder) holder;

            int grade =  jsonObj.optInt("count");
            int peopleCount = jsonObj.optInt("count_idno");//學生人數
            String gradeCondition = jsonObj.optString("permit_idno");//學生證號
            String gradeName = jsonObj.optString("name");
            final String typeName = jsonObj.optString("permit_name");//學生姓名
            String schoolTypeName = jsonObj.optString("permit_name");
            String stdGrade = jsonObj.optString("year");//年級
            final String stdCondition= jsonObj.optString("no");
            String desc = jsonObj.optString("text");
            int ablePointCount = jsonObj.optInt("sum");//總點數
            int usedPointCount = jsonObj.optInt("sum_used");//已使用點數
            Logger.log(simpleClassName,String.valueOf(jsonObj));

            // A permit_name marks a student row, labelled with its "no" field. A year gives a
            // grade label such as "3年級", and anything else shows its name.
            if(!StringUtil.isBlank(typeName))//學生
                aholder.gradeText.setText(stdCondition);
            else if(!StringUtil.isBlank(stdGrade))//年級學生
                aholder.gradeText.setText(String.format("%s年級",stdGrade));
            else
                aholder.gradeText.setText(gradeName);

            aholder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Summary rows open the search screen for the viewed day; student rows open
                    // that student's records by permit_idno.
                    if(StringUtil.isBlank(typeName)){
                        Intent intent = new Intent(IpointMainActivity.this,IpointSearchActivity.class);
                        intent.putExtra("function","saerch");
                        intent.putExtra("data",activityJson.toString());
                        intent.putExtra("sdate", currentDate.concat("0000"));
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(IpointMainActivity.this,IpointRecordActivity.class);
                        intent.putExtra("data",activityJson.toString());
                        intent.putExtra("function","record");
                        intent.putExtra("permit_idno",gradeCondition);
                        intent.putExtra("sdate", currentDate.concat("0000"));
                        startActivity(intent);
                    }

                }

            });
            // A "text" value overrides the first column set above and blanks every count column.
            if(!StringUtil.isBlank(desc)) {
                aholder.gradeText.setText(desc);
                aholder.peopleCountText.setText("");
                aholder.giveCountText.setText("");
                aholder.pointCountText.setText("");
                aholder.useCountText.setText("");
            } else if(!StringUtil.isBlank(typeName)) {
                aholder.peopleCountText.setText(typeName);
                aholder.giveCountText.setText(String.valueOf(grade));
                aholder.pointCountText.setText(String.valueOf(ablePointCount));
                aholder.useCountText.setText("");
            } else {
                aholder.peopleCountText.setText(String.valueOf(peopleCount));
                aholder.giveCountText.setText(String.valueOf(grade));
                aholder.pointCountText.setText(String.valueOf(ablePointCount));
                aholder.useCountText.setText(String.valueOf(usedPointCount));
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }
    }
}
