/*
 * Tests the announcement push list for a teacher given permission "3" on the module through
 * homeroomTeacher. The screen is opened with only prog_name_en. It posts getAnnpushList to
 * hmbook/select with the teacher's teaid and a type of "recv" or "send", depending on the selected
 * tab. The inbox test installs a canned outbox reply, switches tabs, and then checks which screens
 * the rows, the pending-approval banner and the add button start. The second test changes the
 * current user so the list request fails, and checks that confirming the alert finishes the
 * activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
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
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;

/** 公告推播 (web-annpush, opened from the apps grid by its model_class): inbox and outbox. */
@RunWith(RobolectricTestRunner.class)
public class AnnpushListActivityTest {
    static SchoolServer server;
    /**
     * Canned outbox reply with one approved item (status 3, with approver and approval time) and
     * one pending item (status 0). Its extra.unapprove_count of 2 drives the banner text, and an
     * approvetime ending in 103000 is what appears as "10:30".
     */
    static final String OUTBOX = "{\"result\":{\"list\":["
            + "{\"id\":41,\"date\":\"20261212\",\"status\":\"3\",\"msglib\":\"02\",\"content\":\"班親會時間調整\","
            + "\"apptime\":\"20261212090000\",\"appname\":\"王小明\",\"approvename\":\"李主任\",\"approvetime\":\"20261212103000\"},"
            + "{\"id\":42,\"date\":\"20261212\",\"status\":\"0\",\"msglib\":\"02\",\"content\":\"戶外教學同意書\","
            + "\"apptime\":\"20261212080000\",\"appname\":\"王小明\"}],\"extra\":{\"unapprove_count\":2}}}";

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("annpush.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        AppRun.homeroomTeacher("web-annpush", "3");
    }

    private static Activity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnnpushListActivity.class);
        intent.putExtra("prog_name_en", "web-annpush");
        Activity screen = Robolectric.buildActivity(AnnpushListActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void inboxAndOutboxOfATeacher() throws Exception {
        Activity screen = open();
        JSONObject sent = server.last("web-clm2/service/oauth_data/hmbook/select").params.getJSONObject("para");
        assertEquals("getAnnpushList", sent.getString("method"));
        // The signed-in teacher's id is sent as teaid; the failing test changes the user's userid
        // so that no list exists for the request.
        assertEquals(1024, sent.getInt("teaid"));
        assertEquals("recv", sent.getString("type"));
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("收件匣(1未讀)", "您有2筆預約待審核",
                "明天校外教學請穿運動服", "教務處 12/14 08:00", "午餐費繳費通知", "總務處 12/14 07:00")));

        // The key pairs the path with a teaid=1024 match, so only this teacher's request gets the
        // outbox. It must be installed before the tab tap, because the tap fires the request.
        server.answer("web-clm2/service/oauth_data/hmbook/select|teaid=1024", OUTBOX);
        AppRun.tap(screen, "寄件匣");
        AppRun.settle();
        assertEquals("send", server.last("web-clm2/service/oauth_data/hmbook/select").params
                .getJSONObject("para").getString("type"));
        shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("班親會時間調整", "李主任 10:30 審核", "戶外教學同意書", "待審核")));
        // Switching tabs replaces the rows instead of appending to them, so an inbox-only title
        // must be gone.
        assertFalse(shown.contains("午餐費繳費通知"));

        AppRun.tap(screen, "班親會時間調整");
        Intent detail = AppRun.nextIntent(screen);
        assertEquals(AnnpushDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is told which item to show by the numeric id from the reply, 41 for
        // the first outbox row.
        assertEquals(41, detail.getIntExtra("id", 0));
        AppRun.tap(screen, "您有2筆預約待審核");
        assertEquals(AnnpushApproveListActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
        AppRun.tap(screen, "新增");
        Intent edit = AppRun.nextIntent(screen);
        assertEquals(AnnpushEditActivity.class.getName(), edit.getComponent().getClassName());
        // The add button starts the editor with isNew set to true.
        assertTrue(edit.getBooleanExtra("isNew", false));
    }

    @Test
    public void aFailedListClosesTheScreen() throws Exception {
        // The stand-in has no list for this teacher: the reply fails.
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentUser(new JSONObject().put("userid", "2048"));
        Activity screen = open();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // later runs posted work after the click, so the finish has taken effect before
        // isFinishing is checked.
        AppRun.later();
        assertTrue(screen.isFinishing());
    }
}
