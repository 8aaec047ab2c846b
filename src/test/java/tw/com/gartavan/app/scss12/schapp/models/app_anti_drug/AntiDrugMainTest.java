/*
 * Tests that the anti-drug screen logs its WebView into the web root's angular login page, with a
 * client_id chosen by role, and turns everyone else away. The role comes from the module
 * permission set through homeroomTeacher and from the current user's fields. Permission "4" gives
 * the statistics client, and a schno ending in 999 plus one digit gives the education client.
 * Permission "1" with an empty clsno gets only a notice. The test also calls the WebChromeClient
 * directly to check that new windows leave the WebView.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_anti_drug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** E起趣反毒 (app-anti-drug, opened from the apps grid): the web app signed in by role. */
@RunWith(RobolectricTestRunner.class)
public class AntiDrugMainTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // No fixture files are loaded: these tests inspect only the URL the WebView loads, not any
        // server reply.
        server = AppRun.startServer();
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    private static Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AntiDrugMain.class);
        intent.putExtra("prog_name_en", "app-anti-drug");
        // There is no settle here, because the tests read the loaded URL right after setup.
        return Robolectric.buildActivity(AntiDrugMain.class, intent).setup().get();
    }

    @Test
    public void schoolAndBureauManagersGetTheirClients() throws Exception {
        AppRun.homeroomTeacher("app-anti-drug", "4");
        Activity screen = open();
        WebView web = screen.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "web-root/angular/login/v1?param="));
        // loginParam turns the param query value back into JSON so that client_id, token and
        // is_app can each be checked.
        JSONObject param = AppRun.loginParam(url);
        assertEquals("anti-drug-stat", param.getString("client_id"));
        // "token-1" is the token the teacher login yields from this server.
        assertEquals("token-1", param.getString("token"));
        assertEquals("1", param.getString("is_app"));

        // A new window with a Facebook link leaves for the browser.
        Message window = Message.obtain();
        window.getData().putString("url", "https://www.facebook.com/antidrug");
        // onCreateWindow gets a Message whose data carries the target url. The screen starts a
        // separate activity with that url as its data instead of loading it in the WebView.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, window);
        assertEquals("https://www.facebook.com/antidrug", shadowOf(screen).getNextStartedActivity().getDataString());

        // The bureau (a unit number ending in 999 and a digit) gets the education client.
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentUser(new JSONObject().put("schno", "389990"));
        web = open().findViewById(R.id.webview);
        assertEquals("anti-drug-edu", AppRun.loginParam(shadowOf(web).getLastLoadedUrl()).getString("client_id"));
    }

    @Test
    public void othersAreToldAndTheScreenCloses() throws Exception {
        AppRun.homeroomTeacher("app-anti-drug", "1");
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentUser(new JSONObject().put("clsno", ""));
        Activity screen = open();
        // A null last URL shows that the login page was never loaded for this role.
        assertNull(shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView())
                .contains("本功能開放對象：「E起趣反毒」之局端管理權、校端管理權、班級導師、學生，謝謝。"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.later();
        assertTrue(screen.isFinishing());
    }
}
