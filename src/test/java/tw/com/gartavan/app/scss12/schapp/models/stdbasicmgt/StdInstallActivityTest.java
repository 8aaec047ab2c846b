/*
 * Checks the per-class install statistics screen against one server shared by the class, opened
 * both directly and from the apps grid. The class list request carries app "true", and the totals
 * and the share come from its answer. The sort buttons reorder the class rows, which firstRow
 * reads after forcing a layout. A test that replaces an answer relies on restoreData to bring the
 * file back for the next test.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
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
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The parents' app installs per class (extras modelName, classid): totals, the share, the class
 * rows and their sorting. Nothing in the tree starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StdInstallActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("stdbasicmgt.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Reloads the module's answers after every test, so an answer replaced by one test, such as
     * the empty class list, does not reach the others.
     */
    @After
    public void restoreData() throws Exception {
        server.load(Paths.get("stubs/data", "stdbasicmgt.json"));
    }

    private static Activity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StdInstallActivity.class)
                .putExtra("modelName", "APP安裝統計");
        Activity screen = Robolectric.buildActivity(StdInstallActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    /**
     * A RecyclerView creates row views only during layout, so the list is measured and laid out at
     * 1000 by 2000 first; without that, getChildAt(0) would be null.
     */
    private static List<String> firstRow(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.std_appRecyclerView1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return texts(list.getChildAt(0));
    }

    @Test
    public void showsTheTotalsAndSortsTheClasses() throws Exception {
        Activity screen = open();

        // 30 registered and 20 not give 30 / 50 = 60.0%.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("APP安裝統計", "30人", "20人",
                "60.0%", "已註冊APP30人", "未註冊20人", "三年一班", "家長已註冊20人", "未註冊5人", "三年二班")));
        assertEquals("true", server.last("web-stdbasicmgt/service/oauth_data/clsno/select")
                .params.getJSONObject("para").getString("app"));

        // Not installed, most first.
        screen.findViewById(R.id.uin_sortBtn).performClick();
        // Sorting by not registered puts 三年二班, with 15, ahead of 三年一班, with 5.
        assertEquals(Arrays.asList("三年二班", "家長已註冊10人", "未註冊15人"), firstRow(screen));
        // Installed, most first.
        screen.findViewById(R.id.in_sortBtn).performClick();
        // Sorting by registered puts 三年一班, with 20, ahead of 三年二班, with 10.
        assertEquals("三年一班", firstRow(screen).get(0));

        // A class row passes its classid and classname on to the next screen.
        AppRun.tap(screen, "三年一班");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StdInstall2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("301", next.getStringExtra("classid"));
        assertEquals("三年一班", next.getStringExtra("classname"));
    }

    @Test
    public void opensFromTheAppsGridUnderTheModulesTitle() throws Exception {
        server.load(Paths.get("stubs/data", "start.json"));
        server.load(Paths.get("stubs/data", "stdbasicmgt.json"));
        // The apps grid tile is found by its label, and that label becomes the screen title.
        Intent open = AppRun.fromAppsGrid("學生基本資料");
        Activity screen = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        assertEquals(StdInstallActivity.class, screen.getClass());
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("學生基本資料", "60.0%", "三年一班")));
        assertEquals("true", server.last("web-stdbasicmgt/service/oauth_data/clsno/select")
                .params.getJSONObject("para").getString("app"));
    }

    @Test
    public void noClassesShowsTheNoticeAndSortingWaits() throws Exception {
        // Replaces the answer with an empty class list; restoreData puts the original back.
        server.answer("web-stdbasicmgt/service/oauth_data/clsno/select", "{\"result\":{\"list\":[]}}");
        Activity screen = open();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata).getVisibility());
        assertTrue(texts(screen).contains("0人"));
        screen.findViewById(R.id.uin_sortBtn).performClick();
        // With no rows to sort, the sort tap leaves its icon hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.uinIcon).getVisibility());
    }
}
