/*
 * Builds the ranking screen straight from intent extras: "data" holds the activity JSON,
 * "rank_data" the rows and "show" the kind of ranking, with 3 shown as 年排 and 2 as 校排. A full list
 * and a screen with no extras but show are both checked.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import testsupport.AppRun;

/** The ranking of an activity (show 3 = 年排), opened with the rows the opener read from the server. */
@RunWith(RobolectricTestRunner.class)
public class IpointRankActivityTest {
    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void showsTheRankingOrTheEmptyNotice() throws Exception {
        JSONArray rows = new JSONArray();
        String[] names = {"陳小華", "李大同", "王美美", "林志明"};
        for (int i = 0; i < names.length; i++) {
            // Four rows numbered 1 to 4 with sums 40, 35, 30 and 25. Year "3", class "5" and no
            // "1" are shown as "3年5班1號".
            rows.put(new JSONObject().put("permit_name", names[i]).put("year", "3").put("classno", "5").put("no", String.valueOf(i + 1))
                    .put("sum", 40 - i * 5));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IpointRankActivity.class)
                .putExtra("data", new JSONObject().put("uuid", "act-1").put("activity_name", "閱讀好習慣").toString())
                .putExtra("rank_data", rows.toString()).putExtra("show", 3);
        Activity rank = Robolectric.buildActivity(IpointRankActivity.class, intent).setup().get();
        AppRun.settle();
        // The fourth row's place is drawn as "  4 . " and its sum as 40 − 3 × 5 = 25, shown as
        // "25點".
        assertTrue(texts(rank).toString(), texts(rank).containsAll(Arrays.asList("閱讀好習慣", "年排", "陳小華", "3年5班1號", "40點",
                "  4 . ", "林志明", "25點")));

        // Without data or rank_data, the heading still comes from show 2, and the list shows the
        // empty notice.
        Intent empty = new Intent(RuntimeEnvironment.getApplication(), IpointRankActivity.class).putExtra("show", 2);
        Activity none = Robolectric.buildActivity(IpointRankActivity.class, empty).setup().get();
        assertTrue(texts(none).toString(), texts(none).containsAll(Arrays.asList("校排", "查無資料")));
    }
}
