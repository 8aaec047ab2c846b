package model;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

    /** The user's id in the school's user table. */
    public String getUserId() {
        return get("userid");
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

    public String getPosId() {
        return get("posid");
    }

    public String getPosName() {
        return get("posname");
    }

    public String getRoleId() {
        return get("identity");
    }

    public String getRoleType() {
        return get("identity");
    }

    public String getType() {
        return get("identity");
    }

    /** The index of the current role in the account's role list. */
    public String getCaIndex() {
        return get("ca_index");
    }

    public String getSchNo() {
        return get("schno");
    }

    public String getSchName() {
        return get("schname");
    }

    public String getSchoolName() {
        return get("schname");
    }

    /** The homepage title of a school role or a parent: the school's name. */
    public String getTitle() {
        return get("schname");
    }

    public String getSchType() {
        return get("school_type");
    }

    /** The class number (a student's or a parent's child's class, "305"). */
    public String getClsNo() {
        return get("clsno");
    }

    public String getSeYear() {
        return get("seyear");
    }

    public String getSeSem() {
        return get("sesem");
    }

    /** The student of the role: a student's own id, or the child a parent role is for. */
    public String getStdId() {
        return get("stdid");
    }

    public String getChildStdId() {
        return get("stdid");
    }

    public String getSelectedStudentId() {
        return get("stdid");
    }

    public String getStudentId() {
        return get("stdid");
    }

    /** The county the school belongs to, spelt "country" as in the server's school records. */
    public String getCounty() {
        return get("country");
    }

    public String getCountyId() {
        return get("country_id");
    }

    public String getCountryId() {
        return get("country_id");
    }

    /** The server the user signed in at: every API call of the session goes there. */
    public String getTargetUrlBase() {
        return get("target_url_base");
    }

    public String getTargetUrl() {
        return get("target_url_base");
    }

    /** The preauth token (the callers keep it as the "language"). */
    public String getLanguage() {
        return get("preauth_token");
    }

    /** The MD5 of the id number, in lower-case hex, as device and error reports send it. */
    public String getIdnoMd5() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(getIdno().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
