/*
 * Checks the homepage's apps grid for a teacher and for a parent. The teacher tests open the grid
 * through openApps and check three things: the order by use count, the module-log request that
 * supplies those counts, and how a tap starts a native screen or a browser. The parent tests load
 * parent.json on top of the shared server's replies and switch role through the drawer. They then
 * check which granted programs appear and that the child's student id travels with later requests.
 * Because parent.json changes the shared server, teacherGrantsAgain reloads homepage.json after
 * every test.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.tap;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentStdMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.dailymgt.DailymgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookListActivity;
import tw.com.gartavan.app.scss12.schapp.models.rew_pun.RewPunMainActivity;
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

    @After
    public void teacherGrantsAgain() throws Exception {
        // Reloading homepage.json after each test restores that file's replies, so a parent test's
        // changes never reach the next test.
        server.load(Paths.get("stubs/data/homepage.json"));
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

        // 行事曆 was opened 5 times, 校園公告 once, the others by name; the message hub, which the
        // app adds itself, shows though the server's list doesn't name it (its unread badge, a
        // number, is left out here); 校務系統 is a web program.
        assertEquals(Arrays.asList("行事曆", "校園公告", "校務系統", "訊息通知", "設備報修"),
                texts(grid).stream().filter(text -> !text.matches("\\d+")).collect(Collectors.toList()));
        // The order depends on the use counts, which the app requests from the module log with
        // method getModuleTimes.
        assertEquals("getModuleTimes", server.last("scss-server/service/scss/webapi/appmodulelog/select")
                .params.getJSONObject("para").getString("method"));

        tap(grid, "行事曆");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DailymgtNewActivity.class.getName(), next.getComponent().getClassName());
        // The started screen receives the program's name as prog_name_en.
        assertEquals("dailymgt", next.getStringExtra("prog_name_en"));
    }

    /**
     * From the start as the teacher, who also holds a parent role (parent.json): the drawer's
     * 切換身分, the parent's row, ChangeRoleActivity, then the parent's homepage and its apps.
     */
    private static Activity parentApps() throws Exception {
        // parent.json is loaded before MainActivity is built, so the start already sees the extra
        // parent role.
        server.load(Paths.get("stubs/data/parent.json"));
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView menu = home.findViewById(R.id.menuRecyclerView);
        // The role switch sits at the end of the drawer menu. Scrolling to the last item makes the
        // RecyclerView lay that row out, because tap only finds views that exist and are visible.
        menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
        AppRun.settle();
        tap(menu, "切換身分");
        AppRun.settle();
        // The role choices appear in an AlertDialog, so the tap searches that dialog's window
        // instead of the homepage.
        tap(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "林小華家長");
        // Two screens follow the pick: the first nextScreen builds ChangeRoleActivity, and the
        // second builds the homepage that ChangeRoleActivity starts.
        Activity parentHome = AppRun.nextScreen(AppRun.nextScreen(home));
        tap(parentHome, "應用");
        AppRun.settle();
        return parentHome;
    }

    @Test
    public void aParentSeesTheProgramsGrantedUnderTheirWebNames() throws Exception {
        Activity home = parentApps();
        View grid = home.findViewById(R.id.appsGridView);

        // Granted as web-clm2 and web-absent, listed in the catalogue as app-clm2 and app-absent.
        assertTrue(texts(grid).toString(), texts(grid).containsAll(Arrays.asList("聯絡簿", "學生請假")));
        tap(grid, "聯絡簿");
        // nextIntent keeps running the looper until the screen starts something, so a start that
        // waits on a server reply is still caught.
        Intent next = AppRun.nextIntent(home);
        assertEquals(HMBookListActivity.class.getName(), next.getComponent().getClassName());
        // The started screen gets the catalogue name app-clm2, not the granted name web-clm2.
        assertEquals("app-clm2", next.getStringExtra("prog_name_en"));
    }

    @Test
    public void aParentDoesNotSeeGrantedProgramsTheServerHidesFromParents() throws Exception {
        View grid = parentApps().findViewById(R.id.appsGridView);

        // 設備報修 and 行事曆 are granted but listed with par=0.
        assertTrue(texts(grid).toString(), texts(grid).contains("校園公告"));
        assertFalse(texts(grid).toString(), texts(grid).contains("設備報修"));
        assertFalse(texts(grid).toString(), texts(grid).contains("行事曆"));
    }

    @Test
    public void aParentsAttendanceIsTheChilds() throws Exception {
        Activity home = parentApps();

        tap(home.findViewById(R.id.appsGridView), "學生請假");

        assertEquals(AbsentStdMainActivity.class, AppRun.nextScreen(home).getClass());
        // The leave lookup sends stdid 501, the child's id, instead of anything tied to the
        // signed-in adult.
        assertEquals(501, server.last("web-absent/service/oauth_data/stdleave/select").params
                .getJSONObject("para").getInt("stdid"));
    }

    @Test
    public void aParentsRewardsAndHonoursAreTheChilds() throws Exception {
        Activity home = parentApps();

        tap(home.findViewById(R.id.appsGridView), "獎懲紀錄");
        Activity rewards = AppRun.nextScreen(home);
        assertEquals(RewPunMainActivity.class, rewards.getClass());
        tap(rewards, "榮譽榜");
        // The honour roll receives the same child id, this time as a string extra.
        assertEquals("501", AppRun.nextIntent(rewards).getStringExtra("stdid"));
    }

    @Test
    public void aWebProgramOpensItsAddressInTheBrowser() throws Exception {
        HomePageNewActivity home = openApps();

        tap(home.findViewById(R.id.appsGridView), "校務系統");

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // Without the is_webview flag that SurveyWebSheetTest adds, the web program leaves the app
        // through an ACTION_VIEW intent on the program's address.
        assertEquals(server.url() + "web-rwd_purchase/index.html", next.getDataString());
    }
}
