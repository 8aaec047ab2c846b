package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.models.certificate.MyCertificateActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The top bar as the certificate screen builds it: its title, and a back button that closes. */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarFragmentTest {
    /**
     * Started once in startServer and shared by every test in the class, so requests from earlier
     * tests stay in its log.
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
        // Runs after loginAsTeacher, so the stored user record in place when the screen is built
        // holds only user_no "12".
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(new JSONObject().put("user_no", "12"));
    }

    private static ImageView clickableImage(View view) {
        if (view instanceof ImageView && view.hasOnClickListeners()) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = clickableImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theCertificateScreensBarShowsItsTitleAndGoesBack() throws Exception {
        Activity certificate = Robolectric.buildActivity(MyCertificateActivity.class).setup().get();
        AppRun.settle();

        // The message is the screen's whole text list, so a failing run shows what was actually on
        // screen.
        assertTrue(texts(certificate).toString(), texts(certificate).containsAll(java.util.Arrays.asList("我的證件", "導師  王小明")));
        // The teacher's own photo is asked for with the access token.
        assertEquals("Bearer token-1", server.last("web-app_program/service/oauth_data/personal_photo/select").authorization);

        // The search is limited to the modeltopLayout subtree, so a clickable image elsewhere on
        // the screen cannot be picked up.
        clickableImage(certificate.findViewById(R.id.modeltopLayout)).performClick();
        // isFinishing only turns true once the activity has been told to finish, which shows that
        // the click closed the screen.
        assertTrue(certificate.isFinishing());
    }
}
