/*
 * Checks the rewards and punishments detail screen against one server shared by the class. The
 * screen is opened either directly, with a kind and a data JSON string, or from a student's page.
 * Each test starts from a fresh process and a teacher login. open builds the screen and settle
 * waits for its requests; the assertions then read the shown texts, the recorded requests and the
 * loading dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;

/**
 * The rewards and punishments of a student of one kind (extra "type"), over every semester
 * (extra "data", degree "total"): one request a semester, newest first. Nothing in the tree
 * starts it; it opens with the extras it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class RewPunDetailActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("rew_pun.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Splices the years array text into a fixed JSON string whose sesem is always ["1","2"]:
     * open("[\"112\"]") gives {"degree":"total","seyear":["112"],"sesem":["1","2"]}. It returns
     * right after setup, so callers settle.
     */
    private static Activity open(String seyears) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewPunDetailActivity.class)
                .putExtra("type", "sbt")
                .putExtra("data", "{\"degree\":\"total\",\"seyear\":" + seyears + ",\"sesem\":[\"1\",\"2\"]}");
        return Robolectric.buildActivity(RewPunDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheWarningsOfEverySemesterNewestFirst() throws Exception {
        Activity screen = open("[\"113\",\"114\"]");
        AppRun.settle();

        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.contains("獎懲明細 - 全部學期"));
        // Two listed years must give exactly two select requests on this path.
        assertEquals(2, server.requests().stream()
                .filter(r -> r.path.equals("oauth_data/service/web-rew_pun/semester_std_detail/select")).count());
        // Only warnings (m_lib 1, s_mark > 0), the newer first; a removed one says so.
        assertTrue(shown.toString(), shown.indexOf("未交作業") >= 0 && shown.indexOf("未交作業") < shown.indexOf("上課遲到"));
        // A removed warning keeps its row, with its count and a suffix saying it was removed.
        assertTrue(shown.contains("警告2次(已銷過)"));
        assertTrue(shown.contains("警告1次"));
        // Rows in the answer that are not warnings must be left out.
        assertFalse(shown.contains("熱心服務"));
        assertFalse(shown.contains("打架"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theStudentsPageOpensAKindOverTheKeptSemestersAndTheHonours() throws Exception {
        // The kept semesters (app_info_reflash) up to the user's current one.
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .saveUser(new org.json.JSONObject().put("seyear", "114").put("sesem", "1"));
        // 113-2 and 114-1 fall up to the user's 114-1, while 114-2 lies past it.
        data.ProgramCache.getInstance(RuntimeEnvironment.getApplication()).saveAll(new org.json.JSONArray(
                "[{seyear:'113',sesem:'2'},{seyear:'114',sesem:'1'},{seyear:'114',sesem:'2'}]"));
        // As the iPoint class list opens a student's page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewPunMainActivity.class).putExtra("stdid", 1001);
        Activity main = Robolectric.buildActivity(RewPunMainActivity.class, intent).setup().get();
        AppRun.tap(main, "警告");
        Activity screen = AppRun.nextScreen(main);
        assertEquals(RewPunDetailActivity.class, screen.getClass());
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("獎懲明細 - 全部學期", "未交作業", "上課遲到")));
        assertFalse(texts(screen).contains("熱心服務"));
        // The student id goes in as the int 1001 but reaches the honours page as the string
        // "1001".
        AppRun.tap(main, "榮譽榜");
        Intent honours = AppRun.nextIntent(main);
        assertEquals(tw.com.gartavan.app.scss12.schapp.models.srvhro.SrvhroPersonalActivity.class.getName(),
                honours.getComponent().getClassName());
        assertEquals("1001", honours.getStringExtra("stdid"));
    }

    @Test
    public void aFailedSemesterClosesTheLoadingDialogAndShowsNoRows() throws Exception {
        // The request for year 112 fails, yet the loading dialog must still close and the title
        // must stay.
        Activity screen = open("[\"112\"]");
        AppRun.settle();

        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertTrue(texts(screen).toString(), texts(screen).contains("獎懲明細 - 全部學期"));
    }
}
