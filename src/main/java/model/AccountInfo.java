/*
 * Wraps a teacher record from the server and reads its "teaname" field as the name.
 */
package model;

import org.json.JSONObject;

/**
 * One staff account: the server's teacher record. Absent fields read as "".
 */
public class AccountInfo {
    private final JSONObject data;

    public AccountInfo(JSONObject data) {
        this.data = data;
    }

    public String getName() {
        return data.optString("teaname");
    }
}
