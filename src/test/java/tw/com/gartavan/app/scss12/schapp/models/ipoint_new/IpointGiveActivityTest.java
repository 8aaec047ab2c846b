/*
 * Robolectric tests of giving points. openGive opens the home, takes the Intent started by its 給點
 * tap, and relaunches IpointGiveActivity with that Intent's activity data and a reason worth 3
 * points. Students are chosen in a separate IpointGiveChooseStdActivity, whose result Intent is
 * handed back by hand with receiveResult. The second test checks the order of the form's checks
 * and that nothing is sent while they fail.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 給點: opened with the activity and a reason, as the reason list opens it; students are chosen
 * class by class and the points go to the server in one request.
 */
@RunWith(RobolectricTestRunner.class)
public class IpointGiveActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("ipoint.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        IpointMainActivityTest.server = server;
        IpointMainActivityTest.keepSchool();
    }

    private static Activity openGive() throws Exception {
        Activity main = IpointMainActivityTest.openMain();
        AppRun.tap(main, "給點");
        // Only the data extra of the Intent the tap started is reused; the reason JSON is written
        // by hand.
        Intent reasons = AppRun.nextIntent(main);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IpointGiveActivity.class)
                .putExtra("data", reasons.getStringExtra("data"))
                .putExtra("reason", new JSONObject().put("uuid", "rsn-1").put("type_id", "01").put("reason", "主動幫忙同學")
                        .put("point", "3").put("point_limit_id", "1").put("interval_id", "2").toString());
        Activity give = Robolectric.buildActivity(IpointGiveActivity.class, intent).setup().get();
        AppRun.settle();
        return give;
    }

    @Test
    public void givesPointsToTheChosenStudents() throws Exception {
        Activity give = openGive();
        assertTrue(texts(give).toString(), texts(give).containsAll(Arrays.asList("品德", "主動幫忙同學", "3點")));

        // 選擇學生: the classes of the activity's grades; 三年五班, all of it.
        give.findViewById(R.id.cardview_choose_std).performClick();
        Intent toChoose = AppRun.nextIntent(give);
        Activity choose = Robolectric.buildActivity(IpointGiveChooseStdActivity.class, toChoose).setup().get();
        assertEquals(IpointGiveChooseStdActivity.class, choose.getClass());
        // Only the classes of the activity's grades are listed, so 一年一班 must not appear.
        assertTrue(texts(choose).toString(), texts(choose).containsAll(Arrays.asList("三年五班", "高三甲班")));
        assertTrue(texts(choose).toString(), !texts(choose).contains("一年一班"));
        AppRun.tap(choose, "三年五班");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // checkBox_all picks every student in 三年五班, and after confirm the chooser is expected to
        // show the count 2.
        dialog.findViewById(R.id.checkBox_all).performClick();
        dialog.findViewById(R.id.cardview_confirm).performClick();
        assertTrue(texts(choose).toString(), texts(choose).contains("2"));
        choose.findViewById(R.id.cardview_confirm).performClick();
        // The chooser is built apart from give, so its result is read from its shadow. It is
        // delivered to give with receiveResult, using the same Intent as the request.
        Intent chosen = shadowOf(choose).getResultIntent();
        assertArrayEquals(new String[] {"S100000001", "S100000002"}, chosen.getStringArrayExtra("stdIdnoArray"));
        shadowOf(give).receiveResult(toChoose, shadowOf(choose).getResultCode(), chosen);

        assertTrue(texts(give).toString(), texts(give).containsAll(Arrays.asList("2", "三年五班 1號 陳小華 女", "三年五班 2號 李大同 男")));
        // The reason gives 3 points and one plus makes 4; 4 points × 2 students = 8, the total in
        // the confirm message.
        give.findViewById(R.id.btn_plus).performClick();
        ((EditText) give.findViewById(R.id.edit_memo)).setText("打掃認真");
        give.findViewById(R.id.linear_send).performClick();
        assertEquals("確定將點數核發給選定的2名學生？\n總計將核發出8點。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // point is per student, so 4 is sent rather than the total 8. permit_list keeps the chosen
        // order, with S100000002 at index 1.
        JSONObject sent = IpointMainActivityTest.sent("record/insert", "manualGivePoint");
        assertEquals("rsn-1", sent.getString("reason_uuid"));
        assertEquals(4, sent.getInt("point"));
        assertEquals("打掃認真", sent.getString("memo"));
        assertEquals("S100000002", sent.getJSONArray("permit_list").getJSONObject(1).getString("permit_idno"));
        assertTrue(give.isFinishing());
    }

    @Test
    public void asksForPointsAndStudentsFirst() throws Exception {
        Activity give = openGive();
        int sent = server.requests().size();
        // With points at 3 and no students, the alert is 請選擇學生. Three minus taps take 3 to 0, and
        // with still no students the alert becomes 點數不可為0, so the point check runs before the
        // student check.
        give.findViewById(R.id.linear_send).performClick();
        assertEquals("請選擇學生", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (int i = 0; i < 3; i++) give.findViewById(R.id.btn_minus).performClick();
        give.findViewById(R.id.linear_send).performClick();
        assertEquals("點數不可為0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.settle();
        // Neither refused send may reach the server, so the request count must be unchanged after
        // settle.
        assertEquals(sent, server.requests().size());
    }
}
