/*
 * Tests HMBookGroupListActivity, the school-wide contact book list, for a user whose app-clm2
 * program carries code "4". It also follows the path from one class to its contact book and on to
 * its 帶回物品 card. Setup stores the program in PreferenceHelper and among SchoolApp's open programs.
 * It saves class 305 and two pupils into the repositories the class screens read. The list's date
 * comes from the nowDate extra, or is today's date when the extra is absent. keepClass is shared
 * with the other contact book tests.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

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
import java.util.Collections;

import app.core.SchoolApp;
import data.ClassRepository;
import data.PreferenceHelper;
import data.StudentRepository;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 全校聯絡簿: a school-wide user (the server's app-clm2 program, code "4") sees every class of the
 * date and opens one class's contact book, then its 帶回物品 card.
 */
@RunWith(RobolectricTestRunner.class)
public class HMBookGroupListActivityTest {
    /**
     * Started once for the class and answered from the contact book reply file.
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
        // Runs after freshProcess and the login, so the class and pupils are saved in this test's
        // process.
        keepClass();
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).insertFromJson(new JSONObject()
                .put("prog_name_en", "app-clm2").put("prog_name", "聯絡簿").put("auth", "4"));
        // The program is also registered as open in SchoolApp, under the same prog_name_en the
        // intents carry.
        SchoolApp.getInstance().setAppOpenPrograms(Collections.singletonMap("app-clm2",
                new JSONObject().put("program_name_en", "app-clm2").put("program_name", "聯絡簿")));
    }

    /** Class 305 and its two pupils, as the login keeps the school's classes and students. */
    static void keepClass() throws Exception {
        // teaid T01 makes a user with userid T01 the homeroom teacher of 305, as
        // HMBookListActivityTest relies on.
        ClassRepository.getInstance(RuntimeEnvironment.getApplication()).saveAll(new JSONArray().put(new JSONObject()
                .put("year", "3").put("classno", "05").put("classid", "305").put("classname", "三年五班").put("teaid", "T01")));
        StudentRepository.getInstance(RuntimeEnvironment.getApplication()).saveAll(new JSONArray()
                .put(new JSONObject().put("stdid", 1001).put("name", "小明").put("year", "3").put("classno", "05").put("seatno", "1"))
                .put(new JSONObject().put("stdid", 1002).put("name", "小華").put("year", "3").put("classno", "05").put("seatno", "2")));
    }

    /**
     * Builds the screen without settling, so callers settle before reading texts or requests.
     */
    private static Activity open(String date) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HMBookGroupListActivity.class)
                .putExtra("prog_name_en", "app-clm2").putExtra("nowDate", date);
        return Robolectric.buildActivity(HMBookGroupListActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheSchoolAndOpensAClassAndItsBringbackCard() throws Exception {
        Activity groups = open("20261214");
        AppRun.settle();
        assertTrue(texts(groups).toString(), texts(groups).containsAll(Arrays.asList(
                "全校電子聯絡簿", "全校", "38/55", "三年五班", "林老師", "數學習作第5頁", "20人", "25人", "三年六班")));
        // medText is visible for the date shown, as the reply for that date produces.
        assertEquals(View.VISIBLE, groups.findViewById(R.id.medText).getVisibility());

        AppRun.tap(groups, "三年五班");
        Activity book = AppRun.nextScreen(groups);
        assertEquals(HMBookListActivity.class, book.getClass());
        assertTrue(texts(book).toString(), texts(book).containsAll(Arrays.asList(
                "電子聯絡簿", "三年五班", "今日作業", "數學", "習作第5頁", "帶回物品", "共2名學生，1名已填寫")));
        // The class screen's select request is unwrapped from para when it is nested. It must name
        // class 305 and the date handed down from the list.
        JSONObject sent = server.last("web-clm2/service/oauth_data/hmbook/select").params;
        sent = sent.optJSONObject("para") == null ? sent : sent.getJSONObject("para");
        assertEquals("305", sent.getString("clsno"));
        assertEquals("20261214", sent.getString("date"));

        // The card's count line agrees with the two pupils saved by keepClass, one of whom has
        // filled it in.
        AppRun.tap(book, "共2名學生，1名已填寫");
        Activity kids = AppRun.nextScreen(book);
        assertEquals(HMBookKindergartenListActivity.class, kids.getClass());
        assertTrue(texts(kids).toString(), texts(kids).containsAll(Arrays.asList(
                "帶回物品", "三年五班", "小明", "餐費，找回50元\n物品：水壺", "小華")));
    }

    @Test
    public void fromTheAppsGridWithoutADateItAsksForToday() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HMBookGroupListActivity.class)
                .putExtra("prog_name_en", "app-clm2");
        Robolectric.buildActivity(HMBookGroupListActivity.class, intent).setup();
        AppRun.settle();
        JSONObject sent = server.last("web-clm2/service/oauth_data/hmbook/select").params;
        sent = sent.optJSONObject("para") == null ? sent : sent.getJSONObject("para");
        // The expected value comes from the same DateUtil.getToday(8) call, so the check does not
        // depend on the day the test runs.
        assertEquals(app.util.DateUtil.getToday(8), sent.getString("date"));
    }

    @Test
    public void aFailedListClosesTheScreen() throws Exception {
        // The reply file answers this date's select with a failure, which raises an error dialog.
        Activity groups = open("20261215");
        AppRun.settle();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the error dialog closes the list screen instead of leaving it empty.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(groups.isFinishing());
    }
}
