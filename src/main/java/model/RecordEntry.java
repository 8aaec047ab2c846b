/*
 * Wraps one navigation-log row as RecordStore writes it and reads its sight and time back out.
 */
package model;

import org.json.JSONObject;

/**
 * One navigation of the education map (data.RecordStore): the sight the user was guided to and
 * when ("yyyyMMddHHmmss").
 */
public class RecordEntry {
    private final JSONObject data;

    public RecordEntry(JSONObject data) {
        this.data = data;
    }

    public JSONObject getSight() {
        // A row without a sight object yields a fresh empty object, so callers never get null.
        JSONObject sight = data.optJSONObject("sight");
        return sight != null ? sight : new JSONObject();
    }

    public String getTime() {
        return data.optString("time");
    }

    public JSONObject toJson() {
        return data;
    }
}
