/*
 * Robolectric test of AppChannelApplyActivity, built directly, against a SchoolServer started with
 * channel.json alone. The single test checks the loaded apply list first. It then approves a
 * pending editor, rejects a pending reviewer and removes an existing editor in turn, and after
 * each tap reads the uuid and status sent by the last manager/update request.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** Staff applications of the channels, as the education broadcast tab opens them (request 779). */
@RunWith(RobolectricTestRunner.class)
public class AppChannelApplyActivityTest {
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

    /**
     * Clicks a button in the row-th child of a member or applicant LinearLayout; the row must
     * already be laid out, because getChildAt returns null past the children present.
     */
    private static void tap(LinearLayout members, int row, int button) {
        members.getChildAt(row).findViewById(button).performClick();
    }

    @Test
    public void approvesRejectsAndRemovesStaff() throws Exception {
        AppChannelApplyActivity screen = Robolectric.buildActivity(AppChannelApplyActivity.class).setup().get();
        AppRun.settle();
        java.util.List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("示範國小頻道", "35人 訂閱中",
                "頻道小編人員 ( 共 1 人 / 1 人申請中 )", "訊息審核人員 ( 共 0 人 / 1 人申請中 )",
                "示範國民小學 陳老師", "示範國民小學 林主任")));
        // The list is loaded with method "apply_list", which the counts in the section headers are
        // built from.
        assertEquals("apply_list", server.last("web-annpush/service/oauth_data/manager/select").params.getJSONObject("para").getString("method"));

        // The first list row holds both the editor and the reviewer sections, so all three actions
        // are taken through it.
        View row = ((RecyclerView) screen.findViewById(R.id.listRecycle)).getChildAt(0);
        String update = "web-annpush/service/oauth_data/manager/update";
        // Confirming the first pending editor sends that applicant's uuid with status 1.
        tap(row.findViewById(R.id.editorApplyLayout), 0, R.id.confirmBtn);
        AppRun.settle();
        // uuid and status are joined so one assertion checks both: "ed-2 1" here, "rv-1 3" for the
        // rejection and "ed-1 0" for the removal.
        assertEquals("ed-2 1", server.last(update).params.getJSONObject("para").getString("uuid") + " " + server.last(update).params.getJSONObject("para").getString("status"));
        assertEquals("審核完畢", ShadowToast.getTextOfLatestToast());

        // The row is looked up again after every action because the list may rebind its views once
        // an update is answered.
        row = ((RecyclerView) screen.findViewById(R.id.listRecycle)).getChildAt(0);
        tap(row.findViewById(R.id.reviewerApplyLayout), 0, R.id.rejectBtn);
        AppRun.settle();
        assertEquals("rv-1 3", server.last(update).params.getJSONObject("para").getString("uuid") + " " + server.last(update).params.getJSONObject("para").getString("status"));

        row = ((RecyclerView) screen.findViewById(R.id.listRecycle)).getChildAt(0);
        tap(row.findViewById(R.id.editorMemberLayout), 0, R.id.delBtn);
        AppRun.settle();
        assertEquals("ed-1 0", server.last(update).params.getJSONObject("para").getString("uuid") + " " + server.last(update).params.getJSONObject("para").getString("status"));
    }
}
