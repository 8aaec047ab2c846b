/*
 * Opens the homepage from the start screen, switches to the broadcast tab, then checks the texts
 * on screen, the activities started and the requests the test server recorded. openTab does the
 * navigation every test needs. list finds the tab's RecyclerView inside the fragment held in
 * R.id.container. The server is shared across tests and login does not reload its answers, so a
 * test that changes an answer must restore it itself.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelApplyActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelDetailActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The education broadcast tab of the homepage, reached from the start with a saved login: the
 * server's program list grants "app-annpush" (auth 4, a channel manager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: the list below the counts has room
public class AppChannelFragmentTest {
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

    private static RecyclerView list(Activity home) {
        return ((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
    }

    private Activity openTab() throws Exception {
        // nextScreen follows the start screen to the homepage it opens with the saved login.
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        AppRun.tap(home, "教育放送臺");
        AppRun.settle();
        // Prints every visible text, so a failed containsAll can be checked against what the tab
        // actually showed.
        System.out.println("eduannpush shows " + texts(home));
        return home;
    }

    @Test
    public void showsPostsChannelsAndCountsAndOpensAPost() throws Exception {
        Activity home = openTab();
        assertTrue(texts(home).toString(), texts(home).containsAll(java.util.Arrays.asList(
                " 寒假注意事項", "示範國小頻道", // unread: a dot (an image span on a space) before the title
 "已訂閱 1 個頻道 0 個議題", "您有 1則訊息待審核 >", "您有 1位頻道小編 / 1位訊息審核人員 待審核 >")));

        RecyclerView list = list(home);
        // Tapping the first post opens its detail with the post's JSON and sends an update naming
        // its detail_uuid.
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        AppRun.settle();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(AppChannelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("post-1"));
        assertEquals("post-1", server.last("web-annpush/service/oauth_data/edu_annpush/update")
                .params.getJSONObject("para").getString("detail_uuid"));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // not a rapid second tap
        // The pending-applications line opens the application review screen.
        AppRun.tap(home, "您有 1位頻道小編 / 1位訊息審核人員 待審核 >");
        assertEquals(AppChannelApplyActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelsTabFollowsAndUnfollows() throws Exception {
        Activity home = openTab();
        AppRun.tap(home, "所有頻道");
        AppRun.settle();
        assertTrue(texts(home).toString(), texts(home).containsAll(java.util.Arrays.asList("示範國小頻道", "市立圖書館",
                "本頻道尚未發布任何訊息唷！")));

        RecyclerView list = list(home);
        // Following the second channel inserts a subscription naming ch-2 with sub_type 0. The
        // first channel's button instead updates the existing subscription sub-1.
        list.getChildAt(1).findViewById(R.id.followBtn).performClick();
        AppRun.settle();
        SchoolServer.Request follow = server.last("web-annpush/service/oauth_data/subscribe/insert");
        assertEquals("ch-2 0", follow.params.getJSONObject("para").getString("sub_uuid") + " "
                + follow.params.getJSONObject("para").getString("sub_type"));

        list.getChildAt(0).findViewById(R.id.followBtn).performClick();
        AppRun.settle();
        assertEquals("sub-1", server.last("web-annpush/service/oauth_data/subscribe/update")
                .params.getJSONObject("para").getString("uuid"));
    }

    @Test
    public void noSubscriptionsShowTheEmptyNotice() throws Exception {
        // For this test only, the subscription list is empty and both counts are zero.
        server.answer("web-annpush/service/oauth_data/subscribe/select",
                "{\"result\":{\"list\":[],\"extra\":{\"channel_count\":0,\"issue_count\":0}}}");
        try {
            Activity home = openTab();
            View tab = ((androidx.fragment.app.FragmentActivity) home).getSupportFragmentManager()
                    .findFragmentById(R.id.container).getView();
            // With no subscriptions the empty-notice layout is visible and the count line reads
            // zero.
            assertEquals(View.VISIBLE, tab.findViewById(R.id.nodataLayout).getVisibility());
            assertTrue(texts(home).contains("已訂閱 0 個頻道 0 個議題"));
        } finally {
            // Runs even after a failed assertion, so the next test sees the usual channel answers.
            server.load(java.nio.file.Paths.get("stubs/data/channel.json"));
        }
    }
}
