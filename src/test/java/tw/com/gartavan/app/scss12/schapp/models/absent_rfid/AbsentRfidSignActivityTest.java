/*
 * Exercises AbsentRfidSignActivity, a keypad screen that finds a student by 學號 (stdno) and keeps
 * each confirmed sign-in as a row in the JSON array stored under "rows" in the SharedPreferences
 * file "SignRecordRepository". One test opens it from the apps grid, types a number, looks it up
 * with 查詢, confirms with 確定, and checks the stored row and the cleared form. The other covers an
 * empty lookup, a stdid typed where a stdno is expected, and a wrong password when leaving with
 * Back. The server handle is not kept, since every check reads the screen, the preferences or a
 * toast.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The late sign-in kiosk: a student number on the keypad, the student found, the sign-in kept. */
@RunWith(RobolectricTestRunner.class)
public class AbsentRfidSignActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer("start.json", "absent.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void signsInAStudentByNumberFromTheAppsGrid() throws Exception {
        // Starts from the apps-grid tile's intent. activityClass resolves that intent's target,
        // and the next assertion confirms it is this screen.
        Intent open = AppRun.fromAppsGrid("補登到校");
        Activity screen = Robolectric.buildActivity(AppRun.activityClass(open), open).setup().get();
        assertEquals(AbsentRfidSignActivity.class, screen.getClass());
        AppRun.settle();

        // 陳小美's 學號 (stdno) is 110006; her stdid 502 is another number.
        for (String key : new String[] {"1", "1", "0", "0", "0", "6"}) {
            // The taps are limited to keyboardLayout, so a digit label elsewhere on the screen is
            // not hit.
            AppRun.tap(screen.findViewById(R.id.keyboardLayout), key);
        }
        assertEquals("110006", ((EditText) screen.findViewById(R.id.input)).getText().toString());
        AppRun.tap(screen, "查詢");
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("301", "6號", "陳小美")));
        // The sign line is matched by its "115/" start and " 補登到校" end only, because the time in
        // between changes with each run.
        assertTrue(texts(screen).stream().anyMatch(t -> t.endsWith(" 補登到校") && t.startsWith("115/")));

        AppRun.tap(screen, "確定");
        JSONArray kept = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("SignRecordRepository", Context.MODE_PRIVATE).getString("rows", "[]"));
        assertEquals("110006", kept.getJSONObject(0).getString("stdno"));
        // Only the length of sign_time is checked, since its value depends on when the test runs.
        assertEquals(14, kept.getJSONObject(0).getString("sign_time").length());
        // After a confirmed sign-in, the input is cleared and the student card removed, ready for
        // the next student.
        assertEquals("", ((EditText) screen.findViewById(R.id.input)).getText().toString());
        assertFalse(texts(screen).contains("陳小美"));
    }

    @Test
    public void refusesAnUnknownNumberAndAWrongPassword() throws Exception {
        AppRun.homeroomTeacher("web-absent", "3");
        Activity screen = Robolectric.buildActivity(AbsentRfidSignActivity.class).setup().get();
        AppRun.settle();
        AppRun.tap(screen, "查詢");
        // An empty input asks for a number and looks nobody up.
        assertTrue(texts(screen).contains("請輸入學號"));
        // A stdid is not a 學號.
        for (String key : new String[] {"5", "0", "2"}) AppRun.tap(screen, key);
        AppRun.tap(screen, "查詢");
        // 502 is 陳小美's stdid, not her 學號, so the lookup finds no one.
        assertTrue(texts(screen).toString(), texts(screen).contains("學號 502 查無此學生"));

        // Back does not leave at once. It opens a password dialog, and the wrong "1111" brings a
        // toast while the screen stays open.
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwdEdit)).setText("1111");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.later();
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
