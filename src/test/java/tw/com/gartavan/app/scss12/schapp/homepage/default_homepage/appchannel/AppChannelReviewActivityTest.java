/*
 * Robolectric test of AppChannelReviewActivity, built directly against a SchoolServer loaded with
 * channel.json. The test loads the queue with method "approve_list" and taps the first post. It
 * then checks that the post's detail is started for result with the management view enabled, and
 * that tapping the post sent both a read mark and a view record for that post.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The queue of posts awaiting approval, as the education broadcast tab opens it (request 780). */
@RunWith(RobolectricTestRunner.class)
public class AppChannelReviewActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("channel.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void opensAPostForReview() throws Exception {
        AppChannelReviewActivity screen = Robolectric.buildActivity(AppChannelReviewActivity.class).setup().get();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("校慶活動公告", "2026/12/12", "活動")));
        // The queue is read with method "approve_list" on the edu_annpush select path.
        assertEquals("approve_list", server.last("web-annpush/service/oauth_data/edu_annpush/select").params.getJSONObject("para").getString("method"));

        ((RecyclerView) screen.findViewById(R.id.listRecycle)).getChildAt(0).findViewById(R.id.layout).performClick();
        // settle() lets the read-mark and record requests go out before the started intent and the
        // server's records are checked.
        AppRun.settle();

        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        Intent detail = opened.intent;
        assertEquals(AppChannelDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail is started for a result with request code 228, so the review screen gets
        // control back when the detail closes.
        assertEquals(228, opened.requestCode);
        // showManageView asks the detail screen to show its management view, and the whole post
        // travels as a JSON string in "data".
        assertTrue(detail.getBooleanExtra("showManageView", false));
        assertTrue(detail.getStringExtra("data").contains("post-9"));
        // The post is marked read and its view is recorded.
        assertEquals("post-9", server.last("web-annpush/service/oauth_data/edu_annpush/update").params.getJSONObject("para").getString("detail_uuid"));
        // The view record nests the post's uuid under op_data, unlike the read mark, which sends
        // detail_uuid at the top of "para".
        assertEquals("post-9", server.last("web-edu-point/service/oauth_data/record/insert").params
                .getJSONObject("para").getJSONObject("op_data").getString("detail_uuid"));
    }
}
