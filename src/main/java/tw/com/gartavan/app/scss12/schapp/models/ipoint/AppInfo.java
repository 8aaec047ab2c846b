/*
 * Static holders for the older IPoint screens. IpointHelper.setReasonTypes and setPointLimits
 * assign their maps here as well, so both modules read the same name maps.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The state the screens of the first IPoint module share: the user the records are shown for and
 * the names of the codes a point record carries.
 */
public class AppInfo {

    /** The user whose records are shown, as the server's user JSON (name, classid ...). */
    public static JSONObject userJson = new JSONObject();

    /** Reason type id to name. */
    public static HashMap<String, String> reasonTypes = new HashMap<>();

    /** Point limit id to name. */
    public static HashMap<String, String> pointLimits = new HashMap<>();

    /** Whether the user whose records are shown belongs to a class. */
    public static boolean hasClassInfo() {
        // optString gives an empty string for a missing classid, so an absent key and an empty
        // value both mean no class.
        return !userJson.optString("classid").isEmpty();
    }
}
