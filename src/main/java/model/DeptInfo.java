/*
 * Reads a department's id and name straight from the wrapped dept_list row, one optString call per
 * getter.
 */
package model;

import org.json.JSONObject;

/**
 * One department (處室) of the school (a row of dept_list): id "dept_id" and name "dept_name".
 * Absent fields read as "".
 */
public class DeptInfo {
    private final JSONObject data;

    public DeptInfo(JSONObject data) {
        this.data = data;
    }

    public String getId() {
        return data.optString("dept_id");
    }

    public String getName() {
        return data.optString("dept_name");
    }
}
