/*
 * Lets a user file a leave request for one student. It loads the student, fetches the leave-type
 * options and per-date lesson calendars from the absence service, lets the user pick a type, dates
 * and lessons, can attach a photo, and posts the request. Every request reports back to this
 * activity, and onSuccess routes each response by its API name to bindLibOptions,
 * handleCalendarData or loadLongDates. Those methods fill libList, dateList and lessonListMap,
 * which the tag adapters and LeaveDateAdapter render and change in place through "selected" and
 * "allcheck" flags, and which submitLeave reads back. A parent with a pass lock must pass a
 * biometric prompt or a four-digit password dialog before submitting. When a photo is attached, it
 * is uploaded first and the upload response calls submitAbsence with the returned server path.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;

import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import app.util.DateUtil;
import app.util.DrawableBuilder;
import app.util.ModuleLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.PwdInputView;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImagePreviewDialog;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.download.FileUtil;
import app.callback.ApiCallback;
import app.callback.UploadResultHandler;
import app.net.AuthApi;
import app.net.UploadApi;

import base.BaseActivity;

/**
 * Implements both ApiCallback and UploadResultHandler because AuthApi and UploadApi are both built
 * with this activity as their receiver. Their results arrive in onSuccess, onFail and onFailure,
 * and never as return values.
 */
public class StdLeaveApplyActivity extends BaseActivity implements ApiCallback, UploadResultHandler {

    /**
     * Log tag is the text after the last dot of the runtime class name. For a name with no dot,
     * lastIndexOf returns -1, so the substring starts at 0 and keeps the whole name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp app;
    private UserInfo userInfo;
    private LayoutInflater layoutInflater;
    private ProgressDialog progressDialog;
    private FileUtil fileUtil;
    private ImageCapture imageCapture;
    private LeaveDateAdapter dateAdapter;
    private DatePickerDialog startDatePicker;
    private DatePickerDialog endDatePicker;
    /**
     * Every date key in this screen is an eight-character yyyyMMdd string. This format turns those
     * keys into Date objects for seeding the pickers.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    private RoundedImageView stdImage;
    private AlleTextView clsText;
    private AlleTextView noText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    /**
     * Holds the last start day picked, so the start picker reopens on it. The calendar starts at
     * the current time.
     */
    private final Calendar startCalendar = Calendar.getInstance();
    /**
     * Holds the last end day picked, so the end picker reopens on it.
     */
    private final Calendar endCalendar = Calendar.getInstance();
    private NestedScrollView scrollView;
    private AlleTextView cancelBtn;
    private AlleTextView sendBtn;
    private TagFlowLayout libFlowLayout;
    private EditText memoEdit;
    private LinearLayout addBtn, uploadBtn, picLayout;
    private RecyclerView recyclerView;
    private RadioButton normalCheck, longCheck;
    private FlexboxLayout datePickerLayout;
    private AlleTextView sdateText, edateText;
    private ImageView picImage, delBtn;
    private AlleTextView picText, emsText;

    /**
     * Leave-type choices from the getoption response, each with "value", "label" and a "selected"
     * flag. The field stays null until bindLibOptions accepts the user type.
     */
    private ArrayList<JSONObject> libList;
    /**
     * Maps a yyyyMMdd date to that date's lesson objects. The tag adapters render these same
     * objects and toggle their "selected" flags, so submitLeave sees every tap without any
     * copying. A date whose "isclass" is not "1" maps to an empty list.
     */
    private final HashMap<String, ArrayList<JSONObject>> lessonListMap = new HashMap<>();
    private StudentInfo student;
    /**
     * Selectable leave types from the response extras; each entry is flagged and added to libList.
     */
    private JSONArray simbollibs;
    /**
     * Full value-to-label list; bindLibOptions turns it into libMap.
     */
    private JSONArray simbollibsAll;
    /**
     * Student id: the parent's child id for a "par" user, otherwise the "stdid" extra, which
     * defaults to 0 when absent.
     */
    private int stdId;
    private boolean isNewView;
    /**
     * Preselection data from the intent. handleCalendarData uses leaveLesson or leaveAbsorders to
     * mark lessons when isNewView or hasDate is set.
     */
    private String leaveDate, leaveAbsorders, leaveLesson;
    /**
     * Date rows shown by LeaveDateAdapter, kept in ascending order of their "date" string.
     * submitLeave writes stdid, lsnids and acts onto these same objects.
     */
    private ArrayList<JSONObject> dateList = new ArrayList<>();
    /**
     * Latest date loaded so far. loadCalendar asks for the date shifted by one from it, so each
     * tap on the add button requests a date past the current rows.
     */
    private String latestDate = DateUtil.getToday(8);
    private final HashMap<String, String> libMap = new HashMap<>();
    /**
     * "1" in the config lets a "par" user apply. optString yields an empty string when the key is
     * missing, which counts as not allowed.
     */
    private String parApp = "0";
    /**
     * Set when submitLeave starts; while true, the send button ignores taps. It is cleared on a
     * validation notice, when no network is found, in onFail, and on an insert the server rejects.
     * A successful insert leaves it set while the activity closes.
     */
    private boolean isSubmitting;
    /**
     * Camera output file returned by ImageCapture. The camera result branch reads it only when it
     * is not null.
     */
    private File photoFile = null;
    /**
     * An empty photoPath means no attachment, so submitLeave skips the upload. abslib is the
     * chosen leave value; submitLeave writes it, and submitAbsence and logLeaveApply read it.
     */
    private String photoPath = "", abslib = "";
    /**
     * Payload rows built by submitLeave. They are held here across the asynchronous photo upload
     * until submitAbsence sends them.
     */
    private JSONArray dates = new JSONArray();
    /**
     * Range bounds for the long-leave fetch. showDateTexts fills either bound with today when it
     * is still empty.
     */
    private String startDate = "";
    private String endDate = "";
    private boolean hasDate, passEnable = false, biometricEnable = false;
    /**
     * Expected password from preferences. showPasswordDialog compares it with the input once four
     * characters are typed.
     */
    private String passValue = "";
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Must run after userInfo is loaded, because the student id source depends on the user type.
     * If both isNewView and hasDate are set, the hasDate block runs second, so its "date" and
     * "leave_absorders" win over the isNewView values.
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            // A parent account has no "stdid" extra to choose from. The student is the child
            // that the parent's role carries.
            if (userInfo.getUserType().equals("par")) {
                // A child id that is not numeric throws here. The catch below then leaves stdId at
                // 0 and skips the remaining extras.
                stdId = Integer.parseInt(userInfo.getChildId());
            } else {
                stdId = intent.getIntExtra("stdid", 0);
            }
            isNewView = intent.getBooleanExtra("isNewView", false);

            if (isNewView) {
                leaveDate = intent.getStringExtra("leave_date");
                leaveLesson = intent.getStringExtra("leave_lesson");
                leaveAbsorders = intent.getStringExtra("leave_absorders");
                latestDate = leaveDate;
            }
            // hasDate opens the screen on a given date with given lesson numbers; it does not use
            // leaveLesson.
            hasDate = intent.getBooleanExtra("hasDate", false);
            if (hasDate) {
                latestDate = intent.getStringExtra("date");
                leaveAbsorders = intent.getStringExtra("leave_absorders");
            }
            // An empty date extra falls back to today, so the first calendar request always has a
            // date.
            if (latestDate.equals("")) {
                latestDate = DateUtil.getToday(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the lock settings from default shared preferences. The biometric prompt is built only
     * when both the pass lock and biometrics are enabled. onActivityResult calls this again for
     * its code-1122 branch to reread the settings.
     */
    private void setupPassLock() {
        // >> Pass Lock
        // 取得 PASS Lock 相關資訊
        passEnable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_PASS_ENABLE", false);
        if (passEnable) {
            passValue = PreferenceManager.getDefaultSharedPreferences(this).getString("STD_LEAVE_PASS_VALUE", "");
            biometricEnable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_BIOMETRIC_ENABLE", false);
            // Only a mask is logged: four asterisks when a password is stored, and an empty string
            // when none is.
            Logger.log(tag, "pass_value = " + (passValue.isEmpty() ? "" : "****"));
            if (biometricEnable) {
                executor = ContextCompat.getMainExecutor(this);
                biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // A user cancel returns and leaves the form open without submitting. Any
                        // other error, including a tap on the negative "use password" button,
                        // falls through to the password dialog.
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                            return;
                        }
                        showPasswordDialog();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // An attempt that is not recognised only shows a toast. BiometricPrompt
                        // keeps its dialog open, so the user can try again.
                        super.onAuthenticationFailed();
                        Toast.makeText(getApplicationContext(),
                                "認證失敗", Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        try {
                            // Success runs the same submitLeave used by the unlocked path, so
                            // every check in it still applies.
                            submitLeave();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // BiometricPrompt requires a negative button text here. Its tap is reported to
                // onAuthenticationError, which opens the password dialog.
                promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle("使用家長簽章來送出學生請假單").setNegativeButtonText("使用密碼").build();
            }
            // 如果有開啟FingerPrint 則設定相應資訊
        }
        // << Pass Lock
    }

    /**
     * Order matters. userInfo must be loaded before readIntentExtras, and stdId must be known
     * before the student lookup. dateAdapter must exist before bindViews attaches it, and views
     * must be bound before backgrounds, listeners and student info are set. A missing student
     * shows a non-cancelable dialog that finishes the activity, and no views are bound and no
     * requests are sent.
     */
    private void init() {
        // 載入資源 & Session ID
        fileUtil = new FileUtil(this);
        imageCapture = new ImageCapture(this);
        userInfo = SessionManager.getInstance(this).getUserInfo();
        dateAdapter = new LeaveDateAdapter(this);
        layoutInflater = LayoutInflater.from(this);
        setupPassLock();
        readIntentExtras();

        // 取得學生資訊
        student = StudentRepository.getInstance(this).getStudent(stdId);
        if (student == null) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setCancelable(false).setMessage("找不到學生資料").setPositiveButton(R.string.confirm,
                    (dialog, which) -> finish()).show();
            return;
        }
        // 載入各個介面物件
        setupToolbar();
        bindViews();
        setupBackgrounds();
        bindListeners();
        bindStudentInfo();

        // 取得可供選擇的缺曠課別
        fetchLibOptions();
        // 取得學生預設顯示的假別 拿到課程名單後 will load items
        loadCalendar();
        // set Date texts
        showDateTexts();
    }

    /**
     * Toolbar back arrow; it finishes the activity the same way the hardware back key does.
     */
    private void onNavigationClick(View v) {
        closeActivity();
    }

    /**
     * With no rows yet, the request is for latestDate itself; after that it is for the date
     * shifted by one from latestDate. Position -1 makes handleCalendarData append the returned row
     * instead of replacing one.
     */
    private void loadCalendar() {
        String nextDate = DateUtil.shiftDate(latestDate, 1);

        fetchCalendarForDate(-1, dateList.size() == 0 ? latestDate : nextDate);
    }

    /**
     * Checks the input, builds the dates payload from dateList and lessonListMap, then either
     * uploads the photo or posts directly. The progress dialog shown here stays up until the
     * insertAbs response or a failure dismisses it. Every early return clears isSubmitting so the
     * send button works again.
     */
    private void submitLeave() throws JSONException {
        isSubmitting = true;

        // 取得所有Date對應的課程名單
        Logger.log(tag, "lessonListMap = " + lessonListMap);
        Logger.log(tag, "dateList = " + dateList);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        boolean hasAbslib = false;

        // 取得請假單別
        abslib = "";
        // The first selected type wins. The tag adapter keeps at most one flag set, so this finds
        // that one.
        for (int i = 0; i < libList.size(); ++i) {
            JSONObject lib = libList.get(i);
            if (lib.getBoolean("selected")) {
                hasAbslib = true;
                abslib = lib.getString("value");
                break;
            }
        }
        if (!hasAbslib) {
            isSubmitting = false;
            progressDialog.dismiss();
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請選擇請假類別").setPositiveButton(R.string.confirm, null).show();
            return;
        }

        // 準備要送出的資訊
        dates = new JSONArray();
        boolean hasLesson = false;
        for (int i = 0; i < dateList.size(); ++i) {
            JSONObject date = dateList.get(i);
            String dateKey = date.optString("date");
            // Writes onto the dateList object itself, so the same row object carries stdid, lsnids
            // and acts into the payload.
            date.put("stdid", stdId);

            // 取得對應Date的 Lesson List
            ArrayList<JSONObject> lessonList = lessonListMap.get(dateKey);

            JSONArray lsnArray = new JSONArray();
            JSONArray actArray = new JSONArray();

            // Lessons with lsn_type "act" are sent by their clscode in "acts". All other lessons
            // are sent by numeric id in "lsnids", and optInt gives 0 when "id" is missing.
            for (int lsnIdx = 0; lsnIdx < lessonList.size(); ++lsnIdx) {
                JSONObject lesson = lessonList.get(lsnIdx);
                if (lesson.getBoolean("selected")) {
                    hasLesson = true;
                    String lsnType = lesson.has("lsn_type") ? lesson.getString("lsn_type") : "";

                    if (lsnType.equals("act")) {
                        String actName = lesson.has("clsname") ? lesson.getString("clsname") : "";
                        String actCode = lesson.has("clscode") ? lesson.getString("clscode") : "";
                        actArray.put(actCode);
                    } else {
                        lsnArray.put(lesson.optInt("id"));
                    }
                }
            }
            date.put("lsnids", lsnArray);
            date.put("acts", actArray);
            // Dates with nothing selected are left out. For example, three rows where only the
            // second has checked lessons give a payload of length 1.
            if (lsnArray.length() > 0 || actArray.length() > 0) {
                dates.put(date);
            }
        }
        Logger.log(tag, "dates = " + dates);

        // hasLesson covers all dates together, so one selected lesson on any date is enough to
        // pass.
        if (!hasLesson) {
            isSubmitting = false;
            progressDialog.dismiss();
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("請選擇請假節次").setPositiveButton(R.string.confirm, null).show();
            return;
        }

        //如果有照片
        if (photoPath.length() > 0) {
            uploadPhoto(photoPath);
        } else {
            submitAbsence("");
        }
    }

    /**
     * Cancel and send use the two color pairs; the memo box and both date fields get a white
     * bordered background.
     */
    private void setupBackgrounds() {
        DrawableBuilder.getInstance(this).colorPairHex("#ff498b", "#D23B69").cornerRadiusPx(2f).padding(5, 5, 10, 10).applyTo(cancelBtn);
        DrawableBuilder.getInstance(this).colorPairHex("#474c90", "#333863").cornerRadiusPx(2f).padding(5, 5, 10, 10).applyToViews(sendBtn, uploadBtn, addBtn);
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(5f).strokeHex(1f, "#cccccc").padding(5, 5, 5, 5).applyToViews(memoEdit, sdateText, edateText);
    }

    /**
     * Looks up the class name under the key year followed by class number. When no ClassInfo is
     * found, clsText keeps its layout text. Sex "1" shows 男 in blue, and any other value shows 女
     * in pink.
     */
    private void bindStudentInfo() {
        AvatarLoader.showStdPhoto(stdImage, userInfo.getIdno(), stdId);
        String year = student.getYear(), classNo = student.getClassNo();
        ClassRepository repo = ClassRepository.getInstance(this);
        ClassInfo info = repo.getClassInfo(year.concat(classNo));
        if (info != null) {
            String clsName = info.getClassName();
            clsText.setText(clsName);
        }
        // The seat number is shown with the suffix 號.
        noText.setText(String.format("%s號", student.getSeatNo()));
        nameText.setText(student.getName());
        String sex = String.format("%s", student.getSex().equals("1") ? "男" : "女");
        sexText.setText(sex);
        if (sex.equals("男")) {
            sexText.setTextColor(Color.parseColor("#0375d6"));
        } else {
            sexText.setTextColor(Color.parseColor("#ea8bb0"));
        }
    }

    /**
     * Fills an empty bound with today before showing it. Because init calls this,
     * fetchCalendarRange never sends an empty bound after init.
     */
    private void showDateTexts() {
        if (startDate.isEmpty()) {
            startDate = DateUtil.getToday(8);
        }
        sdateText.setText(DateUtil.formatDate(startDate, true, "7"));
        if (endDate.isEmpty()) {
            endDate = DateUtil.getToday(8);
        }
        edateText.setText(DateUtil.formatDate(endDate, true, "7"));
    }

    /**
     * The recycler view gets dateAdapter here, so dateAdapter must be created before this call.
     */
    private void bindViews() {
        stdImage = findViewById(R.id.image);
        clsText = findViewById(R.id.clsText);
        noText = findViewById(R.id.noText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        scrollView = findViewById(R.id.nestedScrollview);
        cancelBtn = findViewById(R.id.cancelBtn);
        sendBtn = findViewById(R.id.sendBtn);
        libFlowLayout = findViewById(R.id.libflowLayout);
        memoEdit = findViewById(R.id.memoEdit);
        addBtn = findViewById(R.id.addBtn);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(dateAdapter);
        uploadBtn = findViewById(R.id.uploadBtn);
        picLayout = findViewById(R.id.picLayout);
        picImage = findViewById(R.id.pic);
        delBtn = findViewById(R.id.delBtn);
        picText = findViewById(R.id.picText);
        emsText = findViewById(R.id.emsText);
        normalCheck = findViewById(R.id.normalCheck);
        longCheck = findViewById(R.id.longCheck);
        datePickerLayout = findViewById(R.id.datePickerLayout);
        sdateText = findViewById(R.id.sdateText);
        edateText = findViewById(R.id.edateText);
    }

    /**
     * Stores both option lists and the config. A user of type "sch" always gets the options. A
     * "par" user gets them only when parapp is "1". Any other case shows a non-cancelable notice
     * whose button closes the activity, and libList stays null. Each option starts unselected.
     */
    private void bindLibOptions(JSONArray paras, JSONObject extras) throws JSONException {
        // 取得假別，與其對應的簡稱
        simbollibs = extras.has("simbollibs") ? extras.getJSONArray("simbollibs") : new JSONArray();
        Logger.log(tag, "simbollibs = " + simbollibs);
        simbollibsAll = extras.has("simbollibs_all") ? extras.getJSONArray("simbollibs_all") : new JSONArray();
        Logger.log(tag, "simbollibs_all = " + simbollibsAll);
        JSONObject config = extras.has("config") ? extras.getJSONObject("config") : new JSONObject();
        parApp = config.optString("parapp");
        // 如果為教師或是允許家長申請假單，則繼續往下執行
        if (userInfo.getUserType().equals("sch") || (userInfo.getUserType().equals("par") && parApp.equals("1"))) {
            libList = new ArrayList<>();
            for (int i = 0; i < simbollibs.length(); ++i) {
                JSONObject item = simbollibs.getJSONObject(i);
                item.put("selected", false);
                libList.add(item);
            }
            for (int i = 0; i < simbollibsAll.length(); ++i) {
                JSONObject item = simbollibsAll.getJSONObject(i);
                String key = item.getString("value");
                String val = item.getString("label");
                libMap.put(key, val);
            }
            Logger.log(tag, "libMap = " + libMap);

            libFlowLayout.setAdapter(new TagAdapter<JSONObject>(libList) {
                @Override
                public void onSelected(int position, View view) {
                    super.onSelected(position, view);
                    final JSONObject item = libList.get(position);
                    final boolean viewSelected;

                    try {
                        for (int i = 0; i < libList.size(); ++i) {
                            JSONObject _item = libList.get(i);
                            _item.put("selected", false);
                        }

                        viewSelected = item.has("selected") && item.getBoolean("selected");
                        item.put("selected", !viewSelected);

                        // Redraws every tag, so getView repaints each one from its flag.
                        notifyDataChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject item) {
                    // Each tag is inflated again on redraw. Selected tags get the filled style,
                    // white text and a visible icon; unselected tags get the grey bordered style
                    // with the icon hidden.
                    View contentView = layoutInflater.inflate(R.layout.models_absent_std_new_lib_item, parent, false);
                    LinearLayout contentLayout = contentView.findViewById(R.id.layout);
                    final ImageView iconImageView = contentView.findViewById(com.youth.banner.R.id.icon);
                    final AlleTextView contentText = contentView.findViewById(com.youth.banner.R.id.text);

                    try {
                        final String content = item.has("label") ? item.getString("label") : "";
                        final boolean viewSelected = item.has("selected") && item.getBoolean("selected");

                        contentText.setText(content);
                        if (viewSelected) {
                            DrawableBuilder.getInstance(StdLeaveApplyActivity.this).colorPairHex("#474c90", "#333863").cornerRadiusPx(2f).padding(5, 5, 2, 5).applyTo(contentLayout);
                            contentText.setTextColor(Color.WHITE);
                            iconImageView.setVisibility(View.VISIBLE);
                        } else {
                            DrawableBuilder.getInstance(StdLeaveApplyActivity.this).colorPairHex("#FFFFFF", "#E0E0E0").cornerRadiusPx(2f).strokeHex(1.0f, "#E0E0E0")
                                    .secondaryStrokeHex(1.0f, "#9E9E9E").padding(5, 5, 5, 5).applyTo(contentLayout);
                            contentText.setTextColor(getResources().getColor(R.color.md_grey_500));
                            iconImageView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return contentView;
                }
            });
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("目前尚未開放家長申請學生請假").setPositiveButton(R.string.confirm, (dialog, which) -> closeActivity()).setCancelable(false).show();
        }
    }

    /**
     * Wires all form controls. Sending, photo choice and date picking each open a dialog whose
     * callback carries the work on.
     */
    private void bindListeners() {
        sendBtn.setOnClickListener((view) -> {
            // Two guards run before the confirm dialog: the app-wide rapid-click check, then
            // isSubmitting, which blocks a second send while one is in progress.
            boolean isRapid = app.isRapidClick();
            if (isRapid) {
                return;
            }

            final boolean submitting = isSubmitting;
            if (submitting) {
                return;
            }

            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("確認送出假單？").setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                try {
                    // Only a "par" user faces the lock. With the lock and biometrics on, the
                    // prompt opens; with only the lock on, the password dialog opens. Every other
                    // case calls submitLeave directly.
                    Boolean isParent = userInfo.getUserType().equals("par");
                    if (isParent) {
                        Boolean pass_enable = passEnable;
                        if (pass_enable) {
                            Boolean biometric_enable = biometricEnable;
                            if (biometric_enable) {
                                biometricPrompt.authenticate(promptInfo);
                            } else {
                                showPasswordDialog();
                            }

                        } else {
                            submitLeave();
                        }
                    } else {
                        submitLeave();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).setNeutralButton(R.string.cancel, null).show();
        });
        addBtn.setOnClickListener((view) -> {
            loadCalendar();
        });
        uploadBtn.setOnClickListener((view) -> {
            // Choice 0 keeps the camera file in photoFile for the result branch. Choice 1 starts a
            // file pick filtered to images. Both come back through onActivityResult.
            new AlertDialog.Builder(this).setTitle("請選擇照片來源").setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, (dialog, which) -> {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                photoFile = imageCapture.takePhoto();
                                break;
                            case 1:
                                fileUtil.pickFile("image/*");
                                break;
                        }
                    })
                    .setNeutralButton("取消", null).show();
        });
        // Clearing photoPath makes submitLeave skip the upload. photoFile is left as it is.
        delBtn.setOnClickListener((view) -> {
            photoPath = "";
            uploadBtn.setVisibility(View.VISIBLE);
            picLayout.setVisibility(View.GONE);
        });
        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 200, for example "57/200". This listener does
                // not limit the length.
                int size = s.length();
                emsText.setText(String.format("%d/200", size));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Checking shows the range pickers and fetches the current range at once; after init that
        // range is today to today. Unchecking only hides the pickers and leaves the loaded rows in
        // place.
        longCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                datePickerLayout.setVisibility(View.VISIBLE);
                fetchCalendarRange();
            } else {
                datePickerLayout.setVisibility(View.GONE);
            }
        });
        sdateText.setOnClickListener((view) -> {
            boolean isRapid = SchoolApp.getInstance().isRapidClick();
            if (isRapid) {
                return;
            }

            // DatePickerDialog months are zero-based, so one is added before padding. Month index
            // 2 becomes "3", and since 2 < 9 it is padded to "03". Index 9 becomes "10" with no
            // padding. Day 7 becomes "07".
            startDatePicker = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
                String yyyy = String.valueOf(year);
                String MM = String.valueOf(month + 1);
                String dd = String.valueOf(dayOfMonth);

                if (month < 9) {
                    MM = "0" + MM;
                }
                if (dayOfMonth < 10) {
                    dd = "0" + dd;
                }
                startDate = yyyy + MM + dd;

                try {
                    // Parsing the built key back sets startCalendar, so the next start picker
                    // opens on the day just chosen.
                    Date date = dateFormat.parse(startDate);
                    Objects.requireNonNull(date);
                    startCalendar.setTime(date);

                    showDateTexts();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Every pick refetches the range with the current start and end. Nothing here
                // compares the two bounds.
                fetchCalendarRange();

            }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
            startDatePicker.show();
        });
        edateText.setOnClickListener((view) -> {
            boolean isRapid = SchoolApp.getInstance().isRapidClick();
            if (isRapid) {
                return;
            }

            // Same key building as the start picker, applied to endDate and endCalendar.
            endDatePicker = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
                String yyyy = String.valueOf(year);
                String MM = String.valueOf(month + 1);
                String dd = String.valueOf(dayOfMonth);

                if (month < 9) {
                    MM = "0" + MM;
                }
                if (dayOfMonth < 10) {
                    dd = "0" + dd;
                }
                endDate = yyyy + MM + dd;

                try {
                    Date date = dateFormat.parse(endDate);
                    Objects.requireNonNull(date);
                    endCalendar.setTime(date);

                    showDateTexts();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                fetchCalendarRange();

            }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
            endDatePicker.show();
        });
    }

    /**
     * Handles the "long" response and replaces dateList with a new list. The adapter reads the
     * field on each call, so the new rows appear after the notify. latestDate resets to today and
     * then rises to the latest date in the range. On days with class, every lesson starts selected
     * and every row's select-all is checked. lessonListMap is not cleared, but submitLeave reads
     * only the dates in dateList.
     */
    private void loadLongDates(JSONArray paras) throws JSONException {
        progressDialog.dismiss();

        latestDate = DateUtil.getToday(8);
        dateList = new ArrayList<>();

        for (int i = 0; i < paras.length(); ++i) {
            JSONObject item = paras.getJSONObject(i);
            String dateKey = item.optString("date");

            // 取得最新課程名單的日期
            if (DateUtil.isLaterDate(latestDate, dateKey)) {
                latestDate = dateKey;
            }
            item.put("allcheck", true);
            dateList.add(item);

            JSONArray lessons;
            if (item.has("nyearlsns")) {
                lessons = item.optJSONArray("nyearlsns");
            } else {
                lessons = new JSONArray();
            }

            String isClass = item.optString("isclass");
            ArrayList<JSONObject> lessonList = new ArrayList<>();
            if (isClass.equals("1")) {
                for (int l = 0; l < lessons.length(); ++l) {
                    try {
                        JSONObject lesson = lessons.getJSONObject(l);
                        lesson.put("selected", true);
                        lessonList.add(lesson);
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                }
                Logger.log(tag, "lessonList = " + lessonList);
            }
            lessonListMap.put(dateKey, lessonList); //日期的節次list加入map中
        }
        // 日期由小到大排序
        Collections.sort(dateList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int ret = o1.optString("date").compareTo(o2.optString("date"));
                return ret;
            }
        });
        dateAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the toolbar fragment to modeltopLayout, or replaces the fragment already there, for
     * example one restored by the fragment manager.
     */
    private void setupToolbar() {
        NavigationBarFragment toolbar = NavigationBarFragment.newInstance(this);
        View leftView = toolbar.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onNavigationClick);
        toolbar.addLeftView(leftView);
        toolbar.setTitle("學生請假");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            ft.add(R.id.modeltopLayout, toolbar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, toolbar);
            ft.commit();
        }
    }

    // 處理課程單對應
    private void handleCalendarData(int position, JSONArray paras) throws JSONException {

        progressDialog.dismiss();

        if (paras.length() < 1) {
            return;
        }

        JSONObject lessonJson = paras.getJSONObject(0);
        JSONArray lessons = lessonJson.has("nyearlsns") ? lessonJson.optJSONArray("nyearlsns") : new JSONArray();
        String isClass = lessonJson.optString("isclass");
        String dateKey = lessonJson.optString("date");

        ArrayList<JSONObject> lessonList = new ArrayList<>();
        if (isClass.equals("1")) {
            for (int l = 0; l < lessons.length(); ++l) {
                try {
                    JSONObject lesson = lessons.getJSONObject(l);
                    lesson.put("selected", false);

                    //處理單筆單到節次的連結
                    if (isNewView || hasDate) {
                        if (leaveLesson == null || leaveLesson.isEmpty()) {
                            String absorders = leaveAbsorders;
                            if (absorders != null && !absorders.isEmpty()) {
                                int absorder = lesson.optInt("absorder"); //第幾節
                                String[] sabsorder = absorders.split(",");
                                for (String temp : sabsorder) {
                                    if (String.valueOf(absorder).equals(temp)) { //比對是否為假的那節課
                                        lesson.put("selected", true);
                                        break;
                                    }
                                }
                            }
                        } else {
                            String clsno = lesson.has("clscode") ? lesson.getString("clscode") : "";
                            if (clsno.equals(leaveLesson)) {
                                lesson.put("selected", true);
                            }
                        }
                    }
                    lessonList.add(lesson);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
            Logger.log(tag, "lessonList = " + lessonList);
        }

        // A date that is already loaded gets its list overwritten, and any row with that date then
        // shows the new list.
        lessonListMap.put(dateKey, lessonList);
        if (position == -1) {
            // 在array list中加入最新的日期
            dateList.add(lessonJson);
        } else {
            // 再array list中更新資料
            dateList.set(position, lessonJson);
        }
        // 以日期由小到大排序
        Collections.sort(dateList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                int ret = o1.optString("date").compareTo(o2.optString("date"));
                return ret;
            }
        });
        dateAdapter.notifyDataSetChanged();
        // Scrolls down by a full screen height so the added row comes into view.
        scrollView.scrollTo(0, SchoolApp.getInstance().getScreenHeight());
        // 更新最新日期
        if (DateUtil.isLaterDate(latestDate, dateKey)) {
            latestDate = dateKey;
        }
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Submits automatically once exactly four characters match passValue, then closes the dialog.
     * A mismatch at four characters shows a toast and clears the input for another try. The
     * keyboard is requested 200 ms after the dialog is shown and the input has focus.
     */
    private void showPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View pwdDialogView = inflater.inflate(R.layout.dialog_password, null);
        final AlertDialog pwdDialog = new AlertDialog.Builder(this).create();
        pwdDialog.setView(pwdDialogView);

        AlleTextView titleText = pwdDialogView.findViewById(R.id.titleText);
        PwdInputView pwdView = pwdDialogView.findViewById(R.id.pwd_input_view);
        AlleTextView cancelBtn = pwdDialogView.findViewById(R.id.cancelBtn);

        titleText.setText("輸入密碼");

        pwdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.log(tag, "s.length = " + s.length());
                Logger.log(tag, "count = " + count);

                if (s.length() == 4) {
                    if (passValue.equals(s.toString())) {
                        try {
                            submitLeave();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pwdDialog.dismiss();
                    } else {
                        Toast.makeText(StdLeaveApplyActivity.this, "密碼錯誤", Toast.LENGTH_LONG).show();
                        pwdView.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelBtn.setOnClickListener((view) -> {
            pwdDialog.dismiss();
        });

        pwdDialog.show();

        pwdView.requestFocus();
        pwdView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(pwdView, 0);

            }
        }, 200);
    }

    /**
     * Called only after a successful insert. It records the leave type, student id, and the class
     * key built the same way as in bindStudentInfo.
     */
    protected void logLeaveApply() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("abslib", abslib);
        data.put("stdid", stdId);
        // Class key is year followed by class number, the same key bindStudentInfo uses for the class
        // lookup.
        data.put("clsno", student.getYear().concat(student.getClassNo()));
        ModuleLogger.getInstance().logBonus("stdleave_apply", data);
    }

    /**
     * Requests every date from startDate to endDate. The API name "long" routes the response to
     * loadLongDates. The progress dialog cannot be cancelled, so the screen waits for the response
     * or onFail.
     */
    protected void fetchCalendarRange() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            JSONObject paras = new JSONObject();
            paras.put("method", "getdate");
            paras.put("date", startDate);
            paras.put("date2", endDate);
            paras.put("stdid", stdId);

            new AuthApi(this)
                    .postRequestWithParam("long", app.getTargetUrlBase(), "web-absent/service/oauth_data/setschcalendar/select", paras, app.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the text after the first colon of the server message; for example, "E1:date closed"
     * shows "date closed". With no colon, indexOf gives -1 and the whole message is kept. It also
     * clears isSubmitting so the user can send again.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject extras) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extras);
        try {
            String errMsg = extras.has("message") ? extras.getString("message") : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null).show();
            progressDialog.dismiss();
            isSubmitting = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs. Responses are routed in the other onSuccess overload.
     */
    @Override
    public void onSuccess(JSONArray paras, String apiName, JSONObject extras) {
        Logger.log(tag, "ApiName = " + apiName + " para = " + paras);
    }

    /**
     * Encodes the target row in the API name: "getcalendar" appends a row, and "getcalendar_2"
     * replaces row 2. Each call creates a new ProgressDialog, and the field keeps only the latest
     * one.
     */
    protected void fetchCalendarForDate(int position, String date) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            String method = position == -1 ? "getcalendar" : String.format("getcalendar_%d", position);

            JSONObject paras = new JSONObject();
            paras.put("method", "getdate");
            paras.put("date", date);
            paras.put("stdid", stdId);
            new AuthApi(this)
                    .postRequestWithParam(method, app.getTargetUrlBase(), "web-absent/service/oauth_data/setschcalendar/select", paras, app.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the leave types and config for the student's year; the answer goes to
     * bindLibOptions. No progress dialog is shown for this request.
     */
    protected void fetchLibOptions() {
        try {
            JSONObject paras = new JSONObject();
            paras.put("simbollib", "1");
            paras.put("config", "1");
            paras.put("year", student.getYear());
            // 取得可供選擇的缺曠課別
            new AuthApi(this)
                    .postRequestWithParam("getoption", app.getTargetUrlBase(), "web-absent/service/oauth_data/selectoption/select", paras, app.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes each response by its API name. "insert_record" is accepted and ignored, and the
     * default branch handles the calendar names that carry a row number.
     */
    @Override
    public void onSuccess(String ApiName, String returnCode, JSONObject extras, JSONArray paras) throws JSONException {
        Logger.log(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + paras + " extra = " + extras);
        String key;

        switch (ApiName) {
            case "getoption":
                bindLibOptions(paras, extras);
                break;
            case "insertAbs":
                progressDialog.dismiss();
                // A first element whose "value" is above 0 means the insert succeeded. A
                // check_paper value of "1" adds a reminder to hand in a paper proof. The result is
                // set to RESULT_OK only when the user confirms, just before the activity closes.
                if (paras.getJSONObject(0).getInt("value") > 0) {
                    logLeaveApply();
                    boolean need_file = extras.optString("check_paper").equals("1");
                    String msg = "新增成功\n學生假單送出後需完成校方簽核流程後，方得生效!";

                    if (need_file) {
                        String template = "新增成功\n學生假單送出後需完成校方簽核流程後，方得生效!";
                        msg = String.format("%s\n提醒您，這筆假單需繳付紙本證明，請記得交付給學校 !", template);
                    }
                    // Dialogs are skipped once the activity is finishing, since it can no longer
                    // show them.
                    if (!isFinishing()) {
                        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msg).setPositiveButton(R.string.confirm, (dialog, which) -> {
                            StdLeaveApplyActivity.this.setResult(RESULT_OK);
                            StdLeaveApplyActivity.this.closeActivity();
                        }).show();
                    }
                } else {
                    // Rejected insert: the button is unlocked and the server's need_file_message
                    // is shown.
                    isSubmitting = false;
                    if (!isFinishing()) {
                        String msg = extras.optString("need_file_message");
                        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(msg)
                                .setPositiveButton(R.string.confirm, null).show();
                    }
                }
                break;
            case "insert_record":
                break;
            case "getcalendar":
                handleCalendarData(-1, paras);
                break;
            case "long":
                loadLongDates(paras);
                break;
            case "absent_uploadData":
                // When the first file_list entry exists, its path is cut to start at "/central"
                // and sent with the insert; for example, "/data/x/central/a.jpg" becomes
                // "/central/a.jpg". An empty or null file list posts the insert with no file.
                boolean needPost = false;
                if (paras.length() > 0) {
                    JSONObject data = paras.getJSONObject(0);
                    if (!data.isNull("file_list")) {
                        JSONArray fileList = data.getJSONArray("file_list");
                        if (fileList.length() > 0) {
                            needPost = true;
                            JSONObject file = fileList.getJSONObject(0);

                            // 只保留 /central 之後的路徑
                            String fullPath = file.optString("filefullpath");
                            String trimPath = fullPath.substring(fullPath.indexOf("/central"));
                            submitAbsence(trimPath);
                        }
                    }
                }

                if (!needPost) {
                    submitAbsence("");
                }
                break;
            default:
                // Names such as "getcalendar_3" split on "_" to give row position 3.
                if (ApiName.startsWith("getcalendar")) {
                    key = ApiName;
                    String[] keys = key.split("_");
                    int position = Integer.parseInt(keys[1]);
                    handleCalendarData(position, paras);
                }
                break;
        }
    }

    /**
     * Posts the type, the dates payload built by submitLeave, and the memo text. file1 is included
     * only when a server path was returned.
     */
    protected void submitAbsence(String picPath) {
        try {
            JSONObject paras = new JSONObject();
            paras.put("abslib", abslib);
            paras.put("dates", dates);
            paras.put("lsnmemo", memoEdit.getText().toString());

            if (picPath.length() > 0) {
                paras.put("file1", picPath);
            }

            new AuthApi(this)
                    .postRequestWithParam("insertAbs", app.getTargetUrlBase(), "web-absent/service/oauth_data/stdleave/insert", paras, app.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the file at picPath to the "stdleave" folder. Without a network, it shows a toast and
     * undoes the submit state, so the user can send again.
     */
    protected void uploadPhoto(String picPath) {
        if (app.isNetworkAvailable(this)) {
            JSONObject paras = new JSONObject();
            try {
                paras.put("file", picPath);
                paras.put("scope", "public");
                paras.put("file", "true");
                paras.put("folder_name", "stdleave");
                paras.put("overwrite", "false");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new UploadApi(this)
                    .upload("absent_uploadData", app.getTargetUrlBase(), "oauth_upload/service/web-absent/file/save", paras, app.getAuthCode(), picPath);
        } else {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            isSubmitting = false;
            progressDialog.dismiss();
        }
    }

    @Override
    public void onFailure(JSONObject para, String ApiName) {
    }

    /**
     * The branch for code 9973 resolves the returned data Uri to a file path and shows it, or
     * reports a missing file. The 9981 branch acts only on RESULT_OK with a non-null photoFile,
     * and calls imageCapture.handleResult before showing the photo. The 1122 branch rereads the
     * lock settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 9973) {
                if (data == null) {
                    return;
                }
                String pathFromUri = FileUtil.getPathFromUri(this, data.getData());
                File file = new File(pathFromUri);
                if (file.exists()) {
                    photoPath = file.getAbsolutePath();
                    uploadBtn.setVisibility(View.GONE);
                    picLayout.setVisibility(View.VISIBLE);
                    Glide.with(this).load(photoPath).into((picImage));
                    picText.setText(file.getName());
                    picImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new ImagePreviewDialog(StdLeaveApplyActivity.this, photoPath).show();
                        }
                    });
                } else {
                    new AlertDialog.Builder(this).setTitle("錯誤").setMessage("找不到檔案").setPositiveButton(R.string.confirm, null).show();
                }
            } else if (requestCode == 9981) {
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        imageCapture.handleResult(photoFile);
                        photoPath = photoFile.getAbsolutePath();
                        uploadBtn.setVisibility(View.GONE);
                        picLayout.setVisibility(View.VISIBLE);
                        Glide.with(this).load(photoPath).into((picImage));
                        picText.setText(photoFile.getName());
                        picImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new ImagePreviewDialog(StdLeaveApplyActivity.this, photoPath).show();
                            }
                        });
                    }
                }
            } else if (requestCode == 1122) {
                setupPassLock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * app must be set before init, because the request methods and click guards read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = SchoolApp.getInstance();
        app.addActivity(this);
        setContentView(R.layout.models_absent_std_leave_apply);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event closes the screen and is consumed. Repeats from a held key go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Renders one row per dateList entry. It reads the outer field on every call, so loadLongDates
     * can swap the list. Listeners capture the bound position and date.
     */
    class LeaveDateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public LeaveDateAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View itemView = inflater.inflate(R.layout.models_std_leave_list_apply_item, parent, false);
            DateViewHolder holder = new DateViewHolder(itemView);

            return holder;
        }

        @Override
        public int getItemCount() {
            return dateList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, @SuppressLint("RecyclerView") int position) {
            final DateViewHolder holder = (DateViewHolder) baseHolder;

            // 取得選擇的日期資料
            final JSONObject item = dateList.get(position);

            // 取得是否需要出現
            String isClass = item.optString("isclass");

            // 取得日期
            final String date = item.optString("date");
            // 取得日期+星期幾
            String ds = DateUtil.formatDate(date, true, "7");
            String ws = DateUtil.getWeekday(date);
            String dsws = String.format("%s%s", ds, ws);

            // 取得是否全選
            final boolean isAll = item.optBoolean("allcheck");

            // 設定日期選擇樣式
            DrawableBuilder.getInstance(StdLeaveApplyActivity.this).colorPairHex("#474c90", "#333863").cornerRadiusPx(2f).padding(5, 5, 10, 10).applyTo(holder.dateBtn);

            // Restores the row's saved select-all state, since holders are recycled between dates. The
            // listener of the date this holder showed before is dropped first, so it is not fired.
            holder.selectAllCheck.setOnCheckedChangeListener(null);
            holder.selectAllCheck.setChecked(isAll);

            // 設定日期選擇
            holder.dateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Parses the row's date to open the picker on it. A pick calls
                        // fetchCalendarForDate with this row's position, so the response replaces
                        // this row.
                        Date sdate = dateFormat.parse(date);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(sdate);

                        new DatePickerDialog(StdLeaveApplyActivity.this, (datePicker, year, month, dayOfMonth) -> {
                            String yyyy = String.valueOf(year);
                            String MM = String.valueOf(month + 1);
                            String dd = String.valueOf(dayOfMonth);

                            if (month < 9) {
                                MM = "0" + MM;
                            }
                            if (dayOfMonth < 10) {
                                dd = "0" + dd;
                            }
                            String selectDate = yyyy + MM + dd;

                            String ds = DateUtil.formatDate(selectDate, true, "7");
                            String ws = DateUtil.getWeekday(selectDate);
                            String dsws = String.format("%s%s", ds, ws);

                            fetchCalendarForDate(position, selectDate);

                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            // 設定是否全選
            holder.selectAllCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                    // Sets every lesson flag for this date to the box's state, redraws the tags,
                    // and saves allcheck on the row so a rebind restores the box.
                    final ArrayList<JSONObject> lessonList = lessonListMap.get(date);

                    for (int j = 0; j < lessonList.size(); ++j) {
                        JSONObject lesson = lessonList.get(j);
                        try {
                            lesson.put("selected", isCheck);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    holder.lessonFlow.getAdapter().notifyDataChanged();
                    try {
                        item.put("allcheck", isCheck);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


            // 設定日期
            holder.dateText.setText(dsws);

            // 取得日期對應的課程名單
            ArrayList<JSONObject> lessonList = lessonListMap.get(date);


            // A class day hides the notice. Other days show "holiday name + 不上課" when a holiday is
            // given, otherwise "date and weekday + 不上課".
            if (isClass.equals("1")) {

                // (有上課) 隱藏是否上課訊息
                holder.classText.setVisibility(View.GONE);
            } else {
                // (不上課) 顯示是否上課訊息

                // 不上課
                // 也有可能是因為放假

                // 取得假日
                String holiday = item.optString("holiday");
                if (!holiday.isEmpty()) {
                    holiday += "不上課";
                    dsws = holiday;
                } else {
                    dsws += "不上課";
                }
                holder.classText.setVisibility(View.VISIBLE);
                holder.classText.setText(dsws);
            }

            // Tags wrap the same lesson objects stored in lessonListMap, so a toggle here is what
            // submitLeave reads.
            holder.lessonFlow.setAdapter(new TagAdapter<JSONObject>(lessonList) {
                @Override
                public void onSelected(int pos, View view) {
                    super.onSelected(pos, view);
                    try {
                        // Get Lesson
                        ArrayList<JSONObject> lessonList = lessonListMap.get(date);
                        JSONObject lesson = lessonList.get(pos);

                        boolean isSelected = lesson.optBoolean("selected");
                        lesson.put("selected", !isSelected);

                        notifyDataChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public View getView(FlowLayout parent, int position, JSONObject item) {
                    View contentView = inflater.inflate(R.layout.models_absent_std_new_lib_item, parent, false);
                    LinearLayout contentLayout = contentView.findViewById(R.id.layout);
                    final ImageView iconImageView = contentView.findViewById(com.youth.banner.R.id.icon);
                    final AlleTextView contentText = contentView.findViewById(com.youth.banner.R.id.text);

                    try {
                        boolean isSelected = item.has("selected") && item.getBoolean("selected");

                        String lsnType = item.has("lsn_type") ? item.getString("lsn_type") : "";
                        // Activities show their name and formatted start-end time; other lessons
                        // show their "name".
                        if (lsnType.equals("act")) {
                            String actName = item.has("clsname") ? item.getString("clsname") : "";
                            String actTime = item.has("stime") ? item.getString("stime") : "";
                            String actEndTime = item.has("etime") ? item.getString("etime") : "";
                            actName = String.format("%s %s-%s", actName, DateUtil.formatTime(actTime), DateUtil.formatTime(actEndTime));
                            contentText.setText(actName);
                        } else {
                            String lsnName = item.has("name") ? item.getString("name") : "";
                            contentText.setText(lsnName);
                        }

                        if (isSelected) {
                            DrawableBuilder.getInstance(StdLeaveApplyActivity.this).colorPairHex("#474c90", "#333863").cornerRadiusPx(2f).padding(5, 5, 2, 5).applyTo(contentLayout);
                            contentText.setTextColor(Color.WHITE);
                            iconImageView.setVisibility(View.VISIBLE);
                        } else {
                            DrawableBuilder.getInstance(StdLeaveApplyActivity.this).colorPairHex("#FFFFFF", "#E0E0E0").cornerRadiusPx(2f).strokeHex(1.0f, "#E0E0E0")
                                    .secondaryStrokeHex(1.0f, "#9E9E9E").padding(5, 5, 5, 5).applyTo(contentLayout);
                            contentText.setTextColor(getResources().getColor(R.color.md_grey_500));
                            iconImageView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return contentView;
                }
            });

            // Removes the row from dateList. Its lessonListMap entry stays, but submitLeave reads
            // only the dates still in dateList.
            holder.delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // 移除由日期構成的 ArrayList
                        dateList.remove(position);
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Holds the views of one date row; they are looked up once and reused when the row is
         * recycled.
         */
        class DateViewHolder extends RecyclerView.ViewHolder {
            // 日期
            AlleTextView dateText;
            // 日期選擇器
            AlleTextView dateBtn;
            // 課程選擇器
            TagFlowLayout lessonFlow;
            // 全選
            CheckBox selectAllCheck;
            // 是否上課訊息
            AlleTextView classText;
            // 刪除
            ImageView delButton;

            DateViewHolder(View v) {
                super(v);
                dateText = v.findViewById(R.id.dateText);
                dateBtn = v.findViewById(R.id.dateBtn);
                lessonFlow = v.findViewById(R.id.lessonflowLayout);
                selectAllCheck = v.findViewById(R.id.selectAllCheckBox);
                classText = v.findViewById(R.id.isclassText);
                delButton = v.findViewById(R.id.delBtn);
            }
        }
    }
}
