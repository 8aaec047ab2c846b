/*
 * Robolectric tests for EmsGroupListActivity, the room and air-conditioner list, shown both
 * school-wide and for one group. A SchoolServer, started once for the class, answers from the
 * start, homepage and ems reply files and logs every request. Each test starts from a fresh
 * process and a teacher login. Tests reach the screen directly through open, or by walking from
 * the apps grid through the dashboard and its group card. They check the texts shown, the intents
 * and extras handed on, and the requests sent after a recorded point in the log. The group view
 * reads its group from SchoolApp's user info, so setUserInfo must come before open(true).
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import androidx.appcompat.app.AppCompatActivity;
import app.core.SchoolApp;
import app.net.EmsApi;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;
import widget.SheetDialog;

/**
 * 冷氣使用管理: the school's rooms with their air-conditioners, then one group's rooms
 * ("isgroup", the group handed over in SchoolApp.setUserInfo), both opened from the energy
 * dashboard (the apps grid's 校園能源管理).
 */
@RunWith(RobolectricTestRunner.class)
public class EmsGroupListActivityTest {
    /**
     * Shared by every test in the class, so its request log keeps growing from test to test.
     * Counts are therefore taken from an index recorded in the test, never from zero.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json", "ems.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * The isgroup extra is put only when group is true, so the school-wide case runs with the
     * extra absent rather than false. setup() runs the activity through create, start and resume
     * before the test settles it.
     */
    private static Activity open(boolean group) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmsGroupListActivity.class);
        if (group) intent.putExtra("isgroup", true);
        Activity screen = Robolectric.buildActivity(EmsGroupListActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    /** From the start: the apps grid's 校園能源管理, the school's energy dashboard. */
    private static Activity dashboard() throws Exception {
        Intent open = AppRun.fromAppsGrid("校園能源管理");
        Activity dashboard = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        AppRun.settle();
        return dashboard;
    }

    /** The dashboard's group card: the groups of the ems_group reply. */
    private static Activity groups(Activity dashboard) throws Exception {
        dashboard.findViewById(R.id.groupCardView).performClick();
        Activity groups = AppRun.nextScreen(dashboard);
        assertEquals(EmsGroupMainActivity.class, groups.getClass());
        return groups;
    }

    /**
     * Counts requests to path logged at index from or later. For example, with from at 10 and a
     * log of 13 entries, one CLASSROOM_PATH request among the last three gives 1.
     */
    private static long sent(String path, int from) {
        return server.requests().subList(from, server.requests().size()).stream().filter(r -> r.path.equals(path)).count();
    }

    @Test
    public void theDashboardsCardsOpenTheRoomsAndTheGroups() throws Exception {
        Activity dashboard = dashboard();
        dashboard.findViewById(R.id.airCardView).performClick();
        Activity air = AppRun.nextScreen(dashboard);
        // The rooms screen is the next screen of the air card's screen, not of the dashboard,
        // because that screen opens it and then finishes, as the next assertion checks.
        Activity rooms = AppRun.nextScreen(air);
        assertTrue(air.isFinishing());
        assertTrue(texts(rooms).toString(), texts(rooms).containsAll(Arrays.asList(
                "冷氣使用管理", "三年一班", "冷氣26°C", "三年二班", "關機")));
        // No progress dialog is left once the replies are in.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

        Activity groups = groups(dashboard);
        AppRun.tap(groups, "一樓");
        Intent group = AppRun.nextIntent(groups);
        assertEquals(EmsGroupListActivity.class.getName(), group.getComponent().getClassName());
        assertTrue(group.getBooleanExtra("isgroup", false));
        // The intent carries only the isgroup flag; the chosen group reaches the group screen
        // through SchoolApp's user info, whose uuid is now g1.
        assertEquals("g1", SchoolApp.getInstance().getUserInfo().getString("uuid"));
    }

    @Test
    public void aGroupInANewProcessLoadsItsRoomsOnce() throws Exception {
        Activity groups = groups(dashboard());
        int before = server.requests().size();
        AppRun.tap(groups, "一樓");
        Activity group = AppRun.nextScreen(groups);
        assertTrue(texts(group).toString(), texts(group).containsAll(Arrays.asList(
                "一樓教室詳情", "三年一班", "冷氣26°C", "暖氣20°C", "1間")));
        // The school-wide list includes 三年二班, so its absence shows that the group screen lists
        // only the group's rooms.
        assertFalse(texts(group).toString(), texts(group).contains("三年二班"));
        // One request to each path since the tap shows that the group's rooms and units are each
        // loaded once, not once per lifecycle step.
        assertEquals(1, sent(EmsApi.CLASSROOM_PATH, before));
        assertEquals(1, sent(EmsApi.CONDITIONER_PATH, before));
    }

    @Test
    public void theGroupsSheetSendsAControlToTheGroup() throws Exception {
        Activity groups = groups(dashboard());
        AppRun.tap(groups, "一樓");
        Activity group = AppRun.nextScreen(groups);
        group.findViewById(R.id.editCardView).performClick();
        AppRun.settle();
        // The sheet is looked up by its fragment tag, so the test depends on the screen keeping
        // the tag EmsSheetDialog.
        SheetDialog sheet = (SheetDialog) ((AppCompatActivity) group).getSupportFragmentManager().findFragmentByTag("EmsSheetDialog");
        assertTrue(texts(sheet.requireView()).toString(), texts(sheet.requireView()).containsAll(Arrays.asList("一樓", "開機", "送風", "設定溫度")));
        int before = server.requests().size();
        AppRun.tap(sheet.requireView(), "關機");
        AppRun.settle();
        JSONObject control = server.last(EmsApi.GROUP_CONTROL_PATH).params;
        // The control may arrive flat or wrapped in a para object; both shapes are read the same
        // way from here on.
        control = control.optJSONObject("para") == null ? control : control.getJSONObject("para");
        // 關機 sends power_state "0" and addresses group g1 through the first entry of _group_uuids.
        assertEquals("0", control.getString("power_state"));
        assertEquals("g1", control.getJSONArray("_group_uuids").getString(0));
        // The rooms are asked for again, with their new states.
        assertEquals(1, sent(EmsApi.CLASSROOM_PATH, before));
    }

    @Test
    public void listsRoomsFiltersByBuildingThenShowsOneGroup() throws Exception {
        // Without the isgroup extra, the screen lists every room of the school, with counts for
        // both the school's rooms and its units.
        Activity list = open(false);
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList(
                "冷氣使用管理", "三年一班", "301教室", "冷氣A", "冷氣26°C", "暖氣20°C", "三年二班", "關機", "2間", "1間")));

        list.findViewById(R.id.buildLinearLayout).performClick();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Picks the third entry of the building list; afterwards only that building's rooms
        // remain, so 三年一班 disappears.
        shadowOf(pick).clickOnItem(2);
        AppRun.settle();
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("仁愛樓", "三年二班")));
        assertFalse(texts(list).toString(), texts(list).contains("三年一班"));

        // A group with its rooms, as the group screen hands it over.
        JSONArray rooms = new JSONArray().put(new JSONObject().put("uuid", "r1").put("_group_name", "三年一班")
                .put("_used_unit", "301教室"));
        // This stands in for the group screen's hand-over: the group g1 with a single room, r1, in
        // _rooms. It must be set before open(true) builds the screen.
        SchoolApp.getInstance().setUserInfo(new JSONObject().put("name", "一樓").put("uuid", "g1").put("_rooms", rooms));
        Activity group = open(true);
        assertTrue(texts(group).toString(), texts(group).containsAll(Arrays.asList(
                "一樓教室詳情", "三年一班", "冷氣26°C", "1間")));
        assertFalse(texts(group).toString(), texts(group).contains("三年二班"));
        // closeText is counted over the group's rooms alone. The school-wide list's 關機 room, 三年二班,
        // is not among them, so the count reads 0間.
        assertEquals("0間", ((android.widget.TextView) group.findViewById(R.id.closeText)).getText().toString());

        group.findViewById(R.id.editCardView).performClick();
        AppRun.settle();
        // The edit card opens the sheet even when the group came straight from user info rather
        // than through the group screen.
        assertNotNull(((AppCompatActivity) group).getSupportFragmentManager().findFragmentByTag("EmsSheetDialog"));
    }
}
