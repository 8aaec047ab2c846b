/*
 * Checks the online survey screen, which loads a login page in a WebView and then acts on requests
 * the page writes to its console. A console message starting with "#action=" carries JSON asking
 * to share a link through a chooser, to save and show a QR code picture, or to fetch a report from
 * the server. Opened from the apps grid with permission "3", the page uses the management client.
 * Opened from a survey message through QualaTroUtil, it uses the answering client with that
 * survey's id.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_e_survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.qualatro.QualaTroUtil;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** 線上問卷 (app-e-survey): from the apps grid, or from a survey message. */
@RunWith(RobolectricTestRunner.class)
public class eSurveyMainTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
        // Set once for the class; the download step in the first test fetches this path.
        server.answer("web-e-survey/file/report.csv", "題目,回覆數\n出席意願,28\n");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Runs the full lifecycle of the survey screen for the given intent and returns its WebView,
     * so the caller can read the URL it loaded.
     */
    private static WebView web(Intent intent) {
        return Robolectric.buildActivity(eSurveyMain.class, intent).setup().get().findViewById(R.id.webview);
    }

    @Test
    public void managerOpensTheManagementClientAndSharesALink() throws Exception {
        // With permission "3" the screen loads the management client.
        AppRun.homeroomTeacher("app-e-survey", "3");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), eSurveyMain.class);
        intent.putExtra("prog_name_en", "app-e-survey");
        WebView web = web(intent);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is the server's login page, with all settings in a single param query value
        // that loginParam decodes.
        assertTrue(url, url.startsWith(server.url() + "web-root/angular/login/v1?param="));
        JSONObject param = AppRun.loginParam(url);
        assertEquals("e-survey-manage", param.getString("client_id"));
        // The page is handed the current session token from login.
        assertEquals("token-1", param.getString("token"));

        // The page asks, through its console, to share a survey's link.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "#action=%7B%22share%22%3A%22https%3A%2F%2Fsurvey.example%2Fs%2F77%22%7D", "page", 1,
                ConsoleMessage.MessageLevel.LOG));
        // Sharing goes through a chooser that wraps the send intent carrying the link as
        // EXTRA_TEXT.
        Intent chooser = shadowOf((Activity) web.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://survey.example/s/77", share.getStringExtra(Intent.EXTRA_TEXT));

        // It asks for a QR code picture: it is saved and shown through the app's file provider.
        AppRun.later();
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "#action={\"qrcode_text\":\"https://survey.example/s/77\",\"filename\":\"qr77.png\"}", "page", 1,
                ConsoleMessage.MessageLevel.LOG));
        Intent view = shadowOf((Activity) web.getContext()).getNextStartedActivity();
        // The picture is offered as a content URI with read permission granted, so the app that
        // opens it can read the file.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // It asks to download a report: the file is fetched from the server (saving it to the
        // device's media store needs the JDK's java.io opened to Robolectric, which this run has not).
        AppRun.later();
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "#action={\"download\":\"web-e-survey/file/report.csv\",\"filename\":\"report.csv\"}", "page", 1,
                ConsoleMessage.MessageLevel.LOG));
        // The fetch is not done right away, so the app settles up to 20 times until the GET shows
        // up.
        for (int i = 0; i < 20 && server.last("web-e-survey/file/report.csv") == null; i++) AppRun.settle();
        assertEquals("GET", server.last("web-e-survey/file/report.csv").method);
    }

    @Test
    public void aSurveyMessageOpensThatSurvey() throws Exception {
        AppRun.homeroomTeacher("app-e-survey", "1");
        Intent intent = new Intent();
        // Returns true for this module and action and fills in the given intent to open the survey
        // screen.
        assertTrue(QualaTroUtil.handleQualaTroIntent(RuntimeEnvironment.getApplication(), intent, new JSONObject()
                .put("module", "app-e-survey").put("action", "survey").put("survey_uuid", "S-77")));
        assertEquals(eSurveyMain.class.getName(), intent.getComponent().getClassName());
        JSONObject param = AppRun.loginParam(shadowOf(web(intent)).getLastLoadedUrl());
        assertEquals("e-survey-dosurvey", param.getString("client_id"));
        // The survey id from the message is passed into the login parameters, with the answering
        // client.
        assertEquals("S-77", param.getString("survey_uuid"));
    }
}
