/*
 * Keeps one JSON string per program in its own preferences file, keyed by the program's English
 * name, and answers permission lookups by parsing that string back into a ProgramItem. Saving
 * under an existing key replaces the earlier program, so each name maps to at most one item. Most
 * public lookups are other names for getProgram or getString. The module name set by setModule
 * lives only in the shared instance's memory, so it is "" again after a restart and is left as it
 * was by clear.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SchoolApp;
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

    /**
     * Uses the application object as the Context and fills the same instance as the other
     * getInstance.
     */
    public static synchronized PreferenceHelper getInstance() {
        return getInstance(SchoolApp.getInstance());
    }

    /** Keeps the item; an item saved earlier under the same name is replaced. */
    public void insert(ProgramItem item) {
        JSONObject json = item.toJson();
        // The key comes from the item's own JSON, so a program is found later only under the
        // prog_name_en its toJson writes.
        prefs.edit().putString(json.optString("prog_name_en"), json.toString()).apply();
    }

    /** The program saved under this English name, or null when there is none. */
    public ProgramItem getProgram(String progNameEn) {
        String json = prefs.getString(progNameEn, null);
        // A name never saved gives null here, and getString turns that into "".
        if (json == null) return null;
        try {
            return new ProgramItem(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            // A stored string that no longer parses is treated as absent.
            return null;
        }
    }

    /** The permission ("auth") granted for this program, or "" when it is not kept. */
    public String getString(String progNameEn) {
        ProgramItem item = getProgram(progNameEn);
        return item == null ? "" : item.getPermission();
    }

    /** The permission the signed-in role holds for this program (as getString). */
    public String getPrivilege(String progNameEn) {
        return getString(progNameEn);
    }

    public String getProgramAuth(String progNameEn) {
        return getString(progNameEn);
    }

    public ProgramItem find(String progNameEn) {
        return getProgram(progNameEn);
    }

    public static PreferenceHelper get(Context context) {
        return getInstance(context);
    }

    public static PreferenceHelper from(Context context) {
        return getInstance(context);
    }

    /** The permission code the role holds for this program, "4" for management (as getString). */
    public String getProgCode(String progNameEn) {
        return getString(progNameEn);
    }

    public ProgramItem findProgram(String progNameEn) {
        return getProgram(progNameEn);
    }

    /** A module's program: modules are kept under their program's English name. */
    public ProgramItem getModule(String module) {
        // The module name is used directly as the key, so it must equal the program's English name
        // to be found.
        return getProgram(module);
    }

    /**
     * The kept programs of a module, named as messages name it (the program's English name):
     * none or one, since each program is kept under that name.
     */
    public java.util.List<ProgramItem> findByModule(String module) {
        java.util.List<ProgramItem> items = new java.util.ArrayList<>();
        ProgramItem item = getProgram(module);
        if (item != null) items.add(item);
        return items;
    }

    /** The program (English name) a module screen works in, set when it starts (setModule). */
    private String module = "";

    /** Names the program the following role checks are about (SessionManager.isSchoolUser). */
    public void setModule(String progNameEn) {
        module = progNameEn;
    }

    /** The program set by setModule; "" before any was set. */
    public String getModule() {
        return module;
    }

    /**
     * Keeps one row of the server's permission list (app_program_auth "progs"). The row names its
     * program by prog_name_en, or else by its directory prog_dir, which is the same English name.
     */
    public void insertFromJson(JSONObject row) {
        try {
            JSONObject json = new JSONObject(row.toString());
            // The copy leaves the caller's row unchanged; a prog_name_en already present wins over
            // prog_dir.
            if (!json.has("prog_name_en")) json.put("prog_name_en", json.optString("prog_dir"));
            insert(new ProgramItem(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Sets the permission of a kept program; a program that is not kept stays absent. */
    public void updateAuth(String progNameEn, String auth) {
        ProgramItem item = getProgram(progNameEn);
        if (item == null) return;
        try {
            // Re-inserting replaces the kept string under the name from toJson and keeps every
            // other field of the program.
            insert(new ProgramItem(item.toJson().put("auth", auth)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void delete(String progNameEn) {
        prefs.edit().remove(progNameEn).apply();
    }

    public void clear() {
        // Removes every program; the module name is not touched.
        prefs.edit().clear().apply();
    }

    /**
     * The permissions of the kept programs, [{prog_name_en, auth}], as a device registration sends
     * them. The table is cleared at each program load, so it only holds the programs of this
     * user (idno) at this school (schno).
     */
    public org.json.JSONArray getAuths(String idno, String schno) {
        org.json.JSONArray auths = new org.json.JSONArray();
        // Every key of the file is visited and parsed, and keys whose value does not parse are
        // skipped; the key itself is sent as prog_name_en.
        for (String key : prefs.getAll().keySet()) {
            ProgramItem item = getProgram(key);
            if (item == null) continue;
            try {
                auths.put(new JSONObject().put("prog_name_en", key).put("auth", item.getPermission()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return auths;
    }
}
