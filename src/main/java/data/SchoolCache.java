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

    public static synchronized SchoolCache getInstance(Context context) {
        if (instance == null) {
            instance = new SchoolCache(context);
        }
        return instance;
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
}
