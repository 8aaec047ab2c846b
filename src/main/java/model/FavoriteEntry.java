/*
 * Wraps one favourites-log row and reads its sight, time and status from it.
 */
package model;

import org.json.JSONObject;

/**
 * One entry of a tourist's favourites log (data.AppLogger): the sight, when it was last saved
 * ("yyyyMMddHHmmss") and its status, 1 a favourite, 0 taken off.
 */
public class FavoriteEntry {
    private final JSONObject data;

    public FavoriteEntry(JSONObject data) {
        this.data = data;
    }

    /** The sight as the map's search returned it. */
    public JSONObject getSight() {
        // A row without a sight object gets a fresh empty one, so getUuid reads "" instead of
        // failing. Changes made to that fallback object are not kept in the row.
        JSONObject sight = data.optJSONObject("sight");
        return sight != null ? sight : new JSONObject();
    }

    public String getUuid() {
        return getSight().optString("uuid");
    }

    public String getTime() {
        return data.optString("time");
    }

    public int getStatus() {
        // A missing status reads as 0, the same value as taken off.
        return data.optInt("status");
    }

    public JSONObject toJson() {
        return data;
    }
}
