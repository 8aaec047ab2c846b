/*
 * Checks the screen that lists the repair cases behind one statistic. The dates, type and key in
 * its intent become sdate, edate, list_type and list_key of statistic/select. Each row shows one
 * case with its state and tags, and tapping a row opens that case's detail by id. One test reaches
 * the screen from the module's home through ContractTest.home, so the dates sent must match those
 * the home asked with.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractTest;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The repair cases behind one statistic. */
@RunWith(RobolectricTestRunner.class)
public class FixaplyStatisticListActivityTest {
    /**
     * The exact path every statistic request goes to, both the home's and the case list's.
     */
    static final String SELECT = "web-prtyfix/service/oauth_data/statistic/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("prtyfix.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Reloaded before every test because noCaseIsTold overrides an answer and has no finally
        // block to undo it.
        server.load(java.nio.file.Paths.get("stubs/data/prtyfix.json"));
    }

    private static Activity open() throws Exception {
        // A December range with type eqip and key RO-300; the title extra becomes the screen's
        // heading, which is checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FixaplyStatisticListActivity.class)
                .putExtra("sdate", "20261201").putExtra("edate", "20261231").putExtra("type", "eqip")
                .putExtra("key", "RO-300").putExtra("title", "冰溫熱飲水機 報修");
        Activity list = Robolectric.buildActivity(FixaplyStatisticListActivity.class, intent).setup().get();
        AppRun.settle();
        return list;
    }

    @Test
    public void showsTheCasesAndOpensOne() throws Exception {
        Activity list = open();
        JSONObject sent = server.last(SELECT).params.getJSONObject("para");
        assertEquals("20261201", sent.getString("sdate"));
        assertEquals("20261231", sent.getString("edate"));
        assertEquals("eqip", sent.getString("list_type"));
        // Intent extras map onto request names: type becomes list_type and key becomes list_key.
        assertEquals("RO-300", sent.getString("list_key"));

        RecyclerView cases = list.findViewById(R.id.recyclerView);
        List<String> first = texts(cases.getChildAt(0));
        // The first case carries the overdue tag but not the appeal tag, and the second carries
        // the reverse. Tags therefore follow each case, not the whole list.
        assertTrue(first.toString(), first.containsAll(Arrays.asList("示範國小", "處理中", "冰溫熱飲水機RO-300 數量：1",
                "王小明 115/12/01 09:30", "二樓走廊", "案號:R11512001", "不出熱水", "逾期")));
        assertTrue(!first.contains("申訴中"));
        List<String> second = texts(cases.getChildAt(1));
        assertTrue(second.toString(), second.containsAll(Arrays.asList("已完修", "申訴中")));
        assertTrue(!second.contains("逾期"));
        assertTrue(texts(list).contains("冰溫熱飲水機 報修"));

        // The click goes to the row's R.id.layout, and the second row opens case 502.
        cases.getChildAt(1).findViewById(R.id.layout).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(FixaplyDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(502, next.getIntExtra("id", 0));
        // The detail is built from the captured intent so the started screen exists before a
        // result is returned.
        Robolectric.buildActivity(FixaplyDetailActivity.class, next).setup();

        // Back from a changed case: the list is asked again and the result passed on.
        int asked = server.requests().size();
        shadowOf(list).receiveResult(next, Activity.RESULT_OK, null);
        AppRun.settle();
        // Any request after the result counts, since only a growing total is checked, not a given
        // path.
        assertTrue(server.requests().size() > asked);
        // The list sets RESULT_OK on itself, so a change made in a case reaches whoever opened the
        // list.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void aStatisticsCasesOpenFromTheModulesHome() throws Exception {
        Activity home = ContractTest.home(server);
        JSONObject asked = server.last(SELECT).params.getJSONObject("para");
        // The home asks from the first day of the current month, in yyyyMM01 form, and sends no
        // list_type.
        assertEquals(java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMM01")), asked.getString("sdate"));
        assertTrue(asked.toString(), !asked.has("list_type"));
        AppRun.tap(home, "冰溫熱飲水機 報修 2件");
        Activity list = AppRun.nextScreen(home);
        assertEquals(FixaplyStatisticListActivity.class, list.getClass());
        JSONObject sent = server.last(SELECT).params.getJSONObject("para");
        // The case list reuses the home's own sdate and edate rather than working out a range of
        // its own.
        assertEquals(asked.getString("sdate"), sent.getString("sdate"));
        assertEquals(asked.getString("edate"), sent.getString("edate"));
        assertEquals("eqip", sent.getString("list_type"));
        assertEquals("RO-300", sent.getString("list_key"));
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("冰溫熱飲水機 報修", "案號:R11512001", "案號:R11512002")));

        // A case opens, and closed it reports no success.
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.layout).performClick();
        Activity detail = AppRun.nextScreen(list);
        detail.finish();
        // A case closed without a change reports RESULT_CANCELED, so the list has no success to
        // pass on.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    @Test
    public void noCaseIsTold() throws Exception {
        // The empty answer is registered with list_type=eqip beside the path, which matches the
        // request open() makes.
        server.answer(SELECT + "|list_type=eqip", "{\"result\":{\"list\":[]}}");
        Activity list = open();
        assertEquals("找不到資料", ShadowToast.getTextOfLatestToast());
        // No rows are laid out, so the toast is the only sign of an empty result.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildCount());
    }
}
