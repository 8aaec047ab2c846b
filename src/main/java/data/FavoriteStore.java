/*
 * Keeps the picked map categories as rows in the shared JSON row store, newest first. add builds a
 * new list with the picked category at its head, followed by the older rows minus any with the
 * same "no", then stores it whole. getAll reads the categories back in that order.
 */
package data;

import android.content.Context;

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
public class FavoriteStore extends JsonListStore {
    private static FavoriteStore instance;

    private FavoriteStore(Context context) {
        super(context, "FavoriteStore");
    }

    public static synchronized FavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteStore(context);
        }
        return instance;
    }

    /** Keeps the category ({no, name}) as picked at the given time; a category kept already moves first. */
    public synchronized void add(JSONObject lib, String datetime) {
        String no = lib.optString("no");
        JSONArray rows = rows();
        JSONArray kept = new JSONArray();
        try {
            // Put first so it leads the list: with [B, A] kept, picking A gives [A, B] and picking
            // C gives [C, B, A].
            kept.put(new JSONObject().put("lib", lib).put("time", datetime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject keptLib = row == null ? null : row.optJSONObject("lib");
            // Rows without a "lib" object are dropped while the list is rebuilt.
            if (keptLib == null || keptLib.optString("no").equals(no)) continue;
            kept.put(row);
        }
        setRows(kept);
    }

    /** The kept categories, the latest pick first. */
    public synchronized List<PortalLib> getAll() {
        List<PortalLib> libs = new ArrayList<>();
        JSONArray rows = rows();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject lib = row == null ? null : row.optJSONObject("lib");
            // Rows without a lib object are skipped, so the result can be shorter than the kept
            // rows.
            if (lib != null) libs.add(new PortalLib(lib));
        }
        return libs;
    }
}
