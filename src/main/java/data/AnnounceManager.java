/*
 * A lazy singleton over the default preferences. isRead and report both treat the stored text as a
 * comma-terminated id list and search it with a leading comma added.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;

/**
 * Which full-screen announcements the user has already read. The ids are kept as FullAnnounceActivity
 * keeps them, in the default preferences under "AnnounceActivityCheckId", each followed by a comma
 * ("3,7,").
 */
public class AnnounceManager {
    private static final String KEY_READ_IDS = "AnnounceActivityCheckId";
    private static AnnounceManager instance;

    private final SharedPreferences prefs;

    private AnnounceManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized AnnounceManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnnounceManager(context);
        }
        return instance;
    }

    public boolean isRead(int id) {
        // The added leading comma puts every id between two commas: with "3,17," stored, id 7
        // searches ",3,17," for ",7," and is not found.
        return ("," + prefs.getString(KEY_READ_IDS, "")).contains("," + id + ",");
    }

    /** Marks every announcement of the array (by its "id") as read; null (nothing shown) marks none. */
    public void report(JSONArray announcements) {
        if (announcements == null) return;
        String readIds = prefs.getString(KEY_READ_IDS, "");
        for (int i = 0; i < announcements.length(); i++) {
            // An entry without an id reads as 0.
            int id = announcements.optJSONObject(i).optInt("id");
            if (!("," + readIds).contains("," + id + ",")) {
                // Ids already present are skipped, so a repeated report adds no duplicates.
                readIds = readIds + id + ",";
            }
        }
        // One write after the loop, even when nothing new was added.
        prefs.edit().putString(KEY_READ_IDS, readIds).apply();
    }
}
