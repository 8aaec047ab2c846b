/*
 * Exercises the repair form as two homepage routes open it: the hot-key row and the apps grid. The
 * repair type is chosen from a server-supplied dialog, and the fields are filled directly on their
 * EditTexts. After 送出, the test checks the insert request body under "para" and that the screen
 * closes. A third test walks the form's validation one field at a time and confirms that no insert
 * is ever sent. Insert requests are counted from the shared server log, because earlier tests in
 * the class also send them.
 */
package app.maintain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.tap;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The repair form as the homepage's "設備報修" hot key and apps grid open it: types from the server, sent by the top bar. */
@RunWith(RobolectricTestRunner.class)
public class MaintainAddFragmentTest {
    /**
     * One path serves both purposes: reading the last insert and counting how many were sent.
     */
    static final String INSERT = "web-maintain/service/oauth_data/maintain/insert";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json", "maintain.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Sets the text directly with no key events, so the form only sees the value when it reads the
     * field on submit.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Taps the label that opens the type chooser, then clicks the item at index in the newest
     * alert dialog. In these tests index 0 leads to 水電 with lib_id L01, and index 1 leads to 資訊設備
     * with lib_id L02.
     */
    private static void pickType(Activity screen, int index) {
        tap(screen, "請選擇報修類別");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /**
     * Counts every insert the shared server has logged since the class started, so callers compare
     * a before and after value rather than an absolute number.
     */
    private static long sent() {
        return server.requests().stream().filter(r -> r.path.equals(INSERT)).count();
    }

    @Test
    public void theHotKeyOpensTheFormWhichSendsTheRepair() throws Exception {
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        tap(home, "應用");
        AppRun.settle();
        tap(home, "首頁");
        AppRun.settle();
        // The tap is limited to hotKeyLayout, so an entry with the same label in another part of
        // the homepage is not the one tapped.
        tap(home.findViewById(R.id.hotKeyLayout), "設備報修");
        // nextScreen builds the activity that the homepage started, so the form can be driven as a
        // live screen.
        Activity screen = AppRun.nextScreen(home);

        assertEquals(MaintainActivity.class, screen.getClass());
        // Index 1 is chosen here. The screen then shows 資訊設備, and the request carries lib_id L02.
        pickType(screen, 1);
        assertTrue(AppRun.texts(screen).contains("資訊設備"));
        type(screen, R.id.maintain_reason, "投影機不亮");
        type(screen, R.id.maintain_num, "2");
        type(screen, R.id.maintain_place, "301教室");
        type(screen, R.id.maintain_email, "wang@school.tw");
        tap(screen, "送出");
        AppRun.settle();

        // The form's values travel inside the "para" object of the request parameters, and the
        // request is sent with the login's bearer token.
        SchoolServer.Request request = server.last(INSERT);
        JSONObject para = request.params.getJSONObject("para");
        assertEquals("Bearer token-1", request.authorization);
        assertEquals("L02", para.getString("lib_id"));
        assertEquals("投影機不亮", para.getString("damage"));
        assertEquals("2", para.getString("damage_count"));
        assertEquals("301教室", para.getString("damage_place"));
        // damage_unit, send_mail and send_msg_urgent are never typed by the test, so their values
        // come from the form itself.
        assertEquals("件", para.getString("damage_unit"));
        assertEquals("wang@school.tw", para.getString("ap_mail"));
        assertEquals("1", para.getString("send_mail"));
        assertEquals("1", para.getString("send_msg_urgent"));
        // The screen finishes only after a send, which the validation test below relies on when it
        // checks that the screen stays open.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAppsGridOpensTheFormWhichSendsTheRepair() throws Exception {
        // fromAppsGrid returns the intent the apps grid would use for 設備報修, and that intent is
        // then used to build the form directly.
        Intent open = AppRun.fromAppsGrid("設備報修");
        Activity screen = Robolectric.buildActivity(MaintainActivity.class, open).setup().get();
        AppRun.settle();

        // Index 0 is chosen here, so the sent lib_id is L01 and not the L02 from the hot-key test.
        pickType(screen, 0);
        assertTrue(AppRun.texts(screen).contains("水電"));
        type(screen, R.id.maintain_reason, "電燈閃爍");
        type(screen, R.id.maintain_num, "1");
        type(screen, R.id.maintain_place, "302教室");
        tap(screen, "送出");
        AppRun.settle();

        JSONObject para = server.last(INSERT).params.getJSONObject("para");
        assertEquals("L01", para.getString("lib_id"));
        assertEquals("電燈閃爍", para.getString("damage"));
        assertEquals("302教室", para.getString("damage_place"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachMissingFieldShowsItsMessageAndSendsNothing() throws Exception {
        // The explicit "model" extra of "add" stands in for the extras a homepage route would
        // supply.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaintainActivity.class).putExtra("model", "add");
        Activity screen = Robolectric.buildActivity(MaintainActivity.class, intent).setup().get();
        AppRun.settle();
        long before = sent();
        // Each row pairs the field to fill before tapping 送出 with the message expected after the
        // tap. The first row fills nothing. Fills accumulate, so each tap reports the next field
        // still missing, in the order type, item, count and place.
        String[][] steps = {
                {"", "請選擇報修類別"},
                {"type", "請輸入損壞項目"},
                {"item", "請輸入數量"},
                {"count", "請輸入地點"},
        };
        // The quantity starts at "0" rather than empty. The third tap still shows 請輸入數量, which
        // shows that zero counts as missing until the count step replaces it with 1.
        type(screen, R.id.maintain_num, "0");
        for (String[] step : steps) {
            switch (step[0]) {
                case "type": pickType(screen, 0); break;
                case "item": type(screen, R.id.maintain_reason, "電燈閃爍"); break;
                case "count": type(screen, R.id.maintain_num, "1"); break;
            }
            tap(screen, "送出");
            AppRun.settle();
            assertEquals(step[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // A failed validation leaves the screen open.
            assertFalse(screen.isFinishing());
        }
        // The place is never filled, so none of the four taps may add an insert to the shared log.
        assertEquals(before, sent());
    }
}
