/*
 * Runs the launch from MainActivity against a SchoolServer loaded from start.json and checks where
 * each kind of start ends. The possible ends are the school picker, the homepage, an update
 * dialog, full-screen announcements, the Wi-Fi settings, or a logout. Each test clears the process
 * first, and tests that need a login call loginAsTeacher themselves. Tests that override a reply
 * with answer rely on restoreData to reload start.json afterwards. Requests are inspected through
 * server.last and server.requests, and later screens are reached with nextScreen or startedUntil.
 */
package tw.com.gartavan.app.scss12.schapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.nextScreen;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.core.SchoolApp;
import app.session.SessionManager;
import data.AnnounceManager;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The start as Android runs it: SchoolApp, then the launcher, against the stand-in of the school's
 * server answering from stubs/data/start.json. Each test prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json");
    }

    @Before
    public void freshProcess() throws Exception {
        AppRun.freshProcess();
    }

    /** A test that gave the stand-in other replies leaves start.json's for the next. */
    @After
    public void restoreData() throws Exception {
        server.load(Paths.get("stubs/data", "start.json"));
    }

    @Test
    public void newUserReachesTheSchoolPicker() throws Exception {
        // No login is stored, so the start is expected to go to the school picker.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity screen = nextScreen(main);

        assertEquals(AccountServerActivity.class, screen.getClass());
        assertTrue(texts(screen).contains("示範國民小學"));
    }

    @Test
    public void savedLoginReachesTheHomepage() throws Exception {
        AppRun.loginAsTeacher();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity screen = nextScreen(main);

        assertEquals(HomePageNewActivity.class, screen.getClass());
        assertTrue(texts(screen).contains("示範國民小學"));
        // The user lookup went out with the saved access token.
        assertEquals("token-1", server.last("oauth_auth/service/token/oauth_userinfo/select")
                .params.getJSONObject("para").getString("access_token"));
    }

    @Test
    public void newerVersionOpensTheUpdateDialogAndTheStoreReturnRestarts() throws Exception {
        // A version title of 99.0.0 in the announce reply is meant to be newer than the running
        // app, so the start stops to offer an update.
        server.answer("web-app_program/rest/service/announce",
                "{\"result\":{\"list\":[],\"extra\":{\"version_info\":{\"title\":\"99.0.0\"}}}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.has_new_ver), shadowOf(dialog).getMessage().toString());
        JSONObject sent = server.last("web-app_program/rest/service/announce").params.getJSONObject("para");
        assertEquals("allann", sent.getString("method"));
        assertEquals(SchoolApp.getInstance().getAppId(), sent.getString("appid"));
        assertEquals(main.getString(R.string.maintain_version_id), sent.getString("version_id"));
        // No screen has started, which shows the start waits at the dialog.
        assertNull(shadowOf(main).getNextStartedActivity()); // the start stops at the dialog

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // The store is opened for a result, so its return comes back to MainActivity through
        // receiveResult.
        Intent store = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());

        // Coming back from the store, even with RESULT_CANCELED, starts MainActivity again.
        shadowOf(main).receiveResult(store, Activity.RESULT_CANCELED, null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void unreadAnnouncementsShowFullScreenFromTheStart() throws Exception {
        AppRun.loginAsTeacher();
        // Reporting id 10 marks that announcement as read before the start. Of the two
        // announcements in the reply, only id 11 should be shown.
        AnnounceManager.getInstance(RuntimeEnvironment.getApplication())
                .report(new JSONArray("[{\"id\":10}]"));
        server.answer("web-app_program/rest/service/announce", "{\"result\":{\"list\":["
                + "{\"id\":10,\"title\":\"已讀公告\",\"content\":\"舊\",\"sdate\":\"2024-04-01\"},"
                + "{\"id\":11,\"title\":\"停電通知\",\"content\":\"明日停電\",\"sdate\":\"2024-05-01\"}],"
                + "\"extra\":{\"version_info\":{\"title\":\"\"}}}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // startedUntil is used because the homepage and the announcement screen both start, and
        // their order is not fixed.
        List<Intent> started = startedUntil(main, HomePageNewActivity.class, FullAnnounceActivity.class);

        Intent announce = started.stream().filter(i -> i.getComponent().getClassName()
                .equals(FullAnnounceActivity.class.getName())).findFirst().get();
        JSONArray shown = new JSONArray(announce.getStringExtra("showData"));
        assertEquals(1, shown.length());
        assertEquals(11, shown.getJSONObject(0).getInt("id"));
        // The default is true, so a missing "blocked" extra also fails the check.
        assertFalse(announce.getBooleanExtra("blocked", true));
        Activity screen = Robolectric.buildActivity(FullAnnounceActivity.class, announce).setup().get();
        assertTrue(texts(screen).contains("停電通知"));
        JSONObject sent = null;
        // Several announce requests can go out during the start. The loop keeps the last one whose
        // para has schno, which is the request made for the signed-in school.
        for (SchoolServer.Request request : server.requests()) {
            JSONObject para = request.params.optJSONObject("para");
            if (request.path.equals("web-app_program/rest/service/announce") && para.has("schno")) sent = para;
        }
        assertEquals("353601", sent.getString("schno"));
        assertEquals("allann", sent.getString("method"));
    }

    @Test
    public void noNetworkSendsToWifiSettingsAndTheReturnRestarts() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The request count taken before the start lets the test show that the start sends
        // nothing.
        int before = server.requests().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_network), shadowOf(dialog).getMessage().toString());
        assertEquals(before, server.requests().size()); // nothing goes out

        // The negative button leads to the Wi-Fi settings, opened for a result.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent wifi = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());

        // Returning from the settings starts MainActivity again, just as returning from the store
        // does.
        shadowOf(main).receiveResult(wifi, Activity.RESULT_CANCELED, null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void failedVersionCheckGoesOnWithTheStart() throws Exception {
        // A reply that is not JSON makes the version check fail. The start should still reach the
        // school picker.
        server.answer("web-app_program/rest/service/announce", "<html>502 Bad Gateway</html>");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(AccountServerActivity.class, nextScreen(main).getClass());
    }

    @Test
    public void savedLoginOnAnUnknownDeviceIsLoggedOut() throws Exception {
        AppRun.loginAsTeacher();
        // An empty device list means this device is not registered. The saved login is then
        // dropped, and loadUserInfo gives null.
        server.answer("scss-server/service/scss/webapi/userdevice/select", "{\"result\":{\"list\":[]}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(AccountServerActivity.class, nextScreen(main).getClass());
        assertNull(SessionManager.getInstance(main).loadUserInfo());
    }

    @Test
    public void userinfoOfAnotherIdentityIsRetriedSixTimesThenLoggedOut() throws Exception {
        AppRun.loginAsTeacher();
        // The user lookup answers with identity "std", while the saved login is "sch", which makes
        // the app retry the lookup.
        server.answer("oauth_auth/service/token/oauth_userinfo/select",
                "{\"result\":{\"list\":[{\"identity\":\"std\",\"name\":\"王小明\"}]}}");
        int before = server.requests().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two settles give the retries about two seconds to run before the count is taken.
        AppRun.settle();
        AppRun.settle();

        // Only requests made after the count `before` are counted, so earlier tests' requests on
        // the shared server do not change the six.
        assertEquals(6, server.requests().subList(before, server.requests().size()).stream()
                .filter(r -> r.path.equals("oauth_auth/service/token/oauth_userinfo/select")).count());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.loading_role_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(AccountServerActivity.class, nextScreen(main).getClass());
        assertNull(SessionManager.getInstance(main).loadUserInfo());
    }

    /** The screens `from` starts, until each of the given ones has started. */
    private static List<Intent> startedUntil(Activity from, Class<?>... screens) throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity returns one intent per call, so each pass drains all new
            // intents into `started`.
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) started.add(next);
            // Counts how many of the asked-for classes appear among the started intents. Order
            // does not matter, and any extra screens are ignored.
            long found = java.util.Arrays.stream(screens).filter(c -> started.stream()
                    .anyMatch(n -> n.getComponent().getClassName().equals(c.getName()))).count();
            if (found == screens.length) return started;
            Thread.sleep(25);
        }
        throw new AssertionError("started only " + started);
    }
}
