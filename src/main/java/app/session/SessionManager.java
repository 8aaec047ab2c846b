/*
 * Keeps one JSON user record under a single preference key and rebuilds a UserInfo from it on
 * every read, so every getter sees the latest write without a cached copy. Writers read the
 * record, merge the new fields into it and store the whole object back, so the tokens stay when
 * the role or profile changes. The role checks (admin, teacher, homeroom, school user) are derived
 * from the record's identity and class fields each time they are called. clear removes everything,
 * including the device id kept under its own key.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Iterator;

import app.core.SchoolApp;
import model.UserInfo;

/**
 * The login session: the user record with its tokens, kept in SharedPreferences so that a login
 * survives a restart.
 */
public class SessionManager {
    /**
     * All session data lives in this one private preferences file, so clear wipes the user record
     * and the device id together.
     */
    private static final String PREFS = "session";
    private static final String KEY_USER = "user";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Created on the first getInstance call and kept for the life of the process; a Context passed
     * on later calls is ignored.
     */
    private static SessionManager instance;

    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        // The application context is kept rather than the caller's, so the singleton holds no
        // Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads asking at once still get a single instance.
     */
    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    /**
     * Uses the application object, so it works where no Context is at hand.
     */
    public static SessionManager getInstance() {
        return getInstance(SchoolApp.getInstance());
    }

    /**
     * get, forContext and from are the same call as getInstance(Context) under other names.
     */
    public static SessionManager get(Context context) {
        return getInstance(context);
    }

    public static SessionManager forContext(Context context) {
        return getInstance(context);
    }

    public static SessionManager from(Context context) {
        return getInstance(context);
    }

    private JSONObject userJson() {
        try {
            // The record is parsed afresh each time. A missing key parses "{}" to an empty object,
            // and stored text that is not valid JSON also gives an empty object rather than an
            // exception.
            return new JSONObject(prefs.getString(KEY_USER, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void saveUserJson(JSONObject user) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // an immediate userJson call already sees the new record.
        prefs.edit().putString(KEY_USER, user.toString()).apply();
    }

    /** The saved user, or null when nobody has signed in. */
    public UserInfo loadUserInfo() {
        // Unlike getUserInfo, it tells a record that was never saved (null) apart from an empty
        // one.
        return prefs.contains(KEY_USER) ? new UserInfo(userJson()) : null;
    }

    /** The current user; with nobody signed in, a user whose fields are all blank. */
    public UserInfo getUserInfo() {
        return new UserInfo(userJson());
    }

    /**
     * getCurrentUser, getUser, current, getAccountData, getAccount and getSession all return
     * getUserInfo's freshly built object.
     */
    public UserInfo getCurrentUser() {
        return getUserInfo();
    }

    public UserInfo getUser() {
        return getUserInfo();
    }

    public UserInfo current() {
        return getUserInfo();
    }

    public UserInfo getAccountData() {
        return getUserInfo();
    }

    public UserInfo getAccount() {
        return getUserInfo();
    }

    /** The signed-in role is the school's administrator role (admin), which sees the whole school. */
    public boolean isAdmin() {
        return "admin".equals(getUserInfo().getIdentity());
    }

    /** The role sees the whole school's records (as isAdmin). */
    public boolean isSchoolWide() {
        return isAdmin();
    }

    /** The session holds a signed-in user with an access token (as isLoggedIn). */
    public boolean isAuthorized() {
        return isLoggedIn();
    }

    /**
     * The class of the signed-in user (its class number, clsno, "305"): a teacher's homeroom
     * class, a student's own class; null when the user has none or it is not kept.
     */
    public model.ClassInfo getClassInfo(Context context) {
        // Looks the class up in ClassRepository by the user's clsno; a user without one asks for
        // an empty key.
        return data.ClassRepository.getInstance(context).findByKey(getUserInfo().getClsNo());
    }

    /** The homeroom class of the signed-in teacher, or null. */
    public model.ClassInfo getTeacherClass(Context context) {
        return getClassInfo(context);
    }

    public model.ClassInfo getOwnClass(Context context) {
        return getClassInfo(context);
    }

    /** Someone has signed in: a user record with an access token is kept. */
    public boolean isLoggedIn() {
        // Both conditions must hold: after clear the key is gone, and a record kept without a
        // token still counts as signed out.
        return prefs.contains(KEY_USER) && !getUserInfo().getAccessToken().isEmpty();
    }

    /** The signed-in user is a homeroom teacher: a school staff role (sch) with a class (clsno). */
    public boolean isTeacher() {
        UserInfo user = getUserInfo();
        // Needs the role "sch" together with a non-empty clsno. This check reads clsno, while
        // isHomeroomTeacher reads the class id, so the two can differ for the same user.
        return "sch".equals(user.getIdentity()) && !user.getClsNo().isEmpty();
    }

    /** A homeroom teacher manages the records of the class (as isTeacher). */
    public boolean hasClassPermission() {
        return isTeacher();
    }

    /** A homeroom teacher manages a class (as isTeacher). */
    public boolean isManager() {
        return isTeacher();
    }

    public UserInfo getSession() {
        return getUserInfo();
    }

    /** Keeps a new access token and the preauth token that renews it (the callers' "language"). */
    public void saveSession(String accessToken, String preauthToken) {
        // Read-modify-write: only the two token fields change and the rest of the record stays. A
        // JSONException from put is dropped, and the record is then saved as it was.
        JSONObject user = userJson();
        try {
            user.put("access_token", accessToken);
            user.put("preauth_token", preauthToken);
        } catch (JSONException ignored) {
        }
        saveUserJson(user);
    }

    /** Keeps the tokens a token refresh returned. */
    public void saveTokens(String accessToken, String preauthToken) {
        // Does exactly what saveSession does.
        JSONObject user = userJson();
        try {
            user.put("access_token", accessToken);
            user.put("preauth_token", preauthToken);
        } catch (JSONException ignored) {
        }
        saveUserJson(user);
    }

    /**
     * Keeps the server's user record (oauth_userinfo) over the saved one; the tokens saved beside
     * it stay. The server the app is signed in at now (SchoolApp's target URL) is kept with it, so
     * that the next start reaches the same server.
     */
    public void saveUser(JSONObject record) {
        JSONObject user = userJson();
        try {
            // Fields of the server record overwrite saved fields of the same name. A saved field
            // survives only when the record has no key of that name, so a record carrying
            // access_token would replace the token.
            merge(user, record);
            // Written after the merge, so this value wins even when the record has its own
            // target_url_base.
            user.put("target_url_base", SchoolApp.getInstance().getTargetUrlBase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveUserJson(user);
    }

    /**
     * Makes a role of the account's role list the current one: its fields go over the saved user,
     * whose tokens stay. The role list names the role "role" and the school type "schooltype";
     * the user record keeps them as "identity" and "school_type".
     */
    public void setCurrentUser(JSONObject role) {
        JSONObject user = userJson();
        try {
            // The role's keys are copied as they are first, then the two renamed copies are added.
            // For example, {"role":"sch","schooltype":"E"} leaves role, schooltype, identity "sch"
            // and school_type "E" in the record.
            merge(user, role);
            if (role.has("role")) user.put("identity", role.optString("role"));
            if (role.has("schooltype")) user.put("school_type", role.optString("schooltype"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveUserJson(user);
    }

    private static void merge(JSONObject target, JSONObject source) throws JSONException {
        // Iterates over the source's keys only. A key also in target is overwritten and keys only
        // in target are left alone, so a merge never removes a field.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    /** Keeps the id the server gave this device's registration (userdevice). */
    public void saveDeviceId(int deviceId) {
        // Kept apart from the user record, so saveUser and setCurrentUser never touch it; only
        // clear removes it.
        prefs.edit().putInt(KEY_DEVICE_ID, deviceId).apply();
    }

    /** Whether the current role is a homeroom teacher: it has a homeroom class (pro_classid). */
    public boolean isHomeroomTeacher() {
        // Reads the class id (pro_classid), not clsno, so its answer can differ from isTeacher's.
        return !getUserInfo().getClassId().isEmpty();
    }

    /**
     * Whether the current role works in the module set by PreferenceHelper.setModule as a school
     * user: a homeroom teacher holding the module's edit permission ("3").
     */
    public boolean isSchoolUser() {
        data.PreferenceHelper helper = data.PreferenceHelper.getInstance();
        // The module name from getModule is used as the preference key. Only the stored value "3"
        // together with a homeroom class counts.
        return "3".equals(helper.getString(helper.getModule())) && isHomeroomTeacher();
    }

    /** Today's theme colour: one colour per weekday, Sunday first. */
    public int getThemeColor() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the index is 0 to 6 and
        // themeColorHexes needs seven entries. On a Wednesday (4), entry 3 is used.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return Color.parseColor(SchoolApp.themeColorHexes[dayOfWeek]);
    }

    public void clear() {
        // Removes the user record, the tokens and the device id at once; afterwards loadUserInfo
        // returns null and isLoggedIn returns false.
        prefs.edit().clear().apply();
    }

    public void logout() {
        clear();
    }
}
