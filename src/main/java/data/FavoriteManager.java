/*
 * Keeps followed courses as rows in the shared JSON row store, matched by user id as text and
 * course id as a number. Each change reads a copy of the rows, edits it and stores the whole list
 * back. Every method is synchronized on the single instance, so the duplicate check in addFavorite
 * and its append cannot interleave with another change.
 */
package data;

import android.content.Context;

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
public class FavoriteManager extends JsonListStore {
    private static FavoriteManager instance;

    private FavoriteManager(Context context) {
        super(context, "FavoriteManager");
    }

    public static synchronized FavoriteManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteManager(context);
        }
        return instance;
    }

    /** The user follows the course; a course followed already stays once. */
    public synchronized void addFavorite(UserInfo user, AppSettings lesson) {
        // findFavorites locks the same object, which this thread already holds, so the nested call
        // does not block.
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
        setRows(rows);
    }

    public synchronized void removeFavorite(String userId, int lessonId) {
        JSONArray rows = rows();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Every row of this user and course is removed, and rows that are not JSON objects are
            // dropped as well.
            if (row == null || (row.optString("userid").equals(userId) && row.optInt("lessonid") == lessonId)) continue;
            kept.put(row);
        }
        setRows(kept);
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
            // optInt gives 0 for a row lacking lessonid, so such rows are found for lesson id 0.
            if (row.optInt("lessonid") == lessonId) list.add(row);
        }
        return list;
    }
}
