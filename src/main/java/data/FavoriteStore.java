package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.PortalLib;

/**
 * The map categories the user picked in the category dialog, kept on the device as shortcut
 * chips: one row per category (by "no"), {lib, time}, the latest pick first.
 */
public class FavoriteStore {
    private static final String KEY_ROWS = "rows";
    private static FavoriteStore instance;

    private final SharedPreferences prefs;

    private FavoriteStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("FavoriteStore", Context.MODE_PRIVATE);
    }

    public static synchronized FavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteStore(context);
        }
        return instance;
    }

    private JSONArray rows() {
        try {
            return new JSONArray(prefs.getString(KEY_ROWS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Keeps the category ({no, name}) as picked at the given time; a category kept already moves first. */
    public synchronized void add(JSONObject lib, String datetime) {
        String no = lib.optString("no");
        JSONArray rows = rows();
        JSONArray kept = new JSONArray();
        try {
            kept.put(new JSONObject().put("lib", lib).put("time", datetime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject keptLib = row == null ? null : row.optJSONObject("lib");
            if (keptLib == null || keptLib.optString("no").equals(no)) continue;
            kept.put(row);
        }
        prefs.edit().putString(KEY_ROWS, kept.toString()).apply();
    }

    /** The kept categories, the latest pick first. */
    public synchronized List<PortalLib> getAll() {
        List<PortalLib> libs = new ArrayList<>();
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject lib = row == null ? null : row.optJSONObject("lib");
            if (lib != null) libs.add(new PortalLib(lib));
        }
        return libs;
    }
}
