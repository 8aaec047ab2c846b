/*
 * Wraps a program's JSON, either as the server sent it or built field by field by the second
 * constructor, and reads its name and permission back with optString. toJson hands back the
 * wrapped object itself, so an entry built here can be stored as it is.
 */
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

    /**
     * An entry the app makes itself: id (null: none), idno and schno of its owner, its directory
     * prog_dir, the permission auth, its name, English name and program id, and whether the
     * homepage keeps it for every role (the message hub).
     */
    public ProgramItem(Long id, String idno, String schno, String progDir, String auth, String progName,
                       String progNameEn, String progId, boolean required) {
        // The fields go into a fresh object. A null id leaves "id" out, and with org.json a null
        // passed for any other text field removes that key rather than storing null.
        this(new JSONObject());
        try {
            if (id != null) data.put("id", id);
            data.put("idno", idno);
            data.put("schno", schno);
            data.put("prog_dir", progDir);
            data.put("auth", auth);
            data.put("prog_name", progName);
            data.put("prog_name_en", progNameEn);
            data.put("progid", progId);
            // required is stored as a JSON boolean, not as text.
            data.put("required", required);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAuth() {
        return data.optString("auth");
    }

    public JSONObject toJson() {
        return data;
    }

    public String getName() {
        return data.optString("prog_name");
    }

    /**
     * Reads the same field as getAuth.
     */
    public String getPermission() {
        return data.optString("auth");
    }
}
