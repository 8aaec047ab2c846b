/*
 * Tests HMBookKindergartenListActivity, the 帶回物品 list of class 305. It reads its card from
 * SchoolApp's user info (hm_type, hm_name, libno) and its date and class from the intent extras.
 * It loads the pupils' records, sets and saves one pupil's options through nested dialogs, and
 * deletes another record. The screen ignores taps that come too close together, so the test idles
 * the main looper for a second before each tap that must count. The requests are checked after
 * unwrapping any para object.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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

import java.time.Duration;

import app.core.SchoolApp;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 帶回物品 of class 305, opened as the contact book's card opens it (the card handed over in
 * SchoolApp.setUserInfo): a pupil's options are set in the dialog (an amount through its own
 * dialog, a ticked item) and saved; a pupil's record is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class HMBookKindergartenListActivityTest {
    /**
     * Started once per class from the contact book reply file.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("hmbook.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Saves class 305 with pupils 1001 (小明) and 1002 (小華), which the list shows.
        HMBookGroupListActivityTest.keepClass();
    }

    private static void pause() {
        // Taps closer than the app's rapid-click interval count as one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static JSONObject para(SchoolServer.Request request) throws Exception {
        return request.params.optJSONObject("para") == null ? request.params : request.params.getJSONObject("para");
    }

    @Test
    public void setsAPupilsOptionsAndClearsARecord() throws Exception {
        // The card must be set before the activity is built, since the screen takes its type and
        // libno from user info.
        SchoolApp.getInstance().setUserInfo(new JSONObject().put("hm_type", "bringback").put("hm_name", "帶回物品")
                .put("libno", "09"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HMBookKindergartenListActivity.class)
                .putExtra("nowDate", "20261214").putExtra("classid", "305");
        Activity kids = Robolectric.buildActivity(HMBookKindergartenListActivity.class, intent).setup().get();
        AppRun.settle();
        // The load asks for getKidsReminderList with the card's libno "09".
        JSONObject asked = para(server.last("web-clm2/service/oauth_data/hmrply/select"));
        assertEquals("getKidsReminderList", asked.getString("method"));
        assertEquals("09", asked.getString("libno"));

        pause();
        AppRun.tap(kids, "小華");
        // The pupil's options dialog is the latest alert dialog; this reference is kept while the
        // amount dialog opens over it.
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        AppRun.settle();
        assertTrue(texts(options.getWindow().getDecorView()).toString(),
                texts(options.getWindow().getDecorView()).contains("小華帶回物品"));
        // The amount option asks for the amount in a dialog of its own.
        pause();
        AppRun.tap(options.getWindow().getDecorView(), "餐費，找回0元");
        // The amount option opens its own dialog, which is now the latest one; the options dialog
        // stays open underneath.
        AlertDialog amount = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) amount.findViewById(R.id.tempEdit)).setText("30");
        pause();
        amount.findViewById(R.id.confirmBtn).performClick();
        AppRun.settle();
        // With the amount confirmed, the next tap goes back to the options dialog to tick 水壺.
        AppRun.tap(options.getWindow().getDecorView(), "水壺");
        AppRun.settle();
        pause();
        options.findViewById(R.id.saveBtn).performClick();
        AppRun.settle();

        JSONObject saved = para(server.last("web-clm2/service/oauth_data/hmrply/insert"));
        assertEquals("upsertKidsReminder", saved.getString("method"));
        // stds holds only the tapped pupil, 小華, saved by keepClass as stdid 1002.
        assertEquals(1002, saved.getJSONArray("stds").getJSONObject(0).getInt("stdid"));
        // content[0] is the amount option, now holding 30 and ticked. The first entry of
        // content[1]'s options is the ticked 水壺.
        JSONObject money = saved.getJSONArray("content").getJSONObject(0);
        assertEquals(30, money.getInt("money"));
        assertTrue(money.getBoolean("checked"));
        assertTrue(saved.getJSONArray("content").getJSONObject(1).getJSONArray("options").getJSONObject(0)
                .getBoolean("checked"));

        pause();
        AppRun.tap(kids, "清除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // The delete sends the id of the cleared record from the list reply, as a string in ids.
        assertEquals("55", para(server.last("web-clm2/service/oauth_data/hmrply/delete")).getString("ids"));
    }
}
