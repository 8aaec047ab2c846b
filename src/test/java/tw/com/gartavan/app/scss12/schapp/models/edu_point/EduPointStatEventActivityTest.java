/*
 * Covers the "活動積點統計" screen reached from the side menu of the self screen. It checks the first
 * stat query, the formatted totals, a keyword search, opening an event's schools and the switch to
 * past events. The tall h1600dp qualifier lets the menu and the event lists lay out all their
 * rows. icon is package-visible because EduPointFakeActivityTest uses it for its back chevron.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.core.SchoolApp;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** 活動積點統計 (the side menu of the point screens): the totals, the ongoing and past events, a search, and an event's schools. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EduPointStatEventActivityTest {
    /**
     * Requests to this path differ by para fields: method "event" for the opening query, and
     * status "2" once past events are chosen.
     */
    static final String STAT = "web-edu-point/service/oauth_data/stat/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("edu_point.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /** The top bar icon showing this drawable. */
    static View icon(View view, int drawable) {
        // Depth first, returning the first ImageView built from the resource, or null. A null
        // result makes the caller's performClick throw, failing the test at that point.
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

    @Test
    public void showsTotalsSwitchesTabsSearchesAndOpensAnEvent() throws Exception {
        // from the side menu of 我的揪i點, as wide as the start (MainActivity) keeps the screen
        SchoolApp.getInstance().setScreenWidth(1080);
        Activity self = EduPointSelfActivityTest.open();
        RecyclerView menu = self.findViewById(R.id.nav_RecyclerView);
        // findViewHolderForAdapterPosition returns a holder only for a laid-out row. Position 1 is
        // the menu's second entry, which leads to this screen.
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity screen = AppRun.nextScreen(self);
        assertEquals(EduPointStatEventActivity.class, screen.getClass());
        assertEquals("event", server.last(STAT).params.getJSONObject("para").getString("method"));
        List<String> shown = texts(screen);
        // Counts are shown with thousands separators and a unit, for example "1,200人" and
        // "54,321點". The tab labels carry the list sizes, 2 ongoing and 1 past.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("活動積點統計", "1,200人", "54,321點", "4,321點",
                "50,000點", "進行中的活動(2)", "過去的活動(1)", "閱讀活動", "2026-12-01~無期限", "12", "340", "運動打卡")));

        // A search keeps the events whose name or memo holds the word.
        icon(screen.getWindow().getDecorView(), R.drawable.icon_search1).performClick();
        // The search opens from the top bar's search icon, and its dialog is the latest one shown.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.contentEdit)).setText("運動");
        search.findViewById(R.id.goBtn).performClick();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).contains("運動打卡"));
        assertFalse(texts(screen).contains("閱讀活動"));

        AppRun.tap(screen, "運動打卡");
        Intent school = AppRun.nextIntent(screen);
        assertEquals(EduPointStatSchoolActivity.class.getName(), school.getComponent().getClassName());
        // After the search only one event is listed, yet the index is 1, so it refers to the
        // event's place in the full list and not in the filtered one.
        assertEquals(1, school.getIntExtra("index", 0));

        // Switching tabs queries the server again instead of filtering locally, which is why the
        // next assertion reads status from the latest stat query.
        AppRun.tap(screen, "過去的活動(1)");
        AppRun.settle();
        assertEquals("2", server.last(STAT).params.getJSONObject("para").getString("status"));
        assertTrue(texts(screen).toString(), texts(screen).contains("暑期閱讀"));
    }
}
