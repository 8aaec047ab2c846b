/*
 * Wraps one tea_list row and reads the teacher's id with optInt and the name and position code
 * with optString.
 */
package model;

import org.json.JSONObject;

/**
 * A teacher found by position (a row of tea_list): the teacher's id "teaid", name "teaname" and
 * the position code "posid" the teacher was found under. Absent fields read as "" (id 0).
 */
public class TeacherPosition {
    private final JSONObject data;

    public TeacherPosition(JSONObject data) {
        this.data = data;
    }

    public int getTeaId() {
        return data.optInt("teaid");
    }

    public String getName() {
        return data.optString("teaname");
    }

    public String getPosId() {
        return data.optString("posid");
    }
}
