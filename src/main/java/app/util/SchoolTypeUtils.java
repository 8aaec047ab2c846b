/*
 * Derives school-type flags and a per-school-year lookup from the logged-in user and keeps them in
 * package-visible static fields. load needs a user in the session, because it dereferences the
 * user without a null check, and it rebuilds every flag and the map on each call. SchoolApp splits
 * the school-type string into bitmask key strings, which are checked against two fixed sets of
 * codes. The three comma-separated year fields are joined by position into one JSONObject per
 * year.
 */
package app.util;

import app.core.Logger;
import app.core.SchoolApp;

import app.session.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class SchoolTypeUtils {
    private static String TAG = "SchoolTypeUtils";
    static boolean isPureSenior;
    static boolean isMixSenior;
    static boolean hasSenior;
    static boolean isPurePreschool;
    static boolean isMixPreschool;
    static boolean hasPreschool;
    /**
     * Keyed by the upper-cased school-year number; each value holds the schoolyearno,
     * schoolyearaccess and schoolyeartype strings from the same position.
     */
    static Map<String, JSONObject> yearSchtypeMap;


    public static void load() {
        UserInfo userInfo = SessionManager.getInstance().getCurrentUser();
        Logger.log(TAG, "schoolyearno=" + userInfo.getSchoolyearno());
        Logger.log(TAG, "schoolyearaccess=" + userInfo.getSchoolyearaccess());
        Logger.log(TAG, "schoolyeartype=" + userInfo.getSchoolyeartype());
        String schoolTypeStr = userInfo.getSchoolType();
        List<String> schoolTypeStrArray = SchoolApp.getInstance().splitBitmaskKeys(schoolTypeStr);
        Logger.log(TAG, "schoolTypeStrArray=" + schoolTypeStrArray);

        // Pure means a matching code is the only key, and mix means other keys are present too.
        // Example: ["4"] gives isPureSenior true; ["4","32"] gives isMixSenior and isMixPreschool
        // true; ["4","8"] gives isMixSenior, not isPureSenior, because size counts all keys; an
        // empty list sets all four flags false.
        if (containsSeniorType(schoolTypeStrArray) && schoolTypeStrArray.size() == 1) {
            isPureSenior = true;
        } else {
            isPureSenior = false;
        }
        if (containsSeniorType(schoolTypeStrArray) && schoolTypeStrArray.size() > 1) {
            isMixSenior = true;
        } else {
            isMixSenior = false;
        }
        if (containsPreschoolType(schoolTypeStrArray) && schoolTypeStrArray.size() == 1) {
            isPurePreschool = true;
        } else {
            isPurePreschool = false;
        }
        if (containsPreschoolType(schoolTypeStrArray) && schoolTypeStrArray.size() > 1) {
            isMixPreschool = true;
        } else {
            isMixPreschool = false;
        }

        hasSenior = isPureSenior || isMixSenior;
        hasPreschool = isPurePreschool || isMixPreschool;

        Logger.log(TAG, "isPureSenior=" + isPureSenior);
        Logger.log(TAG, "isMixSenior=" + isMixSenior);
        Logger.log(TAG, "hasSenior=" + hasSenior);

        Logger.log(TAG, "isPurePreschool=" + isPurePreschool);
        Logger.log(TAG, "isMixPreschool=" + isMixPreschool);
        Logger.log(TAG, "hasPreschool=" + hasPreschool);



        yearSchtypeMap = new HashMap<>();
        // A null value in any of the three fields throws NullPointerException. The year-number
        // list drives the loop, so with numbers "x,y", access "1,0" and type "t", the entry for y
        // gets an empty schoolyeartype, which is logged but still stored.
        String[] schoolyearnoArr = userInfo.getSchoolyearno().split(",");
        String[] schoolyearaccessArr = userInfo.getSchoolyearaccess().split(",");
        String[] schoolyeartypeArr = userInfo.getSchoolyeartype().split(",");
        for (int i = 0; i< schoolyearnoArr.length; i++) {
            String schoolyearno = schoolyearnoArr.length > i ? schoolyearnoArr[i] : "";
            String schoolyearaccess = schoolyearaccessArr.length > i ? schoolyearaccessArr[i] : "";
            String schoolyeartype = schoolyeartypeArr.length > i ? schoolyeartypeArr[i] : "";
            if (StringUtil.isBlank(schoolyearno) || StringUtil.isBlank(schoolyearaccess) || StringUtil.isBlank(schoolyeartype)) {
                Logger.log(TAG, String.format("Error. %d > schoolyearno=%s, schoolyearaccess=%s, schoolyeartype=%s", i, schoolyearno, schoolyearaccess, schoolyeartype));
            }

            JSONObject schoolInfoJo = new JSONObject();
            try {
                schoolInfoJo.put("schoolyearno", schoolyearno);
                schoolInfoJo.put("schoolyearaccess", schoolyearaccess);
                schoolInfoJo.put("schoolyeartype", schoolyeartype);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // A repeated year number overwrites the earlier entry, so the last position wins;
            // lookups match only if the caller also upper-cases the key.
            yearSchtypeMap.put(schoolyearno.toUpperCase(), schoolInfoJo);
        }

        Logger.log(TAG, "yearSchtypeMap=" + yearSchtypeMap);

    }


    /**
     * Only the exact key "32" counts as a preschool type.
     */
    private static boolean containsPreschoolType(List<String> schoolTypeArray) {
        for (String schtype : schoolTypeArray) {
            if ("32".equals(schtype)){
                return true;
            }
        }
        return false;
    }

    /**
     * Only the exact keys 4, 8, 16, 256 and 512 count as senior types; because comparison is by
     * string equality, a padded value such as " 4" does not match.
     */
    private static boolean containsSeniorType(List<String> schoolTypeArray) {
        for (String schtype : schoolTypeArray) {
            if ("4".equals(schtype) || "8".equals(schtype) || "16".equals(schtype) || "256".equals(schtype) || "512".equals(schtype)) {
                return true;
            }
        }
        return false;
    }
}
