/*
 * Robolectric tests that drive the new leave module from the apps grid to its sign-in log and its
 * leave statistics, against a SchoolServer stub loaded with leave_agent.json. Before each test the
 * process is reset, a teacher logs in and a user record is saved; its user_no becomes the teaid
 * the log sends. Both tests enter through home(), which loads the fixtures and opens the grid
 * entry. Each test then reads the recorded requests back with last() to check what a screen sent
 * and what it showed.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The sign-in log of the new leave module, and its statistics of leave taken. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class NewLeaveAgentRecordsTest {
    /**
     * Started once for the class, so its recorded requests build up across tests; last() returns
     * the latest request on a path.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("leave_agent.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // The saved user_no "88" is what signLogOfTheMonth expects back as the integer teaid.
        SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .saveUser(new JSONObject().put("user_no", "88").put("seyear", "115").put("sesem", "1"));
    }

    /** The module's home as the apps grid's 差勤管理 opens it. */
    static android.app.Activity home(SchoolServer server) throws Exception {
        // Both fixtures are loaded on every call, so the grid entry and the module's replies are
        // there whatever an earlier test did.
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/leave_agent.json"));
        android.content.Intent open = AppRun.fromAppsGrid("差勤管理");
        android.app.Activity home = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        // Fails here, before any tap, if the grid entry opens any screen other than
        // NewLeaveAgentActivity.
        assertEquals(NewLeaveAgentActivity.class, home.getClass());
        return home;
    }

    @Test
    public void signLogOfTheMonth() throws Exception {
        // The apps grid's 差勤管理 opens the module's home, whose rows open the log and statistics.
        android.app.Activity home = home(server);
        // Only the intent is checked and no screen is started, so home stays the current screen
        // for the next tap.
        AppRun.tap(home, "請假統計");
        assertEquals(NewLeaveAgentStatistics.class.getName(), AppRun.nextIntent(home).getComponent().getClassName());
        AppRun.tap(home, "出勤紀錄");
        android.app.Activity screen = AppRun.nextScreen(home);
        assertEquals(NewLeaveAgentSignLog.class, screen.getClass());
        JSONObject sent = server.last("web-leave_agent/service/oauth_data/signlog/select").params.getJSONObject("para");
        assertEquals(88, sent.getInt("teaid"));
        // The default range starts on the first of the current month: today's yyyyMM with "01"
        // appended.
        assertEquals(new SimpleDateFormat("yyyyMM", Locale.TAIWAN).format(Calendar.getInstance().getTime()) + "01",
                sent.getString("start_date"));
        assertEquals("1", sent.getString("angular"));
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("王小明", "16:40", "正常", "異常(遲到)", "已請假")));
        // Only the month/day prefix is checked, so the text after the bracket can vary.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("12/01(")));
        // Picked dates are the range asked for.
        tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentSignLogTest.pickDate(screen, R.id.date_startLinear, 2026, 9, 5);
        // The month argument 9 comes back as month 10 in start_date, because the picker counts
        // months from zero, while end_date stays today.
        sent = server.last("web-leave_agent/service/oauth_data/signlog/select").params.getJSONObject("para");
        assertEquals("20261005", sent.getString("start_date"));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(Calendar.getInstance().getTime()), sent.getString("end_date"));
        screen.findViewById(R.id.applicationLinear).performClick();
        assertEquals(NewLeaveAgentApply2.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
    }

    @Test
    public void statisticsOfLeaveTaken() throws Exception {
        // The home hands the module's dashboard, which gives the period, to the statistics.
        android.app.Activity home = home(server);
        // Settles first so the home's dashboard reply is in, since the statistics take their
        // period from it.
        AppRun.settle();
        AppRun.tap(home, "請假統計");
        android.app.Activity screen = AppRun.nextScreen(home);
        assertEquals(true, server.last("web-leave_agent/service/oauth_data/dashboard/select").params
                .getJSONObject("para").getBoolean("staff_attendance"));
        assertEquals("1", server.last("web-leave_agent/service/oauth_data/statistics/select").params.getJSONObject("para").getString("angular"));
        List<String> shown = texts(screen);
        // 1a-1c rows are left out; the 17 row shows its days left.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("假別統計 (2026/08/01 ~ 2027/07/31)",
                "事假", "1日3時", "7日", "核定天數", "喪假", "0日", "-", "休假", "2日", "12日", "剩餘天數")));
        // Leave rows such as 休假(一) are hidden from the list.
        assertTrue(!shown.contains("休假(一)"));

        AppRun.tap(screen, "喪假");
        android.content.Intent detail = AppRun.nextIntent(screen);
        assertEquals(NewLeaveAgentStatisticsDetail.class.getName(), detail.getComponent().getClassName());
        // "no" carries the code of the tapped leave type, 12 for 喪假.
        assertEquals("12", detail.getStringExtra("no"));
        // The detail shows the limit as the row does.
        assertEquals("-", detail.getStringExtra("limit"));
        // sdate is the period's first day from the header, written without slashes.
        assertEquals("20260801", detail.getStringExtra("sdate"));
        AppRun.tap(screen, "事假");
        // A type with a limit passes that limit as shown on its row.
        assertEquals("7日", AppRun.nextIntent(screen).getStringExtra("limit"));
    }
}
