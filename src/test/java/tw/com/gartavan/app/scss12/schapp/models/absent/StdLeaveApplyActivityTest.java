/*
 * Drives StdLeaveApplyActivity under Robolectric against a SchoolServer loaded from start.json and
 * absent.json, and checks both what the form shows and the JSON it posts. Each test starts from a
 * fresh process, logged in as a teacher with homeroom rights "3" for web-absent. It then reaches
 * the form by a stdid extra, the parent homepage hot key or a roll-call message, picks a leave
 * type and lessons, and confirms the send dialog. Checks read the latest request recorded for each
 * service path through server.last(...), usually its "para" object. A check therefore sees only
 * the newest call on that path.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** A teacher applies a student's leave (opened by the student picker with the student's stdid). */
@RunWith(RobolectricTestRunner.class)
public class StdLeaveApplyActivityTest {
    /**
     * Shared by every test in the class and started once in startServer. The shown code never
     * clears answers registered inside one test, such as the parent's userinfo, before the next
     * test runs.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "absent.json");
        // This answer applies only to inserts sent with abslib=D, and it carries
        // need_file_message. The refusal test sends 事假 with 第二節 and expects exactly that message
        // back.
        server.answer("web-absent/service/oauth_data/stdleave/insert|abslib=D",
                "{\"result\":{\"list\":[{\"value\":0}],\"extra\":{\"need_file_message\":\"事假請附證明文件\"}}}");
    }

    @Before
    public void login() throws Exception {
        // The order matters: the fresh process drops earlier state, login gives a teacher session,
        // and only then are the homeroom rights set. The first test checks the "3" as the year
        // parameter of the option request.
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        AppRun.homeroomTeacher("web-absent", "3");
    }

    /**
     * setup() runs the activity through create, start and resume with the stdid extra. settle()
     * then lets the student and calendar loads finish, so callers can assert on the filled form at
     * once.
     */
    private Activity open(int stdid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StdLeaveApplyActivity.class);
        intent.putExtra("stdid", stdid);
        Activity screen = Robolectric.buildActivity(StdLeaveApplyActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    /**
     * later() runs pending work before the tap. The positive click goes to whatever dialog is
     * newest: the send confirmation, or in the refusal test the error dialog, whose text
     * dialogText still reads afterwards. The final later() and settle() let the insert request and
     * its reply dialog come through.
     */
    private static void send(Activity screen) throws Exception {
        AppRun.later();
        AppRun.tap(screen, "送出");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.later();
        AppRun.settle();
    }

    /**
     * Collects every text in the newest dialog's view tree. The list's toString also serves as the
     * assertion message when a check fails.
     */
    private static String dialogText() {
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void appliesOneDaysLessons() throws Exception {
        Activity screen = open(501);
        // The "3" here is the value given to homeroomTeacher in login(), not a value taken from
        // the student.
        assertEquals("3", server.last("web-absent/service/oauth_data/selectoption/select").params
                .getJSONObject("para").getString("year"));
        JSONObject calendar = server.last("web-absent/service/oauth_data/setschcalendar/select").params.getJSONObject("para");
        assertEquals(501, calendar.getInt("stdid"));
        // The texts cover the student card for stdid 501 plus the calendar day 2026/12/15 with its
        // two lessons.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("三年一班", "5號", "林小華", "男",
                "病假", "事假", "2026/12/15(二)", "第一節", "第二節")));

        AppRun.tap(screen, "病假");
        AppRun.tap(screen, "第一節");
        ((EditText) screen.findViewById(R.id.memoEdit)).setText("發燒");
        send(screen);

        JSONObject sent = server.last("web-absent/service/oauth_data/stdleave/insert").params.getJSONObject("para");
        assertEquals("B", sent.getString("abslib"));
        assertEquals("發燒", sent.getString("lsnmemo"));
        JSONObject day = sent.getJSONArray("dates").getJSONObject(0);
        assertEquals("20261215", day.getString("date"));
        assertEquals(501, day.getInt("stdid"));
        // Tapping 第一節 sends lesson id 11. The long-leave test shows the day's lessons are [11,12],
        // so 第二節 would be 12.
        assertEquals("[11]", day.getJSONArray("lsnids").toString());
        // No activity was picked, so acts is sent as an empty array rather than left out.
        assertEquals(0, day.getJSONArray("acts").length());
        // The server asks for paper proof; confirming closes the form with RESULT_OK.
        assertTrue(dialogText(), dialogText().contains("提醒您，這筆假單需繳付紙本證明，請記得交付給學校 !"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the pending work from the click, so the result code and finishing state are set
        // before they are read.
        AppRun.later();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parentAppliesForTheChildFromTheHomepage() throws Exception {
        // A parent signed in; the parent's role carries the child (stdid 502), the user's own id is another (1024).
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUser(new JSONObject().put("role", "par"));
        server.answer("oauth_auth/service/token/oauth_userinfo/select",
                "{\"result\":{\"list\":[{\"identity\":\"par\",\"name\":\"陳媽媽\",\"schno\":\"353601\"}]}}");
        // The parent's role entry carries stdid "502" and grants web-absent. That stdid, not the
        // user's own id, is what the form must use.
        server.answer("web-app_program/service/oauth_data/app_program_auth/select", "{\"result\":{\"list\":[{\"roles\":[{\"role\":\"par\","
                + "\"ca_index\":\"0\",\"schno\":\"353601\",\"schname\":\"示範國民小學\",\"posname\":\"家長\",\"stdid\":\"502\"}],"
                + "\"progs\":[{\"prog_name_en\":\"web-absent\",\"prog_dir\":\"web-absent\",\"auth\":\"1\"}]}]}}");
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(tw.com.gartavan.app.scss12.schapp.MainActivity.class).setup().get());
        AppRun.tap(home, "應用");
        AppRun.settle();
        AppRun.tap(home, "首頁");
        AppRun.settle();
        // The tap is limited to hotKeyLayout, so it only hits a view with the same label inside
        // the homepage hot keys.
        AppRun.tap(home.findViewById(R.id.hotKeyLayout), "學生請假");
        Activity screen = AppRun.nextScreen(home);
        assertEquals(StdLeaveApplyActivity.class, screen.getClass());
        // The calendar request carries 502 from the role, which confirms the form was opened for
        // the child.
        assertEquals(502, server.last("web-absent/service/oauth_data/setschcalendar/select").params
                .getJSONObject("para").getInt("stdid"));
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("6號", "陳小美")));
    }

    @Test
    public void sendsAPickedPhotoWithTheLeave() throws Exception {
        Activity screen = open(501);
        AppRun.tap(screen, "上傳附件");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real file is written and its file Uri is returned as the pick result, so the form can
        // read it. The form then lists it by its name, proof.jpg.
        java.io.File photo = new java.io.File(screen.getFilesDir(), "proof.jpg");
        java.nio.file.Files.write(photo.toPath(), "proof".getBytes());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        assertTrue(texts(screen).contains("proof.jpg"));

        AppRun.tap(screen, "病假");
        AppRun.tap(screen, "第一節");
        send(screen);
        String insert = "web-absent/service/oauth_data/stdleave/insert";
        // The upload and the insert finish over several settles. The loop settles up to ten times,
        // until an insert whose body names file1 appears, so a stalled upload ends in a failed
        // assertion rather than a hang.
        for (int i = 0; i < 10 && (server.last(insert) == null || !server.last(insert).body.contains("file1")); i++) {
            AppRun.settle();
        }
        assertTrue(server.last("oauth_upload/service/web-absent/file/save").body.contains("stdleave"));
        // file1 holds the saved path under /central/stdleave, ending in the picked file's name.
        assertEquals("/central/stdleave/proof.jpg", server.last(insert).params
                .getJSONObject("para").getString("file1"));
    }

    @Test
    public void aRollCallMessagePresetsItsPeriods() throws Exception {
        Intent message = new Intent();
        // Fills the empty intent from the message JSON: student 501, date 20261215 and
        // leave_absorders "2". The form is then built from that intent with no stdid extra.
        app.qualatro.QualaTroUtil.handleQualaTroIntent(RuntimeEnvironment.getApplication(), message, new JSONObject()
                .put("module", "web-absent").put("action", "morning_stdleave_apply").put("history_stdid", 501)
                .put("leave_date", "20261215").put("leave_absorders", "2"));
        Activity screen = Robolectric.buildActivity(StdLeaveApplyActivity.class, message).setup().get();
        AppRun.settle();
        assertEquals("20261215", server.last("web-absent/service/oauth_data/setschcalendar/select").params
                .getJSONObject("para").getString("date"));
        AppRun.tap(screen, "病假");
        send(screen);
        JSONObject day = server.last("web-absent/service/oauth_data/stdleave/insert").params.getJSONObject("para")
                .getJSONArray("dates").getJSONObject(0);
        // Only 病假 was tapped, yet lesson 12 is sent, so leave_absorders "2" preselected the second
        // lesson.
        assertEquals("[12]", day.getJSONArray("lsnids").toString());
    }

    @Test
    public void longLeaveTakesEveryLessonAndActivity() throws Exception {
        Activity screen = open(501);
        // Turning on longCheck makes the calendar request a date range, shown by the date2 key.
        screen.findViewById(R.id.longCheck).performClick();
        AppRun.settle();
        JSONObject range = server.last("web-absent/service/oauth_data/setschcalendar/select").params.getJSONObject("para");
        assertTrue(range.has("date2"));

        AppRun.tap(screen, "病假");
        send(screen);
        JSONObject day = server.last("web-absent/service/oauth_data/stdleave/insert").params.getJSONObject("para")
                .getJSONArray("dates").getJSONObject(0);
        // No lesson or activity was tapped, yet both lessons and the activity A07 are sent.
        assertEquals("[11,12]", day.getJSONArray("lsnids").toString());
        assertEquals("[\"A07\"]", day.getJSONArray("acts").toString());
    }

    @Test
    public void refusesAnIncompleteFormAndShowsTheServersReason() throws Exception {
        Activity screen = open(501);
        // Taking the request count here lets the test prove that the two rejected sends below
        // reached no server.
        int sent = server.requests().size();
        send(screen);
        assertTrue(dialogText(), dialogText().contains("請選擇請假類別"));
        AppRun.tap(screen, "事假");
        send(screen);
        assertTrue(dialogText(), dialogText().contains("請選擇請假節次"));
        assertEquals(sent, server.requests().size());

        // With 事假 and 第二節 the form is complete and posts with abslib D. The matching answer's
        // need_file_message is shown, and the form stays open.
        AppRun.tap(screen, "第二節");
        send(screen);
        assertTrue(dialogText(), dialogText().contains("事假請附證明文件"));
        assertTrue(!screen.isFinishing());

        // A student the app does not keep: the form says so and closes.
        Activity unknown = open(999);
        assertTrue(dialogText(), dialogText().contains("找不到學生資料"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.later();
        assertTrue(unknown.isFinishing());
    }
}
