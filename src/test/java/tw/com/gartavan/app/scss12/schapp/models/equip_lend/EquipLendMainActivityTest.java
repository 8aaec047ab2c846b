/*
 * Tests EquipLendMainActivity, the equipment loan home: its loan sections, the full section
 * screen, and the reserve, scan and management buttons. Whether the teacher gets manager mode
 * follows the role in the server's getEquipRole reply, which one test overrides. The user's role
 * ends up in the static EquipLendState.equipRole. Each test starts from a fresh process and login,
 * then reloads the loan reply file into the server.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.Manifest;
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
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** 設備借用管理: the teacher's current, reserved and past loans, each section opening in full. */
@RunWith(RobolectricTestRunner.class)
public class EquipLendMainActivityTest {
    /**
     * Shared across the class; the per-test reload of equip_lend.json resets its loan replies.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "equip_lend.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Runs after the login, so the login's own replies are answered before the loan file is
        // reloaded.
        server.load(java.nio.file.Paths.get("stubs/data/equip_lend.json"));
    }

    @Test
    public void aManagerFromTheAppsGridScansAndOpensTheManagementList() throws Exception {
        // Role 1 with prog_auth 1 and a unit makes this user a manager, which turns on both
        // top-bar buttons.
        server.answer("web-equip-lend/res/oauth_data/api/getEquipRole",
                "{\"result\":{\"list\":[{\"equip_role\":\"1\",\"prog_auth\":\"1\",\"units\":[\"u1\"]}]}}");
        Intent open = AppRun.fromAppsGrid("設備借用管理");
        Activity main = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        AppRun.settle();
        assertEquals(EquipLendMainActivity.class, main.getClass());
        // Manager mode 603: the scan button and the management list's.
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_action).getVisibility());
        // The secondary button appears only in manager mode; the role-0 test below expects it
        // gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_secondary).getVisibility());
        main.findViewById(R.id.top_bar_secondary).performClick();
        Intent list = AppRun.nextIntent(main);
        assertEquals(EquipLendListActivity.class.getName(), list.getComponent().getClassName());
        // The management list opens with manage_mode "1" and the role taken from the reply.
        assertEquals("1", list.getStringExtra("manage_mode"));
        assertEquals("1", list.getStringExtra("equip_role"));
    }

    @Test
    public void showsTheLoansAndOpensASectionInFull() throws Exception {
        // Built with no intent, which is enough for the home screen to load the user's loans.
        Activity main = Robolectric.buildActivity(EquipLendMainActivity.class).setup().get();
        AppRun.settle();

        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList(
                "設備借用管理", "王小明 老師 您好！", "目前借用1筆", "預約清單4筆", "投影機", "相機")));
        // The test counts exact matches, so 投影機 must appear twice on the first screen.
        assertEquals(2, Collections.frequency(texts(main), "投影機"));
        // 麥克風 shows only on the full section screen opened by 更多, so the home list holds fewer
        // rows than the reply.
        assertTrue(texts(main).toString(), !texts(main).contains("麥克風"));
        assertEquals("POST", server.last("web-equip-lend/res/oauth_data/equip_bas/getUserEquips").method);
        // The server's role stands: a user of role 0 gets no management mode.
        assertEquals("0", EquipLendState.equipRole);
        assertEquals(View.GONE, main.findViewById(R.id.top_bar_secondary).getVisibility());
        RecyclerView sections = main.findViewById(R.id.recyclerView);
        // The third section lies below the first screen; scrolling makes the RecyclerView bind it
        // so its count text exists.
        sections.scrollToPosition(2);
        AppRun.settle();
        assertTrue(texts(main).toString(), texts(main).contains("歷次借用0筆"));

        AppRun.tap(main, "更多");
        Activity more = AppRun.nextScreen(main);
        assertEquals(EquipLendMainMoreActivity.class, more.getClass());
        assertTrue(texts(more).toString(), texts(more).containsAll(Arrays.asList(
                "預約清單", "預約清單4筆", "投影機", "筆電", "相機", "麥克風")));
    }

    @Test
    public void reservesAndScans() throws Exception {
        Activity main = Robolectric.buildActivity(EquipLendMainActivity.class).setup().get();
        AppRun.settle();

        main.findViewById(R.id.reserveBtn).performClick();
        Intent list = AppRun.nextIntent(main);
        assertEquals(EquipLendListActivity.class.getName(), list.getComponent().getClassName());
        // Reserving opens the same list screen as managing, but with manage_mode "0".
        assertEquals("0", list.getStringExtra("manage_mode"));

        // The camera permission is granted before the tap, and with it in place the scan button is
        // expected to open the scan screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.top_bar_action).performClick();
        assertEquals(EquipLendScanActivity.class.getName(), AppRun.nextIntent(main).getComponent().getClassName());
    }
}
