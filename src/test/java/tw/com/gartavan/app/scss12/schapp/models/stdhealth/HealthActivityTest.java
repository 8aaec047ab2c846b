/*
 * Exercises the health module's routing and screens against one server shared by the class. Before
 * each test, keepSchool saves the program grants, two classes and two students as the homepage
 * would. HealthActivity then decides, from the grants and the user's position, whether to show the
 * class grid, forward to the health room or refuse. The class grid test walks one path end to end:
 * grid, switch, health room tabs, ending a rest and opening a visit's tags. Visit rows join the
 * class name, seat and student name from the saved lists.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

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

import java.util.Arrays;
import java.util.List;

import app.session.SessionManager;
import app.util.HealthUtils;
import app.util.DateUtil;
import data.ClassRepository;
import data.PreferenceHelper;
import data.StudentRepository;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The health module: the class grid with the switch to the health room (both programs granted, a
 * teacher who is not the nurse), the health room's visits in tabs, ending a rest, a visit's tags,
 * and the statistics page. The grants, classes and students are kept as the homepage keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest {
    static SchoolServer server;
    /**
     * The visit list path, read both for its last parameters and to find a reload after an update.
     */
    static final String SELECT = "web-stdhealth/service/oauth_data/health_acc/select";

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("stdhealth.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Both programs are granted with auth "4", the default every test starts from.
        keepSchool(RuntimeEnvironment.getApplication(), "4", "4");
    }

    /** The programs granted (app_program_auth) and the school's classes and students (app_info_reflash). */
    static void keepSchool(Context context, String stdHealth, String webHealth) throws Exception {
        // The school's program list opens the new health version (method_list).
        app.core.SchoolApp.getInstance().getModuleMap().put("health_new_version", "");
        // Each call adds grant rows; calling keepSchool again with other auth values changes them
        // mid-test, as the routing test does with "0" for web-health.
        PreferenceHelper.getInstance(context).insertFromJson(new JSONObject()
                .put("prog_dir", "stdhealth").put("prog_name", "保健室").put("auth", stdHealth));
        PreferenceHelper.getInstance(context).insertFromJson(new JSONObject()
                .put("prog_dir", "web-health").put("prog_name", "健康中心").put("auth", webHealth));
        ClassRepository.getInstance(context).saveAll(new JSONArray(
                "[{\"year\":\"3\",\"classno\":\"01\",\"classid\":\"301\",\"classname\":\"三年一班\"},"
                        + "{\"year\":\"4\",\"classno\":\"01\",\"classid\":\"401\",\"classname\":\"四年一班\"}]"));
        // Both students are in class 3-01, at seats 5 and 8, so visit rows read like 三年一班 8號 林大同.
        StudentRepository.getInstance(context).saveAll(new JSONArray(
                "[{\"stdid\":1001,\"idno\":\"B223456789\",\"name\":\"陳小華\",\"year\":\"3\",\"classno\":\"01\",\"seatno\":\"5\",\"sex\":\"2\"},"
                        + "{\"stdid\":1002,\"idno\":\"C123456780\",\"name\":\"林大同\",\"year\":\"3\",\"classno\":\"01\",\"seatno\":\"8\",\"sex\":\"1\"}]"));
    }

    /** The apps grid's 學生健康, as the homepage reaches it. */
    private static Activity fromAppsGrid() throws Exception {
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/stdhealth.json"));
        // The grid tile is found by its label, and the intent it would send is built into an
        // activity.
        android.content.Intent open = AppRun.fromAppsGrid("學生健康");
        Activity health = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        assertEquals(HealthActivity.class, health.getClass());
        return health;
    }

    @Test
    public void fromTheAppsGridTheTopBarOpensTheClassAndTheTips() throws Exception {
        Activity health = fromAppsGrid();
        AppRun.settle();
        // startsWith is used because the switch label carries more text after its start.
        assertTrue(texts(health).toString(), texts(health).stream().anyMatch(t -> t.startsWith("切換至保健室")));
        // nextIntent takes each started intent in order, so each click is checked before the next.
        health.findViewById(R.id.top_bar_action).performClick();
        assertEquals(StdListActivity.class.getName(), AppRun.nextIntent(health).getComponent().getClassName());
        health.findViewById(R.id.top_bar_secondary).performClick();
        assertEquals(HealthQAActivity.class.getName(), AppRun.nextIntent(health).getComponent().getClassName());
    }

    @Test
    public void aSchoolWithoutTheNewVersionKeepsTheOldHealthRoom() throws Exception {
        String programs = "web-app_program/rest/service/program";
        // The finally reloads the module's answers even when an assertion fails, because the
        // program list answer is replaced inside the try.
        try {
            server.load(java.nio.file.Paths.get("stubs/data/start.json"));
            server.load(java.nio.file.Paths.get("stubs/data/stdhealth.json"));
            // A program list without the new-version entry makes HealthActivity forward to the old
            // StdHealthActivity and finish.
            server.answer(programs, "{\"result\": {\"list\": [{\"program_name_en\": \"stdhealth\", \"program_name\": \"學生健康\", "
                    + "\"sch\": \"1\", \"program_type\": \"APP\"}], \"extra\": {}}}");
            android.content.Intent open = AppRun.fromAppsGrid("學生健康");
            Activity health = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
            assertEquals(tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdHealthActivity.class.getName(),
                    AppRun.nextIntent(health).getComponent().getClassName());
            assertTrue(health.isFinishing());
        } finally {
            server.load(java.nio.file.Paths.get("stubs/data/stdhealth.json"));
        }
    }

    @Test
    public void classGridSwitchesToTheHealthRoomWhereARestEnds() throws Exception {
        // Built directly with no extras, so the grants and the position alone decide what opens;
        // here it is the class grid.
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        AppRun.settle();

        assertTrue(texts(health).toString(), texts(health).containsAll(Arrays.asList("健康中心", "三年一班", "四年一班")));
        assertEquals("2", ((android.widget.TextView) health.findViewById(R.id.tv_number)).getText().toString());
        JSONObject asked = server.last(SELECT).params.getJSONObject("para");
        // The visit list asks for the current date as DateUtil.getCurrentDate(8) formats it, so
        // the check follows the clock.
        assertEquals(DateUtil.getCurrentDate(8), asked.getString("sdate"));
        // firstPosName is a static field filled from the answer, so it keeps its value for later
        // tests in the same process.
        assertEquals("學務主任", HealthUtils.firstPosName);

        // A class tile passes its classid on as a string.
        AppRun.tap(health, "三年一班");
        Intent clazz = shadowOf(health).getNextStartedActivity();
        assertEquals(HealthClassActivity.class.getName(), clazz.getComponent().getClassName());
        assertEquals("301", clazz.getStringExtra("classid"));

        health.findViewById(R.id.linear_switch).performClick();
        Activity room = AppRun.nextScreen(health);
        assertEquals(StdHealthActivity.class, room.getClass());
        // Waiting first: the visit not yet seen to.
        List<String> shown = texts(room);
        // Only 林大同's surgical visit is waiting; 陳小華's resting visit sits on the other tab.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("保健室", "三年一班 8號 林大同 外科", "擦傷", "上肢", "傷科處理")));
        assertFalse(shown.contains("三年一班 5號 陳小華 內科"));
        // Tapping a tip opens a dialog that prefixes it. Dismissing it keeps it from being taken
        // as the latest dialog further down.
        AppRun.tap(room, "多喝水");
        assertEquals("請注意：多喝水", ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.context)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The rest tab reloads, so the test settles before reading.
        room.findViewById(R.id.linear_rest).performClick();
        AppRun.settle();
        shown = texts(room);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("三年一班 5號 陳小華 內科", "發燒", "休息觀察30分鐘",
                "體溫38.2度", "預計於 10:00 離開保健室")));
        assertFalse(shown.contains("三年一班 8號 林大同 外科"));

        // Ending the rest sends the visit back with rest_status 2 at the time picked, then reloads.
        int sent = server.requests().size();
        // findViewById returns the first view with the id even when it is hidden; findVisible
        // finds one that is shown.
        findVisible(room.getWindow().getDecorView(), R.id.tv_no_rest).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定以下列離開時間結束學生 陳小華的休息觀察狀態？",
                ((android.widget.TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Confirming sends the update, and settle waits for both it and the reload.
        dialog.findViewById(R.id.confirmBtn).performClick();
        AppRun.settle();
        JSONObject update = server.last("web-stdhealth/service/oauth_data/health_acc/update").params.getJSONObject("para");
        assertEquals("2", update.getString("rest_status"));
        assertEquals("202612141000", update.getString("leave_time"));
        assertEquals(1, update.getInt("id"));
        // Only requests after the count taken before the tap are searched, so the reload found is
        // the one the update caused.
        assertTrue(server.requests().subList(sent, server.requests().size()).stream()
                .anyMatch(r -> r.path.equals(SELECT)));

        // A visit opens with its tags; a tap turns one on, and the last symptom shows its memo.
        AppRun.tap(room, "三年一班 5號 陳小華 內科");
        Activity reply = AppRun.nextScreen(room);
        assertEquals(StdReplyActivity.class, reply.getClass());
        // The visit's first toggle tag is already on when the reply screen opens.
        assertEquals('1', StdReplyActivity.getToggleFlags((StdReplyActivity) reply)[0]);
        assertEquals(View.GONE, reply.findViewById(R.id.tv_hother_memo).getVisibility());
        // Tapping 內科其他 is what shows its memo field.
        AppRun.tap(reply, "內科其他");
        assertEquals(View.VISIBLE, reply.findViewById(R.id.tv_hother_memo).getVisibility());
        AppRun.tap(reply, "擦傷");
        assertEquals('1', StdReplyActivity.getSelectFlags((StdReplyActivity) reply)[0]);
        // 眼 opens a list dialog; picking position 1 stores "01" as eye_memo.
        AppRun.tap(reply, "眼");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("01", StdReplyActivity.getMemoJson((StdReplyActivity) reply).getString("eye_memo"));
    }

    @Test
    public void statisticsAndANewVisitOpenFromTheHealthRoomAndTheWebPageShowsTheSchool() throws Exception {
        StdHealthActivity room = Robolectric.buildActivity(StdHealthActivity.class).setup().get();
        AppRun.settle();
        // The top bar action opens the statistics, and the new-visit row opens the register
        // screen.
        room.findViewById(R.id.top_bar_action).performClick();
        // This build is not the ntpc one (variant 3), so the app's own statistics open.
        assertEquals(StdHealthStatActivity.class.getName(),
                shadowOf(room).getNextStartedActivity().getComponent().getClassName());
        room.findViewById(R.id.linear_new).performClick();
        assertEquals(StdRegisterActivity.class.getName(),
                shadowOf(room).getNextStartedActivity().getComponent().getClassName());

        Activity web = Robolectric.buildActivity(HealthStatWebActivity.class).setup().get();
        WebView page = web.findViewById(R.id.webView);
        // The page address is built on the server's url, with a fixed path after it.
        assertEquals(server.url() + "module/bigdata/module/bigdata/a4-ntpc/home-ntpc/353601",
                shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.backButton).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void theNurseTheHealthRoomOnlyAndAGivenClassAreRoutedOn() throws Exception {
        // A posname of 護理師 makes HealthActivity forward straight to the room with the nurse flag
        // set, then finish.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(new JSONObject().put("posname", "護理師"));
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        Activity room = AppRun.nextScreen(health);
        assertEquals(StdHealthActivity.class, room.getClass());
        assertTrue(room.getIntent().getBooleanExtra("has_web-health_auth_is_nurse", false));
        assertTrue(health.isFinishing());
        // The nurse's second top button opens the classes, without the switch.
        room.findViewById(R.id.top_bar_secondary).performClick();
        // Opened from the nurse's room, the class grid hides the switch back.
        Activity classes = AppRun.nextScreen(room);
        assertEquals(HealthActivity.class, classes.getClass());
        assertEquals(View.GONE, classes.findViewById(R.id.linear_switch).getVisibility());
        assertTrue(texts(classes).containsAll(Arrays.asList("三年一班", "四年一班")));

        // With web-health at "0", the saved nurse position no longer leads to the nurse flag,
        // though the room still opens.
        keepSchool(RuntimeEnvironment.getApplication(), "4", "0");
        health = Robolectric.buildActivity(HealthActivity.class).setup().get();
        Intent next = shadowOf(health).getNextStartedActivity();
        assertEquals(StdHealthActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("has_web-health_auth_is_nurse"));

        keepSchool(RuntimeEnvironment.getApplication(), "4", "4");
        // A classid extra skips the grid and opens that class with showBar true.
        Intent withClass = new Intent(RuntimeEnvironment.getApplication(), HealthActivity.class).putExtra("classid", "401");
        health = Robolectric.buildActivity(HealthActivity.class, withClass).setup().get();
        next = shadowOf(health).getNextStartedActivity();
        assertEquals(HealthClassActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("401", next.getStringExtra("classid"));
        assertTrue(next.getBooleanExtra("showBar", false));
    }

    @Test
    public void withoutEitherGrantTheModuleSaysSoAndCloses() throws Exception {
        // Clearing every grant leaves neither program, so the module refuses and closes on
        // confirm.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).clear();
        HealthActivity health = Robolectric.buildActivity(HealthActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("權限不足。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(health.isFinishing());
    }

    /**
     * Searches depth-first, parent before children, and returns the first view with the id that is
     * itself VISIBLE. Children of a hidden group are still searched, and null comes back when
     * nothing matches.
     */
    static View findVisible(View root, int id) {
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findVisible(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
