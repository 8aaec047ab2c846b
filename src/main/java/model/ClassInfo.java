/*
 * Wraps one class_list row and reads its fields with optString. Several getters are aliases of one
 * another, and the class key is built by joining the grade with the class number.
 */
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

    /** The grade (年級) of the class: "3" of class "305". */
    public String getYear() {
        return data.optString("year");
    }

    public String getClassId() {
        return data.optString("classid");
    }

    /** The class key: the grade followed by the class number within it ("classno"), "305". */
    public String getClassCode() {
        // Example: year "3" and classno "05" give "305". A row missing one of the fields gives
        // only the other part, and a row missing both gives "".
        return getYear() + data.optString("classno");
    }

    /**
     * Reads the same field as getClassName.
     */
    public String getName() {
        return data.optString("classname");
    }

    /** The class key, "305" (as getClassCode). */
    public String getClsNo() {
        return getClassCode();
    }

    /**
     * Gives the same key as getClassCode.
     */
    public String getCode() {
        return getClassCode();
    }

    /** The class number as the school writes it, "305" (as getClassCode). */
    public String getClassNo() {
        return getClassCode();
    }

    /** The key a class tile is coloured by: its grade, so one grade shares a colour. */
    public String getColorKey() {
        return getYear();
    }

    @Override
    public String toString() {
        // Gives the whole row as JSON text, not a display name.
        return data.toString();
    }
}
