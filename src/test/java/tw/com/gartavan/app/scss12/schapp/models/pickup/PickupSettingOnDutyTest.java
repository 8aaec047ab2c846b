/*
 * A Robolectric test of setting duty teachers for pickup places. It opens the pickup home from the
 * apps grid, then the duty screen. The test fills the department, position and teacher caches that
 * the setting dialog's pickers read from. It checks the dialog's rules in order: a place is
 * required, and the start date may not be before today. It then adds a week-long duty and deletes
 * one row. Each step is checked through the stub server's recorded insert, update and select
 * requests, and through the latest dialog or toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import data.AnnouncementCache;
import data.ConfigCache;
import data.SchoolCache;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** Duty teachers of the pickup places: the day's list, adding a duty over some days, deleting one. */
@RunWith(RobolectricTestRunner.class)
public class PickupSettingOnDutyTest {
    /**
     * The duty list's query, sent both on opening and for a given day.
     */
    static final String SELECT = "web-pickup/service/oauth_data/pickup/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("pickup.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // Fills the caches before each test so the pickers have one department, one position and
        // one teacher.
        keepSchool();
    }

    private static void keepSchool() throws Exception {
        // The school's departments, positions and teachers, as the login keeps them.
        Context app = RuntimeEnvironment.getApplication();
        AnnouncementCache.getInstance(app).saveAll(new JSONArray("[{dept_id:'D1',dept_name:'教務處'}]"), "353601");
        SchoolCache.getInstance(app).saveAll(new JSONArray("[{posid:'P1',dept_id:'D1',posname:'導師'}]"));
        // The teacher's teaid, name and idno come back in the insert request.
        ConfigCache.getInstance(app).saveAll(new JSONArray("[{teaid:5,teaname:'王老師',idno:'T500',posid:'P1'}]"), "353601");
    }

    /**
     * Opens the date field's picker, sets the day and confirms. The main looper is then idled so
     * the field shows the picked day before the caller confirms the dialog.
     */
    private static void pickDate(AlertDialog setting, int id, Calendar day) {
        setting.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The text of the most recent alert dialog, where the screen reports rule failures.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void addsADutyOnWeekdaysAndDeletesOne() throws Exception {
        // The apps grid's 接送管理, then its row.
        server.load(java.nio.file.Paths.get("stubs/data/start.json"));
        server.load(java.nio.file.Paths.get("stubs/data/pickup.json"));
        android.content.Intent open = AppRun.fromAppsGrid("接送管理");
        android.app.Activity home = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        assertEquals(PickupActivity.class, home.getClass());
        // Filled again after the home opens, so the caches hold these rows whatever opening the
        // home stored.
        keepSchool();
        AppRun.tap(home, "設定值班老師");
        android.app.Activity screen = AppRun.nextScreen(home);
        assertEquals(PickupSettingOnDuty.class, screen.getClass());
        String today = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(Calendar.getInstance().getTime());
        // The first select on opening asks only for open places.
        assertEquals("1", server.requests().stream().filter(r -> r.path.equals(SELECT)).findFirst().get()
                .params.getJSONObject("para").getString("onlyOpen"));
        assertEquals(today, server.last(SELECT).params.getJSONObject("para").getString("date"));
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("  東  ", "導師 王老師", "東側門")));

        screen.findViewById(R.id.top_bar_action).performClick();
        AlertDialog setting = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with no place picked shows the place prompt first.
        setting.findViewById(R.id.confirmText).performClick();
        assertEquals("請選擇值班地點", message());

        AppRun.tap(setting.getWindow().getDecorView(), "西門");
        setting.findViewById(R.id.deptRelative).performClick();
        // Item 0 is the only department in the cache.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("教務處", ((TextView) setting.findViewById(R.id.deptText)).getText().toString());
        setting.findViewById(R.id.personRelative).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("導師 王老師", ((TextView) setting.findViewById(R.id.personText)).getText().toString());

        Calendar day = Calendar.getInstance();
        // Yesterday as the start date breaks the not-before-today rule.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(setting, R.id.sdateLinear, day);
        setting.findViewById(R.id.confirmText).performClick();
        assertEquals("起始日期不可小於今日", message());

        // From today to six days on: the five weekdays among them.
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(setting, R.id.sdateLinear, day);
        day.add(Calendar.DAY_OF_MONTH, 6);
        // Today through six days on is seven days in a row, and any seven days in a row hold
        // exactly five weekdays.
        pickDate(setting, R.id.edateLinear, day);
        setting.findViewById(R.id.confirmText).performClick();
        AppRun.settle();
        JSONObject sent = server.last("web-pickup/service/oauth_data/pickup/insert").params.getJSONObject("para");
        // The chosen days are sent as one comma-joined string.
        assertEquals(5, sent.getString("dates").split(",").length);
        assertEquals("5", sent.getString("teaid"));
        // 2 is the id of the place tapped above, as the fixture gives it.
        assertEquals("2", sent.getString("pickup_place_id"));
        assertEquals("王老師", sent.getString("teaname"));
        assertEquals("T500", sent.getString("teaidno"));
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.getChildAt(0).findViewById(R.id.deleteImg).performClick();
        // The confirmation names the row's position, teacher and month/day.
        assertEquals("確定刪除導師 王老師於12/31的值班紀錄？", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        sent = server.last("web-pickup/service/oauth_data/pickup/update").params.getJSONObject("para");
        // Deleting sends an update that sets status "0" on the row's id rather than a delete call.
        assertEquals("0", sent.getString("status"));
        assertEquals(31, sent.getInt("id"));
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        // The day's list is fetched again.
        assertEquals(3, server.requests().stream().filter(r -> r.path.equals(SELECT)).count());
    }
}
