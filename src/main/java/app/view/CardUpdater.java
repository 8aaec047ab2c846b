/*
 * Builds the request body for each homepage card and posts it through AuthApi, with the fragment
 * as the callback target, so each answer reaches that fragment under the apiName given to post.
 * Every request goes to the current school's base URL with the app's auth code. The calls are
 * independent and can run in any order. The user-dependent requests read the session's UserInfo at
 * call time, so they need a signed-in session.
 */
package app.view;

import app.core.SchoolApp;
import app.homepage.HomepageCardsFragmentBase;
import app.net.AuthApi;
import app.session.SessionManager;
import app.util.DateUtil;
import model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the data of the homepage cards. Each request answers to the card fragment under the name
 * its onSuccess switches on: "getappmessage" (messages), "scadat" (today's calendar), "lsnadm"
 * (today's lessons), "approve_list" (leave requests to approve) and "getDashboard" (today's leave
 * count per department).
 */
public class CardUpdater {
    private final HomepageCardsFragmentBase fragment;

    public CardUpdater(HomepageCardsFragmentBase fragment) {
        this.fragment = fragment;
    }

    /**
     * apiName is only the tag the answer returns under; path selects the service under the base
     * URL.
     */
    private void post(String apiName, String path, JSONObject para) {
        SchoolApp app = SchoolApp.getInstance();
        new AuthApi(fragment).postRequestWithParam(apiName, app.getTargetUrlBase(), path, para, app.getAuthCode());
    }

    private UserInfo user() {
        // Read on every call rather than kept, so a change of role or child is picked up by the
        // next refresh.
        return SessionManager.getInstance().getUserInfo();
    }

    /** The unread messages of the signed-in role; a parent's are those of the current child. */
    public void refreshMessageCard() {
        try {
            UserInfo userInfo = user();
            JSONObject para = new JSONObject();
            para.put("appid", SchoolApp.getInstance().getAppId());
            para.put("revrole", userInfo.getRole());
            // Only a parent ("par") sends revstdid, which narrows the messages to the chosen
            // child; other roles send just their role.
            if (userInfo.getRole().equals("par")) para.put("revstdid", userInfo.getStdId());
            post("getappmessage", "web-msg_hub/service/oauth_data/appmessage/select", para);
        } catch (JSONException e) {
            // On a JSONException no request is sent, so nothing reaches the fragment for this
            // card.
            e.printStackTrace();
        }
    }

    /** Today's events of the school calendar. */
    public void refreshCalendarCard() {
        try {
            // The range is a single day: start and end are both today's date from
            // DateUtil.formatNow.
            String today = DateUtil.formatNow(8);
            JSONObject para = new JSONObject();
            para.put("start_date", today);
            para.put("end_date", today);
            post("scadat", "web-dailymgt/service/oauth_data/scadat/select", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Today's lessons of the signed-in user. */
    public void refreshLessonCard() {
        try {
            UserInfo userInfo = user();
            String today = DateUtil.formatNow(8);
            JSONObject para = new JSONObject();
            // The school, school year and semester come from the session together with the user's
            // idno, so a semester change in the session changes what is asked for.
            para.put("schno", userInfo.getSchNo());
            para.put("role", userInfo.getRole());
            para.put("seyear", userInfo.getSeYear());
            para.put("sesem", userInfo.getSeSem());
            para.put("idno", userInfo.getIdno());
            para.put("start_date", today);
            para.put("end_date", today);
            post("lsnadm", "web-lsnmgt/service/oauth_data/lsnadm/select", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The leave requests waiting for the user's approval; staffAttendance asks for those of the
     * staff attendance program instead of the leave program.
     */
    public void refreshLeaveCard(boolean staffAttendance) {
        try {
            JSONObject para = new JSONObject();
            // The body's method repeats the apiName passed to post, so the request and its answer
            // carry the same tag.
            para.put("method", "approve_list");
            para.put("staff_attendance", staffAttendance);
            post("approve_list", "web-leave_agent/service/oauth_data/reqleave/select", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Today's leave count per department (reqleave_infos); staffAttendance as above. */
    public void refreshLeaveDashboardCard(boolean staffAttendance) {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getDashboard");
            // The dashboard asks for one date, today, rather than a start and end range.
            para.put("date", DateUtil.formatNow(8));
            para.put("staff_attendance", staffAttendance);
            post("getDashboard", "web-leave_agent/service/oauth_data/dashboard/select", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
