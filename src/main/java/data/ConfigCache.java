package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import model.AccountInfo;

/**
 * The school's staff (tea_list of app_info_reflash), one row per teacher with at least "teaid"
 * and "teaname"; each row also keeps the school number it was saved for.
 */
public class ConfigCache extends JsonListStore {
    private static ConfigCache instance;

    private ConfigCache(Context context) {
        super(context, "ConfigCache");
    }

    public static synchronized ConfigCache getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigCache(context);
        }
        return instance;
    }

    public void saveAll(JSONArray teachers, String schno) {
        addRows(teachers, schno);
    }

    public void clear() {
        removeRows();
    }

    /** The account of the teacher with this id, or null when none is kept. */
    public AccountInfo getById(String id) {
        JSONObject row = findRow("teaid", id);
        return row == null ? null : new AccountInfo(row);
    }
}
