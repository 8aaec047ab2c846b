package data;

import android.content.Context;

import org.json.JSONArray;

/**
 * The school years and semesters (seyear_list of app_info_reflash).
 */
public class ProgramCache extends JsonListStore {
    private static ProgramCache instance;

    private ProgramCache(Context context) {
        super(context, "ProgramCache");
    }

    public static synchronized ProgramCache getInstance(Context context) {
        if (instance == null) {
            instance = new ProgramCache(context);
        }
        return instance;
    }

    public void saveAll(JSONArray semesters) {
        addRows(semesters);
    }

    public void clear() {
        removeRows();
    }
}
