/*
 * Runs in one of two ways, chosen in onCreate. With a lesson in the bundle extra it goes straight
 * to that lesson's students; otherwise it asks LessonApi for today's lessons and lists them, each
 * row leading to the same student list. showStudents clears the rows and rebuilds them from the
 * local class and student repositories without any request. Each student row opens
 * LsnStudentLessonDetailActivity with the lesson, its date and the student as JSON text.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.UploadResultHandler;
import app.core.ApiResultHandler;
import app.core.SchoolApp;
import app.net.LessonApi;
import app.session.SessionManager;
import app.util.DateUtil;
import base.ModuleRowsActivity;
import data.ClassRepository;
import data.StudentRepository;
import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

/**
 * The teaching timetable, opened from the homepage's lesson card; a tapped lesson passes the
 * Bundle extra "bundle" holding "object" (the lesson's JSON string) and "fromHome" true. From the
 * apps grid it lists the teacher's lessons of today. A lesson lists the students of its class,
 * and a student opens the student's lessons of that day.
 */
public class LsnmgtListNewActivity extends ModuleRowsActivity implements UploadResultHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRows("教學課表");
        Bundle bundle = getIntent().getBundleExtra("bundle");
        try {
            // The early return skips the lesson request, so a screen opened with a lesson never
            // shows today's list.
            if (bundle != null && bundle.getString("object") != null) {
                showStudents(new JSONObject(bundle.getString("object")));
                return;
            }
            UserInfo user = SessionManager.getInstance(this).getUserInfo();
            // The same day is both start_date and end_date, so only that day's lessons are asked
            // for.
            String today = DateUtil.getToday(8);
            JSONObject para = new JSONObject().put("schno", user.getSchoolNo()).put("role", "sch")
                    .put("seyear", user.getSeYear()).put("sesem", user.getSeSem())
                    .put("start_date", today).put("end_date", today).put("idno", user.getIdno());
            new LessonApi(this).loadLessons(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAuthCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray lessons, String from, JSONObject result) {
        // Rows are appended without clearing first; an empty reply leaves the list empty.
        for (int i = 0; i < lessons.length(); i++) {
            final JSONObject lesson = lessons.optJSONObject(i);
            addRow(String.format("%s-%s %s %s", lesson.optString("stime"), lesson.optString("etime"),
                    lesson.optString("subname"), lesson.optString("clsname")), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped lesson's own clsno and clsname drive the student list.
                    showStudents(lesson);
                }
            });
        }
    }

    @Override
    public void onFailure(JSONObject item, String failFrom) {
        new ApiResultHandler(this).handleError(item);
    }

    /** The students of the lesson's class (clsno, as "301"), each opening the day's lessons. */
    private void showStudents(JSONObject lesson) {
        // Clearing first lets the students replace the lesson rows on the same screen.
        clearRows();
        ClassInfo cls = ClassRepository.getInstance(this).getClassInfo(lesson.optString("clsno"));
        // An unknown class number leaves the list empty, because the rows were already cleared.
        if (cls == null) return;
        for (StudentInfo student : StudentRepository.getInstance(this).getStudents(cls.getYear(),
                cls.getClassCode().substring(cls.getYear().length()))) {
            try {
                JSONObject extra = new JSONObject().put("name", student.getName()).put("sex", student.getSex())
                        .put("seatno", student.getSeatNo()).put("clsname", lesson.optString("clsname", cls.getClassName()))
                        .put("classname", cls.getClassName()).put("classid", cls.getClassId())
                        .put("idno", student.getIdno()).put("stdid", student.getStdId());
                // lsn_date comes from the lesson, so a lesson without one passes an empty date.
                addRow(String.format("%s號 %s", student.getSeatNo(), student.getName()),
                        new Intent(this, LsnStudentLessonDetailActivity.class).putExtra("lsn", lesson.toString())
                                .putExtra("lsn_date", lesson.optString("lsn_date")).putExtra("student", extra.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
