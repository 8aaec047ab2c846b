/*
 * Robolectric tests that drive the IPoint home screen and the screens it opens against a stub
 * school server. The server is started once per class from ipoint.json, and every test begins with
 * a fresh process and a teacher login. A screen is opened either directly with a uuid extra
 * (openMain) or through the apps grid with a chosen role list (fromGrid). Assertions read back the
 * "para" object the app posted (para, sent) and the texts on screen. Any test that overrides a
 * stub answer reloads ipoint.json afterwards, because the one static server is shared by every
 * test in the class.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import data.ClassRepository;
import data.StudentRepository;
import app.session.SessionManager;
import com.github.mikephil.charting.charts.RadarChart;
import standin.SchoolServer;
import tw.com.gartavan.app.scss12.schteaapp.R;
import testsupport.AppRun;

/**
 * The IPoint activity home, opened as the module's list opens it (extra uuid), for a teacher
 * who manages and gives points in the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class IpointMainActivityTest {
    /**
     * Shared by all tests of the class, so an answer one test overrides stays in force for the
     * next test unless the stub file is reloaded.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so every test starts from the answers in ipoint.json.
        server = AppRun.startServer("ipoint.json");
    }

    @Before
    public void login() throws Exception {
        // Runs before the login on every test, so each test logs in on a newly started process.
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /** The school's classes and students, as the login's sync keeps them. */
    static void keepSchool() throws Exception {
        // Three classes in years 1, 3 and C; the class-list test expects only the year 3 and C
        // classes to appear.
        ClassRepository.getInstance(RuntimeEnvironment.getApplication()).saveAll(new JSONArray()
                .put(new JSONObject().put("schno", "353601").put("year", "1").put("classno", "01").put("classid", "101").put("classname", "一年一班"))
                .put(new JSONObject().put("schno", "353601").put("year", "3").put("classno", "05").put("classid", "305").put("classname", "三年五班"))
                .put(new JSONObject().put("schno", "353601").put("year", "C").put("classno", "01").put("classid", "C01").put("classname", "高三甲班")));
        // Both students sit in class 305; student 101's idno is the permit_idno that the
        // student-row test expects.
        StudentRepository.getInstance(RuntimeEnvironment.getApplication()).saveAll(new JSONArray()
                .put(new JSONObject().put("stdid", "101").put("idno", "S100000001").put("name", "陳小華").put("schno", "353601")
                        .put("year", "3").put("classno", "05").put("classid", "305").put("seatno", "1").put("sex", "2"))
                .put(new JSONObject().put("stdid", "102").put("idno", "S100000002").put("name", "李大同").put("schno", "353601")
                        .put("year", "3").put("classno", "05").put("classid", "305").put("seatno", "2").put("sex", "1")));
    }

    static Activity openMain() throws Exception {
        // act-1 is the activity uuid that the stub data answers for a teacher.
        return openMain("act-1");
    }

    static Activity openMain(String uuid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IpointMainActivity.class).putExtra("uuid", uuid);
        // setup() runs the activity through create, start and resume; settle() then lets the app's
        // requests finish before anything is read.
        Activity main = Robolectric.buildActivity(IpointMainActivity.class, intent).setup().get();
        AppRun.settle();
        return main;
    }

    static JSONObject para(String path) throws Exception {
        // Only the latest request to the path counts, and its params must hold a "para" object or
        // getJSONObject throws.
        return server.last("web-ipoint/service/oauth_data/" + path).params.getJSONObject("para");
    }

    /** What the app sent last to a path with this method. */
    static JSONObject sent(String path, String method) throws Exception {
        // Walks from the newest request backwards, so the latest match wins. The path alone is not
        // enough because record/select is sent with both getRecord and getGiveRecord.
        for (int i = server.requests().size() - 1; i >= 0; i--) {
            SchoolServer.Request request = server.requests().get(i);
            JSONObject para = request.params.optJSONObject("para");
            if (request.path.endsWith(path) && para != null && method.equals(para.optString("method"))) return para;
        }
        // Failing here, instead of returning null, makes a missing request show up as a clear test
        // failure.
        throw new AssertionError("nothing sent to " + path + " " + method);
    }

    /** A role of the account's role list, as the program grant lists it. */
    static JSONObject role(String role, String caIndex) throws Exception {
        // School and position are fixed here. Callers put extra fields such as schooltype, clsno
        // or stdid on the returned object.
        return new JSONObject().put("role", role).put("ca_index", caIndex).put("schno", "353601").put("posid", "1").put("posname", "教師");
    }

    /** From the start, the apps grid's 榮譽積點 with these roles granted (the first is signed in). */
    static Activity fromGrid(JSONObject... roles) throws Exception {
        // Loads start.json so that the apps-grid flow has answers before the grant list below is
        // replaced.
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        // The grant list carries the given roles and grants web-ipoint with auth "1", so the grid
        // offers the program.
        server.answer("web-app_program/service/oauth_data/app_program_auth/select", new JSONObject().put("result", new JSONObject()
                .put("list", new JSONArray().put(new JSONObject().put("roles", new JSONArray(Arrays.asList(roles)))
                        .put("progs", new JSONArray().put(new JSONObject().put("prog_name_en", "web-ipoint").put("auth", "1")))))).toString());
        Intent open = AppRun.fromAppsGrid("榮譽積點");
        // The activity is built from the grid's own intent, so it carries no uuid extra.
        Activity main = Robolectric.buildActivity(IpointMainActivity.class, open).setup().get();
        AppRun.settle();
        return main;
    }

    @Test
    public void opensFromTheAppsGridOnTheFirstActivity() throws Exception {
        Activity main = fromGrid(role("sch", "0"));
        // No uuid: the activity list is asked for, and its first activity opens.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("ipoint/select")
                && !r.params.optJSONObject("para").has("activity_uuid")));
        // para() reads only the latest select, which is the one made for the first activity of the
        // list: act-1.
        assertEquals("act-1", para("ipoint/select").getString("activity_uuid"));
        assertTrue(texts(main).toString(), texts(main).contains("閱讀好習慣"));
    }

    @Test
    public void managerSeesTheDayAndTakesBackAGivenPoint() throws Exception {
        Activity main = openMain();
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("閱讀好習慣", "已發出點數", "120", "380", "30501", "陳小華")));
        JSONObject sent = para("ipoint/select");
        assertEquals("act-1", sent.getString("activity_uuid"));
        // The teacher's role "sch" is passed as given.
        assertEquals("sch", sent.getString("role"));

        // The day before: the school's records of that day.
        main.findViewById(R.id.btn_last).performClick();
        AppRun.settle();
        // The expected sdate is built with the same DateUtil calls, so the test follows the real
        // clock; "0000" is appended to the date.
        String yesterday = app.util.DateUtil.addDays(app.util.DateUtil.getNow(8), -1);
        assertEquals(yesterday + "0000", sent("record/select", "getRecord").getString("sdate"));

        // 給點歷程: the points this teacher gave, from the first of the month to today.
        AppRun.tap(main, "給點歷程");
        // nextScreen builds the activity that the previous screen started.
        Activity records = AppRun.nextScreen(main);
        assertEquals(IpointRecordActivity.class, records.getClass());
        assertTrue(texts(records).toString(), texts(records).containsAll(Arrays.asList("給點歷程", "三年五班 陳小華", "3點")));
        // One header: the points this teacher holds to give.
        assertTrue(texts(records).toString(), texts(records).contains("可發點數") && !texts(records).contains("剩餘點數"));
        // The record list asks with the logged-in teacher's idno, the same value the role-change
        // test expects for the teacher role.
        assertEquals("A123456789", para("record/select").getString("idno"));

        // The record, and 收回點數 after the question.
        AppRun.tap(records, "三年五班 陳小華");
        Activity detail = AppRun.nextScreen(records);
        assertEquals(IpointRecordDetailActivity.class, detail.getClass());
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList("主動幫忙同學", "王小明老師 給點", "午餐時間", "rec-1")));
        AppRun.tap(detail, "收回點數");
        // Removal happens only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        JSONObject removed = para("record/update");
        assertEquals("removeRecord", removed.getString("method"));
        assertEquals("rec-1", removed.getString("uuid"));
        // The status value sent with removeRecord is checked exactly as the app sends it.
        assertEquals("8", removed.getString("status"));
        // After a removal the detail screen finishes itself.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void studentRowOpensTheStudentsPoints() throws Exception {
        // Without the kept students, the tapped row would have no student record to give the
        // permit_idno.
        keepSchool();
        Activity main = openMain();
        AppRun.tap(main, "陳小華");
        Activity records = AppRun.nextScreen(main);
        assertEquals(IpointRecordActivity.class, records.getClass());
        // Points received, each with who gave them; the student's points left: 100 - 30 - 20.
        assertTrue(texts(records).toString(), texts(records).containsAll(Arrays.asList("林老師老師 給點", "作業全對", "2點", "50")));
        // The record list asks for the tapped student by idno; student 101 maps to S100000001.
        assertEquals("S100000001", sent("record/select", "getRecord").getString("permit_idno"));
    }

    @Test
    public void classListShowsTheActivitysGradesAndOpensAClass() throws Exception {
        keepSchool();
        Activity main = openMain();
        AppRun.tap(main, "班級列表");
        Activity list = AppRun.nextScreen(main);
        assertEquals(IpointClassListActivity.class, list.getClass());
        // grades "3,12": grade 3 and grade C (12) are shown; grade 1 is not part of 12.
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("三年五班", "高三甲班")));
        // The year 1 class is stored locally but must not appear in the list.
        assertTrue(texts(list).toString(), !texts(list).contains("一年一班"));
        AppRun.tap(list, "三年五班");
        Intent search = AppRun.nextIntent(list);
        assertEquals(IpointClassSearchActivity.class.getName(), search.getComponent().getClassName());
        // The class search gets the class by its classid extra, "305", not by its name.
        assertEquals("305", search.getStringExtra("classid"));
    }

    @Test
    public void emptyDayShowsNoData() throws Exception {
        // The "|method=getRecord" suffix overrides only that method's answer on record/select.
        String key = "web-ipoint/service/oauth_data/record/select|method=getRecord";
        try {
            server.answer(key, "{\"result\": {\"list\": []}}");
            Activity main = openMain();
            assertTrue(texts(main).toString(), texts(main).contains("查無資料"));
        } finally {
            // In finally, so the shared server gets its stub data back even when an assertion
            // fails.
            server.load(java.nio.file.Paths.get("stubs/data/ipoint.json"));
        }
    }

    @Test
    public void studentsChartScalesTheLargestSumBySize() throws Exception {
        // A student's home draws the day's points by reason type; four types take the radar.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUser(new JSONObject().put("role", "std"));
        // A "0" is put before each type number, giving reason_type_id values "01" to "04".
        JSONArray rows = new JSONArray();
        int[][] points = {{1, -6}, {1, -4}, {2, -5}, {3, -5}, {4, -2}};
        for (int[] row : points) rows.put(new JSONObject().put("reason_type_id", "0" + row[0]).put("point", row[1]));
        String key = "web-ipoint/service/oauth_data/record/select|method=getRecord";
        try {
            server.answer(key, new JSONObject().put("result", new JSONObject().put("list", rows)).toString());
            // Both flags are false, so the home opens without manager or giver rights.
            server.answer("web-ipoint/service/oauth_data/ipoint/select|activity_uuid=act-3", "{\"result\": {\"list\": [{\"uuid\": \"act-3\", "
                    + "\"activity_name\": \"閱讀好習慣\", \"edate\": \"203007312359\", \"is_manage\": false, \"is_giver\": false}]}}");
            Activity main = openMain("act-3");
            RadarChart chart = main.findViewById(R.id.chart1);
            float largest = 0;
            // Reads the first four entries of the first data set, one for each reason type.
            for (int i = 0; i < 4; i++) {
                largest = Math.max(largest, chart.getData().getDataSets().get(0).getEntryForIndex(i).getValue());
            }
            // Sums -10, -5, -5, -2: the largest size reaches 95, not Infinity.
            assertEquals(95f, largest, 0.01f);
        } finally {
            server.load(java.nio.file.Paths.get("stubs/data/ipoint.json"));
        }
    }

    @Test
    public void aRoleChangedInTheProcessAsksForItsOwnPoints() throws Exception {
        keepSchool();
        // The parent role names child 101, whom keepSchool links to idno S100000001.
        JSONObject parent = role("par", "0").put("stdid", "101").put("clsno", "305");
        JSONObject teacher = role("sch", "1");
        fromGrid(parent, teacher);
        // The parent asks for the child's activities.
        assertEquals("S100000001", para("ipoint/select").getString("idno"));
        // For the parent, the query goes out as the child, with role "std".
        assertEquals("std", para("ipoint/select").getString("role"));

        // The account changes to its teacher role, as ChangeRoleActivity keeps it.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUser(teacher);
        AppRun.later();
        // Same role list as before; only the current user set above differs, and it decides which
        // role the query uses.
        Activity main = fromGrid(parent, teacher);
        assertEquals("A123456789", para("ipoint/select").getString("idno"));
        assertEquals("sch", para("ipoint/select").getString("role"));
        // A teacher's home also loads the points it gave, asked for with getGiveRecord and the
        // teacher's idno.
        assertEquals("A123456789", sent("record/select", "getGiveRecord").getString("idno"));
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("已發出點數", "120")));
    }

    @Test
    public void aStudentsRecordWithoutReasonTypeIsDrawn() throws Exception {
        // A student (school type 2): the activity act-4, whose records of the day have a type and none.
        Activity main = fromGrid(role("std", "0").put("schooltype", "2").put("clsno", "305"));
        assertEquals("act-4", sent("record/select", "getRecord").getString("activity_uuid"));
        com.github.mikephil.charting.charts.BarChart chart = main.findViewById(R.id.chart1);
        // Both of the day's records become bars, including the one without a reason type.
        assertEquals(2, chart.getData().getDataSets().get(0).getEntryCount());
        assertTrue(texts(main).toString(), texts(main).contains("運動小達人"));
    }

    @Test
    public void classListForAGiverWithoutHomeroomClassSaysSo() throws Exception {
        keepSchool();
        // A giver of act-2 (school type 3) who is no class's homeroom teacher.
        Activity main = fromGrid(role("sch", "0").put("schooltype", "3").put("userid", "1024"));
        AppRun.tap(main, "班級列表");
        Activity list = AppRun.nextScreen(main);
        assertEquals(IpointClassListActivity.class, list.getClass());
        // The list still opens, but it shows a dialog saying the teacher has no class.
        assertEquals("查無教師的班級", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void giveListsTheActivitysReasonsAndOpensGivingWithOne() throws Exception {
        Activity main = fromGrid(role("sch", "0"));
        AppRun.tap(main, "給點");
        Activity reasons = AppRun.nextScreen(main);
        assertEquals(IpointReasonActivity.class, reasons.getClass());
        // The reason list asks for the reasons of the activity the home has open.
        assertEquals("act-1", para("reason/select").getString("activity_uuid"));
        assertTrue(texts(reasons).toString(), texts(reasons).containsAll(Arrays.asList("品德", "主動幫忙同學 (3點)", "上課遲到 (-1點)")));
        AppRun.tap(reasons, "主動幫忙同學 (3點)");
        Activity give = AppRun.nextScreen(reasons);
        assertEquals(IpointGiveActivity.class, give.getClass());
        // The chosen reason travels to the give screen as a JSON string extra.
        assertEquals("rsn-1", new JSONObject(give.getIntent().getStringExtra("reason")).getString("uuid"));
        assertTrue(texts(give).toString(), texts(give).containsAll(Arrays.asList("閱讀好習慣", "主動幫忙同學", "3點")));

        // A failed reply shows the text after the code, as the iPoint screens do.
        assertEquals("事由讀取失敗", failedMessage(main, "給點", "reason/select", "E31:事由讀取失敗"));
    }

    /** The message shown when the screen a tap opens gets this failure from the path. */
    static String failedMessage(Activity from, String tap, String path, String message) throws Exception {
        // The answer text starts with "HTTP 500" and carries a JSON body whose message is a code,
        // a colon and the text.
        server.answer("web-ipoint/service/oauth_data/" + path, "HTTP 500 " + new JSONObject().put("message", message));
        AppRun.later();
        AppRun.tap(from, tap);
        AppRun.nextScreen(from);
        // The stubs are reloaded before the dialog is read, so later steps of the calling test see
        // normal answers.
        server.load(java.nio.file.Paths.get("stubs/data/ipoint.json"));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void moreListsTheAnnouncementsToOpenOrAdd() throws Exception {
        Activity main = fromGrid(role("sch", "0"));
        AppRun.tap(main, "更多");
        Activity list = AppRun.nextScreen(main);
        assertEquals(IpointAnnActivity.class, list.getClass());
        // The announcement list asks with the home's activity uuid.
        assertEquals("act-1", para("announce/select").getString("activity_uuid"));
        AppRun.tap(list, "期末兌換日");
        Activity detail = AppRun.nextScreen(list);
        assertEquals(IpointAnnDetailActivity.class, detail.getClass());
        // The detail shows the announcement's body text.
        assertTrue(texts(detail).toString(), texts(detail).contains("一月十日中午兌換獎品"));
        // The manager's add button opens an empty form.
        AppRun.tap(list, "功能");
        Activity form = AppRun.nextScreen(list);
        assertEquals(IpointAnnNewActivity.class, form.getClass());
        assertTrue(texts(form).toString(), texts(form).contains("新增公告"));

        // The shown message drops the "E32:" code before the text.
        assertEquals("公告讀取失敗", failedMessage(main, "更多", "announce/select", "E32:公告讀取失敗"));
    }

    @Test
    public void pointsHeaderRanksTheListedStudents() throws Exception {
        Activity main = fromGrid(role("sch", "0"));
        // Tapping the total-points header opens the ranking.
        AppRun.tap(main, "總點數");
        Activity rank = AppRun.nextScreen(main);
        assertEquals(IpointRankActivity.class, rank.getClass());
        // Opened from the home, the ranking is a school ranking (校排).
        assertTrue(texts(rank).toString(), texts(rank).containsAll(Arrays.asList("閱讀好習慣", "校排", "陳小華", "5點")));
    }

    @Test
    public void studentsRecordOpensTheReadOnlyDetailWithTypeAndLimitNames() throws Exception {
        Activity main = fromGrid(role("std", "0").put("schooltype", "2").put("clsno", "305"));
        AppRun.tap(main, "積點歷程");
        Activity records = AppRun.nextScreen(main);
        assertEquals(IpointRecordActivity.class, records.getClass());
        AppRun.tap(records, "跳繩");
        Activity detail = AppRun.nextScreen(records);
        // A student's record detail is the older ipoint package's screen, not the ipoint_new one.
        assertEquals(tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointRecordDetailActivity.class, detail.getClass());
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList("IPoint-積點歷程", "運動小達人", "林老師老師 給點",
                "品德", "每日上限", "跳繩", "rec-5")));
    }
}
