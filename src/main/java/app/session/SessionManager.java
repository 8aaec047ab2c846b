package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import app.core.SchoolApp;
import model.UserInfo;

/**
 * The login session: the user record with its tokens, kept in SharedPreferences so that a login
 * survives a restart.
 */
public class SessionManager {
    private static final String PREFS = "session";
    private static final String KEY_USER = "user";
    private static SessionManager instance;

    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    public static SessionManager getInstance() {
        return getInstance(SchoolApp.getInstance());
    }

    public static SessionManager get(Context context) {
        return getInstance(context);
    }

    public static SessionManager forContext(Context context) {
        return getInstance(context);
    }

    private JSONObject userJson() {
        try {
            return new JSONObject(prefs.getString(KEY_USER, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void saveUserJson(JSONObject user) {
        prefs.edit().putString(KEY_USER, user.toString()).apply();
    }

    /** The saved user, or null when nobody has signed in. */
    public UserInfo loadUserInfo() {
        return prefs.contains(KEY_USER) ? new UserInfo(userJson()) : null;
    }

    /** The current user; with nobody signed in, a user whose fields are all blank. */
    public UserInfo getUserInfo() {
        return new UserInfo(userJson());
    }

    public UserInfo getCurrentUser() {
        return getUserInfo();
    }

    public UserInfo getUser() {
        return getUserInfo();
    }

    public UserInfo current() {
        return getUserInfo();
    }

    public UserInfo getSession() {
        return getUserInfo();
    }

    /** Keeps a new access token and the preauth token that renews it (the callers' "language"). */
    public void saveSession(String accessToken, String preauthToken) {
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
        JSONObject user = userJson();
        try {
            user.put("access_token", accessToken);
            user.put("preauth_token", preauthToken);
        } catch (JSONException ignored) {
        }
        saveUserJson(user);
    }

    /** Today's theme colour: one colour per weekday, Sunday first. */
    public int getThemeColor() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return Color.parseColor(SchoolApp.themeColorHexes[dayOfWeek]);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public void logout() {
        clear();
    }
}
