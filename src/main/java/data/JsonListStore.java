/*
 * Holds one list of JSON rows in memory, loaded once from its preferences file when the store is
 * built, and writes the whole list back as a string after every change. Subclasses add rows with
 * addRows, replace them by copying with rows, editing and calling setRows, and read them with
 * allRows and the find methods. Every method is synchronized on the store, so reads and writes of
 * the in-memory array do not interleave. Each subclass passes its own file name, so their rows
 * never mix.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of one list the server sends (app_info_reflash and the like), kept as JSON in a
 * SharedPreferences file of their own so that they survive a restart. The caches and repositories
 * of this package read their answers from these rows.
 */
abstract class JsonListStore {
    private static final String KEY_ROWS = "rows";

    private final SharedPreferences prefs;
    private JSONArray rows;

    JsonListStore(Context context, String name) {
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        try {
            // A stored value that is not a JSON array starts the store empty rather than failing.
            rows = new JSONArray(prefs.getString(KEY_ROWS, "[]"));
        } catch (JSONException e) {
            rows = new JSONArray();
        }
    }

    /** Adds the given rows after the ones already kept. */
    synchronized void addRows(JSONArray list) {
        for (int i = 0; i < list.length(); i++) {
            // Elements are added as they are, objects or not; allRows and the finders skip the
            // non-objects later.
            rows.put(list.opt(i));
        }
        // apply updates the preferences at once and writes the file in the background.
        prefs.edit().putString(KEY_ROWS, rows.toString()).apply();
    }

    /** Adds the given rows, each one carrying the school number it was sent for. */
    synchronized void addRows(JSONArray list, String schno) {
        JSONArray tagged = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            if (row == null) continue;
            try {
                // A copy, so the caller's list is left as it was sent.
                JSONObject copy = new JSONObject(row.toString());
                copy.put("schno", schno);
                tagged.put(copy);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addRows(tagged);
    }

    /** A copy of the kept rows, for the caller to change and keep again with setRows. */
    synchronized JSONArray rows() {
        try {
            // Copied through its text, so edits to the result leave the kept rows unchanged until
            // setRows.
            return new JSONArray(rows.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Keeps the given rows in place of the ones kept before. */
    synchronized void setRows(JSONArray list) {
        // The given array itself becomes the kept list.
        rows = list;
        prefs.edit().putString(KEY_ROWS, rows.toString()).apply();
    }

    synchronized void removeRows() {
        rows = new JSONArray();
        // Removing the key makes a later load read "[]".
        prefs.edit().remove(KEY_ROWS).apply();
    }

    /** Every kept row, in the order kept. */
    synchronized java.util.List<JSONObject> allRows() {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) list.add(row);
        }
        return list;
    }

    /** Every row whose values of the two keys, written one after the other, give value. */
    synchronized java.util.List<JSONObject> findRowsByPair(String firstKey, String secondKey, String value) {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (JSONObject row : allRows()) {
            if (value != null && value.equals(row.optString(firstKey) + row.optString(secondKey))) {
                list.add(row);
            }
        }
        return list;
    }

    /** The first row whose key has the given value as a string, or null. */
    synchronized JSONObject findRow(String key, String value) {
        if (value == null) return null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // has(key) means a row lacking the key never matches, even when value is "".
            if (row != null && row.has(key) && value.equals(row.optString(key))) {
                return row;
            }
        }
        return null;
    }

    /** The first row whose values of the two keys, written one after the other, give value. */
    synchronized JSONObject findRowByPair(String firstKey, String secondKey, String value) {
        if (value == null) return null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Missing keys count as "", so a row whose firstKey is "305" and which has no
            // secondKey still matches "305".
            if (row != null && value.equals(row.optString(firstKey) + row.optString(secondKey))) {
                return row;
            }
        }
        return null;
    }
}
