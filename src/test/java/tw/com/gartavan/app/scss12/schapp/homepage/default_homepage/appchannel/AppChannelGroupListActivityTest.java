/*
 * Robolectric test of AppChannelGroupListActivity, reached the way a user reaches it:
 * MainActivity, the broadcast tab, then its group link. The server is started with start.json and
 * channel.json. The single test runs search, edit, add and delete in order on the same screen, so
 * each step depends on the list state the previous one left. The delete step is counted by
 * group/select requests, which makes the number of list loads part of what is checked.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.SchoolApp;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The saved push groups, opened from the start by a channel manager ("app-annpush" auth 4): the
 * education broadcast tab's link to them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppChannelGroupListActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "channel.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void searchesEditsAddsAndDeletesGroups() throws Exception {
        // Building MainActivity runs the app's start, which ends on the homepage with the kept
        // teacher login.
        android.app.Activity home = AppRun.nextScreen(Robolectric.buildActivity(
                tw.com.gartavan.app.scss12.schapp.MainActivity.class).setup().get());
        AppRun.tap(home, "教育放送臺");
        AppRun.settle();
        AppRun.later(); // not a rapid second tap
        // The link only shows once the broadcast tab's content is loaded, which is why settle()
        // runs before this tap.
        AppRun.tap(home, "常用群組 >");
        android.app.Activity screen = AppRun.nextScreen(home);
        assertEquals(AppChannelGroupListActivity.class, screen.getClass());
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList(
                "三年一班家長", "王大同、李小華", "家長會", "張會長")));

        // Search: the top bar's search icon, a keyword, the dialog's search button.
        ((android.view.ViewGroup) screen.findViewById(R.id.right_container)).getChildAt(0).performClick();
        // The search icon opens an AlertDialog holding a keyword field and a search button.
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.keywordEdit)).setText("班");
        AppRun.later(); // not a rapid tap after the link's
        search.findViewById(R.id.searchBtn).performClick();
        AppRun.settle();
        // With keyword "班", only groups whose text contains it stay, so one group remains and the
        // other is filtered out.
        assertTrue(texts(screen).contains("三年一班家長"));
        assertFalse(texts(screen).contains("家長會"));

        // Edit: the row opens the editor with the group handed over.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // After the search the first child is the remaining matching group, whose uuid is g-1.
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AppChannelGroupEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertTrue(edit.intent.getBooleanExtra("isedit", false));
        // The editor gets the group through SchoolApp's user info rather than the intent, so the
        // tapped row's uuid is read back from there.
        assertEquals("g-1", SchoolApp.getInstance().getUserInfo().optString("uuid"));

        // Add: a new group, no "isedit".
        screen.findViewById(R.id.addBtn).performClick();
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        // The add button opens the same editor for result but leaves "isedit" out, which marks a
        // new group.
        assertFalse(add.intent.hasExtra("isedit"));

        // Delete, confirmed: the group's uuid is sent, then the list is read again.
        list.getChildAt(0).findViewById(R.id.delBtn).performClick();
        // Only the positive button deletes; the uuid is that of the first row still shown after
        // the search.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("g-1", server.last("web-annpush/service/oauth_data/group/delete").params.getJSONObject("para").getString("uuid"));
        // Two loads means the first list load plus the reload after the delete; the search did not
        // ask the server, or the count would be three.
        assertEquals(2, server.requests().stream()
                .filter(r -> r.path.equals("web-annpush/service/oauth_data/group/select")).count());
    }
}
