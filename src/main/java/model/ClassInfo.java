package model;

import org.json.JSONObject;

/**
 * One class of the school (a row of class_list). Absent fields read as "".
 */
public class ClassInfo {
    private final JSONObject data;

    public ClassInfo(JSONObject data) {
        this.data = data;
    }

    public String getClassName() {
        return data.optString("classname");
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
