/*
 * Checks the homepage's card list and hot-key row after a teacher login, using replies from
 * start.json and homepage.json. openCards builds HomePageNewActivity, visits "應用" and returns to
 * "首頁". Each test then reads the visible texts with AppRun.texts and taps by text with AppRun.tap.
 * The first test follows the message card to QualaTroActivity and checks the role sent with the
 * message lookup. The second follows a hot key to MaintainActivity and checks the extra it passes.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.tap;
import static testsupport.AppRun.texts;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The homepage's "首頁" tab: cards built from the server's lists, and the hot keys. */
@RunWith(RobolectricTestRunner.class)
public class HomepageCardsFragmentTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /** The homepage once its programs are in: back on the cards tab, the cards load. */
    private HomePageNewActivity openCards() throws Exception {
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        // Each settle runs the main looper long enough for the tab's requests to be answered
        // before the next tap searches for its text.
        tap(home.getWindow().getDecorView(), "應用");
        AppRun.settle();
        tap(home.getWindow().getDecorView(), "首頁");
        AppRun.settle();
        return home;
    }

    @Test
    public void showsTheUnreadMessagesCardAndOpensTheMessages() throws Exception {
        HomePageNewActivity home = openCards();
        View cards = home.findViewById(R.id.cardsRecyclerView);

        // texts keeps only visible, non-empty TextViews in layout order. Rows that are hidden or
        // not laid out are absent from this list, and the failure message prints the whole list.
        List<String> shown = texts(cards);
        // The message hub is the app's own entry (the server's program list doesn't name it). The
        // unread count is the server's; read messages make no row; a system message is titled
        // by the program its rawdata names.
        assertTrue(shown.toString(), shown.contains("訊息通知(1)"));
        assertTrue(shown.contains("行事曆"));
        assertTrue(shown.contains("明天校慶補假"));
        assertFalse(shown.contains("已讀的舊訊息"));
        // server.last gives the most recent request on that path. The revrole it carried is "sch",
        // the role that loginAsTeacher stores as the current user.
        assertEquals("sch", server.last("web-msg_hub/service/oauth_data/appmessage/select")
                .params.getJSONObject("para").getString("revrole"));

        // tap starts at the TextView with this exact text and climbs to the nearest ancestor with
        // a click listener, so the card row's handler receives the click.
        tap(cards, "訊息通知(1)");
        assertEquals(QualaTroActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHotKeyOpensItsScreen() throws Exception {
        HomePageNewActivity home = openCards();
        View hotKeys = home.findViewById(R.id.hotKeyLayout);

        // Only the hot keys whose programs the teacher holds are shown.
        assertEquals(List.of("設備報修"), texts(hotKeys));
        tap(hotKeys, "設備報修");

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MaintainActivity.class.getName(), next.getComponent().getClassName());
        // MaintainActivity is started with the "model" extra set to "add".
        assertEquals("add", next.getStringExtra("model"));
    }
}
