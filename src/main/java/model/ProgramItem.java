package model;

import org.json.JSONObject;

/**
 * One program the signed-in role may open: the program's JSON with its English name
 * "prog_name_en", its name "prog_name" and the permission "auth" ("0" is none). Absent fields
 * read as "".
 */
public class ProgramItem {
    private final JSONObject data;

    public ProgramItem(JSONObject data) {
        this.data = data;
    }

    public JSONObject toJson() {
        return data;
    }

    public String getName() {
        return data.optString("prog_name");
    }

    public String getPermission() {
        return data.optString("auth");
    }
}
