/*
 * Tests the older sign-in log, reached from the apps grid's 教師請假 home through its 出勤紀錄 row. It
 * checks the signlog/select parameters for the current month, for the month before and for a
 * picked date range, and that an empty answer clears earlier rows. The user record saved after
 * login supplies teaid and seyear. The application link is checked last. pickDate works a layout's
 * date picker the way a user does.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.view.View;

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

/** The older sign-in log: this month's days, the month before, and the way to a leave application. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class LeaveAgentSignLogTest {
    /**
     * Every check reads the latest request to this path.
     */
    static final String SIGNLOG = "web-leave_agent/service/oauth_data/signlog/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("leave_agent.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        // loginAsTeacher runs first; the user record saved after it supplies the teaid (from
        // user_no "88") and the term.
        AppRun.loginAsTeacher();
        // The teacher number and term of the user record the login keeps.
        SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .saveUser(new JSONObject().put("user_no", "88").put("seyear", "115").put("sesem", "1"));
    }

    @Test
    public void showsTheMonthsSignsAndOpensTheApplication() throws Exception {
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        // leave_agent.json is loaded after start.json, so the module's answers are in place when
        // the grid opens it.
        server.load(java.nio.file.Paths.get("stubs/data/leave_agent.json"));
        // The apps grid's 教師請假 opens the module's home, whose row opens the sign-in log.
        android.content.Intent open = AppRun.fromAppsGrid("教師請假");
        // The class to build comes from the grid's intent, and the test then asserts that it is
        // the module's home.
        android.app.Activity home = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        assertEquals(LeaveAgentActivity.class, home.getClass());
        AppRun.tap(home, "出勤紀錄");
        android.app.Activity screen = AppRun.nextScreen(home);
        assertEquals(LeaveAgentSignLog.class, screen.getClass());
        // Expected dates come from the real clock, formatted as the app sends them.
        Calendar now = Calendar.getInstance();
        String month = new SimpleDateFormat("yyyyMM", Locale.TAIWAN).format(now.getTime());
        JSONObject sent = server.last(SIGNLOG).params.getJSONObject("para");
        // The user_no string "88" goes out as the number 88.
        assertEquals(88, sent.getInt("teaid"));
        // The current month runs from its first day to today.
        assertEquals(month + "01", sent.getString("start_date"));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(now.getTime()), sent.getString("end_date"));
        assertEquals("115", sent.getString("seyear"));
        assertFalse(sent.has("angular"));
        List<String> shown = texts(screen);
        // The heading uses the Minguo year, year − 1911, so 2026 reads 115, followed by the
        // two-digit month.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("導師", "王小明",
                (now.get(Calendar.YEAR) - 1911) + "年" + month.substring(4) + "月",
                "07:45", "12:00", "13:05", "正常", "08:20", "異常(遲到)", "已請假")));
        // In the current month there is no next month to move to, so its button is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.next_monthText).getVisibility());

        screen.findViewById(R.id.last_monthText).performClick();
        AppRun.settle();
        // The calendar moves back one month to match the app's request.
        now.add(Calendar.MONTH, -1);
        sent = server.last(SIGNLOG).params.getJSONObject("para");
        assertEquals(new SimpleDateFormat("yyyyMM", Locale.TAIWAN).format(now.getTime()) + "01", sent.getString("start_date"));
        // The month before ends on its real last day, e.g. 28 for a February that is not in a leap
        // year.
        now.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(now.getTime()), sent.getString("end_date"));
        // Once the screen has moved back a month, the next-month button shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.next_monthText).getVisibility());

        // Picked dates are the range asked for.
        pickDate(screen, R.id.date_startLinear, 2026, 10, 3);
        pickDate(screen, R.id.date_endLinear, 2026, 10, 20);
        sent = server.last(SIGNLOG).params.getJSONObject("para");
        assertEquals("20261103", sent.getString("start_date"));
        assertEquals("20261120", sent.getString("end_date"));
        // The picked end date is displayed as yyyy/MM/dd.
        assertTrue(texts(screen).contains("2026/11/20"));
        // A range with no sign-ins shows none of the earlier ones.
        server.answer(SIGNLOG, "{\"result\": {\"list\": []}}");
        pickDate(screen, R.id.date_endLinear, 2026, 10, 21);
        // A sign time from the earlier answer is gone, so the list was replaced rather than added
        // to.
        assertFalse(texts(screen).toString(), texts(screen).contains("07:45"));
        // Reloading brings back the normal sign-in answers that the override replaced.
        server.load(java.nio.file.Paths.get("stubs/data/leave_agent.json"));

        screen.findViewById(R.id.applicationLinear).performClick();
        // The application link starts LeaveAgentApply.
        assertEquals(LeaveAgentApply.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
    }

    /** A date picked as a user does: the layout's picker, set and confirmed. */
    public static void pickDate(android.app.Activity screen, int layout, int year, int month, int day) throws Exception {
        // Clicking the layout must open a DatePickerDialog, which is then taken as the latest
        // dialog; any other dialog type makes the cast throw.
        screen.findViewById(layout).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // month is 0-based, as in DatePicker.
        picker.updateDate(year, month, day);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the request that the confirmed date triggers finish.
        AppRun.settle();
    }
}
