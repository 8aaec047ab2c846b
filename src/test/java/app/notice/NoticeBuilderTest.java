/*
 * Checks the rows of the homepage cards tab, which are built from three server replies. The
 * info-refresh reply supplies the class and teacher lists that the homepage keeps. The message
 * reply supplies one unread and one read message from the same teacher. The calendar reply lists
 * two events for today, with the later one first. After switching to the apps tab and back to 首頁,
 * the test reads only the texts inside cardsRecyclerView.
 */
package app.notice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.tap;
import static testsupport.AppRun.texts;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The cards tab's rows: the homepage keeps the school's lists (syncLists), and the message and
 * calendar cards build their text from the replies and those lists (buildNotices).
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeBuilderTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json");
        // tea_list maps teacher id T01 to the name that a message card from T01 must show in place
        // of the id.
        server.answer("oauth_data/service/scss-app/app_info_reflash/select", "{\"result\":{\"list\":[{"
                + "\"class_list\":[{\"unitno\":\"353601\",\"clsno\":\"301\",\"clsname\":\"三年一班\"}],"
                + "\"tea_list\":[{\"teaid\":\"T01\",\"teaname\":\"林美華\"}]}]}}");
        // Both messages come from T01, but only id 21 lacks read_time. role_unread_count is 1 to
        // match.
        server.answer("web-msg_hub/service/oauth_data/appmessage/select", "{\"result\":{\"list\":["
                + "{\"id\":21,\"vle_owen\":\"T01\",\"sms_title\":\"請繳交成績\",\"sms_schsnd\":\"2026-12-14 08:00\"},"
                + "{\"id\":20,\"vle_owen\":\"T01\",\"sms_title\":\"已讀過的\",\"sms_schsnd\":\"2026-12-13 08:00\",\"read_time\":\"2026-12-13 09:00\"}],"
                + "\"extra\":{\"role_unread_count\":1}}}");
        // The server returns the 1200 event before the 0810 one, so a card that keeps server order
        // would fail the ordering assertion. The first title holds an escaped newline.
        server.answer("web-dailymgt/service/oauth_data/scadat/select", "{\"result\":{\"list\":["
                + "{\"id\":6,\"dept_id\":\"edu\",\"title\":\"午餐\\n試吃\",\"stime\":\"1200\",\"etime\":\"1230\",\"preclassname\":\"\"},"
                + "{\"id\":5,\"dept_id\":\"D1\",\"title\":\"校務會議\",\"stime\":\"0810\",\"etime\":\"0900\",\"preclassname\":\"\"}]}}");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void theCardsShowTheMessagesAndTodaysCalendarAsBuilt() throws Exception {
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        tap(home.getWindow().getDecorView(), "應用");
        AppRun.settle();
        tap(home.getWindow().getDecorView(), "首頁");
        AppRun.settle();

        // Only the cards list is searched, so the same text elsewhere on the homepage cannot
        // satisfy these checks.
        List<String> shown = texts(home.findViewById(R.id.cardsRecyclerView));
        // A teacher's message is titled by the teacher's name from the kept list; read ones make no row.
        assertTrue(shown.toString(), shown.contains("林美華"));
        assertTrue(shown.contains("請繳交成績"));
        assertFalse(shown.contains("已讀過的"));
        // Today's events in time order, the title on one line.
        assertTrue(shown.contains("校務會議"));
        // The "0810" and "0900" times are shown as 08:10 and 09:00, joined into one 今日 … 至 … line.
        assertTrue(shown.contains("今日 08:10 至 09:00"));
        // The title "午餐\n試吃" has its newline removed, giving 午餐試吃.
        assertTrue(shown.contains("午餐試吃"));
        // Sorting by start time puts 0810 before 1200, even though the reply listed them the other
        // way round.
        assertTrue(shown.indexOf("校務會議") < shown.indexOf("午餐試吃"));
    }
}
