package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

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
import tw.com.gartavan.app.scss12.schapp.MainActivity;

/**
 * The message screen: a tapped notification starts the app with the message id; the homepage
 * reads the message (marking it read) and opens it here, which shows it from the message hub.
 */
@RunWith(RobolectricTestRunner.class)
public class QualaTroDetailActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json", "qualatro.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void notificationOpensTheMessageWithItsFileAndLink() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("badgenumber", 3).commit();
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification", true).putExtra("messageid", "12");
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class, tapped).setup().get());
        Activity screen = AppRun.nextScreen(home);

        assertEquals(QualaTroDetailActivity.class, screen.getClass());
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList(
                "行事曆", "期末考試時程", "1/20起期末考，請提醒學生準備。", "期末考程.pdf", "學校網站")));
        JSONObject sent = server.last("web-msg_hub/service/oauth_data/appmessage/select").params.getJSONObject("para");
        assertEquals(12, sent.getInt("id"));
        assertEquals("sch", sent.getString("revrole"));
        // An unread message takes one off the badge.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(screen).getInt("badgenumber", 0));

        AppRun.tap(screen, "期末考程.pdf");
        assertEquals("http://files.school.example/exam.pdf", shadowOf(screen).getNextStartedActivity().getDataString());
        AppRun.tap(screen, "學校網站");
        assertEquals("http://www.school.example", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMessageTheHubNoLongerHasClosesOnConfirm() throws Exception {
        // A message card opens the screen with the message id only.
        Intent card = new Intent(RuntimeEnvironment.getApplication(), QualaTroDetailActivity.class)
                .putExtra("messageid", "13");
        Activity screen = Robolectric.buildActivity(QualaTroDetailActivity.class, card).setup().get();
        AppRun.settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("無法取得通知資料", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
