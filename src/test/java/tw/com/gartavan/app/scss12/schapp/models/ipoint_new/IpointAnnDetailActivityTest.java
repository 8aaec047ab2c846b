/*
 * Robolectric tests of an activity's announcement, run against the SchoolServer loaded from
 * ipoint.json. They open the detail, edit it through IpointAnnNewActivity, delete it after a
 * confirm dialog, and create a new one. The detail is launched with the same activity and
 * announcement JSON the server serves, so what it shows can be matched against the stub file. Each
 * test then reads the request the screen sent with server.last on an announce endpoint and checks
 * its para fields.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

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

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * An announcement of an activity, opened as the announcement list opens it (the activity and the
 * announcement as the server lists them): edit it, or delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class IpointAnnDetailActivityTest {
    /**
     * Started once per class and shared by all its tests.
     */
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("ipoint.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        IpointMainActivityTest.server = server;
    }

    private static Activity openAnnouncement() throws Exception {
        // The stub is read by a path relative to the working directory, so the tests must run from
        // the project root. The file is keyed by endpoint path, and each entry holds result.list.
        JSONObject reply = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/data/ipoint.json")), "UTF-8"));
        String key = "web-ipoint/service/oauth_data/";
        // The first ipoint/select item goes under "data" as the activity, and the first
        // announce/select item goes under "object" as the announcement.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IpointAnnDetailActivity.class)
                .putExtra("data", reply.getJSONObject(key + "ipoint/select").getJSONObject("result").getJSONArray("list").getJSONObject(0).toString())
                .putExtra("object", reply.getJSONObject(key + "announce/select").getJSONObject("result").getJSONArray("list").getJSONObject(0).toString());
        Activity detail = Robolectric.buildActivity(IpointAnnDetailActivity.class, intent).setup().get();
        AppRun.settle();
        return detail;
    }

    @Test
    public void editsTheAnnouncement() throws Exception {
        Activity detail = openAnnouncement();
        assertTrue(texts(detail).toString(), texts(detail).containsAll(Arrays.asList("期末兌換日", "一月十日中午兌換獎品",
                "2025-12-01 08:00 至 2026-01-10 12:00")));
        // Opening it marks it read on this device.
        assertTrue(IpointHelper.getReadAnnounceUuids(detail).contains("ann-1"));

        detail.findViewById(R.id.btn_edit).performClick();
        Activity form = AppRun.nextScreen(detail);
        assertEquals(IpointAnnNewActivity.class, form.getClass());
        // The form shows Republic of China years: 2025 − 1911 = 114 and 2026 − 1911 = 115, so
        // 2025-12-01 08:00 appears as 114/12/01 08:00.
        assertTrue(texts(form).toString(), texts(form).containsAll(Arrays.asList("編輯公告", "114/12/01 08:00", "115/01/10 12:00")));
        ((EditText) form.findViewById(R.id.edit_memo)).setText("一月十二日中午兌換獎品");
        form.findViewById(R.id.confirmText).performClick();
        AppRun.settle();
        // Editing and creating both post to announce/update; an edit is marked by announce_uuid
        // ann-1.
        JSONObject sent = server.last("web-ipoint/service/oauth_data/announce/update").params.getJSONObject("para");
        assertEquals("ann-1", sent.getString("announce_uuid"));
        assertEquals("一月十二日中午兌換獎品", sent.getString("content"));
        // The dates go back in the common era, as the server gave them.
        assertEquals("202512010800", sent.getString("sdate"));
        assertEquals("202601101200", sent.getString("edate"));
    }

    @Test
    public void deletesTheAnnouncementAfterAsking() throws Exception {
        Activity detail = openAnnouncement();
        detail.findViewById(R.id.btn_delete).performClick();
        // The delete is expected only after the confirm dialog's positive button, and the detail
        // then finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertEquals("ann-1", server.last("web-ipoint/service/oauth_data/announce/delete").params.getJSONObject("para").getString("announce_uuid"));
        assertTrue(detail.isFinishing());
    }

    /**
     * Sets a date view to a day in January 2026 at a whole hour; updateDate takes a zero-based
     * month, so 0 is January. Confirming the date dialog is followed by a time dialog, and idling
     * the main looper lets that dialog appear before getLatestDialog fetches it.
     */
    private static void pick(android.view.View date, int day, int hour) {
        date.performClick();
        android.app.DatePickerDialog days = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        days.updateDate(2026, 0, day);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void newAnnouncementAsksForEachFieldThenSends() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IpointAnnNewActivity.class)
                .putExtra("data", new JSONObject().put("uuid", "act-1").put("activity_name", "閱讀好習慣").toString());
        Activity form = Robolectric.buildActivity(IpointAnnNewActivity.class, intent).setup().get();
        assertTrue(texts(form).toString(), texts(form).contains("新增公告"));
        // With every field empty, the first alert asks for the title; once the title and memo are
        // set, the next alert asks for the start time.
        form.findViewById(R.id.confirmText).performClick();
        assertEquals("請輸入公告標題", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) form.findViewById(R.id.edit_name)).setText("寒假閱讀");
        ((EditText) form.findViewById(R.id.edit_memo)).setText("寒假讀三本書加十點");
        form.findViewById(R.id.confirmText).performClick();
        assertEquals("請輸入公告起始時間", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Day 5 at 8 and day 20 at 18 become sdate 202601050800 and edate 202601201800, in
        // yyyyMMddHHmm.
        pick(form.findViewById(R.id.tv_sdate), 5, 8);
        pick(form.findViewById(R.id.tv_edate), 20, 18);
        form.findViewById(R.id.confirmText).performClick();
        AppRun.settle();
        JSONObject sent = server.last("web-ipoint/service/oauth_data/announce/update").params.getJSONObject("para");
        assertEquals("寒假閱讀", sent.getString("title"));
        assertEquals("202601050800", sent.getString("sdate"));
        assertEquals("202601201800", sent.getString("edate"));
        // A new announcement goes to the same update endpoint with no announce_uuid.
        assertTrue(!sent.has("announce_uuid"));
    }
}
