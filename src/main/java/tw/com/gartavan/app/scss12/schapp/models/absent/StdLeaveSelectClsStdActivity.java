/*
 * Lets the user pick a student and then opens a leave screen for that student. onCreate runs
 * initViews, which reads the session and the stored web-absent mode, binds views and finally posts
 * an option request; onSuccess routes the "getoption" reply to handleConfig. In mode "4" all
 * classes appear as colored tags, and tapping one swaps to that class's student tags; other modes
 * go straight to the session's own class, or show a notice dialog. A keyword search fills a
 * two-column list in place of the class tags. The field studentList is filled by both the class
 * view and the search, and the search adapter always reads the current field.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import data.ClassRepository;
import data.PreferenceHelper;
import app.session.SessionManager;
import data.StudentRepository;

import app.core.TabListener;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.util.DrawableBuilder;

import java.util.ArrayList;
import java.util.List;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;

import app.net.AuthApi;

/**
 * Registered with SchoolApp in onCreate and acts as the listener for API replies and for tab
 * changes from elsewhere in the app.
 */
public class StdLeaveSelectClsStdActivity extends BaseActivity implements ApiCallback, UploadResultHandler, TabListener {
    private SchoolApp schoolApp;
    private UserInfo userInfo;
    private LayoutInflater layoutInflater;

    private RelativeLayout clsLayout;
    private AlleTextView noDataText;
    private TagFlowLayout clsFlowLayout;
    private ScrollView clsScrollView;

    private RelativeLayout stdLayout;
    private AlleTextView stdNoDataText;
    private TagFlowLayout stdFlowLayout;

    private AlleTextView clsNameText;
    private ImageView backBtn;

    private LinearLayout clsTitleLayout;
    private LinearLayout selectLayout;

    private EditText searchText;
    private ImageView searchBtn;
    private RecyclerView searchRecyclerView;

    private List<ClassInfo> classList;
    private List<StudentInfo> studentList;
    private boolean isSearch;
    /**
     * Simple class name used as the log tag, e.g. "a.b.StdLeaveSelectClsStdActivity" becomes
     * "StdLeaveSelectClsStdActivity"; with no dot, lastIndexOf gives -1 and the whole name is
     * kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Replaced by the stored preference in loadWebAbsentSetting before any code compares it, so
     * this initial value is only the field's starting state.
     */
    private String webAbsentMode = "1";
    private ClassInfo ownClass;
    private void setupListeners() {
        // Only shows the class layer; the student layer's visibility is left as it is here.
        backBtn.setOnClickListener(v -> clsLayout.setVisibility(View.VISIBLE));
        clsNameText.setOnClickListener(v -> backBtn.performClick());

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an emptied field switches back to the class tags; typing does not search,
                // which happens only through the IME action or the search button.
                int length = s.length();
                if (length < 1) {
                    clsScrollView.setVisibility(View.VISIBLE);
                    searchRecyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchText.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                searchClasses(searchText.getText().toString());
            }
            // Returning false leaves the key unconsumed, so the editor still applies its default
            // handling after the search runs.
            return false;
        });

        searchBtn.setOnClickListener(v -> searchClasses(searchText.getText().toString()));
    }

    private void setupToolbar() {
        NavigationBarFragment navBar = NavigationBarFragment.newInstance(this);
        navBar.addLeftView(navBar.createImageView(R.drawable.icon_chevron_left, null, null, -1, v -> onBackClicked(v)));
        navBar.setTitle("學生請假");

        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction transaction = fragMgr.beginTransaction();
        // Adds the bar on first creation and replaces an existing one otherwise, so the container
        // never holds two navigation bars.
        if (fragMgr.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
            transaction.commit();
        }
    }

    private void handleConfig(JSONObject extra) {
        extra.optJSONObject("config");
        extra.optJSONObject("rollcallconfig");
        extra.optJSONObject("sysconfig");

        // Depends on webAbsentMode and ownClass already being set, which initViews does before it
        // sends the request. In mode "4" the full class list is shown; otherwise only the
        // session's own class is shown, and only if the session grants class permission.
        if (webAbsentMode.equals("4")) {
            loadClassList();
        } else {
            if (ownClass != null && SessionManager.getInstance(this).hasClassPermission()) {
                // With a single class there is nothing to choose, so the class title row is hidden
                // and the student tags appear at once.
                clsTitleLayout.setVisibility(View.GONE);
                showStudentsOfClass(ownClass);
            } else {
                // Neither the class list nor a student list is loaded on this path; the screen
                // stays empty behind the dialog.
                new AlertDialog.Builder(StdLeaveSelectClsStdActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        }
    }

    private void readSearchFlag() {
        // Chooses the destination in openStudent; it defaults to false, which means the
        // leave-application flow.
        isSearch = getIntent().getBooleanExtra("is_search", false);
    }

    private void applyColorByKey(View view, String colorKey) {
        DrawableBuilder drawableBuilder = DrawableBuilder.getInstance(this).cornerRadiusPx(5).padding(10, 10, 10, 10);

        // Keys "1" to "12" map to six color pairs, and key n shares a pair with n+6, e.g. "8" gets
        // the same colors as "2". Any other key falls back to the first pair. Switching on a
        // String calls hashCode, so colorKey must not be null.
        switch (colorKey) {
            case "1":
            case "7":
                drawableBuilder.colorPairHex("#ea8bb0", "#bb6f8c").applyTo(view);
                break;
            case "2":
            case "8":
                drawableBuilder.colorPairHex("#996be2", "#7a55b4").applyTo(view);
                break;
            case "3":
            case "9":
                drawableBuilder.colorPairHex("#f4923e", "#c37431").applyTo(view);
                break;
            case "4":
            case "10":
                drawableBuilder.colorPairHex("#47baf7", "#3894c5").applyTo(view);
                break;
            case "5":
            case "11":
                drawableBuilder.colorPairHex("#75b951", "#5d9440").applyTo(view);
                break;
            case "6":
            case "12":
                drawableBuilder.colorPairHex("#3f6cc1", "#32569a").applyTo(view);
                break;
            default:
                drawableBuilder.colorPairHex("#ea8bb0", "#bb6f8c").applyTo(view);
                break;
        }
    }
    private void applyStatusColor(View view, String status) {

        DrawableBuilder drawableBuilder = DrawableBuilder.getInstance(this).cornerRadiusPx(5).padding(10, 10, 10, 10);


        // Status "0" and "1" get their own color pairs; every other value gets the default pair,
        // the same as key "1" in applyColorByKey.
        switch (status) {
            case "0":
                drawableBuilder.colorPairHex("#ea8bb0","#FF5252").applyTo(view);
                break;
            case "1":
                drawableBuilder.colorPairHex("#53b0ff", "#5300ff").applyTo(view);
                break;
            default:
                drawableBuilder.colorPairHex("#ea8bb0", "#bb6f8c").applyTo(view);
                break;
        }
    }

    private void openStudent(StudentInfo student) {
        // A search launch opens the student's main screen and expects nothing back. Otherwise the
        // application screen is started for a result, and onActivityResult matches the same
        // request code.
        if (isSearch) {
            Intent intent = new Intent(StdLeaveSelectClsStdActivity.this, AbsentStdMainActivity.class);
            intent.putExtra("stdid", student.getStdId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(StdLeaveSelectClsStdActivity.this, StdLeaveApplyActivity.class);
            intent.putExtra("stdid", student.getStdId());
            startActivityForResult(intent, 23837);
        }
    }

    private void initViews() {
        // ownClass and webAbsentMode must be read before requestOptions, because handleConfig
        // reads both when the reply comes in.
        userInfo = SessionManager.getInstance(this).getUserInfo();
        layoutInflater = LayoutInflater.from(this);
        ownClass=SessionManager.getInstance(this).getOwnClass(this);

        loadWebAbsentSetting();
        readSearchFlag();
        setupToolbar();
        // Must come before applyBackgroundStyles and setupListeners, which both use the bound view
        // fields.
        bindViews();
        applyBackgroundStyles();
        setupListeners();
        // Sent last because it needs userInfo, and its reply touches views that are bound by now.
        requestOptions();
    }

    /**
     * 搜尋學生
     *
     * @param keyWord 關鍵字
     */
    private void searchClasses(String keyWord) {
        // An empty keyword gives an empty list rather than a repository query, so the "no data"
        // text is shown.
        if (keyWord.length() > 0) {
            studentList = StudentRepository.getInstance(this).searchStudents(keyWord);
        } else {
            studentList = new ArrayList<>();
        }


        // A new layout manager and adapter are made on each search; the adapter holds no copy of
        // its own and reads studentList directly.
        GridLayoutManager gl = new GridLayoutManager(StdLeaveSelectClsStdActivity.this, 2);
        searchRecyclerView.setLayoutManager(gl);
        SearchAdapter mAdapter = new SearchAdapter(StdLeaveSelectClsStdActivity.this);
        searchRecyclerView.setAdapter(mAdapter);
        if (studentList.size() > 0) {
            // noDataText is shared with the class tag view, so a search also changes the message
            // that view shows.
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        clsScrollView.setVisibility(View.GONE);
        searchRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * 顯示該班學生
     *
     * @param cls 班級
     */
    private void showStudentsOfClass(ClassInfo cls) {
        clsLayout.setVisibility(View.GONE);
        stdLayout.setVisibility(View.VISIBLE);
        clsNameText.setText(cls.getName());
        applyColorByKey(clsNameText, cls.getColorKey());

        String cls_code = cls.getCode();
        // The class code is split into its first character and the next two, e.g. "305" gives "3"
        // and "05". A code shorter than three characters throws StringIndexOutOfBoundsException.
        studentList = StudentRepository.getInstance(StdLeaveSelectClsStdActivity.this).getStudentsOfClass(cls_code.substring(0, 1), cls_code.substring(1, 3));
        // Replaces studentList, so a search adapter built earlier now counts and binds these
        // students instead.
        stdFlowLayout.setAdapter(new TagAdapter<StudentInfo>(studentList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                StudentInfo studentInfo = getItem(position);
                openStudent(studentInfo);
            }

            @Override
            public View getView(com.zhy.view.flowlayout.FlowLayout parent, int position, StudentInfo studentInfo) {
                View view = layoutInflater.inflate(R.layout.models_absent_tea_select_cls_item, parent, false);
                LinearLayout ly = (LinearLayout) view.findViewById(R.id.layout);
                AlleTextView title = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                title.setText(String.format("%s %s", studentInfo.getSeatNo(), studentInfo.getName()));
                applyStatusColor(ly, studentInfo.getStatus());
                return view;
            }
        });

        if (studentList.size() > 0) {
            stdNoDataText.setVisibility(View.GONE);
        } else {
            stdNoDataText.setVisibility(View.VISIBLE);
        }
    }

    private void onBackClicked(View v) {
        handleBack();
    }

    /**
     * 讀取 web-absent 設定值
     */
    private void loadWebAbsentSetting() {
        webAbsentMode = PreferenceHelper.getInstance(this).getString("web-absent");
    }

    private void applyBackgroundStyles() {
        DrawableBuilder.getInstance(this)
                .cornerRadiusPx(5)
                .strokeHex(1, "#AAAAAA")
                .padding(10, 10, 10, 10)
                .applyTo(searchText);

        DrawableBuilder.getInstance(this)
                .colorPairHex("#ea8bb0", "#bb6f8c")
                .cornerRadiusPx(5)
                .padding(10, 10, 10, 10)
                .applyTo(clsNameText);
    }

    private void loadClassList() {
        final List<ClassInfo> clss = ClassRepository.getInstance(this).getClasses();
        classList = new ArrayList<>();

        // Copies the repository result into a new list that the tag adapter and onSelected both
        // read by position.
        classList.addAll(clss);
        // Only hides the message; an empty list leaves noDataText in whatever state the layout or
        // an earlier search left it.
        if (classList.size() > 0) {
            noDataText.setVisibility(View.GONE);
        }
        clsFlowLayout.setAdapter(new TagAdapter<ClassInfo>(classList) {
            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                ClassInfo clsInfo = classList.get(position);
                showStudentsOfClass(clsInfo);
            }

            @Override
            public View getView(com.zhy.view.flowlayout.FlowLayout parent, int position, ClassInfo clsInfo) {
                View view = layoutInflater.inflate(R.layout.models_absent_tea_select_cls_item, parent, false);
                LinearLayout ly = (LinearLayout) view.findViewById(R.id.layout);
                AlleTextView title = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);
                title.setText(clsInfo.getName());
                applyColorByKey(ly, clsInfo.getColorKey());
                return view;
            }
        });
    }

    private void bindViews() {
        selectLayout = findViewById(R.id.selectLayout);
        clsLayout = findViewById(R.id.clsLayout);
        noDataText = findViewById(R.id.nodata);
        clsFlowLayout = findViewById(R.id.clsflowLayout);
        clsScrollView = findViewById(R.id.clsScrollLayout);
        stdLayout = findViewById(R.id.stdLayout);
        stdFlowLayout = findViewById(R.id.stdflowLayout);
        stdNoDataText = findViewById(R.id.stdnodata);

        backBtn = findViewById(R.id.backBtn);
        clsNameText = findViewById(R.id.clsnameText);
        clsTitleLayout = findViewById(R.id.clsTitle);

        searchText = findViewById(R.id.searchText);
        searchRecyclerView = findViewById(R.id.searchRecyclerView);
        searchBtn = findViewById(R.id.searchBtn);
    }

    protected void requestOptions() {
        try {
            JSONObject jsonObj = new JSONObject();
            // Sends the school year and semester from the session user; the reply's extra object
            // is what handleConfig receives.
            jsonObj.put("basyear", "1");
            jsonObj.put("seyear", userInfo.getSchoolYear());
            jsonObj.put("sesem", userInfo.getSemester());
            AuthApi mAuthApi = new AuthApi(this);
            // The "getoption" name is how onSuccess routes the reply to handleConfig.
            mAuthApi.postRequestWithParam("getoption", schoolApp.getTargetUrlBase(), "web-absent/service/oauth_data/selectoption/select", jsonObj, schoolApp.getAuthCode());
        } catch (Exception e) {
            // A failure here is only printed, so handleConfig never runs and no list or dialog
            // appears.
            e.printStackTrace();
        }
    }

    public void handleBack() {
        // Only mode "4" has two layers: Back leaves the student tags for the class tags and closes
        // the screen only from the class layer. Every other mode closes at once.
        if (webAbsentMode.equals("4")) {
            if (stdLayout.getVisibility() == View.VISIBLE) {
                clsLayout.setVisibility(View.VISIBLE);
                stdLayout.setVisibility(View.GONE);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onFail(String s, String statusCode, JSONObject returnObj) {
        Logger.log(tag, "ApiName = " + s + " returnCode = " + statusCode + " para = " + returnObj);

        try {
            String q;
            // Falls back to a local string when the reply has no message. Only the text after the
            // first colon is shown, e.g. "code:text" becomes "text"; with no colon, indexOf gives
            // -1 and the whole message is kept.
            if (returnObj.has("message")) {
                q = returnObj.getString("message");
            } else {
                q = getString(R.string.unkoown_error);
            }
            q = q.substring(q.indexOf(":") + 1);
            new AlertDialog.Builder(StdLeaveSelectClsStdActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(q)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String s, String statusCode, JSONObject extra, JSONArray returnData) {
        Logger.log(tag, "ApiName = " + s + " returnCode = " + statusCode + " para = " + returnData + " extra = " + extra);
        // Only the "getoption" reply is acted on; replies under other names are only logged.
        switch (s) {
            case "getoption":
                handleConfig(extra);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {

    }

    @Override
    public void onTabSelect(int opt) {
        // Tab 0 shows the picker and its class layer; tab 1 hides the picker, and other values
        // change nothing.
        if (opt == 0) {
            selectLayout.setVisibility(View.VISIBLE);
            clsLayout.setVisibility(View.VISIBLE);
        } else if (opt == 1) {
            selectLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 23837) {
            // A successful application also closes this picker and passes RESULT_OK up to whoever
            // started it.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        // schoolApp must be set before initViews, because requestOptions reads its base URL and
        // auth code.
        schoolApp.addActivity(this);
        setContentView(R.layout.models_absent_tea_select_std_list);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press goes through handleBack and is consumed; repeated key events from a
        // held key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject returnObj) {
        Logger.log(tag, "ApiName = " + apiName + " para = " + result);
    }

    public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public SearchAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Counts the activity's current studentList, so the count follows whichever of
            // searchClasses or showStudentsOfClass last assigned it.
            return studentList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            getItemViewType(position);
            StudentInfo studentInfo = studentList.get(position);

            StudentViewHolder h = (StudentViewHolder) holder;
            String status = studentInfo.getStatus();
            // Builds the label from grade, class, seat number and name, e.g. grade 3, class 5,
            // seat 12 gives "3年5班 12號" followed by the name.
            String title = String.format("%s年%s班 %s號 %s",
                    studentInfo.getGrade(), studentInfo.getClassNo(),
                    studentInfo.getSeatNo(), studentInfo.getName());
            h.titleText.setText(title);

            // Only status "1" gets the first fill; every other status, "0" included, gets the
            // second. A null status would throw on equals.
            if (status.equals("1")) {
                DrawableBuilder.getInstance(StdLeaveSelectClsStdActivity.this)
                        .solidColorHex("#53b0ff")
                        .cornerRadiusPx(3)
                        .applyTo(h.layout);
            } else {
                DrawableBuilder.getInstance(StdLeaveSelectClsStdActivity.this)
                        .solidColorHex("#ea8bb0")
                        .cornerRadiusPx(3)
                        .applyTo(h.layout);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_std_leave_std_list_item, parent, false);
            return new SearchAdapter.StudentViewHolder(view);
        }

        class StudentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleText;

            StudentViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, and the student is taken
                        // from studentList at that moment rather than from the bound item.
                        int pos = getAdapterPosition();
                        StudentInfo studentInfo = studentList.get(pos);
                        openStudent(studentInfo);
                    }
                });
            }
        }
    }
}
