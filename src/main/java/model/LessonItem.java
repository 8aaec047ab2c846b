/*
 * Wraps one catalogue course row; only its name is read, with optString, so a row without "name"
 * gives "".
 */
package model;

import org.json.JSONObject;

/**
 * A course of the study-course catalogue (研習課程): its year "seyear", semester "sesem", id
 * "courseid" and name "name". Absent fields read as "".
 */
public class LessonItem {
    private final JSONObject data;

    public LessonItem(JSONObject data) {
        this.data = data;
    }

    public String getName() {
        return data.optString("name");
    }
}
