/*
 * Checks a student's honours page, opened with a string stdid, against one server shared by the
 * class. Before each test the student and class lists are saved, and the page joins them: student
 * 1001, in year 3, class 01, seat 5, shows as 三年一班 5號. open settles so the honours request is
 * answered before any texts are read.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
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
import standin.SchoolServer;
import testsupport.AppRun;

/**
 * A student's honours (extra stdid), in level tabs and grouped by semester; the student and class
 * come from the school's lists the homepage keeps (app_info_reflash). Nothing in the tree starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp") // a tall screen, so every row of the list is laid out
public class SrvhroPersonalActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("srvhro.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Only student 1001 is saved, so any other id is unknown to the page.
        StudentRepository.getInstance(RuntimeEnvironment.getApplication()).saveAll(new JSONArray(
                "[{\"stdid\":1001,\"idno\":\"B223456789\",\"name\":\"陳小華\",\"year\":\"3\",\"classno\":\"01\",\"seatno\":\"5\"}]"));
        ClassRepository.getInstance(RuntimeEnvironment.getApplication()).saveAll(new JSONArray(
                "[{\"year\":\"3\",\"classno\":\"01\",\"classid\":\"301\",\"classname\":\"三年一班\"}]"));
    }

    private static Activity open(String stdid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SrvhroPersonalActivity.class)
                .putExtra("stdid", stdid);
        Activity screen = Robolectric.buildActivity(SrvhroPersonalActivity.class, intent).setup().get();
        // Settling here lets every caller read the answered page without waiting again.
        AppRun.settle();
        return screen;
    }

    @Test
    public void showsTheHonoursBySemesterAndLevel() throws Exception {
        Activity screen = open("1001");

        List<String> shown = texts(screen);
        // Level tabs appear only for levels that have honours: 全部 plus 全國 and 校內, with no 國際.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("陳小華", "三年一班 5號", "全部", "全國", "校內",
                "113學年第1學期", "全國語文競賽朗讀", "冠軍", "校內書法比賽", "佳作", "113學年第2學期", "校內科展", "特優")));
        assertFalse(shown.contains("國際"));
        assertEquals("getNsrvhro", server.last("web-heromgt/service/oauth_data/yl_nsrvhro/select")
                .params.getJSONObject("para").getString("method"));

        // Picking a level tab narrows the list to that level and drops the school-level entry.
        AppRun.tap(screen, "全國");
        AppRun.settle();
        shown = texts(screen);
        assertTrue(shown.toString(), shown.contains("全國語文競賽朗讀"));
        assertFalse(shown.contains("校內科展"));
    }

    @Test
    public void anUnknownStudentAsksNothingAndCloses() throws Exception {
        // The request count taken before opening proves that an unknown student sends nothing.
        int sent = server.requests().size();
        Activity screen = open("2002");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("找不到學生資料", shadowOf(dialog).getMessage().toString());
        assertEquals(sent, server.requests().size());
        // Confirming the dialog finishes the page once the looper has run the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
