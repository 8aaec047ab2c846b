/*
 * Wraps the signed-in user's record and reads it through get, so every text getter gives "" for a
 * missing key. Many getters are aliases of one key: "identity", "schno", "posid", "stdid",
 * "pro_classid", "user_no", "pic" and "target_url_base". clear empties the wrapped object in
 * place, and init refills it key by key from the record that SessionManager holds, so every holder
 * of this same object sees the change. getIdnoMd5 derives a hex digest from the id number.
 */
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

    /**
     * Returns the wrapped object itself, so edits made by the caller change what every getter
     * reads.
     */
    public JSONObject toJson() {
        return data;
    }

    private String get(String key) {
        // optString turns numbers into their text, so a numeric user_no 1234 reads as "1234".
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

    /**
     * Reads the same key as getIdentity, as do getLoginType, getUserType, getRoleId, getRoleType
     * and getType.
     */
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

    /**
     * Reads the same key as getSchno, as do getSchoolNo, getSchNo, getUnitNo and getSchoolId.
     */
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

    /** The job title (職稱), the name of the user's position. */
    public String getJobTitle() {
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

    /**
     * Reads the same key as getSchName and getTitle.
     */
    public String getSchoolName() {
        return get("schname");
    }

    /** The homepage title of a school role or a parent: the school's name. */
    public String getTitle() {
        return get("schname");
    }

    /**
     * Reads the same key as getSchoolType.
     */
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

    /**
     * Reads the same key as getStdId, as do getChildStdId, getStudentId, getChildStudentId,
     * getChildId and getStdUuid.
     */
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

    /**
     * Reads the same key as getCountyId.
     */
    public String getCountryId() {
        return get("country_id");
    }

    /** The server the user signed in at: every API call of the session goes there. */
    public String getTargetUrlBase() {
        return get("target_url_base");
    }

    /**
     * Reads the same key as getTargetUrlBase.
     */
    public String getTargetUrl() {
        return get("target_url_base");
    }

    /** The preauth token (the callers keep it as the "language"). */
    public String getLanguage() {
        return get("preauth_token");
    }

    /** The user's id in the school's user table, the owner of what the user keeps (followed lessons). */
    public String getId() {
        return get("userid");
    }

    /** A teacher's number in the school (teaid): the user number. */
    public String getTeaId() {
        return get("user_no");
    }

    /** A parent role's child: the student id of the role. */
    public String getChildStudentId() {
        return get("stdid");
    }

    /**
     * The position of the role (posid). Courses name the positions they are for by it, and the
     * school's position list gives the department it belongs to (SchoolCache.lookup).
     */
    public String getUnitId() {
        return get("posid");
    }

    public String getSchdept() {
        return get("posid");
    }

    /** The class a teacher role is homeroom teacher of (pro_classid). */
    public String getGrade() {
        return get("pro_classid");
    }

    /** The class shown with the user: a teacher's homeroom class, else the (child) student's class. */
    public String getClassName() {
        String proClassName = get("pro_classname");
        // Example: a teacher with pro_classname "305" gets "305". A student, whose pro_classname
        // is missing and so reads as "", gets stdclsname instead. Only a value of "" falls through
        // to stdclsname.
        return proClassName.isEmpty() ? get("stdclsname") : proClassName;
    }

    /** A teacher role's homeroom class (pro_classid), which class-wide queries select by. */
    public String getClassId() {
        return get("pro_classid");
    }

    /**
     * Reads the same key as getClassId and getGrade, as does getClassUuid.
     */
    public String getSelectedClass() {
        return get("pro_classid");
    }

    public String getClassUuid() {
        return get("pro_classid");
    }

    /** The student of a student role: its stdid. */
    public String getStdUuid() {
        return get("stdid");
    }

    /** The unit the user belongs to: the school number, or a bureau's number (ending in 9999). */
    public String getUnitNo() {
        return get("schno");
    }

    /** Empties this copy of the record; the saved session keeps it (init reads it back). */
    public void clear() {
        // The keys are copied first because removing entries while walking the object's own key
        // iterator would change the set being iterated.
        java.util.List<String> keys = new java.util.ArrayList<>();
        java.util.Iterator<String> it = data.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        for (String key : keys) {
            // The wrapped object is emptied in place rather than replaced, since data is final and
            // other holders of it must see the change.
            data.remove(key);
        }
    }

    /** Reads the saved user record (SessionManager) into this copy again, over what it holds. */
    public void init() {
        // The saved record is fetched before clear runs, and every key of it is then copied into
        // this object.
        JSONObject saved = app.session.SessionManager.getInstance().getUserInfo().toJson();
        clear();
        java.util.Iterator<String> it = saved.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                // Each value goes in as get returns it. If a put fails, the error is printed, that
                // key is skipped and the remaining keys are still copied.
                data.put(key, saved.get(key));
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** The profile (name, school, class) read again from the saved record: see init. */
    public void loadProfile() {
        // Does exactly what init does, as does loadPermissions.
        init();
    }

    /** The role fields that decide the user's rights (identity, posid, posname) read again: see init. */
    public void loadPermissions() {
        init();
    }

    /** What a digital ID card's barcode holds: the user number. */
    public String getBarcodeValue() {
        return get("user_no");
    }

    /** The title before the name on a digital ID card: the position's name. */
    public String getDisplayTitle() {
        return get("posname");
    }

    public String getDisplayName() {
        return get("name");
    }

    /** The teacher's number (teaid), as the roll-call settings list the roll-call teachers. */
    public String getTeacherId() {
        return get("user_no");
    }

    /** A parent role's child: the student id of the role. */
    public String getChildId() {
        return get("stdid");
    }

    /** The class number of a student or of a parent's child ("305"). */
    public String getClassNo() {
        // Reads the same key as getClsNo.
        return get("clsno");
    }

    /** Whether the role is a school staff role (sch), as the contact book tells teachers apart. */
    public boolean isTeacher() {
        // A missing identity reads as "", which gives false; any other identity, such as tea or
        // par, also gives false.
        return "sch".equals(get("identity"));
    }

    /** The area code of the user's county (area_code), which picks a map's default point. */
    public String getAreaCode() {
        return get("area_code");
    }

    /** The current school year of the role (seyear). */
    public String getSchoolYear() {
        return get("seyear");
    }

    /** The current semester of the role (sesem). */
    public String getSemester() {
        return get("sesem");
    }

    /** The name of the role's position (職稱), as getPosName. */
    public String getPosition() {
        return get("posname");
    }

    /**
     * Reads the same key as getPosid, as do getPosId, getUnitId and getSchdept.
     */
    public String getPositionId() {
        return get("posid");
    }

    /**
     * Reads the same key as getName and getDisplayName.
     */
    public String getTeacherName() {
        return get("name");
    }

    /** The name of the unit (department) the role belongs to. */
    public String getUnitName() {
        return get("unitname");
    }

    /** The user's photo: a path on the school's server (getTargetUrlBase() goes before it). */
    public String getPhotoPath() {
        return get("pic");
    }

    /**
     * Reads the same key as getPhotoPath, as does getPicturePath.
     */
    public String getPicPath() {
        return get("pic");
    }

    public String getPicturePath() {
        return get("pic");
    }

    /** The county of the school, as the server spells it ("country"; see getCounty). */
    public String getCountry() {
        return get("country");
    }

    /** The school the role belongs to: its school number (schno). */
    public String getSchoolId() {
        return get("schno");
    }

    /** The account password as the server keeps it (an MD5 digest), checked before a kiosk screen closes. */
    public String getPassword() {
        return get("password");
    }

    /** The MD5 of the id number, in lower-case hex, as device and error reports send it. */
    public String getIdnoMd5() {
        try {
            // The id number is encoded as UTF-8 before hashing, and an MD5 digest is always 16
            // bytes long.
            byte[] digest = MessageDigest.getInstance("MD5").digest(getIdno().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" on a byte prints its unsigned value as two lower-case hex digits padded
                // with 0, so 16 bytes give 32 characters; for example, byte -1 gives "ff" and 10
                // gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this branch is not expected to run; the
            // exception is rethrown unchecked, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
