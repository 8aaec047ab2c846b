package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.util.ValidationUtils;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The late sign-in kiosk: a student number on the keypad, the student found, the sign-in kept. */
@RunWith(RobolectricTestRunner.class)
public class AbsentRfidSignActivityTest {

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        AppRun.homeroomTeacher("web-absent", "3");
        app.session.SessionManager.getInstance(RuntimeEnvironment.getApplication())
                .setCurrentUser(new JSONObject().put("password", ValidationUtils.md5("2468")));
    }

    @Test
    public void signsInAStudentTypedOnTheKeypad() throws Exception {
        Activity screen = Robolectric.buildActivity(AbsentRfidSignActivity.class).setup().get();
        AppRun.settle();

        AppRun.tap(screen, "查詢");
        assertTrue(texts(screen).contains("請輸入學號"));
        AppRun.tap(screen, "9");
        AppRun.tap(screen, "查詢");
        assertTrue(texts(screen).toString(), texts(screen).contains("學號 9 查無此學生"));

        AppRun.tap(screen, "清除");
        for (String key : new String[] {"5", "0", "2"}) AppRun.tap(screen, key);
        assertEquals("502", ((EditText) screen.findViewById(R.id.input)).getText().toString());
        AppRun.tap(screen, "查詢");
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("301", "6號", "陳小美")));
        assertTrue(texts(screen).stream().anyMatch(t -> t.endsWith(" 補登到校") && t.startsWith("115/")));

        AppRun.tap(screen, "確定");
        JSONArray kept = new JSONArray(RuntimeEnvironment.getApplication()
                .getSharedPreferences("SignRecordRepository", Context.MODE_PRIVATE).getString("rows", "[]"));
        assertEquals("502", kept.getJSONObject(0).getString("stdno"));
        assertEquals(14, kept.getJSONObject(0).getString("sign_time").length());
        assertEquals("", ((EditText) screen.findViewById(R.id.input)).getText().toString());
        assertFalse(texts(screen).contains("陳小美"));
    }

    @Test
    public void leavingTakesTheTeachersPassword() throws Exception {
        Activity screen = Robolectric.buildActivity(AbsentRfidSignActivity.class).setup().get();
        AppRun.settle();
        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwdEdit)).setText("1111");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.later();
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pwdEdit)).setText("2468");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.later();
        assertTrue(screen.isFinishing());
    }
}
