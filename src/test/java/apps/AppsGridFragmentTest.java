package apps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.tap;
import static testsupport.AppRun.texts;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.dailymgt.DailymgtNewActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The homepage's "應用" tab: the programs the server grants, most used first; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class AppsGridFragmentTest {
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

    private HomePageNewActivity openApps() throws Exception {
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        tap(home.getWindow().getDecorView(), "應用");
        AppRun.settle();
        return home;
    }

    @Test
    public void showsTheGrantedProgramsByUseAndOpensOneThroughItsModelClass() throws Exception {
        HomePageNewActivity home = openApps();
        View grid = home.findViewById(R.id.appsGridView);

        // 行事曆 was opened 5 times, 校園公告 once, the others by name; the message hub is always
        // added (its unread badge, a number, is left out here); 校務系統 is a web program.
        assertEquals(Arrays.asList("行事曆", "校園公告", "校務系統", "訊息通知", "設備報修"),
                texts(grid).stream().filter(text -> !text.matches("\\d+")).collect(Collectors.toList()));
        assertEquals("getModuleTimes", server.last("scss-server/service/scss/webapi/appmodulelog/select")
                .params.getJSONObject("para").getString("method"));

        tap(grid, "行事曆");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DailymgtNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dailymgt", next.getStringExtra("prog_name_en"));
    }

    @Test
    public void aWebProgramOpensItsAddressInTheBrowser() throws Exception {
        HomePageNewActivity home = openApps();

        tap(home.findViewById(R.id.appsGridView), "校務系統");

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(server.url() + "web-rwd_purchase/index.html", next.getDataString());
    }
}
