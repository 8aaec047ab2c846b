/*
 * Robolectric tests of AbsentMainActivity against a SchoolServer loaded with start.json and
 * absent.json. Each test first sets the role's level for web-absent through
 * AppRun.homeroomTeacher. It then opens the screen directly with prog_name_en, from a push
 * message, or through the apps grid. The tests drive the roll-call dashboard and the leave tab's
 * review, query and statistics views. Parameters are read back from the latest request for each
 * path. Where an action sends several requests, the test slices server.requests() from a size
 * noted before the action.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 學生出缺席 (app-absent, opened from the apps grid by its model_class): the roll-call dashboard,
 * and the leave tab's review, query and statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class AbsentMainActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "absent.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Opens the screen the way the apps grid does, by program name, without going through
     * MainActivity.
     */
    private Activity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AbsentMainActivity.class);
        intent.putExtra("prog_name_en", "app-absent");
        return open(intent);
    }

    /**
     * Builds the screen from a prepared intent, so a push message's extras can decide which tab
     * opens first.
     */
    private Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(AbsentMainActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    /** From the app's start: the apps grid's 學生出缺勤, as absent.json grants it. */
    static Activity fromAppsGrid() throws Exception {
        // The grid entry's intent must name AbsentMainActivity before the test builds that
        // activity from it.
        Intent open = AppRun.fromAppsGrid("學生出缺勤");
        assertEquals(AbsentMainActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AbsentMainActivity.class, open).setup().get();
        AppRun.settle();
        return screen;
    }

    /**
     * Only the most recent request per path is read, so after a reload the values are those of the
     * reload.
     */
    private static JSONObject para(String path) throws Exception {
        return server.last(path).params.getJSONObject("para");
    }

    /**
     * Returns the latest AlertDialog's whole window, so texts and taps reach its custom views as
     * well as its message.
     */
    private static View dialogView() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    @Test
    public void rollCallDashboardOfAManager() throws Exception {
        // With level "4" the dashboard shows school-wide counts per lesson rather than a single
        // class.
        AppRun.homeroomTeacher("web-absent", "4");
        Activity screen = open();

        JSONObject option = para("web-absent/service/oauth_data/selectoption/select");
        assertEquals("114", option.getString("seyear"));
        assertEquals("2", para("web-absent/service/oauth_data/setnabsdate/select").getString("rollcall_type"));
        assertEquals("getAllRollCallData", para("web-absent/service/oauth_data/stdattend/select").getString("method"));
        // The first roll-call load is for today as DateUtil.today(8) gives it, the same value the
        // next-day check builds on.
        assertEquals(app.util.DateUtil.today(8), para("web-absent/service/oauth_data/stdattend/select").getString("date"));
        List<String> shown = texts(screen);
        // Counts are shown per lesson: 10 classes done and 2 pending overall, and 8 done and 4
        // pending for the first lesson.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("班級點名", "完成點名 10班", "尚未完成 2班",
                "第一節", "完成點名 8班", "尚未完成 4班", "今日有 1 名學生缺曠")));

        // The date bar reloads the roll call of the next day.
        AppRun.tap(screen, "後一天");
        AppRun.settle();
        // Both the date settings and the roll call are fetched again for the next day.
        String tomorrow = app.util.DateUtil.addDays(app.util.DateUtil.today(8), 1);
        assertEquals(tomorrow, para("web-absent/service/oauth_data/setnabsdate/select").getString("date"));
        assertEquals(tomorrow, para("web-absent/service/oauth_data/stdattend/select").getString("date"));

        // The absent banner lists the student; the student's card reminds the parent.
        AppRun.tap(screen, "今日有 1 名學生缺曠");
        AppRun.settle();
        assertTrue(texts(dialogView()).contains("陳小美(三年一班 6號)"));
        // Tapping the listed student opens a card that loads the parent's notification record with
        // method "par_record".
        AppRun.tap(dialogView(), "陳小美(三年一班 6號)");
        AppRun.settle();
        assertEquals("par_record", para("web-absent/service/oauth_data/notification/select").getString("method"));
        assertTrue(texts(dialogView()).toString(), texts(dialogView()).containsAll(Arrays.asList("母親", "陳媽媽", "未讀")));
        AppRun.tap(dialogView(), "提醒請假");
        AppRun.settle();
        // The reminder names the parent and student, and leave_absorders "1,2" lists the lessons
        // the student missed.
        JSONObject remind = para("web-absent/service/oauth_data/notification/insert");
        assertEquals("stdleave_remind", remind.getString("method"));
        assertEquals("B223456789", remind.getString("paridno"));
        assertEquals(502, remind.getInt("stdid"));
        assertEquals("1,2", remind.getString("leave_absorders"));
    }

    @Test
    public void rollCallDashboardOfAHomeroomTeacher() throws Exception {
        // With level "3" the dashboard shows the homeroom class's own roll call, and lsnadm/select
        // is asked with absent "1".
        AppRun.homeroomTeacher("web-absent", "3");
        Activity screen = open();
        assertEquals("1", para("web-absent/service/oauth_data/lsnadm/select").getString("absent"));
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("三年一班 班級點名", "王小明 08:15完成點名",
                "第三節 三年一班 數學", "(林小華 10:20完成點名)", "28人全到")));

        // A class cadre's roll call is confirmed as it stands; the dashboard reloads.
        int stats = server.requests().size();
        AppRun.tap(screen, "確定");
        AppRun.settle();
        JSONObject confirm = para("web-absent/service/oauth_data/stabsentlsn/update");
        assertEquals("20261214", confirm.getString("date"));
        assertEquals(3, confirm.getInt("absorder"));
        // An empty jary confirms the cadre's roll call unchanged, with no students marked.
        assertEquals(0, confirm.getJSONArray("jary").length());
        assertEquals("3", confirm.getString("year"));
        assertEquals("301", confirm.getString("classid"));
        // The reload after confirming is detected by a setnabsdate request among those sent since
        // the count.
        assertTrue(server.requests().subList(stats, server.requests().size()).toString().contains("setnabsdate"));

        // The lesson's edit opens the class roll call of that lesson.
        AppRun.tap(screen, "修改");
        // The edit opens the class roll call for lesson 3 of class 301 in edit mode.
        Intent edit = AppRun.nextIntent(screen);
        assertEquals(3, edit.getIntExtra("absorder", 0));
        assertEquals("301", edit.getStringExtra("classid"));
        assertTrue(edit.getBooleanExtra("isedit", false));
    }

    @Test
    public void modulesOfTheSchoolAddTheirCards() throws Exception {
        AppRun.homeroomTeacher("web-absent", "3");
        java.util.HashMap<String, String> modules = new java.util.HashMap<>();
        for (String module : new String[] {"stdbasicmgt_position", "absent_stop_lsn", "ntpc_highschool_rollcall"}) {
            modules.put(module, "1");
        }
        // Each module set to "1" in the method filter adds its own card to the dashboard.
        app.core.SchoolApp.getInstance().setMethodFilterMap(modules);
        Activity screen = open();
        // The stop-lesson module asks the server with method "date_check" to decide its card's
        // text.
        assertEquals("date_check", para("web-absent/service/oauth_data/stop_lsn/select").getString("method"));
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList(
                "您有 2 筆 課堂點名待核可", "暫停實體課問卷調查(填寫完成)", "高中職點名")));

        AppRun.tap(screen, "高中職點名");
        AppRun.settle();
        // The high-school roll call first creates a single sign-on entry, then opens the link it
        // gets back.
        JSONObject sso = para("web-app_program/service/oauth_data/qrcode_sso/insert");
        assertEquals("ntpc_highschool_login", sso.getString("method"));
        assertEquals("rollcall", sso.getString("target"));
        assertEquals("https://highschool.example/rollcall?sso=1", AppRun.nextIntent(screen).getDataString());
        AppRun.tap(screen, "您有 2 筆 課堂點名待核可");
        // The pending-approval card opens AbsentVerifyStdRollcallActivity.
        assertEquals(AbsentVerifyStdRollcallActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
        AppRun.tap(screen, "暫停實體課問卷調查(填寫完成)");
        assertEquals(StopLsnActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
    }

    @Test
    public void leaveReviewApprovesAndReturns() throws Exception {
        AppRun.homeroomTeacher("web-absent", "3");
        // A leave-audit message opens the leave tab.
        Intent message = new Intent();
        app.qualatro.QualaTroUtil.handleQualaTroIntent(RuntimeEnvironment.getApplication(), message,
                new JSONObject().put("module", "web-absent").put("action", "auditstdleave"));
        Activity screen = open(message);

        // The review loads leave requests with method "unapproved".
        assertEquals("unapproved", para("web-absent/service/oauth_data/stdleave/select").getString("method"));
        List<String> shown = texts(screen);
        // Newest first; the badge counts the two pending requests, not the cancelled one (del 1).
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("假單審核", "2", "三年一班 5號 林小華", "病假",
                "1日(合計3節)", "12/14", "2026/12/14 07:00 家長 林爸爸請假", "發燒看醫生")));

        // AppRun.later spaces this tap from the previous one so it is not taken as a rapid repeat.
        AppRun.later();
        AppRun.tap(screen, "核准");
        assertTrue(texts(dialogView()).contains("確定要核准 林小華 的假單？"));
        AppRun.tap(dialogView(), "確定");
        AppRun.settle();
        JSONObject approve = para("web-absent/service/oauth_data/stdleave/update");
        assertEquals("auditleave", approve.getString("method"));
        assertEquals(71, approve.getInt("id"));
        // Approval sends no "result" field; the rejection below sends result "2" together with its
        // memo.
        assertFalse(approve.has("result"));
        assertTrue(texts(dialogView()).contains("核准成功"));
        // The result dialog is dismissed so that the next dialogView() finds the reject dialog and
        // not this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppRun.settle();

        AppRun.later();
        AppRun.tap(screen, "退回");
        ((EditText) dialogView().findViewById(R.id.memoEdit)).setText("請附證明");
        AppRun.tap(dialogView(), "確定");
        AppRun.settle();
        JSONObject reject = para("web-absent/service/oauth_data/stdleave/update");
        assertEquals("2", reject.getString("result"));
        assertEquals("請附證明", reject.getString("sign_memo"));
        assertTrue(texts(dialogView()).contains("退回成功"));
    }

    @Test
    public void batchApprovalSendsOneAuditEachChecked() throws Exception {
        AppRun.homeroomTeacher("web-absent", "3");
        Activity screen = open();
        AppRun.tap(screen, "學生請假");
        AppRun.settle();
        AppRun.tap(screen, "批次核准");
        // Batch approval with nothing selected only shows a prompt and sends nothing.
        assertTrue(texts(dialogView()).contains("請先選擇假單"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        AppRun.tap(screen, "全選");
        // Selecting all picks the two pending requests, so the counts in the texts read 2.
        assertTrue(texts(screen).contains("已選擇 2筆假單"));
        AppRun.tap(screen, "批次核准");
        assertTrue(texts(dialogView()).contains("確定要批次核准 2筆假單？"));
        // The size is noted so only the update requests sent by this confirmation are collected.
        int sent = server.requests().size();
        AppRun.later();
        AppRun.tap(dialogView(), "確定");
        AppRun.settle();
        List<Integer> ids = new java.util.ArrayList<>();
        for (SchoolServer.Request request : server.requests().subList(sent, server.requests().size())) {
            if (request.path.equals("web-absent/service/oauth_data/stdleave/update")) {
                ids.add(request.params.getJSONObject("para").getInt("id"));
            }
        }
        // The ids are sorted before comparing because the order in which the batch's requests
        // arrive is not fixed; one update per checked request gives 71 and 72.
        java.util.Collections.sort(ids);
        assertEquals(Arrays.asList(71, 72), ids);
        assertTrue(texts(dialogView()).contains("核准成功"));
    }

    @Test
    public void leaveQueryListsAndCancels() throws Exception {
        AppRun.homeroomTeacher("web-absent", "3");
        // This test reaches the screen through the apps grid, so it also covers the grid's intent.
        Activity screen = fromAppsGrid();
        AppRun.tap(screen, "學生請假");
        AppRun.settle();
        AppRun.later();
        AppRun.tap(screen, "假單查詢");
        AppRun.settle();

        JSONObject query = para("web-absent/service/oauth_data/stdleave/select");
        // The query uses method "normal" and the homeroom class number of the session.
        assertEquals("normal", query.getString("method"));
        assertEquals("301", query.getString("clsno"));
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("2026/12/09 18:00(四)", "林小華", "5號", "三年一班", "病假",
                "1日(合計2節)", "家長 林爸爸請假", "導師 王小明已簽核", "12/10 第1、2節")));
        // The date bar asks again from the day before.
        AppRun.tap(screen, "前一天");
        AppRun.settle();
        // The day before moves sdate back one day from DateUtil.today(8).
        assertEquals(app.util.DateUtil.addDays(app.util.DateUtil.today(8), -1),
                para("web-absent/service/oauth_data/stdleave/select").getString("sdate"));

        // A row opens its detail, editable only while it is being signed.
        AppRun.tap(screen, "林小華");
        Intent detail = AppRun.nextIntent(screen);
        assertEquals(StdLeaveDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(81, new JSONObject(detail.getStringExtra("data")).getInt("id"));
        // editable defaults to true here, so false shows the screen sent it explicitly for a
        // request already signed.
        assertFalse(detail.getBooleanExtra("editable", true));

        // 註銷 asks, then deletes the request.
        AppRun.tap(screen, "註銷");
        assertTrue(texts(dialogView()).contains("確定要註銷 林小華 的假單？"));
        AppRun.later();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.later();
        AppRun.settle();
        JSONObject delete = para("web-absent/service/oauth_data/stdleave/delete");
        assertEquals(81, delete.getInt("id"));
        // The delete sends the request's id together with web "1".
        assertEquals("1", delete.getString("web"));
    }

    @Test
    public void statisticsOpenOneStudentsRecords() throws Exception {
        AppRun.homeroomTeacher("web-absent", "3");
        Activity screen = open();
        AppRun.tap(screen, "學生請假");
        AppRun.settle();
        AppRun.tap(screen, "出缺統計");
        AppRun.settle();

        JSONObject calc = para("web-absent/service/oauth_data/smscalc/select");
        assertEquals("getCalcList", calc.getString("method"));
        assertEquals("301", calc.getString("classid"));
        // Statistics are asked with method "getCalcList" for the class and school year, and the
        // header shows that year and semester.
        assertEquals("114", calc.getString("seyear"));
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("114學年度 第1學期", "5 號", "林小華", "病假", "3", "事假", "1")));

        // A type row opens that student's records of that type.
        AppRun.tap(screen, "病假");
        Activity detail = AppRun.nextScreen(screen);
        assertEquals(AbsentStdDetailActivity.class, detail.getClass());
        JSONObject sent = para("web-absent/service/oauth_data/smscalc/select");
        assertEquals("getCalcDetail", sent.getString("method"));
        assertEquals(501, sent.getInt("stdid"));
        List<String> records = texts(detail);
        assertTrue(records.toString(), records.containsAll(Arrays.asList("林小華", "5號", "三年一班", " 114 學年度",
                "2026/12/01", "第一節、第二節", "2026/12/03", "第五節")));
        // Only records of the tapped type are listed, so a lesson from another type's record must
        // not appear.
        assertFalse(records.contains("第三節"));
    }

    @Test
    public void aFailedStatisticsReplyClearsTheList() throws Exception {
        // Level "4" lets the statistics switch to another class through a class picker.
        AppRun.homeroomTeacher("web-absent", "4");
        Activity screen = open();
        AppRun.tap(screen, "學生請假");
        AppRun.settle();
        AppRun.tap(screen, "出缺統計");
        AppRun.settle();
        assertTrue(texts(screen).contains("林小華"));

        // A manager picks another class; the stand-in has no statistics for it.
        AppRun.tap(screen, "三年一班");
        AlertDialog classes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second class in the picker, which the screen sends as classid 402.
        classes.getListView().performItemClick(null, 1, 1);
        AppRun.settle();
        assertEquals("402", para("web-absent/service/oauth_data/smscalc/select").getString("classid"));
        // The server reports in an error dialog that it has no data for the path, and the screen
        // shows that message.
        assertTrue(texts(dialogView()).toString(), texts(dialogView()).contains(
                "the stand-in was given no data for /web-absent/service/oauth_data/smscalc/select"));
        // The failed reply clears the previous class's rows, while the picker label moves on to
        // the chosen class.
        assertFalse(texts(screen).contains("林小華"));
        assertTrue(texts(screen).contains("四年二班"));
    }

    @Test
    public void leaveTabsRefusedWithoutAClass() throws Exception {
        // A teacher with no homeroom class and no manager right.
        AppRun.homeroomTeacher("web-absent", "1");
        // An empty clsno, together with level "1", leaves the teacher without a class or a manager
        // right.
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentUser(new JSONObject().put("clsno", ""));
        Activity screen = open();
        AppRun.tap(screen, "學生請假");
        AppRun.settle();
        // Requests are counted before the tap so the test can show that the refusal sends nothing.
        int sent = server.requests().size();
        AppRun.tap(screen, "出缺統計");
        AppRun.settle();
        assertTrue(texts(dialogView()).contains("本功能開放對象：「學生出缺席」之管理權、編輯權班級導師，謝謝。"));
        // The refusal is decided locally: the request count is unchanged and only the dialog
        // appears.
        assertEquals(sent, server.requests().size());
    }
}
