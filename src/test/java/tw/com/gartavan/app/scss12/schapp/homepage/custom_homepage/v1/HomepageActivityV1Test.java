/*
 * Builds HomepageActivityV1 after a fresh process and a teacher login against a stub server loaded
 * from the start and homepage files. It checks the apps tab, the drawer's program list, the
 * mark-all-read request, the round trip through the common-apps setting and the advertisement
 * banner. Each test sets up the activity and settles its pending work before looking at any views.
 * appsTab finds the AppsFragment's view among the attached fragments so the tab's own widgets can
 * be reached.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.tap;
import static testsupport.AppRun.texts;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.youth.banner.Banner;

import org.json.JSONObject;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.SchoolApp;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The ntpc homepage (variant 3), opened after a kept login. */
@RunWith(RobolectricTestRunner.class)
public class HomepageActivityV1Test {
    /**
     * Shared across tests; last gives the newest recorded request to a path.
     */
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

    @Test
    public void opensOnTheAppsAndTheDrawerListsTheGrantedPrograms() throws Exception {
        HomepageActivityV1 home = Robolectric.buildActivity(HomepageActivityV1.class).setup().get();
        AppRun.settle();

        // Apps first here: the program list arrives before the cards tab was ever shown, and the
        // rest of the program set-up (the drawer's programs) still runs.
        assertTrue(texts(home).containsAll(Arrays.asList("王小明", "教師", "導師(301)", "行事曆", "校園公告")));
        RecyclerView menu = home.findViewById(R.id.menuRecyclerView);
        List<String> entries = new ArrayList<>();
        // The drawer is a RecyclerView that binds only the rows in view, so each position is
        // scrolled to and settled and its texts collected; a text may be added more than once,
        // which contains tolerates.
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            AppRun.settle();
            entries.addAll(texts(menu));
        }
        assertTrue(entries.toString(), entries.contains("設備報修"));
    }

    @Test
    public void markingAllMessagesReadAsksThenTellsTheServer() throws Exception {
        HomepageActivityV1 home = Robolectric.buildActivity(HomepageActivityV1.class).setup().get();
        AppRun.settle();
        // Taps by visible text from the decor view, first the messages tab and then its
        // mark-all-read action.
        tap(home.getWindow().getDecorView(), "校務大小事");
        AppRun.settle();

        tap(home.getWindow().getDecorView(), "全部已讀");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the confirmation dialog sends the update request whose
        // para.method is setMessageAllReaded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        assertEquals("setMessageAllReaded", server.last("web-msg_hub/service/oauth_data/appmessage/update")
                .params.getJSONObject("para").getString("method"));
    }

    @Test
    public void theCommonAppsPickedInTheSettingsShowOnTheAppsTab() throws Exception {
        HomepageActivityV1 home = Robolectric.buildActivity(HomepageActivityV1.class).setup().get();
        AppRun.settle();
        View apps = appsTab(home);
        apps.findViewById(R.id.addCommonAppBtn).performClick();
        Activity setting = AppRun.nextScreen(home);

        ListView list = setting.findViewById(R.id.appsListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks the row whose item equals the app name, using the child view at the same
            // index as the adapter position.
            if ("行事曆".equals(list.getAdapter().getItem(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        setting.findViewById(R.id.confirmBtn).performClick();
        // The setting's result is delivered with the setting's own Intent; after settling, the
        // common-apps grid shows only the app picked.
        shadowOf(home).receiveResult(setting.getIntent(), shadowOf(setting).getResultCode(), null);
        AppRun.settle();

        assertEquals(Arrays.asList("行事曆"), texts(apps.findViewById(R.id.commonAppsGridView)));
    }

    @Test
    public void theAdvertisementReplyShowsAsBanners() throws Exception {
        ActivityController<HomepageActivityV1> run = Robolectric.buildActivity(HomepageActivityV1.class).setup();
        HomepageActivityV1 home = run.get();
        AppRun.settle();
        // The apps tab asks for its ads in loadData, on resume, and only in the ntpc build (variant
        // 3, the one whose start opens this homepage); the program list that switches
        // "advertisement" on arrives after the first resume, so the user sees them on coming back.
        SchoolApp app = SchoolApp.getInstance();
        Context kept = app.getContext();
        // Through the resume below, the app context reports the ntpc package name, because the ads
        // are only requested for that build; every other call goes to the kept context.
        app.setContext(new ContextWrapper(kept) {
            @Override
            public String getPackageName() {
                return "tw.com.ischool.ntpc";
            }
        });
        try {
            // Pause and resume run the resume-time load again, now after the program list has
            // switched advertisement on.
            run.pause().resume();
            AppRun.settle();
        } finally {
            // Restored in finally so later code and tests see the real context.
            app.setContext(kept);
        }

        Banner banner = appsTab(home).findViewById(R.id.adBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Two ads come from the stub reply, and the first one's uuid is ad-1.
        assertEquals(2, banner.getRealCount());
        assertEquals("ad-1", ((JSONObject) banner.getAdapter().getData(0)).optString("uuid"));
        assertTrue(server.last("web-app_program/service/oauth_data/advertisement/select") != null);
    }

    private static View appsTab(HomepageActivityV1 home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppsFragment) return f.getView();
        }
        // Fails the test if no AppsFragment is attached.
        throw new AssertionError("no apps tab");
    }
}
