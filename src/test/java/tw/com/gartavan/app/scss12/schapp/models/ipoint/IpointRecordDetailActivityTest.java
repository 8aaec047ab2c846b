/*
 * Robolectric tests of the read-only IpointRecordDetailActivity. open builds the launch Intent
 * from an activity JSON under "data" and a record JSON under "object". Each assertion checks the
 * visible texts, first for a record a teacher gave and then for one the system gave.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import static org.junit.Assert.assertTrue;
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

import testsupport.AppRun;

/** The first IPoint module's record, read-only: given by a person (01) or by the system. */
@RunWith(RobolectricTestRunner.class)
public class IpointRecordDetailActivityTest {
    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    private static Activity open(JSONObject record) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IpointRecordDetailActivity.class)
                .putExtra("data", new JSONObject().put("activity_name", "閱讀好習慣").toString())
                .putExtra("object", record.toString());
        return Robolectric.buildActivity(IpointRecordDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsWhoGaveOrTheSystem() throws Exception {
        // AppInfo.reasonTypes is static and maps reason_type_id to the label shown, so "01" must
        // be filled before opening for 品德 to appear.
        AppInfo.reasonTypes.put("01", "品德");
        Activity given = open(new JSONObject().put("uuid", "rec-1").put("point", 3).put("point_type_id", "01").put("give_name", "林老師")
                .put("give_role", "sch").put("reason", "主動幫忙同學").put("reason_type_id", "01").put("memo", "午餐時間")
                .put("date", "20251214093000"));
        // The 14-digit date 20251214093000 is expected as 2025-12-14 09:30:00, and the screen is
        // expected to add 老師 and 給點 after give_name.
        assertTrue(texts(given).toString(), texts(given).containsAll(Arrays.asList("IPoint-積點歷程", "閱讀好習慣", "林老師老師 給點",
                "3點", "品德", "主動幫忙同學", "午餐時間", "2025-12-14 09:30:00", "rec-1")));

        // With no give_name and point -2, the record is expected to read 系統扣點 and -2點, and its
        // memo x must not be shown.
        Activity system = open(new JSONObject().put("uuid", "rec-9").put("point", -2).put("point_type_id", "02").put("memo", "x"));
        assertTrue(texts(system).toString(), texts(system).containsAll(Arrays.asList("系統扣點", "-2點")));
        assertTrue(texts(system).toString(), !texts(system).contains("x"));
    }
}
