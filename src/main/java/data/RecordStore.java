/*
 * Keeps the navigation log as rows of a JSON-backed store named "RecordStore" and hands the rows
 * out as RecordEntry values. add reads the whole row array, appends one row and writes the array
 * back. For that reason add, getRecords and clearAll are synchronized on the single shared
 * instance, so one read-modify-write cannot interleave with another.
 */
package data;

import android.content.Context;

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
public class RecordStore extends JsonListStore {
    private static RecordStore instance;

    private RecordStore(Context context) {
        super(context, "RecordStore");
    }

    /**
     * The first caller's Context builds the only instance, and later calls ignore their own
     * Context.
     */
    public static synchronized RecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new RecordStore(context);
        }
        return instance;
    }

    /** Logs a navigation to the sight at the given time. */
    public synchronized void add(JSONObject sight, String time) {
        JSONArray rows = rows();
        try {
            rows.put(new JSONObject().put("sight", sight).put("time", time));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setRows(rows);
    }

    /** Every navigation, the latest first, so that the records of one day come together. */
    public synchronized List<RecordEntry> getRecords() {
        List<RecordEntry> records = new ArrayList<>();
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Entries of the array that are not JSON objects are skipped.
            if (row != null) records.add(new RecordEntry(row));
        }
        // Times are fixed-width digit strings, so comparing the strings orders them in time.
        // Putting r2 before r1 makes the latest come first, and the stable sort keeps rows with
        // the same time in stored order.
        records.sort((r1, r2) -> r2.getTime().compareTo(r1.getTime()));
        return records;
    }

    /** The record's sight with its "time", as the navigation list shows it. */
    public JSONObject toJson(RecordEntry record) {
        try {
            // The sight is copied by parsing its text again, so putting "time" below leaves the
            // record's own sight untouched. A "time" key already in the sight is overwritten.
            JSONObject json = new JSONObject(record.getSight().toString());
            json.put("time", record.getTime());
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            // When parsing or putting fails, the caller gets an empty object rather than null.
            return new JSONObject();
        }
    }

    public synchronized void clearAll() {
        removeRows();
    }
}
