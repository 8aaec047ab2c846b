/*
 * Robolectric tests of the prize screens an activity manager reaches from the IPoint home: the
 * prize list, the degree list with its sort and notice, a new prize, added stock and a deleted
 * prize. Screens are reached by taps and AppRun.nextScreen, so each hop also checks which Activity
 * class was started. Requests are read back through IpointMainActivityTest.sent and para, which is
 * why the class points IpointMainActivityTest.server at its own server before any test runs.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The awards of an activity as its manager sees them: prizes, degrees and a new prize. */
@RunWith(RobolectricTestRunner.class)
public class IpointAwdActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("ipoint.json");
        // Set once for the class, not before each test.
        IpointMainActivityTest.server = server;
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void managerSeesPrizesAndDegreesAndAddsAPrize() throws Exception {
        Activity main = IpointMainActivityTest.openMain();
        AppRun.tap(main, "兌換管理");
        Activity awards = AppRun.nextScreen(main);
        assertEquals(IpointAwdActivity.class, awards.getClass());
        // The first prize is expected with 5 left at 20 points, alongside one prize request
        // waiting for review.
        assertTrue(texts(awards).toString(), texts(awards).containsAll(Arrays.asList("自動鉛筆", "剩餘5份", "20點", "1筆獎品申請待審核 >")));
        // getPrizeList is expected to carry act-1, the uuid of the activity the home opened.
        assertEquals("act-1", IpointMainActivityTest.sent("exch/select", "getPrizeList").getString("activity_uuid"));

        // 積點學位: the degrees; a degree opens the students who reached it.
        AppRun.tap(awards, "積點學位");
        AppRun.settle();
        assertTrue(texts(awards).toString(), texts(awards).contains("閱讀學士"));
        AppRun.tap(awards, "閱讀學士");
        Activity degree = AppRun.nextScreen(awards);
        assertEquals(IpointDegreeListActivity.class, degree.getClass());
        assertTrue(texts(degree).toString(), texts(degree).containsAll(Arrays.asList("三年五班 1號 陳小華", "三年五班 2號 李大同", "50點")));
        // Opening 閱讀學士 is expected to query degree/select with its uuid deg-1.
        assertEquals("deg-1", IpointMainActivityTest.para("degree/select").getString("degree_uuid"));
        // Sorted by the day reached: up, then down (the latest first).
        degree.findViewById(R.id.sortBtn).performClick();
        degree.findViewById(R.id.sortBtn).performClick();
        AppRun.settle();
        java.util.List<String> order = texts(degree);
        assertTrue(order.toString(), order.indexOf("三年五班 2號 李大同") < order.indexOf("三年五班 1號 陳小華"));
        degree.findViewById(R.id.explainBtn).performClick();
        assertEquals("學位名單為每日更新\n當日達標同學將會在隔日更新資訊",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A new prize: type, name, points, quantity and the last day.
        awards.findViewById(R.id.btn_new).performClick();
        Activity form = AppRun.nextScreen(awards);
        assertEquals(IpointNewAwdActivity.class, form.getClass());
        // Tapping 獎品兌換 chooses the prize type, which is sent as type_id 02.
        AppRun.tap(form, "獎品兌換");
        ((EditText) form.findViewById(R.id.edit_name)).setText("彩色筆");
        // One tap on each plus is expected to yield the 2 and 2 checked below, so points and
        // quantity both start at 1.
        form.findViewById(R.id.img_point_plus).performClick();
        form.findViewById(R.id.img_count_plus).performClick();
        // The date dialog is confirmed first, and idling the main looper lets the time dialog
        // appear. 2026-01-31 18:00 is then sent as edate 20260131180000, which includes seconds.
        form.findViewById(R.id.tv_edate).performClick();
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(2026, 0, 31);
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.tap(form, "儲存");
        AppRun.settle();
        JSONObject sent = IpointMainActivityTest.para("exch/update");
        assertEquals("updateCommodity", sent.getString("method"));
        assertEquals("02", sent.getString("type_id"));
        assertEquals("彩色筆", sent.getString("name"));
        assertEquals(2, sent.getInt("exchange_point"));
        assertEquals(2, sent.getInt("supply_quantity"));
        assertEquals("20260131180000", sent.getString("edate"));
    }

    @Test
    public void newAwardAsksForItsFields() throws Exception {
        Activity main = IpointMainActivityTest.openMain();
        AppRun.tap(main, "兌換管理");
        Activity awards = AppRun.nextScreen(main);
        awards.findViewById(R.id.btn_new).performClick();
        Activity form = AppRun.nextScreen(awards);
        AppRun.tap(form, "儲存");
        // With nothing filled, the name is asked for first; once the name is set, the end date is
        // asked for next.
        assertEquals("請輸入獎勵名稱", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.edit_name)).setText("彩色筆");
        AppRun.tap(form, "儲存");
        assertEquals("請選擇截止日期", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused save must not reach the server, so the request count before and after settle
        // must match.
        int before = server.requests().size();
        AppRun.settle();
        assertEquals(before, server.requests().size());
    }

    @Test
    public void managerAddsStockToAPrizeOrDeletesIt() throws Exception {
        Activity main = IpointMainActivityTest.openMain();
        AppRun.tap(main, "兌換管理");
        Activity awards = AppRun.nextScreen(main);
        RecyclerView prizes = awards.findViewById(R.id.recyclerViewGift);
        // Child 0 is the first prize row laid out, the 自動鉛筆 prize whose uuid is prz-1.
        prizes.getChildAt(0).findViewById(R.id.card_edit).performClick();
        Activity form = AppRun.nextScreen(awards);
        // The end date is shown in Republic of China years: 115 + 1911 = 2026, and it is sent back
        // unchanged as 20260131235900.
        assertTrue(texts(form).toString(), texts(form).containsAll(Arrays.asList("自動鉛筆", "20", "115/01/31 23:59")));
        form.findViewById(R.id.img_count_plus).performClick();
        AppRun.tap(form, "儲存");
        AppRun.settle();
        // One plus on the count is expected to send insertStack with quantity 1, the amount added,
        // and stack_type 1, alongside the updateCommodity call.
        JSONObject stock = IpointMainActivityTest.sent("exch/insert", "insertStack");
        assertEquals("prz-1", stock.getString("commodity_uuid"));
        assertEquals(1, stock.getInt("quantity"));
        assertEquals("1", stock.getString("stack_type"));
        JSONObject sent = IpointMainActivityTest.sent("exch/update", "updateCommodity");
        assertEquals("prz-1", sent.getString("uuid"));
        assertEquals("20260131235900", sent.getString("edate"));
        assertTrue(form.isFinishing());

        // The same first row is tapped again after the form has finished, which reopens the edit
        // form.
        prizes.getChildAt(0).findViewById(R.id.card_edit).performClick();
        Activity again = AppRun.nextScreen(awards);
        AppRun.tap(again, "刪除獎品");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // Deleting is expected as another updateCommodity call carrying status 9, not a separate
        // endpoint.
        assertEquals("9", IpointMainActivityTest.sent("exch/update", "updateCommodity").getString("status"));
    }
}
