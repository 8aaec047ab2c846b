/*
 * Drives the map screen's list parts against stub replies from start.json and edumap.json, since
 * the map itself does not run here. One test walks a whole session on a single screen: choose a
 * district and category, act on the sight found, then check the navigation log and the favourites
 * tab. The other tests cover opening from the apps grid and a keyword search with no results. Most
 * steps happen in successive alert dialogs, so dialogView reads the newest one every time it is
 * used.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 教育在地通 without the map (no Google services here): a category search in the chosen district
 * lists its sights; a sight is marked a favourite, reported, navigated to (the navigation log), and
 * the favourites tab lists the saved ones by category.
 */
@RunWith(RobolectricTestRunner.class)
public class EduMapActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "edumap.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Some services wrap their fields in a "para" object and the rest services send them at top
     * level. This returns whichever holds them, so one helper serves both.
     */
    private static JSONObject sent(String path) throws Exception {
        JSONObject params = server.last(path).params;
        return params.optJSONObject("para") == null ? params : params.getJSONObject("para");
    }

    /**
     * Always the latest alert dialog, so each call may see a different dialog than the previous
     * one.
     */
    private static View dialogView() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    @Test
    public void searchesADistrictsCategoryAndActsOnASight() throws Exception {
        Activity map = Robolectric.buildActivity(EduMapActivity.class).setup().get();
        AppRun.settle();

        map.findViewById(R.id.linear_classify).performClick();
        View categories = dialogView();
        // The category header reports the number of subcategories and records, here "共2類, 17筆資料".
        assertTrue(texts(categories).toString(), texts(categories).contains("學校(共2類, 17筆資料)"));
        categories.findViewById(R.id.tv_verify).performClick();
        // The district choice opens a second alert on top, and item 0 is picked there. The
        // categories view kept from earlier then shows the new location in place.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(texts(categories).toString(), texts(categories).contains("您目前在：新北市板橋區"));
        AppRun.tap(categories, "國小");
        AppRun.settle();
        JSONObject search = sent("web-schsearch/rest/service/getSightList");
        // The chosen district is sent as two city ids joined by a comma, along with the category's
        // number.
        assertEquals("1001,1002", search.getString("city_ids"));
        assertEquals("0101", search.getString("search_nos"));
        assertTrue(texts(map).toString(), texts(map).containsAll(Arrays.asList(
                "板橋國小", "新北市板橋區文化路一段23號", "02-29686830")));

        map.findViewById(R.id.img_favorite).performClick();
        AppRun.settle();
        JSONObject favourite = sent("web-schsearch/service/oauth_data/favorite/update");
        assertEquals("s1", favourite.getString("sight_uuid"));
        // Marking the listed sight sends its uuid s1 with status "1".
        assertEquals("1", favourite.getString("status"));

        map.findViewById(R.id.linear_more).performClick();
        assertTrue(texts(dialogView()).toString(), texts(dialogView()).containsAll(Arrays.asList(
                "開放時間", "週一至週五 8:00-17:00", "# 國小 ")));
        // Each click may open a new dialog, so dialogView is looked up again before every step of
        // the report.
        dialogView().findViewById(R.id.linear_report).performClick();
        ((EditText) dialogView().findViewById(R.id.edit_report)).setText("電話已更改");
        dialogView().findViewById(R.id.cardview_confirm).performClick();
        AppRun.settle();
        JSONObject report = sent("web-schsearch/rest/service/updateReport");
        assertEquals("s1", report.getString("sight_uuid"));
        assertEquals("電話已更改", report.getString("content"));
        // The report sends the sight, the typed text and an idno field together.
        assertEquals("A123456789", report.getString("idno"));

        map.findViewById(R.id.linear_navigate).performClick();
        Intent route = AppRun.nextIntent(map);
        // The navigation intent's data carries the sight's coordinates as the destination.
        assertTrue(route.getDataString(), route.getDataString().contains("destination=25.01,121.46"));
        AppRun.tap(map, "導航紀錄");
        AppRun.settle();
        assertTrue(texts(map).toString(), texts(map).contains("板橋國小"));
        AppRun.tap(map, "清除");
        AppRun.settle();
        // Clearing asks for confirmation first. The log is emptied only after the positive button
        // is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(texts(map).toString(), texts(map).contains("目前尚無導航歷史紀錄，快來試用吧~"));

        // The favourites: the server's one and the one just marked, by category.
        AppRun.tap(map, "我的最愛");
        AppRun.settle();
        // The favourites tab lists both the server's saved sight and the one just marked, with a
        // "全部" filter and one filter per category.
        assertTrue(texts(map).toString(), texts(map).containsAll(Arrays.asList("全部", "國中", "國小", "海山國中", "板橋國小")));
        AppRun.tap(map, "國中");
        AppRun.settle();
        assertTrue(texts(map).toString(), !texts(map).contains("板橋國小"));

        // 教育活動 outside the camp build shows its instructions.
        AppRun.tap(map, "教育活動");
        AppRun.settle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.img_instruct).getVisibility());
    }

    @Test
    public void opensFromTheAppsGrid() throws Exception {
        Intent open = AppRun.fromAppsGrid("教育在地通");
        // The activity class is taken from the grid's intent, so the test checks what the grid
        // really launches before asserting it is EduMapActivity.
        Activity map = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        AppRun.settle();
        assertEquals(EduMapActivity.class, map.getClass());
        assertTrue(texts(map).toString(), texts(map).contains("教育在地通"));
        // anyMatch searches every recorded request, because other requests may follow the portal
        // query at start-up.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("web-schsearch/rest/service/getPortalLib")));
    }

    @Test
    public void aKeywordWithNoSightsSaysSo() throws Exception {
        Activity map = Robolectric.buildActivity(EduMapActivity.class).setup().get();
        AppRun.settle();
        EditText keyword = map.findViewById(R.id.edit_keyword);
        keyword.requestFocus();
        keyword.setText("沒有的地方");
        // The search is triggered through the keyboard's search action on the focused field, not
        // through a button.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.settle();
        assertEquals("沒有的地方", sent("web-schsearch/rest/service/getSightList").getString("search_text"));
        // An empty result is reported only by this toast.
        assertEquals("查無資料！", ShadowToast.getTextOfLatestToast());
    }
}
