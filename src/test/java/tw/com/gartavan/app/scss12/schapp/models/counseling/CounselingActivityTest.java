/*
 * Robolectric tests for the counselor's work home screen. It sends two csl/select requests, told
 * apart by the keyword in "para": getPeoData for the person and getCslCount for the case counts.
 * It then shows the counts and the menu entries. Each entry starts a separate activity; work
 * records receive the person's JSON as the "peo" extra. CounselingHelper.peoData is static, so
 * login() resets it before each test.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;

/** The counselor's work home: the case counts and the menu the counselor's duties open. */
@RunWith(RobolectricTestRunner.class)
public class CounselingActivityTest {
    /**
     * One path serves both keywords; server.answer keys a reply to a single keyword with a
     * "|keyword=" suffix.
     */
    static final String CSL = "web-counseling/service/oauth_data/csl/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("counseling.json");
    }

    @Before
    public void login() throws Exception {
        server.load(Paths.get("stubs/data/counseling.json"));
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // kept for the process; a new process starts without it
        CounselingHelper.peoData = new JSONObject();
    }

    /**
     * Built without an intent; the screen makes its own requests on start.
     */
    private static Activity open() throws Exception {
        Activity screen = Robolectric.buildActivity(CounselingActivity.class).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void opensFromTheAppsGrid() throws Exception {
        server.load(Paths.get("stubs/data/start.json"));
        server.load(Paths.get("stubs/data/counseling.json"));
        Intent open = AppRun.fromAppsGrid("學生輔導");
        Activity screen = Robolectric.buildActivity(CounselingActivity.class, open).setup().get();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("學生輔導工作", "張輔導", "開案中", "個案管理")));
    }

    @Test
    public void showsTheCountsAndOpensEachDuty() throws Exception {
        Activity screen = open();
        List<String> shown = texts(screen);
        // Everything from the heading to the end of the screen must match exactly in this order,
        // so an extra or missing entry fails the test.
        assertEquals(shown.toString(), Arrays.asList("學生輔導工作", "張輔導", "3", "開案中", "5", "已結案",
                "個案管理", "工作記錄", "人員列表", "新增工作記錄"), shown.subList(shown.indexOf("學生輔導工作"), shown.size()));
        JSONObject count = null;
        // The last getCslCount request wins, and it must carry the schno and idno of the logged-in
        // teacher.
        for (SchoolServer.Request request : server.requests()) {
            if (request.path.equals(CSL) && request.params.getJSONObject("para").getString("keyword").equals("getCslCount")) {
                count = request.params.getJSONObject("para");
            }
        }
        assertNotNull(count);
        assertEquals("353601", count.getString("schno"));
        assertEquals("A123456789", count.getString("idno"));

        AppRun.tap(screen, "工作記錄");
        Intent records = AppRun.nextIntent(screen);
        assertEquals(CounselingRecordListActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("張輔導", new JSONObject(records.getStringExtra("peo")).getString("name"));
        AppRun.tap(screen, "新增工作記錄");
        Intent add = AppRun.nextIntent(screen);
        assertEquals(CounselingRecordActivity.class.getName(), add.getComponent().getClassName());
        // A new work record is opened with an empty uuid.
        assertEquals("", add.getStringExtra("uuid"));
        AppRun.tap(screen, "人員列表");
        assertEquals(CounselingPeoListActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
        AppRun.tap(screen, "個案管理");
        assertEquals(CounselingCaseListActivity.class.getName(), AppRun.nextIntent(screen).getComponent().getClassName());
    }

    @Test
    public void withoutPersonDataOrCountsOnlyCasesShow() throws Exception {
        // No person data plus an unparseable count reply leaves only the heading, a name and 個案管理,
        // hides 工作記錄, and shows an alert.
        server.answer(CSL + "|keyword=getPeoData", "{\"result\": {\"list\": []}}");
        server.answer(CSL + "|keyword=getCslCount", "not a reply");
        Activity screen = open();
        List<String> shown = texts(screen);
        assertEquals(shown.toString(), Arrays.asList("學生輔導工作", "王小明", "個案管理"),
                shown.subList(shown.indexOf("學生輔導工作"), shown.indexOf("學生輔導工作") + 3));
        assertFalse(shown.contains("工作記錄"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
