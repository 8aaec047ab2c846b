package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.AppSettings;
import model.UserInfo;

/**
 * The study courses each user follows (追蹤), kept on the device: one row per user and course,
 * {userid, lessonid, name}.
 */
public class FavoriteManager {
    private static final String KEY_ROWS = "rows";
    private static FavoriteManager instance;

    private final SharedPreferences prefs;

    private FavoriteManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("FavoriteManager", Context.MODE_PRIVATE);
    }

    public static synchronized FavoriteManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteManager(context);
        }
        return instance;
    }

    private JSONArray rows() {
        try {
            return new JSONArray(prefs.getString(KEY_ROWS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The user follows the course; a course followed already stays once. */
    public synchronized void addFavorite(UserInfo user, AppSettings lesson) {
        if (!findFavorites(user.getId(), lesson.id).isEmpty()) return;
        JSONArray rows = rows();
        try {
            rows.put(new JSONObject()
                    .put("userid", user.getId())
                    .put("lessonid", lesson.id)
                    .put("name", lesson.name));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString(KEY_ROWS, rows.toString()).apply();
    }

    public synchronized void removeFavorite(String userId, int lessonId) {
        JSONArray rows = rows();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || (row.optString("userid").equals(userId) && row.optInt("lessonid") == lessonId)) continue;
            kept.put(row);
        }
        prefs.edit().putString(KEY_ROWS, kept.toString()).apply();
    }

    /** The courses the user follows. */
    public synchronized List<JSONObject> getFavorites(String userId) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optString("userid").equals(userId)) list.add(row);
        }
        return list;
    }

    /** The user's rows for this course: one when the user follows it, none otherwise. */
    public synchronized List<JSONObject> findFavorites(String userId, int lessonId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : getFavorites(userId)) {
            if (row.optInt("lessonid") == lessonId) list.add(row);
        }
        return list;
    }
}
