/*
 * Opens the homeroom student list in its new and old forms after a teacher login that saves clsno
 * 301 in the user. It checks that tapping a student starts a records screen with that student's
 * pid. The is_old extra only changes which package's StdRecordActivity is started.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.session.SessionManager;
import testsupport.AppRun;

/**
 * The homeroom class's students for the health records (extra is_old picks the old records
 * screen). Nothing in the tree starts it; it asks the server nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StdListActivityTest {

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        // The user holds nothing but clsno, the homeroom class whose students the list is expected
        // to show.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(new JSONObject().put("clsno", "301"));
        HealthActivityTest.keepSchool(RuntimeEnvironment.getApplication(), "4", "4");
    }

    /**
     * Builds the list with is_old set as given; setup takes the activity through create, start and
     * resume.
     */
    private static Activity open(boolean old) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StdListActivity.class).putExtra("is_old", old);
        return Robolectric.buildActivity(StdListActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheClassAndOpensAStudentsRecords() throws Exception {
        Activity list = open(false);
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("保健室", "5號 陳小華 女", "8號 林大同 男")));
        AppRun.tap(list, "8號 林大同 男");
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(StdRecordActivity.class.getName(), next.getComponent().getClassName());
        // The pid sent for seat 8 is the same value that StdHealthActivityTest stores as that
        // student's idno.
        assertEquals("C123456780", next.getStringExtra("pid"));

        Activity old = open(true);
        AppRun.tap(old, "5號 陳小華 女");
        next = shadowOf(old).getNextStartedActivity();
        assertEquals(tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class.getName(),
                next.getComponent().getClassName());
        assertEquals("B223456789", next.getStringExtra("pid"));
    }
}
