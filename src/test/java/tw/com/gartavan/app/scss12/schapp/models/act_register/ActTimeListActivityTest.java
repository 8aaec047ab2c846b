/*
 * Robolectric tests for the activity-course screens, run against a SchoolServer started once per
 * class from two fixture files. Before each test the process state is reset and a teacher signs
 * in. One test goes from the apps grid to the course list, taps a course, and checks both the
 * sessions request and the rows shown. The other opens the session screen directly with a course
 * built in JSON and checks the failure alert.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standin.SchoolServer;
import testsupport.AppRun;

/** The activity courses of act_register (apps grid), and the sessions of one, opened with the course as "data". */
@RunWith(RobolectricTestRunner.class)
public class ActTimeListActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "act_register.json");
    }

    @Before
    public void login() throws Exception {
        // freshProcess runs before loginAsTeacher so that each test signs in on reset state rather
        // than on whatever the previous test left.
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Builds the course JSON the screen reads from its "data" extra. Only clscode varies, so a
     * test can pick a code the server has no sessions for. settle lets the asynchronous reply land
     * before the caller inspects the screen.
     */
    private static Activity open(String clscode) throws Exception {
        JSONObject course = new JSONObject().put("clsname", "桌球社").put("actname", "體育類").put("cls_order", 3)
                .put("clstimes_period", "週三 第7節/週五 第7-8節").put("clscode", clscode);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActTimeListActivity.class);
        intent.putExtra("data", course.toString());
        Activity screen = Robolectric.buildActivity(ActTimeListActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void theAppsGridListsTheCoursesAndARowOpensItsSessions() throws Exception {
        Intent open = AppRun.fromAppsGrid("校園活動");
        Activity courses = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        AppRun.settle();
        assertEquals(ActListActivity.class, courses.getClass());
        assertTrue(texts(courses).toString(), texts(courses).containsAll(Arrays.asList("校園活動", "3 桌球社", "4 合唱團")));

        AppRun.tap(courses, "3 桌球社");
        Activity screen = AppRun.nextScreen(courses);
        assertEquals(ActTimeListActivity.class, screen.getClass());
        // The tapped course's code travels to the sessions request as para.subno, so tapping the
        // "3 桌球社" row must send A07.
        assertEquals("A07", server.last("oauth_data/service/web-stdchk/actlsn/select").params
                .getJSONObject("para").getString("subno"));
        // The period string stored with a "/" separator is shown split onto two lines, and each
        // session row shows its date, time range and number of periods.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("3 桌球社", "體育類",
                "週三 第7節\n週五 第7-8節", "2026/12/16(三)", "14:10~15:00", "節數：1節", "2026/12/18(五)", "節數：2節")));
    }

    @Test
    public void anEmptyReplyIsAnError() throws Exception {
        // A99 relies on the server giving an empty reply for that code, which the screen reports
        // as a failure alert.
        open("A99");
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("課程資料回傳失敗"));
    }
}
