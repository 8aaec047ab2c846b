/*
 * Drives the download path of the e-survey web page. The screen opens as a survey message would
 * open it. A console message carrying an action request is fed to the page's WebChromeClient. The
 * test then waits for the completion toast and checks the whole sequence: a GET to the server, a
 * MediaStore insert under the requested file name, and an ACTION_VIEW intent whose content is
 * exactly the bytes the server returned.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.models.app_e_survey.eSurveyMain;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The e-survey page asks the app to download a report: FileDownloader saves it and opens it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Shared by all tests in the class; its request log is read through last(path).
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "services.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void aDownloadThePageAsksForIsSavedAndOpened() throws Exception {
        // Opened as the survey message's route opens it.
        Activity survey = Robolectric.buildActivity(eSurveyMain.class, new Intent().putExtra("fromMsg", true)
                .putExtra("action", "dosurvey").putExtra("survey_uuid", "sv-1")).setup().get();
        // The page URL is only checked after settle, because the login URL is loaded during setup.
        AppRun.settle();
        WebView page = survey.findViewById(R.id.webview);
        // The page is first sent to the server's login route with a param query, not straight to
        // the survey.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.url() + "web-root/angular/login/v1?param="));

        // Simulates the page logging a message. The "#action=" prefix followed by JSON with a
        // download path and a filename is what the app treats as a download request. The source
        // and line arguments carry no meaning here.
        shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "#action={\"download\":\"upload/report.pdf\",\"filename\":\"report.pdf\"}", "", 1,
                ConsoleMessage.MessageLevel.LOG));
        // Polls for up to 200 rounds of 25 ms, which is about five seconds. Each round idles the
        // main looper and then sleeps, so work outside the main looper has time to finish before
        // its toast is posted. The loop ends early once any toast exists.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertEquals("GET", server.last("upload/report.pdf").method);
        assertEquals("下載完成", ShadowToast.getTextOfLatestToast());
        // The first content-resolver insert is the saved file, and its DISPLAY_NAME is the
        // filename from the action JSON, not the last segment of the path.
        assertEquals("report.pdf", shadowOf(survey.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The next started activity is the viewer, and its data URI points at the saved file.
        Intent open = shadowOf(survey).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // What is opened is the file as the server sent it.
        assertEquals("%PDF-1.4 成績報表", new String(survey.getContentResolver().openInputStream(open.getData())
                .readAllBytes(), StandardCharsets.UTF_8));
    }
}
