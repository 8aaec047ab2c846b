package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import model.ProgramItem;

/**
 * The programs the signed-in role may open, with the permission the server granted for each,
 * kept in SharedPreferences under the program's English name (prog_name_en).
 */
public class PreferenceHelper {
    private static PreferenceHelper instance;

    private final SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("PreferenceHelper", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    /** Keeps the item; an item saved earlier under the same name is replaced. */
    public void insert(ProgramItem item) {
        JSONObject json = item.toJson();
        prefs.edit().putString(json.optString("prog_name_en"), json.toString()).apply();
    }

    /** The program saved under this English name, or null when there is none. */
    public ProgramItem getProgram(String progNameEn) {
        String json = prefs.getString(progNameEn, null);
        if (json == null) return null;
        try {
            return new ProgramItem(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
