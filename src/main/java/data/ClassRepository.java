package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import model.ClassInfo;

/**
 * The school's classes (class_list of app_info_reflash).
 */
public class ClassRepository extends JsonListStore {
    private static ClassRepository instance;

    private ClassRepository(Context context) {
        super(context, "ClassRepository");
    }

    public static synchronized ClassRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ClassRepository(context);
        }
        return instance;
    }

    public void saveAll(JSONArray classes) {
        addRows(classes);
    }

    public void clear() {
        removeRows();
    }

    /**
     * The class whose school number followed by its class id (no separator) is the given key, or
     * null when none is kept.
     */
    public ClassInfo findClass(String key) {
        JSONObject row = findRowByPair("schno", "classid", key);
        return row == null ? null : new ClassInfo(row);
    }
}
