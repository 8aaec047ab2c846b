/*
 * Robolectric tests of MaintainAnnounceActivity, built directly against a SchoolServer loaded with
 * settings.json. The first test lists the announcements and opens one into
 * MaintainAnnounceDetailActivity. The second replaces the list reply with an empty one and checks
 * the no-data text, then reloads settings.json whatever the outcome.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The School+ announcements as the settings list opens them, then one announcement's page. */
@RunWith(RobolectricTestRunner.class)
public class MaintainAnnounceActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("settings.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void listOpensTheAnnouncement() throws Exception {
        MaintainAnnounceActivity screen = Robolectric.buildActivity(MaintainAnnounceActivity.class).setup().get();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).contains("系統維護通知"));
        // The announcements are asked for by the logged-in user's school number.
        assertEquals("353601", server.last("web-app_program/rest/service/announce").params.getJSONObject("para").getString("schno"));

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Tapping a row starts the detail screen, which AppRun.nextScreen then builds.
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        Activity detail = AppRun.nextScreen(screen);

        assertEquals(MaintainAnnounceDetailActivity.class, detail.getClass());
        // The detail shows the same title as the list row and adds the announcement's body.
        assertTrue(texts(detail).containsAll(java.util.Arrays.asList("系統維護通知", "12/20 晚間系統維護")));
    }

    @Test
    public void emptyListShowsNoData() throws Exception {
        // An empty list in the reply should leave the list blank and show noDataText.
        server.answer("web-app_program/rest/service/announce", "{\"result\":{\"list\":[]}}");
        try {
            MaintainAnnounceActivity screen = Robolectric.buildActivity(MaintainAnnounceActivity.class).setup().get();
            AppRun.settle();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.noDataText).getVisibility());
        } finally {
            // There is no @After hook here, so this reload is what keeps the empty reply out of
            // later tests.
            server.load(java.nio.file.Paths.get("stubs/data/settings.json"));
        }
    }
}
