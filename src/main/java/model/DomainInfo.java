/*
 * Wraps one role object from the server's role list and exposes its fields through getters that
 * all go through get, so every value is read as text. Several getters are aliases of one key, such
 * as getSchno and getSchNo, getPosid and getPosId, and getStdid and getStdId. toJson hands back
 * the wrapped object itself, so changes made to it show in every later getter.
 */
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

    /**
     * optString turns non-string values into their text, so a numeric schno 123 reads as "123",
     * and a missing key reads as "".
     */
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

    public String getCaIndex() {
        return get("ca_index");
    }

    /**
     * Reads the same key as getPosid.
     */
    public String getPosId() {
        return get("posid");
    }

    public String getPosName() {
        return get("posname");
    }

    /** The account holder's name, saved with every role. */
    public String getName() {
        return get("name");
    }

    /**
     * Reads the same key as getSchno.
     */
    public String getSchNo() {
        return get("schno");
    }

    public String getSchName() {
        return get("schname");
    }

    public String getSeYear() {
        return get("seyear");
    }

    public String getSeSem() {
        return get("sesem");
    }

    public String getSchoolType() {
        return get("schooltype");
    }

    /** sch, par, std, sol, crd ... */
    public String getRole() {
        return get("role");
    }

    public String getStdName() {
        return get("stdname");
    }

    /**
     * Reads the same key as getStdid.
     */
    public String getStdId() {
        return get("stdid");
    }

    public String getStdClsName() {
        return get("stdclsname");
    }

    public String getStdSeatNo() {
        return get("stdseatno");
    }

    public String getDomainPrefix() {
        return get("domain_prefix");
    }

    public String getPic() {
        return get("pic");
    }

    public String getProClassName() {
        return get("pro_classname");
    }

    public String getUserId() {
        return get("userid");
    }
}
