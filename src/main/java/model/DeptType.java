/*
 * Reads a position's code and department id straight from the wrapped pos_list row, one optString
 * call per getter; SchoolCache.getTypeList builds one of these per kept row.
 */
package model;

import org.json.JSONObject;

/**
 * One position (type) of the school (a row of pos_list): its code "posid" and the
 * department it belongs to, "dept_id". Absent fields read as "".
 */
public class DeptType {
    private final JSONObject data;

    public DeptType(JSONObject data) {
        this.data = data;
    }

    public String getCode() {
        return data.optString("posid");
    }

    public String getDeptId() {
        return data.optString("dept_id");
    }
}
