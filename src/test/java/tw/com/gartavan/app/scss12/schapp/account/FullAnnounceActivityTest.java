/*
 * Opens FullAnnounceActivity directly with its two extras after a fresh process and a teacher
 * login, then checks paging, read marks, the blocked mode and empty input. The open helper leaves
 * showData out when given null, so the missing-extra case can be tested. AnnounceManager answers
 * whether an announcement id has been marked read.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import data.AnnounceManager;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The full-screen announcements as MainActivity (and the login screen) open them after the
 * start-up's announcement reply: "showData" holds the announcements to show, "blocked" whether the
 * server is closed for maintenance.
 */
@RunWith(RobolectricTestRunner.class)
public class FullAnnounceActivityTest {
    /**
     * ONE is a single announcement object with id 11; TWO wraps it and a second announcement, id
     * 12, in a JSON array.
     */
    static final String ONE = "{\"id\":11,\"title\":\"停電通知\",\"content\":\"明日停電\",\"sdate\":\"2024-05-01\"}";
    static final String TWO = "[" + ONE + ",{\"id\":12,\"title\":\"校慶\",\"content\":\"週六校慶\",\"sdate\":\"2024-05-03\"}]";

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    private static FullAnnounceActivity open(String showData, boolean blocked) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullAnnounceActivity.class);
        // A null showData leaves the extra absent rather than storing null.
        if (showData != null) intent.putExtra("showData", showData);
        intent.putExtra("blocked", blocked);
        return Robolectric.buildActivity(FullAnnounceActivity.class, intent).setup().get();
    }

    private static boolean isRead(int id) {
        return AnnounceManager.getInstance(RuntimeEnvironment.getApplication()).isRead(id);
    }

    @Test
    public void nextThenOkClosesAndReportsEveryAnnouncementRead() {
        FullAnnounceActivity screen = open(TWO, false);
        View ok = screen.findViewById(R.id.confirmBtn);
        // The start date is shown with the year minus 1911 and slashes in place of dashes.
        assertTrue(texts(screen).containsAll(java.util.List.of("停電通知", "113/05/01", "明日停電")));

        // While another announcement remains, the confirm button moves to it and does not finish
        // the screen.
        ok.performClick();
        assertTrue(texts(screen).containsAll(java.util.List.of("校慶", "113/05/03", "週六校慶")));
        assertFalse(screen.isFinishing());

        // On the last announcement the same button finishes the screen, and both ids are then
        // marked read.
        ok.performClick();
        assertTrue(screen.isFinishing());
        assertTrue(isRead(11) && isRead(12));
    }

    @Test
    public void blockedPageStaysOpenAndOnlyADoubleBackLeavesTheApp() {
        FullAnnounceActivity screen = open("[" + ONE + "]", true);

        // When blocked, confirm keeps the screen open and only shows a maintenance toast.
        screen.findViewById(R.id.confirmBtn).performClick();
        assertFalse(screen.isFinishing());
        assertEquals("主機目前維護中", ShadowToast.getTextOfLatestToast());

        // The first back press only shows the close_check toast; the second one finishes the
        // screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.close_check), ShadowToast.getTextOfLatestToast());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyOrMissingDataClosesAtOnce() {
        // Both an empty array and a missing extra make the screen finish during setup.
        assertTrue(open("[]", false).isFinishing());
        assertTrue(open(null, false).isFinishing());
    }
}
