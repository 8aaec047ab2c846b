/*
 * Shows one student's absence records for a semester. onCreate shows a loading dialog, and
 * initData then finds the views, reads the semester JSON from the intent extra "data", builds the
 * toolbar and fills the name, seat and class from the repositories according to the user type. It
 * then posts the calc-detail request, choosing the call by user type. The reply returns through
 * onSuccess into filterDataList, which appends the matching records to dataList, binds
 * DetailListAdapter and dismisses the dialog. requestParams is shared state: it is both the filter
 * criteria and the request body.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;
import app.callback.ApiCallback;
import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;
import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;
import app.net.AuthApi;
import app.util.ColorUtil;
import app.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The ApiCallback methods carry the list request results; the UploadResultHandler callbacks here
 * only log or do nothing.
 */
public class AbsentStdDetailActivity extends BaseActivity implements ApiCallback, UploadResultHandler {
    private final String className;
    private UserInfo userInfo;
    private SchoolApp session;
    /**
     * Records kept after filtering; it is only appended to, so each successful response adds to
     * what earlier ones left.
     */
    private final ArrayList<JSONObject> dataList;
    /**
     * Parsed from the intent extra "data" and reused as the request body, so the keys the caller
     * passes in also steer the filtering.
     */
    private JSONObject requestParams;
    private DetailListAdapter adapter;
    private ProgressDialog progressDialog;
    private ListView listView;
    private AlleTextView nameText;
    private AlleTextView classText;
    private AlleTextView numberText;
    private AlleTextView yearText;
    private AlleTextView semesterText;
    private AlleTextView emptyText;
    /**
     * Student id from the intent's "stdid"; it stays 0 until bindSemesterInfo runs, and school
     * users look the student up by it.
     */
    private int stdId;

    public AbsentStdDetailActivity() {
        // Keeps the simple class name as the log tag, e.g. "...absent.AbsentStdDetailActivity"
        // becomes "AbsentStdDetailActivity".
        this.className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
        this.dataList = new ArrayList<>();
        this.stdId = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_std_detail);
        // The adapter and the loading dialog are created before initData because its requests end
        // in callbacks that bind the adapter and dismiss the dialog.
        adapter = new DetailListAdapter(this);
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading));
        initData();
    }

    private void initData() {
        session = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getCurrentUser();
        // Order matters: the views must exist before any text is set, and bindSemesterInfo must
        // fill requestParams and stdId before bindStudentInfo and the requests read them.
        findViews();
        bindSemesterInfo();
        setupToolbar();
        initPlaceholder();
        bindStudentInfo();
        // School users query with the intent's parameters as given; all other user types go
        // through loadStdDetailFromServer, which replaces stdid.
        if (userInfo.getUserType().equals("sch")) {
            loadSmsCalcFromServer();
        } else {
            loadStdDetailFromServer();
        }
    }

    private void onBackNavClick(View v) {
        goBack();
    }

    /**
     * The lookup key depends on user type: stdId for "sch", the user's child id for "par" and the
     * user's own student id for "std". Any other type, or a student not found, leaves the texts
     * untouched, and the class name is set only when the class repository knows the key.
     */
    private void bindStudentInfo() {
        if (userInfo.getUserType().equals("sch")) {
            StudentInfo studentInfo = StudentRepository.getInstance(this).getStudentById(this.stdId);
            if (studentInfo != null) {
                // Seat number with the 號 suffix, e.g. seat 5 shows as "5號".
                String stdNo = String.format("%s號", studentInfo.getSeatNo());
                // The class key is the grade and class number joined as strings, e.g. grade "3"
                // and class "02" give "302".
                ClassInfo clsInfo = ClassRepository
                        .getInstance(this).getClassInfo(studentInfo.getGrade().concat(studentInfo.getClassNo()));
                if (clsInfo != null) {
                    classText.setText(clsInfo.getClassName());
                }
                numberText.setText(stdNo);
                nameText.setText(studentInfo.getName());
            }
        } else if (userInfo.getUserType().equals("par")) {
            StudentInfo studentInfo2 = StudentRepository
                    .getInstance(this).getStudentByIdString(userInfo.getChildId());
            if (studentInfo2 != null) {
                String stdNo2 = String.format("%s號", studentInfo2.getSeatNo());
                ClassInfo clsInfo2 = ClassRepository
                        .getInstance(this).getClassInfo(studentInfo2.getGrade().concat(studentInfo2.getClassNo()));
                if (clsInfo2 != null) {
                    classText.setText(clsInfo2.getClassName());
                }
                numberText.setText(stdNo2);
                nameText.setText(studentInfo2.getName());
            }
        } else if (userInfo.getUserType().equals("std")) {
            StudentInfo studentInfo3 = StudentRepository
                    .getInstance(this).getStudentByIdString(userInfo.getStudentId());
            if (studentInfo3 != null) {
                String stdNo3 = String.format("%s號", studentInfo3.getSeatNo());
                ClassInfo clsInfo3 = ClassRepository
                        .getInstance(this).getClassInfo(studentInfo3.getGrade().concat(studentInfo3.getClassNo()));
                if (clsInfo3 != null) {
                    classText.setText(clsInfo3.getClassName());
                }
                numberText.setText(stdNo3);
                nameText.setText(studentInfo3.getName());
            }
        }
    }

    private void bindSemesterInfo() {
        // Expects a JSON string with seyear, sesem and stdid; missing keys give empty strings or 0
        // through optString and optInt, and a parse error is only printed.
        String response = getIntent().getStringExtra("data");
        try {
            requestParams = new JSONObject(response);
            String seYear = requestParams.optString("seyear");
            String seSem = requestParams.optString("sesem");
            stdId = requestParams.optInt("stdid");
            String studyYear = String.format(" %s 學年度", seYear);
            String semesterTxt = String.format(" 第 %s 學期", seSem);
            yearText.setText(studyYear);
            semesterText.setText(semesterTxt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With isHeader true every record is kept; otherwise a record is kept only when its abslib
     * equals the search key.
     */
    private void filterDataList(JSONArray dataArray) throws JSONException {
        boolean showAll = requestParams.optBoolean("isHeader");
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject jObj = null;
            try {
                jObj = dataArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (showAll) {
                dataList.add(jObj);
            } else {
                // keep only records whose absence type matches the selected one
                String findKey = "";
                // The search key is libno when present, but school users always use "key" instead,
                // which overrides libno.
                if (requestParams.has("libno")) {
                    findKey = requestParams.getString("libno");
                }
                if (userInfo.getUserType().equals("sch")) {
                    findKey = requestParams.optString("key");
                }
                String tempKey = "";
                // E.g. with key "2", a record whose abslib is "2" is kept and one whose abslib is
                // "5" is dropped; a record without abslib is compared as an empty string.
                if (jObj.has("abslib")) {
                    tempKey = jObj.getString("abslib");
                }
                if (findKey.equals(tempKey)) {
                    dataList.add(jObj);
                }
            }
        }
        Logger.log(className, "dataList = " + dataList);
        // The empty-state text is hidden as soon as any record has been kept across the responses
        // so far.
        if (dataList.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
        // The adapter is attached here rather than in onCreate, so the list gets it only with the
        // first successful response.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void findViews() {
        listView = findViewById(R.id.listview);
        nameText = findViewById(R.id.nameText);
        classText = findViewById(R.id.clsText);
        numberText = findViewById(R.id.noText);
        yearText = findViewById(R.id.seyearText);
        semesterText = findViewById(R.id.sesemText);
        emptyText = findViewById(R.id.nodata);
    }

    private void initPlaceholder() {
    }

    private void setupToolbar() {
        NavigationBarFragment nav = NavigationBarFragment.newInstance(this);
        // The back chevron closes the activity through goBack.
        View leftView = nav.createImageView(R.drawable.icon_chevron_left, null, null, -1, e -> {
            onBackNavClick(e);
        });
        nav.addLeftView(leftView);
        nav.setTitle("學生出缺席");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Adds the bar on first creation, or replaces whatever fragment already sits in
        // modeltopLayout.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, nav);
            transaction.commit();
            return;
        }
        transaction.replace(R.id.modeltopLayout, nav);
        transaction.commit();
    }

    public void goBack() {
        finish();
    }

    @Override
    public void onFail(String ApiName, String returnCode, JSONObject para) {
        Logger.log(className, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        progressDialog.dismiss();
    }

    @Override
    public void onSuccess(String ApiName, String returnCode, JSONObject para, JSONArray dataArray) throws JSONException {
        Logger.log(className, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + dataArray + " extra = " + para);
        // Both request tags share one handling path; any other ApiName is only logged.
        switch (ApiName) {
            case "getSemesterStdDetail":
            case "getsmscalc":
                filterDataList(dataArray);
                progressDialog.dismiss();
                return;
            default:
        }
    }

    /**
     * Upload failures are ignored by this screen.
     */
    @Override
    public void onFailure(JSONObject para, String e) {
    }

    @Override
    public void onSuccess(JSONArray dataArray, String ApiName, JSONObject para) {
        Logger.log(className, "ApiName = " + ApiName + " para = " + dataArray);
    }

    /**
     * Sends the detail request for parent or student users and overwrites stdid in requestParams
     * with the child id or the user's own student id; any other type sends 0. A non-numeric id
     * throws, the exception is caught and printed, and no request goes out.
     */
    public void loadStdDetailFromServer() {
        try {
            requestParams.put("method", "getCalcDetail");
            int stdId2 = 0;
            if (userInfo.getUserType().equals("par")) {
                stdId2 = Integer.parseInt(userInfo.getChildId());
            } else if (userInfo.getUserType().equals("std")) {
                stdId2 = Integer.parseInt(userInfo.getStudentId());
            }
            requestParams.put("stdid", stdId2);
            // The ApiName "getSemesterStdDetail" is what onSuccess matches to route the reply into
            // filterDataList.
            new AuthApi(this).postRequestWithParam("getSemesterStdDetail", session.getTargetUrlBase(), "web-absent/service/oauth_data/smscalc/select", requestParams, session.getAuthCode());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * School users keep the intent's stdid and send under the tag "getsmscalc"; the path and
     * method are the same as in loadStdDetailFromServer.
     */
    protected void loadSmsCalcFromServer() {
        try {
            requestParams.put("method", "getCalcDetail");
            new AuthApi(this).postRequestWithParam("getsmscalc", session.getTargetUrlBase(), "web-absent/service/oauth_data/smscalc/select", requestParams, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds rows straight from dataList by position rather than through getItem.
     */
    public class DetailListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public DetailListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return dataList.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            DetailItemHolder holder;
            // View-holder pattern: a new row is inflated and its child views are cached in the
            // tag, while a recycled row reuses the cached holder.
            if (convertView == null) {
                convertView = this.mInflater.inflate(R.layout.models_absent_std_detail_item, parent, false);
                holder = new DetailItemHolder();
                holder.dateText = (AlleTextView) convertView.findViewById(R.id.dateText);
                holder.classText = (AlleTextView) convertView.findViewById(R.id.clsText);
                holder.lessonText = (AlleTextView) convertView.findViewById(R.id.lsnText);
                holder.colorBar = convertView.findViewById(R.id.colorbar);
                convertView.setTag(holder);
            } else {
                holder = (DetailItemHolder) convertView.getTag();
            }
            JSONObject data = dataList.get(position);
            Logger.log(className, "data = " + data);
            try {
                // Each record must carry absdate, abslib_name and lsn_name; if any getter throws,
                // the exception is printed and the row keeps whatever its views already show.
                String dateStr = DateUtil.formatDate(data.getString("absdate"), true, "7");
                String abslib = data.getString("abslib_name");
                String lessonStr = "";
                JSONArray lessonArray = data.getJSONArray("lsn_name");
                // A single lesson is shown as is, and an empty array throws at getString(0). E.g.
                // ["3", "4"] builds "、3" and then "、3、4", and stripping the leading separator
                // leaves "3、4".
                if (lessonArray.length() < 2) {
                    lessonStr = String.format("%s", lessonArray.getString(0));
                } else {
                    // join lesson names with "、", then drop the leading separator
                    for (int j = 0; j < lessonArray.length(); j++) {
                        lessonStr = String.format("%s、%s", lessonStr, lessonArray.getString(j));
                    }
                    if (lessonStr.startsWith("、")) {
                        lessonStr = lessonStr.substring(1);
                    }
                }
                // The bar colour comes from the absence type name through ColorUtil and must be a
                // string Color.parseColor accepts.
                String colorStr = ColorUtil.getTypeColor(abslib);
                holder.dateText.setText(dateStr);
                holder.classText.setText(abslib);
                holder.lessonText.setText(lessonStr);
                holder.colorBar.setBackgroundColor(Color.parseColor(colorStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class DetailItemHolder {
            AlleTextView classText;
            View colorBar;
            AlleTextView dateText;
            AlleTextView lessonText;

            DetailItemHolder() {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) closes the screen through goBack; other
        // keys and repeated back events get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        goBack();
        return true;
    }
}
