/*
 * Checks the meal voucher module for each role against the server's lovemeal.json answers. A user
 * with this module's permission is set up, the module is opened, rows are tapped, and then the
 * screen texts and the decoded operator object sent with each request are checked. The statistics
 * screen goes down one level per tap, and the operator type shows which level: 1 dates, 2
 * districts, 3 schools, 4 a day's students, 5 one student's meals. A bureau user starts at the
 * pack list and passes through districts and schools. A school user opens its first pack at once
 * and goes from a date straight to students. A parent sees one student's card. The care list, the
 * how-to screens and the closing cases are also covered.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import app.core.SchoolApp;
import app.session.SessionManager;
import data.PreferenceHelper;
import data.StudentRepository;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** Meal vouchers: the pack list, the statistics down to one student, the care list and the how-tos. */
@RunWith(RobolectricTestRunner.class)
public class LovemealTest {
    /**
     * Prefix of every lovemeal data path; each request path is this plus a resource such as
     * "gen/fd_row/pack_uuid/P1".
     */
    static final String L = "web-lovemeal/res/oauth_data/";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("lovemeal.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Loaded after login, so these answers are in place when the module opens.
        server.load(java.nio.file.Paths.get("stubs/data/lovemeal.json"));
    }

    /** A teacher of this unit holding the module's permission. */
    private static void unit(String schno, String permission) throws Exception {
        // Replaces the logged-in user with a school identity under the given schno. The idno
        // A123456789 is the same one the teacher login carries in the other tests.
        SessionManager.getInstance().saveUser(new JSONObject().put("identity", "sch").put("name", "王小明")
                .put("schno", schno).put("idno", "A123456789"));
        // Stores the module's permission value; "4" grants access, and "1" is refused without any
        // request being sent.
        PreferenceHelper.getInstance().insertFromJson(new JSONObject().put("prog_name_en", "app-lovemeal").put("auth", permission));
    }

    private static JSONObject operator(String path) throws Exception {
        // Requests send their filters as one "operator" value: URL-safe Base64 of UTF-8 JSON. It
        // is decoded here from the last request to the path, and this fails if nothing was sent
        // there.
        String op = server.last(path).params.getString("operator");
        return new JSONObject(new String(Base64.getUrlDecoder().decode(op), StandardCharsets.UTF_8));
    }

    /**
     * getChildAt counts the rows now laid out, not adapter positions, so position means the
     * visible row. Settling lets the tap's request and redraw finish.
     */
    private static void tapRow(RecyclerView list, int position) throws Exception {
        list.getChildAt(position).performClick();
        AppRun.settle();
    }

    @Test
    public void opensFromTheAppsGrid() throws Exception {
        // Settings and start answers are needed for the apps grid; lovemeal.json is loaded last so
        // its answers are the ones in place when the module opens.
        server.load(java.nio.file.Paths.get("stubs/data/settings.json"));
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/lovemeal.json"));
        Intent open = AppRun.fromAppsGrid("餐食券");
        assertEquals(LovemealMain.class.getName(), open.getComponent().getClassName());
        // The granted permission (4) at a school: its first pack opens.
        Activity main = Robolectric.buildActivity(LovemealMain.class, open).setup().get();
        assertEquals(LovemealStatList.class.getName(), AppRun.nextIntent(main).getComponent().getClassName());
    }

    @Test
    public void bureauListsThePacksAndOpensTheActiveOne() throws Exception {
        // Under this schno the module works at bureau level: it lists packs instead of opening the
        // first one.
        unit("019999", "4");
        Activity main = Robolectric.buildActivity(LovemealMain.class).setup().get();
        AppRun.settle();
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("115年寒假餐食券", "120人", "3400份", "$1,234,567", "2人",
                "115年暑假餐食券", "$56,000")));

        // An ended pack opens nothing; the active one opens its statistics.
        RecyclerView packs = main.findViewById(R.id.recyclerView);
        // The second row is the ended pack; tapping it starts nothing.
        packs.getChildAt(1).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        AppRun.tap(main, "115年寒假餐食券");
        Intent next = AppRun.nextIntent(main);
        assertEquals(LovemealStatList.class.getName(), next.getComponent().getClassName());
        // The opened statistics belong to pack P1, the active one.
        assertEquals("P1", next.getStringExtra("pack_uuid"));

        // The bureau goes from a date to its districts, then to a district's schools; back goes up.
        Activity stat = Robolectric.buildActivity(LovemealStatList.class, next).setup().get();
        AppRun.settle();
        // The first level lists dates with their totals.
        assertTrue(texts(stat).toString(), texts(stat).containsAll(Arrays.asList("120人", "3,400份", "日期", "12/14(一)", "3人", "1,500人")));
        // The answer for the next level is set before the tap so the district request gets it.
        server.answer(L + "gen/fd_row/pack_uuid/P1", "{\"list\":[{\"area_name\":\"板橋區\",\"shop_fd_0\":\"2\",\"shop_fd_1\":\"700\"}]}");
        tapRow(stat.findViewById(R.id.statRecyclerView), 0);
        JSONObject sent = operator(L + "gen/fd_row/pack_uuid/P1");
        assertEquals("2", sent.getString("type"));
        // Tapping the 12/14 date row sends type 2 with that row's day, 14.
        assertEquals("14", sent.getString("fd_day"));
        assertTrue(texts(stat).toString(), texts(stat).containsAll(Arrays.asList("行政區", "板橋區", "700人")));
        server.answer(L + "gen/fd_row/pack_uuid/P1", "{\"list\":[{\"schname\":\"板橋國小\",\"shop_fd_0\":\"1\",\"shop_fd_1\":\"300\"}]}");
        tapRow(stat.findViewById(R.id.statRecyclerView), 0);
        sent = operator(L + "gen/fd_row/pack_uuid/P1");
        // A district row leads to type 3, filtered by the tapped district's area code.
        assertEquals("3", sent.getString("type"));
        assertEquals("A01", sent.getString("addr_city_area"));
        assertTrue(texts(stat).toString(), texts(stat).containsAll(Arrays.asList("校名", "板橋國小", "300人")));
        // Back goes up one level, from schools to districts, instead of closing the screen.
        stat.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AppRun.settle();
        assertTrue(texts(stat).toString(), texts(stat).contains("行政區"));
        assertTrue(!stat.isFinishing());
    }

    @Test
    public void schoolStatisticsLeadToOneStudentsMeals() throws Exception {
        // A school-level user with permission 4.
        unit("353601", "4");
        // A saved student; the personal data link later opens with this student's idno.
        StudentRepository.from(RuntimeEnvironment.getApplication()).saveAll(new JSONArray()
                .put(new JSONObject().put("stdid", "501").put("idno", "B234567890").put("name", "林小華")));
        Activity main = Robolectric.buildActivity(LovemealMain.class).setup().get();
        // School scope: the first pack opens at once.
        Activity stat = AppRun.nextScreen(main);
        // At school level the main screen closes once the first pack's statistics open.
        assertTrue(main.isFinishing());
        assertEquals(LovemealStatList.class, stat.getClass());
        List<String> shown = texts(stat);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("115年寒假餐食券", "統計期間 115/12/01 ~ 116/02/28",
                "3,400份", "日期", "12/14(一)", "1,500人")));
        JSONObject sent = operator(L + "gen/fd_row/pack_uuid/P1");
        assertEquals("1", sent.getString("type"));
        // The first request is type 1, with fd_year_month written as the four-digit year followed
        // by the two-digit month.
        assertEquals("202612", sent.getString("fd_year_month"));

        // A date: its days, then that day's students.
        server.answer(L + "gen/fd_row/pack_uuid/P1", "{\"list\":[{\"fd_stdpak_uuid\":\"S1\",\"std_class\":\"302\","
                + "\"stdname\":\"林小華\",\"shop_fd_display\":\"已領餐 2份\",\"shop_fd_1\":\"2\"}]}");
        // At school level a date row skips districts and schools and lists that day's students
        // (type 4).
        tapRow(stat.findViewById(R.id.statRecyclerView), 0);
        sent = operator(L + "gen/fd_row/pack_uuid/P1");
        assertEquals("4", sent.getString("type"));
        assertEquals("14", sent.getString("fd_day"));
        shown = texts(stat);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("302", "林小華", "已領餐", "2份")));

        server.answer(L + "gen/fd_row/pack_uuid/P1", "{\"list\":[{\"fd_year\":\"2026\",\"fd_month\":\"12\",\"fd_day\":\"14\","
                + "\"date_display\":\"12/14(一)\",\"shop_time_display\":\"12:05\",\"shop_name\":\"7-11\",\"fd_status\":\"1\","
                + "\"shop_fd_display\":\"1份\"}]}");
        tapRow(stat.findViewById(R.id.statStdRecyclerView), 0);
        Activity detail = AppRun.nextScreen(stat);
        assertEquals(LovemealStdDetail.class, detail.getClass());
        // The detail gets the tapped row's voucher id and keeps the month from the statistics
        // screen.
        assertEquals("S1", detail.getIntent().getStringExtra("fd_stdpak_uuid"));
        assertEquals("202612", detail.getIntent().getStringExtra("fd_year_month"));
        shown = texts(detail);
        // A school sees the short card: student number, card number, meals taken.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("115年寒假餐食券", "110023", "0099887766", "9份",
                "12/14(一)", "12:05", "1份")));
        sent = operator(L + "gen/fd_row/pack_uuid/P1");
        // The detail asks for one student's meals as type 5 with that voucher id.
        assertEquals("5", sent.getString("type"));
        assertEquals("S1", sent.getString("fd_stdpak_uuid"));
        // The store's prompt is for this role.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("領餐請攜帶學生證", shadowOf(prompt).getMessage().toString());
        prompt.dismiss();
        // The school's SSO opens the link the server gives.
        stat.findViewById(R.id.goSSOLayout1).performClick();
        AppRun.settle();
        assertEquals("https://meal.example/sso", shadowOf(stat).getNextStartedActivity().getDataString());
        AppRun.tap(detail, "個人資料");
        Intent info = shadowOf(detail).getNextStartedActivity();
        assertEquals("tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity", info.getComponent().getClassName());
        // The personal data screen is opened with the saved student's idno.
        assertEquals("B234567890", info.getStringExtra("idno"));
    }

    @Test
    public void aParentOfTheFirstUnitShowsTheMealCode() throws Exception {
        // A parent user: parent_id goes out as the student id in the voucher lookup.
        SessionManager.getInstance().saveUser(new JSONObject().put("identity", "par").put("name", "林媽媽")
                .put("schno", "014601").put("parent_id", "88"));
        Activity main = Robolectric.buildActivity(LovemealMain.class).setup().get();
        AppRun.settle();
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("115年寒假餐食券", "12份")));
        AppRun.tap(main, "115年寒假餐食券");
        // Set before the detail screen is built, so its voucher lookup finds S1.
        server.answer(L + "gen/fd_pack/fd_pack_uuid/P1", "{\"list\":[{\"uuid\":\"S1\"}]}");
        Activity detail = AppRun.nextScreen(main);
        JSONObject sent = operator(L + "gen/fd_pack/fd_pack_uuid/P1");
        assertEquals("014601", sent.getString("schno"));
        assertEquals("88", sent.getString("stdid"));
        List<String> shown = texts(detail);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("林小華", "示範國民小學 3年2班 7號", "學號 110023",
                "數位證卡號 0099887766", "9份", "4份", "補助期間 116/02/28止", "※貴校設定領餐規則：可提前1天領取，可延後2天領取。\n"
                + "※列印小白單的當日，需將所有印出來的小白單都換完哦！", "領餐")));
        // The personal data link is not offered to a parent.
        assertTrue(!shown.contains("個人資料"));
        // The store prompt is dismissed so the tap below reaches the screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        AppRun.tap(detail, "領餐");
        List<String> code = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Tapping the meal button shows a dialog with the meal serial number, the school and the
        // class.
        assertTrue(code.toString(), code.containsAll(Arrays.asList("領餐序號：LM-0001", "示範國民小學", "3年2班 林\u2c9e華")));

        // A teacher of another unit afterwards: no first-unit memo or meal code is kept.
        unit("353601", "4");
        Activity stat = AppRun.nextScreen(Robolectric.buildActivity(LovemealMain.class).setup().get());
        Intent intent = new Intent(stat, LovemealStdDetail.class).putExtra("pack_uuid", "P1").putExtra("fd_stdpak_uuid", "S1");
        StudentRepository.from(RuntimeEnvironment.getApplication()).saveAll(new JSONArray().put(new JSONObject().put("stdid", "501")));
        detail = Robolectric.buildActivity(LovemealStdDetail.class, intent).setup().get();
        AppRun.settle();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.memoView).getVisibility());
    }

    @Test
    public void theCareListMarksAStudentCaredFor() throws Exception {
        // A school whose pack has students waiting for care.
        unit("090001", "4");
        Activity main = Robolectric.buildActivity(LovemealMain.class).setup().get();
        Activity stat = AppRun.nextScreen(main);
        assertTrue(texts(stat).toString(), texts(stat).contains("待關心 2 人"));
        stat.findViewById(R.id.careBtn).performClick();
        Activity care = AppRun.nextScreen(stat);
        assertEquals(LovemealCareList.class, care.getClass());
        // The care list request is filtered by the user's school and the opened pack.
        assertEquals("090001", operator(L + "gen/fd_stdpak/fd_stdpak_care").getString("schno"));
        assertEquals("P1", operator(L + "gen/fd_stdpak/fd_stdpak_care").getString("pack_uuid"));
        List<String> shown = texts(care);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("115年寒假餐食券", "林小華", "3年2班", "連續三日未領餐", "陳大同")));

        RecyclerView list = care.findViewById(R.id.careRecyclerView);
        // Only the first row can be marked; the second row's button is disabled.
        assertTrue(list.getChildAt(0).findViewById(R.id.caredBtn).isEnabled());
        assertTrue(!list.getChildAt(1).findViewById(R.id.caredBtn).isEnabled());
        list.getChildAt(0).findViewById(R.id.caredBtn).performClick();
        // Marking asks for confirmation first; only after the positive button is the PUT sent to
        // the care record's uuid path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        SchoolServer.Request put = server.last(L + "gen/fd_stdpak/fd_stdpak_care/uuid/C1");
        assertEquals("PUT", put.method);
        assertEquals("關心完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHowTosShowTheStoresAndTheCountysLinks() throws Exception {
        unit("353601", "4");
        // The statistics screen of a school user, whose how-to button is used below.
        Activity stat = AppRun.nextScreen(Robolectric.buildActivity(LovemealMain.class).setup().get());
        stat.findViewById(R.id.tutorialBtn).performClick();
        Activity tutorial = AppRun.nextScreen(stat);
        assertEquals(LovemealTutorial.class, tutorial.getClass());
        // The default how-to lists the convenience store chains.
        assertTrue(texts(tutorial).toString(), texts(tutorial).containsAll(Arrays.asList("統一超商", "全家超商")));

        // The ntpc build shows its county's video how-to instead.
        SchoolApp app = SchoolApp.getInstance();
        Context kept = app.getContext();
        // Wrapping the app context to report another package name makes the module take that
        // build's path. The finally block puts the real context back for later tests.
        app.setContext(new ContextWrapper(kept) {
            @Override
            public String getPackageName() {
                return "tw.com.ischool.ntpc";
            }
        });
        try {
            stat.findViewById(R.id.tutorialBtn).performClick();
            Activity video = AppRun.nextScreen(stat);
            assertEquals(LovemealVideoTutorial.class, video.getClass());
            List<String> shown = texts(video);
            assertTrue(shown.toString(), shown.containsAll(Arrays.asList("寒假期間每日可領一餐", "新北市餐食卷兌換教學手冊",
                    "新北市餐食券完整影音說明", "7-11")));
            // The title bar, set again with the reply's county, leaves Back nothing to pop.
            assertEquals(0, ((FragmentActivity) video).getSupportFragmentManager().getBackStackEntryCount());
            AppRun.tap(video, "新北市餐食券完整影音說明");
            // A link in the video how-to opens the URL from the server's answer.
            assertEquals("https://video.example/meal", shadowOf(video).getNextStartedActivity().getDataString());
        } finally {
            app.setContext(kept);
        }
    }

    @Test
    public void noPackNoRoleOrNoStudentCloseTheScreen() throws Exception {
        // A school with no pack: told, and the screen closes.
        unit("353601", "4");
        // An empty pack list makes the main screen show a toast and finish.
        server.answer(L + "gen/fd_pack/fd_pack_list", "{\"list\":[]}");
        Activity main = Robolectric.buildActivity(LovemealMain.class).setup().get();
        AppRun.settle();
        assertEquals("目前尚未有任何餐食券活動", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        // No permission: nothing is asked, the notice closes the screen.
        unit("353601", "1");
        int asked = server.requests().size();
        main = Robolectric.buildActivity(LovemealMain.class).setup().get();
        AppRun.settle();
        // Unchanged request count: with permission "1" nothing is sent before the notice.
        assertEquals(asked, server.requests().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(main.isFinishing());

        // A student with only the pack: the student's voucher is looked up; none found closes it.
        unit("353601", "4");
        // Only pack_uuid is given, with no voucher id, so the detail screen looks up the student's
        // voucher itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LovemealStdDetail.class).putExtra("pack_uuid", "P1");
        server.answer(L + "gen/fd_pack/fd_pack_uuid/P1", "{\"list\":[]}");
        Activity detail = Robolectric.buildActivity(LovemealStdDetail.class, intent).setup().get();
        AppRun.settle();
        // The lookup is filtered by the user's schno.
        assertEquals("353601", operator(L + "gen/fd_pack/fd_pack_uuid/P1").getString("schno"));
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("查無此學生領餐身份", shadowOf(none).getMessage().toString());
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // An empty lookup result shows a notice, and confirming it closes the detail screen.
        assertTrue(detail.isFinishing());
    }
}
