/*
 * Robolectric tests for the course module's detail screen and course list, run against a
 * SchoolServer that is started once per class. Before each test, login() resets the process, logs
 * in as a teacher and leaves SchoolApp.services holding exactly one course with id 77. The detail
 * screen is opened on that course through the "id" extra. open(types) picks the view the screen
 * shows. sent(path) reads the "para" object of the last request to a path, so assertions check
 * what the screen posted. After each tap that sends something, a test calls AppRun.settle() before
 * reading sent() or texts().
 */
package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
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
import java.util.List;

import app.core.AppSettings;
import app.core.SchoolApp;
import data.PreferenceHelper;
import model.ProgramItem;
import standin.SchoolServer;
import testsupport.AppRun;

/** One study course of the course module's list (SchoolApp.services), by view type. */
@RunWith(RobolectricTestRunner.class)
public class C_lesson_DetailActivityTest {
    /**
     * Shared by every test in the class, so requests pile up across tests; tests that check for an
     * absent request first capture requests().size() and look only past it.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("c_lesson.json");
    }

    /**
     * The course fields are plain strings the screen formats; for example acceptedNum "30" and
     * reserveNum "5" must appear as "錄取30人，備取5". With mealType "0" the screen shows "提供午餐（含素食）",
     * while showsTheCourseSignsUpWithAMealAndFollows and myLessonsChangeTheMealOrSayThereIsNone
     * depend on mealType "1" meaning no lunch.
     */
    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        AppSettings lesson = new AppSettings();
        lesson.id = 77;
        lesson.newNo = "C-115-01";
        lesson.name = "校園安全研習";
        lesson.areaId = "1";
        lesson.purpose = "2";
        lesson.handleName = "李主任";
        lesson.professorName = "陳教授";
        lesson.targetUnits = "all";
        lesson.signupStart = "202612010800";
        lesson.signupEnd = "209912312359";
        lesson.lessonStart = "202612201330";
        lesson.lessonEnd = "202612201630";
        lesson.hours = "3";
        lesson.place = "板橋區一路1號";
        lesson.signupMode = "0";
        lesson.mealType = "0";
        lesson.vegetarian = "0";
        lesson.acceptedNum = "30";
        lesson.reserveNum = "5";
        // The list is cleared first so the detail screen can only find the course added here,
        // under id 77.
        SchoolApp.getInstance().services.clear();
        SchoolApp.getInstance().services.add(lesson);
    }

    /**
     * The "types" extra selects the view; the tests map 3 to 研習報名, 0 to 研習管理 and 1 to 我的研習.
     * setup() runs create, start and resume, and settle() lets the screen's first requests finish
     * before the test reads texts.
     */
    private static Activity open(int types) throws Exception {
        Intent intent = new Intent(SchoolApp.getInstance(), C_lesson_DetailActivity.class).putExtra("types", types).putExtra("id", 77);
        Activity screen = Robolectric.buildActivity(C_lesson_DetailActivity.class, intent).setup().get();
        AppRun.settle();
        return screen;
    }

    /**
     * JSONObject.getJSONObject throws if the request carried no "para" object, which fails the
     * calling test.
     */
    static JSONObject sent(String path) throws Exception {
        return server.last(path).params.getJSONObject("para");
    }

    /** From the start to the module's courses (研習中心 in the apps grid), on the view of `tab`. */
    private static Activity courses(String tab) throws Exception {
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/c_lesson.json"));
        Intent open = AppRun.fromAppsGrid("研習中心");
        Activity main = Robolectric.buildActivity(C_lessonMainActivity.class, open).setup().get();
        AppRun.settle();
        AppRun.later();
        AppRun.tap(main, tab);
        AppRun.settle();
        return main;
    }

    @Test
    public void theAppsGridListsTheCoursesOfAViewAndARowOpensIt() throws Exception {
        Activity main = courses("研習報名");
        // Picking the 研习報名 tab makes the list ask for types 3, the same value open(3) passes to
        // the detail screen.
        assertEquals(3, sent("web-c_lesson/service/oauth_data/lesson/select").getInt("types"));
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("研習報名", "校園安全研習", "研習管理", "我的研習")));
        // The top bar shows the view picked in the footer.
        assertEquals(Arrays.asList("研習報名"), texts(main.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout)));
        AppRun.tap(main, "校園安全研習");
        Activity detail = AppRun.nextScreen(main);
        assertEquals(C_lesson_DetailActivity.class, detail.getClass());
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList("研習報名", "校園安全研習", "C-115-01",
                "李主任", "錄取30人，備取5", "取消報名")));
    }

    @Test
    public void aSignedUpCourseCancelsAndChangesItsMealWithoutSigningUpAgain() throws Exception {
        Activity main = courses("研習報名");
        // Only requests sent after this point are searched for signup/insert, so earlier traffic
        // on the shared server cannot affect the result.
        int before = server.requests().size();
        AppRun.tap(main, "校園安全研習");
        Activity detail = AppRun.nextScreen(main);
        AppRun.tap(detail, "取消報名");
        AppRun.settle();
        assertEquals(77, sent("web-c_lesson/service/oauth_data/signup/delete").getInt("lessonid"));

        AppRun.later();
        AppRun.tap(main, "我的研習");
        AppRun.settle();
        AppRun.tap(main, "校園安全研習");
        detail = AppRun.nextScreen(main);
        AppRun.tap(detail, "編輯");
        // Item index 1 in the meal dialog is the choice that is posted as mealchoice "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.settle();
        assertEquals("1", sent("web-c_lesson/service/oauth_data/signup/update").getString("mealchoice"));
        // Cancelling a course and then editing its meal must go through signup/delete and
        // signup/update only; any signup/insert among the new requests fails the test.
        assertTrue(server.requests().subList(before, server.requests().size()).stream()
                .noneMatch(r -> r.path.endsWith("signup/insert")));
    }

    @Test
    public void showsTheCourseSignsUpWithAMealAndFollows() throws Exception {
        Activity screen = open(3);
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("研習報名", "校園安全研習", "C-115-01", "全市研習",
                "李主任", "教學研究", "陳教授", "全體人員", "12-01 08:00 ~ 12-31 23:59", "12-20 13:30 ~ 12-20 16:30", "3",
                "板橋區一路1號", "提供午餐（含素食）", "錄取30人，備取5", "報名", "追蹤")));

        AppRun.tap(screen, "報名");
        // Choosing item 1 of the meal dialog both signs up and sets the meal, which is why the
        // insert request checked below carries mealchoice "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppRun.settle();
        JSONObject signUp = sent("web-c_lesson/service/oauth_data/signup/insert");
        assertEquals(77, signUp.getInt("lessonid"));
        assertEquals("1", signUp.getString("mealchoice"));

        AppRun.tap(screen, "追蹤");
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).contains("已追蹤"));
        // The follow button toggles: its label changes to 已追蹤, and tapping that label turns it
        // back to 追蹤.
        AppRun.tap(screen, "已追蹤");
        AppRun.settle();
        assertTrue(texts(screen).contains("追蹤"));

        AppRun.tap(screen, "行事曆");
        // 行事曆 hands the course to the calendar app as an ACTION_INSERT intent, with the course
        // name as the event title.
        Intent calendar = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("校園安全研習", calendar.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void theOrganizerSetsTheSignCountAndOpensTheSignIn() throws Exception {
        // A c_lesson ProgramItem is stored in the preferences before the organizer view (types 0)
        // is opened.
        PreferenceHelper.getInstance(SchoolApp.getInstance())
                .insert(new ProgramItem(null, "", "", "", "4", "社團課程", "c_lesson", "1", false));
        Activity screen = open(0);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("研習管理", "編輯", "簽到")));

        AppRun.tap(screen, "編輯");
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title reports the current sign count; the course sets no count, so it shows
        // 0.
        assertEquals("目前設定0人，請輸入簽到人數", shadowOf(input).getTitle().toString());
        ((EditText) shadowOf(input).getView()).setText("25");
        // The typed text "25" is posted as the integer signnums 25, together with the course id.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        JSONObject count = sent("web-c_lesson/service/oauth_data/signnums/update");
        assertEquals(77, count.getInt("lessonid"));
        assertEquals(25, count.getInt("signnums"));

        // No number: nothing is sent.
        int before = server.requests().size();
        // An empty input sends nothing and shows the 請輸入正確的數字 toast; the request count taken
        // before the tap must not change.
        AppRun.tap(screen, "編輯");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals(before, server.requests().size());
        assertEquals("請輸入正確的數字", ShadowToast.getTextOfLatestToast());

        // The sign-in screen receives the same id and the view type 0 the detail screen was opened
        // with.
        AppRun.tap(screen, "簽到");
        Intent signIn = AppRun.nextIntent(screen);
        assertEquals(C_lesson_SigninActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(77, signIn.getIntExtra("id", 0));
        assertEquals(0, signIn.getIntExtra("types", -1));
    }

    @Test
    public void myLessonsChangeTheMealOrSayThereIsNone() throws Exception {
        PreferenceHelper.getInstance(SchoolApp.getInstance())
                .insert(new ProgramItem(null, "", "", "", "4", "社團課程", "c_lesson", "1", false));
        // With mealChoice "1" the view shows "是（素食）"; choosing item 0 below posts mealchoice "0".
        SchoolApp.getInstance().services.get(0).mealChoice = "1";
        Activity screen = open(1);
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("我的研習", "是（素食）", "編輯")));
        AppRun.tap(screen, "編輯");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppRun.settle();
        JSONObject meal = sent("web-c_lesson/service/oauth_data/signup/update");
        assertEquals(77, meal.getInt("lessonid"));
        assertEquals("0", meal.getString("mealchoice"));

        // Once mealType is "1", the meal row shows 否 and 編輯 raises a toast instead of the meal
        // dialog.
        SchoolApp.getInstance().services.get(0).mealType = "1";
        screen = open(1);
        assertTrue(texts(screen).toString(), texts(screen).contains("否"));
        AppRun.tap(screen, "編輯");
        assertEquals("此研習不提供午餐", ShadowToast.getTextOfLatestToast());
    }
}
