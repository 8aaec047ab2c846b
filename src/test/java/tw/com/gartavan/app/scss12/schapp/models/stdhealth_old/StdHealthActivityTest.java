/*
 * Checks the old health room's three outcomes, which turn on the user's position, clsno and
 * program grants. With both programs granted at auth 4, a nurse gets the visit list and the class
 * grid as two tabs. A homeroom teacher is sent straight to their class, and a lower grant ends in
 * a refusal. Before each test the shared server from stdhealth.json stays loaded, the process is
 * reset, a teacher logs in, and two classes and two students are saved; each test then sets grants
 * and a position through grant and position.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import app.session.SessionManager;
import app.util.HealthUtils;
import data.ClassRepository;
import data.PreferenceHelper;
import data.StudentRepository;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdHealthClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdReplyActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The old health room: a homeroom teacher goes to the class page; others with both programs get
 * the visits and the class grid in two tabs. Nothing in the tree starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StdHealthActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("stdhealth.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        Context context = RuntimeEnvironment.getApplication();
        // Classes 301 and 401 are the ones the grid must show by name and pass on by classid.
        ClassRepository.getInstance(context).saveAll(new JSONArray(
                "[{\"year\":\"3\",\"classno\":\"01\",\"classid\":\"301\",\"classname\":\"三年一班\"},"
                        + "{\"year\":\"4\",\"classno\":\"01\",\"classid\":\"401\",\"classname\":\"四年一班\"}]"));
        // Both students have year 3 and classno 01, which matches class 301.
        StudentRepository.getInstance(context).saveAll(new JSONArray(
                "[{\"stdid\":1001,\"idno\":\"B223456789\",\"name\":\"陳小華\",\"year\":\"3\",\"classno\":\"01\"},"
                        + "{\"stdid\":1002,\"idno\":\"C123456780\",\"name\":\"林大同\",\"year\":\"3\",\"classno\":\"01\"}]"));
    }

    /**
     * Writes one row per program with the same auth. The second test calls it again with 1 and
     * expects a refusal, so a later grant for the same program must take effect.
     */
    private static void grant(String auth) throws Exception {
        for (String prog : new String[] {"stdhealth", "web-health"}) {
            PreferenceHelper.getInstance(RuntimeEnvironment.getApplication())
                    .insertFromJson(new JSONObject().put("prog_dir", prog).put("auth", auth));
        }
    }

    /**
     * Saves only posname and clsno; the tests pair 護理師 with an empty clsno and 導師 with 301 to
     * reach the two outcomes.
     */
    private static void position(String posname, String clsno) throws Exception {
        SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .saveUser(new JSONObject().put("posname", posname).put("clsno", clsno));
    }

    @Test
    public void visitsAndClassesInTwoTabs() throws Exception {
        grant("4");
        position("護理師", "");
        Activity room = Robolectric.buildActivity(StdHealthActivity.class).setup().get();
        AppRun.settle();

        List<String> shown = texts(room);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("健康照護系統", "學生健康登錄", "健康量測紀錄",
                "三年一班 8號 林大同 外科")));
        // The 內科 visit is not in the first view; it appears only after linear_today is clicked.
        assertFalse(shown.contains("三年一班 5號 陳小華 內科"));
        // Opening the room is expected to have filled these static HealthUtils fields.
        assertEquals("學務主任", HealthUtils.tlPosName);
        assertEquals("校長", HealthUtils.dirPosName);

        room.findViewById(R.id.linear_today).performClick();
        AppRun.settle();
        assertTrue(texts(room).contains("三年一班 5號 陳小華 內科"));
        AppRun.tap(room, "三年一班 5號 陳小華 內科");
        StdReplyActivity reply = (StdReplyActivity) AppRun.nextScreen(room);
        // The row's visit id arrives as an int extra; the 0 default would show that it was
        // missing.
        assertEquals(1, reply.getIntent().getIntExtra("id", 0));
        assertTrue(texts(reply).contains("學生健康登錄"));
        // The visit's tags, as the old module shows them: a tap turns one on, and a memo tag asks the side.
        assertEquals('1', StdReplyActivity.getToggleFlags(reply)[0]);
        // Index 0 is already on for this visit. Tapping 頭痛 turns on index 3 of the same toggle
        // array, while 擦傷 sets index 0 of the separate select array.
        AppRun.tap(reply, "頭痛");
        assertEquals('1', StdReplyActivity.getToggleFlags(reply)[3]);
        AppRun.tap(reply, "擦傷");
        assertEquals('1', StdReplyActivity.getSelectFlags(reply)[0]);
        AppRun.tap(reply, "眼");
        // Picking list item 1 in the side dialog stores 01 as eye_memo. Tapping 眼 again turns the
        // tag off and resets it to 00 without a dialog.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("01", StdReplyActivity.getMemoJson(reply).getString("eye_memo"));
        AppRun.tap(reply, "眼");
        assertEquals("00", StdReplyActivity.getMemoJson(reply).getString("eye_memo"));

        AppRun.tap(room, "健康量測紀錄");
        AppRun.settle();
        assertTrue(texts(room).containsAll(Arrays.asList("三年一班", "四年一班")));
        AppRun.tap(room, "四年一班");
        Intent clazz = shadowOf(room).getNextStartedActivity();
        assertEquals(StdHealthClassActivity.class.getName(), clazz.getComponent().getClassName());
        // A class tap passes its classid and the current tab's title on to the class screen.
        assertEquals("401", clazz.getStringExtra("classid"));
        assertEquals("健康量測紀錄", clazz.getStringExtra("title"));
    }

    @Test
    public void aHomeroomTeacherGoesToTheClassAndOthersWithoutGrantsAreTurnedAway() throws Exception {
        grant("4");
        position("導師", "301");
        Activity room = Robolectric.buildActivity(StdHealthActivity.class).setup().get();
        // A homeroom teacher never stays in the room: setup has already started the class screen
        // with their own clsno and finished this activity.
        Intent clazz = shadowOf(room).getNextStartedActivity();
        assertEquals(StdHealthClassActivity.class.getName(), clazz.getComponent().getClassName());
        assertEquals("301", clazz.getStringExtra("classid"));
        assertTrue(room.isFinishing());

        grant("1");
        position("護理師", "");
        room = Robolectric.buildActivity(StdHealthActivity.class).setup().get();
        // With auth 1 the room shows the 權限不足 message instead, and confirming it finishes the
        // activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("權限不足。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click left queued on the main looper, so the finish has happened
        // before isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(room.isFinishing());
    }
}
