/*
 * Holds static state shared by the scholarship screens and maps status text to display styles.
 * initRole clears the stored award and every role flag, sets the preference module, then sets one
 * flag from the session role, or returns false with none set. The is* getters report that result.
 * The award pack is a single static slot written by setAwardPack and read by getAwardPack, so each
 * write replaces the previous row.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import data.PreferenceHelper;
import app.session.SessionManager;

import app.core.Logger;

import model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 獎學金模組共用工具
 */
public class AwardmgtUtils {
    private static String tag = "AwardmgtUtils";
    private static boolean isSchool=false, isStudent=false, isParent=false;
    private static JSONObject awardPack = null;

    protected static boolean initRole() {

        UserInfo uinfo = SessionManager.getInstance().getUserInfo();
        PreferenceHelper.getInstance().setModule("app-awardmgt");

        String role = uinfo.getRole();

        awardPack = null;
        isSchool=false;
        isStudent=false;
        isParent=false;

        // A "sch" role counts as school only when the session also reports a school user;
        // otherwise it matches neither "std" nor "par" and ends in return false.
        if ("sch".equals(role) && SessionManager.getInstance().isSchoolUser()) {
            isSchool = true;
        } else if ("std".equals(role)) {
            isStudent = true;
        } else if ("par".equals(role)) {
            isParent = true;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Logs when read while empty but still returns null, so callers must handle null.
     */
    protected static JSONObject getAwardPack() {
        if (awardPack == null) Logger.log(tag, "getAwardPack null");
        return awardPack;
    }
    protected static void setAwardPack(JSONObject obj) { awardPack = obj; }

    protected static boolean isSchool() { return isSchool; }
    protected static boolean isStudent() { return isStudent; }
    protected static boolean isParent() { return isParent; }

    /**
     * 回傳固定格式的style篩選狀態
     * @param status 申請狀態
     * @return 回傳固定格式的style
     * @throws JSONException 寫入style失敗時
     */
    public static JSONObject getStatusStyle(String status) throws JSONException {
        JSONObject jObj = new JSONObject();
        int picName;
        String textColor;

        // Checks run in order and the first match wins; for example, "待補件" holds both 待 and 件 and
        // gets the document icon with "#d17417". A status with none of the keywords gets the
        // default icon and gray.
        if (status.contains("待") && status.contains("件")) {

            // 補件
            picName = R.drawable.icon_awardmgt_myscholarship_add_document;
            textColor = "#d17417";

        } else if (status.contains("申請完成")) {

            // 申請完成
            picName = R.drawable.icon_awardmgt_myscholarship_complete;
            textColor = "#3994bc";

        } else if (status.contains("已獲獎")) {

            //已獲獎
            picName = R.drawable.icon_awardmgt_myscholarship_awarded;
            textColor = "#379633";

        } else if (status.contains("未獲獎")) {

            // 未獲獎
            picName = R.drawable.icon_awardmgt_myscholarship_unawarded;
            textColor = "#ce5c5c";

        } else {
            // 預設圖片
            picName  = R.drawable.icon_awardmgt_myscholarship_defaultpic;
            textColor = "#a2a2a2";
        }

        jObj.put("picName", picName);
        jObj.put("textColor", textColor);

        return jObj;
    }

    /**
     * 是否為獎學金推薦中
     * @param status 申請狀態
     */
    public static Boolean isRecommended(String status) {

        return status.contains("推薦");
    }

    /**
     * 是否為補件中
     * @param status 申請狀態
     */
    public static Boolean isPendingDocument(String status) {

        // Uses the same test as the first branch of getStatusStyle, so any status true here gets
        // the document icon there.
        return status.contains("待") && status.contains("件");
    }

    /**
     * 是否是家長申請/登記
     * @param status 申請狀態
     */
    public static Boolean isParentApply(String status) {

        // True for any text containing "登記", or for text containing both "家長" and "申請".
        return (status.contains("家長") && status.contains("申請")) || status.contains("登記");
    }
}
