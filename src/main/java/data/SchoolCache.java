/*
 * Keeps the school's position rows in a JSON-backed store named "SchoolCache" and answers lookups
 * by position code. Each single lookup asks the store for the row under "posid" and reads one
 * field of it, giving "" when no row is found. getTypeList wraps every row as a DeptType, and
 * getUnitNames joins the names for a comma-separated list of codes.
 */
package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school's positions (pos_list of app_info_reflash), one row per position with its code
 * "posid", its name "posname" and the department it belongs to, "dept_id".
 */
public class SchoolCache extends JsonListStore {
    private static SchoolCache instance;

    private SchoolCache(Context context) {
        super(context, "SchoolCache");
    }

    /**
     * The first caller's Context builds the only instance, and later calls ignore their own
     * Context.
     */
    public static synchronized SchoolCache getInstance(Context context) {
        if (instance == null) {
            instance = new SchoolCache(context);
        }
        return instance;
    }

    /**
     * Returns the same shared instance that getInstance returns.
     */
    public static SchoolCache get(Context context) {
        return getInstance(context);
    }

    public void saveAll(JSONArray positions) {
        addRows(positions);
    }

    public void clear() {
        removeRows();
    }

    /** The department id of the position with this code; "" when the code is not kept. */
    public String getSchoolId(String code) {
        JSONObject row = findRow("posid", code);
        return row == null ? "" : row.optString("dept_id");
    }

    /** Every kept position, in the order kept. */
    public java.util.List<model.DeptType> getTypeList() {
        java.util.List<model.DeptType> types = new java.util.ArrayList<>();
        for (JSONObject row : allRows()) {
            types.add(new model.DeptType(row));
        }
        return types;
    }

    /** The name of the position with this code; "" when the code is not kept. */
    public String getTypeName(String code) {
        JSONObject row = findRow("posid", code);
        return row == null ? "" : row.optString("posname");
    }

    /** The department of the position with this code, as getSchoolId. */
    public String lookup(String code) {
        return getSchoolId(code);
    }

    /**
     * The names of the positions a comma-separated list of codes names ("1,3"), joined with "、";
     * codes that are not kept are left out.
     */
    public String getUnitNames(String codes) {
        StringBuilder names = new StringBuilder();
        // Each code is trimmed before the lookup, so "1, 3" finds the same rows as "1,3".
        for (String code : codes.split(",")) {
            JSONObject row = findRow("posid", code.trim());
            if (row == null) continue;
            // The separator goes in only before a second or later name, so codes that are not kept
            // leave no empty slot. Example: "1,9,3", where 9 is not kept and 1 and 3 are named A
            // and B, gives "A、B".
            if (names.length() > 0) names.append("、");
            names.append(row.optString("posname"));
        }
        return names.toString();
    }
}
