/*
 * Drives the message detail screen under Robolectric against one server that is started once for
 * the whole class. Every test begins from a fresh process and a teacher login. A test reaches the
 * screen in one of two ways: through MainActivity with the notification flag and message id, which
 * passes through the homepage, or by building the detail screen directly with only the id, as a
 * card does. It then checks the texts on screen, the parameters of the last request the server
 * recorded on a path, and the next started activity, dialog or toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.SchoolApp;
import data.PreferenceHelper;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushDetailActivity;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;

/**
 * The message screen: a tapped notification starts the app with the message id; the homepage
 * reads the message (marking it read) and opens it here, which shows it from the message hub.
 */
@RunWith(RobolectricTestRunner.class)
public class QualaTroDetailActivityTest {
    /**
     * Static, so the server started once answers every test in the class, and its recorded
     * requests are read through last().
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Start, homepage and message answers are all needed, because the notification route
        // passes through the start screen and the homepage before reaching the message.
        server = AppRun.startServer("start.json", "homepage.json", "qualatro.json");
    }

    @Before
    public void login() throws Exception {
        // The reset runs before the login, so each test runs with the teacher's session.
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void notificationOpensTheMessageWithItsFileAndLink() throws Exception {
        Activity screen = openFromNotification("12");

        assertEquals(QualaTroDetailActivity.class, screen.getClass());
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList(
                "行事曆", "115/12/01", "期末考試時程", "1/20起期末考，請提醒學生準備。", "期末考程.pdf", "學校網站")));
        // The id goes in as the string extra "12" but must reach the hub as the number 12, with
        // the receiving role "sch".
        JSONObject sent = server.last("web-msg_hub/service/oauth_data/appmessage/select").params.getJSONObject("para");
        assertEquals(12, sent.getInt("id"));
        assertEquals("sch", sent.getString("revrole"));

        // Each tap starts an activity whose data is the attachment or link address.
        // getNextStartedActivity hands out started intents one at a time, so each tap is checked
        // before the next one.
        AppRun.tap(screen, "期末考程.pdf");
        assertEquals("http://files.school.example/exam.pdf", shadowOf(screen).getNextStartedActivity().getDataString());
        AppRun.tap(screen, "學校網站");
        assertEquals("http://www.school.example", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /**
     * Two hops: MainActivity, given notification true and the id, starts the homepage, and the
     * homepage starts the message screen. nextScreen builds each started activity in turn.
     */
    private static Activity openFromNotification(String id) throws Exception {
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification", true).putExtra("messageid", id);
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class, tapped).setup().get());
        return AppRun.nextScreen(home);
    }

    /**
     * Starts the message screen directly with no notification flag, then settles so the hub
     * request is answered before the caller asserts.
     */
    private static Activity openFromCard(String id) throws Exception {
        Intent card = new Intent(RuntimeEnvironment.getApplication(), QualaTroDetailActivity.class)
                .putExtra("messageid", id);
        Activity screen = Robolectric.buildActivity(QualaTroDetailActivity.class, card).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void aWebLoginNotificationAsksAndSendsTheAnswer() throws Exception {
        Activity screen = openFromNotification("14");

        // Message 14 is a web login request: the dialog joins the serial and the question with a
        // line break.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("識別序號：A1B2\n是否授權Web登入？", shadowOf(ask).getMessage().toString());
        // The click's work is posted, so the main looper is idled first; settle then lets the
        // update request finish before its parameters and the toast are read.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AppRun.settle();
        JSONObject sent = server.last("web-app_program/service/oauth_data/qrcode_sso/update").params.getJSONObject("para");
        assertEquals("u-1", sent.getString("uuid"));
        assertEquals("true", sent.getString("accept_login"));
        assertEquals("qrcode", sent.getString("auth_type"));
        assertEquals("授權成功", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen).contains("Web登入授權"));
    }

    @Test
    public void theActionOpensItsModuleOnlyWhenGrantedAndByItselfFromANotification() throws Exception {
        // commit writes at once, so the badge of 3 is in place when the screen reads it; opening
        // unread message 15 brings it to 2.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("badgenumber", 3).commit();
        Activity screen = openFromCard("15");
        // An unread message takes one off the badge.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(screen).getInt("badgenumber", 0));
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("新公告", "校慶活動公告已發布。", "查看公告")));

        // With no web-annpush grant, the action shows a toast and starts nothing.
        AppRun.tap(screen, "查看公告");
        assertEquals("沒有模組權限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Adding a grant row with auth "1" for web-annpush lets the same tap start the
        // announcement screen with the message's int id 77.
        PreferenceHelper.getInstance(screen).insertFromJson(new JSONObject().put("prog_dir", "web-annpush").put("auth", "1"));
        AppRun.tap(screen, "查看公告");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnnpushDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(77, next.getIntExtra("id", 0));

        // From a notification the action runs by itself (the homepage kept web-annpush).
        Activity notified = openFromNotification("15");
        // No tap here: the screen opened from the notification has already started the
        // announcement, using the grant added above.
        next = shadowOf(notified).getNextStartedActivity();
        assertEquals(AnnpushDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void beforeTheStartHasTheLoginTheMessageGoesToTheStart() throws Exception {
        SchoolApp.getInstance().setAuthCode(""); // a new process: the start has not restored the login yet
        // Built directly rather than through MainActivity, so the message screen itself must
        // notice the missing login.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), QualaTroDetailActivity.class)
                .putExtra("notification", true).putExtra("messageid", "12");
        Activity screen = Robolectric.buildActivity(QualaTroDetailActivity.class, tapped).setup().get();

        // The forwarded intent keeps the id as a string along with the notification flag, so
        // MainActivity can take its usual route once the login is restored.
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("12", start.getStringExtra("messageid"));
        assertTrue(start.getBooleanExtra("notification", false));
    }

    @Test
    public void aMessageTheHubNoLongerHasClosesOnConfirm() throws Exception {
        // A message card opens the screen with the message id only.
        Activity screen = openFromCard("13");

        // The hub does not have message 13, so an error dialog shows instead of the message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("無法取得通知資料", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
