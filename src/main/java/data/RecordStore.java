package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.RecordEntry;

/**
 * The navigation log of the education map, kept on the device: one row per navigation started,
 * {sight, time} with the time as "yyyyMMddHHmmss".
 */
public class RecordStore {
    private static final String KEY_ROWS = "rows";
    private static RecordStore instance;

    private final SharedPreferences prefs;

    private RecordStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("RecordStore", Context.MODE_PRIVATE);
    }

    public static synchronized RecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new RecordStore(context);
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

    /** Logs a navigation to the sight at the given time. */
    public synchronized void add(JSONObject sight, String time) {
        JSONArray rows = rows();
        try {
            rows.put(new JSONObject().put("sight", sight).put("time", time));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString(KEY_ROWS, rows.toString()).apply();
    }

    /** Every navigation, the latest first, so that the records of one day come together. */
    public synchronized List<RecordEntry> getRecords() {
        List<RecordEntry> records = new ArrayList<>();
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) records.add(new RecordEntry(row));
        }
        records.sort((r1, r2) -> r2.getTime().compareTo(r1.getTime()));
        return records;
    }

    /** The record's sight with its "time", as the navigation list shows it. */
    public JSONObject toJson(RecordEntry record) {
        try {
            JSONObject json = new JSONObject(record.getSight().toString());
            json.put("time", record.getTime());
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public synchronized void clearAll() {
        prefs.edit().remove(KEY_ROWS).apply();
    }
}
