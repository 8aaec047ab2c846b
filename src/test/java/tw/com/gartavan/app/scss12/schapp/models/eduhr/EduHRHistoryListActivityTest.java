/*
 * Checks the substitute-lesson history against the reqmemo path on the stub server. The screen
 * asks for one calendar year at a time, "今年" first and "去年" on tap, and lists the lessons in date
 * order. A reply that cannot be read shows an alert whose button closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;

/** The substitute lessons a teacher took, this year and last year, by date. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EduHRHistoryListActivityTest {
    /**
     * Both tests read this request back or override it, first with an empty list and then with a
     * broken reply.
     */
    static final String MEMO = "web-leave_agent/service/oauth_data/reqmemo/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("eduhr.json");
    }

    @Before
    public void login() throws Exception {
        // Reloading before each test undoes whichever answer the other test set on MEMO.
        server.load(Paths.get("stubs/data/eduhr.json"));
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    private static Activity open() throws Exception {
        Activity screen = Robolectric.buildActivity(EduHRHistoryListActivity.class).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void listsThisYearsLessonsByDateThenLastYears() throws Exception {
        Activity screen = open();
        // The expected range follows the test machine's clock. For a current year Y the screen
        // must send Y plus "0101" and Y plus "1231", covering the whole calendar year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        JSONObject sent = server.last(MEMO).params.getJSONObject("para");
        assertEquals(year + "0101", sent.getString("sdate"));
        assertEquals(year + "1231", sent.getString("edate"));
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("歷史代課", "今年", "去年",
                "示範國民小學", "數學", "三年一班", "第二節", "115/12/08 10:00 學校指派", "原班教室", "09:10-09:50",
                "王老師 115/12/09 09:30完成點名", "國語", "音樂教室", "08:10-08:50", "李老師 115/12/10 08:30完成點名")));
        // Comparing positions in the text list checks the rows' order, not merely that both are
        // present.
        assertTrue(shown.indexOf("數學") < shown.indexOf("國語"));

        // The empty reply is set before tapping "去年", so last year's query returns no lessons.
        server.answer(MEMO, "{\"result\": {\"list\": []}}");
        AppRun.tap(screen, "去年");
        AppRun.settle();
        sent = server.last(MEMO).params.getJSONObject("para");
        assertEquals((year - 1) + "0101", sent.getString("sdate"));
        assertEquals((year - 1) + "1231", sent.getString("edate"));
        assertTrue(texts(screen).toString(), texts(screen).contains("目前沒有資料"));
        // This year's rows must be cleared when the new reply is empty, not kept beneath the empty
        // message.
        assertTrue(!texts(screen).contains("數學"));
    }

    @Test
    public void aFailedReplyTellsAndCloses() throws Exception {
        server.answer(MEMO, "not a reply");
        Activity screen = open();
        // The failure alert's positive button is what closes the screen. isFinishing becomes true
        // only after that click has settled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(screen.isFinishing());
    }
}
