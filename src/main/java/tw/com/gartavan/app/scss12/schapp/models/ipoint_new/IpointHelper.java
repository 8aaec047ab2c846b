/*
 * Static state and helpers for the IPoint screens; the class has no instances. The static
 * initialiser calls load when the class is first used. targetUser, schoolTypeList and myClassKeys
 * are snapshots of the session user and stay as they are until load runs again. The role checks
 * read the session on every call. setReasonTypes and setPointLimits also assign their maps to
 * AppInfo, so both IPoint modules see the same names. The remaining helpers format points, pick
 * reason colours, cut text and keep a per-device list of opened announcements in
 * SharedPreferences.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.core.SchoolApp;
import app.session.SessionManager;
import data.StudentRepository;
import model.StudentInfo;
import model.UserInfo;
import tw.com.gartavan.app.scss12.schapp.models.ipoint.AppInfo;

/**
 * The state the IPoint screens share, and their small helpers. The person fields are taken from
 * the signed-in user each time the module's home opens (load); the reason types are set by
 * IpointMainActivity from the activity it loads, and the award types by IpointAwdActivity.
 */
public class IpointHelper {
    /**
     * Name of the preferences file that holds the opened-announcement list under the key below.
     */
    private static final String PREFS = "ipoint";
    private static final String KEY_READ_ANNOUNCES = "read_announce_uuids";

    /** A bureau's unit number: two letters or digits, 999, one digit ("xx9990"). */
    private static final Pattern BUREAU_SCHNO = Pattern.compile("^[A-Za-z0-9]{2}[9]{3}[0-9]$");

    /** The colours of the module: reason types, class chips and exchange rows pick from them. */
    public static final String[] themeColors = {"#ff667b", "#565fe4", "#00d7e3", "#ff9546", "#0ec1cc"};

    /**
     * The person whose points the screens show and give in the name of, as the server names the
     * fields (idno, name, role, schno): the signed-in user, or for a parent the child when the
     * child is kept in the student list.
     */
    public static JSONObject targetUser;

    /** The reason types of the loaded activity: type id to name. */
    public static HashMap<String, String> reasonTypeNames = new HashMap<>();

    /** The reason types of the loaded activity in the server's order ({id, name, status}). */
    private static JSONArray reasonTypeList = new JSONArray();

    /** Names of the point limits of a reason: limit id to name. */
    public static HashMap<String, String> pointLimitNames = new HashMap<>();

    /** Names of the intervals a reason's limit counts over: interval id to name. */
    public static HashMap<String, String> intervalNames = new HashMap<>();

    /** The award types the loaded activity offers ({id, name}), rebuilt by IpointAwdActivity. */
    public static List<JSONObject> awdTypes = new ArrayList<>();

    /** The school types a bureau manager's records are grouped by ({value, name}). */
    public static List<JSONObject> schoolTypeList;

    /** The class keys ("305") of the giver's own classes: a homeroom teacher's class. */
    public static List<String> myClassKeys;

    /** Class keys offered to the giver besides the own classes. */
    public static List<String> extraClassKeys = new ArrayList<>();

    static {
        // Runs once, on first use of the class, so the person fields are filled from the session
        // current at that moment even if no screen has called load.
        load();
    }

    /** Takes the person fields from the role signed in now, as the module's home opens. */
    public static void load() {
        // All three are rebuilt from the same session. Reason types, point limits and award types
        // are left as they were.
        targetUser = buildTargetUser();
        schoolTypeList = buildSchoolTypeList();
        myClassKeys = buildMyClassKeys();
    }

    /**
     * Read fresh on every call, so isTeacher, isManager and the other checks follow the current
     * session, unlike the fields filled by load.
     */
    private static UserInfo user() {
        return SessionManager.getInstance(SchoolApp.getInstance()).getUserInfo();
    }

    /**
     * idno and name may belong to the child, but role and schno are always the signed-in user's.
     * For example, a parent whose child is kept gets the child's idno and name together with role
     * par.
     */
    private static JSONObject buildTargetUser() {
        JSONObject json = new JSONObject();
        UserInfo userInfo = user();
        String idno = userInfo.getIdno();
        String name = userInfo.getName();
        // The parent's own idno and name stay when getStudentInfo returns null.
        if ("par".equals(userInfo.getRole())) {
            StudentInfo child = getStudentInfo();
            if (child != null) {
                idno = child.getIdno();
                name = child.getName();
            }
        }
        try {
            json.put("idno", idno);
            json.put("name", name);
            json.put("role", userInfo.getRole());
            json.put("schno", userInfo.getSchno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static List<JSONObject> buildSchoolTypeList() {
        List<JSONObject> list = new ArrayList<>();
        // Each key of the user's school-type bitmask becomes one entry, using the key as both
        // value and name; no keys give an empty list.
        for (String type : SchoolApp.getInstance().splitBitmaskKeys(user().getSchoolType())) {
            JSONObject json = new JSONObject();
            try {
                json.put("value", type);
                json.put("name", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            list.add(json);
        }
        return list;
    }

    private static List<String> buildMyClassKeys() {
        List<String> keys = new ArrayList<>();
        String classId = user().getClassId();
        // An empty classid gives an empty list; otherwise the list holds that one key.
        if (!classId.isEmpty()) {
            keys.add(classId);
        }
        return keys;
    }

    /** Whether the signed-in user is a school's staff member with a homeroom class. */
    public static boolean isClassTeacher() {
        UserInfo userInfo = user();
        // Both conditions are needed: role sch without a class is not enough, and a classid under
        // another role does not count.
        return "sch".equals(userInfo.getRole()) && !userInfo.getClassId().isEmpty();
    }

    /** Whether the signed-in user belongs to a bureau (its unit number is a bureau's). */
    public static boolean isManager() {
        // Uses the school number from getSchoolNo, which must match the whole pattern: AB9991
        // matches, while AB1234 and AB99910 do not.
        return BUREAU_SCHNO.matcher(user().getSchoolNo()).matches();
    }

    /** Whether the signed-in user is a school's staff member. */
    public static boolean isTeacher() {
        return user().isTeacher();
    }

    /** The student of the signed-in role (a student, or a parent's child), or null when not kept. */
    public static StudentInfo getStudentInfo() {
        // Keyed by the session's student id; a null result means the repository keeps no student
        // under that id.
        return StudentRepository.getInstance(SchoolApp.getInstance()).findById(user().getStdId());
    }

    /** Points as they are shown and passed between the screens: the plain number, "-5". */
    public static String formatPoint(int point) {
        // Kept as the single conversion so that parsePoint reads back exactly what this writes: -5
        // becomes "-5".
        return String.valueOf(point);
    }

    /** Points shown by formatPoint read back; a missing or unreadable text is 0. */
    public static int parsePoint(String point) {
        try {
            // trim lets " 12 " read as 12. A null text, "12.5" and an overflowing "99999999999"
            // all throw here and so give 0.
            return Integer.parseInt(point.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Keeps the reason types of the loaded activity (id to name, and the list in order). */
    public static void setReasonTypes(HashMap<String, String> names, JSONArray list) {
        // Stored by reference, not copied, and shared with AppInfo.reasonTypes, so any later
        // change to the caller's map shows in both places.
        reasonTypeNames = names;
        reasonTypeList = list;
        AppInfo.reasonTypes = names;
    }

    /** Keeps the names of the loaded activity's point limits ({point_limit_id, point_limit_name}). */
    public static void setPointLimits(JSONArray list) {
        HashMap<String, String> names = new HashMap<>();
        // A null list gives an empty map, because the null check is part of the loop condition.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject limit = list.optJSONObject(i);
            // When an id repeats, the later entry overwrites the earlier name.
            names.put(limit.optString("point_limit_id"), limit.optString("point_limit_name"));
        }
        // A fresh map replaces the old one, so limits from a previously loaded activity do not
        // linger; AppInfo gets the same instance.
        pointLimitNames = names;
        AppInfo.pointLimits = names;
    }

    /**
     * The colour of a reason type. A type of the loaded activity takes the colour of its place in
     * the list; another type, or none, one picked by its id.
     */
    public static String getReasonTypeColor(String typeId) {
        int index = -1;
        for (int i = 0; i < reasonTypeList.length(); i++) {
            JSONObject type = reasonTypeList.optJSONObject(i);
            // Linear search in the server's order, where the first matching id wins.
            if (type != null && typeId.equals(type.optString("id"))) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            // Hashing the id means the same unknown id gets the same colour on every call.
            index = Math.abs(typeId.hashCode());
        }
        // For example, the type at index 6 gets themeColors[6 % 5], the second colour, so types
        // five places apart share a colour.
        return themeColors[index % themeColors.length];
    }

    /** Cuts a text view to some lines, with "…" where the text is cut. */
    public static void applyEllipsis(TextView view, TextUtils.TruncateAt where, int lines) {
        // Both settings are needed for the TextView to end its last visible line with an ellipsis.
        view.setMaxLines(lines);
        view.setEllipsize(where);
    }

    /**
     * As applyEllipsis, for a text that a tag showing tagText covers at its start: the first line
     * is indented by the tag text's width.
     */
    public static void applyEllipsisText(TextView view, TextUtils.TruncateAt where, int lines, String tagText) {
        // An empty or null tagText skips the indent, so the text is only cut.
        if (!TextUtils.isEmpty(tagText)) {
            // Measured with the view's own paint, so the text size and the text must already be
            // set. For example, a tag "A" is measured as "A" plus two spaces.
            int indent = Math.round(view.getPaint().measureText(tagText + "  "));
            SpannableString text = new SpannableString(view.getText());
            // The Standard span indents the first line of each paragraph it covers, so a text with
            // line breaks has every paragraph's first line indented.
            text.setSpan(new LeadingMarginSpan.Standard(indent, 0), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            view.setText(text);
        }
        applyEllipsis(view, where, lines);
    }

    /** The uuids of the announcements opened on this device, one after another with commas. */
    public static String getReadAnnounceUuids(Context context) {
        // Returns an empty string when nothing has been opened on this device.
        return prefs(context).getString(KEY_READ_ANNOUNCES, "");
    }

    /** Notes an announcement as opened on this device. */
    public static void markRead(Context context, String uuid) {
        String read = getReadAnnounceUuids(context);
        // Returns early when the stored text already contains the uuid, so opening the same
        // announcement again writes nothing.
        if (read.contains(uuid)) {
            return;
        }
        // For example, "a1" and then "b2" are stored as "a1,b2"; the first uuid goes in without a
        // leading comma.
        String updated = read.isEmpty() ? uuid : read + "," + uuid;
        // apply writes in the background, but the in-memory preferences change at once, so a
        // following getReadAnnounceUuids already includes the uuid.
        prefs(context).edit().putString(KEY_READ_ANNOUNCES, updated).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context means every caller shares the same file, whichever screen
        // it is.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
