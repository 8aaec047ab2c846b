/*
 * Keeps user info, settings and an item array as process-wide static JSON holders, and shows a
 * blocking status dialog. Setters replace the stored reference, and getters hand back that same
 * object, so a change made through it is seen by every caller.
 */
package app.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class SessionStore {
    /**
     * These start as empty JSON so the getters work before any setter runs.
     */
    private static JSONObject userInfo = new JSONObject();
    private static JSONObject settings = new JSONObject();
    private static JSONArray items = new JSONArray();

    public static String getSetting(String key) {
        // A missing key yields an empty string, as org.json's optString does.
        return settings.optString(key);
    }

    public static JSONArray getItems() {
        return items;
    }

    public static JSONObject getUserInfo() {
        return userInfo;
    }

    public static void setItems(JSONArray items) {
        SessionStore.items = items;
    }

    public static void setSettings(JSONObject settings) {
        SessionStore.settings = settings;
    }

    public static void setUserInfo(JSONObject userInfo) {
        SessionStore.userInfo = userInfo;
    }

    /**
     * @param context - activity that is closed on confirm
     * @param code - getTeaStatus
     */
    public static void showStatusDialog(Context context, String code) {
        // Only getTeaStatus shows a dialog; other codes do nothing, and a null code throws.
        switch (code) {
            case "getTeaStatus":
                // The dialog cannot be cancelled, so the user can leave it only by confirming,
                // which finishes the activity.
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(R.string.notice)
                        .setMessage("教師請假身分異常，請與學校人事管理人員確認後再繼續使用。")
                        .setPositiveButton(R.string.confirm, (dialog, which) -> closeActivity(context, dialog, which))
                        .show();
                break;
        }
    }

    private static void closeActivity(Context context, DialogInterface dialog, int which) {
        // context must be an Activity, or this cast throws when confirm is pressed.
        Activity activity = (Activity) context;
        activity.finish();
    }
}
