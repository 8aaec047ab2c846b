/*
 * Wraps one tea_list row, or none, and routes every text getter through get. With no row, text
 * getters give null; with a row that lacks a field, they give "". getTypeCode and getPosId read
 * the same "posid" field.
 */
package model;

import org.json.JSONObject;

/**
 * One teacher of the school (a row of tea_list): id "teaid", name "teaname", id number "idno" and
 * position code "posid". A TeacherInfo made without a row stands for no teacher chosen yet: its
 * name, id number and position read as null and its id as 0.
 */
public class TeacherInfo {
    private final JSONObject data;

    public TeacherInfo() {
        this.data = null;
    }

    public TeacherInfo(JSONObject data) {
        this.data = data;
    }

    private String get(String key) {
        // The null check tells "no teacher chosen" (null) apart from a teacher row that lacks the
        // field ("").
        return data == null ? null : data.optString(key);
    }

    public int getId() {
        // Without a row the id is 0, the same value optInt gives for a row lacking "teaid".
        return data == null ? 0 : data.optInt("teaid");
    }

    public String getName() {
        return get("teaname");
    }

    public String getIdNo() {
        return get("idno");
    }

    /** The code of the teacher's position (type), whose name SchoolCache.getTypeName gives. */
    public String getTypeCode() {
        return get("posid");
    }

    public String getPosId() {
        return get("posid");
    }
}
