package model;

import org.json.JSONObject;

/**
 * The signed-in user: the server's user record (oauth_userinfo) with the tokens and settings the
 * login saved beside it. Absent fields read as "".
 */
public class UserInfo {
    private final JSONObject data;

    public UserInfo(JSONObject data) {
        this.data = data;
    }

    public JSONObject toJson() {
        return data;
    }

    private String get(String key) {
        return data.optString(key);
    }

    public String getAccessToken() {
        return get("access_token");
    }

    public String getPreauthToken() {
        return get("preauth_token");
    }

    /**
     * The role of the signed-in account as the server names it: tea, std, par or sch. A token is
     * valid for this identity alone.
     */
    public String getIdentity() {
        return get("identity");
    }

    public String getRole() {
        return get("identity");
    }

    public String getLoginType() {
        return get("identity");
    }

    public String getUserType() {
        return get("identity");
    }

    /** The user's number: a teacher's or student's id number in the school. */
    public String getUserNo() {
        return get("user_no");
    }

    /** A parent's link: the id of the child the parent account belongs to. */
    public String getParentId() {
        return get("parent_id");
    }

    public String getAccount() {
        return get("account");
    }

    public String getName() {
        return get("name");
    }

    public String getIdno() {
        return get("idno");
    }

    public String getSchno() {
        return get("schno");
    }

    public String getSchoolNo() {
        return get("schno");
    }

    public String getSchoolCode() {
        return get("schno");
    }

    public String getSchoolType() {
        return get("school_type");
    }

    public String getSchoolyeartype() {
        return get("schoolyeartype");
    }

    public String getSchoolyearno() {
        return get("schoolyearno");
    }

    public String getSchoolyearaccess() {
        return get("schoolyearaccess");
    }

    public String getPosid() {
        return get("posid");
    }

    public String getPosname() {
        return get("posname");
    }
}
