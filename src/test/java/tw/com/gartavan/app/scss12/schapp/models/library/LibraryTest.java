/*
 * Robolectric tests of the library screens. Each screen is opened either from the apps grid or
 * directly, with the extras its opener would give, and runs against a SchoolServer loaded with
 * library.json. Every call goes to one endpoint, APP_PATH, and is told apart by the method or path
 * field inside para. The tests check what was sent, what was shown, and the extras handed to the
 * next screen. Two cases replace a reply with HTTP 500 to check that the server's message or an
 * error title is shown.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;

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

import java.util.Arrays;
import java.util.List;

import data.ClassRepository;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The library screens, each opened with the extras its opener gives. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The single endpoint for all library calls; server.answer keys an override on this path plus
     * a "|method=…" suffix.
     */
    static final String APP_PATH = "web-national_lib/service/oauth_data/app_path/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("library.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Settles after setup so the screen's first replies are delivered before the caller asserts on
     * the view.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    @Test
    public void homeFromTheAppsGridOpensEachScreen() throws Exception {
        // Makes the teacher a homeroom teacher before the home opens, which the class row's
        // classid "301" below relies on.
        AppRun.homeroomTeacher("national_lib", "1");
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/library.json"));
        Intent open = AppRun.fromAppsGrid("圖書借閱");
        Activity home = open(AppRun.activityClass(open), open);
        assertEquals(tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libMainNewActivity.class, home.getClass());
        // anyMatch because the home sends several calls on APP_PATH; this one is picked out by its
        // method and school number.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals(APP_PATH)
                && "getBookFairs".equals(r.params.optJSONObject("para").optString("method"))
                && "353601".equals(r.params.optJSONObject("para").optString("schno"))));
        AppRun.tap(home, "班級借閱");
        assertEquals("301", AppRun.nextIntent(home).getStringExtra("classid"));
        AppRun.tap(home, "SR分級書目");
        assertEquals(LibSrActivity.class.getName(), AppRun.nextIntent(home).getComponent().getClassName());
        // A hot book of the school opens the hot books on that book.
        AppRun.tap(home, "熱門：全校第二");
        Intent hot = AppRun.nextIntent(home);
        assertEquals(LibHotActivity.class.getName(), hot.getComponent().getClassName());
        assertEquals("222", hot.getStringExtra("no_isbn"));
        // "all" marks the school-wide hot list, as against a grade number.
        assertEquals("all", hot.getStringExtra("hot_year"));
        // A fair of the school's list opens with its record.
        AppRun.tap(home, "書展：海洋書展");
        Intent fair = AppRun.nextIntent(home);
        assertEquals(LibFairDetailActivity.class.getName(), fair.getComponent().getClassName());
        // The fair record travels as a JSON string in the "object" extra.
        assertEquals("B7", new JSONObject(fair.getStringExtra("object")).getString("boxid"));

        // A failed reply shows the server's message, as the library's screens do.
        server.answer(APP_PATH + "|method=getBookFairs", "HTTP 500 {\"message\":\"E05:書展讀取失敗\"}");
        // Reopening with the same intent makes the home fetch the fairs again and meet the failing
        // reply.
        open(AppRun.activityClass(open), open);
        assertEquals("書展讀取失敗", org.robolectric.Shadows.shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void classListOpensAStudentsRecords() throws Exception {
        LibStdListActivity list = open(LibStdListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LibStdListActivity.class).putExtra("classid", "301"));
        JSONObject sent = server.last(APP_PATH).params.getJSONObject("para");
        // The classid extra is sent as clsno.
        assertEquals("301", sent.getString("clsno"));
        assertEquals("353601", sent.getString("schno"));
        List<String> shown = texts(list);
        // The overdue segment appears only for a nonzero count, as the second row, with none
        // overdue, shows.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("3號 林小華", "可借 5 本｜已借 2 本｜逾期 1 本｜",
                "4號 陳小安", "可借 5 本｜已借 0 本")));

        AppRun.tap(list, "3號 林小華");
        Activity records = AppRun.nextScreen(list);
        // Tapping a student row asks for that student's records by idno.
        assertEquals("S100", server.last(APP_PATH).params.getJSONObject("para").getString("idno"));
        shown = texts(records);
        // Overdue books are shown first; the quota left is the limit less the books being read.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("林小華 借閱紀錄", "已逾期1", "借閱中2", "借閱紀錄1",
                "還可借3本", "小王子", "作者：聖修伯里", "ISBN：9789573317241")));
        // Tabs whose count is zero are hidden.
        assertFalse(shown.contains("預約中0"));

        AppRun.tap(records, "借閱中2");
        // Switching tabs loads that tab's books, so the reply is settled before reading.
        AppRun.settle();
        shown = texts(records);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("夏綠蒂的網", "友情的故事")));
        AppRun.tap(records, "夏綠蒂的網");
        // A book opens a dialog titled 書籍介紹 with the book's name and description.
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .containsAll(Arrays.asList("書籍介紹", "夏綠蒂的網", "友情的故事")));

        // No records to be had for the other student: the failed reply is told.
        AppRun.tap(list, "4號 陳小安");
        AppRun.nextScreen(list);
        // The fixture has no records for this student, so the error dialog's title is checked.
        assertEquals("錯誤", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void srListCountsBooksByLevel() throws Exception {
        LibSrActivity screen = open(LibSrActivity.class, new Intent(RuntimeEnvironment.getApplication(), LibSrActivity.class));
        // The SR counts are fetched through APP_PATH, with the real route passed as para.path.
        assertEquals("web-national_lib/service/oauth_data/book_sr/select", server.last(APP_PATH).params.getJSONObject("para").getString("path"));
        List<String> shown = texts(screen);
        // 52 matches 12 plus 40, the two level counts.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("未分級", "12", "SR 3", "40", "52")));
        AppRun.tap(screen, "說明");
        assertEquals("SR書目說明", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        AppRun.tap(screen, "SR 3");
        Intent next = AppRun.nextIntent(screen);
        assertEquals(LibSrListActivity.class.getName(), next.getComponent().getClassName());
        // The level's record is passed as a JSON string in the "obj" extra.
        assertEquals(40, new JSONObject(next.getStringExtra("obj")).getInt("count"));
    }

    @Test
    public void hotBooksOfTheSchoolAndEachGrade() throws Exception {
        // A saved class of year 3 gives the screen the grade it shows next to the school.
        ClassRepository.getInstance(RuntimeEnvironment.getApplication())
                .saveAll(new JSONArray().put(new JSONObject().put("classid", "301").put("year", "3").put("classname", "301")));
        // Requests before this index belong to earlier screens and are left out of the count.
        int before = server.requests().size();
        LibHotActivity screen = open(LibHotActivity.class, new Intent(RuntimeEnvironment.getApplication(), LibHotActivity.class)
                .putExtra("no_isbn", "222").putExtra("hot_year", "3"));
        // One request for the school and one for each grade.
        List<JSONObject> sent = new java.util.ArrayList<>();
        for (SchoolServer.Request r : server.requests().subList(before, server.requests().size())) {
            // Only the getHotestBook calls are kept, so other calls from the screen don't change
            // the count.
            if (r.params.optJSONObject("para").optString("method").equals("getHotestBook")) sent.add(r.params.getJSONObject("para"));
        }
        assertEquals(2, sent.size());
        assertTrue(sent.toString(), sent.stream().anyMatch(p -> "3".equals(p.optString("type"))));
        // The school's books first, then the grade's: the book asked for is the grade's second.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("3年級熱門", "全校第二", "ISBN：222")));
        // The arrows step between the school's card and the grade's card.
        screen.findViewById(R.id.card_next).performClick();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("全校熱門", "全校好書")));
        screen.findViewById(R.id.card_last).performClick();
        screen.findViewById(R.id.card_last).performClick();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("3年級熱門", "全校好書")));
        screen.findViewById(R.id.tv_see_more).performClick();
        Intent more = AppRun.nextIntent(screen);
        // See more passes the shown card's book and the grade.
        assertEquals("111", more.getStringExtra("no_isbn"));
        assertEquals("3", more.getStringExtra("hot_year"));
    }

    @Test
    public void fairShowsItsBooks() throws Exception {
        // The fair record is built inline as the home passes it, with the fields the detail screen
        // reads.
        JSONObject fair = new JSONObject().put("boxid", "B7").put("box_name", "海洋書展").put("booksize", 2)
                .put("date_bgn", "2026-12-01").put("date_end", "2026-12-31").put("box_desc", "認識海洋")
                .put("bok_out", "1").put("fair_keyword", "海洋");
        LibFairDetailActivity screen = open(LibFairDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LibFairDetailActivity.class).putExtra("object", fair.toString()));
        assertEquals("B7", server.last(APP_PATH).params.getJSONObject("para").getString("boxid"));
        List<String> shown = texts(screen);
        // Dates are shown with slashes, the size with 冊, and each book with its lending status.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("書展活動", "海洋書展 2冊", "2026/12/01 ~ 2026/12/31",
                "認識海洋", "海洋", "海底兩萬里", "外借中", "作者：凡爾納", "登陸號：B0001", "湯姆歷險記", "館內")));
    }
}
