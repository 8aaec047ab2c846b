/*
 * Robolectric test of a homeroom teacher's path through IPoint. The session is given class 305
 * before the home opens, so the home's requests are expected to be scoped to that class. The test
 * then picks a student, exchanges one prize for that student and calls the pending exchange back.
 * Each request is checked through IpointMainActivityTest.sent.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** A homeroom teacher who gives points in the class: the home, then a student's prize exchange. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class IpointClsTeaChooseActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("ipoint.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Replaces the current user after login with pro_classid 305 and pro_classname 三年五班. The
        // home's getParGive and getRecord requests are expected to carry 305.
        SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentUser(new JSONObject().put("pro_classid", "305").put("pro_classname", "三年五班"));
        IpointMainActivityTest.server = server;
        IpointMainActivityTest.keepSchool();
    }

    @Test
    public void classTeacherExchangesAPrizeForAStudent() throws Exception {
        // act-2 is expected to show as 班級好寶寶, with one parent point waiting for review.
        Activity main = IpointMainActivityTest.openMain("act-2");
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("班級好寶寶", "1筆家長給點待審核 >", "獎品兌換", "陳小華")));
        assertEquals("305", IpointMainActivityTest.sent("record/select", "getParGive").getString("classid"));
        assertEquals("305", IpointMainActivityTest.sent("record/select", "getRecord").getString("permit_classid"));

        AppRun.tap(main, "獎品兌換");
        Activity students = AppRun.nextScreen(main);
        assertEquals(IpointClsTeaChooseActivity.class, students.getClass());
        assertTrue(texts(students).toString(), texts(students).containsAll(Arrays.asList("學生兌換", "三年五班 1號 陳小華 女", "三年五班 2號 李大同 男")));

        RecyclerView list = students.findViewById(R.id.recyclerView);
        // Tapping the first student's icon opens IpointAwdActivity for 陳小華. getRecord is then
        // expected to carry that student's idno, S100000001, in permit_idno.
        list.getChildAt(0).findViewById(R.id.img_icon).performClick();
        Activity awards = AppRun.nextScreen(students);
        assertEquals(IpointAwdActivity.class, awards.getClass());
        // 100 earned, 30 used, 20 in bids: 50 left.
        assertTrue(texts(awards).toString(), texts(awards).containsAll(Arrays.asList("陳小華", "三年五班 1號", "50", "自動鉛筆")));
        assertEquals("S100000001", IpointMainActivityTest.sent("record/select", "getRecord").getString("permit_idno"));

        AppRun.tap(awards, "兌換獎品");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The number sheet is reached through its root view. One plus is expected to give
        // exchange_quantitys 1, and confirm is clicked twice before the request is checked.
        View sheet = dialog.findViewById(R.id.num_pick_layout).getRootView();
        sheet.findViewById(R.id.btn_plus).performClick();
        sheet.findViewById(R.id.cardview_confirm).performClick();
        sheet.findViewById(R.id.cardview_confirm).performClick();
        AppRun.settle();
        JSONObject sent = IpointMainActivityTest.sent("exch/update", "updateExchangeRecord");
        assertEquals("prz-1", sent.getString("commodity_uuids"));
        assertEquals("1", sent.getString("exchange_quantitys"));
        assertEquals("S100000001", sent.getString("exchange_idno"));
        // The student's idno goes in exchange_idno, and a second idno, A123456789, goes in
        // assist_idno.
        assertEquals("A123456789", sent.getString("assist_idno"));

        // 兌換紀錄: the student's exchanges this semester; a pending one can be called back.
        AppRun.tap(awards, "兌換紀錄");
        Activity records = AppRun.nextScreen(awards);
        assertEquals(IpointRecordActivity.class, records.getClass());
        assertTrue(texts(records).toString(), texts(records).containsAll(Arrays.asList("兌換紀錄", "陳小華", "自動鉛筆", "兌換數量 1", "申請中", "20點")));
        assertEquals("S100000001", IpointMainActivityTest.sent("exch/select", "getPersonalList").getString("exchange_idno"));
        // 取消 on the 申請中 exchange is expected to send verifyExchangeRecord with type 2 and the
        // record uuid ex-1 inside exchange_list.
        AppRun.tap(records, "取消");
        AppRun.settle();
        JSONObject back = IpointMainActivityTest.sent("exch/update", "verifyExchangeRecord");
        assertEquals("2", back.getString("type"));
        assertEquals("ex-1", back.getJSONArray("exchange_list").getJSONObject(0).getString("exch_record_uuid"));
    }
}
