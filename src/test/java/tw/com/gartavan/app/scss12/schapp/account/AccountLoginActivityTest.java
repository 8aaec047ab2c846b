/*
 * Drives the teacher login end to end under Robolectric against a stub school server that answers
 * from the start and login stub files. MainActivity opens the school picker, the first school
 * opens AccountLoginActivity, and each test clicks one login path. It then accepts the policy
 * where one is asked for, plays the WebView's session page and code redirect by hand, and checks
 * both the requests the server recorded and the screens that follow. The helpers must run in
 * order: pickSchool first, acceptPolicy after a password login click, openSessionPage before a
 * redirect, and redirectAndFollow last. The server is shared by every test in the class, while
 * each test starts a fresh process.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.nextScreen;
import static testsupport.AppRun.settle;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.session.SessionManager;
import model.UserInfo;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The login chain from the school picker: account exchange → WebView authorize → token →
 * ChangeRoleActivity → homepage, for each way the teacher app's login screen offers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {
    /**
     * Started once for the class, so its recorded requests pile up across tests; a test compares
     * counts it took itself or reads only the newest request to a path.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The role test replaces one of these answers and reloads login.json when it ends.
        server = AppRun.startServer("start.json", "login.json");
    }

    @Before
    public void freshProcess() throws Exception {
        // Clears app state before each test; the id set next must come back as device_id dev-1 in
        // the authorize URL and the token request.
        AppRun.freshProcess();
        // This device's id, as Android gives it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
    }

    @Test
    public void teacherLogsInThroughTheTokenExchangeAndReachesTheHomepage() throws Exception {
        AccountLoginActivity login = pickSchool();
        assertTrue(texts(login).contains("臺北市臺北市示範國民小學"));

        type(login, R.id.accountedit, "teacher01");
        type(login, R.id.passedit, "pw-1");
        login.findViewById(R.id.loginbtn).performClick();
        // The exchange request is sent only once the policy result comes back, so the server
        // checks below must follow acceptPolicy.
        acceptPolicy(login);

        // The typed account and password reach the exchange endpoint unchanged.
        assertEquals("teacher01", server.last("oauth_auth/service/exchange").params.getString("username"));
        assertEquals("pw-1", server.last("oauth_auth/service/exchange").params.getString("password"));
        WebView web = login.findViewById(R.id.loginView);
        openSessionPage(web);
        // Only the session page's finish moves the WebView on to the authorize URL, which is read
        // here as the last URL loaded.
        String authorize = shadowOf(web).getLastLoadedUrl();
        assertTrue(authorize, authorize.startsWith(server.url() + "oauth_auth/service/oauth2/authorize?"));
        // Including the ampersands pins client_id school-app and device_id dev-1 as neighbouring
        // parameters in that order, with secret as the last parameter.
        assertTrue(authorize, authorize.contains("&client_id=school-app&device_id=dev-1&") && authorize.endsWith("&secret=secret-1"));

        // The code-1 redirect makes the app call the token endpoint and then the user-info select,
        // passing through ChangeRoleActivity on its way to HomePageNewActivity.
        Activity homepage = redirectAndFollow(login, web, server.url() + "web-auth/app_code.jsp?code=code-1");

        // The token request carries the school-level client secret from the stub, not the secret
        // in the authorize URL, along with the code and the device id.
        assertEquals("school-secret", server.last("oauth_auth/service/token").params.getString("client_secret"));
        assertEquals("code-1", server.last("oauth_auth/service/token").params.getString("code"));
        assertEquals("dev-1", server.last("oauth_auth/service/token").params.getString("device_id"));
        // The access token from the token reply is passed on as para.access_token in the user-info
        // select.
        assertEquals("token-9", server.last("oauth_auth/service/token/oauth_userinfo/select")
                .params.getJSONObject("para").getString("access_token"));
        assertEquals(HomePageNewActivity.class, homepage.getClass());
        UserInfo user = SessionManager.getInstance(homepage).getCurrentUser();
        assertEquals("token-9", user.getAccessToken());
        assertEquals("preauth-9", user.getPreauthToken());
        assertEquals("sch", user.getRole());

        // The late sign-in kiosk from the apps grid is left with the password typed here.
        AppRun.tap(homepage, "應用");
        settle();
        AppRun.tap(homepage, "補登到校");
        Activity kiosk = nextScreen(homepage);
        // Back on the kiosk does not close it at once; it opens a password dialog, and confirming
        // the login password pw-1 is what leads to the finish.
        kiosk.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwdEdit)).setText("pw-1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish is checked only after AppRun.later, so it is not expected in the same step as
        // the click.
        AppRun.later();
        assertTrue(kiosk.isFinishing());
    }

    @Test
    public void openIdLogsInFromTheOpenIdPage() throws Exception {
        AccountLoginActivity login = pickSchool();
        // login_openid lists this school, so the teacher app shows the OpenID button.
        View openId = login.findViewById(R.id.openidBtn);
        assertEquals(View.VISIBLE, openId.getVisibility());

        openId.performClick();
        WebView web = login.findViewById(R.id.loginView);
        // The OpenID path also opens session.jsp first, but then loads the OpenID page itself
        // rather than an authorize URL.
        openSessionPage(web);
        assertEquals(server.url() + "web-auth/app_loginop.jsp", shadowOf(web).getLastLoadedUrl());

        // A code sent back to app_loginop.jsp follows the same token and role chain as the account
        // path's app_code redirect.
        Activity homepage = redirectAndFollow(login, web, server.url() + "web-auth/app_loginop.jsp?code=code-1");

        assertEquals(HomePageNewActivity.class, homepage.getClass());
        assertEquals("token-9", SessionManager.getInstance(homepage).getCurrentUser().getAccessToken());
    }

    @Test
    public void registeredAgencyDeviceLogsInThroughTheAgencyPage() throws Exception {
        AccountLoginActivity login = pickSchool();
        // After the long press on the logo and a settle, the screen reports this device as
        // registered and the action button leads to the agency login.
        login.findViewById(R.id.logo).performLongClick();
        settle();
        assertTrue(texts(login).contains("已註冊，可越位"));

        login.findViewById(R.id.actionBtn).performClick();
        WebView web = login.findViewById(R.id.loginView);
        // The agency page is loaded directly, with no session.jsp step, and device_os=android is
        // its first parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url() + "web-auth/app_agency.jsp?device_os=android"));

        Activity homepage = redirectAndFollow(login, web, server.url() + "web-auth/app_code.jsp?code=code-1");

        assertEquals(HomePageNewActivity.class, homepage.getClass());
        // The agency login leaves is_agency true in the default preferences; the check reads false
        // if the key is absent.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(homepage).getBoolean("is_agency", false));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        AccountLoginActivity login = pickSchool();
        // Taken before any click so the later comparison ignores exchanges recorded by earlier
        // tests.
        int exchanges = count("oauth_auth/service/exchange");

        // With both fields empty, the account check runs first and shows its own message.
        login.findViewById(R.id.loginbtn).performClick();
        assertEquals(login.getString(R.string.login_input_account), dialogMessage());
        type(login, R.id.accountedit, "teacher01");
        login.findViewById(R.id.loginbtn).performClick();
        assertEquals(login.getString(R.string.login_input_password), dialogMessage());
        // Neither refusal sent an exchange request.
        assertEquals(exchanges, count("oauth_auth/service/exchange"));

        // The authorize page answers a wrong password with an error redirect.
        type(login, R.id.passedit, "wrong");
        login.findViewById(R.id.loginbtn).performClick();
        acceptPolicy(login);
        WebView web = login.findViewById(R.id.loginView);
        openSessionPage(web);
        // The error text travels URL-safe Base64 without line wraps and is then URL-encoded into
        // msg beside code=error, so the app has to undo both layers to show the same text.
        String msg = Base64.encodeToString("帳號或密碼錯誤".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                server.url() + "web-auth/app_code.jsp?code=error&msg=" + URLEncoder.encode(msg, "UTF-8"));
        settle();

        assertEquals("帳號或密碼錯誤", dialogMessage());
        // No activity was started, so the error stops the chain before ChangeRoleActivity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anAccountWithNoUsableRoleIsToldWhyAndNotKeptSignedIn() throws Exception {
        // Replaces the program-auth answer with one sch role that has an empty posid and no
        // programs, which ChangeRoleActivity refuses.
        String roles = "web-app_program/service/oauth_data/app_program_auth/select";
        server.answer(roles, "{\"result\":{\"list\":[{\"roles\":[{\"role\":\"sch\",\"ca_index\":\"0\","
                + "\"schno\":\"353601\",\"posid\":\"\"}],\"progs\":[]}]}}");
        try {
            AccountLoginActivity login = pickSchool();
            type(login, R.id.accountedit, "teacher01");
            type(login, R.id.passedit, "pw-1");
            login.findViewById(R.id.loginbtn).performClick();
            acceptPolicy(login);
            WebView web = login.findViewById(R.id.loginView);
            openSessionPage(web);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "web-auth/app_code.jsp?code=code-1");
            Activity changeRole = nextScreen(login);

            // Only the end of the message is matched: the numbered reason for that role.
            assertTrue(dialogMessage(), dialogMessage().endsWith("1.教職員身分尚未設定職務"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(changeRole.isFinishing());
            // Confirming finishes ChangeRoleActivity without opening the homepage, and no user
            // info is left saved.
            assertNull(shadowOf(changeRole).getNextStartedActivity());
            // The next start finds nobody signed in and opens the school picker again.
            assertNull(SessionManager.getInstance(login).loadUserInfo());
        } finally {
            // Reloaded in finally so the replaced answer cannot leak into later tests on the
            // shared server, even when an assertion fails.
            server.load(java.nio.file.Paths.get("stubs/data/login.json"));
        }
    }

    /** The start opens the school picker for a new user; tapping the school opens the login. */
    private AccountLoginActivity pickSchool() throws Exception {
        // With no user saved, MainActivity moves on to the picker; its first row is the school the
        // stub lists.
        Activity picker = nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        return (AccountLoginActivity) nextScreen(picker);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The first login opens the privacy policy; the user accepts it. */
    private static void acceptPolicy(AccountLoginActivity login) throws Exception {
        // A start for result is also queued as a plain started activity, so both queues are
        // drained; otherwise a later getNextStartedActivity, like the null check in the
        // wrong-password test, would find the policy.
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).getNextStartedActivity();
        Activity policy = Robolectric.buildActivity(AccountPolicyActivity.class, forResult.intent).setup().get();
        policy.findViewById(R.id.registBtn).performClick();
        // The policy's result code, OK after the accept button, is delivered as the system would
        // deliver it; settling then lets the login send its exchange.
        shadowOf(login).receiveResult(forResult.intent, shadowOf(policy).getResultCode(), null);
        settle();
    }

    /** session.jsp finishes in the WebView with a session cookie, as the school's server sets it. */
    private static void openSessionPage(WebView web) throws Exception {
        // The test sets the JSESSIONID cookie the server would set and then reports the page
        // finished, which is what moves the login on.
        settle();
        assertEquals(server.url() + "session.jsp", shadowOf(web).getLastLoadedUrl());
        CookieManager.getInstance().setCookie(server.url(), "JSESSIONID=abc");
        shadowOf(web).getWebViewClient().onPageFinished(web, server.url() + "session.jsp");
    }

    /** The page redirects with the code; the app follows the chain to the homepage. */
    private static Activity redirectAndFollow(AccountLoginActivity login, WebView web, String redirect)
            throws Exception {
        // Only the client's shouldOverrideUrlLoading is called; the WebView never loads the
        // redirect itself.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, redirect);
        Activity changeRole = nextScreen(login);
        assertEquals(ChangeRoleActivity.class, changeRole.getClass());
        return nextScreen(changeRole);
    }

    private static String dialogMessage() {
        // Takes the newest dialog Robolectric recorded, so an earlier dialog is read if none was
        // shown since, and this throws if none was ever shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Counts every recorded request to the path since the server started, across all tests in the
     * class.
     */
    private static int count(String path) {
        int n = 0;
        for (SchoolServer.Request r : server.requests()) {
            if (r.path.equals(path)) n++;
        }
        return n;
    }
}
