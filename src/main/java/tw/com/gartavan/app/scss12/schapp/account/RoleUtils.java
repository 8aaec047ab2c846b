/*
 * Filters a JSON array of role objects into a new array of those that pass rejectReason, keeping
 * their order and the same objects. Each distinct rejection reason goes into the shared static
 * errorMessages list. Call filterRoles before reading errorMessages, because each call clears the
 * list first.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the usable roles out of the role list the server gives an account (app_program_auth
 * getByCa: ca_index, schno, role, posid, stdid ...). A role is left out when the app has no
 * programs for its kind, when a parent role names no child, or when a staff role has no position
 * set. errorMessages then holds the reason of each kind of role left out, once each, for the
 * last call.
 */
public class RoleUtils {

    /** The reasons the last filterRoles call left roles out, in the order first met. */
    public static final List<String> errorMessages = new ArrayList<>();

    public static JSONArray filterRoles(Context context, JSONArray roles) {
        errorMessages.clear();
        JSONArray usable = new JSONArray();
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.optJSONObject(i);
            String reason = rejectReason(role);
            if (reason == null) {
                usable.put(role);
            } else if (!errorMessages.contains(reason)) {
                errorMessages.add(reason);
            }
        }
        return usable;
    }

    /** Null when the role can be used. */
    private static String rejectReason(JSONObject role) {
        String kind = role.optString("role");
        // Any kind not listed below is rejected, with that kind appended to the reason.
        switch (kind) {
            case "par":
                // A parent acts for one child; without it no module has data to show.
                if (role.optString("stdid").isEmpty()) return "家長身分尚未綁定學生";
                return null;
            case "sch":
                // Staff programs are granted by position (the login page's 「職務未設定」).
                if (role.optString("posid").isEmpty()) return "教職員身分尚未設定職務";
                return null;
            case "std":
            case "sol":
            case "tourist":
            case "crd":
                return null;
            default:
                return "不支援的身分類別：" + kind;
        }
    }
}
