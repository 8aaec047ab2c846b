/*
 * Keeps a tourist's favourite sights as rows in the shared JSON row store, one row per sight uuid.
 * save rebuilds the list from a copy of the rows: it drops any earlier row for that uuid, appends
 * the new one, then stores the whole list. getEntries and toJson turn rows back into FavoriteEntry
 * objects and plain sight JSON.
 */
package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.FavoriteEntry;

/**
 * The favourites of a tourist on the education map, kept on the device: one entry per sight
 * (by uuid), {sight, time, status}, where the last save of a sight replaces its entry. Signed-in
 * users keep their favourites on the server instead.
 */
public class AppLogger extends JsonListStore {
    private static AppLogger instance;

    private AppLogger(Context context) {
        super(context, "AppLogger");
    }

    public static synchronized AppLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AppLogger(context);
        }
        return instance;
    }

    /** Saves the sight's status (1 a favourite, 0 taken off) at the given time. */
    public synchronized void save(JSONObject sight, String datetime, int status) {
        String uuid = sight.optString("uuid");
        JSONArray rows = rows();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Rows that are not JSON objects are dropped too, and the old row of this sight is
            // dropped, so the new one ends up last: saving A, B, then A again leaves [B, A].
            if (row == null || new FavoriteEntry(row).getUuid().equals(uuid)) continue;
            kept.put(row);
        }
        try {
            kept.put(new JSONObject()
                    .put("sight", sight)
                    .put("time", datetime)
                    .put("status", status));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A status 0 entry is kept rather than removed, so sights taken off still appear in
        // getEntries.
        setRows(kept);
    }

    /** Every entry, in the order they were last saved. */
    public synchronized List<FavoriteEntry> getEntries() {
        List<FavoriteEntry> entries = new ArrayList<>();
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) entries.add(new FavoriteEntry(row));
        }
        return entries;
    }

    /** The entry's sight with its "status" and "time", as the map's lists show a sight. */
    public JSONObject toJson(FavoriteEntry entry) {
        try {
            // Copied through its text, so adding status and time leaves the entry's own sight
            // unchanged; any failure gives an empty object.
            JSONObject json = new JSONObject(entry.getSight().toString());
            json.put("status", entry.getStatus());
            json.put("time", entry.getTime());
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
