/*
 * Covers StdLeaveSelectClsStdActivity in its two modes. Without is_search it lists classes, then
 * the students of the chosen class, and passes the chosen stdid to StdLeaveApplyActivity. With
 * search, reached from AbsentMainActivity's search button, it filters students by name and opens
 * AbsentStdMainActivity with their records. What the list offers depends on the rights given to
 * homeroomTeacher before opening ("4" in the manager test, "3" in the homeroom tests) and on the
 * user's clsno.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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
import tw.com.gartavan.app.scss12.schteaapp.R;

/** Picking a class, then a student, for a leave (AbsentMainActivity's +) or a search (its 🔍). */
@RunWith(RobolectricTestRunner.class)
public class StdLeaveSelectClsStdActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "absent.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * is_search is added only in search mode. Otherwise the intent carries no extra, and the
     * screen runs in its class-then-student mode.
     */
    private Activity open(boolean search) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StdLeaveSelectClsStdActivity.class);
        if (search) intent.putExtra("is_search", true);
        Activity screen = Robolectric.buildActivity(StdLeaveSelectClsStdActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void managerPicksAClassThenAStudentToApplyFor() throws Exception {
        AppRun.homeroomTeacher("web-absent", "4");
        Activity screen = open(false);
        // The class list is requested for school year "114", read from the seyear parameter.
        assertEquals("114", server.last("web-absent/service/oauth_data/selectoption/select").params
                .getJSONObject("para").getString("seyear"));
        assertTrue(texts(screen).containsAll(Arrays.asList("三年一班", "四年二班")));

        AppRun.tap(screen, "四年二班");
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("四年二班", "1 張大同")));
        AppRun.tap(screen, "四年二班");  // the class title goes back to the classes
        AppRun.tap(screen, "三年一班");
        // Student rows read as seat number, then name.
        AppRun.tap(screen, "6 陳小美");
        Intent apply = AppRun.nextIntent(screen);
        assertEquals(StdLeaveApplyActivity.class.getName(), apply.getComponent().getClassName());
        // The apply form gets the stdid (502), not the seat number 6 shown in the row.
        assertEquals(502, apply.getIntExtra("stdid", 0));
    }

    @Test
    public void homeroomTeachersSearchOpensTheStudentsRecords() throws Exception {
        AppRun.homeroomTeacher("web-absent", "3");
        // Reuses AbsentMainActivityTest's route from the apps grid, so the search opens from a
        // real main screen.
        Activity main = AbsentMainActivityTest.fromAppsGrid();
        main.findViewById(R.id.searchBtn).performClick();
        Activity screen = AppRun.nextScreen(main);
        assertTrue(texts(screen).toString(), texts(screen).contains("5 林小華"));
        ((EditText) screen.findViewById(R.id.searchText)).setText("小");
        screen.findViewById(R.id.searchBtn).performClick();
        AppRun.settle();
        // Searching "小" matches both students, shown as class, seat and name.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("3年01班 5號 林小華", "3年01班 6號 陳小美")));
        // A search that finds nobody says so.
        ((EditText) screen.findViewById(R.id.searchText)).setText("無此人");
        screen.findViewById(R.id.searchBtn).performClick();
        assertTrue(texts(screen).toString(), texts(screen).contains("目前沒有資料"));
        ((EditText) screen.findViewById(R.id.searchText)).setText("小");
        screen.findViewById(R.id.searchBtn).performClick();
        AppRun.settle();

        AppRun.tap(screen, "3年01班 6號 陳小美");
        Activity records = AppRun.nextScreen(screen);
        assertEquals(AbsentStdMainActivity.class, records.getClass());
        // The records screen asks stdleave/select for the chosen stdid, 502.
        assertEquals(502, server.last("web-absent/service/oauth_data/stdleave/select").params
                .getJSONObject("para").getInt("stdid"));
        assertTrue(texts(records).toString(), texts(records).containsAll(Arrays.asList("12/10 第1、2節", "病假")));
    }

    @Test
    public void homeroomTeacherGetsOwnClassOthersANotice() throws Exception {
        AppRun.homeroomTeacher("web-absent", "3");
        Activity screen = open(false);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("5 林小華", "6 陳小美")));

        // Setting clsno to "" leaves the user with no homeroom class. The next open then shows the
        // notice dialog instead of a student list.
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentUser(new org.json.JSONObject().put("clsno", ""));
        open(false);
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。"));
    }
}
