package model;

import org.json.JSONObject;

/**
 * One student: the server's student record. Absent fields read as "" or 0.
 */
public class StudentInfo {
    private final JSONObject data;

    public StudentInfo(JSONObject data) {
        this.data = data;
    }

    public int getStdId() {
        return data.optInt("stdid");
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
