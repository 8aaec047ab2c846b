/*
 * Opens one announcement-push item: the item JSON nested as a string under "data" is parsed, a
 * view report is sent, and the item is marked read unless the user is a tourist. Then either a
 * detail screen or an external link is opened. All state is static and shared: configure2 sets the
 * user and three permission flags from the "app-annpush" program, and canShow reads those flags,
 * so configure2 must run first. isCurrentSchool needs user to be set, either by configure2 or by
 * an earlier openWithLauncher call.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.SchoolApp;
import app.net.AnnpushApi;
import app.net.AnnpushViewApi;

import data.PreferenceHelper;
import app.session.SessionManager;

import model.ProgramItem;
import model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AppChannelPushUtils {
    /**
     * Shared by every call; filled lazily when configure2 has not set it.
     */
    static UserInfo user;
    static Activity activity;
    /**
     * Each flag stays false until configure2 finds the program; when it finds none, the flags keep
     * their earlier values.
     */
    static boolean isEduSchool, isAuth3, isAuth4;

    public static void configure2() {
        Logger.log("EduAnnpushUtils", "configure()");
        ProgramItem program = PreferenceHelper.getInstance().getProgram("app-annpush");
        // With no "app-annpush" program, user and the flags are left unchanged.
        if (program != null) {
            String value = program.getPermission();
            user = SessionManager.getInstance().getUser();
            isEduSchool = user.getSchoolCode().endsWith("9999");
            isAuth3 = "3".equals(value);
            isAuth4 = "4".equals(value);
            Logger.log("EduAnnpushUtils", "isEdu=" + isEduSchool);
            Logger.log("EduAnnpushUtils", "isAuth3=" + isAuth3);
            Logger.log("EduAnnpushUtils", "isAuth4=" + isAuth4);
        }
    }

    public static void open(Activity activity, JSONObject in, boolean forExternal, int requestCode) {
        openWithLauncher(null, activity, in, forExternal, requestCode);
    }

    /**
     * The listener for both network calls is the activity itself. Requests are only started here;
     * their results go to that activity.
     */
    public static void openWithLauncher(ActivityResultLauncher<Intent> openAnnLauncher, Activity activity, JSONObject jsonObject, boolean forExternal, int requestCode) {
        if (user == null) {
            user = SessionManager.getInstance().getUser();
        }
        AppChannelPushUtils.activity = activity;
        String detailStr = jsonObject.optString("data");
        JSONObject item = new JSONObject();
        try {
            // If "data" is missing or is not valid JSON, item stays an empty object. Then every
            // optString gives "": the reports carry empty uuids, is_external is not "1", and the
            // detail screen opens.
            item = new JSONObject(detailStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The activity passed in must implement UploadResultHandler, or this cast throws
        // ClassCastException.
        UploadResultHandler listener = (UploadResultHandler) activity;

        reportViewed(listener, item);

        if (!user.getRole().equals("tourist")) {
            markRead(listener, item);
        }

        // forExternal forces the detail screen even for external items. For example, is_external
        // "1" with forExternal false skips the detail screen and opens item.content with
        // ACTION_VIEW instead.
        if (forExternal || !"1".equals(item.optString("is_external"))) {

            // The raw "data" string is passed on rather than the parsed item. The optional flags
            // are copied only when the caller's object has them.
            Intent toDetailActivity = new Intent(activity, AppChannelDetailActivity.class);
            toDetailActivity.putExtra("data", detailStr);
            if (jsonObject.has("isFromList"))
                toDetailActivity.putExtra("isFromList", jsonObject.optBoolean("isFromList"));
            if (jsonObject.has("list_type"))
                toDetailActivity.putExtra("list_type", jsonObject.optString("list_type"));
            if (jsonObject.has("tg_chat_uuid"))
                toDetailActivity.putExtra("tg_chat_uuid", jsonObject.optString("tg_chat_uuid"));
            if (jsonObject.has("showManageView"))
                toDetailActivity.putExtra("showManageView", jsonObject.optBoolean("showManageView"));
            toDetailActivity.putExtra("setResult_OK", true);
            // A requestCode above zero asks for a result, and the launcher is preferred when it is
            // given. Zero or a negative code starts the screen without expecting a result.
            if (requestCode > 0) {
                if (openAnnLauncher != null)
                    openAnnLauncher.launch(toDetailActivity);
                else
                    activity.startActivityForResult(toDetailActivity, requestCode);
            } else
                activity.startActivity(toDetailActivity);

        } else {
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("content")));
            activity.startActivity(openLink);
        }
    }

    public static boolean canShow(String schoolCode) {
        // Needs permission 3 or 4, and either a school code ending in "9999" or a match with the
        // current school. For example, isAuth3 true at school "A" with schoolCode "B" gives false.
        return (isAuth4 || isAuth3) && (isEduSchool || isCurrentSchool(schoolCode));
    }

    public static boolean isCurrentSchool(String schoolCode) {
        return user.getSchoolCode().equals(schoolCode);
    }

    /**
     * Failures are only printed, so opening the item goes on even if the report cannot be built or
     * sent.
     */
    private static void reportViewed(UploadResultHandler reponseTo, JSONObject item) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("op_code", "annpush_viewann");

            JSONObject detailData = new JSONObject();
            detailData.put("detail_uuid", item.optString("uuid"));
            detailData.put("issue_uuid", item.optString("issue_uuid"));
            detailData.put("channel_uuid", item.optString("channel_uuid"));
            payload.put("op_data", detailData);

            new AnnpushViewApi(reponseTo).markViewed(SchoolApp.getInstance().getTargetUrlBase(), payload, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the "setReaded" method for the item's uuid, with clsno and relation left empty.
     */
    private static void markRead(UploadResultHandler l, JSONObject item) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("method", "setReaded");
            payload.put("detail_uuid", item.optString("uuid"));
            payload.put("clsno", "");
            payload.put("relation", "");

            new AnnpushApi(l).updateEduAnnpush("read", SchoolApp.getInstance().getTargetUrlBase(), payload, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
