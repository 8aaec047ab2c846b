/*
 * Drives the project-management home screen in Robolectric against the stub school server and
 * checks both what it shows and what it sent. Each test logs in as a teacher whose user_no is 1024
 * and reaches the screen the way a user does: MainActivity, the "應用" tab, then "教育專案". The helpers
 * share the static server. fromTheAppsGrid navigates to the screen, icon finds an ImageView by the
 * drawable resource it was created from, and open runs a tap and returns the intent it started.
 * The second test rewrites two stubbed replies before navigating, so the screen starts with
 * reduced rights and a failed person query.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** 專案管理 from the apps grid: the case counts, the categories, the filters and the search. */
@RunWith(RobolectricTestRunner.class)
public class EduPmpHomepageActivityTest {
    /**
     * AUTH and PERSON are the request paths that the tests read back with server.last and override
     * with server.answer.
     */
    static final String AUTH = "web-app_program/service/oauth_data/app_program_auth/select";
    static final String PERSON = "web-edu_pmp/service/oauth_data/person/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class. The three files seed the replies for settings, start-up and
        // this module.
        server = AppRun.startServer("settings.json", "start.json", "edu_pmp.json");
    }

    @Before
    public void login() throws Exception {
        // Reloading the module's stubs before each test undoes any server.answer override left by
        // an earlier test, such as the rewritten auth reply and the broken person reply.
        server.load(Paths.get("stubs/data/edu_pmp.json"));
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Saving user_no 1024 makes the teiad sent with the person query predictable, so the first
        // test can assert it as the integer 1024.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(new JSONObject().put("user_no", "1024"));
    }

    /**
     * Fails at once if the apps-grid entry leads anywhere other than EduPmpHomepageActivity, so
     * the tests never run against the wrong screen.
     */
    private static Activity fromTheAppsGrid() throws Exception {
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        AppRun.tap(home, "應用");
        AppRun.settle();
        // The two-second idle runs the grid's delayed main-looper work, so that "教育專案" is present
        // before it is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppRun.tap(home, "教育專案");
        Activity screen = AppRun.nextScreen(home);
        assertEquals(EduPmpHomepageActivity.class, screen.getClass());
        return screen;
    }

    /**
     * Searches the view tree depth first and returns the first match, or null if there is none.
     * That null is how the second test proves the plus icon is absent.
     */
    private static View icon(View view, int drawable) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = icon(((ViewGroup) view).getChildAt(i), drawable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Idling before the tap lets work posted by the previous step finish. Each call takes one
     * started intent from the screen, so intents are read back in the order the taps made them.
     */
    private static Intent open(Activity screen, Runnable tap) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap.run();
        return AppRun.nextIntent(screen);
    }

    @Test
    public void showsTheCountsAndOpensEachList() throws Exception {
        Activity screen = fromTheAppsGrid();
        List<String> shown = texts(screen);
        // containsAll ignores order and extra texts. Passing the list as the message prints
        // everything shown when the check fails.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("專案管理", "5件", "3件", "1件",
                "尚未指派承辦人員的案件 2件", "承辦的案件 4件", "我所關注的案件 0件", "校園安全", "設備維修", "2件")));
        assertEquals("statistic", server.last("web-edu_pmp/service/oauth_data/item/select").params.getJSONObject("para").getString("method"));
        assertEquals(1024, server.last(PERSON).params.getJSONObject("para").getInt("teaid"));

        // A list opened from a count carries a key/value filter pair together with the auth level,
        // the person JSON and the sublist, all as string extras.
        Intent handle = open(screen, () -> AppRun.tap(screen, "承辦的案件 4件"));
        assertEquals(EduPmpItemListActivity.class.getName(), handle.getComponent().getClassName());
        assertEquals("type", handle.getStringExtra("key"));
        assertEquals("handle", handle.getStringExtra("value"));
        assertEquals("4", handle.getStringExtra("auth"));
        assertEquals("1", new JSONObject(handle.getStringExtra("person")).getString("schdept_receive_auth"));
        assertEquals(2, new JSONArray(handle.getStringExtra("sublist")).length());

        // Back from a list, the counts are asked for again.
        int asked = server.requests().size();
        shadowOf(screen).receiveResult(handle, Activity.RESULT_OK, null);
        AppRun.settle();
        assertEquals("web-edu_pmp/service/oauth_data/item/select", server.requests().get(asked).path);

        // A category opens the same list, filtered by lib_uuid and carrying that category's own
        // sublist.
        Intent category = open(screen, () -> AppRun.tap(screen, "校園安全"));
        assertEquals("lib_uuid", category.getStringExtra("key"));
        assertEquals("L1", category.getStringExtra("value"));
        assertEquals("S1", new JSONArray(category.getStringExtra("sublist")).getJSONObject(0).getString("uuid"));

        icon(screen.getWindow().getDecorView(), R.drawable.icon_search1).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.keywordEdit)).setText("冷氣");
        // The keyword typed in the dialog is passed to the list as the extra "keyword", alongside
        // key "search".
        Intent found = open(screen, () -> search.findViewById(R.id.searchBtn).performClick());
        assertEquals("search", found.getStringExtra("key"));
        assertEquals("冷氣", found.getStringExtra("keyword"));

        Intent add = open(screen, () -> icon(screen.getWindow().getDecorView(), R.drawable.icon_plus).performClick());
        assertEquals(EduPmpItemNewActivity.class.getName(), add.getComponent().getClassName());
    }

    @Test
    public void withoutManagementAndAFailedPersonNoCaseIsAdded() throws Exception {
        // The auth reply is built from the stub file on disk, so only the first program's auth
        // changes, to "1", and the rest of the reply stays as loaded.
        JSONObject auth = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/edu_pmp.json")),
                StandardCharsets.UTF_8)).getJSONObject(AUTH);
        auth.getJSONObject("result").getJSONArray("list").getJSONObject(0).getJSONArray("progs").getJSONObject(0).put("auth", "1");
        server.answer(AUTH, auth.toString());
        // A reply that is not JSON makes the person query fail, which must raise an alert rather
        // than stop the screen.
        server.answer(PERSON, "not a reply");
        Activity screen = fromTheAppsGrid();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // With these rights the add icon is never created, while search stays available and the
        // assign button is hidden.
        assertNull(icon(screen.getWindow().getDecorView(), R.drawable.icon_plus));
        assertNotNull(icon(screen.getWindow().getDecorView(), R.drawable.icon_search1));
        assertEquals(View.GONE, screen.findViewById(R.id.assignBtn).getVisibility());
    }
}
