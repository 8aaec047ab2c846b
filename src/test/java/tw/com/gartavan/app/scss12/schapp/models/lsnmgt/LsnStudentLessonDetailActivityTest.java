/*
 * A Robolectric test that follows the apps grid's lesson timetable from the teacher's lessons for
 * today, through one lesson's students, to one student's lessons for a day. Both screens query one
 * endpoint, LESSONS, and are told apart by para.role: "sch" for the teacher's list and "std" for
 * the student. The class and student repositories are filled between opening the list and tapping
 * a student, because the student screen reads the class name and seat from them. The day buttons
 * are then checked by the dates they send, and a failing reply by the message it shows.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** A student's lessons of one day, opened with the lesson, its day and the student. */
@RunWith(RobolectricTestRunner.class)
public class LsnStudentLessonDetailActivityTest {
    /**
     * The endpoint for both the teacher's list (role sch) and a student's day (role std).
     */
    static final String LESSONS = "web-lsnmgt/service/oauth_data/lsnadm/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("lessons.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void showsTheDaysLessonsAndMovesByDay() throws Exception {
        // The apps grid's 教學課表: the teacher's lessons of today, a lesson's students, a student.
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/lessons.json"));
        Intent open = AppRun.fromAppsGrid("教學課表");
        android.app.Activity list = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        assertEquals(LsnmgtListNewActivity.class, list.getClass());
        AppRun.settle();
        // The list asks for today in the form DateUtil.getToday(8) returns.
        String today = app.util.DateUtil.getToday(8);
        JSONObject asked = server.last(LESSONS).params.getJSONObject("para");
        assertEquals("sch", asked.getString("role"));
        assertEquals(today, asked.getString("start_date"));
        // The school's classes and students, as the login's sync keeps them.
        data.ClassRepository.getInstance(list).saveAll(new org.json.JSONArray().put(new JSONObject()
                .put("schno", "353601").put("year", "3").put("classno", "01").put("classid", "301").put("classname", "三年一班")));
        data.StudentRepository.getInstance(list).saveAll(new org.json.JSONArray().put(new JSONObject().put("stdid", 9)
                .put("idno", "S200").put("name", "林小華").put("schno", "353601").put("year", "3").put("classno", "01")
                .put("classid", "301").put("seatno", "5").put("sex", "1")));
        // The first tap opens the lesson's students, the second opens the student.
        AppRun.tap(list, "0900-0940 英語 英語A組");
        AppRun.tap(list, "5號 林小華");
        android.app.Activity screen = AppRun.nextScreen(list);
        assertEquals(LsnStudentLessonDetailActivity.class, screen.getClass());

        JSONObject sent = server.last(LESSONS).params.getJSONObject("para");
        assertEquals("std", sent.getString("role"));
        assertEquals("S200", sent.getString("idno"));
        assertEquals("301", sent.getString("clsno"));
        // Start and end are equal: the screen asks for exactly one day.
        assertEquals("20261214", sent.getString("start_date"));
        assertEquals("20261214", sent.getString("end_date"));
        List<String> shown = texts(screen);
        // A lesson of a group (chklib 20) shows the student's own class and the group's name.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("學生個人課表", "原三年一班", "5號", "林小華", "(男)",
                "115/12/14", "08:10-08:50", "國語", "王老師,李老師", "301教室", "09:00-09:40", "英語A組", "語言教室")));

        // Moves one day forward; start_date advances by one.
        screen.findViewById(R.id.rightSwitchBtn).performClick();
        AppRun.settle();
        assertEquals("20261215", server.last(LESSONS).params.getJSONObject("para").getString("start_date"));
        assertTrue(texts(screen).contains("115/12/15"));
        screen.findViewById(R.id.leftSwitchBtn).performClick();
        AppRun.settle();
        screen.findViewById(R.id.leftSwitchBtn).performClick();
        AppRun.settle();
        // One day forward and two back end one day before the first day; end_date is checked
        // because start and end are equal.
        assertEquals("20261213", server.last(LESSONS).params.getJSONObject("para").getString("end_date"));

        // A failed reply shows the server's message, as the module's screens do.
        server.answer(LESSONS + "|role=sch", "HTTP 500 {\"message\":\"E12:課表讀取失敗\"}");
        // A new list built from the same intent fetches again and meets the failure.
        Robolectric.buildActivity(LsnmgtListNewActivity.class, open).setup();
        AppRun.settle();
        assertEquals("課表讀取失敗", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
