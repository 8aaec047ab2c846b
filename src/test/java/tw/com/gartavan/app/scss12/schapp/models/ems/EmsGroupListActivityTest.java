package tw.com.gartavan.app.scss12.schapp.models.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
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

import java.util.Arrays;

import androidx.appcompat.app.AppCompatActivity;
import app.core.SchoolApp;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 冷氣使用管理: the school's rooms with their air-conditioners, then one group's rooms
 * ("isgroup", the group handed over in SchoolApp.setUserInfo).
 */
@RunWith(RobolectricTestRunner.class)
public class EmsGroupListActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("ems.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    private static Activity open(boolean group) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmsGroupListActivity.class);
        if (group) intent.putExtra("isgroup", true);
        Activity screen = Robolectric.buildActivity(EmsGroupListActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void listsRoomsFiltersByBuildingThenShowsOneGroup() throws Exception {
        Activity list = open(false);
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList(
                "冷氣使用管理", "三年一班", "301教室", "冷氣A", "冷氣26°C", "暖氣20°C", "三年二班", "關機", "2間", "1間")));

        list.findViewById(R.id.buildLinearLayout).performClick();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(2);
        AppRun.settle();
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("仁愛樓", "三年二班")));
        assertFalse(texts(list).toString(), texts(list).contains("三年一班"));

        // A group with its rooms, as the group screen hands it over.
        JSONArray rooms = new JSONArray().put(new JSONObject().put("uuid", "r1").put("_group_name", "三年一班")
                .put("_used_unit", "301教室"));
        SchoolApp.getInstance().setUserInfo(new JSONObject().put("name", "一樓").put("uuid", "g1").put("_rooms", rooms));
        Activity group = open(true);
        assertTrue(texts(group).toString(), texts(group).containsAll(Arrays.asList(
                "一樓教室詳情", "三年一班", "冷氣26°C", "1間")));
        assertFalse(texts(group).toString(), texts(group).contains("三年二班"));
        assertEquals("0間", ((android.widget.TextView) group.findViewById(R.id.closeText)).getText().toString());

        group.findViewById(R.id.editCardView).performClick();
        AppRun.settle();
        assertNotNull(((AppCompatActivity) group).getSupportFragmentManager().findFragmentByTag("EmsSheetDialog"));
    }
}
