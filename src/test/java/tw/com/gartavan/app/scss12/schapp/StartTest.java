package tw.com.gartavan.app.scss12.schapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.core.SchoolApp;
import app.session.SessionManager;
import standin.SchoolServer;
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
        server = SchoolServer.start().load(Paths.get("stubs/data/start.json"));
        System.setProperty(SchoolApp.SERVER_SETTING, server.url());
    }

    /** Static singletons outlive an Application here, where one process runs several. */
    static void forgetSingletons() throws Exception {
        for (String pkg : new String[] {"data", "app/session"}) {
            File[] files = new File("target/classes/" + pkg).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                if (!name.endsWith(".class") || name.contains("$")) continue;
                Class<?> type = Class.forName(pkg.replace('/', '.') + "." + name.replace(".class", ""));
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    @Before
    public void freshProcess() throws Exception {
        forgetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Lets the app's requests go out and their replies arrive until `from` starts a screen. */
    static Activity nextScreen(Activity from) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
                for (int j = 0; j < 40; j++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(25);
                }
                System.out.println(screen.getClass().getSimpleName() + " shows " + texts(screen.getWindow().getDecorView()));
                return screen;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no screen started; requests: " + server.requests());
    }

    @SuppressWarnings("unchecked")
    static Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void newUserReachesTheSchoolPicker() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity screen = nextScreen(main);

        assertEquals(AccountServerActivity.class, screen.getClass());
        assertTrue(texts(screen.getWindow().getDecorView()).contains("示範國民小學"));
    }

    @Test
    public void savedLoginReachesTheHomepage() throws Exception {
        // The session as the login chain keeps it: tokens, the user record, the chosen role.
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        session.saveSession("token-1", "preauth-1");
        session.saveUser(new JSONObject().put("identity", "sch").put("name", "王小明").put("schno", "353601"));
        session.setCurrentUser(new JSONObject().put("role", "sch").put("ca_index", "0")
                .put("schno", "353601").put("schname", "示範國民小學").put("posname", "導師"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity screen = nextScreen(main);

        assertEquals(HomePageNewActivity.class, screen.getClass());
        assertTrue(texts(screen.getWindow().getDecorView()).contains("示範國民小學"));
        // The user lookup went out with the saved access token.
        assertEquals("token-1", server.last("oauth_auth/service/token/oauth_userinfo/select")
                .params.getJSONObject("para").getString("access_token"));
    }
}
