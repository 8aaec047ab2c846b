/*
 * Drives the settings list that SettingActivity hosts, opened with the version extras the drawer
 * would pass. tapRow finds a row by its text among the RecyclerView's laid-out children and clicks
 * that row's R.id.layout view. The tall-screen qualifier lets every row be laid out. The
 * cancel-account tests confirm the dialog and check the request order. On success, the delete is
 * followed by a role fetch and a switch to ChangeRoleActivity. On failure, the delete is the only
 * request and a failure dialog shows.
 */
package app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The settings list as the default homepage's drawer opens it (SettingActivity hosting SettingFragment). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: every row of the list shows
public class SettingFragmentTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Only settings.json is loaded, so this class's answers are independent of the other
        // fixture files.
        server = AppRun.startServer("settings.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * versionContent is the text the About row's dialog must show; versionTitle travels with it.
     */
    private SettingActivity open() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("versionTitle", "v1.0").putExtra("versionContent", "新版說明");
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    /**
     * Only children that are currently laid out are searched. A row that did not fit on screen is
     * reported as missing, and the error lists every text on screen.
     */
    static void tapRow(SettingActivity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(name)) {
                // The click goes to the row's inner R.id.layout view, not to the row container.
                row.findViewById(R.id.layout).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + texts(screen));
    }

    @Test
    public void rowsOpenDevicesAnnouncementsAndAbout() throws Exception {
        SettingActivity screen = open();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("裝置管理", "註銷家長帳號", "School+公告", "關於", "登出")));

        tapRow(screen, "裝置管理");
        assertEquals(DeviceManagerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tapRow(screen, "School+公告");
        assertEquals(MaintainAnnounceActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tapRow(screen, "關於");
        // The About row shows versionContent from the opening intent as a dialog message.
        assertEquals("新版說明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cancelAccountDeletesThenSwitchesToTheRemainingTeacherRole() throws Exception {
        SettingActivity screen = open();
        tapRow(screen, "註銷家長帳號");
        // The positive button confirms the cancel; nothing is sent before this click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // nextIntent returns the intent the screen started after the delete and the role fetch
        // completed.
        Intent next = AppRun.nextIntent(screen);
        assertEquals(ChangeRoleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bearer token-1", server.last("oauth_data/service/scss-app/app_register/delete").authorization);
        // After the delete, the roles are fetched again with method getByCa, and the remaining
        // role decides the screen that opens next.
        assertEquals("getByCa", server.last("web-app_program/service/oauth_data/app_program_auth/select")
                .params.getJSONObject("para").getString("method"));
        // The changeRole flag marks the role screen as opened for a switch.
        assertTrue(next.getBooleanExtra("changeRole", false));
    }

    @Test
    public void cancelAccountNotDoneShowsTheFailure() throws Exception {
        // A reply with value 0 makes the delete count as not done. The finally block puts back a
        // value-1 reply, so tests that run later against the shared server get a completed delete.
        server.answer("oauth_data/service/scss-app/app_register/delete", "{\"result\":{\"list\":[{\"value\":0}]}}");
        // The request log index at this point marks where this test's requests begin.
        int before = server.requests().size();
        try {
            SettingActivity screen = open();
            tapRow(screen, "註銷家長帳號");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.settle();

            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("帳號註銷失敗", shadowOf(shown).getMessage().toString());
            // Nothing follows the delete: the roles are not fetched again.
            assertEquals("oauth_data/service/scss-app/app_register/delete", server.requests().get(before).path);
            // The count grows by exactly one, so the delete is the only request this test made
            // after opening the screen.
            assertEquals(before + 1, server.requests().size());
        } finally {
            server.answer("oauth_data/service/scss-app/app_register/delete", "{\"result\":{\"list\":[{\"value\":1}]}}");
        }
    }
}
