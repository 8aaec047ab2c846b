package tw.com.gartavan.app.scss12.schapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.nextScreen;
import static testsupport.AppRun.texts;

import android.app.Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;

/**
 * The start as Android runs it: SchoolApp, then the launcher, against the stand-in of the school's
 * server answering from stubs/data/start.json. Each test prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json");
    }

    @Before
    public void freshProcess() throws Exception {
        AppRun.freshProcess();
    }

    @Test
    public void newUserReachesTheSchoolPicker() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity screen = nextScreen(main);

        assertEquals(AccountServerActivity.class, screen.getClass());
        assertTrue(texts(screen).contains("示範國民小學"));
    }

    @Test
    public void savedLoginReachesTheHomepage() throws Exception {
        AppRun.loginAsTeacher();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity screen = nextScreen(main);

        assertEquals(HomePageNewActivity.class, screen.getClass());
        assertTrue(texts(screen).contains("示範國民小學"));
        // The user lookup went out with the saved access token.
        assertEquals("token-1", server.last("oauth_auth/service/token/oauth_userinfo/select")
                .params.getJSONObject("para").getString("access_token"));
    }
}
