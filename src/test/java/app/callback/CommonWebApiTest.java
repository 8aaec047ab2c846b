/*
 * Checks how the app's network calls handle an expired token, a failed renewal, a time-out and a
 * server error message. One server is started for the whole class, and before each test its
 * answers are reset from start.json, the app process is reset and a teacher logs in, in that
 * order. Each test sets the server's answer for some paths, drives real screens through
 * Robolectric, then reads back the requests the server recorded and the saved session. renewals()
 * picks out the token renewals sent after a given point, and shownMessage() reads the text of the
 * newest dialog.
 */
package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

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

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;
import java.util.Map;

import app.core.SchoolApp;
import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.webapilibs.ApiTimeoutService;

/** The network layer as the start and the device list use it: token renewal, time-out, errors. */
@RunWith(RobolectricTestRunner.class)
public class CommonWebApiTest {
    static SchoolServer server;
    /**
     * Path keys used both to set answers and to look up recorded requests; the server's base URL
     * plus one of them gives the full request URL.
     */
    static final String USERINFO = "oauth_auth/service/token/oauth_userinfo/select";
    static final String DEVICES = "scss-server/service/scss/webapi/userdevice/select";

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json");
    }

    @Before
    public void login() throws Exception {
        // Puts the start.json answers back before each test, because tests replace some of them
        // with server.answer().
        server.load(Paths.get("stubs/data", "start.json"));
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallSentAgain() throws Exception {
        // The user-info call carrying the login token fails with the auth-expired exception name,
        // which is what starts a token renewal.
        server.answer(USERINFO + "|access_token=token-1",
                "HTTP 500 {\"message\":\"tw.scss.ScssApiAuthExpiredException: token expired\"}");
        // The renewal answers with a new pair: access token token-2 and preauth token preauth-2.
        server.answer("oauth_auth/service/token", "{\"access_token\":\"token-2\",\"preauth_token\":\"preauth-2\"}");
        // setup() runs the full activity lifecycle, so the start's user-info call is sent here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Reaching the homepage shows that the call sent again after renewal went through.
        assertEquals(HomePageNewActivity.class, AppRun.nextScreen(main).getClass());
        JSONObject renew = server.last("oauth_auth/service/token").params;
        // The renewal uses the preauth_token grant and sends the preauth token saved at login.
        assertEquals("preauth_token", renew.getString("grant_type"));
        assertEquals("preauth-1", renew.getString("preauth_token"));
        // The repeated user-info call carries the new token in its "para" object, not the expired
        // one.
        assertEquals("token-2", server.last(USERINFO).params.getJSONObject("para").getString("access_token"));
        // Both new tokens are stored in the session, so later calls use them.
        assertEquals("token-2", SessionManager.getInstance(main).getUserInfo().getAccessToken());
        assertEquals("preauth-2", SessionManager.getInstance(main).getUserInfo().getPreauthToken());
    }

    @Test
    public void theHomepagesListsCallIsSentAgainWithTheTokenTokenFetcherRenewed() throws Exception {
        server.load(Paths.get("stubs/data", "homepage.json"));
        String lists = "oauth_data/service/scss-app/app_info_reflash/select";
        // The homepage lists call fails as expired first, so the homepage itself has to renew.
        server.answer(lists, "HTTP 500 {\"message\":\"tw.scss.ScssApiAuthExpiredException: token expired\"}");
        server.answer("oauth_auth/service/token", "{\"access_token\":\"token-3\",\"preauth_token\":\"preauth-3\"}");
        // The start hands the kept preauth token to the app, as MainActivity does.
        SchoolApp.getInstance().setLang(SessionManager.getInstance(RuntimeEnvironment.getApplication()).getUserInfo().getLanguage());
        // Only requests after this count belong to this homepage, so the login's requests are not
        // counted as renewals.
        int before = server.requests().size();
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        // Replies arrive off the main thread. The loop runs the main looper up to 200 times with
        // 25 ms pauses, about 5 s at most, until a renewal is recorded.
        for (int i = 0; i < 200 && renewals(before).isEmpty(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The server takes the renewed token.
        server.answer(lists, "{\"result\":{\"list\":[{\"class_list\":[]}]}}");
        AppRun.settle();

        // The first renewal after the homepage opened sent the preauth token kept from login.
        assertEquals("preauth-1", renewals(before).get(0).params.getString("preauth_token"));
        // The repeated lists call sends the renewed token in a Bearer Authorization header.
        assertEquals("Bearer token-3", server.last(lists).authorization);
        assertEquals("token-3", SessionManager.getInstance(home).getUserInfo().getAccessToken());
    }

    @Test
    public void aRenewalThatFailsAsksToLogInAgain() throws Exception {
        server.answer(USERINFO + "|access_token=token-1",
                "HTTP 500 {\"message\":\"tw.scss.ScssApiAuthExpiredException: token expired\"}");
        // The renewal itself is refused, so there is no new token to repeat the call with.
        server.answer("oauth_auth/service/token", "HTTP 400 {\"error\":\"invalid_grant\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登入已逾時，請重新登入", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog restarts MainActivity and removes the saved user, so the next
        // start asks for a login.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent restart = AppRun.nextIntent(main);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(SessionManager.getInstance(main).loadUserInfo());
    }

    @Test
    public void aTimeOutIsReportedAndOtherErrorsShowTheirMessage() throws Exception {
        // The host's network times out on the device list only.
        RequestQueue timingOut = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers)
                    throws IOException, AuthFailureError {
                if (request.getUrl().endsWith(DEVICES)) throw new SocketTimeoutException();
                return super.executeRequest(request, headers);
            }
        }));
        // start() launches the queue's worker threads; without it no request would be sent.
        timingOut.start();
        // Registered under the "http" key, so the device list screen's calls go through this
        // queue.
        SchoolApp.getInstance().getRequestQueues().put("http", timingOut);
        Robolectric.buildActivity(DeviceManagerActivity.class).setup();
        AppRun.settle();

        assertEquals("連線逾時，請稍後再試", shownMessage());
        // Besides the message, the time-out starts ApiTimeoutService with the failed URL and its
        // parameters.
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ApiTimeoutService.class.getName(), report.getComponent().getClassName());
        assertEquals(server.url() + DEVICES, report.getStringExtra("url"));
        // The parameters in the report include the logged-in teacher's idno.
        assertEquals("A123456789", new JSONObject(report.getStringExtra("para")).getString("idno"));
        // The service is built from the same intent the app started, so it reports exactly that
        // time-out.
        ApiTimeoutService reporter = Robolectric.buildService(ApiTimeoutService.class, report).create().get();
        // START_NOT_STICKY means the system does not restart the service if it is killed before it
        // finishes.
        assertEquals(Service.START_NOT_STICKY, reporter.onStartCommand(report, 0, 1));
        AppRun.settle();
        // After sending its log the service stops itself.
        assertTrue(shadowOf(reporter).isStoppedBySelf());
        JSONObject sent = server.last("scss-server/service/scss/webapi/appexceptionlog/insert")
                .params.getJSONObject("para");
        // The logged error message is the URL, a newline, then the parameters, e.g. server.url() +
        // DEVICES + "\n" + the para JSON.
        assertEquals(report.getStringExtra("url") + "\n" + report.getStringExtra("para"), sent.getString("errormessage"));
        assertEquals("ApiTimeoutService", sent.getString("errorprogram"));
        // Stops the worker threads started above.
        timingOut.stop();

        // A failed reply shows the message the server gave.
        SchoolApp.getInstance().getRequestQueues().remove("http");
        server.answer(DEVICES, "HTTP 500 {\"message\":\"查詢設備失敗\"}");
        Robolectric.buildActivity(DeviceManagerActivity.class).setup();
        AppRun.settle();
        assertEquals("查詢設備失敗", shownMessage());
    }

    /**
     * Returns, in the order they were sent, the recorded requests to the token path from index
     * from to the end. The result is empty if none were sent, and subList throws if from is past
     * the end.
     */
    private static java.util.List<SchoolServer.Request> renewals(int from) {
        java.util.List<SchoolServer.Request> all = server.requests();
        return all.subList(from, all.size()).stream().filter(r -> r.path.equals("oauth_auth/service/token"))
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Works for any dialog that has the platform message view, plain or alert. It fails with an
     * exception if no dialog was shown or that view is missing.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
