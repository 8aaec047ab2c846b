/*
 * Runs the student attendance screen, which has two top tabs: rollcall work (index 0) and student
 * leave (index 1). The leave tab has three sub-tabs: leave approval, leave query and absence
 * statistics. initAll builds the adapters and fragments, then calls loadOptions; the options reply
 * sets the rollcall flags, the permission-dependent class list and the selection before loadStats
 * starts the rollcall requests. Every request goes through AuthApi with a method key, and
 * onSuccess or onFail dispatches on that key to a bind method that replaces one shared list and
 * notifies its adapter. Fields such as permission, isRollcallTeacher, rollcallStatus1/2, lateMgt
 * and statsType are shared by the loaders and the adapters, and they decide which requests go out
 * and how each row is drawn.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import base.BaseActivity;
import app.callback.ApiCallback;
import app.util.ColorUtil;
import app.core.DateBarFragment;
import app.core.ApiCallback3;
import app.core.Logger;
import app.core.ModelTabFragment;
import app.core.TabListener;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.core.SwitchTabFragment;
import app.core.SwitchTabListener;
import data.ClassRepository;
import data.PreferenceHelper;
import data.ProgramCache;
import app.session.SessionManager;
import data.StudentRepository;
import model.ClassInfo;
import model.SemesterItem;
import model.StudentInfo;
import model.UserInfo;
import app.net.AuthApi;
import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;
import app.variant.AppVariant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentClsDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentListActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentStudentFilterActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schapp.tools.image.PinchImageView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implements the API callbacks plus the tab, switch-tab and date-bar listeners, so every fragment
 * and network reply comes back into this one instance. Replies are matched by the method key
 * passed as the first argument to postRequestWithParam.
 */
public class AbsentMainActivity extends BaseActivity implements ApiCallback, TabListener, SwitchTabListener, ApiCallback3 {

    /**
     * Takes the simple class name from the fully qualified name, e.g. "a.b.AbsentMainActivity"
     * becomes "AbsentMainActivity", and uses it only as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserInfo userData;
    private MainListAdapter mainAdapter;
    private RecyclerView rollcallRecycler;
    private ProgressDialog progressDialog;
    /**
     * Date for the rollcall tab. loadStats, loadLsnAdm, loadAllRollCall, loadRfidGroup,
     * loadAbsentData, loadYearLsn, loadNotiList and the rollcall intents all read it, and
     * onDateChanged replaces it only while the rollcall layout is visible.
     */
    private String date = DateUtil.today(8);
    /**
     * seYear and seSem start as the user's current semester in updateSelection and change when the
     * semester picker is used; loadSmsCalc and openStdDetail send them.
     */
    private String seYear;
    private String seSem;
    /**
     * Merged rows shown by MainListAdapter. mergeDisplayList rebuilds it from the three source
     * lists below whenever any one of them is replaced.
     */
    private ArrayList<JSONObject> displayList = new ArrayList<JSONObject>();
    /**
     * Rows from the getAllRollCallData reply. mergeDisplayList filters them by
     * rollcallStatus1/rollcallStatus2 depending on whether a row has an absorder.
     */
    private ArrayList<JSONObject> leaveList = new ArrayList<JSONObject>();
    /**
     * Rows from the get_lsnadm reply, used for users without admin or rollcall-teacher rights: an
     * optional class rollcall row followed by that user's lesson rows.
     */
    private ArrayList<JSONObject> lsnadmList = new ArrayList<JSONObject>();
    /**
     * Morning card-swipe group rows. They are marked isHeader and drawn with the morning layout,
     * and only when lateMgt is "1".
     */
    private ArrayList<JSONObject> rfidGroupList = new ArrayList<JSONObject>();
    private ModelTabFragment modelTabFragment;
    private LinearLayout rollcallLayout;
    private AlleTextView titleText;
    private AlleTextView noDataText;
    private LinearLayout rollcallAbsentLayout;
    private LinearLayout stdRollcallLayout;
    private AlleTextView stdRollcallText;
    private RecyclerView absentRecycler;
    private StdAbsentAdapter absentAdapter;
    /**
     * approveAdapter, leaveAdapter and groupAdapter share absentRecycler; switchTab swaps which
     * one is attached for sub-tabs 0, 1 and 2.
     */
    ApproveAdapter approveAdapter;
    LeaveAdapter leaveAdapter;
    private AlleTextView noDataText2;
    GroupAdapter groupAdapter;
    /**
     * Class list after filterClasses drops classes whose year maps to school type 4. The class
     * picker, getClassNames and updateSelection all index into it in the same order.
     */
    private List<ClassInfo> classes;
    private LinearLayout absSemBtn;
    private LinearLayout absClsBtn;
    private AlleTextView absSemText;
    private AlleTextView absClsText;
    private List<SemesterItem> semesters;
    private ClassInfo selectedClass;
    private LinearLayout searchBtn;
    /**
     * isFromMsg and intentMethod come from the launching intent. applyOptionConfig uses them to
     * jump straight to the leave tab when the method is "auditstdleave".
     */
    private boolean isFromMsg;
    private String intentMethod;
    /**
     * Class number sent as classid by loadSmsCalc and, for statsType "0", by loadRfidGroup. It is
     * set by updateSelection or the class picker.
     */
    private String clsId;
    /**
     * Holds the approve/reject confirmation dialog that is currently open, so its button listeners
     * can dismiss it.
     */
    private AlertDialog confirmDialog;
    private RecyclerView notiRecyclerView;
    private ParentAdapter parentAdapter;
    private NotiAdapter notiAdapter;
    private CardView stopLsnCard;
    private LinearLayout stopLsnLayout;
    private AlleTextView stopLsnText;
    CardView approveMultiSendBtn;
    RelativeLayout approveMultiSendLayout;
    AlleTextView selectAllBtn;
    AlleTextView selectCountText;
    /**
     * marginHalf and margin are resource dimensions converted to dp in initAll and used as the
     * corner radius and side padding of the date chips in the approval and query lists.
     */
    float marginHalf;
    float margin;
    /**
     * The four config flags stay "0" until applyOptionConfig copies them from the getoption reply.
     * "1" enables late tracking, leave-school swipes, class rollcall and lesson rollcall
     * respectively.
     */
    String lateMgt = "0";
    String leaveMgt = "0";
    String rollcallStatus1 = "0";
    String rollcallStatus2 = "0";
    boolean isDaySetYo = false;
    /**
     * Statistics scope. updateSelection sets "0" for a homeroom teacher, with classid sent, or "9"
     * for users with no class rights; "9" makes loadRfidGroup send nothing. Admins and rollcall
     * teachers keep "2".
     */
    private String statsType = "2";
    /**
     * Students absent on the rollcall date, filled by the getAbsentList reply and shown by
     * StdAbsentAdapter in the absent-list dialog.
     */
    private ArrayList<JSONObject> absentStds = new ArrayList<JSONObject>();
    private LinearLayout highSchoolRollcallBtn;
    private LinearLayout addBtn, addBtn2, absMenuLayout;
    private LinearLayout absentLayout;
    private SwitchTabFragment switchTabFragment;
    /**
     * Index of the last successfully shown leave sub-tab. switchTab stores it only after a tab
     * passes its checks, so a refused tab can fall back to it.
     */
    private int tabStatus = 0;
    private String sDate = DateUtil.today(8);
    private String rollcallEtime1 = "";
    /**
     * Student whose emergency dialog is open; the insertNoti reply reloads that student's
     * notification history.
     */
    private JSONObject selectedStd;
    private AlleTextView hintText;
    private RecyclerView parRecyclerView;
    /**
     * Pending leave requests for sub-tab 0. Each row's "checked" flag drives both the batch
     * approval and the selection counter text.
     */
    private List<JSONObject> approveList = new ArrayList<>();
    private List<JSONObject> normalList = new ArrayList<>();
    /**
     * Raw absent-module permission from preferences; "4" unlocks the school-wide views. It starts
     * as "1" until loadAbsentPermission overwrites it.
     */
    private String permission = "1";
    private boolean isAdmin = false;
    /**
     * Top tab currently selected; it is passed back to ModelTabFragment.newInstance when the tab
     * fragment is built.
     */
    private int tabIndex = 0;
    /**
     * Flattened statistics rows: each student header is followed by its per-type count rows, as
     * built by bindSmsCalc.
     */
    private ArrayList<JSONObject> flatList = new ArrayList<>();
    /**
     * True only when updateSelection found a class to report on; the query and statistics sub-tabs
     * refuse to open without it.
     */
    private boolean hasClass = false;
    /**
     * Maps a grade year to whether its school type is "4". It is filled only for one specific
     * package name in applyOptionConfig, so elsewhere it stays empty and filters nothing.
     */
    private final HashMap<String, Boolean> yearSchtypeMap = new HashMap<>();
    private boolean hasSchtype4 = false;
    /**
     * Last chosen audit result, "1" approve or "2" reject. It lets the updateAbs reply pick its
     * success message.
     */
    private String auditResult = "";
    /**
     * Set in applyOptionConfig when the user's teacher id appears in rollcall_teaids1. It gives
     * the same school-wide rollcall view as permission "4".
     */
    private boolean isRollcallTeacher = false;
    /**
     * Comma-joined absorder values from the getSetnyearlsn reply, e.g. "1,2,5". It is sent as
     * leave_absorders with each parent reminder.
     */
    private String absorders = "";
    private ArrayList<JSONObject> notiList = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> parbasList = new ArrayList<JSONObject>();
    /**
     * approveTotal counts batch approval requests sent and approveDone counts replies, success or
     * failure. The spinner closes when done reaches total.
     */
    int approveTotal = 0;
    int approveDone = 0;
    /**
     * Number of pending requests shown as the badge count on the first leave sub-tab.
     */
    private int absentCount = 0;
    private ArrayList<JSONObject> menuItems;


    /**
     * Registers the activity with the app-wide list before inflating the layout, so that initAll's
     * findViewById calls have views to bind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_main);
        initAll();
    }

    /**
     * Order matters. Adapters exist before bindViews attaches them, and permission and isAdmin are
     * read before bindViews decides whether addBtn2 shows. styleButtons and setClickListeners need
     * the bound views, and loadOptions starts the reply chain that later loads the rollcall data.
     */
    private void initAll() {
        userData = SessionManager.getInstance(AbsentMainActivity.this).getUserInfo();
        mainAdapter = new MainListAdapter(this);
        progressDialog = new ProgressDialog(this);
        // Homeroom class from the session. It may be null, and every later use checks for that
        // before reading it.
        selectedClass = SessionManager.getInstance(this).getClassInfo(this);
        notiAdapter = new NotiAdapter(this);
        parentAdapter = new ParentAdapter(this);
        absentAdapter = new StdAbsentAdapter(this);
        approveAdapter = new ApproveAdapter(this);
        leaveAdapter = new LeaveAdapter(this);
        groupAdapter = new GroupAdapter(this);
        marginHalf = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        margin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);
        readIntentExtras();
        loadAbsentPermission();
        initTopBar();
        initTabFragment();
        initModelDateBar();
        initDateBar();
        bindViews();
        styleButtons();
        setClickListeners();
        loadOptions();
        // The cadre rollcall banner is requested only when the module map has this key; the reply
        // shows or hides stdRollcallLayout.
        if (SchoolApp.getInstance().getModuleMap().containsKey("stdbasicmgt_position")) {
            loadCadreRollCall();
        }
        // The stop-lesson card needs both the module key and either permission "4" or a teacher
        // session; otherwise it is hidden and its status is never requested.
        if (SchoolApp.getInstance().getModuleMap().containsKey("absent_stop_lsn") && (permission.equals("4") || SessionManager.getInstance(this).isTeacher())) {
            stopLsnCard.setVisibility(View.VISIBLE);
            loadStopLsn();
        } else {
            stopLsnCard.setVisibility(View.GONE);
        }
    }

    /**
     * When the container already holds a fragment, replace swaps in the new one instead of adding
     * a second fragment on top.
     */
    private void initTabFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment first = getSupportFragmentManager().findFragmentById(R.id.modeltabLayout);
        // The tab names come from buildTagArray. There are exactly two, and they map to onTabSelect
        // indexes 0 and 1.
        modelTabFragment = ModelTabFragment.newInstance(buildTagArray(), tabIndex);
        if (first == null) {
            fragmentTransaction.add(R.id.modeltabLayout, modelTabFragment);
            fragmentTransaction.commit();  //執行任務
        } else {
            fragmentTransaction.replace(R.id.modeltabLayout, modelTabFragment);
            fragmentTransaction.commit();  //執行任務
        }
    }

    /**
     * The rollcall date bar works from `date`. The second bar below works from `sDate`; both
     * report back through onDateChanged.
     */
    private void initModelDateBar() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment first = getSupportFragmentManager().findFragmentById(R.id.modeldatebarLayout);
        if (first == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            fragmentTransaction.commit();  //執行任務
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new DateBarFragment(this, date));
            fragmentTransaction.commit();  //執行任務
        }
    }

    /**
     * Same add-or-replace pattern as the rollcall date bar, but seeded with sDate for the leave
     * query sub-tab.
     */
    private void initDateBar() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment first = getSupportFragmentManager().findFragmentById(R.id.absentModeldatebarLayout);
        if (first == null) {
            fragmentTransaction.add(R.id.absentModeldatebarLayout, new DateBarFragment(this, sDate));
            fragmentTransaction.commit();  //執行任務
        } else {
            fragmentTransaction.replace(R.id.absentModeldatebarLayout, new DateBarFragment(this, sDate));
            fragmentTransaction.commit();  //執行任務
        }
    }

    /**
     * Binds views once and attaches the rollcall adapter. absentRecycler gets only a layout
     * manager here, because switchTab chooses its adapter later.
     */
    private void bindViews() {
        rollcallLayout = findViewById(R.id.rollcallLayout);
        rollcallRecycler = findViewById(R.id.recyclerView);
        rollcallRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rollcallRecycler.setAdapter(mainAdapter);
        rollcallAbsentLayout = findViewById(R.id.rollcallAbsentLayout);
        titleText = findViewById(R.id.titleText);
        noDataText = findViewById(R.id.nodata);
        highSchoolRollcallBtn = findViewById(R.id.high_school_rollcallBtn);
        // The high-school rollcall shortcut appears only when the module map has this key.
        if (SchoolApp.getInstance().getModuleMap().containsKey("ntpc_highschool_rollcall")) {
            highSchoolRollcallBtn.setVisibility(View.VISIBLE);
        }
        addBtn2 = findViewById(R.id.addBtn2);
        // The second add button is shown to admins, meaning permission "4" or a teacher session,
        // right after isAdmin has been computed.
        if (isAdmin) {
            addBtn2.setVisibility(View.VISIBLE);
        }

        stdRollcallLayout = findViewById(R.id.stdRollcallLayout);
        stdRollcallText = findViewById(R.id.stdRollcallText);
        absentLayout = findViewById(R.id.absentLayout);
        addBtn = findViewById(R.id.addBtn);
        absentRecycler = findViewById(R.id.absentRecyclerView);
        absentRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        absMenuLayout = findViewById(R.id.absMenuLayout);
        absSemBtn = findViewById(R.id.absSemBtn);
        absClsBtn = findViewById(R.id.absClsBtn);
        absSemText = findViewById(R.id.absSemText);
        absClsText = findViewById(R.id.absClsText);
        searchBtn = findViewById(R.id.searchBtn);
        noDataText2 = findViewById(R.id.nodata2);
        hintText = findViewById(R.id.hintText);
        stopLsnCard = findViewById(R.id.stop_lsn_card);
        stopLsnLayout = findViewById(R.id.stop_lsn_layout);
        stopLsnText = findViewById(R.id.stop_lsnText);
        approveMultiSendBtn = findViewById(R.id.approveMultiSendBtn);
        approveMultiSendLayout = findViewById(R.id.approveMultiSendLayout);
        selectAllBtn = findViewById(R.id.approveSelectAllBtn);
        selectCountText = findViewById(R.id.approveSelectCountText);
    }

    /**
     * Wires the screen-level buttons. Each launcher uses a request code that onActivityResult maps
     * to a reload.
     */
    private void setClickListeners() {
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                // Request code 23837 makes onActivityResult reopen sub-tab 1 so the new leave
                // appears in the query list.
                startActivityForResult(intent, 23837);
            }
        });
        addBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to addBtn so both buttons share one launch path and request code.
                addBtn.performClick();
            }
        });
        highSchoolRollcallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHighSchoolLoginApi("ntpc_highschool_login");
            }
        });
        absSemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSemesterNames refills `semesters` while the dialog is built, so the chosen
                // index `which` maps into the list that matches the shown names.
                new AlertDialog.Builder(AbsentMainActivity.this)
                        .setTitle("請選擇學年期")
                        .setSingleChoiceItems(getSemesterNames(), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SemesterItem semesterItem = semesters.get(which);
                                seYear = semesterItem.getSeYear();
                                seSem = semesterItem.getSeSem();
                                String showSem = String.format("%s學年度 第%s學期", seYear, seSem);
                                absSemText.setText(showSem);
                                // A new semester reloads the statistics, which rebuilds flatList
                                // through bindSmsCalc.
                                loadSmsCalc();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        absClsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AbsentMainActivity.this)
                        .setTitle("請選擇班級")
                        .setSingleChoiceItems(getClassNames(), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog's item index matches `classes` because getClassNames
                                // builds the names in the same order.
                                ClassInfo selected = classes.get(which);
                                absClsText.setText(selected.getName());
                                clsId = selected.getClsNo();
                                loadSmsCalc();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        rollcallAbsentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbsentListDialog();
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same class/student picker in search mode with no request code, so
                // returning does not trigger a reload.
                Intent intent = new Intent(AbsentMainActivity.this, StdLeaveSelectClsStdActivity.class);
                intent.putExtra("is_search", true);
                startActivity(intent);
            }
        });
        stopLsnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AbsentMainActivity.this, StopLsnActivity.class));
            }
        });
        approveMultiSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showApproveConfirm();
            }
        });
        // Toggles by the current label. If it reads "select all", every row becomes checked and
        // the count equals the list size; otherwise every row is cleared and the count is 0. With
        // 5 pending rows, a first tap shows "已選擇 5筆假單" and flips the label.
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int select = approveList.size();
                boolean checked = true;
                if (selectAllBtn.getText().toString().equals(getString(R.string.select_all))) {
                    selectAllBtn.setText(R.string.dis_select_all);
                } else {
                    selectAllBtn.setText(R.string.select_all);
                    checked = false;
                    select = 0;
                }
                // Writes the flag into each row object, which ApproveAdapter reads when it rebinds
                // and showApproveConfirm reads when sending.
                for (int i = 0; i < approveList.size(); i++) {
                    JSONObject joa = approveList.get(i);
                    try {
                        joa.put("checked", checked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                approveAdapter.notifyDataSetChanged();
                if (select == 0) {
                    selectCountText.setText("請勾選假單");
                } else {
                    selectCountText.setText(String.format("已選擇 %d筆假單", select));
                }
            }
        });
        rollcallBtnClick();
    }

    /**
     * Request code 777 makes onActivityResult refresh both the cadre rollcall count and the
     * rollcall stats.
     */
    private void rollcallBtnClick() {
        stdRollcallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(AbsentMainActivity.this, AbsentVerifyStdRollcallActivity.class), 777);
            }
        });
    }

    /**
     * The target field is added only for this login method. The reply comes back under the same
     * method key, and onSuccess opens the returned URL in a browser.
     */
    private void requestHighSchoolLoginApi(String method) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("method", method);
            if ("ntpc_highschool_login".equals(method)) {
                jo.put("target", "rollcall");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AuthApi authApi = new AuthApi(AbsentMainActivity.this);
        authApi.postRequestWithParam(method,
                SchoolApp.getInstance().getTargetUrlBase(),
                "web-app_program/service/oauth_data/qrcode_sso/insert", jo,
                SchoolApp.getInstance().getAuthCode());
    }

    // 依點名設定與權限載入點名相關資料
    private void loadRollcallData() {
        // When either rollcall mode is on, admins and rollcall teachers load every class's
        // rollcall and other users load only their own lessons. Both replies feed
        // mergeDisplayList.
        if (rollcallStatus1.equals("1") || rollcallStatus2.equals("1")) {
            if (!permission.equals("4") && !isRollcallTeacher) {
                loadLsnAdm();
            } else {
                loadAllRollCall();
            }
        }
        if (lateMgt.equals("1")) {
            loadRfidGroup();
        }
        // The absent-student banner is loaded only for permission "4" or a teacher session.
        if (permission.equals("4") || SessionManager.getInstance(this).isTeacher()) {
            loadAbsentData();
        }
    }

    /**
     * Names in the same order as `classes`, so the picker's index selects the matching ClassInfo.
     */
    private String[] getClassNames() {
        String[] clsNames = new String[classes.size()];
        for (int i = 0; i < classes.size(); i++) {
            clsNames[i] = classes.get(i).getName();
        }
        return clsNames;
    }

    /**
     * Refreshes the semester list from ProgramCache each time, starting from the user's current
     * semester. For example, year 112 and semester 1 gives "112學年度 第1學期".
     */
    private String[] getSemesterNames() {
        semesters = ProgramCache.getInstance(this).getSemesters("6", userData.getSeYear(), userData.getSeSem());
        String[] semesterNames = new String[semesters.size()];
        for (int i = 0; i < semesters.size(); i++) {
            SemesterItem item = semesters.get(i);
            String showSem = String.format("%s學年度 第%s學期", item.getSeYear(), item.getSeSem());
            semesterNames[i] = showSem;
        }
        return semesterNames;
    }

    /**
     * A missing "method" extra leaves intentMethod null, and a missing "isFromMsg" extra gives
     * false.
     */
    private void readIntentExtras() {
        isFromMsg = getIntent().getBooleanExtra("isFromMsg", false);
        intentMethod = getIntent().getStringExtra("method");
    }

    /**
     * Opens the student filter screen with stats_type "0", meaning one class, for the given row
     * and count type.
     */
    private void openClassFilter(JSONObject object, String type) {
        Intent intent = new Intent(this, APPAbsentStudentFilterActivity.class);
        intent.putExtra("data", object.toString());
        intent.putExtra("stats_type", "0");
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * With statsType "0" this goes to openClassFilter; otherwise the current statsType is sent.
     * The type key names which counter was tapped, e.g. "late".
     */
    private void openFilterByType(JSONObject object, String type) {
        if (statsType.equals("0")) {
            openClassFilter(object, type);
            return;
        }
        Intent intent = new Intent(this, APPAbsentStudentFilterActivity.class);
        intent.putExtra("data", object.toString());
        intent.putExtra("stats_type", statsType);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    // ================================================================
    //  選項 / 狀態管理
    // ================================================================

    private void updateSelection() {
        // Resets the semester to the user's current one and then picks the class scope. Admins and
        // rollcall teachers get the first filtered class, with hasClass false when the list is
        // empty. Other users need a session class and a teacher session to get that fixed class
        // and statsType "0"; everyone else gets statsType "9" and no class.
        seYear = userData.getSeYear();
        seSem = userData.getSeSem();
        String showSem = String.format("%s學年度 第%s學期", seYear, seSem);
        absSemText.setText(showSem);
        if (permission.equals("4") || isRollcallTeacher) {
            if (classes.size() < 1) {
                hasClass = false;
            } else {
                ClassInfo first = classes.get(0);
                absClsText.setText(first.getName());
                clsId = first.getClsNo();
                hasClass = true;
            }
        } else {
            if (selectedClass != null && SessionManager.getInstance(this).isTeacher()) {
                absClsText.setText(selectedClass.getName());
                clsId = selectedClass.getClsNo();
                hasClass = true;
                // A homeroom teacher cannot change the class, so the picker button is hidden.
                absClsBtn.setVisibility(View.GONE);
                statsType = "0";
            } else {
                statsType = "9";
            }
        }
    }

    /**
     * Bound as a method reference in initTopBar, so the back icon and the hardware back key both
     * end in finishPage.
     */
    private void onBackClick(View v) {
        finishPage();
    }

    /**
     * Looks up the tapped flatList row, which is either a student header or a count row carrying
     * the header's stdid. It adds the current semester to that row before sending it to the detail
     * screen with request code 1991.
     */
    private void openStdDetail(int position) {
        JSONObject object = flatList.get(position);
        try {
            object.put("seyear", seYear);
            object.put("sesem", seSem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, AbsentStdDetailActivity.class);
        intent.putExtra("data", object.toString());
        startActivityForResult(intent, 1991);
    }

    /**
     * Reads the absent-module permission saved in preferences. isAdmin becomes true for "4" or for
     * any teacher session, and it controls the add buttons.
     */
    private void loadAbsentPermission() {
        getIntent().getExtras();
        permission = PreferenceHelper.getInstance(this).getString("web-absent");
        if (permission.equals("4")) {
            isAdmin = true;
        } else {
            if (SessionManager.getInstance(this).isTeacher()) {
                isAdmin = true;
            }
        }
    }

    // 排除學制為 4 之年級的班級
    private List<ClassInfo> filterClasses() {
        // Rebuilds `classes` from the repository, keeping classes whose year is absent from the
        // map or mapped to false. With {"7":true}, a year-"7" class is dropped and a year-"3"
        // class is kept.
        List<ClassInfo> allClasses = ClassRepository.getInstance(this).getClasses();
        classes = new ArrayList<>();
        for (int i = 0; i < allClasses.size(); i++) {
            ClassInfo classInfo = allClasses.get(i);
            String year = classInfo.getYear();
            boolean isType4 = yearSchtypeMap.containsKey(year) && yearSchtypeMap.get(year);
            if (!isType4) {
                classes.add(classInfo);
            }
        }
        return classes;
    }

    /**
     * Gives the stop-lesson card a gradient, the add buttons a solid green oval, the high-school
     * button a pressed-colour oval, and the two picker buttons an outlined box. It must run after
     * bindViews.
     */
    private void styleButtons() {
        DrawableBuilder.getInstance(this)
                .gradientColorsHex(new String[]{"#20a8b4", "#345bdd"}, GradientDrawable.Orientation.LEFT_RIGHT)
                .applyTo(stopLsnLayout);
        DrawableBuilder.getInstance(this)
                .shape(GradientDrawable.OVAL).solidColorHex("#55af8d")
                .applyToViews(new View[]{addBtn, addBtn2});
        DrawableBuilder.getInstance(this)
                .shape(GradientDrawable.OVAL)
                .colorPairHex("#3072D2", "#803072D2")
                .applyTo(highSchoolRollcallBtn);
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff").cornerRadiusPx(3)
                .strokeHex(1.0F, "#9E9E9E")
                .padding(3, 3, 5, 5)
                .applyToViews(new View[]{absSemBtn, absClsBtn});
    }

    /**
     * Shows absentStds, loaded by loadAbsentData, through the shared absentAdapter. The title
     * count is the list size, and tapping a row opens showEmergencyDialogView.
     */
    private void showAbsentListDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_absent_std_main, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        AlleTextView titleText = view.findViewById(R.id.titleText);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ConstraintLayout cancelBtn = view.findViewById(R.id.cancelBtn);
        ImageView closeBtn = view.findViewById(R.id.closeBtn);

        String title = String.format("共 %d 筆缺曠紀錄", absentStds.size());
        titleText.setText(title);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(absentAdapter);
        absentAdapter.notifyDataSetChanged();

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own rounded shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        DrawableBuilder.getInstance(this)
                .colorPairHex("#e2e6ed", "#b4b8bd").cornerRadiusPx(4).padding(4, 4f, 8f, 8f).applyTo(cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Confirms a single approve ("1") or reject ("2"). Only a reject shows the memo box with its
     * live "n/200" counter. The choice is kept in auditResult so the updateAbs reply can pick
     * "核准成功" or "退回成功".
     */
    private void showConfirmWithMemo(int id, String title, String result) {
        View view = LayoutInflater.from(AbsentMainActivity.this).inflate(R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(AbsentMainActivity.this);
        builder.setView(view);

        AlleTextView contentText = view.findViewById(R.id.contentText);
        AlleTextView emseText = view.findViewById(R.id.emsText);
        EditText memoEdit = view.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = view.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = view.findViewById(R.id.confirmBtn);
        AlleTextView hintText = view.findViewById(R.id.hintText);

        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(4).strokeHex(1.0F, "#d8d8d8").padding(8, 8, 8, 8).applyTo(memoEdit);
        DrawableBuilder.getInstance(this).colorPairHex("#e2e6ed", "#b4b8bd").cornerRadiusPx(4).padding(4, 4f, 8f, 8f).applyTo(cancelBtn);
        DrawableBuilder.getInstance(this).colorPairHex("#0c51bf", "#094098").cornerRadiusPx(4).padding(4, 4f, 8f, 8f).applyTo(confirmBtn);

        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the typed length against 200, e.g. 37 characters gives "37/200".
                emseText.setText(String.format("%d/200", charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        contentText.setText(title);

        if (result.equals("1")) {
            memoEdit.setVisibility(View.GONE);
            emseText.setVisibility(View.GONE);
        } else {
            memoEdit.setVisibility(View.VISIBLE);
            emseText.setVisibility(View.VISIBLE);
        }

        auditResult = result;

        // The extra hint is shown only for one specific package name.
        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        confirmDialog = builder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRapidClick drops a second tap in quick succession, so one confirm sends one
                // update.
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                // The memo text is passed along, but updateAbsent adds it to the request only for
                // result "2".
                updateAbsent(id, result, memoEdit.getText().toString());
                confirmDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();

    }

    /**
     * Batch-approves the checked rows. With none checked it shows a notice and returns before any
     * dialog. Otherwise the confirm sends one auditLeave per checked row, and each reply (success
     * or failure) raises approveDone until it reaches approveTotal.
     */
    private void showApproveConfirm() {
        View view = LayoutInflater.from(AbsentMainActivity.this).inflate(R.layout.dialog_absent_main_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(AbsentMainActivity.this);
        builder.setView(view);

        AlleTextView contentText = view.findViewById(R.id.contentText);
        AlleTextView emseText = view.findViewById(R.id.emsText);
        EditText memoEdit = view.findViewById(R.id.memoEdit);
        ConstraintLayout cancelBtn = view.findViewById(R.id.cancelBtn);
        ConstraintLayout confirmBtn = view.findViewById(R.id.confirmBtn);
        AlleTextView hintText = view.findViewById(R.id.hintText);

        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(4).strokeHex(1.0F, "#d8d8d8").padding(8, 8, 8, 8).applyTo(memoEdit);
        DrawableBuilder.getInstance(this).colorPairHex("#e2e6ed", "#b4b8bd").cornerRadiusPx(4).padding(4, 4f, 8f, 8f).applyTo(cancelBtn);
        DrawableBuilder.getInstance(this).colorPairHex("#0c51bf", "#094098").cornerRadiusPx(4).padding(4, 4f, 8f, 8f).applyTo(confirmBtn);

        // Counters reset each time the dialog opens, so replies from an earlier batch are not
        // mixed into the next total.
        approveTotal = 0;
        approveDone = 0;
        int select = 0;

        for (int i = 0; i < approveList.size(); i++) {
            JSONObject joa = approveList.get(i);
            if (joa.optBoolean("checked")) {
                select++;
            }
        }

        if (select == 0) {
            new AlertDialog.Builder(AbsentMainActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage("請先選擇假單")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return;
        }

        contentText.setText(String.format("確定要批次核准 %d筆假單？", select));

        memoEdit.setVisibility(View.GONE);
        emseText.setVisibility(View.GONE);

        // Batch approval is always an approve, so the memo is hidden and auditResult is "1".
        auditResult = "1";

        if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        confirmDialog = builder.create();
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SchoolApp.getInstance().isRapidClick()) {
                    return;
                }
                // A fresh spinner, not cancelable by outside touches, stays up until the last
                // multi_auditleave reply arrives.
                progressDialog = new ProgressDialog(AbsentMainActivity.this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                for (int i = 0; i < approveList.size(); i++) {
                    JSONObject joa = approveList.get(i);
                    // Only checked rows are counted and sent. For example, 3 checked rows make
                    // approveTotal 3 and send 3 requests.
                    if (joa.optBoolean("checked")) {
                        approveTotal++;
                        int id = joa.optInt("id");
                        auditLeave(id);
                    }
                }

                confirmDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();

    }

    /**
     * Shows an attachment image in a pinch-zoom view. Glide is asked for screen width by 4/5 of
     * screen height, e.g. 1080x2400 gives 1080x1920.
     */
    private void showPicDialogView(String title, String url) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_absent_main_pic, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        AlleTextView titleText = view.findViewById(R.id.titleText);
        PinchImageView pic = view.findViewById(R.id.pic);
        ConstraintLayout cancelBtn = view.findViewById(R.id.cancelBtn);

        titleText.setText(title);

        Glide.with(this)
                .load(url)
                .apply(new RequestOptions()
                        .override(SchoolApp.getInstance().getScreenWidth(), (SchoolApp.getInstance().getScreenHeight() / 5) * 4)
                )
                .into(pic);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DrawableBuilder.getInstance(this).colorPairHex("#e2e6ed", "#b4b8bd").cornerRadiusPx(4).padding(4, 4f, 8f, 8f).applyTo(cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the per-student absence dialog. It stores selectedStd, requests the grade's lesson
     * orders and the parent notification history (whose replies fill absorders and notiList, shown
     * by the shared recyclers bound here), and rebuilds parbasList from the row's parbasarray.
     */
    private void showEmergencyDialogView(JSONObject abs) throws JSONException {
        // Returns before anything is inflated when the tap follows another too quickly.
        if (SchoolApp.getInstance().isRapidClick()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_morning_absent_emergency, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        selectedStd = abs;

        loadYearLsn(abs.optString("year"));
        loadNotiList(abs);

        ImageView closeBtn = view.findViewById(R.id.closeBtn);
        RoundedImageView image = view.findViewById(R.id.image);
        AlleTextView nameText = view.findViewById(R.id.nameText);
        CardView libLayout = view.findViewById(R.id.libLayout);
        AlleTextView libText = view.findViewById(R.id.libText);
        AlleTextView teaText = view.findViewById(R.id.teaText);
        AlleTextView historyText = view.findViewById(R.id.historyText);

        setupDialogRecyclers(view);

        String name = abs.optString("name");
        String classname = abs.optString("classname");
        String no = abs.optString("no");
        String abslibname = abs.optString("abslibname");
        String nameText2 = String.format("%s(%s %s號)", name, classname, no);


        int id = abs.optInt("id");
        StudentRepository.getInstance(this).getStudent(id);
        DrawableBuilder.getInstance(this).solidColorHex("#5c6072").cornerRadiusPx(5).padding(4, 4, 4, 4).applyTo(historyText);
        // Loads the student photo keyed by the user's idno and the student id.
        AvatarLoader.showStdPhoto(image, userData.getIdno(), id);

        String abslib = abs.optString("abslib");
        String abst = abs.optString("con_username");
        String dateStr = abs.optString("con_time");
        String dateText = DateUtil.formatDate(dateStr, false, "4");

        String absStr = String.format("%s老師 %s紀錄", abst, dateText);
        String lsnsStr = "";
        // Joins lesson names with "、", e.g. ["1","3"] gives "1、3".
        JSONArray lsns = abs.optJSONArray("lsns");
        if (lsns != null) {
            for (int i = 0; i < lsns.length(); i++) {
                String lsn = lsns.getString(i);
                if (lsnsStr.isEmpty()) {
                    lsnsStr = lsn;
                } else {
                    lsnsStr = String.format("%s、%s", lsnsStr, lsn);
                }
            }
        }

        JSONArray parbasarray;
        if (abs.has("parbasarray")) {
            parbasarray = abs.getJSONArray("parbasarray");
        } else {
            parbasarray = new JSONArray();
        }
        parbasList = new ArrayList<>();
        // Copies the student id into each parent row, because PushNoticeClickListener sends only
        // the parent row and sendStdLeaveRemind reads "stdid" from it.
        for (int i = 0; i < parbasarray.length(); i++) {
            JSONObject pba = parbasarray.getJSONObject(i);
            pba.put("stdid", id);
            parbasList.add(pba);
        }
        parentAdapter.notifyDataSetChanged();

        // The absence type code is turned into a colour hex by ColorUtil and parsed, so the type
        // badge matches the list colours.
        int color = Color.parseColor(ColorUtil.toColorHex(abslib));
        libLayout.setCardBackgroundColor(color);
        nameText.setText(nameText2);
        libText.setText(abslibname);
        teaText.setText(absStr);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Rebinds the notification and parent recyclers of the newly inflated dialog to the shared
     * adapters, so later replies that notify those adapters update the open dialog.
     */
    private void setupDialogRecyclers(View view) {
        notiRecyclerView = view.findViewById(R.id.recyclerView);
        notiRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        notiRecyclerView.setAdapter(notiAdapter);

        parRecyclerView = view.findViewById(R.id.parRecyclerView);
        parRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        parRecyclerView.setAdapter(parentAdapter);
    }

    /**
     * Asks for the rollcall date's stats with rollcall_type "2". The reply's is_class flag decides
     * whether the rollcall list shows and whether loadRollcallData runs. It is called after
     * options load, on date change, after a rollcall screen returns and after a school rollcall
     * confirm.
     */
    protected void loadStats() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("method", "getstats");
            jo.put("date", date);
            jo.put("rollcall_type", "2");
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("getstats",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/setnabsdate/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the grade's lesson set for the rollcall date; the reply is joined into absorders
     * for parent reminders.
     */
    protected void loadYearLsn(String year) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("checkisclass", "1");
            jo.put("date", date);
            jo.put("year", year);
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("getSetnyearlsn",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/setnyearlsn/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply's array length becomes the "pending cadre rollcall" banner count, and the banner
     * hides when it is 0.
     */
    protected void loadCadreRollCall() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("method", "getSignRollCallDatas");
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("getSignRollCallDatas",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/cadre_rollcall/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the current user's lesson rollcall list for the rollcall date; bindLsnAdm turns the
     * reply into lsnadmList.
     */
    protected void loadLsnAdm() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("date", date);
            jo.put("absent", "1");
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("get_lsnadm",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/lsnadm/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every class's rollcall summary for the rollcall date; bindAllRollCall stores the rows
     * in leaveList.
     */
    protected void loadAllRollCall() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("date", date);
            jo.put("method", "getAllRollCallData");
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("getAllRollCallData",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdattend/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the stop-lesson survey state for the rollcall date; the reply's first status sets the
     * card text.
     */
    protected void loadStopLsn() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("date", date);
            jo.put("method", "date_check");
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("get_stop_lsn",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stop_lsn/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the spinner that applyOptionConfig dismisses. The request asks for grade years and
     * config for the user's current semester.
     */
    protected void loadOptions() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jo = new JSONObject();
            jo.put("basyear", "1");
            jo.put("config", "1");
            jo.put("seyear", userData.getSeYear());
            jo.put("sesem", userData.getSeSem());

            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("getoption",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/selectoption/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests per-student absence counts for clsId and the chosen semester. A failed reply binds
     * an empty array so the old rows are cleared.
     */
    protected void loadSmsCalc() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("method", "getCalcList");
            jo.put("classid", clsId);
            jo.put("seyear", seYear);
            jo.put("sesem", seSem);
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("getsmscalc",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/smscalc/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a leave reminder to one parent. The parent idno comes from par, the student id from
     * std's "stdid", and the lesson orders from absorders. The insertNoti reply dismisses the
     * spinner and, when it succeeds, reloads the history.
     */
    protected void sendStdLeaveRemind(JSONObject std, JSONObject par) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jo2 = new JSONObject();
            jo2.put("date", date);
            jo2.put("leave_absorders", absorders);
            jo2.put("method", "stdleave_remind");
            jo2.put("paridno", par.optString("idno"));
            jo2.put("stdid", std.opt("stdid"));
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("insertNoti",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/notification/insert", jo2,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads leave records for sDate. Teachers with a session class are limited to that class.
     */
    protected void loadNormalLeave() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("method", "normal");
            jo.put("sdate", sDate);
            if (SessionManager.getInstance(this).isTeacher()) {
                if (selectedClass != null) {
                    jo.put("clsno", selectedClass.getClsNo());
                }
            }
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("normal",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With statsType "9" nothing is sent, so rfidGroupList stays as it was and no morning header
     * rows are added. Only the class scope "0" sends a classid.
     */
    protected void loadRfidGroup() {
        if (statsType.equals("9")) {
            return;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("stats_type", statsType);
            jo.put("date", date);
            if (statsType.equals("0")) {
                jo.put("classid", clsId);
            }
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("rfidattendgroup",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/rfidattendgroup/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both date bars report here. While the rollcall layout is visible the rollcall date changes
     * and stats reload; otherwise the leave query date changes and the query list reloads.
     */
    @Override
    public void onDateChanged(String date) {
        Logger.log(tag, "date = " + date);
        if (rollcallLayout.getVisibility() == View.VISIBLE) {
            this.date = date;
            loadStats();
        } else {
            sDate = date;
            loadNormalLeave();
        }
        // The stop-lesson status is refreshed on every date change when the module is present,
        // whichever tab is showing.
        if (SchoolApp.getInstance().getModuleMap().containsKey("absent_stop_lsn")) {
            loadStopLsn();
        }
    }

    public void finishPage() {
        finish();
    }

    /**
     * Loads pending leave requests; bindUnapprovedList drops cancelled ones, sorts the rest and
     * updates the badge.
     */
    protected void loadUnapproved() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("method", "unapproved");
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("unapproved",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One approval per call under the method key multi_auditleave, so onSuccess and onFail count
     * it toward the batch total. No result field is sent.
     */
    protected void auditLeave(int id) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("method", "auditleave");
            jo.put("id", id);

            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("multi_auditleave",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/update", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces progressDialog with a new, non-dismissable spinner. Only a reject adds result "2"
     * and the memo, so an approve sends just the id. The spinner is closed by the updateAbs reply
     * or by onFail.
     */
    protected void updateAbsent(int id, String result, String memo) {
        try {
            progressDialog = new ProgressDialog(AbsentMainActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            JSONObject jo = new JSONObject();
            jo.put("method", "auditleave");
            jo.put("id", id);
            if (result.equals("2")) {
                jo.put("result", "2");
                jo.put("sign_memo", memo);
            }
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("updateAbs",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/update", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms a cadre-recorded lesson rollcall as-is, with an empty jary. The year is the first
     * character of clsno_new, e.g. "701" gives "7". The reply reloads the stats.
     */
    protected void updateSchoolRollcall(JSONObject joLsn) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jo = new JSONObject();
            jo.put("date", joLsn.optString("lsn_date"));
            jo.put("absorder", joLsn.optInt("absorder"));
            jo.put("jary", new JSONArray());
            jo.put("year", joLsn.optString("clsno_new").substring(0, 1));
            jo.put("classid", joLsn.optString("clsno_new"));
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("updateStabsentlsn",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stabsentlsn/update", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws displayList with two layouts. Rows marked isHeader use the morning swipe layout (type
     * 1); all others use the lesson layout (type 0). A lesson-layout row without an absorder is a
     * class rollcall row, and one with an absorder is a lesson rollcall row.
     */
    class MainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public MainListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.models_absent_main_morning_item, viewGroup, false);
                return new MorningViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.models_absent_main_lsn_item, viewGroup, false);
                return new LsnViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            int viewType = getItemViewType(i);
            JSONObject object = displayList.get(i);
            if (viewType == 1) {
                MorningViewHolder holder = (MorningViewHolder) viewHolder;
                try {
                    // Each count defaults to 0 when its key is missing, so a partial reply still
                    // renders.
                    int std_num = 0;
                    if (object.has("std_num")) {
                        std_num = object.getInt("std_num");
                    }
                    int sign1_read = 0;
                    if (object.has("sign1_read")) {
                        sign1_read = object.getInt("sign1_read");
                    }
                    int sign1_late = 0;
                    if (object.has("sign1_late")) {
                        sign1_late = object.getInt("sign1_late");
                    }
                    int sign1_nodata = 0;
                    if (object.has("sign1_nodata")) {
                        sign1_nodata = object.getInt("sign1_nodata");
                    }
                    int sign1_leave = 0;
                    if (object.has("sign1_leave")) {
                        sign1_leave = object.getInt("sign1_leave");
                    }
                    int sign1_forget = 0;
                    if (object.has("sign1_forget")) {
                        sign1_forget = object.getInt("sign1_forget");
                    }
                    int sign1_missing = 0;
                    if (object.has("sign1_missing")) {
                        sign1_missing = object.getInt("sign1_missing");
                    }

                    holder.signText.setText(String.format("到校刷卡%d人", sign1_read));
                    holder.unsignText.setText(String.format("未刷卡%d人", sign1_nodata));
                    holder.absText.setText(String.format("無資料%d人", sign1_missing));
                    holder.leaveText.setText(String.format("請假%d人", sign1_leave));
                    holder.lateText.setText(String.format("遲到%d人", sign1_late));
                    holder.inschText.setText(String.format("已到校未刷%d人", sign1_forget));

                    // Leave-school swipe counts appear only when leave management is on.
                    if (leaveMgt.equals("1")) {
                        holder.leaveLayout.setVisibility(View.VISIBLE);
                        int sign2_read = object.optInt("sign2_read");
                        int sign2_nodata = object.optInt("sign2_nodata");
                        holder.leaveSignText.setText(String.format("離校刷卡%d人", sign2_read));
                        holder.leaveUnsignText.setText(String.format("未刷卡%d人", sign2_nodata));
                    } else {
                        holder.leaveLayout.setVisibility(View.GONE);
                    }

                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Admins and rollcall teachers open the school-wide list with
                            // stats_type "1"; others open their class detail screen.
                            if (permission.equals("4") || isRollcallTeacher) {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentListActivity.class);
                                intent.putExtra("date", date);
                                intent.putExtra("stats_type", "1");
                                intent.putExtra("fromAbsent", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentClsDetailActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                    // Each counter opens the filter for its own type key, while the arrive area
                    // opens "all".
                    holder.absText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "missing");
                        }
                    });
                    holder.inschText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "forget");
                        }
                    });
                    holder.leaveText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "leave");
                        }
                    });
                    holder.signText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "reader");
                        }
                    });
                    holder.unsignText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "nodata");
                        }
                    });
                    holder.lateText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "late");
                        }
                    });
                    holder.arriveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "all");
                        }
                    });
                    holder.leaveSignText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "reader2");
                        }
                    });
                    holder.leaveUnsignText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openFilterByType(object, "nodata2");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                LsnViewHolder holder = (LsnViewHolder) viewHolder;
                // Holders are recycled, so these parts are hidden first and each branch below
                // shows only what it needs.
                holder.lsnTime2Text.setVisibility(View.GONE);
                holder.absentText.setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.border).setVisibility(View.GONE);
                holder.confirmBtn.setVisibility(View.GONE);
                holder.editBtn.setVisibility(View.GONE);
                Logger.log(tag, "object = " + object);
                String name = object.optString("name");
                // An Integer instead of optInt tells a missing absorder (class rollcall) apart
                // from a real lesson 0.
                Integer lesson = null;
                if (object.has("absorder")) {
                    lesson = object.optInt("absorder");
                }
                holder.lsnText.setText(name);
                if (lesson == null) {
                    // School-wide class rollcall summary: done and pending class counts and a
                    // deadline built from rollcallEtime1. The deadline is blank for variant 3.
                    if (permission.equals("4") || isRollcallTeacher) {
                        holder.lsnTime2Text.setVisibility(View.VISIBLE);
                        holder.colorbar.setBackgroundColor(Color.parseColor("#1188d9"));
                        holder.lsnInfoLayout.setVisibility(View.GONE);
                        holder.statLayout.setVisibility(View.VISIBLE);
                        holder.rollcallLayout.setVisibility(View.GONE);
                        holder.recyclerView.setVisibility(View.GONE);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.spanLayout.setVisibility(View.VISIBLE);
                        holder.spanBtn.setVisibility(View.INVISIBLE);

                        int symptom = object.optInt("symptom");
                        int complete_roll_call = object.optInt("complete_roll_call");
                        int incomplete_roll_call = object.optInt("incomplete_roll_call");


                        holder.doneText.setText(String.format("完成點名 %d班", complete_roll_call));
                        holder.yetText.setText(String.format("尚未完成 %d班", incomplete_roll_call));

                        if (AppVariant.matchesAnyVariant(3)) {
                            holder.lsnTime2Text.setText("");
                        } else {
                            holder.lsnTime2Text.setText(String.format("請於%s前完成點名", DateUtil.formatShort(rollcallEtime1)));
                        }

                        holder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Stores the row in the app singleton before starting the school
                                // view, which receives rollcall_type "1" and the rollcall date.
                                SchoolApp.getInstance().setUserInfo(object);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                                intent.putExtra("rollcall_type", "1");
                                intent.putExtra("date", date);
                                intent.putExtra("fromAbsent", true);
                                startActivityForResult(intent, 11022);
                            }
                        });
                    } else {
                        // The user's own class rollcall row. An empty ldatetime in
                        // tutor_set_nabsdate means not yet done, so the rollcall button shows;
                        // otherwise the teacher and time are shown.
                        holder.colorbar.setBackgroundColor(Color.parseColor("#1188d9"));
                        holder.lsnInfoLayout.setVisibility(View.GONE);
                        holder.statLayout.setVisibility(View.INVISIBLE);
                        holder.rollcallLayout.setVisibility(View.VISIBLE);
                        holder.recyclerView.setVisibility(View.GONE);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.spanLayout.setVisibility(View.GONE);
                        holder.spanBtn.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.lsnTime2Text.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, holder.lsnTime2Text.getId());

                        View border = holder.itemView.findViewById(R.id.border);
                        border.setVisibility(View.VISIBLE);

                        JSONObject tutor_set_nabsdate;
                        if (object.has("tutor_set_nabsdate")) {
                            tutor_set_nabsdate = object.optJSONObject("tutor_set_nabsdate");
                        } else {
                            tutor_set_nabsdate = new JSONObject();
                        }
                        String ldatetime = tutor_set_nabsdate.optString("ldatetime");

                        holder.absentText.setVisibility(View.INVISIBLE);

                        // is_span is flipped by the row's span button. When expanded, a new
                        // LessonAdapter lists tutor_lsnadms, and that list is not shown if the
                        // array is missing.
                        if (object.optBoolean("is_span")) {
                            holder.spanBtn.setCardBackgroundColor(Color.parseColor("#b1b1b1"));
                            holder.spanText.setText("班級點名紀錄");
                            holder.spanIcon.setImageResource(R.drawable.icon_chevron_up);

                            holder.recyclerView.setVisibility(View.VISIBLE);
                            JSONArray tutor_lsnadms = object.optJSONArray("tutor_lsnadms");
                            if (tutor_lsnadms != null) {
                                holder.lessonAdapter = new LessonAdapter(AbsentMainActivity.this, tutor_lsnadms);
                                holder.recyclerView.setAdapter(holder.lessonAdapter);
                            }
                        } else {
                            holder.recyclerView.setVisibility(View.GONE);
                            holder.spanBtn.setCardBackgroundColor(Color.parseColor("#38b7c7"));
                            holder.spanText.setText("班級點名紀錄");
                            holder.spanIcon.setImageResource(R.drawable.icon_chevron_down);
                        }

                        holder.newStatusText.setVisibility(View.GONE);
                        if (ldatetime.equals("")) {
                            holder.rollcallBtn.setVisibility(View.VISIBLE);
                            holder.statusLayout.setVisibility(View.GONE);
                        } else {
                            holder.rollcallBtn.setVisibility(View.GONE);
                            holder.statusLayout.setVisibility(View.VISIBLE);
                            String teName = tutor_set_nabsdate.optString("teaname");
                            String date = DateUtil.formatDate(ldatetime, false, "6");
                            String statusText = String.format("%s %s完成點名", teName, date);
                            holder.statusText.setText(statusText);
                        }

                        holder.rollcallBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // Renames the row before handing it to the class rollcall
                                    // screen, which gets auth "4" for rollcall teachers and the
                                    // user's permission otherwise.
                                    object.put("name", "班級點名");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                SchoolApp.getInstance().setUserInfo(object);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                                intent.putExtra("nowDate", date);
                                intent.putExtra("classid", object.optString("tutor_class"));
                                intent.putExtra("auth", permission);
                                if (isRollcallTeacher) {
                                    intent.putExtra("auth", "4");
                                }
                                intent.putExtra("rollcall_type", "1");
                                startActivityForResult(intent, 11022);
                            }
                        });

                        // performClick runs the button's listener even while the button is hidden,
                        // so tapping the card opens the rollcall screen whether or not rollcall is
                        // done.
                        holder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                holder.rollcallBtn.performClick();
                            }
                        });
                    }
                } else {
                    // School-wide lesson summary: done and pending counts with the lesson's time
                    // range. Clicking opens the school view for that absorder.
                    if (permission.equals("4") || isRollcallTeacher) {
                        holder.lsnTime2Text.setVisibility(View.VISIBLE);
                        holder.colorbar.setBackgroundColor(Color.parseColor("#38b7c7"));
                        holder.lsnInfoLayout.setVisibility(View.GONE);
                        holder.statLayout.setVisibility(View.VISIBLE);
                        holder.rollcallLayout.setVisibility(View.GONE);
                        holder.recyclerView.setVisibility(View.GONE);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.spanLayout.setVisibility(View.VISIBLE);
                        holder.spanBtn.setVisibility(View.INVISIBLE);

                        int complete_roll_call = object.optInt("complete_roll_call");
                        int incomplete_roll_call = object.optInt("incomplete_roll_call");
                        String stime = object.optString("stime");
                        String etime = object.optString("etime");
                        String timeText = String.format("%s-%s", DateUtil.formatShort(stime), DateUtil.formatShort(etime));


                        holder.doneText.setText(String.format("完成點名 %d班", complete_roll_call));
                        holder.yetText.setText(String.format("尚未完成 %d班", incomplete_roll_call));
                        holder.lsnTime2Text.setText(timeText);

                        // Copies the value into a variable that is never reassigned, so the
                        // anonymous listener can capture it.
                        Integer finalLesson = lesson;
                        holder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SchoolApp.getInstance().setUserInfo(object);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                                intent.putExtra("rollcall_type", "2");
                                intent.putExtra("date", date);
                                intent.putExtra("absorder", finalLesson);
                                intent.putExtra("fromAbsent", true);
                                startActivityForResult(intent, 11022);
                            }
                        });
                    } else {
                        // Teacher name falls back from teaname_org to teaname_new, and the course
                        // name from lcname_org to lcname_new. The title is "lesson class course".
                        String lsnName = object.optString("lesson_name");
                        String stime = object.optString("stime");
                        String etime = object.optString("etime");
                        String lsnTime = String.format("%s-%s", DateUtil.formatShort(stime), DateUtil.formatShort(etime));
                        String teaName = object.optString("teaname_org");
                        if (teaName == null || teaName.isEmpty()) {
                            teaName = object.optString("teaname_new");
                        }
                        JSONObject set_nabsdate;
                        if (object.has("set_nabsdate")) {
                            set_nabsdate = object.optJSONObject("set_nabsdate");
                        } else {
                            set_nabsdate = new JSONObject();
                        }
                        String ldatetime = set_nabsdate.optString("ldatetime");
                        String teaName2 = "";
                        String cname = object.optString("lcname_org");
                        String cname2 = object.optString("lcname_new");
                        if (cname == null || cname.isEmpty()) {
                            teaName2 = cname2;
                        } else {
                            teaName2 = cname;
                        }
                        String teaName3 = object.optString("classname_new");
                        String lsnName2 = String.format("%s %s %s", lsnName, teaName3, teaName2);
                        int nabsdate_cdla = object.optInt("nabsdate_cdla");
                        String acr_sign_status = object.optString("acr_sign_status");
                        String acr_pass_time = object.optString("acr_pass_time");

                        holder.colorbar.setBackgroundColor(Color.parseColor("#38b7c7"));
                        holder.spanLayout.setVisibility(View.GONE);
                        holder.lsnInfoLayout.setVisibility(View.VISIBLE);
                        holder.statLayout.setVisibility(View.INVISIBLE);
                        holder.rollcallLayout.setVisibility(View.VISIBLE);
                        holder.recyclerView.setVisibility(View.GONE);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.spanBtn.setVisibility(View.INVISIBLE);

                        holder.lsnText.setText(lsnName2);
                        holder.teanameText.setText(teaName);
                        holder.lsnTimeText.setText(lsnTime);

                        holder.lsnTimeText.setVisibility(View.GONE);
                        holder.statusLayout.setVisibility(View.GONE);
                        holder.newStatusText.setVisibility(View.VISIBLE);

                        // Cadre status "0" shows who recorded the rollcall and when, plus confirm
                        // and edit buttons, and acrr.c, when present, replaces the absent count.
                        // "1" shows who passed it with edit only. Any other value falls back to
                        // set_nabsdate's ldatetime.
                        if (acr_sign_status.equals("0")) {
                            holder.rollcallBtn.setVisibility(View.INVISIBLE);
                            String newStatus = String.format("(%s %s完成點名)", object.optString("acr_stdname"), DateUtil.formatDate(object.optString("acr_rollcall_time"), false, "6"));
                            holder.confirmBtn.setVisibility(View.VISIBLE);
                            holder.editBtn.setVisibility(View.VISIBLE);
                            holder.newStatusText.setText(newStatus);
                            holder.newStatusText.setTextColor(Color.parseColor("#315a7e"));

                            JSONObject acrr = object.optJSONObject("acrr");
                            if (acrr != null && acrr.has("c")) {
                                nabsdate_cdla = acrr.optInt("c");
                            }

                        } else if (acr_sign_status.equals("1")) {
                            holder.rollcallBtn.setVisibility(View.INVISIBLE);
                            holder.editBtn.setVisibility(View.VISIBLE);
                            String newStatus = String.format("(%s %s完成點名)", object.optString("acr_pass_teaname"), DateUtil.formatDate(acr_pass_time, false, "6"));
                            holder.newStatusText.setText(newStatus);
                            holder.newStatusText.setTextColor(Color.parseColor("#315a7e"));
                        } else {
                            if (ldatetime.equals("")) {
                                holder.rollcallBtn.setVisibility(View.VISIBLE);
                                holder.newStatusText.setText("尚未完成點名");
                                holder.newStatusText.setTextColor(Color.parseColor("#cecece"));
                            } else {
                                holder.rollcallBtn.setVisibility(View.INVISIBLE);
                                String teName = set_nabsdate.optString("teaname");
                                String date = DateUtil.formatDate(ldatetime, false, "6");
                                String statusText = String.format("(%s %s完成點名)", teName, date);
                                holder.newStatusText.setText(statusText);
                                holder.newStatusText.setTextColor(Color.parseColor("#315a7e"));
                            }
                        }

                        // A positive absent count shows in red. With none, "N人全到" from std_num
                        // shows only for cadre status "0" or "1"; otherwise the text stays hidden.
                        if (nabsdate_cdla > 0) {
                            String absentStr = String.format("曠課 %d人", nabsdate_cdla);
                            holder.absentText.setText(absentStr);
                            holder.absentText.setVisibility(View.VISIBLE);
                            holder.absentText.setTextColor(Color.parseColor("#ff4141"));
                        } else {
                            boolean isAllCome = acr_sign_status.equals("1") || acr_sign_status.equals("0");
                            if (isAllCome) {
                                int std_num = object.optInt("std_num");
                                String all_come = String.format("%d人全到", std_num);
                                holder.absentText.setText(all_come);
                                holder.absentText.setVisibility(View.VISIBLE);
                                holder.absentText.setTextColor(Color.parseColor("#498e24"));
                            } else {
                                holder.absentText.setVisibility(View.INVISIBLE);
                            }
                        }

                        holder.rollcallBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    object.put("name", object.optString("lesson_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                SchoolApp.getInstance().setUserInfo(object);
                                // The lesson number for absorder is parsed from the row's "lesson"
                                // string, e.g. "3" gives 3.
                                int lesson = Integer.parseInt(object.optString("lesson"));
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                                intent.putExtra("nowDate", date);
                                intent.putExtra("classid", object.optString("clsno"));
                                intent.putExtra("auth", permission);
                                if (isRollcallTeacher) {
                                    intent.putExtra("auth", "4");
                                }
                                intent.putExtra("rollcall_type", "2");
                                intent.putExtra("absorder", lesson);
                                startActivityForResult(intent, 11022);
                            }
                        });

                        holder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                holder.rollcallBtn.performClick();
                            }
                        });


                        // Accepts the cadre record unchanged through updateSchoolRollcall.
                        holder.confirmBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateSchoolRollcall(object);
                            }
                        });

                        // Same launch as the rollcall button but with isedit true, so the class
                        // screen opens the existing record for editing.
                        holder.editBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    object.put("name", object.optString("lesson_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                SchoolApp.getInstance().setUserInfo(object);
                                int lesson = Integer.parseInt(object.optString("lesson"));
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                                intent.putExtra("nowDate", date);
                                intent.putExtra("classid", object.optString("clsno"));
                                intent.putExtra("auth", permission);
                                if (isRollcallTeacher) {
                                    intent.putExtra("auth", "4");
                                }
                                intent.putExtra("isedit", true);
                                intent.putExtra("rollcall_type", "2");
                                intent.putExtra("absorder", lesson);
                                startActivityForResult(intent, 11022);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Type 1 for rows flagged isHeader, which mergeDisplayList sets only on card-swipe group
         * rows.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject object = displayList.get(position);
            return object.optBoolean("isHeader") ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        class MorningViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            RelativeLayout arriveLayout;
            AlleTextView signText;
            AlleTextView lateText;
            AlleTextView unsignText;
            AlleTextView leaveText;
            AlleTextView inschText;
            AlleTextView absText;
            RelativeLayout leaveLayout;
            AlleTextView leaveSignText;
            AlleTextView leaveUnsignText;

            MorningViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                arriveLayout = itemView.findViewById(R.id.arriveLayout);
                signText = itemView.findViewById(R.id.signText);
                lateText = itemView.findViewById(R.id.lateText);
                unsignText = itemView.findViewById(R.id.unsignText);
                leaveText = itemView.findViewById(R.id.leaveText);
                inschText = itemView.findViewById(R.id.inschText);
                absText = itemView.findViewById(R.id.absText);
                leaveLayout = itemView.findViewById(R.id.leaveLayout);
                leaveSignText = itemView.findViewById(R.id.leaveSignText);
                leaveUnsignText = itemView.findViewById(R.id.leaveUnsignText);
            }
        }

        class LsnViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            View colorbar;
            AlleTextView lsnText;
            AlleTextView lsnTimeText;
            AlleTextView lsnTime2Text;
            AlleTextView doneText;
            AlleTextView yetDivider;
            AlleTextView yetText;
            LinearLayout statLayout;
            ImageView icon;
            AlleTextView teanameText;
            AlleTextView statusText;
            LinearLayout statusLayout;
            CardView rollcallBtn;
            CardView spanBtn;
            AlleTextView spanText;
            AlleTextView divider;
            RecyclerView recyclerView;
            LinearLayout lsnInfoLayout;
            LinearLayout rollcallLayout;
            ImageView spanIcon;
            RelativeLayout spanLayout;
            AlleTextView absentText;
            LessonAdapter lessonAdapter;
            AlleTextView border;
            AlleTextView newStatusText;
            CardView confirmBtn;
            CardView editBtn;

            LsnViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                colorbar = itemView.findViewById(R.id.colorbar);
                lsnText = itemView.findViewById(R.id.lsnText);
                lsnTimeText = itemView.findViewById(R.id.lsnTimeText);
                lsnTime2Text = itemView.findViewById(R.id.lsnTime2Text);
                doneText = itemView.findViewById(R.id.doneText);
                yetDivider = itemView.findViewById(R.id.yetDivider);
                yetText = itemView.findViewById(R.id.yetText);
                statLayout = itemView.findViewById(R.id.statLayout);
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                teanameText = itemView.findViewById(R.id.teanameText);
                statusText = itemView.findViewById(R.id.statusText);
                statusLayout = itemView.findViewById(R.id.statusLayout);
                rollcallBtn = itemView.findViewById(R.id.rollcallBtn);
                spanBtn = itemView.findViewById(R.id.spanBtn);
                spanText = itemView.findViewById(R.id.spanText);
                divider = itemView.findViewById(R.id.divider);
                recyclerView = itemView.findViewById(R.id.recyclerView);
                recyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this, RecyclerView.VERTICAL, false));
                lsnInfoLayout = itemView.findViewById(R.id.lsnInfoLayout);
                rollcallLayout = itemView.findViewById(R.id.rollcallLayout);
                spanIcon = itemView.findViewById(R.id.spanIcon);
                spanLayout = itemView.findViewById(R.id.spanLayout);
                absentText = itemView.findViewById(R.id.absentText);
                border = itemView.findViewById(R.id.border);
                newStatusText = itemView.findViewById(R.id.newStatusText);
                confirmBtn = itemView.findViewById(R.id.confirmBtn);
                editBtn = itemView.findViewById(R.id.editBtn);

                // Flips is_span on the row and rebinds only that position. The position check
                // skips taps on a row that is being removed.
                spanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        try {
                            displayList.get(getAdapterPosition()).put("is_span", !displayList.get(getAdapterPosition()).optBoolean("is_span"));
                            notifyItemChanged(getAdapterPosition());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Cancels a leave record with web "1"; the reply shows a toast and reloads the query list.
     */
    protected void deleteAbs(int id) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("web", "1");
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("deleteAbs",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/stdleave/delete", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the day's absent students. A teacher session adds the current semester and, when
     * there is one, the session class. The reply fills absentStds and the banner count.
     */
    protected void loadAbsentData() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("method", "daystats");
            jo.put("date", date);
            jo.put("absent", "1");
            jo.put("app", "1");
            if (SessionManager.getInstance(this).isTeacher()) {
                jo.put("seyear", userData.getSeYear());
                jo.put("sesem", userData.getSeSem());
                if (selectedClass != null) {
                    jo.put("clsno", selectedClass.getClsNo());
                }
            }
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("getAbsentList",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/nabsdate/select", jo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads this student's parent notification records for the rollcall date; the reply replaces
     * notiList.
     */
    protected void loadNotiList(JSONObject std) {
        try {
            JSONObject jo2 = new JSONObject();
            jo2.put("date", date);
            jo2.put("method", "par_record");
            jo2.put("stdid", std.opt("id"));
            AuthApi authApi = new AuthApi(AbsentMainActivity.this);
            authApi.postRequestWithParam("getNoti",
                    SchoolApp.getInstance().getTargetUrlBase(),
                    "web-absent/service/oauth_data/notification/select", jo2,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Lists absentStds in the dialog. Leave and data parts are hidden and the notify button is
     * shown, and a row tap opens the emergency dialog for that student.
     */
    class StdAbsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public StdAbsentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @Override
        public int getItemCount() {
            return absentStds.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_std_main_absent_item, parent, false);
            return new StdAbsentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StdAbsentViewHolder absentHolder = (StdAbsentViewHolder) holder;
            JSONObject object = absentStds.get(position);
            String name = object.optString("name");
            String classname = object.optString("classname");
            String no = object.optString("no");
            String abslibname = object.optString("abslibname");
            String nameText = String.format("%s(%s %s號)", name, classname, no);

            int id = object.optInt("id");
            // The photo is requested only when the student exists in the local repository.
            if (StudentRepository.getInstance(AbsentMainActivity.this).getStudent(id) != null) {
                AvatarLoader.showStdPhoto(absentHolder.image, userData.getIdno(), id);
            }

            String abslib = object.optString("abslib");
            String abst = object.optString("con_username");
            String dateStr = object.optString("con_time");
            String dateText = DateUtil.formatDate(dateStr, false, "6");

            String absStr = String.format("%s老師 %s紀錄", abst, dateText);
            String lsnsStr = "";
            JSONArray lsns = object.optJSONArray("lsns");
            if (lsns != null) {
                for (int i = 0; i < lsns.length(); i++) {
                    try {
                        String lsn = lsns.getString(i);
                        if (lsnsStr.isEmpty()) {
                            lsnsStr = lsn;
                        } else {
                            lsnsStr = String.format("%s、%s", lsnsStr, lsn);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            int color = Color.parseColor(ColorUtil.toColorHex(abslib));
            absentHolder.libLayout.setCardBackgroundColor(color);
            absentHolder.nameText.setText(nameText);
            absentHolder.libText.setText(abslibname);
            absentHolder.teaText.setText(absStr);
            absentHolder.lsnText.setText(lsnsStr);
        }

        class StdAbsentViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            AlleTextView nameText;
            AlleTextView teaText;
            AlleTextView libText;
            AlleTextView lsnText;
            AlleTextView leaveText;
            CardView libLayout;
            CardView leaveBtn;
            CardView dataLayout;
            LinearLayout layout;
            CardView notiBtn;

            StdAbsentViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                nameText = itemView.findViewById(R.id.nameText);
                teaText = itemView.findViewById(R.id.teaText);
                libText = itemView.findViewById(R.id.libText);
                lsnText = itemView.findViewById(R.id.lsnText);
                leaveText = itemView.findViewById(R.id.leaveText);
                libLayout = itemView.findViewById(R.id.libLayout);
                leaveBtn = itemView.findViewById(R.id.leaveBtn);
                leaveBtn.setVisibility(View.GONE);
                dataLayout = itemView.findViewById(R.id.dataLayout);
                dataLayout.setVisibility(View.GONE);
                layout = itemView.findViewById(R.id.layout);
                notiBtn = itemView.findViewById(R.id.notiBtn);
                notiBtn.setVisibility(View.VISIBLE);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            showEmergencyDialogView(absentStds.get(getAdapterPosition()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Lists the parents of the student in the emergency dialog, each with a button that sends a
     * reminder.
     */
    class ParentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;
        final AbsentMainActivity activity = AbsentMainActivity.this;

        public ParentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return parbasList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_dialog_par_list_item, parent, false);
            return new ParentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ParentViewHolder parentHolder = (ParentViewHolder) holder;
            JSONObject object = parbasList.get(position);

            String parlibno = object.optString("parlibno");
            String nameTitle = "";
            // Codes 1 to 4 map to father, mother, guardian and other; any other code leaves the
            // title empty.
            switch (parlibno) {
                case "1":
                    nameTitle = "父親";
                    break;
                case "2":
                    nameTitle = "母親";
                    break;
                case "3":
                    nameTitle = "監護人";
                    break;
                case "4":
                    nameTitle = "其他";
                    break;
                default:
            }
            DrawableBuilder.getInstance(AbsentMainActivity.this).colorPairHex("#ff8b43", "#e1470e").cornerRadiusPx(3).padding(5, 5, 10, 10).applyTo(parentHolder.sendBtn);

            parentHolder.nameTitle.setText(nameTitle);
            parentHolder.nameText.setText(object.optString("name"));
            // A new listener is bound each time so it holds this row's parent object.
            parentHolder.sendBtn.setOnClickListener(new PushNoticeClickListener(this, object));

        }

        // 發送請假提醒推播給家長
        class PushNoticeClickListener implements View.OnClickListener {
            private final ParentAdapter adapter;
            private final JSONObject parent;

            PushNoticeClickListener(ParentAdapter adapter, JSONObject parent) {
                this.adapter = adapter;
                this.parent = parent;
            }

            @Override
            public void onClick(View view) {
                // The parent row is passed as both arguments because it carries the parent's idno
                // and the "stdid" copied in by showEmergencyDialogView.
                sendStdLeaveRemind(parent, parent);
            }
        }

        class ParentViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameTitle;
            AlleTextView nameText;
            AlleTextView sendBtn;

            ParentViewHolder(View itemView) {
                super(itemView);
                nameTitle = itemView.findViewById(R.id.nameTitle);
                nameText = itemView.findViewById(R.id.nameText);
                sendBtn = itemView.findViewById(R.id.sendBtn);
            }
        }
    }

    /**
     * Shows each parent notification with its send time. rawdata is parsed as JSON to find the
     * recipient type and name.
     */
    class NotiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public NotiAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }


        @Override
        public int getItemCount() {
            return notiList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_morning_absent_dialog_msg_list_item, parent, false);
            return new NotiViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            NotiViewHolder notiHolder = (NotiViewHolder) holder;
            JSONObject object = notiList.get(position);

            String smsfact = object.optString("sms_factsnd");
            String smsDate = DateUtil.formatDate(smsfact, false, "8");
            String timeText2 = String.format("%s 發送推播", smsDate);

            String rawData = object.optString("rawdata");
            String readTime = object.optString("read_time");

            try {
                JSONObject raw = new JSONObject(rawData);
                String historyName = raw.optString("history_name");
                String parlibno = raw.optString("parlibno");

                notiHolder.flayout.setVisibility(View.GONE);
                notiHolder.mlayout.setVisibility(View.GONE);

                // Type "1" fills the father line and "2" the mother line; other types leave both
                // hidden. An empty read_time shows "未讀" in grey, otherwise "已讀" in green.
                if (parlibno.equals("1")) {
                    notiHolder.flayout.setVisibility(View.VISIBLE);
                    notiHolder.fnameText.setText(historyName);
                    if (readTime.isEmpty()) {
                        notiHolder.fstatusText.setText("未讀");
                        notiHolder.fstatusText.setTextColor(Color.parseColor("#888888"));
                    } else {
                        notiHolder.fstatusText.setText("已讀");
                        notiHolder.fstatusText.setTextColor(Color.parseColor("#4a8343"));
                    }
                } else if (parlibno.equals("2")) {
                    notiHolder.mlayout.setVisibility(View.VISIBLE);
                    notiHolder.mnameText.setText(historyName);
                    if (readTime.isEmpty()) {
                        notiHolder.mstatusText.setText("未讀");
                        notiHolder.mstatusText.setTextColor(Color.parseColor("#888888"));
                    } else {
                        notiHolder.mstatusText.setText("已讀");
                        notiHolder.mstatusText.setTextColor(Color.parseColor("#4a8343"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            notiHolder.timeText.setText(timeText2);
        }

        class NotiViewHolder extends RecyclerView.ViewHolder {
            AlleTextView timeText;
            AlleTextView fnameText;
            AlleTextView fstatusText;
            AlleTextView mnameText;
            AlleTextView mstatusText;
            LinearLayout flayout;
            LinearLayout mlayout;

            NotiViewHolder(View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                fnameText = itemView.findViewById(R.id.fnameText);
                fstatusText = itemView.findViewById(R.id.fstatusText);
                mnameText = itemView.findViewById(R.id.mnameText);
                mstatusText = itemView.findViewById(R.id.mstatusText);
                flayout = itemView.findViewById(R.id.flayout);
                mlayout = itemView.findViewById(R.id.mlayout);
            }
        }
    }

    /**
     * Pending leave requests with approve, reject, select box, date chips and attachment preview.
     */
    public class ApproveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ApproveAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return approveList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
            JSONObject object = approveList.get(position);
            ApproveViewHolder holder = (ApproveViewHolder) viewHolder;
            try {
                String stdno = object.optString("stdno");
                String stdname = object.optString("stdname");
                String stdText = String.format("%s %s號 %s", object.optString("classname"), stdno, stdname);
                object.optString("group");
                String abslib = object.optString("abslib");
                String abslibname = object.optString("abslibname");
                String libColor = ColorUtil.toColorHex(abslib);
                int days = object.optInt("days");
                int lsns = object.optInt("lsns");
                // Shows days and lesson total, e.g. 2 days and 14 lessons gives "2日(合計14節)".
                String countText = String.format("%d日(合計%d節)", days, lsns);
                String applyText = String.format("%s %s %s請假", DateUtil.formatDate(object.optString("con_time"), true, "9"),
                        object.optString("con_pos_name"), object.optString("con_username"));
                String lsnmemo = object.optString("lsnmemo");
                // A request with no student name is a group request: the label becomes "團體假單" and
                // the count is blanked.
                if (stdname.isEmpty()) {
                    stdText = "團體假單";
                    countText = "";
                }
                boolean checked = object.optBoolean("checked");
                DrawableBuilder.getInstance(AbsentMainActivity.this).colorPairHex("#F3F3F3", "#BDBDBD").cornerRadiusPx(5).padding(5, 5, 5, 5)
                        .applyToViews(new View[]{holder.rejectBtn, holder.approveBtn});
                holder.stdnameText.setText(stdText);
                holder.libText.setText(abslibname);
                holder.libCard.setCardBackgroundColor(Color.parseColor(libColor));
                holder.countText.setText(countText);
                holder.applyNameText.setText(applyText);
                holder.memoText.setText(lsnmemo);
                holder.checkBox.setChecked(checked);
                JSONArray aldateAry;
                if (object.has("aldate_ary")) {
                    aldateAry = object.getJSONArray("aldate_ary");
                } else {
                    aldateAry = new JSONArray();
                }
                // A row without "id" uses 0 for the approve or reject call.
                int id = object.has("id") ? object.getInt("id") : 0;
                String file1 = object.optString("file1");
                holder.approveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message = String.format("確定要核准 %s 的假單？", object.optString("stdname"));
                        showConfirmWithMemo(id, message, "1");
                    }
                });
                holder.rejectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String message = String.format("確定要退回 %s 的假單？", object.optString("stdname"));
                        showConfirmWithMemo(id, message, "2");
                    }
                });
                // Chips are rebuilt from scratch on every bind, so a recycled holder does not keep
                // the previous row's dates.
                holder.dateLayout.removeAllViews();
                for (int i = 0; i < aldateAry.length(); i++) {
                    JSONObject aldate = aldateAry.getJSONObject(i);
                    View view = inflater.inflate(R.layout.models_absent_date_list_item, null);
                    AlleTextView dateText = view.findViewById(R.id.dateText);
                    AlleTextView daylsnText = view.findViewById(R.id.daylsnText);
                    DrawableBuilder builder = DrawableBuilder.getInstance(AbsentMainActivity.this).solidColorHex("#e3e3e3").cornerRadiusPx(marginHalf);
                    builder.padding(0.0F, 0.0F, margin, margin).applyTo(dateText);
                    dateText.setText(aldate.optString("date"));
                    String daylsn = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                            aldate.optString("daylsn"), aldate.optString("actlsn"));
                    // A date entry with del "1" gets a red second line naming who cancelled it and
                    // when.
                    if ("1".equals(aldate.optString("del"))) {
                        daylsn = daylsn + String.format("<br><font color=#E54B4A>%s</font>",
                                String.format("%s %s %s已註銷", aldate.optString("del_posname"),
                                        aldate.optString("del_username"), aldate.optString("del_time")));
                    }
                    daylsnText.setText(Html.fromHtml(daylsn));
                    holder.dateLayout.addView(view);
                }
                // file1 is a path relative to the server base. The label shows only the part after
                // the last "/", e.g. "a/b/c.jpg" gives "c.jpg".
                if (file1.length() > 0) {
                    holder.picLayout.setVisibility(View.VISIBLE);
                    String url = SchoolApp.getInstance().getTargetUrlBase().concat(file1);
                    Glide.with(AbsentMainActivity.this).load(url).into(holder.pic);
                    holder.picText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String title = String.format("%s %s號 %s 附件圖片",
                                    object.optString("classname"), object.optString("stdno"), object.optString("stdname"));
                            showPicDialogView(title, url);
                        }
                    });
                    holder.picText.setText(file1.substring(file1.lastIndexOf("/") + 1));
                } else {
                    holder.picLayout.setVisibility(View.GONE);
                }
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Flips the flag captured at bind time; the following
                            // notifyItemChanged rebinds with the new value, so the next tap flips
                            // it back.
                            object.put("checked", !checked);
                            approveAdapter.notifyItemChanged(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Recounts every checked row so the counter also stays right after
                        // select-all.
                        int select = 0;
                        for (int i = 0; i < approveList.size(); i++) {
                            if (approveList.get(i).optBoolean("checked")) {
                                select++;
                            }
                        }
                        if (select == 0) {
                            selectCountText.setText("請勾選假單");
                        } else {
                            selectCountText.setText(String.format("已選擇 %d筆假單", select));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_main_approve_list_item, parent, false);
            return new ApproveViewHolder(view);
        }

        class ApproveViewHolder extends RecyclerView.ViewHolder {
            AlleTextView stdnameText;
            AlleTextView libText;
            AlleTextView countText;
            AlleTextView applyNameText;
            AlleTextView memoText;
            AlleTextView picText;
            LinearLayout dateLayout;
            LinearLayout picLayout;
            LinearLayout rejectBtn;
            LinearLayout approveBtn;
            ImageView pic;
            CardView libCard;
            CheckBox checkBox;

            ApproveViewHolder(View itemView) {
                super(itemView);
                stdnameText = itemView.findViewById(R.id.stdnameText);
                libText = itemView.findViewById(R.id.libText);
                countText = itemView.findViewById(R.id.countText);
                applyNameText = itemView.findViewById(R.id.applyNameText);
                memoText = itemView.findViewById(R.id.memoText);
                picText = itemView.findViewById(R.id.picText);
                dateLayout = itemView.findViewById(R.id.dateLayout);
                picLayout = itemView.findViewById(R.id.picLayout);
                rejectBtn = itemView.findViewById(R.id.rejectBtn);
                approveBtn = itemView.findViewById(R.id.approveBtn);
                pic = itemView.findViewById(R.id.pic);
                libCard = itemView.findViewById(R.id.libCard);
                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }
    }

    /**
     * Leave records for the query sub-tab, with status, dates, attachment and a cancel button.
     */
    class LeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public LeaveAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return normalList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            LeaveViewHolder holder = (LeaveViewHolder) viewHolder;
            JSONObject object = normalList.get(position);
            try {
                String sdate = object.has("sdate") ? object.getString("sdate") : "";
                String abslib = object.optString("abslib");
                String abslibname = object.optString("abslibname");
                String conUsername = object.has("con_username") ? object.getString("con_username") : "";
                // A record without con_pos_name is shown as applied by a parent ("家長").
                String conPosName = object.has("con_pos_name") ? object.getString("con_pos_name") : "家長";
                String signStatus;
                if (object.has("sign_status")) {
                    signStatus = object.getString("sign_status");
                } else {
                    signStatus = "";
                }
                String classname = object.has("classname") ? object.getString("classname") : "";
                String noText = String.format("%s號", object.has("stdno") ? object.getString("stdno") : "");
                String stdname;
                if (object.has("stdname")) {
                    stdname = object.getString("stdname");
                } else {
                    stdname = "";
                }
                String del = object.optString("del");
                String conTime = DateUtil.formatDate(object.optString("con_time"), true, "9");
                conTime = conTime.concat(DateUtil.formatDateWeek(sdate));
                String applyText = String.format("%s %s請假", conPosName, conUsername);
                JSONArray aldateAry;
                if (object.has("aldate_ary")) {
                    aldateAry = object.getJSONArray("aldate_ary");
                } else {
                    aldateAry = new JSONArray();
                }
                String file1 = object.optString("file1");
                int days = object.optInt("days");
                int lsns = object.optInt("lsns");
                String statusText = "已簽核";
                String countText = String.format("%d日(合計%d節)", days, lsns);
                DrawableBuilder.getInstance(AbsentMainActivity.this).colorPairHex("#2196f3", "#1A78C2").cornerRadiusPx(4).padding(2, 2, 8, 8).applyTo(holder.confirmBtn);
                DrawableBuilder.getInstance(AbsentMainActivity.this).colorPairHex("#fc3479", "#ff334e").cornerRadiusPx(4).padding(2, 2, 8, 8).applyTo(holder.sendBtn);
                if (stdname.isEmpty()) {
                    stdname = "團體假單";
                    holder.clsText.setVisibility(View.GONE);
                    holder.noText.setVisibility(View.GONE);
                    countText = "";
                } else {
                    holder.clsText.setVisibility(View.VISIBLE);
                    holder.noText.setVisibility(View.VISIBLE);
                }
                holder.rejectReasonText.setVisibility(View.GONE);
                // Status "1" shows who is signing now (green), "2" shows who returned it plus the
                // reason (red), and "9" shows who signed it (blue). Other values keep "已簽核".
                switch (signStatus) {
                    case "1":
                        statusText = String.format("%s %s簽核中", object.optString("curr_sign_posname"),
                                object.optString("curr_sign_teaname"));
                        holder.statusText.setTextColor(Color.parseColor("#0ca000"));
                        break;
                    case "2":
                        statusText = String.format("%s %s已退回", object.optString("last_sign_posname"),
                                object.optString("last_sign_teaname"));
                        holder.statusText.setTextColor(Color.parseColor("#f52a2a"));
                        holder.rejectReasonText.setVisibility(View.VISIBLE);
                        String rejectReason = String.format("退回原因：%s", object.optString("sign_memo"));
                        holder.rejectReasonText.setText(rejectReason);
                        break;
                    case "9":
                        statusText = String.format("%s %s已簽核", object.optString("last_sign_posname"),
                                object.optString("last_sign_teaname"));
                        holder.statusText.setTextColor(Color.parseColor("#2f82b5"));
                        break;
                    default:
                        break;
                }
                // Cancellation overrides any sign status and shows who cancelled it in grey.
                if ("1".equals(del)) {
                    statusText = String.format("%s %s已註銷", object.optString("del_posname"),
                            object.optString("del_username"));
                    holder.statusText.setTextColor(Color.parseColor("#a8a8a8"));
                }
                // Types "C" and "A", in either case, show "須補請假"; every other type shows who
                // applied.
                String reasonText = !abslib.equalsIgnoreCase("C") && !abslib.equalsIgnoreCase("A") ? applyText : "須補請假";
                holder.libLayout.setCardBackgroundColor(Color.parseColor(ColorUtil.toColorHex(abslib)));
                StudentInfo student = StudentRepository.getInstance(AbsentMainActivity.this).getStudent(object.optInt("stdid"));
                holder.confirmBtn.setVisibility(View.GONE);
                holder.sendBtn.setVisibility(View.GONE);
                // The cancel button shows only for records not already cancelled. Admins and
                // rollcall teachers see it on all of them; others only when the student's year
                // plus class number equals the session class, e.g. year "7" plus "01" must equal
                // "701".
                if (!"1".equals(del)) {
                    if (!permission.equals("4") && !isRollcallTeacher) {
                        if (selectedClass != null && student != null
                                && student.getYear().concat(student.getClassNo()).equals(selectedClass.getClsNo())) {
                            holder.sendBtn.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.sendBtn.setVisibility(View.VISIBLE);
                    }
                }
                holder.dateText.setText(conTime);
                holder.libText.setText(abslibname);
                holder.countText.setText(countText);
                holder.reasonText.setText(reasonText);
                // With no aldate_ary, the plain aldate string is shown with "|" turned into line
                // breaks, e.g. "a|b" gives two lines.
                if (aldateAry.length() > 0) {
                    holder.lessonText.setVisibility(View.GONE);
                    holder.dateLayout.removeAllViews();
                    for (int i = 0; i < aldateAry.length(); i++) {
                        JSONObject aldate = aldateAry.getJSONObject(i);
                        View view = inflater.inflate(R.layout.models_absent_date_list_item, null);
                        AlleTextView dateText = view.findViewById(R.id.dateText);
                        AlleTextView daylsnText = view.findViewById(R.id.daylsnText);
                        DrawableBuilder builder = DrawableBuilder.getInstance(AbsentMainActivity.this).solidColorHex("#e3e3e3").cornerRadiusPx(marginHalf);
                        builder.padding(0.0F, 0.0F, margin, margin).applyTo(dateText);
                        dateText.setText(aldate.optString("date"));
                        String daylsn = String.format("<font color=#777777>%s</font> <font color=#b7b7b7>%s</font>",
                                aldate.optString("daylsn"), aldate.optString("actlsn"));
                        if ("1".equals(aldate.optString("del"))) {
                            daylsn = daylsn + String.format("<br><font color=#E54B4A>%s</font>",
                                    String.format("%s %s %s已註銷", aldate.optString("del_posname"),
                                            aldate.optString("del_username"), aldate.optString("del_time")));
                        }
                        daylsnText.setText(Html.fromHtml(daylsn));
                        holder.dateLayout.addView(view);
                    }
                } else {
                    String aldate = (object.has("aldate") ? object.getString("aldate") : "").replaceAll("\\|", "\n");
                    holder.dateLayout.removeAllViews();
                    holder.lessonText.setVisibility(View.VISIBLE);
                    holder.lessonText.setText(aldate);
                }
                holder.statusText.setText(statusText);
                holder.clsText.setText(classname);
                holder.noText.setText(noText);
                holder.nameText.setText(stdname);
                if (file1.length() > 0) {
                    holder.filePic.setVisibility(View.VISIBLE);
                    String url = SchoolApp.getInstance().getTargetUrlBase().concat(file1);
                    holder.filePic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String title = String.format("%s %s號 %s 附件圖片",
                                    object.optString("classname"), object.optString("stdno"), object.optString("stdname"));
                            showPicDialogView(title, url);
                        }
                    });
                } else {
                    holder.filePic.setVisibility(View.GONE);
                }
                // Write-back sync time is shown only for one specific package name and only when
                // sync_status is "2".
                if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                    if (object.optString("sync_status").equals("2")) {
                        holder.syncTimeLayout.setVisibility(View.VISIBLE);
                        String syncText = String.format("回寫時間: %s",
                                DateUtil.formatDate(object.optString("sync_time"), false, "8"));
                        holder.syncTimeText.setText(syncText);
                    } else {
                        holder.syncTimeLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_list_item, parent, false);
            return new LeaveViewHolder(view);
        }

        class LeaveViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            CardView libLayout;
            AlleTextView libText;
            AlleTextView reasonText;
            AlleTextView statusText;
            AlleTextView lessonText;
            LinearLayout sendBtn;
            AlleTextView clsText;
            AlleTextView noText;
            AlleTextView nameText;
            LinearLayout dateLayout;
            ImageView filePic;
            LinearLayout confirmBtn;
            LinearLayout layout;
            AlleTextView rejectReasonText;
            AlleTextView countText;
            LinearLayout syncTimeLayout;
            AlleTextView syncTimeText;

            LeaveViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
                libLayout = itemView.findViewById(R.id.libLayout);
                libText = itemView.findViewById(R.id.libText);
                reasonText = itemView.findViewById(R.id.reasonText);
                statusText = itemView.findViewById(R.id.statusText);
                lessonText = itemView.findViewById(R.id.lessonText);
                sendBtn = itemView.findViewById(R.id.sendBtn);
                clsText = itemView.findViewById(R.id.clsText);
                noText = itemView.findViewById(R.id.noText);
                nameText = itemView.findViewById(R.id.nameText);
                dateLayout = itemView.findViewById(R.id.dateLayout);
                filePic = itemView.findViewById(R.id.filePic);
                confirmBtn = itemView.findViewById(R.id.confirmBtn);
                layout = itemView.findViewById(R.id.layout);
                rejectReasonText = itemView.findViewById(R.id.rejectReasonText);
                countText = itemView.findViewById(R.id.countText);
                syncTimeLayout = itemView.findViewById(R.id.syncTimeLayout);
                syncTimeText = itemView.findViewById(R.id.syncTimeText);
                // Opens the detail screen, editable only while the status is "1". Request code
                // 1002 reloads the query list on return.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        JSONObject object = normalList.get(getAdapterPosition());
                        Logger.log(tag, "abs = " + object);
                        Intent intent = new Intent(AbsentMainActivity.this, StdLeaveDetailActivity.class);
                        intent.putExtra("data", object.toString());
                        boolean editable = object.optString("sign_status").equals("1");
                        Logger.log(tag, "flag = " + editable);
                        intent.putExtra("editable", editable);
                        startActivityForResult(intent, 1002);
                    }
                });
                // Asks for confirmation first; the positive button also drops rapid repeat taps
                // before deleting.
                sendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        JSONObject object = normalList.get(getAdapterPosition());
                        String message = String.format("確定要註銷 %s 的假單？", object.optString("stdname"));
                        new AlertDialog.Builder(AbsentMainActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (SchoolApp.getInstance().isRapidClick()) {
                                            return;
                                        }
                                        deleteAbs(object.optInt("id"));
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Shows flatList from bindSmsCalc: a student header (seat number and name) followed by one row
     * per absence type with its count and type colour. Any row opens the student detail.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public GroupAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return flatList.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (flatList.get(position).optBoolean("isHeader")) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            JSONObject object = flatList.get(position);
            if (viewType == 1) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                String no = object.optString("no");
                String stdname = object.optString("stdname");
                String noText = String.format("%s 號", no);
                String nameText = String.format("%s", stdname);
                holder.dateText.setText(noText);
                holder.weekText.setText(nameText);
                holder.layout.setBackgroundColor(Color.parseColor("#f4f4f4"));
                holder.dateText.setTextColor(Color.parseColor("#262626"));
                holder.weekText.setTextColor(Color.parseColor("#262626"));
            } else {
                ChildViewHolder holder = (ChildViewHolder) viewHolder;
                String label = object.optString("label");
                int count = object.optInt("count");
                // The count is formatted with the Taiwan locale, e.g. 12 gives "12".
                String countText = String.format(Locale.TAIWAN, "%d", count);
                String color = ColorUtil.toColorHex(label);
                holder.clsText.setText(label);
                holder.lsnNameText.setText(countText);
                holder.colorbar.setBackgroundColor(Color.parseColor(color));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.models_absent_std_main_group_item, parent, false);
                return new HeaderViewHolder(view);
            }
            View view = inflater.inflate(R.layout.models_absent_std_main_child_item2, parent, false);
            return new ChildViewHolder(view);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView dateText;
            AlleTextView weekText;

            HeaderViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                weekText = itemView.findViewById(R.id.weekText);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStdDetail(getAdapterPosition());
                    }
                });
            }
        }

        class ChildViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView clsText;
            AlleTextView lsnNameText;
            View colorbar;

            ChildViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                clsText = itemView.findViewById(R.id.clsText);
                lsnNameText = itemView.findViewById(R.id.lsnNameText);
                colorbar = itemView.findViewById(R.id.colorbar);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openStdDetail(getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the rollcall list in a fixed order: swipe group headers (only when late management
     * is on), then lesson admin rows, then all-rollcall rows. Each bind method replaces only its
     * own list before calling this, so the replies may arrive in any order.
     */
    public void mergeDisplayList() throws JSONException {
        displayList = new ArrayList<>();

        if (lateMgt.equals("1") && rfidGroupList.size() > 0) {
            for (int i = 0; i < rfidGroupList.size(); i++) {
                JSONObject object = rfidGroupList.get(i);
                object.put("isHeader", true);
                displayList.add(object);
            }
        }
        for (int i = 0; i < lsnadmList.size(); i++) {
            JSONObject object = lsnadmList.get(i);
            displayList.add(object);
        }
        for (int i = 0; i < leaveList.size(); i++) {
            JSONObject object = leaveList.get(i);
            Integer absorder = null;
            if (object.has("absorder")) {
                absorder = object.optInt("absorder");
            }

            // A row without absorder is a class rollcall row and is kept only when rollcallStatus1
            // is "1"; a lesson row needs rollcallStatus2 "1".
            boolean isFit = absorder == null ? rollcallStatus1.equals("1") : rollcallStatus2.equals("1");
            if (isFit) {
                displayList.add(object);
            }
        }

        if (displayList.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
        mainAdapter.notifyDataSetChanged();
    }

    /**
     * Hides every sub-tab control first, then shows and loads only what the chosen sub-tab needs.
     * A refused tab shows a notice whose button switches back to tabStatus, and that value is only
     * updated once a tab passes.
     */
    @Override
    public void switchTab(int index) {
        findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.GONE);
        addBtn.setVisibility(View.GONE);
        absMenuLayout.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        approveMultiSendLayout.setVisibility(View.GONE);
        switch (index) {
            case 0:
                // Sub-tab 0, approval: shows the batch bar, loads pending requests and attaches
                // the approval adapter.
                approveMultiSendLayout.setVisibility(View.VISIBLE);
                loadUnapproved();
                absentRecycler.setAdapter(approveAdapter);
                break;
            case 1:
                if (!hasClass) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // If the refused tab is already the stored one, there is
                                    // nothing to go back to, so the dialog just closes.
                                    if (index == tabStatus) {
                                        return;
                                    }
                                    try {
                                        switchTab(tabStatus);
                                        switchTabFragment.selectTab(tabStatus);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .show();
                    return;
                }
                loadNormalLeave();
                absentRecycler.setAdapter(leaveAdapter);
                findViewById(R.id.absentModeldatebarConstrainLayout).setVisibility(View.VISIBLE);
                if (isAdmin) {
                    addBtn.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                // Only for one specific package name with a type-4 grade. When the user's school
                // type is not "4", admins and non-teachers are sent to the other system, and
                // teachers are sent there only if their grade's year maps to type 4, e.g. grade
                // "7A" checks year "7".
                boolean checkClassType = true;
                if (getPackageName().equals("tw.com.ischool.ntpc") && hasSchtype4) {
                    if (!userData.getSchoolType().equals("4")) {
                        Logger.log(tag, "有其他學制");
                        if (permission.equals("4") || !SessionManager.getInstance(this).isTeacher()) {
                            checkClassType = false;
                        } else {
                            String gradeYear = userData.getGrade().substring(0, 1);
                            checkClassType = yearSchtypeMap.containsKey(gradeYear) && yearSchtypeMap.get(gradeYear);
                        }
                    }
                } else {
                    checkClassType = false;
                }
                if (checkClassType) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("自111學年度起，本頁查詢功能移至高中職系統查詢，請老師至WEB校務H功能(高中職校務)進行查詢。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (index == tabStatus) {
                                        return;
                                    }
                                    switchTab(tabStatus);
                                    switchTabFragment.selectTab(tabStatus);
                                }
                            })
                            .show();
                    return;
                }

                if (!hasClass) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (index == tabStatus) {
                                        return;
                                    }
                                    switchTab(tabStatus);
                                    switchTabFragment.selectTab(tabStatus);
                                }
                            })
                            .show();
                    return;
                }
                // Sub-tab 2, statistics: shows the semester and class pickers, shows the hint only
                // when a type-4 grade exists, and loads the counts.
                absMenuLayout.setVisibility(View.VISIBLE);
                if (hasSchtype4) {
                    hintText.setVisibility(View.VISIBLE);
                }
                loadSmsCalc();
                absentRecycler.setAdapter(groupAdapter);
                break;
        }
        tabStatus = index;
    }

    /**
     * Tab 1 rebuilds the switch-tab fragment each time and re-applies the stored sub-tab, so its
     * loads and views are refreshed.
     */
    @Override
    public void onTabSelect(int index) {
        tabIndex = index;
        if (tabIndex == 0) {
            rollcallLayout.setVisibility(View.VISIBLE);
            absentLayout.setVisibility(View.GONE);
        } else {
            rollcallLayout.setVisibility(View.GONE);
            absentLayout.setVisibility(View.VISIBLE);
            initSwitchTab();
            switchTab(tabStatus);
        }
    }

    /**
     * Clears the state for the failed request first: the statistics list is emptied, a batch
     * failure still counts toward the total, and a single audit reloads the list. Then a generic
     * error dialog follows.
     */
    @Override
    public void onFail(String method, String status, JSONObject response) {
        Logger.log(tag, "ApiName = " + method + " returnCode = " + status + " para = " + response);
        try {
            if (method.equals("getsmscalc")) {
                bindSmsCalc(new JSONArray());
            } else if (method.equals("multi_auditleave")) {
                approveDone++;
                if (approveDone >= approveTotal) {
                    progressDialog.dismiss();
                    loadUnapproved();
                }
            } else if (method.equals("updateAbs")) {
                loadUnapproved();
            }

            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first ":", e.g. "E1:錯誤" gives "錯誤". Without a colon,
            // indexOf gives -1, the start becomes 0 and the whole text is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

            // Closes whichever spinner is still showing after a failed call.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches each successful reply by its method key. Most keys hand the array or the extra
     * object to a bind method; the rest update a banner, a counter or a dialog directly.
     */
    @Override
    public void onSuccess(String method, String status, JSONObject response, JSONArray jsonArray) throws JSONException {
        Logger.log(tag, "ApiName = " + method + " returnCode = " + status + " para = " + jsonArray + " extra = " + response);
        switch (method) {
            case "getstats":
                // is_class decides whether the rollcall date has classes. Only then are the
                // rollcall lists loaded; otherwise the no-data text shows.
                if (response.optBoolean("is_class")) {
                    rollcallRecycler.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);
                    loadRollcallData();
                } else {
                    rollcallRecycler.setVisibility(View.GONE);
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
            case "getoption":
                applyOptionConfig(response);
                break;
            case "getAllRollCallData":
                bindAllRollCall(jsonArray, response);
                break;
            case "get_lsnadm":
                bindLsnAdm(jsonArray, response);
                break;
            case "rfidattendgroup":
                bindRfidGroup(jsonArray);
                break;
            case "getsmscalc":
                bindSmsCalc(jsonArray);
                break;
            case "unapproved":
                bindUnapprovedList(jsonArray);
                break;
            case "normal":
                bindNormalList(jsonArray);
                break;
            case "deleteAbs":
                Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
                loadNormalLeave();
                break;
            case "getSetnyearlsn":
                // Joins absorder values with commas, e.g. orders 1 and 3 give "1,3".
                JSONArray nyearlsns = response.optJSONArray("nyearlsns");
                absorders = "";
                for (int i = 0; i < nyearlsns.length(); i++) {
                    JSONObject obj = nyearlsns.getJSONObject(i);
                    String absorder = obj.optString("absorder");
                    if (absorders.equals("")) {
                        absorders = absorder;
                    } else {
                        absorders = String.format("%s,%s", absorders, absorder);
                    }
                }
                break;
            case "insertNoti":
                // A value of 0 in the first result counts as failure; otherwise the history is
                // reloaded for the student whose dialog is open.
                if (jsonArray.getJSONObject(0).optInt("value") == 0) {
                    Toast.makeText(this, "發送失敗", Toast.LENGTH_LONG).show();
                } else {
                    loadNotiList(selectedStd);
                }
                progressDialog.dismiss();
                break;
            case "getNoti":
                notiList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    notiList.add(jo);
                }
                notiAdapter.notifyDataSetChanged();
                break;
            case "multi_auditleave":
                approveDone++;
                // Only the reply that brings approveDone up to approveTotal closes the spinner,
                // and its own value picks the success or message dialog. Closing either dialog
                // reloads the pending list.
                if (approveDone >= approveTotal) {
                    progressDialog.dismiss();
                    if (jsonArray.getJSONObject(0).getInt("value") > 0) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notice)
                                .setMessage("核准成功")
                                .setPositiveButton(R.string.confirm, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        loadUnapproved();
                                    }
                                })
                                .show();
                    } else {
                        String message = response.optString("message");
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        loadUnapproved();
                                    }
                                })
                                .show();
                    }
                }
                break;
            case "updateAbs":
                progressDialog.dismiss();
                String message = "核准成功";
                // auditResult, set when the confirm dialog opened, picks approve or reject wording
                // for the success message.
                if (!auditResult.equals("1")) {
                    message = "退回成功";
                }
                if (jsonArray.getJSONObject(0).getInt("value") > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    loadUnapproved();
                                }
                            })
                            .show();
                } else {
                    message = response.optString("message");
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    loadUnapproved();
                                }
                            })
                            .show();
                }
                break;
            case "updateStabsentlsn":
                progressDialog.dismiss();
                loadStats();
                break;
            case "getAbsentList":
                JSONArray std_array;
                // A reply without "stds" counts as zero absent students, which hides the banner.
                if (response.has("stds")) {
                    std_array = response.getJSONArray("stds");
                } else {
                    std_array = new JSONArray();
                }
                absentStds = new ArrayList<>();
                for (int i = 0; i < std_array.length(); i++) {
                    JSONObject object = std_array.getJSONObject(i);
                    absentStds.add(object);
                }
                int absentNum = std_array.length();
                if (absentNum > 0) {
                    rollcallAbsentLayout.setVisibility(View.VISIBLE);
                    String title = String.format("今日有 %d 名學生缺曠", absentNum);
                    titleText.setText(title);
                } else {
                    rollcallAbsentLayout.setVisibility(View.GONE);
                }
                break;
            case "get_stop_lsn":
                // Status "1" means filled, "2" means not needed, and anything else or an empty
                // reply means not yet filled.
                if (jsonArray.length() > 0) {
                    JSONObject object = jsonArray.getJSONObject(0);
                    String stopStatus = object.optString("status");
                    switch (stopStatus) {
                        case "1":
                            stopLsnText.setText("暫停實體課問卷調查(填寫完成)");
                            break;
                        case "2":
                            stopLsnText.setText("暫停實體課問卷調查(無需填寫)");
                            break;
                        default:
                            stopLsnText.setText("暫停實體課問卷調查(尚未填寫)");
                            break;
                    }
                } else {
                    stopLsnText.setText("暫停實體課問卷調查(尚未填寫)");
                }
                break;
            case "getSignRollCallDatas":
                if (jsonArray.length() > 0) {
                    stdRollcallLayout.setVisibility(View.VISIBLE);
                    String rollcallStr = String.format("您有 %d 筆 課堂點名待核可", jsonArray.length());
                    stdRollcallText.setText(rollcallStr);
                } else {
                    stdRollcallLayout.setVisibility(View.GONE);
                }
                break;
            case "ntpc_highschool_login":

                String url = "";
                // Opens the returned URL in a browser; a blank or missing URL shows a
                // non-cancelable error instead.
                if (response.length() > 0) {
                    url = response.optString("url");
                }
                if (!StringUtil.isBlank(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.error)
                            .setMessage("網頁開啟失敗！")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
        }
    }

    /**
     * Flattens each student into a header row followed by its "libs" rows, each tagged with the
     * student's stdid. A student with 2 types gives 3 rows. The no-data text follows the flattened
     * size.
     */
    public void bindSmsCalc(JSONArray jsonArray) throws JSONException {
        flatList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            jo.put("isHeader", true);
            flatList.add(jo);
            JSONArray libs;
            if (jo.has("libs")) {
                libs = jo.getJSONArray("libs");
            } else {
                libs = new JSONArray();
            }
            for (int j = 0; j < libs.length(); j++) {
                JSONObject lib = libs.getJSONObject(j);
                lib.put("stdid", jo.opt("stdid"));
                flatList.add(lib);
            }
        }
        groupAdapter.notifyDataSetChanged();
        if (flatList.size() < 1) {
            noDataText2.setVisibility(View.VISIBLE);
        } else {
            noDataText2.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the swipe group rows and rebuilds the merged list.
     */
    public void bindRfidGroup(JSONArray jsonArray) throws JSONException {
        rfidGroupList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            rfidGroupList.add(jo);
        }
        mergeDisplayList();
    }

    /**
     * The reply's extra object itself becomes the class rollcall row when class rollcall is on and
     * it has tutor_set_nabsdate; it is named after the session class for teachers. Lesson rows get
     * absorder parsed from "lesson", e.g. "3" gives 3, when lesson rollcall is on.
     */
    public void bindLsnAdm(JSONArray jsonArray, JSONObject extra) throws JSONException {
        JSONArray lsnadms = extra.optJSONArray("lsnadms");
        lsnadmList = new ArrayList<>();
        if (rollcallStatus1.equals("1") && extra.has("tutor_set_nabsdate")) {
            if (selectedClass != null && SessionManager.getInstance(this).isTeacher()) {
                extra.put("name", String.format("%s 班級點名", selectedClass.getName()));
            } else {
                extra.put("name", "班級點名");
            }
            lsnadmList.add(extra);
        }
        if (lsnadms != null && rollcallStatus2.equals("1")) {
            for (int i = 0; i < lsnadms.length(); i++) {
                JSONObject jo = lsnadms.getJSONObject(i);
                jo.put("absorder", Integer.parseInt(jo.optString("lesson")));
                jo.put("name", jo.optString("lesson_name"));
                lsnadmList.add(jo);
            }
        }
        mergeDisplayList();
    }

    /**
     * Replaces the school-wide rollcall rows and rebuilds the merged list; filtering by rollcall
     * mode happens in mergeDisplayList.
     */
    public void bindAllRollCall(JSONArray jsonArray, JSONObject extra) throws JSONException {
        leaveList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            leaveList.add(jo);
        }
        mergeDisplayList();
    }

    /**
     * Replaces the query rows, refreshes the list and toggles the shared no-data text.
     */
    private void bindNormalList(JSONArray jsonArray) throws JSONException {
        normalList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            normalList.add(jo);
        }
        leaveAdapter.notifyDataSetChanged();
        if (normalList.size() < 1) {
            noDataText2.setVisibility(View.VISIBLE);
        } else {
            noDataText2.setVisibility(View.GONE);
        }
    }

    /**
     * Skips cancelled requests, so the badge and the list count only live ones.
     */
    private void bindUnapprovedList(JSONArray jsonArray) throws JSONException {
        approveList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            String del = jo.optString("del");
            if (del.equals("1")) {
                continue;
            }
            approveList.add(jo);
        }
        absentCount = approveList.size();
        try {
            // switchTabFragment is null until the leave tab first opens; the catch lets the badge
            // update be skipped then.
            switchTabFragment.updateItems(buildMenuItems());
        } catch (Exception e) {

        }


        // Sorts by con_time compared as strings in descending order, so later timestamps come
        // first when they share one fixed-width format.
        Collections.sort(approveList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject t1, JSONObject t2) {
                String d1 = t1.optString("con_time");
                String d2 = t2.optString("con_time");
                return d2.compareTo(d1);
            }
        });

        approveAdapter.notifyDataSetChanged();
        if (approveList.size() < 1) {
            noDataText2.setVisibility(View.VISIBLE);
        } else {
            noDataText2.setVisibility(View.GONE);
        }
        // The rebuilt rows start unchecked, so the counter resets to its prompt.
        selectCountText.setText("請勾選假單");
    }

    /**
     * Serializes each menu item to a JSON string for the fragment. The visible slot count is the
     * item count capped at 5, which is 3 here, and the stored sub-tab is preselected.
     */
    public void initSwitchTab() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment first = getSupportFragmentManager().findFragmentById(R.id.switchTabLayout);
        buildMenuItems();
        String[] strings2 = new String[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            JSONObject jsonObject = menuItems.get(i);
            strings2[i] = jsonObject.toString();
        }
        int base = strings2.length >= 5 ? 5 : strings2.length;
        switchTabFragment = SwitchTabFragment.newInstance(strings2, tabStatus, base, 13);
        if (first == null) {
            fragmentTransaction.add(R.id.switchTabLayout, switchTabFragment);
            fragmentTransaction.commit();  //執行任務
        } else {
            fragmentTransaction.replace(R.id.switchTabLayout, switchTabFragment);
            fragmentTransaction.commit();  //執行任務
        }
    }

    /**
     * Builds the three sub-tab entries in the order switchTab expects, 0 approval, 1 query and 2
     * statistics. Only the first carries the pending count.
     */
    private List<JSONObject> buildMenuItems() {
        menuItems = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "假單審核");
            jsonObject.put("count", absentCount);
            jsonObject.put("selectedIcon", R.drawable.icon_pen_white2);
            jsonObject.put("unselectedIcon", R.drawable.icon_pen_tiffany3);
            menuItems.add(jsonObject);
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("name", "假單查詢");
            jsonObject2.put("selectedIcon", R.drawable.icon_magnifier_white3);
            jsonObject2.put("unselectedIcon", R.drawable.icon_magnifier_tiffany);
            menuItems.add(jsonObject2);
            JSONObject jsonObject4 = new JSONObject();
            jsonObject4.put("name", "出缺統計");
            jsonObject4.put("selectedIcon", R.drawable.icon_stat_white2);
            jsonObject4.put("unselectedIcon", R.drawable.icon_stat_tiffany);
            menuItems.add(jsonObject4);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menuItems;
    }


    /**
     * Each entry holds just a tagName; the order gives rollcall index 0 and leave index 1.
     */
    private JSONArray buildTagArray() {
        JSONArray jary = new JSONArray();
        String[] tagNames = {"點名作業", "學生請假"};
        for (int i = 0; i < 2; i++) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("tagName", tagNames[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jary.put(jo);
        }
        return jary;
    }

    /**
     * 23837, after adding a leave, reopens the query sub-tab; 11022 reloads the rollcall stats;
     * 1002 reloads the query list; 777 reloads the cadre count and the stats.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23837) {
            switchTab(1);
        } else if (requestCode == 11022) {
            loadStats();
        } else if (requestCode == 1002) {
            loadNormalLeave();
        } else if (requestCode == 777) {
            loadCadreRollCall();
            loadStats();
        }
    }

    /**
     * Adds a back icon bound to onBackClick, and a title that reads "上課YO" for variant 3 and
     * "學生出缺席" otherwise.
     */
    private void initTopBar() {
        NavigationBarFragment navigationBar = NavigationBarFragment.newInstance(this);
        View.OnClickListener buttonAction = this::onBackClick;

        navigationBar.addLeftView(navigationBar.createImageView(R.drawable.icon_chevron_left, null, null, -1, buttonAction));

        navigationBar.setTitle(AppVariant.matchesAnyVariant(3) ? "上課YO" : "學生出缺席");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment first = getSupportFragmentManager().findFragmentById(R.id.modeltopLayout);

        if (first == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Closes the loadOptions spinner and copies the config flags; a missing section keeps the "0"
     * defaults. Then come classes, then selection, then stats, in that order, because
     * updateSelection reads the filtered classes and the rollcall loaders read the flags.
     */
    private void applyOptionConfig(JSONObject extra) {
        progressDialog.dismiss();
        JSONObject configObj = extra.optJSONObject("config");
        JSONObject rollcallconfig = extra.optJSONObject("rollcallconfig");
        JSONObject sysconfig = extra.optJSONObject("sysconfig");

        if (configObj != null) {
            lateMgt = configObj.optString("late_mgt");
            leaveMgt = configObj.optString("leave_mgt");
        }

        if (rollcallconfig != null) {
            rollcallStatus1 = rollcallconfig.optString("rollcall_status1");
            rollcallStatus2 = rollcallconfig.optString("rollcall_status2");
            rollcallEtime1 = rollcallconfig.optString("rollcall_etime1");
            // Marks the user as a rollcall teacher when their teacher id is one of the
            // comma-separated ids, e.g. "12,34" matches id "34". The flag is only ever set to true
            // here.
            String rollcallteas = rollcallconfig.optString("rollcall_teaids1");
            String[] split = rollcallteas.split(",");
            for (String s : split) {
                if (s.equals(userData.getTeacherId())) {
                    isRollcallTeacher = true;
                }
            }
        }
        if (sysconfig != null) {
            isDaySetYo = sysconfig.optBoolean("is_dayset_yo");
        }

        // Grade school types are read only for one specific package name; hasSchtype4 is true when
        // any grade maps to type 4.
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            JSONArray basyear;
            if (extra.has("basyear")) {
                basyear = extra.optJSONArray("basyear");
            } else {
                basyear = new JSONArray();
            }
            for (int i = 0; i < basyear.length(); i++) {
                JSONObject object = basyear.optJSONObject(i);
                String year = object.optString("year");
                boolean isSchtype4 = object.optString("schtype").equals("4");
                yearSchtypeMap.put(year, isSchtype4);
            }
            hasSchtype4 = yearSchtypeMap.containsValue(true);
        }

        filterClasses();
        updateSelection();

        loadStats();
        // When opened from a message about leave audits, both the screen state and the tab
        // fragment move to the leave tab.
        if (isFromMsg) {
            boolean flag = intentMethod.equals("auditstdleave");
            if (flag) {
                onTabSelect(1);
                modelTabFragment.selectTab(1);
            }
        }
    }

    /**
     * The first back press, not a key repeat, closes the page through finishPage; other keys go to
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finishPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lists the homeroom class's lessons inside an expanded class rollcall row. The JSON array is
     * copied into a list once, at construction.
     */
    class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<JSONObject> items = new ArrayList<>();
        private final LayoutInflater inflater;

        public LessonAdapter(Context context, JSONArray tutor_lsnadm) {
            inflater = LayoutInflater.from(context);
            for (int i = 0; i < tutor_lsnadm.length(); i++) {
                try {
                    items.add(tutor_lsnadm.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_main_lesson_item, parent, false);
            return new LessonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            JSONObject object = items.get(position);
            LessonViewHolder lessonHolder = (LessonViewHolder) holder;
            String lsnName = object.optString("lesson_name");
            String stime = object.optString("stime");
            String etime = object.optString("etime");
            String lsnTime = String.format("%s-%s", DateUtil.formatShort(stime), DateUtil.formatShort(etime));
            String teaName = object.optString("teaname_org");
            if (teaName == null || teaName.isEmpty()) {
                teaName = object.optString("teaname_new");
            }
            JSONObject set_nabsdate = object.optJSONObject("set_nabsdate");
            String ldatetime = set_nabsdate.optString("ldatetime");
            String teaName2 = "";
            String cname = object.optString("lcname_org");
            String cname2 = object.optString("lcname_new");
            if (cname == null || cname.isEmpty()) {
                teaName2 = cname2;
            } else {
                teaName2 = cname;
            }
            String teaName3 = object.optString("classname_new");
            String lsnName2 = String.format("%s %s %s", lsnName, teaName3, teaName2);
            int nabsdate_cdla = object.optInt("nabsdate_cdla");
            String absentStr = String.format("曠課 %d人", nabsdate_cdla);

            lessonHolder.lsnText.setText(lsnName2);
            lessonHolder.lsnTimeText.setText(lsnTime);
            lessonHolder.teanameText.setText(teaName);
            // An empty ldatetime means the lesson has no rollcall yet, so the button shows and the
            // status and absent count are hidden.
            if (ldatetime.equals("")) {
                lessonHolder.rollcallBtn.setVisibility(View.VISIBLE);
                lessonHolder.statusLayout.setVisibility(View.GONE);
                lessonHolder.absentText.setVisibility(View.GONE);
            } else {
                lessonHolder.rollcallBtn.setVisibility(View.GONE);
                lessonHolder.statusLayout.setVisibility(View.VISIBLE);
                lessonHolder.absentText.setVisibility(View.VISIBLE);
                String teName = set_nabsdate.optString("teaname");
                String date = DateUtil.formatDate(ldatetime, false, "6");
                String statusText = String.format("%s %s完成點名", teName, date);
                lessonHolder.statusText.setText(statusText);
            }
            // The absent count shows only when it is positive, whatever the rollcall state was
            // above.
            if (nabsdate_cdla > 0) {
                lessonHolder.absentText.setVisibility(View.VISIBLE);
            } else {
                lessonHolder.absentText.setVisibility(View.GONE);
            }
            lessonHolder.absentText.setText(absentStr);
        }

        class LessonViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout layout;
            AlleTextView lsnText;
            AlleTextView lsnTimeText;
            AlleTextView teanameText;
            AlleTextView statusText;
            AlleTextView absentText;
            LinearLayout statusLayout;
            CardView rollcallBtn;

            LessonViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                lsnText = itemView.findViewById(R.id.lsnText);
                lsnTimeText = itemView.findViewById(R.id.lsnTimeText);
                teanameText = itemView.findViewById(R.id.teanameText);
                statusText = itemView.findViewById(R.id.statusText);
                absentText = itemView.findViewById(R.id.absentText);
                statusLayout = itemView.findViewById(R.id.statusLayout);
                rollcallBtn = itemView.findViewById(R.id.rollcallBtn);

                // The whole row delegates to the rollcall button, whose listener runs even while
                // the button is hidden.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rollcallBtn.performClick();
                    }
                });

                rollcallBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getAdapterPosition() < 0) return;
                        JSONObject object = items.get(getAdapterPosition());
                        try {
                            object.put("name", object.optString("lesson_name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SchoolApp.getInstance().setUserInfo(object);
                        // Parses the lesson number for absorder, sets auth "4" for rollcall
                        // teachers, and starts the class rollcall with request code 11022 so the
                        // stats reload on return.
                        int lesson = Integer.parseInt(object.optString("lesson"));
                        Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                        intent.putExtra("nowDate", date);
                        intent.putExtra("classid", object.optString("clsno"));
                        intent.putExtra("auth", permission);
                        if (isRollcallTeacher) {
                            intent.putExtra("auth", "4");
                        }
                        intent.putExtra("rollcall_type", "2");
                        intent.putExtra("absorder", lesson);
                        startActivityForResult(intent, 11022);
                    }
                });
            }
        }

    }
}
