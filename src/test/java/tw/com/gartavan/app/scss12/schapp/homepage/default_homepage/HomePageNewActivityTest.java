/*
 * Robolectric tests of HomePageNewActivity run against a local SchoolServer. The server is started
 * once for the class with start.json and homepage.json, and every test shares it. Before each
 * test, AppRun.freshProcess and AppRun.loginAsTeacher run. The test then opens the homepage,
 * either built directly or reached through MainActivity, acts on it, and checks the shown texts
 * and the parameters the activity sent, which sent() reads back. Tests that change the server's
 * replies depend on restoreData reloading homepage.json afterwards, so the order JUnit runs them
 * in does not matter.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.tap;
import static testsupport.AppRun.texts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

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
import org.robolectric.shadows.ShadowDialog;

import androidx.recyclerview.widget.RecyclerView;

import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The default homepage, opened after a kept login as MainActivity opens it, against the stand-in
 * answering the homepage's calls from stubs/data/homepage.json.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageNewActivityTest {
    /**
     * Replies changed through answer() or load() stay in force for later tests until homepage.json
     * is loaded again.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /** A test that gave the stand-in other replies leaves homepage.json's for the next. */
    @After
    public void restoreData() throws Exception {
        server.load(java.nio.file.Paths.get("stubs/data/homepage.json"));
    }

    /** From the start, with the statistics program granted to the role (stubs/data/statistic.json). */
    private android.app.Activity homeWithStatistics() throws Exception {
        // Loaded before MainActivity is built, because the homepage asks for the role's rights
        // while it starts and must get the statistics replies.
        server.load(java.nio.file.Paths.get("stubs/data/statistic.json"));
        // setup() runs the launcher's create, start and resume, and AppRun.nextScreen returns the
        // activity it moves on to, which is the homepage here.
        return AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private HomePageNewActivity open() throws Exception {
        // The homepage is built directly, skipping MainActivity; settle() runs before the screen
        // is returned so the callers read texts only after the homepage's requests are answered.
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        return home;
    }

    /** Taps an action of the drawer's menu: tabs, programs, then the actions at its end. */
    private static void drawerAction(HomePageNewActivity home, String name) throws Exception {
        RecyclerView menu = home.findViewById(R.id.menuRecyclerView);
        // A RecyclerView only binds the rows near its scroll position, so scrolling to the last
        // item first lets tap() find the actions at the menu's end among the children.
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        AppRun.settle();
        tap(menu, name);
    }

    private static JSONObject sent(String path) throws Exception {
        // Only the latest request for a path is read, so a path called twice reports the second
        // call's "para" object.
        return server.last(path).params.getJSONObject("para");
    }

    @Test
    public void showsTheTeacherAndLoadsTheHomeData() throws Exception {
        HomePageNewActivity home = open();

        // Header: name, role, the position with the class from the role list, then the tabs; the
        // broadcast tab, as the server lists app-annpush, with its unread count.
        assertTrue(texts(home).toString(), texts(home).containsAll(
                java.util.Arrays.asList("王小明", "教師", "導師(301)", "首頁", "應用", "教育放送臺", "3")));
        // Opening the homepage registers the device with the access token of the kept login.
        assertEquals("token-1", sent("scss-server/service/scss/webapi/userdevice/insert").getString("access_token"));
        assertEquals("sch", sent("web-app_program/rest/service/program").getString("role"));
        // The programs the server listed for the role are asked for their rights.
        assertEquals("getByCa", sent("web-app_program/service/oauth_data/app_program_auth/select").getString("method"));
        // The count has to match the number of programs in homepage.json's program list; editing
        // that file changes this number.
        assertEquals(4, sent("web-app_program/service/oauth_data/app_program_auth/select")
                .getJSONArray("special_programs").length());
    }

    @Test
    public void withoutANetworkTheHomeIsNotLeftLoading() throws Exception {
        // Clearing the active network makes the activity see no connection. The loop then fails if
        // any ProgressDialog it opened is still showing, and it passes when none was shown at all.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void switchingRoleOpensTheRoleChange() throws Exception {
        HomePageNewActivity home = open();

        drawerAction(home, "切換身分");
        // The role picker is the latest dialog shown after the drawer action, and tapping the
        // school's name in it chooses that role.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        AppRun.settle();
        tap(dialog.getWindow().getDecorView(), "示範國民中學");

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ChangeRoleActivity.class.getName(), next.getComponent().getClassName());
        // The chosen role's ca_index and school_type travel as extras, with changeRole set to
        // true.
        assertEquals("1", next.getStringExtra("ca_index"));
        assertEquals("J", next.getStringExtra("school_type"));
        assertTrue(next.getBooleanExtra("changeRole", false));
    }

    @Test
    public void logoutDisablesTheTokenDeletesTheDeviceAndClearsTheSession() throws Exception {
        HomePageNewActivity home = open();

        drawerAction(home, "登出");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only the positive button confirms, and the token disabling, the device delete and the
        // cleared session checked below all follow from that click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        JSONObject disable = sent("oauth_data/service/scss-app/app_info_reflash/update");
        assertEquals("disableAccessToken", disable.getString("method"));
        assertEquals("token-1", disable.getString("access_token"));
        assertEquals("A123456789", sent("scss-server/service/scss/webapi/userdevice/delete").getString("idno"));
        // After logout the session holds no user info, so the launcher started next has no kept
        // login to resume.
        assertNull(SessionManager.getInstance(home).loadUserInfo());
        // The app starts again from its launcher.
        assertEquals("tw.com.gartavan.app.scss12.schapp.MainActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoUsableRoleTheReasonsAreShownAndConfirmingLogsOut() throws Exception {
        // A teacher without a position and a parent without a child: the filter keeps neither.
        server.answer("web-app_program/service/oauth_data/app_program_auth/select", "{\"result\":{\"list\":[{"
                + "\"roles\":[{\"role\":\"sch\",\"ca_index\":\"0\",\"posid\":\"\",\"schno\":\"353601\"},"
                + "{\"role\":\"par\",\"ca_index\":\"1\",\"stdid\":\"\",\"schno\":\"353601\"}],"
                + "\"progs\":[]}]}}");
        // The finally block reloads homepage.json even when an assertion fails, before restoreData
        // does the same.
        try {
            open();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

            assertEquals("1.教職員身分尚未設定職務\n2.家長身分尚未綁定學生\n",
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.settle();
            // Confirming the dialog goes through the same token disabling as the drawer's logout.
            assertEquals("disableAccessToken", sent("oauth_data/service/scss-app/app_info_reflash/update").getString("method"));
        } finally {
            server.load(java.nio.file.Paths.get("stubs/data/homepage.json"));
        }
    }

    @Test
    public void theStatisticsTabShowsOnceTheRightsArrive() throws Exception {
        // No unread count comes back, so only the rights' reply can build the tab bar again.
        server.answer("web-annpush/service/oauth_data/subscribe/select", "HTTP 500 {\"message\":\"busy\"}");
        android.app.Activity home = homeWithStatistics();

        java.util.List<String> tabs = texts(home.findViewById(R.id.switchTabLayout));
        assertTrue(tabs.toString(), tabs.contains("統計"));
    }

    @Test
    public void theStatisticsTabAsksForEachGroupAndShowsItsRows() throws Exception {
        android.app.Activity home = homeWithStatistics();

        tap(home, "統計");
        AppRun.settle();

        // The group request must have been made; texts are matched exactly, two spaces included,
        // so a change in the row format breaks this check.
        assertTrue(server.last("web-bigdata/service/oauth_data/bigdata_group/select") != null);
        // Each group's rows (the stand-in answers them by the group asked for) show under the groups.
        assertTrue(texts(home).toString(), texts(home).containsAll(java.util.Arrays.asList(
                "std  學生", "tea  教職員", "學生人數  328", "教師人數  27")));
    }
}
