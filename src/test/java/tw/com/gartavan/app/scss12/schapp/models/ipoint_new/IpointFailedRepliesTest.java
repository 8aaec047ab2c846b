/*
 * Robolectric test of failure paths. The server answers only the ipoint/select call, with its
 * entry from the stub file, and fails every other call. The test checks that the home shows the
 * server's own failure message. It also checks that a refused point take-back shows 收回失敗！ while
 * the record screen stays open.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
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

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.SchoolServer;
import testsupport.AppRun;

/** IPoint screens when the server answers only the activity and fails every other call. */
@RunWith(RobolectricTestRunner.class)
public class IpointFailedRepliesTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started with no stub file, so only the answer registered below is served.
        server = AppRun.startServer();
        String key = "web-ipoint/service/oauth_data/ipoint/select";
        // The stub file is keyed by endpoint path, and the ipoint/select entry is served as it
        // stands.
        server.answer(key, new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/ipoint.json")), "UTF-8"))
                .getJSONObject(key).toString());
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void failuresShowTheServersWordsOrTheTakeBackNotice() throws Exception {
        // The home's own calls fail: the server's message is shown.
        IpointMainActivityTest.openMain();
        assertTrue(lastMessage(), lastMessage().contains("given no data for /web-ipoint"));

        // A take-back the server refuses: 收回失敗！, and the record stays open.
        JSONObject record = new JSONObject().put("uuid", "rec-1").put("point", 3).put("point_type_id", "01")
                .put("give_idno", "A123456789").put("give_name", "王小明").put("give_role", "sch").put("date", "202512140930");
        // The activity data marks the user with is_giver true, and the record is expected to offer
        // 收回點數.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IpointRecordDetailActivity.class)
                .putExtra("data", new JSONObject().put("uuid", "act-1").put("is_giver", true).toString())
                .putExtra("object", record.toString());
        Activity detail = Robolectric.buildActivity(IpointRecordDetailActivity.class, intent).setup().get();
        AppRun.tap(detail, "收回點數");
        // The take-back is expected only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("收回失敗！", lastMessage());
        assertFalse(detail.isFinishing());
    }
}
