package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;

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

/**
 * The health tips (three topics where the health module is granted), their link, and the health
 * announcements the top bar opens. Nothing in the tree starts the tips.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthQAActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("stdhealth.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Stores the same school settings that HealthActivityTest uses; this is repeated before
        // every test, after freshProcess and the login.
        HealthActivityTest.keepSchool(RuntimeEnvironment.getApplication(), "4", "4");
    }

    @Test
    public void tipsByTopicAndTheAnnouncements() throws Exception {
        Activity tips = Robolectric.buildActivity(HealthQAActivity.class).setup().get();
        // Lets the work started during setup finish, so the topics and questions are on screen
        // before texts are read.
        AppRun.settle();

        assertTrue(texts(tips).toString(), texts(tips).containsAll(Arrays.asList("視力保健小提醒", "口腔保健小提醒",
                "健康體位小提醒", "Q1.", "看書或使用3C產品多久要休息？", "臺灣健康促進學校網站")));
        // An answer is not shown until its question is tapped.
        assertFalse(texts(tips).contains("每用眼30分鐘，休息10分鐘，看看遠方讓眼睛放鬆。"));
        AppRun.tap(tips, "看書或使用3C產品多久要休息？");
        assertTrue(texts(tips).contains("每用眼30分鐘，休息10分鐘，看看遠方讓眼睛放鬆。"));

        AppRun.tap(tips, "口腔保健小提醒");
        assertTrue(texts(tips).contains("什麼時候要刷牙？"));
        assertFalse(texts(tips).contains("看書或使用3C產品多久要休息？"));
        // The link follows the chosen topic: with oral care selected, the started activity carries
        // that topic's page as its data.
        AppRun.tap(tips, "臺灣健康促進學校網站");
        assertEquals("http://hps.hphe.ntnu.edu.tw/topic/oral/hygiene/flyer/list",
                shadowOf(tips).getNextStartedActivity().getDataString());

        tips.findViewById(R.id.top_bar_action_icon).performClick();
        Activity ann = AppRun.nextScreen(tips);
        assertEquals(HealthAnnActivity.class, ann.getClass());
        assertTrue(texts(ann).toString(), texts(ann).containsAll(Arrays.asList("1", "國小學童視力保健宣導", "2", "流感疫苗接種通知")));
    }

    @Test
    public void aFailedAnnouncementListSaysWhy() throws Exception {
        // With the announcement list's answer set to null, opening the list must end in a dialog
        // titled with the app's error string.
        server.answer("web-app_program/service/oauth_data/link/select|keyword=health_ntpc_announce", null);
        try {
            Robolectric.buildActivity(HealthAnnActivity.class).setup();
            AppRun.settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), shadowOf(dialog).getTitle().toString());
        } finally {
            // The server is static and shared by the class, so its data is reloaded from the file
            // even when an assertion fails; otherwise the other test could meet the null answer.
            server.load(java.nio.file.Paths.get("stubs/data", "stdhealth.json"));
        }
    }
}
