package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Application: one process-wide holder of the server URLs, the tokens of the signed-in user,
 * the device's identity, the program list and the Volley request queues (one per host).
 */
public class SchoolApp extends Application {
    private static SchoolApp instance;

    /** The theme colour of each weekday, Sunday first. */
    public static final String[] themeColorHexes = {
            "#e86f7f", "#5399eb", "#f08c4b", "#4cb6a4", "#9b7fd1", "#3fa6d9", "#7fb24c"};

    public boolean debugFlag = true;

    private Context context;
    private final List<Activity> activities = new ArrayList<>();
    private final HashMap<String, RequestQueue> requestQueues = new HashMap<>();
    private final HashMap<String, String> moduleMap = new HashMap<>();
    private final HashMap<String, JSONObject> programRegistry = new HashMap<>();

    private String targetUrlBase = "";
    private String fixedTargetUrl = "";
    private String certUrl = "";
    private String apiUrl = "";
    private String serverUrl = "";
    private String programUrl = "";
    private String codeProcessPath = "";
    private String clientId = "";
    private String clientSecret = "";
    private String authCode = "";
    private String preauthToken = "";
    private String deviceId = "";
    private String deviceOs = "android " + Build.VERSION.RELEASE;
    private String version = "";
    private String region = "";

    public static SchoolApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = this;
    }

    /** The current Activity once one has set itself here, before that the application. */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
        context = activity;
    }

    public HashMap<String, RequestQueue> getRequestQueues() {
        return requestQueues;
    }

    /** The modules enabled for the signed-in user, by module code. */
    public HashMap<String, String> getModuleMap() {
        return moduleMap;
    }

    public HashMap<String, JSONObject> getProgramRegistry() {
        return programRegistry;
    }

    /**
     * Splits a bitmask such as a school type ("36") into the keys of its set bits, lowest first
     * (["4", "32"]). A blank or non-numeric value gives an empty list.
     */
    public List<String> splitBitmaskKeys(String bitmask) {
        List<String> keys = new ArrayList<>();
        long value;
        try {
            value = Long.parseLong(bitmask.trim());
        } catch (Exception e) {
            return keys;
        }
        for (long bit = 1; bit > 0 && bit <= value; bit <<= 1) {
            if ((value & bit) != 0) {
                keys.add(String.valueOf(bit));
            }
        }
        return keys;
    }

    public String[] getThemeColors() {
        return themeColorHexes;
    }

    /** One menu entry per weekday, Sunday first, each with its theme colour as "background". */
    public JSONArray getMenuItems() throws JSONException {
        JSONArray items = new JSONArray();
        for (String color : themeColorHexes) {
            items.put(new JSONObject().put("background", color));
        }
        return items;
    }

    /**
     * OAuth token request: base URL, fixed URL, code path, client id, client secret, code (or
     * timeout token), device id.
     */
    public String getTokenUrlFormat() {
        return "%1$soauth_auth/service/token?grant_type=authorization_code&redirect_uri=%2$s%3$s"
                + "&client_id=%4$s&client_secret=%5$s&code=%6$s&device_id=%7$s";
    }

    /**
     * Token renewal with the preauth token: base URL, fixed URL, code path, client id, client
     * secret, device id, then the preauth token, which the callers keep as the "language".
     */
    public String getReauthUrlFormat() {
        return "%1$soauth_auth/service/token?grant_type=preauth_token&redirect_uri=%2$s%3$s"
                + "&client_id=%4$s&client_secret=%5$s&device_id=%6$s&preauth_token=%7$s";
    }

    public String getReAuthUrlFormat() {
        return getReauthUrlFormat();
    }

    public String getCodeProcessPath() {
        return codeProcessPath;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getLang() {
        return preauthToken;
    }

    public String getTargetUrlBase() {
        return targetUrlBase;
    }

    public void setTargetUrlBase(String targetUrlBase) {
        this.targetUrlBase = targetUrlBase;
    }

    public String getFixedTargetUrl() {
        return fixedTargetUrl;
    }

    public void setFixedTargetUrl(String fixedTargetUrl) {
        this.fixedTargetUrl = fixedTargetUrl;
    }

    public String getCertUrl() {
        return certUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setProgramUrl(String programUrl) {
        this.programUrl = programUrl;
    }

    /** The signed-in user's access token. */
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /** The token sent with the app's API calls: the access token. */
    public String getToken() {
        return authCode;
    }

    public void setPreauthToken(String preauthToken) {
        this.preauthToken = preauthToken;
    }

    /** The preauth token that renews the access token; most callers name it the language. */
    public void setLang(String lang) {
        this.preauthToken = lang;
    }

    /** This device's id as the server registered it (ContextWrapper owns getDeviceId()). */
    public String getAppDeviceId() {
        return deviceId;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getVersion() {
        return version;
    }

    public String getRegion() {
        return region;
    }
}
