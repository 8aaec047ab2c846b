/*
 * Tests the Edu-104 job postings: the list reached from the apps grid, a posting's detail screen,
 * and the substitute-lesson history. The list hands the chosen posting to the detail screen, and
 * the history opens either from its tab or at once when the list is started with show_reqmemo. The
 * detail test also follows an attachment through download, toast and viewer intent.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.core.SchoolApp;
import standin.SchoolServer;
import testsupport.AppRun;

/** One Edu-104 posting handed over in SchoolApp, with its attachment. */
@RunWith(RobolectricTestRunner.class)
public class EduHRDetailActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("eduhr.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void theAppsGridListsThePostingsWhichOpenAndTheHistoryOpens() throws Exception {
        // start.json is needed for the apps grid, and eduhr.json is then reloaded on top of it.
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/eduhr.json"));
        Intent open = AppRun.fromAppsGrid("教育人才");
        Activity list = Robolectric.buildActivity(EduHRListActivity.class, open).setup().get();
        AppRun.settle();
        // The list must have queried the postings path before a posting can be tapped.
        assertNotNull(server.last("web-announce/service/oauth_data/temopn/select"));
        AppRun.tap(list, "徵國小代理教師");
        Activity detail = AppRun.nextScreen(list);
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList("教育104", "代理教師", "徵國小代理教師",
                "示範國民小學", "02-1234ext56 人事室 林主任")));
        // The tap is made on the list activity, which stays in place after the detail was opened,
        // and its started intent is read back.
        AppRun.tap(list, "歷史代課");
        assertEquals(EduHRHistoryListActivity.class.getName(), AppRun.nextIntent(list).getComponent().getClassName());

        // A notification of substitute lessons opens them at once.
        list = Robolectric.buildActivity(EduHRListActivity.class, new Intent().putExtra("show_reqmemo", true)).setup().get();
        assertEquals(EduHRHistoryListActivity.class.getName(), AppRun.nextIntent(list).getComponent().getClassName());
    }

    @Test
    public void showsThePostingAndDownloadsItsAttachment() throws Exception {
        // The contact line joins schphone, schextn after "ext", con_croom and con_cpos with
        // spaces. The two dates become one range written with slashes.
        SchoolApp.getInstance().setUserInfo(new JSONObject().put("zx_term", "代理教師").put("opn_title", "徵國小代理教師")
                .put("schname", "示範國民小學").put("schphone", "02-1234").put("schextn", "56").put("con_croom", "人事室")
                .put("con_cpos", "林主任").put("zx_lib", "國小").put("zx_txt", "一般科").put("opn_cntent", "需具合格教師證")
                .put("opn_sdate", "20261201").put("opn_edate", "20261231").put("temopnfiles", "/upload/edu104/job.pdf"));
        Activity screen = Robolectric.buildActivity(EduHRDetailActivity.class).setup().get();
        AppRun.settle();
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("教育104", "代理教師", "徵國小代理教師", "示範國民小學",
                "02-1234ext56 人事室 林主任", "國小", "一般科", "需具合格教師證", "2026/12/01 ~ 2026/12/31", "job.pdf")));

        // The attachment is fetched from the school's server, kept in the downloads and opened.
        AppRun.tap(screen, "job.pdf");
        // The download finishes asynchronously, so the screen is settled up to ten times, stopping
        // as soon as a toast appears. The bound keeps a missing toast from looping forever.
        for (int i = 0; i < 10 && ShadowToast.getLatestToast() == null; i++) AppRun.settle();
        // The file is requested from the stub server. Its recorded path lacks the leading slash of
        // temopnfiles, like the other recorded paths.
        assertNotNull(server.last("upload/edu104/job.pdf"));
        assertEquals("下載完成", ShadowToast.getTextOfLatestToast());
        // After the download, the screen starts a view intent to open the saved file.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
    }
}
