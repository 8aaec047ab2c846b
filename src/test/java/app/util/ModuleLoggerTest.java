package app.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.tap;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** A tap on the cards tab's advertisement records points for it and logs the module it opens. */
@RunWith(RobolectricTestRunner.class)
public class ModuleLoggerTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json");
        // One advertisement with uuid ad-9 and an inapp link to web-guard; the uuid and the module
        // in the link are what the assertions trace.
        server.answer("web-app_program/service/oauth_data/advertisement/select",
                "{\"result\":{\"list\":[{\"uuid\":\"ad-9\",\"filepath\":\"upload/ad9.png\",\"link\":\"inapp://web-guard/detail\"}]}}");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Depth-first search in child order that returns the first view with the given id and a click
     * listener, or null. Views that share the id but have no listener are skipped.
     */
    private static View clickable(View view, int id) {
        if (view.getId() == id && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void anAdvertisementTapRecordsPointsAndLogsTheModule() throws Exception {
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        // The apps tab and then 首頁 are tapped before the advertisement banner is searched.
        tap(home.getWindow().getDecorView(), "應用");
        AppRun.settle();
        tap(home.getWindow().getDecorView(), "首頁");
        AppRun.settle();

        // The search stays inside adBanner, so only the advertisement's clickable image with id
        // img_pic is tapped.
        clickable(home.findViewById(R.id.adBanner), R.id.img_pic).performClick();
        AppRun.settle();

        SchoolServer.Request record = server.last("web-edu-point/service/oauth_data/record/insert");
        JSONObject points = record.params.getJSONObject("para");
        // The points entry is identified by op_code advertisement_click, and op_data carries the
        // advertisement's uuid.
        assertEquals("advertisement_click", points.getString("op_code"));
        assertEquals("ad-9", points.getJSONObject("op_data").getString("uuid"));
        assertEquals("Bearer token-1", record.authorization);
        // The module named in the inapp link decides the screen that opens, here GuardActivity.
        Intent guard = shadowOf(home).getNextStartedActivity();
        assertEquals(GuardActivity.class.getName(), guard.getComponent().getClassName());
        // The module log names web-guard with its display name, plus the name and school number of
        // the logged-in teacher.
        JSONObject used = server.last("scss-server/service/scss/webapi/appmodulelog/insert").params.getJSONObject("para");
        assertEquals("web-guard", used.getString("progid"));
        assertEquals("訪客管理", used.getString("progname"));
        assertEquals("王小明", used.getString("name"));
        assertEquals("353601", used.getString("schno"));
    }
}
