/*
 * Lists a class's students with a summary of their saved reminder options for the current date,
 * and lets the teacher edit the options for one student or the whole class. loadRecords posts a
 * select request; its reply reaches onSuccess, which hands it to onRecordsLoaded to merge the
 * server's per-student entries with the local roster into stdList and keep the blank template as
 * formJson. Tapping a card or the save-all button fills selectedStds and a copied optionList,
 * which are shown through the shared OptionAdapter; saving posts both, and a successful insert or
 * delete triggers another load. The progress dialog is shown for the first load and for each
 * write, and dismissed when results load or a call fails.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.core.ApiCallback3;
import app.core.ApiCallback4;
import app.core.DateBarFragment;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.DrawableBuilder;
import app.util.ModuleLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;
import app.callback.ApiCallback;

import app.net.AuthApi;

/**
 * HMBookKindergartenListActivity — 幼稚園版班級學生列表。
 *
 * <p>顯示班級學生卡片，點擊後彈出對話框設定日期、金額與勾選選項，
 * 可為單一學生或全班設定，並可清除單一學生或全班的紀錄。</p>
 */
public class HMBookKindergartenListActivity extends BaseActivity implements ApiCallback, UploadResultHandler, ApiCallback4, ApiCallback3 {

    /**
     * Short class name used as the log tag: the text after the last dot of the full name, so
     * a.b.Foo gives Foo; with no dot, lastIndexOf returns -1 and the whole name is kept.
     */
    private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private UserInfo config;
    /**
     * Shared by every date picker: it seeds the picker with the option's stored date, or with the
     * last value set here when the option has none, and onDatePicked moves it to the chosen day.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Parses option dates in the same eight-digit year, month, day form that onDatePicked builds.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private DatePickerDialog datePicker;
    /**
     * Settings for the current module: hm_name titles the screen and dialogs, libno goes with load
     * and save requests, and hm_type picks the usage log type.
     */
    private JSONObject hmInfo;
    /**
     * Blank option template from the form_json of the last load; used by the whole-class dialog
     * and for students with no saved content. It stays null until the first load reply arrives.
     */
    private JSONArray formJson;

    /**
     * One row per roster student, rebuilt by onRecordsLoaded; rows with a saved entry keep the
     * server's fields plus content_str.
     */
    private ArrayList<JSONObject> stdList = new ArrayList<>();
    /**
     * Options being edited in the open dialog. Each entry is a copy made from JSON text, so edits
     * here leave formJson and the student rows unchanged until a reload. saveRecords sends this
     * list as content.
     */
    private ArrayList<JSONObject> optionList = new ArrayList<>();
    /**
     * Students a save applies to: one student for a card tap, the whole roster for save-all. Each
     * entry holds only stdid and stdname.
     */
    private ArrayList<JSONObject> selectedStds = new ArrayList<>();

    /**
     * Replaced by the nowDate extra in loadIntentExtras and later by onDateChanged.
     */
    private String currentDate = DateUtil.randomString(8);
    private String classId;

    private AlleTextView classText;
    private AlleTextView noDataText;
    private AlleTextView cleanAllBtn;
    private AlleTextView saveAllBtn;
    private RecyclerView recyclerView;

    private StudentAdapter studentAdapter;
    private OptionAdapter optionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_hmbook_kindergarten_list);

        initView();
    }

    private void initView() {
        config = SessionManager.from(this).getUserInfo();
        inflater = LayoutInflater.from(this);

        // Adapters are created before bindViews, which attaches studentAdapter to the list.
        studentAdapter = new StudentAdapter(this);
        optionAdapter = new OptionAdapter(this);

        // Shown here and dismissed by onRecordsLoaded or onFail, so it covers the first load.
        progressDialog = new ProgressDialog(HMBookKindergartenListActivity.this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // loadIntentExtras must run first: setupTopBar reads hmInfo, setupDateBar reads
        // currentDate, and loadRecords sends both along with classId.
        loadIntentExtras();
        setupTopBar(hmInfo.optString("hm_name"));
        setupDateBar();
        bindViews();
        styleButtons();
        setupClickListeners();

        showClassName();
        loadRecords();
    }

    /**
     * getStringExtra returns null for a missing extra. classId is later split with substring,
     * which needs at least three characters.
     */
    private void loadIntentExtras() {
        hmInfo = SchoolApp.getInstance().getUserInfo();
        currentDate = this.getIntent().getStringExtra("nowDate");
        classId = this.getIntent().getStringExtra("classid");
    }

    /**
     * Stores the new date and reloads; the reply rebuilds stdList for that date through
     * onRecordsLoaded.
     */
    @Override
    public void onDateChanged(String date) {
        currentDate = date;
        loadRecords();
    }

    private void bindViews() {
        classText = (AlleTextView) findViewById(R.id.clsText);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        saveAllBtn = (AlleTextView) findViewById(R.id.saveAllBtn);
        cleanAllBtn = (AlleTextView) findViewById(R.id.cleanAllBtn);
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);

        // Vertical and not reversed, so cards follow the order of stdList.
        LinearLayoutManager layoutManager = new LinearLayoutManager(HMBookKindergartenListActivity.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(studentAdapter);
    }

    private void styleButtons() {
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(4)
                .strokeHex(1, "#ff8181")
                .padding(4, 4, 8, 8)
                .applyTo(cleanAllBtn);

        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(4)
                .strokeHex(1, "#4499d7")
                .padding(4, 4, 8, 8)
                .applyTo(saveAllBtn);
    }

    private void setupClickListeners() {
        // Save-all opens the option dialog for the whole roster, starting from the blank template.
        saveAllBtn.setOnClickListener(view -> showAllDialog());

        cleanAllBtn.setOnClickListener(view -> {
            // Ignored when SchoolApp reports a rapid click.
            if (SchoolApp.getInstance().isRapidClick()) return;

            String alertString = String.format("確認要清除全班的%s？", hmInfo.optString("hm_name"));
            new AlertDialog.Builder(HMBookKindergartenListActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(alertString)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Builds a comma-joined id list from each row's id key; for example,
                            // ids 12, 15 and 20 give "12,15,20". Rows made for students without a
                            // saved entry have no id key, so optInt returns 0 for them.
                            String stdStr = "";
                            for (int i = 0; i < stdList.size(); i++) {
                                JSONObject stdItem = stdList.get(i);
                                if (stdStr.isEmpty()) {
                                    stdStr = String.valueOf(stdItem.optInt("id"));
                                } else {
                                    stdStr = String.format("%s,%d", stdStr, stdItem.optInt("id"));
                                }
                            }
                            deleteRecords(stdStr);
                        }
                    })
                    .setNeutralButton(R.string.cancel, null).show();
        });
    }

    /**
     * Adds the title bar fragment the first time and replaces it when the container already holds
     * one, so a repeat call does not stack fragments.
     */
    private void setupTopBar(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.create(title, 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.create(title, 4));
            fragmentTransaction.commit();
        }
    }

    /**
     * Same add-or-replace step for the date bar, which is given this activity and starts at
     * currentDate.
     */
    private void setupDateBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new DateBarFragment(this, currentDate));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new DateBarFragment(this, currentDate));
            fragmentTransaction.commit();
        }
    }

    /**
     * Leaves the class label unchanged when the repository has no class for classId.
     */
    private void showClassName() {
        ClassInfo classInfo = ClassRepository.from(this).findByClassNo(classId);
        if (classInfo != null) {
            classText.setText(classInfo.getName());
        }
    }

    /**
     * Opens the option dialog for one student. selectedStds is reset to that student alone, and
     * optionList is filled with copies of the student's saved content, or of formJson when the row
     * has none, so a student without a record starts from the blank template.
     */
    private void showStudentDialog(JSONObject stdItem) {
        if (SchoolApp.getInstance().isRapidClick()) return;

        selectedStds = new ArrayList<>();
        JSONObject sItem = new JSONObject();
        try {
            // Only stdid and stdname are sent for each student; the row's other fields stay out of
            // the save.
            sItem.put("stdid", stdItem.opt("stdid"));
            sItem.put("stdname", stdItem.opt("stdname"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selectedStds.add(sItem);

        View view = LayoutInflater.from(HMBookKindergartenListActivity.this).inflate(R.layout.dialog_hmbook_kindergarten, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(HMBookKindergartenListActivity.this);
        builder.setView(view);

        AlleTextView titleText = (AlleTextView) view.findViewById(R.id.titleText);
        ConstraintLayout cancelBtn = (ConstraintLayout) view.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = (ConstraintLayout) view.findViewById(R.id.saveBtn);
        RecyclerView dialogRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        dialogRecyclerView.setLayoutManager(new LinearLayoutManager(HMBookKindergartenListActivity.this));
        // Both dialogs share optionAdapter, which reads the optionList field at bind time, so
        // reassigning the list and calling notifyDataSetChanged is enough to show the new options.
        dialogRecyclerView.setAdapter(optionAdapter);

        DrawableBuilder.getInstance(this)
                .colorPairHex("#e2e6ed", "#b4b8bd")
                .cornerRadiusPx(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);

        DrawableBuilder.getInstance(this)
                .colorPairHex("#0c51bf", "#094098")
                .cornerRadiusPx(4)
                .padding(4, 4, 8, 8)
                .applyTo(saveBtn);

        String title = String.format("%s%s", stdItem.optString("stdname"), hmInfo.optString("hm_name"));
        JSONArray optionArray = stdItem.optJSONArray("content");
        if (optionArray == null) {
            optionArray = formJson;
        }
        optionList = new ArrayList<>();
        for (int i = 0; i < optionArray.length(); i++) {
            try {
                JSONObject option = optionArray.getJSONObject(i);
                // Copying through toString makes a separate object, so ticking options in the
                // dialog leaves stdItem and formJson as they were until a save and reload.
                JSONObject item = new JSONObject(option.toString());
                optionList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        optionAdapter.notifyDataSetChanged();
        titleText.setText(title);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps do not close it; only the cancel and save buttons do.
        dialog.setCancelable(false);
        dialog.show();

        cancelBtn.setOnClickListener(view1 -> dialog.dismiss());
        // Save sends the current selectedStds and optionList and closes at once; the list
        // refreshes when the insert reply arrives.
        saveBtn.setOnClickListener(view12 -> {
            saveRecords();
            dialog.dismiss();
        });
    }

    /**
     * Whole-class version of the option dialog: selectedStds gets every roster student from
     * StudentRepository, and the options always start from copies of formJson, so no student's
     * saved content is loaded into the dialog.
     */
    private void showAllDialog() {
        if (SchoolApp.getInstance().isRapidClick()) return;

        List<StudentInfo> students = StudentRepository.from(HMBookKindergartenListActivity.this)
                .findByClass(classId.substring(0, 1), classId.substring(1, 3));

        selectedStds = new ArrayList<>();
        for (int i = 0; i < students.size(); i++) {
            StudentInfo stdItem = students.get(i);
            JSONObject sItem = new JSONObject();
            try {
                sItem.put("stdid", stdItem.getId());
                sItem.put("stdname", stdItem.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selectedStds.add(sItem);
        }

        View view = LayoutInflater.from(HMBookKindergartenListActivity.this).inflate(R.layout.dialog_hmbook_kindergarten, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(HMBookKindergartenListActivity.this);
        builder.setView(view);

        AlleTextView titleText = (AlleTextView) view.findViewById(R.id.titleText);
        ConstraintLayout cancelBtn = (ConstraintLayout) view.findViewById(R.id.cancelBtn);
        ConstraintLayout saveBtn = (ConstraintLayout) view.findViewById(R.id.saveBtn);
        RecyclerView dialogRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        dialogRecyclerView.setLayoutManager(new LinearLayoutManager(HMBookKindergartenListActivity.this));
        dialogRecyclerView.setAdapter(optionAdapter);

        DrawableBuilder.getInstance(this)
                .colorPairHex("#e2e6ed", "#b4b8bd")
                .cornerRadiusPx(4)
                .padding(4, 4, 8, 8)
                .applyTo(cancelBtn);

        DrawableBuilder.getInstance(this)
                .colorPairHex("#0c51bf", "#094098")
                .cornerRadiusPx(4)
                .padding(4, 4, 8, 8)
                .applyTo(saveBtn);

        String title = String.format("全班%s", hmInfo.optString("hm_name"));
        optionList = new ArrayList<>();
        for (int i = 0; i < formJson.length(); i++) {
            try {
                JSONObject option = formJson.getJSONObject(i);
                JSONObject item = new JSONObject(option.toString());
                optionList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        optionAdapter.notifyDataSetChanged();
        titleText.setText(title);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();

        cancelBtn.setOnClickListener(view1 -> dialog.dismiss());
        saveBtn.setOnClickListener(view12 -> {
            saveRecords();
            dialog.dismiss();
        });
    }

    @Override
    public void onTopBarBack() {
        // Closes the screen; the hardware back key is routed here as well.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, so a held key does not repeat the close.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onTopBarBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This screen has no top bar actions.
     */
    @Override
    public void onTopBarAction() {
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    /**
     * This overload only logs the call.
     */
    @Override
    public void onSuccess(JSONArray ary, String code, JSONObject jobj) {
        Logger.log(simpleClassName, "ApiName = " + code + " para = " + ary);
    }

    @Override
    public void onSuccess(String api, String code, JSONObject paraobj, JSONArray para) throws JSONException {
        Logger.log(simpleClassName, "ApiName = " + api + " returnCode = " + code + " para = " + para + " extra = " + paraobj);

        // Routes by the tag given to postRequestWithParam: a load reply rebuilds the list, and a
        // successful insert or delete reloads it, with the insert also recording a usage entry
        // first.
        switch (api) {
            case "getHmrply":
                onRecordsLoaded(para, paraobj);
                break;
            case "insertHmrply":
                updateLearningStatus();
                loadRecords();
                break;
            case "deleteHmrply":
                loadRecords();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(JSONObject paraobj, String code) {
    }

    @Override
    public void onFail(String api, String errorMsg, JSONObject paraobj) {
        // Dismisses the progress dialog and shows the server's message, or a generic one when
        // paraobj has no message. Any exception, such as a null paraobj, is caught and only
        // printed.
        Logger.log(simpleClassName, "ApiName = " + api + " returnCode = " + errorMsg + " para = " + paraobj);
        try {
            progressDialog.dismiss();
            String returnMsg;
            if (paraobj.has("message")) {
                returnMsg = paraobj.getString("message");
            } else {
                returnMsg = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon, so "E12:Not found" gives "Not found"; with no
            // colon, indexOf is -1 and the whole text stays.
            returnMsg = returnMsg.substring(returnMsg.indexOf(":") + 1);
            new AlertDialog.Builder(HMBookKindergartenListActivity.this).setTitle(R.string.error).setMessage(returnMsg).setPositiveButton(R.string.confirm, null).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a select request for currentDate, the class and the module's libno; the reply comes
     * back under the tag getHmrply. Exceptions are only printed.
     */
    protected void loadRecords() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getKidsReminderList");
            para.put("date", currentDate);
            para.put("clsno", classId);
            para.put("libno", hmInfo.optString("libno"));
            AuthApi authApi = new AuthApi(HMBookKindergartenListActivity.this);
            authApi.postRequestWithParam("getHmrply", SchoolApp.getInstance().getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmrply/select", para, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts the option list for every student in selectedStds in one request tagged
     * insertHmrply; one of the dialogs must set selectedStds and optionList first.
     */
    protected void saveRecords() {
        progressDialog.show();
        JSONObject para = new JSONObject();

        try {
            para.put("date", currentDate);
            para.put("method", "upsertKidsReminder");
            para.put("clsno", classId);
            para.put("libno", hmInfo.optString("libno"));

            JSONArray stdAry = new JSONArray();
            for (int i = 0; i < selectedStds.size(); i++) {
                JSONObject stdItem = selectedStds.get(i);
                stdAry.put(stdItem);
            }
            para.put("stds", stdAry);

            JSONArray optionAry = new JSONArray();
            for (int i = 0; i < optionList.size(); i++) {
                JSONObject option = optionList.get(i);
                optionAry.put(option);
            }
            para.put("content", optionAry);

            AuthApi authApi = new AuthApi(HMBookKindergartenListActivity.this);
            authApi.postRequestWithParam("insertHmrply", SchoolApp.getInstance().getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmrply/insert", para, SchoolApp.getInstance().getAuthCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the records whose ids are given as one comma-separated string, tagged deleteHmrply;
     * the reply reloads the list.
     */
    protected void deleteRecords(String ids) {
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("ids", ids);
            AuthApi authApi = new AuthApi(HMBookKindergartenListActivity.this);
            authApi.postRequestWithParam("deleteHmrply", SchoolApp.getInstance().getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmrply/delete", para, SchoolApp.getInstance().getAuthCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the reply with the local roster. The first element of ary, when present, is an object
     * keyed by student id. Each roster student gets either that entry with a built content_str, or
     * a bare row with stdid, stdname and stdno. The order of stdList follows StudentRepository,
     * not the reply.
     */
    private void onRecordsLoaded(JSONArray ary, JSONObject jobj) throws JSONException {
        progressDialog.dismiss();
        formJson = jobj.optJSONArray("form_json");
        stdList = new ArrayList<>();

        List<StudentInfo> students = StudentRepository.from(HMBookKindergartenListActivity.this)
                .findByClass(classId.substring(0, 1), classId.substring(1, 3));

        JSONObject content = new JSONObject();
        // An empty reply array leaves content as an empty object, so every student gets a bare
        // row.
        if (ary.length() > 0) {
            content = ary.getJSONObject(0);
        }

        for (int j = 0; j < students.size(); j++) {
            StudentInfo stdItem = students.get(j);
            // Entries are looked up by the student id in text form.
            if (content.has(String.valueOf(stdItem.getId()))) {
                JSONObject rowContent = content.getJSONObject(String.valueOf(stdItem.getId()));
                JSONArray optionArray = rowContent.optJSONArray("content");
                if (optionArray != null) {
                    String contentStr = "";
                    for (int k = 0; k < optionArray.length(); k++) {
                        JSONObject contentItem = optionArray.getJSONObject(k);
                        String optionType = contentItem.optString("option_type");
                        boolean checked = contentItem.optBoolean("checked");

                        String optionName = "";
                        switch (optionType) {
                            // Date and money options appear only when ticked; a ticked money
                            // option named Change with money 30 gives "Change，找回30元".
                            case "date":
                                if (!checked) {
                                    continue;
                                }
                                String date = contentItem.optString("date");
                                optionName = String.format("帶回%s，請於%s前繳回", contentItem.optString("option_name"), DateUtil.formatDate(date, false, "7"));
                                break;
                            case "money":
                                if (!checked) {
                                    continue;
                                }
                                optionName = String.format("%s，找回%d元", contentItem.optString("option_name"), contentItem.optInt("money"));
                                break;
                            // A checkbox option lists the names of its ticked choices joined by 、,
                            // so ticked A and C give "name：A、C"; with none ticked, the option is
                            // left out of the summary.
                            case "checkbox":
                                JSONArray optionAry = contentItem.optJSONArray("options");
                                String optionStr = "";
                                if (optionAry != null) {
                                    for (int i = 0; i < optionAry.length(); i++) {
                                        JSONObject option = optionAry.getJSONObject(i);
                                        checked = option.optBoolean("checked");
                                        if (checked) {
                                            String name = option.optString("name");
                                            if (optionStr.isEmpty()) {
                                                optionStr = name;
                                            } else {
                                                optionStr = String.format("%s、%s", optionStr, name);
                                            }
                                        }
                                    }
                                }
                                if (optionStr.isEmpty()) {
                                    continue;
                                }
                                optionName = String.format("%s：%s", contentItem.optString("option_name"), optionStr);
                                break;
                            default:
                                break;
                        }

                        // The first line sets contentStr; each later line is appended after a
                        // newline.
                        if (contentStr.isEmpty()) {
                            contentStr = optionName;
                        } else {
                            contentStr = String.format("%s\n%s", contentStr, optionName);
                        }
                    }
                    // Stored on the row itself; StudentAdapter reads it to choose between the
                    // summary and the empty-state text.
                    rowContent.put("content_str", contentStr);
                }
                // Roster values overwrite any same-named fields from the reply.
                rowContent.put("stdid", stdItem.getId());
                rowContent.put("stdname", stdItem.getName());
                rowContent.put("stdno", stdItem.getNo());
                stdList.add(rowContent);

            } else {
                JSONObject rowContent = new JSONObject();
                rowContent.put("stdid", stdItem.getId());
                rowContent.put("stdname", stdItem.getName());
                rowContent.put("stdno", stdItem.getNo());
                stdList.add(rowContent);
            }
        }
        // Every roster student gets a row, so the no-data text shows only when the class roster is
        // empty.
        if (stdList.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        studentAdapter.notifyDataSetChanged();
    }

    /**
     * Records a usage entry after a successful save: hm_type bringback maps to update_bringback,
     * learning_status maps to update_learning, and any other type sends the date and class without
     * a clm2_type.
     */
    protected void updateLearningStatus() throws JSONException {
        JSONObject clm2 = new JSONObject();
        String hmType = hmInfo.optString("hm_type");
        if ("bringback".equals(hmType)) {
            clm2.put("clm2_type", "update_bringback");
        } else if ("learning_status".equals(hmType)) {
            clm2.put("clm2_type", "update_learning");
        }
        clm2.put("date", currentDate);
        clm2.put("clsno", classId);

        ModuleLogger.getInstance().logBonus("clm2_teause", clm2);
    }

    /**
     * Binds stdList rows to student cards. Each bind reads the activity's stdList field, so
     * rebuilding that list and calling notifyDataSetChanged refreshes the cards.
     */
    class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public StudentAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_hmbook_kindergarten_list_item, parent, false);
            return new StudentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject stdItem = stdList.get(position);
            StudentViewHolder studentViewHolder = (StudentViewHolder) holder;

            String stdname = stdItem.optString("stdname");
            String content = stdItem.optString("content_str");
            // The photo lookup uses the row's stdid.
            int stdno = stdItem.optInt("stdid");

            studentViewHolder.nameText.setText(stdname);
            studentViewHolder.contentText.setText(content);
            // Rows with no content_str show the empty-state text and hide the clear button,
            // divider and summary; rows with content show the reverse.
            if (content.isEmpty()) {
                studentViewHolder.hasDataText.setVisibility(View.VISIBLE);
                studentViewHolder.cleanBtn.setVisibility(View.GONE);
                studentViewHolder.dividerText.setVisibility(View.GONE);
                studentViewHolder.contentText.setVisibility(View.GONE);
            } else {
                studentViewHolder.hasDataText.setVisibility(View.GONE);
                studentViewHolder.cleanBtn.setVisibility(View.VISIBLE);
                studentViewHolder.dividerText.setVisibility(View.VISIBLE);
                studentViewHolder.contentText.setVisibility(View.VISIBLE);
            }

            DrawableBuilder.getInstance(HMBookKindergartenListActivity.this)
                    .solidColorHex("#ffffff")
                    .cornerRadiusPx(4)
                    .strokeHex(1, "#ff8181")
                    .padding(4, 4, 8, 8)
                    .applyTo(studentViewHolder.cleanBtn);

            AvatarLoader.showStdPhoto(studentViewHolder.picView, config.getIdno(), stdno);

            // Tapping a card opens the single-student dialog for this row.
            studentViewHolder.cardView.setOnClickListener(v -> showStudentDialog(stdItem));

            studentViewHolder.cleanBtn.setOnClickListener(v -> {
                if (SchoolApp.getInstance().isRapidClick()) return;
                new AlertDialog.Builder(HMBookKindergartenListActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("確認清除？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes by the row's id key, which only rows taken from the
                                // reply carry; a row without it gives 0.
                                String stdStr = String.valueOf(stdItem.optInt("id"));
                                deleteRecords(stdStr);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null).show();
            });
        }

        @Override
        public int getItemCount() {
            return stdList.size();
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView picView;
            AlleTextView noText;

            AlleTextView nameText;
            AlleTextView contentText;
            AlleTextView cleanBtn;
            AlleTextView hasDataText;
            AlleTextView dividerText;

            StudentViewHolder(View itemView) {
                super(itemView);

                cardView = (CardView) itemView.findViewById(R.id.cardview);
                picView = (ImageView) itemView.findViewById(R.id.picView);
                noText = (AlleTextView) itemView.findViewById(R.id.noText);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                contentText = (AlleTextView) itemView.findViewById(R.id.contentText);
                cleanBtn = (AlleTextView) itemView.findViewById(R.id.cleanBtn);
                hasDataText = (AlleTextView) itemView.findViewById(R.id.hasDataText);
                dividerText = (AlleTextView) itemView.findViewById(R.id.dividerText);
            }
        }
    }

    /**
     * Binds optionList entries to three kinds of row: date and money options use a single
     * checkbox, and any other type shows a title with one checkbox per choice in a flexbox. Clicks
     * edit the JSON in optionList directly, and saveRecords later sends that JSON.
     */
    class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        final Context context;

        public OptionAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_hmbook_kindergarten_alert_list_item, parent, false);
            return new OptionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final JSONObject item = optionList.get(position);
            OptionViewHolder optionViewHolder = (OptionViewHolder) holder;

            String optionType = item.optString("option_type");
            String optionName = item.optString("option_name");

            if (optionType.equals("date")) {
                optionViewHolder.checkBox.setVisibility(View.VISIBLE);
                optionViewHolder.titleText.setVisibility(View.GONE);
                optionViewHolder.flexboxLayout.setVisibility(View.GONE);
                final boolean checked = item.optBoolean("checked");
                final String date = item.optString("date");

                String optionStr = String.format("%s，請於%s前繳回", optionName, DateUtil.formatDate(date, false, "7"));
                // checked is captured at bind time; each click handler toggles from that snapshot
                // and then rebinds the row, so the next click sees the new state.
                optionViewHolder.checkBox.setChecked(checked);
                optionViewHolder.checkBox.setText(optionStr);
                optionViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ticking an unticked date option does not tick it yet: the box is set
                        // back to unticked and a date picker opens. onDatePicked ticks it once a
                        // date is chosen, so closing the picker leaves the option unticked.
                        if (!checked) {
                            ((CheckBox) v).setChecked(false);
                            // An empty stored date leaves calendar at its last value, so the
                            // picker starts from the previous pick, or from the time the activity
                            // was created.
                            if (!date.isEmpty()) {
                                try {
                                    calendar.setTime(dateFormat.parse(date));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            datePicker = new DatePickerDialog(context, (dateView, year, month, day) ->
                                    onDatePicked(item, checked, position, dateView, year, month, day),
                                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                            datePicker.show();
                        } else {
                            // Unticking only flips checked and keeps the stored date.
                            try {
                                item.put("checked", !checked);
                                optionAdapter.notifyItemChanged(position);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } else if (optionType.equals("money")) {
                optionViewHolder.checkBox.setVisibility(View.VISIBLE);
                optionViewHolder.titleText.setVisibility(View.GONE);
                optionViewHolder.flexboxLayout.setVisibility(View.GONE);
                final boolean checked = item.optBoolean("checked");
                final int temperature = item.optInt("money");

                String optionStr = String.format("%s，找回%d元", optionName, temperature);
                optionViewHolder.checkBox.setChecked(checked);
                optionViewHolder.checkBox.setText(optionStr);
                // Money options hand the click to TemperatureClickListener, which asks for an
                // amount before ticking.
                optionViewHolder.checkBox.setOnClickListener(new TemperatureClickListener(this, checked, temperature, item, position));

            } else {
                // Any type other than date or money is drawn as a group of choices.
                optionViewHolder.checkBox.setVisibility(View.GONE);
                optionViewHolder.titleText.setVisibility(View.VISIBLE);
                optionViewHolder.flexboxLayout.setVisibility(View.VISIBLE);
                final JSONArray array = item.optJSONArray("options");
                optionViewHolder.titleText.setText(optionName);
                // Rows are recycled, so the old boxes must be removed; otherwise boxes from an
                // earlier bind would pile up.
                optionViewHolder.flexboxLayout.removeAllViews();

                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            final JSONObject option = array.getJSONObject(i);
                            String name = option.optString("name");
                            final boolean checked = option.optBoolean("checked");

                            CheckBox checkBox = new CheckBox(context);
                            checkBox.setChecked(checked);
                            checkBox.setText(name);
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Flips this choice inside the item's options array, then
                                        // replaces the list entry with a fresh copy of the item
                                        // and rebinds the row.
                                        option.put("checked", !checked);
                                        item.put("options", array);
                                        optionList.remove(position);
                                        optionList.add(position, new JSONObject(item.toString()));
                                        optionAdapter.notifyItemChanged(position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            optionViewHolder.flexboxLayout.addView(checkBox);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return optionList.size();
        }

        /**
         * Builds the eight-digit date text from the picker values, moves calendar to it, stores it
         * on the option and ticks the option. DatePicker months start at 0, so 1 is added; month 2
         * and day 5 become "03" and "05" after zero padding.
         */
        private void onDatePicked(JSONObject item, boolean checked, int position, DatePicker view, int year, int month, int day) {
            String yearStr = String.valueOf(year);
            String monthStr = String.valueOf(month + 1);
            String dayStr = String.valueOf(day);

            String tempDate = yearStr;
            // month < 9 is the same test as month + 1 < 10, so only one-digit months get a leading
            // zero.
            if (month < 9) {
                monthStr = "0" + monthStr;
            }
            tempDate += monthStr;

            if (day < 10) {
                dayStr = "0" + dayStr;
            }
            tempDate += dayStr;

            try {
                Date tempDate2 = dateFormat.parse(tempDate);
                calendar.setTime(tempDate2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                item.put("date", tempDate);
                // checked is the unticked value captured at bind time, so this sets checked to
                // true.
                item.put("checked", !checked);
                optionAdapter.notifyItemChanged(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            AlleTextView titleText;
            CheckBox checkBox;
            FlexboxLayout flexboxLayout;

            OptionViewHolder(View itemView) {
                super(itemView);

                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
                flexboxLayout = (FlexboxLayout) itemView.findViewById(R.id.flexbox_layout);
            }
        }
    }
}
