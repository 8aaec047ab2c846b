/*
 * Wraps one education-map category row and reads its number and name with optString, one field per
 * getter.
 */
package model;

import org.json.JSONObject;

/**
 * A category of the education map (a sub category of getPortalLib's lib_list): its number "no"
 * and name "name". Absent fields read as "".
 */
public class PortalLib {
    private final JSONObject data;

    public PortalLib(JSONObject data) {
        this.data = data;
    }

    public String getNo() {
        return data.optString("no");
    }

    public String getName() {
        return data.optString("name");
    }
}
