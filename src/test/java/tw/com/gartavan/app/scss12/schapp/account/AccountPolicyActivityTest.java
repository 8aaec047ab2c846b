/*
 * Checks the privacy-policy step before a first login. loginTyped builds AccountLoginActivity
 * directly, with the extras the picker supplies, and clicks login with an account and password
 * typed in. policyOpened asserts that this click started AccountPolicyActivity for request 104.
 * Each test then builds the policy from that same Intent, presses one of its buttons and hands the
 * result back with receiveResult. Whether a login followed is read from the stub server's recorded
 * requests.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The privacy policy as the login screen opens it for result before a first login (request 104):
 * accepting goes on with the login, leaving returns without one and asks again next time.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPolicyActivityTest {
    /**
     * Shared by both tests, so each test looks only at requests recorded after it began.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json");
    }

    @Before
    public void freshProcess() throws Exception {
        AppRun.freshProcess();
    }

    /** The login screen as the school picker opens it; a teacher types an account and clicks login. */
    private static AccountLoginActivity loginTyped() throws Exception {
        // fromServer and schObj, a JSON string holding the school's city, country, name, schno and
        // country_id, match how the picker opens the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountLoginActivity.class)
                .putExtra("fromServer", true)
                .putExtra("schObj", new JSONObject().put("city", "臺北市").put("country", "臺北市")
                        .put("name", "示範國民小學").put("schno", "353601").put("country_id", "63").toString());
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup().get();
        // Settled before typing so the screen's start-up work is done first.
        AppRun.settle();
        ((EditText) login.findViewById(R.id.accountedit)).setText("teacher01");
        ((EditText) login.findViewById(R.id.passedit)).setText("pw123");
        login.findViewById(R.id.loginbtn).performClick();
        return login;
    }

    /** The policy the login screen started for result 104, created from that Intent. */
    private static ShadowActivity.IntentForResult policyOpened(AccountLoginActivity login) {
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        // Both the target class and request code 104 must match; the returned Intent is what
        // receiveResult is later given.
        assertEquals(AccountPolicyActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(104, opened.requestCode);
        return opened;
    }

    @Test
    public void acceptingGoesOnWithTheLogin() throws Exception {
        AccountLoginActivity login = loginTyped();
        ShadowActivity.IntentForResult opened = policyOpened(login);
        AccountPolicyActivity policy = Robolectric.buildActivity(AccountPolicyActivity.class, opened.intent)
                .setup().get();
        // All visible texts are joined so one search finds the heading and the quoted app name in
        // the policy.
        String shown = String.join("\n", texts(policy));
        assertTrue(shown.contains("【隱私權保護及資訊安全宣告】"));
        assertTrue(shown.contains("「" + policy.getString(R.string.app_name) + "」"));

        // Accepting finishes the policy with RESULT_OK.
        policy.findViewById(R.id.registBtn).performClick();
        assertTrue(policy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());

        // The exchange with the typed account goes out only after the OK result is delivered and
        // settled.
        shadowOf(login).receiveResult(opened.intent, shadowOf(policy).getResultCode(), null);
        AppRun.settle();
        SchoolServer.Request exchange = server.last("oauth_auth/service/exchange");
        assertEquals("teacher01", exchange.params.getString("username"));
        assertEquals("pw123", exchange.params.getString("password"));
    }

    @Test
    public void leavingSendsNoLoginAndThePolicyShowsAgain() throws Exception {
        // Taken before the login so the search below covers only this test's requests.
        int before = server.requests().size();
        AccountLoginActivity login = loginTyped();
        ShadowActivity.IntentForResult opened = policyOpened(login);
        AccountPolicyActivity policy = Robolectric.buildActivity(AccountPolicyActivity.class, opened.intent)
                .setup().get();

        policy.findViewById(R.id.backBtn).performClick();
        assertTrue(policy.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(policy).getResultCode());
        // Leaving stores policy_login_first as true; the check would read false if it were
        // missing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(policy).getBoolean("policy_login_first", false));

        shadowOf(login).receiveResult(opened.intent, shadowOf(policy).getResultCode(), null);
        AppRun.settle();
        // No exchange request appears among those recorded since this test began.
        assertTrue(server.requests().subList(before, server.requests().size()).stream()
                .noneMatch(r -> r.path.equals("oauth_auth/service/exchange")));

        // A second login click opens the policy again with request 104 instead of logging in.
        login.findViewById(R.id.loginbtn).performClick();
        policyOpened(login);
    }
}
