/*
 * Tests the energy dashboard, EmsSchMainActivity, whose behaviour depends on the auth code of the
 * app-ems program record and on the emswidget extra. open writes the program record into
 * PreferenceHelper before building the activity, so the code is already in place when the screen
 * is created. With code "4" and no widget flag, the screen shows the power figures and links to
 * the map and the electricity statistics. Code "3" hands over to the class screen and finishes.
 * The widget flag sends the user to the air list.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.core.SchoolApp;
import app.net.EmsApi;
import data.PreferenceHelper;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** 校園能源管理: opened as the apps grid opens app-ems (prog_name_en), for a program code "4". */
@RunWith(RobolectricTestRunner.class)
public class EmsSchMainActivityTest {
    /**
     * Started once per class, so later tests read the log only past an index recorded at their
     * start.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("ems.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * The stored prog_name_en matches the extra, so the screen finds its own program record and
     * auth code. The record must be written before buildActivity runs.
     */
    static Activity open(String auth, boolean fromWidget) throws Exception {
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).insertFromJson(new JSONObject()
                .put("prog_name_en", "app-ems").put("prog_name", "校園能源管理").put("auth", auth));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmsSchMainActivity.class)
                .putExtra("prog_name_en", "app-ems").putExtra("emswidget", fromWidget);
        Activity screen = Robolectric.buildActivity(EmsSchMainActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void showsThePowerDashboardAndOpensTheMap() throws Exception {
        Activity screen = open("4", false);

        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList(
                "校園能源管理", "123", "45.50", "0.01", "用電接近契約容量")));
        // Two units on in one room count as one room.
        assertEquals("1", ((android.widget.TextView) screen.findViewById(R.id.workingText)).getText().toString());
        // The alarm flag turns the card to its warning style.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.warningCardView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.normalText).getVisibility());
        // The dashboard request carries the logged-in teacher's token as a bearer header.
        assertEquals("Bearer token-1", server.last(EmsApi.DASHBOARD_PATH).authorization);

        screen.findViewById(R.id.mapCardView).performClick();
        Activity map = AppRun.nextScreen(screen);
        assertEquals(EmsMapActivity.class, map.getClass());
        WebView web = map.findViewById(R.id.webViewSub);
        // The map URL is the target URL base plus web-ems/plan.jsp, with the school code as eschno
        // and the same token as sat.
        assertEquals(SchoolApp.getInstance().getTargetUrlBase() + "web-ems/plan.jsp?eschno=E353601&sat=token-1",
                shadowOf(web).getLastLoadedUrl());

        screen.findViewById(R.id.elecStatCardView).performClick();
        Intent stat = AppRun.nextIntent(screen);
        assertEquals(EmsElectronicMainActivity.class.getName(), stat.getComponent().getClassName());
        // The statistics screen receives the same school code, E353601, that appears in the map
        // URL.
        assertEquals("E353601", stat.getStringExtra("eschno"));
    }

    @Test
    public void otherCodesGoToTheClassScreenAndTheWidgetOpensTheAirList() throws Exception {
        int before = server.requests().size();
        Activity cls = open("3", false);
        // With code "3" the screen forwards to EmsClsMainActivity and finishes instead of showing
        // the dashboard.
        assertEquals(EmsClsMainActivity.class.getName(), AppRun.nextIntent(cls).getComponent().getClassName());
        assertTrue(cls.isFinishing());
        // No request under web-ems was sent on this path, so the dashboard never loaded before
        // forwarding.
        for (SchoolServer.Request sent : server.requests().subList(before, server.requests().size())) {
            assertTrue(sent.toString(), !sent.path.startsWith("web-ems"));
        }

        // With emswidget set, even code "4" goes straight to the air list.
        Activity sch = open("4", true);
        assertEquals(EmsAirListActivity.class.getName(), AppRun.nextIntent(sch).getComponent().getClassName());
    }
}
