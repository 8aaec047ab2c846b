/*
 * Checks the event-points screen that sends no request: it shows its title bar and sends nothing
 * to the server. A stats reply passed straight to onSuccess fills the summary, and the back
 * chevron closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The placeholder copy of the event statistics: its bar, and no request. */
@RunWith(RobolectricTestRunner.class)
public class EduPointFakeActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("edu_point.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void opensWithItsBarAndAsksNothing() throws Exception {
        // The server's request count before the screen opens; if it is unchanged afterwards, no
        // call was made.
        int before = server.requests().size();
        Activity screen = Robolectric.buildActivity(EduPointFakeActivity.class).setup().get();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).contains("活動積點統計"));
        assertEquals(before, server.requests().size());
        // A stats reply fills the summary.
        ((EduPointFakeActivity) screen).onSuccess("select_stat", "", new JSONObject().put("member_count", 1200)
                .put("remain_bonus", 30), new JSONArray());
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("1,200人", "30點")));
        // Uses the other test class's helper to find the view showing the left chevron icon, the
        // title bar's back control.
        EduPointStatEventActivityTest.icon(screen.getWindow().getDecorView(), R.drawable.icon_chevron_left).performClick();
        assertTrue(screen.isFinishing());
    }
}
