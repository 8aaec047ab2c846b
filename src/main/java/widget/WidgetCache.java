/*
 * A lazily created singleton holding the dashboard's last conditioner, group and group-name data.
 * Each setter replaces the whole value; nothing is merged.
 */
package widget;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * What the energy dashboard last loaded, kept for the screens it opens (the air-conditioner and
 * group lists): the air-conditioners' states, the groups, and each group's name by uuid.
 */
public class WidgetCache {
    private static WidgetCache instance;

    /**
     * The fields start empty, so getEmsGroups returns an empty array, not null, before any setter
     * runs.
     */
    private JSONArray conditioners = new JSONArray();
    private JSONArray emsGroups = new JSONArray();
    private Map<String, String> groupNames = new HashMap<>();

    public static synchronized WidgetCache getInstance() {
        if (instance == null) {
            instance = new WidgetCache();
        }
        return instance;
    }

    public void setConditioners(JSONArray conditioners) {
        this.conditioners = conditioners;
    }

    public JSONArray getEmsGroups() {
        return emsGroups;
    }

    public void setEmsGroups(JSONArray emsGroups) {
        this.emsGroups = emsGroups;
    }

    public void setGroupNames(Map<String, String> groupNames) {
        this.groupNames = groupNames;
    }
}
