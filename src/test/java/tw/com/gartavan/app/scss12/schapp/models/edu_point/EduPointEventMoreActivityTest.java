/*
 * Opens the full list of point events from the self screen's more button and checks the query it
 * sends and the rows it shows. The h1600dp qualifier gives a tall screen, so the RecyclerView has
 * room to lay out every event row and texts can find all four.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** All point events, from 我的揪i點's "more". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EduPointEventMoreActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server starts only once for the class. Because no stubs are reloaded before each
        // test, every test sees the replies as loaded from edu_point.json.
        server = AppRun.startServer("edu_point.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void listsEveryEventWithItsRoles() throws Exception {
        // Reuses the self screen's opener, which builds that activity and lets its requests settle
        // before the button is clicked.
        Activity self = EduPointSelfActivityTest.open();
        self.findViewById(R.id.eventMoreBtn).performClick();
        Activity screen = AppRun.nextScreen(self);
        assertEquals(EduPointEventMoreActivity.class, screen.getClass());
        // server.last checks the latest event query, the one made by the more screen and not any
        // earlier query from the self screen.
        assertEquals("1", server.last("web-edu-point/service/oauth_data/event/select").params.getJSONObject("para").getString("status"));
        List<String> shown = texts(screen);
        // The header count "(4)" matches the four event names listed. An event without an end date
        // shows "無期限" after the start date.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("我的 i 點", "積點活動(4)", "閱讀活動",
                "2026-12-01~無期限", "每日閱讀", "運動打卡", "2026-11-01~2026-12-31", "志工服務", "親子共讀")));
    }
}
