/*
 * Tests HMBookListActivity, the class contact book, both for a teacher and for a parent. The
 * teacher comes through HMBookGroupListActivity without the school-wide code, which forwards to
 * the book and finishes. What the teacher then sees depends on SessionManager's current user
 * (clsno, pro_classid, userid). The parent path sets role par with stdid 1001 and switches on
 * clm2_temperature. It then checks the sign, temperature and medicine requests and the toasts that
 * follow them. Each test starts from keepClass's class 305 and its two pupils.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.SchoolApp;
import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 電子聯絡簿 of a teacher: the apps grid opens the contact book (model_class for a teacher), which
 * without the school-wide code goes on to the teacher's own class; the homeroom teacher changes the
 * class's settings there.
 */
@RunWith(RobolectricTestRunner.class)
public class HMBookListActivityTest {
    /**
     * Shared across tests, so request counts are taken from an index recorded in the test.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("hmbook.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        HMBookGroupListActivityTest.keepClass();
    }

    /**
     * Returns the request's para object when one is present, otherwise the params themselves.
     */
    private static JSONObject para(SchoolServer.Request request) throws Exception {
        return request.params.optJSONObject("para") == null ? request.params : request.params.getJSONObject("para");
    }

    /**
     * No date extra and no school-wide program code: the list screen forwards to the book and
     * finishes, as the caller checks.
     */
    private static Activity openFromTheAppsGrid() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HMBookGroupListActivity.class)
                .putExtra("prog_name_en", "app-clm2");
        Activity groups = Robolectric.buildActivity(HMBookGroupListActivity.class, intent).setup().get();
        Activity book = AppRun.nextScreen(groups);
        assertTrue(groups.isFinishing());
        return book;
    }

    @Test
    public void homeroomTeacherSeesTheClassAndChangesItsSettings() throws Exception {
        // userid T01 is class 305's teaid in keepClass, which makes this user the homeroom teacher
        // of the class shown.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUser(new JSONObject()
                .put("clsno", "305").put("pro_classid", "305").put("userid", "T01"));
        Activity book = openFromTheAppsGrid();
        assertEquals(HMBookListActivity.class, book.getClass());
        assertTrue(texts(book).toString(), texts(book).containsAll(Arrays.asList("三年五班", "今日作業", "習作第5頁")));
        assertEquals("305", para(server.last("web-clm2/service/oauth_data/hmbook/select")).getString("clsno"));

        // Without the download area the homeroom teacher's bar (34) has the edit button and the
        // settings' button.
        assertEquals(android.view.View.VISIBLE, book.findViewById(R.id.top_bar_action).getVisibility());
        assertEquals(android.view.View.VISIBLE, book.findViewById(R.id.top_bar_secondary).getVisibility());
        book.findViewById(R.id.top_bar_secondary).performClick();
        Activity settings = AppRun.nextScreen(book);
        assertEquals(HMBookTeaSettingActivity.class, settings.getClass());
        // The settings screen loads the class's texts for 305 before showing the switches and the
        // 16:30 time.
        assertEquals("305", para(server.last("web-clm2/service/oauth_data/text/select")).getString("clsno"));
        Switch sign = settings.findViewById(R.id.switch1);
        Switch message = settings.findViewById(R.id.switch2);
        assertTrue(sign.isChecked());
        assertTrue(message.isChecked());
        assertTrue(texts(settings).toString(), texts(settings).contains("16:30"));

        // Only the message switch is turned off; the action button saves all three settings at
        // once.
        message.performClick();
        settings.findViewById(R.id.top_bar_action).performClick();
        AppRun.settle();
        JSONArray saved = para(server.last("web-clm2/service/oauth_data/text/insert")).getJSONArray("texts");
        // The sign switch stays on, so its disable flag is "0". The message switch is now off, so
        // its enable flag is "0". Each title ends in the class number, 305.
        assertEquals("clm2_sign_disable_305", saved.getJSONObject(0).getString("text_title"));
        assertEquals("0", saved.getJSONObject(0).getString("text_content"));
        assertEquals("clm2_message_enable_305", saved.getJSONObject(1).getString("text_title"));
        assertEquals("0", saved.getJSONObject(1).getString("text_content"));
        assertEquals("1", saved.getJSONObject(2).getString("text_content"));
        // The third entry is switched on with "1" and carries the teacher id and the 16:30 time
        // without its colon, giving T01,1630.
        assertEquals("T01,1630", saved.getJSONObject(2).getString("text_content_1"));
    }

    @Test
    public void aTeacherWithoutAClassIsTurnedAway() throws Exception {
        int before = server.requests().size();
        // No current user with a class is set in this test, so the book turns the teacher away
        // with this dialog.
        Activity book = openFromTheAppsGrid();
        AppRun.settle();
        assertEquals("本校尚未開放所有教師查看聯絡簿",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(book.isFinishing());
        // No hmbook/select request was sent after the refusal.
        for (SchoolServer.Request sent : server.requests().subList(before, server.requests().size())) {
            assertFalse(sent.toString(), sent.path.endsWith("hmbook/select"));
        }
    }

    /** A parent's contact book of a day, as the parent's apps grid opens it (model_class for par). */
    private static Activity parentsBook(String date) throws Exception {
        // The parent's stdid and userid become the stdid and parid of the requests below; clsno
        // 305 sets the class.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUser(new JSONObject()
                .put("role", "par").put("stdid", "1001").put("userid", "2001").put("clsno", "305"));
        // The temperature module is switched on before the book is built, so the temperature
        // section is shown.
        SchoolApp.getInstance().getModuleMap().put("clm2_temperature", "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HMBookListActivity.class)
                .putExtra("prog_name_en", "app-clm2").putExtra("nowDate", date);
        Activity book = Robolectric.buildActivity(HMBookListActivity.class, intent).setup().get();
        AppRun.settle();
        return book;
    }

    @Test
    public void aParentsReadingShowsAndIsEditedAtTheTimeItWasTaken() throws Exception {
        Activity book = parentsBook("20261210");
        assertTrue(texts(book).toString(), texts(book).contains("07:30"));
        book.findViewById(R.id.parEditBtn).performClick();
        // The temperature list starts at 35.0°C in steps of 0.1, so item 16 gives 35.0 + 1.6 =
        // 36.6.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(16);
        AppRun.settle();
        JSONObject edited = para(server.last("web-clm2/service/oauth_data/hmbook_temperature/insert"))
                .getJSONArray("stds").getJSONObject(0);
        assertEquals("36.6", edited.getString("temperature"));
        // The edit keeps the existing reading's id 7 and the date and 07:30 time it was taken,
        // rather than the current time.
        assertEquals(7, edited.getInt("id"));
        assertEquals("20261210", edited.getString("med_date"));
        assertEquals("0730", edited.getString("med_time"));
    }

    @Test
    public void parentSignsMeasuresAndDeletes() throws Exception {
        Activity book = parentsBook("20261210");
        assertTrue(texts(book).toString(), texts(book).containsAll(Arrays.asList(
                "體溫", "量體溫", "家長量測", "36.5°C", "正常", "託藥", "感冒藥", "飯後")));
        JSONObject asked = para(server.last("web-clm2/service/oauth_data/hmbook/select"));
        assertEquals("305", asked.getString("clsno"));
        // stdid is sent as a number, 1001, while clsno is the string "305".
        assertEquals(1001, asked.getInt("stdid"));

        book.findViewById(R.id.signbtn).performClick();
        AppRun.settle();
        JSONObject sign = para(server.last("web-clm2/service/oauth_data/hmrply/insert"));
        assertEquals("1", sign.getString("parsign"));
        // parid is the parent's userid, 2001, and the signature is sent to the class 305.
        assertEquals(2001, sign.getInt("parid"));
        assertEquals("305", sign.getString("sendto"));
        assertEquals("簽名完成", ShadowToast.getTextOfLatestToast());

        // 量體溫: 36.5°C is the 16th choice from 35.0°C.
        AppRun.tap(book, "量體溫");
        // Item 15 gives 35.0 + 1.5 = 36.5; a new reading carries the pupil's stdid.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(15);
        AppRun.settle();
        JSONObject measured = para(server.last("web-clm2/service/oauth_data/hmbook_temperature/insert"))
                .getJSONArray("stds").getJSONObject(0);
        assertEquals("36.5", measured.getString("temperature"));
        assertEquals(1001, measured.getInt("stdid"));
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());

        book.findViewById(R.id.parDeleteBtn).performClick();
        AppRun.settle();
        JSONObject deleted = para(server.last("web-clm2/service/oauth_data/hmbook_temperature/delete"));
        // Deleting the reading sends its id 7.
        assertEquals(7, deleted.getInt("id"));
        // The day shown and the parent's class.
        assertEquals("20261210", deleted.getString("date"));
        assertEquals("305", deleted.getString("clsno"));
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());

        // A medicine not yet given is deleted from its detail, after a confirmation.
        AppRun.tap(book, "感冒藥");
        // The medicine's detail dialog opens first; its delete button then raises a confirmation,
        // whose positive button sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.parDelBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("m1", para(server.last("web-clm2/service/oauth_data/hmbook_medicine/delete")).getString("uuid"));
    }
}
