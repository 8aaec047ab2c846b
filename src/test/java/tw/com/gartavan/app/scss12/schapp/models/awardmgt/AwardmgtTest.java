/*
 * Exercises the scholarship module for a homeroom teacher and for a parent. It covers the list and
 * its identity filter, a scholarship's detail, the teacher's recommendation of class students, the
 * class's applications with grades, and a parent's own scholarships and application. Every test
 * starts from a fresh process and a reloaded awardmgt.json, then sets the user with
 * homeroomTeacher or parent before the first screen is built. The last test calls
 * AwardmgtUtils.initRole after switching the permission and before building another screen.
 * Requests are read through operator, which unpacks the encoded operator parameter, and dialogs
 * through dialogTexts.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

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
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import app.session.SessionManager;
import data.ClassRepository;
import data.PreferenceHelper;
import data.StudentRepository;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** Scholarships: the list, the detail, a teacher's recommendation, the class's applications, a parent's. */
@RunWith(RobolectricTestRunner.class)
public class AwardmgtTest {
    /**
     * Prefix of the module's paths; apply/getapplys, award/getawards, stat/getstats and
     * apply/apply_modify are appended to form exact paths for server.last.
     */
    static final String A = "web-awardmgt/res/oauth_data/gen/";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("awardmgt.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Reloaded before each test so an overridden answer, such as the failed recommendation
        // below, never carries into another test.
        server.load(java.nio.file.Paths.get("stubs/data/awardmgt.json"));
    }

    /** A homeroom teacher of 301 holding the module's edit permission. */
    private static void homeroomTeacher(String permission) throws Exception {
        // The user's pro_classid 301 is what the screens send as selcls.
        SessionManager.getInstance().saveUser(new JSONObject().put("identity", "sch").put("name", "王小明")
                .put("schno", "353601").put("pro_classid", "301").put("pro_classname", "三年一班"));
        // The auth value decides access: 3 opens the module, while 1 gets the notice that closes
        // it in the last test.
        PreferenceHelper.getInstance().insertFromJson(new JSONObject().put("prog_name_en", "app-awardmgt").put("auth", permission));
    }

    /** A parent whose child (stdid 501) is kept with the class. */
    private static void parent() throws Exception {
        // The parent's userid 501 equals the child's stdid 501 saved below.
        SessionManager.getInstance().saveUser(new JSONObject().put("identity", "par").put("name", "林媽媽")
                .put("schno", "353601").put("userid", "501").put("idno", "C123456789"));
        // The child's stdno 7 and classid 301 combine with the class name saved next, giving the
        // card header with class name, number 7 and child's name.
        StudentRepository.from(RuntimeEnvironment.getApplication()).saveAll(new JSONArray().put(new JSONObject()
                .put("stdid", "501").put("stdno", "7").put("name", "林小華").put("schno", "353601").put("classid", "301")));
        ClassRepository.getInstance(RuntimeEnvironment.getApplication()).saveAll(new JSONArray().put(new JSONObject()
                .put("schno", "353601").put("classid", "301").put("classname", "三年一班")));
    }

    private static JSONObject operator(String path) throws Exception {
        // Strips a leading _b_, then decodes the rest as URL-safe Base64 into UTF-8 JSON. An
        // operator of _b_ followed by the encoding of {"selcls":"301"} yields an object whose
        // selcls is 301.
        String op = server.last(path).params.getString("operator").replaceFirst("^_b_", "");
        return new JSONObject(new String(Base64.getUrlDecoder().decode(op), StandardCharsets.UTF_8));
    }

    private static List<String> dialogTexts() {
        // Reads every text in the latest dialog's decor view; it fails with an exception if no
        // dialog has been shown.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Lets the 0.8 s that tell two taps apart go by. */
    private static void pause() {
        // Idles the main looper for a full second, more than the 0.8 s window, so the next tap is
        // not taken as a second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Activity main() throws Exception {
        // Built without an intent; the main screen works from the session and permission set up
        // before it.
        Activity main = Robolectric.buildActivity(AwardmgtMainActivity.class).setup().get();
        AppRun.settle();
        return main;
    }

    @Test
    public void opensFromTheAppsGrid() throws Exception {
        homeroomTeacher("3");
        server.load(java.nio.file.Paths.get("stubs/data/settings.json"));
        // Settings, start and module data are loaded in turn so the apps grid and the module both
        // have answers.
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/awardmgt.json"));
        Intent open = AppRun.fromAppsGrid("獎學金管理");
        assertEquals(AwardmgtMainActivity.class.getName(), open.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(AwardmgtMainActivity.class, open).setup().get();
        AppRun.settle();
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("獎學金列表", "申請情形", "清寒助學金")));
    }

    @Test
    public void theTeachersListPicksAnIdentityAndOpensAScholarship() throws Exception {
        homeroomTeacher("3");
        Activity main = main();
        List<String> shown = texts(main);
        // One application of the class waits for documents: the badge of 申請情形.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("獎學金管理", "獎學金列表", "申請情形", "獲獎紀錄", "1",
                "115學年度第1學期", "清寒助學金", "NEW!", "低收入戶", "原住民", "3名", "學校推薦", "優秀青年獎", "已截止")));
        // Index order on screen checks the list order, not just presence.
        assertTrue(shown.indexOf("清寒助學金") < shown.indexOf("優秀青年獎"));
        assertEquals("301", operator(A + "apply/getapplys").getString("selcls"));
        // The list asks for term 1151, the same term the list's heading shows.
        assertEquals("1151", operator(A + "award/getawards").getString("seyearsem"));

        main.findViewById(R.id.identityBtn).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the third item, index 2, re-asks award/getawards with stdreg 2.
        shadowOf(pick).clickOnItem(2);
        AppRun.settle();
        assertTrue(texts(main).contains("原住民"));
        assertEquals("2", operator(A + "award/getawards").getString("stdreg"));

        AppRun.tap(main, "清寒助學金");
        Activity detail = AppRun.nextScreen(main);
        assertEquals(AwardmgtDetailActivity.class, detail.getClass());
        shown = texts(detail);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("清寒助學金(115上)", "115學年度第1學期", "清寒助學金", "教育基金會",
                "115/12/01~115/12/31", "低收入戶、原住民", "學業成績80分以上", "3名", "5000", "學校推薦", "請導師推薦", "簡章", "申請表.pdf", "我要推薦")));

        // The link opens in the browser; the attachment asks for its download token.
        AppRun.tap(detail, "簡章");
        // The link is opened through an intent whose data is the full URL, query included.
        assertEquals("https://award.example/a?x=1&y=2", shadowOf(detail).getNextStartedActivity().getDataString());
        // Without this pause, the attachment tap would fall inside the window of the link tap just
        // before it.
        pause();
        AppRun.tap(detail, "申請表.pdf");
        AppRun.settle();
        // The download request for attachment F1 comes first; its answer supplies the token tok-1
        // used in the file path checked next.
        assertTrue(server.last(A + "award/download/F1") != null);
        // The file request is checked only after a real half-second wait, not after a looper idle.
        Thread.sleep(500);
        assertTrue(server.last("web-root/open/file/d/tok-1") != null);
    }

    @Test
    public void theTeacherRecommendsStudentsOfTheClass() throws Exception {
        homeroomTeacher("3");
        Activity main = main();
        AppRun.tap(main, "清寒助學金");
        Activity detail = AppRun.nextScreen(main);
        // Lets the tap window pass before the detail screen is tapped, right after the list tap
        // that opened it.
        pause();
        AppRun.tap(detail, "我要推薦");
        Activity recommend = AppRun.nextScreen(detail);
        assertEquals(AwardmgtRecommendActivity.class, recommend.getClass());
        // The recommend screen asks for the class's stats and applications with class 301 and the
        // scholarship's term 1151.
        assertEquals("301", operator(A + "stat/getstats").getString("selcls"));
        JSONObject asked = operator(A + "apply/getapplys");
        assertEquals("1151", asked.getString("seyearsem"));
        List<String> shown = texts(recommend);
        // 林小華 has applied for this one already: ticked and tagged.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("7", "林小華", "2", "8,000", "3", "陳大同", "0", "已選擇1位")));
        RecyclerView list = recommend.findViewById(R.id.awardRecyclerView);
        // The first row is ticked on opening because that student already applied, so the selected
        // count starts at 1.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.classCheckBox)).isChecked());
        list.getChildAt(1).findViewById(R.id.classCheckBox).performClick();
        // Ticking the second row raises the count to 2.
        assertTrue(texts(recommend).contains("已選擇2位"));

        // A student's record, then another's: each dialog shows only that student's awards.
        list.getChildAt(0).performClick();
        AppRun.settle();
        // Tapping a row asks for that student's applications by std_uuid ST1 and sends receive 10.
        assertEquals("10", operator(A + "apply/getstdapplys/std_uuid/ST1").getString("receive"));
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("三年一班 7號 林小華 獲獎紀錄", "清寒助學金", "5,000")));
        ShadowDialog.getLatestDialog().dismiss();
        list.getChildAt(1).performClick();
        AppRun.settle();
        List<String> record = dialogTexts();
        assertTrue(record.toString(), record.contains("三年一班 3號 陳大同 獲獎紀錄") && record.contains("3,000"));
        // The second student's dialog must not show the first student's scholarship, so records do
        // not pile up across dialogs.
        assertFalse(record.toString(), record.contains("清寒助學金"));
        ShadowDialog.getLatestDialog().dismiss();

        AppRun.tap(recommend, "送出推薦");
        AppRun.settle();
        SchoolServer.Request sent = server.last(A + "apply/apply_modify/table");
        assertEquals("PUT", sent.method);
        // One row per ticked student in list order, so the pre-ticked ST1 comes before ST2; every
        // row carries the scholarship's award_uuid AW1.
        JSONArray rows = sent.params.getJSONArray("dm_datas");
        assertEquals(2, rows.length());
        assertEquals("ST1", rows.getJSONObject(0).getString("std_uuid"));
        assertEquals("AW1", rows.getJSONObject(0).getString("award_uuid"));
        assertEquals("ST2", rows.getJSONObject(1).getString("std_uuid"));
        assertEquals("推薦成功", ShadowToast.getTextOfLatestToast());
        // Success shows a toast and finishes the screen.
        assertTrue(recommend.isFinishing());
    }

    @Test
    public void theClassApplicationsShowGradesAndTheirScholarship() throws Exception {
        homeroomTeacher("3");
        Activity main = main();
        AppRun.tap(main, "申請情形");
        AppRun.settle();
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("三年一班 學生獎學金申請情形(最近2筆)", "3", "陳大同", "優秀青年獎",
                "申請完成", "7", "林小華", "清寒助學金", "待補件")));
        // The class's applications are listed with 陳大同 before 林小華.
        assertTrue(shown.indexOf("陳大同") < shown.indexOf("林小華"));

        AppRun.tap(main, "林小華");
        AppRun.settle();
        // Tapping a student's name opens a dialog with that student's grades for the applied term.
        List<String> grades = dialogTexts();
        assertTrue(grades.toString(), grades.containsAll(Arrays.asList("林小華 申請學年期成績", "114學年度第2學期", "國語 95", "數學 90",
                "無缺曠", "嘉獎2次", "成績優良")));
        ShadowDialog.getLatestDialog().dismiss();

        AppRun.tap(main, "清寒助學金");
        Activity detail = AppRun.nextScreen(main);
        // Opened from the applications, the detail gets requestCode isRead, loads the scholarship
        // by award/uuid/AW1 and offers no recommend button.
        assertEquals("isRead", detail.getIntent().getStringExtra("requestCode"));
        assertTrue(server.last(A + "award/uuid/AW1") != null);
        assertFalse(texts(detail).contains("我要推薦"));

        // Back to the list and to the applications again: each application once.
        AppRun.tap(main, "獎學金列表");
        AppRun.settle();
        AppRun.tap(main, "申請情形");
        AppRun.settle();
        assertTrue(texts(main).toString(), texts(main).contains("三年一班 學生獎學金申請情形(最近2筆)"));
        // After switching tabs away and back, the adapter still holds 2 items, so reloading the
        // tab does not append duplicates.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.applicationSituationRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aParentSeesTheChildsScholarshipsAndApplies() throws Exception {
        parent();
        Activity main = main();
        // A parent gets the 我的獎學金 tab where a teacher has the applications tab.
        assertTrue(texts(main).containsAll(Arrays.asList("獎學金列表", "我的獎學金")));
        AppRun.tap(main, "我的獎學金");
        AppRun.settle();
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("三年一班 7號 林小華", "清寒助學金", "已獲獎 $5,000", "優秀青年獎", "申請完成")));
        RecyclerView cards = main.findViewById(R.id.myScholarshipRecyclerView);
        assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.recommendTagLayout).getVisibility());
        // The recommend tag shows only on the first card and is GONE on the second.
        assertEquals(View.GONE, cards.getChildAt(1).findViewById(R.id.recommendTagLayout).getVisibility());

        AppRun.tap(main, "優秀青年獎");
        Activity read = AppRun.nextScreen(main);
        // A card opens the scholarship read-only: requestCode isRead, loaded by AW2, with no apply
        // button.
        assertEquals("isRead", read.getIntent().getStringExtra("requestCode"));
        assertTrue(server.last(A + "award/uuid/AW2") != null);
        assertFalse(texts(read).contains("我要申請"));

        // From the list, a scholarship parents apply for themselves.
        AppRun.tap(main, "獎學金列表");
        AppRun.settle();
        // The detail is built without an intent and reads its scholarship from the pack set here,
        // so the pack must be set before the screen is built.
        AwardmgtUtils.setAwardPack(new JSONObject().put("uuid", "AW2"));
        Activity detail = Robolectric.buildActivity(AwardmgtDetailActivity.class).setup().get();
        AppRun.settle();
        AppRun.tap(detail, "我要申請");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("確定要申請此獎學金嗎？"));
        // The confirm button sits in the dialog's own view, so the tap searches the decor view,
        // not the activity.
        AppRun.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "確定申請");
        AppRun.settle();
        SchoolServer.Request sent = server.last(A + "apply/apply_modify");
        // A parent applies with one POST to apply_modify naming award and student, unlike the
        // teacher's PUT to apply_modify/table with a dm_datas array.
        assertEquals("POST", sent.method);
        assertEquals("AW2", sent.params.getString("award_uuid"));
        assertEquals("ST1", sent.params.getString("std_uuid"));
        // A successful application ends in a dialog showing the completed state, the scholarship
        // and its form.
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("申請完成", "優秀青年獎(115上)", "報名表.pdf")));
    }

    @Test
    public void noRoleNoTickOrAFailedRecommendation() throws Exception {
        // A teacher without the edit permission is told who may use it; the notice closes the screen.
        homeroomTeacher("1");
        Activity main = Robolectric.buildActivity(AwardmgtMainActivity.class).setup().get();
        // The notice is checked right after setup, before any settle.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("本功能開放對象"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // Confirming the notice finishes the main screen.
        assertTrue(main.isFinishing());

        // Nothing ticked: told, nothing sent; a failed sending is told and sent again once.
        homeroomTeacher("3");
        // Called after the permission switch and before building the recommend screen, so that
        // screen starts with permission 3.
        AwardmgtUtils.initRole();
        // Scholarship AW9 has no prior applications, so no row starts ticked, unlike AW1 above.
        AwardmgtUtils.setAwardPack(new JSONObject().put("uuid", "AW9").put("seyearsem", "1151"));
        Activity recommend = Robolectric.buildActivity(AwardmgtRecommendActivity.class).setup().get();
        AppRun.settle();
        AppRun.tap(recommend, "送出推薦");
        // With nothing ticked, the tap only shows this toast.
        assertEquals("未勾選推薦學生", ShadowToast.getTextOfLatestToast());
        RecyclerView list = recommend.findViewById(R.id.awardRecyclerView);
        list.getChildAt(1).findViewById(R.id.classCheckBox).performClick();
        // The fail answer is set only for the table path, after one row has been ticked.
        server.answer(A + "apply/apply_modify/table", "{\"status\":\"fail\",\"code\":\"E01\",\"message\":\"E01: 已截止\"}");
        AppRun.tap(recommend, "送出推薦");
        AppRun.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("推薦失敗"));
        // A failed recommendation keeps the screen open with its ticks, so it can be sent again.
        assertFalse(recommend.isFinishing());
        server.load(java.nio.file.Paths.get("stubs/data/awardmgt.json"));
        AppRun.tap(recommend, "送出推薦");
        AppRun.settle();
        // The resend carries exactly the one row ticked before the failure, so the selection
        // survives the failed attempt.
        assertEquals(1, server.last(A + "apply/apply_modify/table").params.getJSONArray("dm_datas").length());
        assertTrue(recommend.isFinishing());
    }
}
