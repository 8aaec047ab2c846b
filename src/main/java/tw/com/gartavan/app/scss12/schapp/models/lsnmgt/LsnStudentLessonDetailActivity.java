/*
 * Shows one student's lessons for a single day, with arrow buttons that step the day back or
 * forward. The launching Intent supplies the lesson JSON ("lsn"), the day ("lsn_date") and the
 * student JSON ("student"). init parses these and fills a header with the photo, class, seat
 * number, name and sex, then calls showDate, which sets the date label and calls fetchLessons.
 * Replies under "newLsnadm" go to showLessons, which refills the shared lessons list and attaches
 * a new LessonAdapter that reads it. Each arrow tap shifts lessonDate and runs showDate again,
 * which sends a new request.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.util.DateUtil;

import app.net.LessonApi;

import app.callback.UploadResultHandler;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.HorizontalLinePic;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 學生單筆課程資料ac
 */
public class LsnStudentLessonDetailActivity extends BaseActivity implements UploadResultHandler,
        ApiCallback4 {

    private SchoolApp session;
    private UserInfo api;
    private final String simpleName = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1);

    private RecyclerView recyclerView;
    private ImageView leftSwitchButton;
    private ImageView rightSwitchButton;
    private AlleTextView dateText;
    private RoundedImageView photo;
    private AlleTextView classText;
    private AlleTextView numberText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    /**
     * 課程資料
     */
    private JSONObject lessonJson;

    /**
     * 課程日期
     */
    private String lessonDate;

    /**
     * 當前學生的json資料
     */
    private JSONObject studentJson;

    private String dateKey;

    /**
     * Shared between the activity and LessonAdapter: showLessons assigns a new list, and the
     * adapter reads this field whenever it counts or binds rows.
     */
    private List<JSONObject> lessons = new ArrayList<>();

    /**
     * Holds the lesson's "chklib" value, which decides which class name bindStudentInfo shows:
     * "10" shows clsname, "20" shows "原" followed by classname, and any other value leaves the
     * class text unset.
     */
    private String libraryCheck;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_lsn_student_lesson_detail);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        session = SchoolApp.getInstance();
        api = SessionManager.getInstance(this).getUserInfo();
        // parseIntent must run before bindStudentInfo and showDate because both read the parsed
        // fields, and bindViews must run before any listener or text is set.
        dateKey = DateUtil.getNowDigits(8);
        parseIntent();
        setTopTitle("學生個人課表");
        bindViews();
        setSwitchListeners();
        bindStudentInfo();
        showDate();
    }

    private void parseIntent() {
        try {
            // The three parses share one try block, so a failure on the lesson JSON also leaves
            // lessonDate, studentJson and libraryCheck unset.
            lessonJson = new JSONObject(getIntent().getStringExtra("lsn"));
            lessonDate = getIntent().getStringExtra("lsn_date");
            studentJson = new JSONObject(getIntent().getStringExtra("student"));
            Logger.log(simpleName, "student = " + studentJson);
            libraryCheck = lessonJson.optString("chklib");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 綁定學生資料
     */
    private void bindStudentInfo() {


        try {
            // Each field falls back to "" (or 0 for stdid) when absent. A seat number of "12"
            // gives "12號", and a missing one gives just "號".
            String name = studentJson.has("name") ? studentJson.getString("name") : "";
            String sex = studentJson.has("sex") ? studentJson.getString("sex") : "";
            String no = String.format("%s號",
                    studentJson.has("seatno") ? studentJson.getString("seatno") : "");
            String cls = studentJson.has("clsname") ? studentJson.getString("clsname") : "";
            int stdId = studentJson.has("stdid") ? studentJson.getInt("stdid") : 0;
            // Only sex "1" maps to "(男)"; every other value, including an empty one, maps to
            // "(女)".
            String _sex = sex.equals("1") ? "(男)" : "(女)";
            String orgclsname = String.format("原%s", studentJson.has("classname") ? studentJson
                    .getString("classname") : "");
            // Loads the photo by school number and student id, which is 0 when "stdid" is missing.
            AvatarLoader.showStdPhoto(photo, api.getSchoolNo(), stdId);
            if (libraryCheck.equals("10")) {
                classText.setText(cls);
            } else if (libraryCheck.equals("20")) {
                classText.setText(orgclsname);
            }
            numberText.setText(no);
            nameText.setText(name);
            sexText.setText(_sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showDate() {
        // Sets the header label to the formatted lessonDate first and then requests lessons for
        // that same day, so the label and the request stay in step.
        String dateText = DateUtil.formatDate(lessonDate, false, "7");
        this.dateText.setText(dateText);
        fetchLessons();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        leftSwitchButton = findViewById(R.id.leftSwitchBtn);
        rightSwitchButton = findViewById(R.id.rightSwitchBtn);
        dateText = findViewById(R.id.dateText);
        photo = findViewById(R.id.image);
        classText = findViewById(R.id.clsText);
        numberText = findViewById(R.id.noText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
    }

    private void setSwitchListeners() {
        leftSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves lessonDate one step back and reruns showDate. Rapid taps can leave several
                // requests open, and because each reply builds a fresh adapter, the reply that
                // arrives last sets the list.
                lessonDate = DateUtil.shiftDate(lessonDate, -1);
                showDate();
            }
        });

        rightSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves lessonDate one step forward, with the same label refresh and refetch as
                // the left button.
                lessonDate = DateUtil.shiftDate(lessonDate, 1);
                showDate();
            }
        });
    }


    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String ApiName, JSONObject
            ext) {
        // Logs every reply; only "newLsnadm" is acted on, and exceptions from showLessons are
        // caught and printed.
        Logger.log(simpleName, "成功 = > ApiName =  " + ApiName + " para = " +
                jsonArray);
        try {
            switch (ApiName) {
                case "newLsnadm":
                    showLessons(jsonArray);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String ApiName) {
        // A failure is only logged, so the list keeps the previous day's lessons while the label
        // already shows the new date.
        Logger.log(simpleName, "失敗 = >  " + jsonObject);
    }

    /**
     * Copies each element of the reply into a new list and attaches a new adapter rather than
     * notifying the old one. getJSONObject throws JSONException for a non-object element, and
     * onSuccess catches it.
     */
    private void showLessons(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() < 0) return;
        lessons = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); ++i)
            lessons.add(jsonArray.getJSONObject(i));
        LessonAdapter adapter = new LessonAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 連線取得課程資料
     */
    protected void fetchLessons() {
        // Sets both "start_date" and "end_date" to lessonDate so the request covers one day, with
        // role "std" and the student's idno and classid. getString throws when either key is
        // missing, and then no request is sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("schno", api.getSchoolNo());
            jsonObject.put("role", "std");
            jsonObject.put("seyear", api.getSeYear());
            jsonObject.put("sesem", api.getSeSem());
            jsonObject.put("start_date", lessonDate);
            jsonObject.put("end_date", lessonDate);
            jsonObject.put("idno", studentJson.getString("idno"));
            jsonObject.put("clsno", studentJson.getString("classid"));
            new LessonApi(this).loadLessons(session.getTargetUrlBase(), jsonObject, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 設定上方標題列
     */
    private void setTopTitle(String title) {
        // Adds the title fragment to an empty container and replaces it otherwise, so one title
        // fragment is shown at a time.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentById(R.id.modeltopLayout);

        if (f == null) {
            ft.add(R.id.modeltopLayout, FragmentFactory.createFragment(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, FragmentFactory.createFragment(title, 4));
            ft.commit();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first press of Back, with repeat count 0, by finishing through
        // onTopBarBack; key repeats while Back is held go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onTopBarBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Has no data of its own; it reads the outer lessons field, so its row count follows whatever
     * list that field currently holds.
     */
    class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater layoutInflater;
        private final Context context;

        public LessonAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LessonViewHolder vh = (LessonViewHolder) holder;
            JSONObject jsonObject = lessons.get(position);
            try {
                // When a lesson's own chklib is "20", the lesson line shows the class name instead
                // of the subject name.
                String chklib = jsonObject.has("chklib") ? jsonObject.getString("chklib") : "";

                String lsn_date = jsonObject.has("lsn_date") ? jsonObject.getString("lsn_date") : "";
                String stime = jsonObject.has("stime") ? jsonObject.getString("stime") : "";
                String etime = jsonObject.has("etime") ? jsonObject.getString("etime") : "";
                String time = String.format("%s-%s", DateUtil.formatTime(stime), DateUtil.formatTime(etime));
                String subName = jsonObject.has("subname") ? jsonObject.getString("subname") : "";
                if (chklib.equals("20")) {
                    subName = jsonObject.has("clsname") ? jsonObject.getString("clsname") : "";
                }
                // Joins teacher names with commas, e.g. "A" then "B" gives "A,B". While the result
                // is still empty, an empty name is absorbed, so "", "B" gives "B", but "A", ""
                // gives "A,".
                JSONArray tealist = jsonObject.has("tealist") ? jsonObject.getJSONArray("tealist") : new JSONArray();
                String teaname = "";
                for (int i = 0; i < tealist.length(); i++) {
                    JSONObject _json = tealist.getJSONObject(i);
                    String _teaname = _json.has("teaname") ? _json.getString("teaname") : "";
                    if (teaname.equals("")) teaname = _teaname;
                    else teaname = teaname.concat(",").concat(_teaname);
                }
                String room_desc = jsonObject.has("room_desc") ? jsonObject.getString("room_desc") : "";
                vh.timeText.setText(time);
                vh.lsnText.setText(subName);
                vh.teanameText.setText(teaname);
                vh.roomText.setText(room_desc);
                // Resets the line to the default colour on every bind so a recycled row does not
                // keep a highlight from an earlier lesson.
                vh.horizontalLinePic.setLineColor("#01bbd2");
                // 目前時間落在課程時段內時改變線條顏色
                String current = DateUtil.getNowDigits(12);
                // Concatenation assumes an 8-digit date plus 4-digit times, e.g. "20240301"+"0810"
                // = 202403010810, to compare against 12 now-digits. Empty fields make parseDouble
                // throw NumberFormatException, which is caught below and leaves the default colour.
                String start = lsn_date.concat(stime);
                String end = lsn_date.concat(etime);
                // Both bounds are inclusive, so the highlight applies from the start minute
                // through the end minute. The values are compared as doubles parsed from the digit
                // strings.
                if (Double.parseDouble(current) >= Double.parseDouble(start) && Double.parseDouble(current) <= Double.parseDouble(end)) {
                    vh.horizontalLinePic.setLineColor("#C8376E");
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = layoutInflater.inflate(R.layout.models_lsn_student_lesson_detail_list_item, parent, false);
            return new LessonViewHolder(itemView);
        }

        /**
         * Caches the row's views once per inflated item so binding does not repeat the lookups.
         */
        class LessonViewHolder extends RecyclerView.ViewHolder {
            AlleTextView timeText;
            AlleTextView lsnText;
            AlleTextView teanameText;
            AlleTextView roomText;
            HorizontalLinePic horizontalLinePic;

            LessonViewHolder(@NonNull View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                lsnText = itemView.findViewById(R.id.lsnText);
                teanameText = itemView.findViewById(R.id.teanameText);
                roomText = itemView.findViewById(R.id.roomText);
                horizontalLinePic = itemView.findViewById(R.id.horizontalLinePic);
            }
        }

    }

}
