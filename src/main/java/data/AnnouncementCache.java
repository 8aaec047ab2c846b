/*
 * Keeps a school's department rows in the shared JSON row store and answers name and list lookups
 * from the copy held in memory. saveAll appends rows, each tagged with the school number, and
 * clear drops them all at once.
 */
package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school's departments (dept_list of app_info_reflash), one row per department with
 * "dept_id" and "dept_name"; each row also keeps the school number it was saved for.
 */
public class AnnouncementCache extends JsonListStore {
    private static AnnouncementCache instance;

    private AnnouncementCache(Context context) {
        super(context, "AnnouncementCache");
    }

    public static synchronized AnnouncementCache getInstance(Context context) {
        if (instance == null) {
            instance = new AnnouncementCache(context);
        }
        return instance;
    }

    /**
     * Appends to the rows already kept, so saving the same list twice keeps each department twice,
     * and a name lookup then finds the earlier copy.
     */
    public void saveAll(JSONArray depts, String schno) {
        addRows(depts, schno);
    }

    public void clear() {
        removeRows();
    }

    /** The name of the department with this id; "" when the id is not kept. */
    public String getDeptName(String deptId) {
        JSONObject row = findRow("dept_id", deptId);
        return row == null ? "" : row.optString("dept_name");
    }

    /** Every kept department, in the order kept. */
    public java.util.List<model.DeptInfo> getDeptList() {
        java.util.List<model.DeptInfo> depts = new java.util.ArrayList<>();
        for (JSONObject row : allRows()) {
            depts.add(new model.DeptInfo(row));
        }
        return depts;
    }

    /** A unit is a department: the same name as getDeptName. */
    public String getUnitName(String deptId) {
        return getDeptName(deptId);
    }
}
