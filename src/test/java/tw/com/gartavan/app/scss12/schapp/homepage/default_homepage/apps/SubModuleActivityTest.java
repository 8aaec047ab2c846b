/*
 * Robolectric test of SubModuleActivity, reached from MainActivity through the homepage's apps
 * grid. The SchoolServer is loaded with settings.json and then start.json, so that where both
 * files answer a path, start.json's reply stands. The single test opens both granted modules and
 * checks that an ungranted one is absent. It then fails a link request and confirms that the next
 * tap sends a new request instead of reusing the failed one.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The learning resources: the homepage's apps grid shows 「學習資源」 once the server grants one of
 * its modules (module_custom_entrance, whose model_class is SubModuleActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class SubModuleActivityTest {
    static SchoolServer server;

    /**
     * Later files override earlier ones for the same path, so the load order decides which reply
     * the start gets.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // start.json last: the start's own replies (no announcement, this device) stand.
        server = AppRun.startServer("settings.json", "start.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Clicks a grid item by position; the child must already be laid out.
     */
    private static void click(GridView grid, int position) {
        // Advancing the main looper two seconds before each click keeps consecutive clicks from
        // counting as a rapid repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    @Test
    public void opensTheGrantedResources() throws Exception {
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        AppRun.tap(home, "應用");
        AppRun.settle();
        AppRun.tap(home, "學習資源");
        Activity screen = AppRun.nextScreen(home);

        assertEquals(SubModuleActivity.class, screen.getClass());
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("知識影音", "均一教育平台")));
        // Only granted modules are shown, so a module missing from the grant stays out of the
        // grid.
        assertFalse(texts(screen).contains("PaGamO"));

        // 知識影音 asks the server for its link and opens it.
        GridView grid = screen.findViewById(R.id.gridView);
        // Position 0 is the first granted module, which opens directly after its link request.
        click(grid, 0);
        AppRun.settle();
        assertEquals("knowledge", server.last("web-app_program/service/oauth_data/link/select")
                .params.getJSONObject("para").getString("keyword"));
        Intent video = shadowOf(screen).getNextStartedActivity();
        // The link from the reply is opened as an intent's data URI.
        assertEquals("https://video.example/knowledge", video.getDataString());

        // 均一教育平台 asks first; 「直接前往」 fetches its link.
        click(grid, 1);
        // The second module shows a confirmation first, and only its positive button fetches the
        // link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("junyi", server.last("web-app_program/service/oauth_data/link/select")
                .params.getJSONObject("para").getString("keyword"));

        // After a failed link request a tap asks again.
        server.answer("web-app_program/service/oauth_data/link/select", "HTTP 500 {\"message\":\"E01:連線逾時\"}");
        click(grid, 0);
        AppRun.settle();
        // The shown message is the reply's message with its code prefix dropped: "E01:連線逾時"
        // becomes "連線逾時".
        assertEquals("連線逾時", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Restoring settings.json makes the next link request succeed again.
        server.load(java.nio.file.Paths.get("stubs/data/settings.json"));
        SchoolServer.Request failed = server.last("web-app_program/service/oauth_data/link/select");
        click(grid, 0);
        AppRun.settle();
        // A different request object means the tap went back to the server and did not reuse the
        // failed result.
        assertNotSame(failed, server.last("web-app_program/service/oauth_data/link/select"));
    }
}
