/*
 * Robolectric tests for the homeroom view of parents' contact-book signatures. The screen gets its
 * class from the "duty_clsname" extra, or from the session when opened from the apps grid. It
 * requests hmsign/select (method "list") with a sign_date, and posts hmsign_noti/insert for the
 * day being shown. The date bar's previous and next buttons move that day one step and request the
 * list again.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The homeroom teacher's view of the parents' contact-book signatures, by day. */
@RunWith(RobolectricTestRunner.class)
public class CommSignActivityTest {
    /**
     * Path of the day's signature list; tests answer it to simulate bad or empty days.
     */
    static final String LIST = "web-clm2/service/oauth_data/hmsign/select";
    /**
     * Path of the notify request, whose sign_date must match the day on screen.
     */
    static final String NOTI = "web-clm2/service/oauth_data/hmsign_noti/insert";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("comm_book.json");
    }

    @Before
    public void login() throws Exception {
        server.load(Paths.get("stubs/data/comm_book.json"));
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * optJSONObject returns null rather than throwing when "para" is missing, so a missing object
     * fails at the getString that follows.
     */
    static JSONObject sent(String path) {
        return server.last(path).params.optJSONObject("para");
    }

    /**
     * Uses the device clock, so expected dates match whatever day the tests run. Calendar.add
     * carries over month ends: an offset of 1 on the 31st gives the 1st of the next month. The
     * Locale.TAIWAN formatter gives digits only.
     */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(calendar.getTime());
    }

    private Activity open() throws Exception {
        // The class name passed here is the one the screen must show at the top of the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommSignActivity.class)
                .putExtra("duty_clsname", "三年甲班");
        Activity screen = Robolectric.buildActivity(CommSignActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void opensFromTheAppsGridOnTheSessionsHomeroomClass() throws Exception {
        // The session's pro_classname is the class used when no extra names one, as when coming
        // from the apps grid.
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentUser(new JSONObject().put("pro_classname", "三年甲班"));
        server.load(Paths.get("stubs/data/start.json"));
        server.load(Paths.get("stubs/data/comm_book.json"));
        Intent open = AppRun.fromAppsGrid("家長簽名");
        Activity screen = Robolectric.buildActivity(CommSignActivity.class, open).setup().get();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("三年甲班", "1號 陳大文", "陳媽媽已簽名")));
    }

    @Test
    public void showsTheSignaturesAndNotifiesForTheShownDay() throws Exception {
        Activity screen = open();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList(
                "三年甲班", "1號 陳大文", "陳媽媽已簽名", "12/14 18:30", "2號 林小美", "未簽名")));
        assertEquals("list", sent(LIST).getString("method"));
        assertEquals(day(0), sent(LIST).getString("sign_date"));

        // 通知 on the first day names today, not an empty date.
        screen.findViewById(R.id.cardview_noti).performClick();
        AppRun.settle();
        assertEquals(day(0), sent(NOTI).getString("sign_date"));

        // The next day is asked for and then notified.
        screen.findViewById(R.id.date_bar_next).performClick();
        AppRun.settle();
        assertEquals(day(1), sent(LIST).getString("sign_date"));
        screen.findViewById(R.id.cardview_noti).performClick();
        AppRun.settle();
        assertEquals(day(1), sent(NOTI).getString("sign_date"));
    }

    @Test
    public void aFailedDayKeepsTheListShownAndAnEmptyDayClearsIt() throws Exception {
        Activity screen = open();
        // An unparseable reply for the previous day leaves the earlier rows on screen, and the
        // latest dialog is no longer showing.
        server.answer(LIST, "not a reply");
        screen.findViewById(R.id.date_bar_prev).performClick();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).contains("2號 林小美"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An empty list for the next day removes the old rows instead of keeping them, and again
        // leaves no dialog showing.
        server.answer(LIST, "{\"result\": {\"list\": []}}");
        screen.findViewById(R.id.date_bar_next).performClick();
        AppRun.settle();
        assertFalse(texts(screen).toString(), texts(screen).contains("1號 陳大文"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
