/*
 * Reads a JSON user record into static string fields and exposes some of them through instance
 * getters. Every field is static, so constructing a profile replaces the values seen by all
 * earlier instances and by direct static access.
 */
package app.user;

import org.json.JSONObject;

public class UserProfile {

    public static String name = "";
    /**
     * This starting value lasts only until a UserProfile is constructed, because the constructor
     * always assigns the field.
     */
    public static String mobile = "0900000000";
    public static String mail = "";
    public static String companyUuid = "";
    public static String customerNumber = "";
    public static String companyName = "";
    public static String uuid = "";
    public static String authenticationKey1 = "";
    public static String authenticationKey2 = "";
    public static String authenticationKey3 = "";
    public static String authenticationKey4 = "";

    // Values are stored in static fields shared by all instances
    public UserProfile (JSONObject object){
        name = object.optString("name");
        mobile = object.optString("mobile");
        mail = object.optString("mail");
        companyUuid = object.optString("prty_company_uuid");
        customerNumber = object.optString("cno");
        companyName = object.optString("company_text");
        uuid = object.optString("uuid");
        authenticationKey1 = object.optString("auth1");
        authenticationKey2 = object.optString("auth2");
        authenticationKey3 = object.optString("auth3");
        authenticationKey4 = object.optString("auth4");
    }

    /**
     * Reads the shared field, so it returns the most recently constructed profile's value, not
     * necessarily this instance's JSON.
     */
    public String getAuthenticationKey1() {
        return authenticationKey1;
    }

    public String getAuthenticationKey2() {
        return authenticationKey2;
    }

    public String getAuthenticationKey4() {
        return authenticationKey4;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyUuid() {
        return companyUuid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
