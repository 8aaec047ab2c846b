/*
 * Exercises the "我的揪i點" screen against the stub server seeded from edu_point.json: the point
 * total, this month's records, the monthly history, the exchanges and the events. open and
 * dialogTexts are package-visible because the other point-screen tests enter through this screen
 * too. Dialog contents are read separately, since they live in their own window and not in the
 * activity's view tree. Requests to the bonus path are told apart by the method and year_month
 * fields in their para object.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** 我的揪i點: points, this month's records, the history by month, the exchanges, products and events. */
@RunWith(RobolectricTestRunner.class)
public class EduPointSelfActivityTest {
    /**
     * A single path serves this month's records, the month list and one month's records. Only the
     * para fields differ between them.
     */
    static final String BONUS = "web-edu-point/service/oauth_data/bonus/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("edu_point.json");
    }

    @Before
    public void login() throws Exception {
        // Reloading before each test undoes the failing month_list answer set by
        // opensTheMoreScreensAndTellsAFailure.
        server.load(Paths.get("stubs/data/edu_point.json"));
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Lets the screen's requests and rendering finish before the screen is returned, so callers
     * can read its texts or click its buttons at once.
     */
    static Activity open() throws Exception {
        Activity screen = Robolectric.buildActivity(EduPointSelfActivity.class).setup().get();
        AppRun.settle();
        return screen;
    }

    /**
     * Always reads the most recent dialog, so a caller must open the dialog it wants checked right
     * before calling this.
     */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return AppRun.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void opensFromTheAppsGridAndAnEventsGoOpensItsDetail() throws Exception {
        // start.json supplies the apps grid. fromAppsGrid returns the launch intent, not a screen,
        // so the activity is built from that intent.
        server.load(Paths.get("stubs/data/start.json"));
        server.load(Paths.get("stubs/data/edu_point.json"));
        android.content.Intent open = AppRun.fromAppsGrid("我的揪i點");
        Activity screen = Robolectric.buildActivity(EduPointSelfActivity.class, open).setup().get();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("我的揪i點", "120", "閱讀活動")));

        // Limiting the tap to eventRecyclerView makes "前往" refer to an event row and not to a
        // same-named text elsewhere on the screen.
        AppRun.tap(screen.findViewById(R.id.eventRecyclerView), "前往");
        Activity detail = AppRun.nextScreen(screen);
        assertEquals(EduPointEventDetailActivity.class, detail.getClass());
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList("閱讀活動", "每日閱讀", "教師、學生", "10點/次")));
    }

    @Test
    public void showsPointsRecordsHistoryAndExchanges() throws Exception {
        Activity screen = open();
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("我的揪i點", "王小明", "老師", "120", "5",
                "閱讀活動", "2026/12/05", "+10", "遲交作業", "-2", "超商禮券", "50", "積點活動(4)", "每日閱讀")));
        // The first bonus query on opening asks for this month's records.
        assertEquals("this_month", server.last(BONUS).params.getJSONObject("para").getString("method"));

        // 積點歷程: one month, whose records open in a dialog.
        AppRun.tap(screen, "積點歷程");
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("2026年12月", "30")));
        // Calling findViewById on the list returns the first row's more button, which here is the
        // only month.
        screen.findViewById(R.id.recyclerView).findViewById(R.id.bonusMoreBtn).performClick();
        AppRun.settle();
        // The month row's dialog asks for its records with year_month in year-then-month form,
        // matching the row's "年…月" label.
        assertEquals("202612", server.last(BONUS).params.getJSONObject("para").getString("year_month"));
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("2026年12月", "運動打卡", "+20")));
        ShadowDialog.getLatestDialog().dismiss();

        // 兌換紀錄: the exchange's serial number is shown and copied.
        AppRun.tap(screen, "兌換紀錄");
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("兌換禮券", "-50")));
        // The two-second idle runs delayed main-looper work after the tab switch, before the
        // exchange row's button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.recyclerView).findViewById(R.id.productMoreBtn).performClick();
        List<String> trade = dialogTexts();
        assertTrue(trade.toString(), trade.containsAll(Arrays.asList("王小明", "超商禮券", "1個", "50", "0912345678", "SN-123")));
        // The copy button puts the exchange's serial number on the clipboard as the first item of
        // the primary clip.
        ShadowDialog.getLatestDialog().findViewById(R.id.copyBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SN-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void opensTheMoreScreensAndTellsAFailure() throws Exception {
        Activity screen = open();
        screen.findViewById(R.id.recordMoreBtn).performClick();
        // nextIntent takes started intents in order, so each button's target is checked right
        // after its own click.
        assertEquals(EduPointRecordMoreActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
        screen.findViewById(R.id.changeBtn).performClick();
        assertEquals(EduPointProductActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());

        // The "|method=month_list" suffix narrows the override to bonus requests with that method,
        // leaving this month's query to its stub.
        server.answer(BONUS + "|method=month_list", "not a reply");
        AppRun.tap(screen, "積點歷程");
        AppRun.settle();
        // The history tab's failed month list surfaces as a visible alert and not as an empty tab.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
