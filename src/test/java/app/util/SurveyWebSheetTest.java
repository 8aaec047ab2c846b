/*
 * Checks that a web program the server flags for in-app display opens inside SurveyWebSheet
 * instead of a browser, and that the sheet's close button removes it again. startServer loads
 * start.json and homepage.json into one SchoolServer that all tests share. It then rewrites the
 * program list so every RWD entry carries is_webview "1", and registers that list as the program
 * endpoint's reply. Each test clears the process, stores a teacher login, builds
 * HomePageNewActivity, moves to the "應用" grid and taps "校務系統".
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.tap;

import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** A web program that the school marks to open in the app shows in the bottom sheet. */
@RunWith(RobolectricTestRunner.class)
public class SurveyWebSheetTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json");
        // The program reply is parsed from the same homepage.json file the server loaded. The
        // rewritten reply therefore keeps every other field of that entry, and only the is_webview
        // flag differs.
        JSONObject programs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/homepage.json")), StandardCharsets.UTF_8))
                .getJSONObject("web-app_program/rest/service/program");
        JSONArray list = programs.getJSONObject("result").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            // optString gives an empty string when program_type is absent, so entries without a
            // type are left as they are and only RWD entries gain the flag.
            if ("RWD".equals(list.getJSONObject(i).optString("program_type"))) list.getJSONObject(i).put("is_webview", "1");
        }
        // The server is static and started once, so this reply holds for every test in the class.
        server.answer("web-app_program/rest/service/program", programs.toString());
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void aWebProgramOpensInTheSheetAndClosesFromIt() throws Exception {
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        tap(home.getWindow().getDecorView(), "應用");
        AppRun.settle();
        tap(home.findViewById(R.id.appsGridView), "校務系統");
        AppRun.settle();

        // The sheet is looked up by the fragment tag "simple_sso". If another fragment type holds
        // that tag, the cast fails here.
        SurveyWebSheet sheet = (SurveyWebSheet) home.getSupportFragmentManager().findFragmentByTag("simple_sso");
        assertTrue(sheet.getDialog().isShowing());
        assertEquals("校務系統", ((TextView) sheet.getDialog().findViewById(R.id.titleText)).getText().toString());
        WebView page = sheet.getDialog().findViewById(R.id.webView);
        // The page's address is the server's base URL plus the program's path. This shows the
        // sheet loaded the tapped program's entry.
        assertEquals(server.url() + "web-rwd_purchase/index.html", shadowOf(page).getLastLoadedUrl());
        // No started activity means no ACTION_VIEW intent went out, unlike the unflagged case in
        // AppsGridFragmentTest.
        assertEquals(null, shadowOf(home).getNextStartedActivity()); // no browser

        sheet.getDialog().findViewById(R.id.iv_close).performClick();
        AppRun.settle();
        // isAdded being false shows that the close button removed the fragment, not merely hid its
        // dialog.
        assertFalse(sheet.isAdded());
    }
}
