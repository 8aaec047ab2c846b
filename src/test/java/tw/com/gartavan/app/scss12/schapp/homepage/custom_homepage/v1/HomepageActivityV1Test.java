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
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The ntpc homepage (variant 3), opened after a kept login. */
@RunWith(RobolectricTestRunner.class)
public class HomepageActivityV1Test {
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
        tap(home.getWindow().getDecorView(), "校務大小事");
        AppRun.settle();

        tap(home.getWindow().getDecorView(), "全部已讀");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        assertEquals("setMessageAllReaded", server.last("web-msg_hub/service/oauth_data/appmessage/update")
                .params.getJSONObject("para").getString("method"));
    }
}
