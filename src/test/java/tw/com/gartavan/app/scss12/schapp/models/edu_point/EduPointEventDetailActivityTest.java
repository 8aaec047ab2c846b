/*
 * Checks how the point-event detail screen formats an event, without any server. show stores the
 * event JSON in SchoolApp, builds a fresh activity and returns its texts, so each call renders
 * only the latest object. The two events cover a filled-in event and one whose optional fields
 * take their empty or zero form.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.core.SchoolApp;
import testsupport.AppRun;

/** The rules of one point event, handed over in SchoolApp. */
@RunWith(RobolectricTestRunner.class)
public class EduPointEventDetailActivityTest {
    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * The event is stored before the activity is built, so the activity has it in place while it
     * is being set up.
     */
    private static List<String> show(JSONObject event) throws Exception {
        SchoolApp.getInstance().setUserInfo(event);
        Activity screen = Robolectric.buildActivity(EduPointEventDetailActivity.class).setup().get();
        AppRun.settle();
        return texts(screen);
    }

    @Test
    public void showsTheRulesOfAnEvent() throws Exception {
        // Role codes "sch,std" become "教師、學生", multi_freq "1,2" becomes "1天2次", points 10 becomes
        // "10點/次", and the compact dates are reformatted with separators.
        List<String> shown = show(new JSONObject().put("code_memo", "閱讀類").put("name", "閱讀活動").put("memo", "每日閱讀")
                .put("sdate", "20261201").put("edate", "20261231").put("point_role", "sch,std").put("points", 10)
                .put("is_multi", "1").put("multi_freq", "1,2").put("point_limited", 500).put("point_deadline", "20270131"));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("活動積點統計", "閱讀類", "閱讀活動", "每日閱讀",
                "2026-12-01 起，\n至 2026-12-31止", "教師、學生", "10點/次", "是", "1天2次", "500點", "2027/01/31")));

        // No roles named: everyone; not repeatable; no limit.
        shown = show(new JSONObject().put("name", "運動打卡").put("point_role", "").put("points", 20)
                .put("is_multi", "0").put("point_limited", 0));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("運動打卡", "學生、家長、教師、民眾", "20點/次", "否",
                "不可重複", "不限名額")));
    }
}
