/*
 * Tests the new leave application form, reached as a teacher does: the home from
 * NewLeaveAgentRecordsTest, the 出勤紀錄 row, then the application link, or from the statistics
 * screen. Before each test the user record and cached school data (role, department, teachers 7
 * and 8) are stored for the form's choosers. pick, message and sent wrap the chooser dialogs, the
 * latest alert text and the latest posted "para". The tests follow the form's checks, the date and
 * duration queries, the agent choices, sending with confirmation, and the comp-time and attachment
 * flows.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import data.AnnouncementCache;
import data.ConfigCache;
import data.DomainRegistry;
import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** A new leave application, opened from the sign-in log as a teacher does. */
@RunWith(RobolectricTestRunner.class)
public class NewLeaveAgentApply2Test {
    /**
     * The common prefix of every leave path the tests read.
     */
    static final String LEAVE = "web-leave_agent/service/oauth_data/";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("leave_agent.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        Context app = RuntimeEnvironment.getApplication();
        // Saved after login; user_no "88" becomes the teaid the form sends.
        SessionManager.getInstance(app).saveUser(new JSONObject().put("user_no", "88").put("seyear", "115").put("sesem", "1"));
        keepSchool();
    }

    private static void keepSchool() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The roles, departments and teachers of the school, as the login keeps them.
        DomainRegistry.getInstance(app).saveAll(new JSONArray("[{role:'sch',ca_index:'0',schno:'353601',schooltype:'E'}]"), "王小明", "A123456789");
        AnnouncementCache.getInstance(app).saveAll(new JSONArray("[{dept_id:'D1',dept_name:'教務處'}]"), "353601");
        // Two teachers in the same position P2, ids 7 and 8; later checks expect teacher 7 as
        // agent and holder.
        ConfigCache.getInstance(app).saveAll(new JSONArray("[{teaid:7,teaname:'李老師',posid:'P2'},{teaid:8,teaname:'陳老師',posid:'P2'}]"), "353601");
    }

    /**
     * Opens the chooser behind the row and clicks the list item at that 0-based index.
     */
    private static void pick(Activity screen, int row, int item) {
        screen.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static JSONObject sent(String path) throws Exception {
        // Only the latest request to the path is read.
        return server.last(LEAVE + path).params.getJSONObject("para");
    }

    /** The leave form as a teacher opens it: 差勤管理, 出勤紀錄, then the application. */
    private static Activity form() throws Exception {
        Activity home = NewLeaveAgentRecordsTest.home(server);
        keepSchool();
        AppRun.tap(home, "出勤紀錄");
        Activity log = AppRun.nextScreen(home);
        log.findViewById(R.id.applicationLinear).performClick();
        return AppRun.nextScreen(log);
    }

    @Test
    public void fillsPicksAndSendsALeave() throws Exception {
        Activity screen = form();
        // Opening the form asks for the teacher's status and the attendance details.
        assertEquals(88, sent("teastatus/select").getInt("teaid"));
        assertEquals("1", sent("attdet/select").getString("leavestatue"));
        assertTrue(texts(screen).toString(), texts(screen).contains("(一般班 08:00~12:00,13:30~16:30)"));

        // Sending an empty form stops at the first missing field, the leave type.
        screen.findViewById(R.id.sendCardView).performClick();
        assertEquals("請選擇請假類別", message());

        pick(screen, R.id.linear_leave_type, 0);
        // The limit of the teacher's status (unit 1) goes before the type's own unit.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("事假", "最小單位：小時")));
        screen.findViewById(R.id.linear_leave_sdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // December 16 (month 11 is December), sent as 20261216 for both ends of a one-day leave.
        picker.updateDate(2026, 11, 16);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        JSONObject check = sent("req_cycle_date/select");
        assertEquals("20261216", check.getString("start_date"));
        assertEquals("20261216", check.getString("end_date"));
        assertEquals("2", check.getString("reqclassify_no"));
        // A full-day query sends day_type "0"; the morning choice below changes it to "1".
        assertEquals("0", check.getString("day_type"));
        // The answered duration is shown in days and hours.
        assertTrue(texts(screen).toString(), texts(screen).contains("1日 0小時"));
        // A morning leave ends when the morning does.
        screen.findViewById(R.id.radioBtn_am).performClick();
        AppRun.settle();
        assertEquals("1", sent("req_cycle_date/select").getString("day_type"));

        // Reason item 1 is the text sent later as req_reason.
        pick(screen, R.id.linear_reason, 1);
        // The quick link of the teacher's usual agent.
        TextView quick = screen.findViewById(R.id.tv_alt_quick);
        ((Spanned) quick.getText()).getSpans(0, quick.length(), ClickableSpan.class)[0].onClick(quick);
        AppRun.settle();
        // The quick link fills in the usual agent, teacher 7, and asks the tool for that teacher.
        assertEquals("7", sent("reqleave_tool/select").getString("teaid"));
        // A hold agent on leave at that time is named in a warning.
        pick(screen, R.id.linear_hold_dept, 0);
        // Item 1 is teacher 8; the stub reports that teacher on leave, so a warning appears.
        pick(screen, R.id.linear_hold_name, 1);
        AppRun.settle();
        assertEquals("陳老師於您的請假時間內已請假，無法擔任導代", message());
        // Reopened, the choosers keep the position names.
        pick(screen, R.id.linear_hold_name, 0);
        pick(screen, R.id.linear_alt_dept, 0);
        pick(screen, R.id.linear_alt_name, 0);
        pick(screen, R.id.linear_alt_name, 0);
        AppRun.settle();

        // The first send is answered with a failure whose full text, code included, is shown while
        // the form stays open.
        screen.findViewById(R.id.sendCardView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("E12:假單時間重疊", message());
        assertFalse(screen.isFinishing());
        JSONObject leave = sent("reqleave/insert");
        assertEquals("2", leave.getString("reqclassify_no"));
        assertEquals("事假", leave.getString("reqclassify_name"));
        // Start and end are the morning half of the shown hours, 08:00 to 12:00, on the picked
        // day.
        assertEquals("202612160800", leave.getString("req_start"));
        assertEquals("202612161200", leave.getString("req_end"));
        assertEquals("1", leave.getString("allday"));
        assertEquals("家中有事", leave.getString("req_reason"));
        assertEquals(7, leave.getInt("req_alt"));
        assertEquals("李老師", leave.getString("req_alt_name"));
        assertEquals("教務處", leave.getString("alt_dept_name"));
        assertEquals("P2", leave.getString("alt_posid"));
        assertEquals("組長", leave.getString("alt_posid_name"));
        // The holder sent is teacher 7, picked after the warning about teacher 8.
        assertEquals(7, leave.getInt("req_hold"));
        assertEquals("D1", leave.getString("hold_dept"));
        assertEquals("組長", leave.getString("hold_posid_name"));
        assertEquals(88, leave.getInt("teaid"));
        assertEquals("2", leave.getString("catagory"));
        assertEquals("E", leave.getString("schooltype"));

        // Value 1 makes the send succeed, so a toast shows and the screen finishes.
        server.answer(LEAVE + "reqleave/insert", "{\"result\":{\"value\":1}}");
        screen.findViewById(R.id.sendCardView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals(screen.getString(R.string.leave_agent_leave_insert_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Puts back the failing answer, since the shared server keeps overrides between tests.
        server.answer(LEAVE + "reqleave/insert", "{\"result\":{\"value\":0,\"extra\":{\"message\":\"E12:假單時間重疊\"}}}");
    }

    @Test
    public void compLeaveTakesTheChosenCompTime() throws Exception {
        Activity screen = form();
        // Item 2 is the comp leave, asked for with type "6".
        pick(screen, R.id.linear_leave_type, 2);
        screen.findViewById(R.id.tv_comp).performClick();
        Activity comp = AppRun.nextScreen(screen);
        assertEquals(NewLeaveAgentApplyComp.class, comp.getClass());
        JSONObject asked = sent("cpsleave/select");
        assertEquals(88, asked.getInt("teaid"));
        assertEquals("6", asked.getString("reqclassify_no"));
        AppRun.tap(comp, "2026/11/02 校慶加班 4小時");
        AppRun.tap(comp, "2026/11/20 研習 6小時");
        // Confirming with two entries chosen finishes the comp screen with a result.
        AppRun.tap(comp, "確定");
        assertTrue(comp.isFinishing());
        // Robolectric does not pass a result between activities by itself, so the comp screen's
        // result is handed to the form.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(comp).getResultCode(), shadowOf(comp).getResultIntent());
        // 10 hours: a day of 8 and 2.
        assertTrue(texts(screen).toString(), texts(screen).contains("  已選擇補休單(1日2時)"));
    }

    @Test
    public void mourningLeaveNeedsItsObjectAndSendsItsAttachment() throws Exception {
        // Opened from the statistics screen, which also has the application link.
        NewLeaveAgentStatistics statistics = Robolectric.buildActivity(NewLeaveAgentStatistics.class).setup().get();
        statistics.findViewById(R.id.applicationLinear).performClick();
        Activity screen = AppRun.nextScreen(statistics);
        // Item 1 is the mourning leave, which adds an object chooser and uses half-day units.
        pick(screen, R.id.linear_leave_type, 1);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("喪假", "選擇喪亡對象", "最小單位：半天")));
        screen.findViewById(R.id.sendCardView).performClick();
        assertEquals("請選擇喪亡對象", message());
        pick(screen, R.id.linear_leave_sub_type, 0);
        // The chosen object's name appears on the form.
        assertTrue(texts(screen).contains("父母"));
        // Choosing the type again drops the object chosen before.
        pick(screen, R.id.linear_leave_type, 1);
        screen.findViewById(R.id.sendCardView).performClick();
        assertEquals("請選擇喪亡對象", message());
        pick(screen, R.id.linear_leave_sub_type, 1);
        screen.findViewById(R.id.sendCardView).performClick();
        // With the object chosen, the next missing field is the reason.
        assertEquals("請輸入請假事由", message());
        ((TextView) screen.findViewById(R.id.edit_reason)).setText("奔喪");
        AppRun.settle();

        // A substitute for a lesson of the leave: the lesson picked, a teacher chosen for it.
        RecyclerView lessons = screen.findViewById(R.id.substituteRecyclerView);
        assertTrue(texts(lessons).toString(), texts(lessons).containsAll(java.util.Arrays.asList("第1節", "三年一班", "國語", "未排代")));
        // Checking the first lesson marks it as the one needing a substitute.
        lessons.getChildAt(0).findViewById(R.id.checkbox_lesson).performClick();
        screen.findViewById(R.id.start_substitute_button).performClick();
        AppRun.settle();
        // The substitute query lists the checked lessons in "jary", each with its lesson number
        // and class.
        JSONObject lesson = sent("reqleave_tool/select").getJSONArray("jary").getJSONObject(0);
        assertEquals("1", lesson.getString("lesson"));
        assertEquals("301", lesson.getString("clsno"));
        RecyclerView people = null;
        // Searches the shown dialogs for the person list; if several hold one, the last found
        // wins.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.personRecyclerView) != null) people = d.findViewById(R.id.personRecyclerView);
        }
        assertTrue(texts(people).toString(), texts(people).containsAll(java.util.Arrays.asList("李老師", "陳老師", "本節已有課")));
        // Choosing the first person, teacher 7, fills the lesson's substitute.
        people.getChildAt(0).findViewById(R.id.action_button).performClick();
        AppRun.settle();
        assertTrue(texts(lessons).toString(), texts(lessons).contains("李老師"));

        // A real temporary file, so its path can be picked and shown.
        java.io.File file = java.io.File.createTempFile("proof", ".pdf");
        screen.findViewById(R.id.tv_add_file).performClick();
        // Item 2 of the attachment chooser starts a GET_CONTENT pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        android.content.Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        assertTrue(texts(screen).contains(file.getPath()));

        screen.findViewById(R.id.sendCardView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settled twice: the file upload's reply has to come back before the leave is sent and
        // answered.
        AppRun.settle();
        AppRun.settle();
        assertTrue(server.last("oauth_upload/service/web-leave_agent/file/save") != null);
        // The leave goes once the file is kept, with the path the server gave.
        JSONObject leave = sent("reqleave/insert");
        // file1 carries the path the upload answered, not the local file path.
        assertEquals("/central/webapi/leave/proof.pdf", leave.getString("file1"));
        assertEquals("12", leave.getString("reqclassify_no"));
        assertEquals("S", leave.getString("object"));
        assertEquals("奔喪", leave.getString("req_reason"));
        // The substitute chosen for the lesson goes out in switch_info as sub_teaid "7".
        assertEquals("7", leave.getJSONArray("switch_info").getJSONObject(0).getString("sub_teaid"));
    }
}
