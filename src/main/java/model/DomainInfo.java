package model;

import org.json.JSONObject;

/**
 * One role of the signed-in account, as the server's role list gives it (ca_index, schno, posid,
 * stdid, domain ...). Absent fields read as "".
 */
public class DomainInfo {
    private final JSONObject data;

    public DomainInfo(JSONObject data) {
        this.data = data;
    }

    public JSONObject toJson() {
        return data;
    }

    private String get(String key) {
        return data.optString(key);
    }

    /** The host of the school server this role belongs to. */
    public String getDomain() {
        return get("domain");
    }

    public String getSchno() {
        return get("schno");
    }

    public String getPosid() {
        return get("posid");
    }

    /** A parent role's child. */
    public String getStdid() {
        return get("stdid");
    }

    public String getProClassid() {
        return get("pro_classid");
    }
}
