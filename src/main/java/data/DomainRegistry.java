/*
 * Stores the account's role list as one JSON string in its own preferences file and rebuilds
 * DomainInfo objects from that string on every read. saveAll overwrites the whole string, and the
 * finders filter the full list in memory. Both getInstance methods fill the same instance:
 * whichever runs first supplies the Context, and the no-argument form uses the application object.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.SchoolApp;
import model.DomainInfo;

/**
 * The roles (domains) of the signed-in account, kept in SharedPreferences so they outlive a
 * restart. Each save replaces the whole list.
 */
public class DomainRegistry {
    private static final String PREFS = "domain_registry";
    private static final String KEY_DOMAINS = "domains";
    private static DomainRegistry instance;

    private final SharedPreferences prefs;

    private DomainRegistry(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized DomainRegistry getInstance() {
        if (instance == null) {
            instance = new DomainRegistry(SchoolApp.getInstance());
        }
        return instance;
    }

    public static synchronized DomainRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new DomainRegistry(context);
        }
        return instance;
    }

    /**
     * Stores the server's role list; every role also keeps the account's name and idno.
     */
    public void saveAll(JSONArray roles, String name, String idno) throws JSONException {
        JSONArray stored = new JSONArray();
        for (int i = 0; i < roles.length(); i++) {
            // Each role is copied through its text, so adding name and idno leaves the caller's
            // array unchanged; a non-object entry throws JSONException before anything is written,
            // keeping the earlier list.
            JSONObject role = new JSONObject(roles.getJSONObject(i).toString());
            role.put("name", name);
            role.put("idno", idno);
            stored.put(role);
        }
        prefs.edit().putString(KEY_DOMAINS, stored.toString()).apply();
    }

    public List<DomainInfo> getDomains() {
        List<DomainInfo> domains = new ArrayList<>();
        try {
            // The "[]" default gives an empty list before any save; a stored string that fails to
            // parse also gives an empty list, and one that fails part-way keeps the roles read
            // before the failure.
            JSONArray stored = new JSONArray(prefs.getString(KEY_DOMAINS, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                domains.add(new DomainInfo(stored.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return domains;
    }

    public List<DomainInfo> getAll() {
        return getDomains();
    }

    /** The saved roles with this ca_index. */
    public List<DomainInfo> findByCaIndex(String caIndex) {
        List<DomainInfo> found = new ArrayList<>();
        for (DomainInfo domain : getDomains()) {
            if (domain.getCaIndex().equals(caIndex)) {
                found.add(domain);
            }
        }
        return found;
    }

    /** The saved roles at the school with this number (schno). */
    public List<DomainInfo> findBySchoolId(String schno) {
        List<DomainInfo> found = new ArrayList<>();
        for (DomainInfo domain : getDomains()) {
            if (domain.getSchno().equals(schno)) {
                found.add(domain);
            }
        }
        return found;
    }
}
