/*
 * Holds the process-wide state that screens share through the static getInstance: server URLs,
 * tokens, device identity, login flags, hand-over records and the lists behind the homepage and
 * side menu. onCreate sets the instance, reads assets/initial_data.json into initialData and
 * derives the server URLs from its "server" object, which a system property can point at one host.
 * Later, buildProgramList filters the catalogue by the role's stored programs and the server's
 * program list, while getMenuPrograms, refreshHomeItems and buildExtraPrograms turn further
 * sections of the same data into lists. Several getters are aliases that return the same field.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.android.volley.RequestQueue;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.session.SessionManager;
import data.PreferenceHelper;
import model.ProgramItem;
import model.UserInfo;

/**
 * The Application: one process-wide holder of the server URLs, the tokens of the signed-in user,
 * the device's identity, the program list and the Volley request queues (one per host).
 */
public class SchoolApp extends Application {
    /**
     * Set first in onCreate; null before the Application exists, which Logger.debug checks for.
     */
    private static SchoolApp instance;

    /** The theme colour of each weekday, Sunday first. */
    public static final String[] themeColorHexes = {
            "#e86f7f", "#5399eb", "#f08c4b", "#4cb6a4", "#9b7fd1", "#3fa6d9", "#7fb24c"};

    /**
     * Read by Logger.debug on every call; false keeps debug lines out of logcat.
     */
    public boolean debugFlag = false;

    /** Whether the app offers the learning-resources page ("learning_resources" of the start-up data). */
    public boolean learningResourcesEnabled = false;

    /** Modules that log in to an outside system through the school's API instead of opening a screen. */
    public static final List<String> schoolModuleKeys = Arrays.asList(
            "ntpc_esa", "ntpc_platform", "ntpc_highschool", "ntpc_camp", "ntpc_f4a_login",
            "ntpc_oha_classroom", "ntpc_intelligent_customer_service", "ntpc_bank", "ntpc_store",
            "ntpc_bar", "ntpc_bdp");

    /** Learning-resource and link modules, opened by the apps grid itself. */
    public static final List<String> extraModuleKeys = Arrays.asList(
            "knowledge_video", "ntpc_art", "ntpc_adl", "ntpc_learn", "ntpc_junyi", "ntpc_google",
            "ntpc_pagamo", "ntpc_yt", "app-constructmgt", "chc_school_feature");

    /** The start-up data of this app, read from assets (see loadInitialData). */
    private static final String INITIAL_DATA_ASSET = "initial_data.json";
    /** Taps closer together than this count as one (isRapidClick). */
    private static final long RAPID_CLICK_MS = 800;

    /**
     * Starts as the application and is replaced by setContext and by every addActivity, so it
     * holds the Activity added last.
     */
    private Context context;
    /**
     * Every Activity passed to addActivity, in order; an Activity added twice is kept twice.
     * Emptied by finishAllActivities.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * One queue per host, filled by the callers; this class only hands out the map.
     */
    private final HashMap<String, RequestQueue> requestQueues = new HashMap<>();
    /**
     * Always the same map object: setMethodFilterMap refills it, and getModuleMap, getModuleFlags
     * and getSettings all return it.
     */
    private final HashMap<String, String> moduleMap = new HashMap<>();
    private final HashMap<String, JSONObject> programRegistry = new HashMap<>();

    /**
     * The URL and client fields start empty and are set from the start-up data by applyServerUrls;
     * setters may change them afterwards.
     */
    private String targetUrlBase = "";
    private String fixedTargetUrl = "";
    private String certUrl = "";
    private String programUrl = "";
    private String scssUrl = "";
    private String allTargetUrl = "";
    private String openidPath = "";
    private String codeProcessPath = "";
    private String clientId = "";
    private String clientSecret = "";
    private String authCode = "";
    private String preauthToken = "";
    private String deviceId = "";
    /**
     * Starts as "android " plus the OS release until setDeviceOs replaces it; getDeviceModel and
     * getDeviceType read the same field.
     */
    private String deviceOs = "android " + Build.VERSION.RELEASE;
    private String version = "";
    private String region = "";
    private String regId = "";
    private int screenWidth;
    private int screenHeight;

    /**
     * Stays an empty object when the asset is missing or not JSON, and every section and list read
     * from it is then empty.
     */
    private JSONObject initialData = new JSONObject();
    private JSONArray programs = new JSONArray();
    /**
     * Replaced, not refilled, by setAppOpenPrograms; buildProgramList looks programs up here by
     * catalogue name.
     */
    private Map<String, JSONObject> appOpenPrograms = new HashMap<>();
    private List<JSONObject> appCustomRwdPrograms = new ArrayList<>();
    private List<JSONObject> menuExtras = new ArrayList<>();
    private final List<JSONObject> homeItems = new ArrayList<>();
    private final ArrayList<JSONObject> extraPrograms = new ArrayList<>();

    private HashMap<String, String> fieldMap = new HashMap<>();
    private HashMap<String, String> languageMap = new HashMap<>();
    private String menuSeq = "";
    private String sessionLang = "";
    private String sessionKey = "";
    private String accountNo = "";
    private String tabIndex = "";
    private JSONObject submitData;
    private JSONObject userInfo;
    /** The point event a statistics screen hands to the screen it opens. */
    private JSONObject selectedEvent;
    /** The signed-in user's followed lessons, as FavoriteManager last read them. */
    private List<JSONObject> favorites = new ArrayList<>();
    /** The lessons (研習) the lesson module loaded; the detail screen finds its lesson here. */
    public List<AppSettings> services = new ArrayList<>();

    private boolean loggedIn;
    private boolean primary;
    private boolean offline;
    private boolean pendingNotification;
    private boolean hasPunch;
    /**
     * Starting one full window in the past lets the very first tap pass even when elapsedRealtime
     * is still below RAPID_CLICK_MS.
     */
    private long lastClickTime = -RAPID_CLICK_MS;

    public static SchoolApp getInstance() {
        return instance;
    }

    /**
     * Whether a teacher's leave goes through the new leave system: true when the role holds the
     * staff-attendance program.
     */
    public boolean canApplyLeave(Context context, String userId) {
        // Checks only that a program of that name is stored, whatever its permission;
        // isModuleEnabled also refuses permission "0".
        return data.PreferenceHelper.getInstance(context).getProgram("app-staff-attendance") != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before anything else so code that runs during start-up can
        // already reach getInstance.
        instance = this;
        context = this;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The start-up data is read before Firebase starts, so the server URLs are set by the time
        // onCreate returns.
        loadInitialData();
        // Firebase (the push token) starts with the app; its provider is not merged into the
        // manifest.
        FirebaseApp.initializeApp(this);
    }

    /** The current Activity once one has set itself here, before that the application. */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void addActivity(Activity activity) {
        // The added Activity also becomes the current context.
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
            // A null value throws here as well and is caught, giving the empty list.
            value = Long.parseLong(bitmask.trim());
        } catch (Exception e) {
            return keys;
        }
        // Example: "36" is binary 100100; bits 1 and 2 fail the test, 4 passes, 8 and 16 fail, 32
        // passes, and at 64 the loop ends because 64 exceeds 36, giving ["4", "32"]. A negative
        // value ends the loop at once, and the bit > 0 test stops it when a shift past bit 62
        // turns the long negative.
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
        // Filled with String.format: the redirect URI is %2$s and %3$s joined directly, the fixed
        // URL followed by the code path, and the client secret and code travel as query
        // parameters.
        return "%1$soauth_auth/service/token?grant_type=authorization_code&redirect_uri=%2$s%3$s"
                + "&client_id=%4$s&client_secret=%5$s&code=%6$s&device_id=%7$s";
    }

    /**
     * Token renewal with the preauth token: base URL, fixed URL, code path, client id, client
     * secret, device id, then the preauth token, which the callers keep as the "language".
     */
    public String getReauthUrlFormat() {
        // Unlike getTokenUrlFormat, argument 6 is the device id and argument 7 the preauth token,
        // so the token format's argument order does not fit here.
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
        // Returns the preauth token, the field that both setLang and setPreauthToken write.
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

    /**
     * The host of the app services (device registration, error reports: scss-server/...): the
     * fixed URL of the signed-in server, where the start-up check looks the device up too.
     */
    public String getApiUrl() {
        // Same field as getFixedTargetUrl; getServerUrl, getDomain, getBaseUrl and getAgencyUrl
        // return the target base URL instead.
        return fixedTargetUrl;
    }

    /** The signed-in school's server, whose oauth_data services take the access token. */
    public String getServerUrl() {
        return targetUrlBase;
    }

    public void setProgramUrl(String programUrl) {
        this.programUrl = programUrl;
    }

    /** The signed-in user's access token. */
    public String getAuthCode() {
        // getToken and getAccessToken return this same field.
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

    public void setRegion(String region) {
        this.region = region;
    }

    /** The installed app's version name (MainActivity keeps it through setRegion). */
    public String getVersionName() {
        // Returns the region field, so setRegion and this getter share one value.
        return region;
    }

    // ----- start-up data and server URLs -----

    /**
     * Reads the app's start-up data from assets/initial_data.json: the start-up steps MainActivity
     * runs ("tutorial", "login"), "passed_private_schno", the app id, the server URLs ("server"),
     * the server test list and the program catalogue the homepages are built from. The server URLs
     * are set again from it, which undoes a fallback that an earlier reachability check chose.
     */
    public void loadInitialData() {
        // try-with-resources closes the asset stream on every path, including a JSON error.
        try (InputStream in = getAssets().open(INITIAL_DATA_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end; the bytes are gathered first and decoded as UTF-8 once,
            // so a multi-byte character split across two 4096-byte reads is not broken.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            initialData = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // On failure initialData keeps its previous value, and the server URLs below are still
            // set again from it.
            e.printStackTrace();
        }
        applyServerUrls(section("server"));
        // A missing key gives false.
        learningResourcesEnabled = initialData.optBoolean("learning_resources");
    }

    /**
     * The setting (a system property) that points every server URL at one host, such as the
     * stand-in of the school's server on this machine: "http://127.0.0.1:PORT/".
     */
    public static final String SERVER_SETTING = "school.server";

    /**
     * Every server URL of the app is set here, from the "server" object of the start-up data, or
     * from the server setting when it is given.
     */
    private void applyServerUrls(JSONObject server) {
        // Read on every call, so the property has to be set before onCreate, or before
        // loadInitialData runs again, to take effect.
        String host = System.getProperty(SERVER_SETTING);
        scssUrl = host != null ? host : server.optString("scssURL");
        targetUrlBase = host != null ? host : server.optString("targetURLBase");
        fixedTargetUrl = host != null ? host : server.optString("fixedTargetURLBase");
        allTargetUrl = host != null ? host : server.optString("AlleTargetURLBase");
        programUrl = host != null ? host : server.optString("programURL");
        certUrl = host != null ? host : server.optString("certURL");
        openidPath = server.optString("openidPath");
        codeProcessPath = server.optString("codeProcessPath");
        clientId = server.optString("clientID");
        clientSecret = server.optString("clientSecret");
    }

    private JSONObject section(String key) {
        // Never null: a missing key, or one holding another type, gives a new empty object, so
        // callers need no null checks.
        JSONObject value = initialData.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    private JSONArray list(String key) {
        // The array counterpart of section, with the same empty fallback.
        JSONArray value = initialData.optJSONArray(key);
        return value != null ? value : new JSONArray();
    }

    public JSONObject getInitialData() {
        return initialData;
    }

    /**
     * The test servers a login may switch to: {name, targetURLBase, fixedTargetURLBase,
     * AlleTargetURLBase, clientID, clientSecret}; the two optional URLs default to targetURLBase.
     */
    public JSONArray getServerTest() {
        // The array returned is the one inside initialData; a missing "server_test" gives a new
        // empty array.
        return list("server_test");
    }

    /** This app's id on the app platform (announcements, device registration). */
    public String getAppId() {
        return initialData.optString("appid");
    }

    /** The app platform (version check, announcements, program service of the app's own hosts). */
    public String getScssUrl() {
        return scssUrl;
    }

    public void setScssUrl(String scssUrl) {
        this.scssUrl = scssUrl;
    }

    public String getServiceUrl() {
        return scssUrl;
    }

    /** The shared ("Alle") server, for schools whose own host is not one of the county hosts. */
    public String getAllTargetUrl() {
        return allTargetUrl;
    }

    public void setAllTargetUrl(String allTargetUrl) {
        this.allTargetUrl = allTargetUrl;
    }

    /** The signed-in school's server; API bodies send it as "domain". */
    public String getDomain() {
        return targetUrlBase;
    }

    /** The agency-device service: the school's server, which also serves app_agency.jsp. */
    public String getBaseUrl() {
        return targetUrlBase;
    }

    public String getAgencyUrl() {
        return targetUrlBase;
    }

    /** The program-list service (web-app_program/rest/service/program). */
    public String getProgramUrl() {
        return programUrl;
    }

    /** The OpenID login page on the school's server. */
    public String getOpenidUrl() {
        // Plain concatenation with no separator added, so the result is only as complete as the
        // two parts the start-up data set.
        return targetUrlBase + openidPath;
    }

    /**
     * OAuth authorization in the login WebView: base URL, fixed URL, code path, client id, device
     * id, then the secret the account exchange returned. The redirect carries "code=".
     */
    public String getAuthorizeUrlFormat() {
        // Six arguments, the secret last; no client secret appears in this URL.
        return "%1$soauth_auth/service/oauth2/authorize?response_type=code&redirect_uri=%2$s%3$s"
                + "&client_id=%4$s&device_id=%5$s&secret=%6$s";
    }

    // ----- tokens and device -----

    /** The signed-in user's access token. */
    public String getAccessToken() {
        return authCode;
    }

    /** The push (FCM) registration token of this device, sent as "regid". */
    public void setBearerToken(String token) {
        // Stores the push token in regId, which getRegId returns.
        this.regId = token;
    }

    public String getRegId() {
        return regId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** The device model (Build.MODEL), sent as "typeno". */
    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public String getDeviceModel() {
        return deviceOs;
    }

    public String getDeviceType() {
        return deviceOs;
    }

    /** The Android release the device runs, sent as "osver". */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getOsVersion() {
        return version;
    }

    /** The screen width in pixels, which MainActivity keeps. */
    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    /** The screen height in pixels, which MainActivity keeps (dialog heights). */
    public void setScreenHeight(int height) {
        this.screenHeight = height;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, reported as not available.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // ----- activities -----

    /** Finishes every Activity that added itself here. */
    public void finishAllActivities() {
        // Each Activity is asked to finish, then the list is emptied so it no longer holds them;
        // context still refers to the last one added.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    /** Leaves the app: every screen it opened is finished. */
    public void exitApp() {
        finishAllActivities();
    }

    /**
     * True when the last accepted tap was less than RAPID_CLICK_MS ago; otherwise the tap is
     * accepted and its time kept.
     */
    public boolean isRapidClick() {
        long now = SystemClock.elapsedRealtime();
        // Example with the 800 ms window: a tap accepted at 1000 ms makes one at 1500 ms rapid;
        // rapid taps do not move lastClickTime, so a tap at 1800 ms is accepted because 800 is not
        // below 800.
        if (now - lastClickTime < RAPID_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * isClickBlocked, isFastDoubleClick and isBusy share this clock: each call that returns false
     * counts as an accepted tap.
     */
    public boolean isClickBlocked() {
        return isRapidClick();
    }

    public boolean isFastDoubleClick() {
        return isRapidClick();
    }

    public boolean isBusy() {
        return isRapidClick();
    }

    // ----- flags of the start-up and the login screen -----

    /** NFC readiness: an enabled NFC adapter in an NFC build. */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /** NFC readiness as MainActivity set it (setLoggedIn): cards can be read. */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The launch came with extras (a push, the widget): MainActivity marks it here. */
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /** Whether the launch extras go on to the homepage: those of a launch marked by setPrimary. */
    public boolean isTested() {
        // Returns the value set by setPrimary.
        return primary;
    }

    /** The private-school release switch: off ("0") or on. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** A push waits to be handled, across a role change. */
    public boolean hasPendingNotification() {
        return pendingNotification;
    }

    public void setPendingNotification(boolean pendingNotification) {
        this.pendingNotification = pendingNotification;
    }

    /** The private schools' numbers, each followed by a comma ("101,102,"). */
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /** The OpenID release switch: "1" offers OpenID to every school. */
    public String getSessionLang() {
        return sessionLang;
    }

    public void setSessionLang(String sessionLang) {
        this.sessionLang = sessionLang;
    }

    /** The schools that offer OpenID login, by school number. */
    public HashMap<String, String> getLanguageMap() {
        return languageMap;
    }

    public void setLanguageMap(HashMap<String, String> languageMap) {
        this.languageMap = languageMap;
    }

    /** The schools that let parents register, by school number. */
    public HashMap<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(HashMap<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    /** The parent-registration release switch: "1" lets parents of every school register. */
    public String getMenuSeq() {
        return menuSeq;
    }

    public void setMenuSeq(String menuSeq) {
        this.menuSeq = menuSeq;
    }

    /** The account (or a parent's phone) the login was made with. */
    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    /** The school's "mil" punch setting. */
    public void setTabIndex(String tabIndex) {
        this.tabIndex = tabIndex;
    }

    /** Whether the online punch is open to this device now; refreshHomeItems shows its hot key. */
    public void setHasPunch(boolean hasPunch) {
        this.hasPunch = hasPunch;
    }

    /** A record one screen hands to the screen it opens (roll call). */
    public void setSubmitData(JSONObject submitData) {
        this.submitData = submitData;
    }

    /** A record one screen hands to the screen it opens. */
    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    /** The record the last screen handed over with setUserInfo; null when none was. */
    public JSONObject getUserInfo() {
        return userInfo;
    }

    /** The tab of a module screen that the user picked last (0 is the first). */
    private int selectedTab;

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    /** A guest ("tourist") session only looks: its screens change nothing on the server. */
    public boolean isReadOnly() {
        // The constant is compared first, so a null identity gives false instead of throwing.
        return "tourist".equals(SessionManager.getInstance(this).getCurrentUser().getIdentity());
    }

    /** Whether the server's program list for this role holds the program. */
    public boolean hasProgram(String progNameEn) {
        // Same as hasServerProgram: a key lookup in the server's program list.
        return hasServerProgram(progNameEn);
    }

    public void setSelectedEvent(JSONObject selectedEvent) {
        this.selectedEvent = selectedEvent;
    }

    /** Keeps the followed lessons, so that every screen of the lesson module sees the same set. */
    public void setFavorites(List<JSONObject> favorites) {
        // Keeps the list object given, not a copy.
        this.favorites = favorites;
    }

    // ----- programs -----

    /**
     * The features the server opens for the signed-in role (its method_list), by program name;
     * "-1" marks a punch-in method that is switched off. The same map as getModuleMap().
     */
    public void setMethodFilterMap(HashMap<String, String> methodFilterMap) {
        // The existing map is refilled rather than replaced, so maps already handed out by
        // getModuleMap and its aliases see the new entries.
        moduleMap.clear();
        moduleMap.putAll(methodFilterMap);
    }

    public HashMap<String, String> getModuleFlags() {
        return moduleMap;
    }

    public HashMap<String, String> getSettings() {
        return moduleMap;
    }

    /** The server's program list for this role (not web programs), by program name and alias. */
    public Map<String, JSONObject> getAppOpenPrograms() {
        return appOpenPrograms;
    }

    public void setAppOpenPrograms(Map<String, JSONObject> appOpenPrograms) {
        // Read by buildProgramList, so it has to be set before a build for programs to pass the
        // server check.
        this.appOpenPrograms = appOpenPrograms;
    }

    /** The server's web programs (RWD, CUSTOM_RWD, ALLE_OAUTH) for this role. */
    public List<JSONObject> getAppCustomRwdPrograms() {
        return appCustomRwdPrograms;
    }

    public void setAppCustomRwdPrograms(List<JSONObject> appCustomRwdPrograms) {
        // Read by buildProgramList; web programs appear only in builds made after this is set.
        this.appCustomRwdPrograms = appCustomRwdPrograms;
    }

    /** The second name a server program is also known by (web name to app name). */
    public HashMap<String, String> getProgramAliases() {
        // A new map on every call, read from "program_aliases" of the start-up data; non-string
        // values are kept as their text, and a missing section gives an empty map.
        HashMap<String, String> aliases = new HashMap<>();
        JSONObject data = section("program_aliases");
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            aliases.put(key, data.optString(key));
        }
        return aliases;
    }

    public boolean hasServerProgram(String progNameEn) {
        // A key lookup only; the program's data is not checked.
        return appOpenPrograms.containsKey(progNameEn);
    }

    /** Whether the role holds this program with a permission other than "0". */
    public boolean isModuleEnabled(String progNameEn) {
        ProgramItem item = PreferenceHelper.getInstance(this).getProgram(progNameEn);
        // A null permission also counts as enabled, since only the exact text "0" is refused.
        return item != null && !"0".equals(item.getPermission());
    }

    /** The role's right to the school statistics: it holds the statistics program. */
    public boolean hasSchoolFlag() {
        // Goes through isModuleEnabled, so a permission of "0" denies it.
        return isModuleEnabled("app-statistic");
    }

    /** Whether the school runs staff attendance: the role holds the staff-attendance program. */
    public boolean hasStaffAttendance(Context context, String schno) {
        // Checks only that the staff-attendance program is stored, regardless of permission.
        return PreferenceHelper.getInstance(context).getProgram("app-staff-attendance") != null;
    }

    /**
     * Builds the homepage program list of a role: each program of the catalogue ("programs" of
     * the start-up data) that the role holds (PreferenceHelper, permission not "0"; a grant kept
     * under a name whose alias is the catalogue's counts too) and that the server's program list
     * opens to the role (getAppOpenPrograms; an entry the app makes itself, one with "required"
     * such as the message hub or the learning resources, is on no server list and stays), then
     * the server's web programs. An item
     * has prog_name_en, prog_name (the server's name when its program list has one), icon (a
     * drawable id), auth and model_class (the screen that opens it; a catalogue entry may name
     * one per role, with "default" for the others); a server program image becomes program_img.
     * The list also fills getProgramRegistry().
     */
    public JSONArray buildProgramList(Context context, String role, String schno) {
        JSONArray built = new JSONArray();
        // The registry is rebuilt together with the list, so it only holds programs of the latest
        // build.
        programRegistry.clear();
        PreferenceHelper helper = PreferenceHelper.getInstance(context);
        JSONArray catalogue = list("programs");
        HashMap<String, String> aliases = getProgramAliases();
        try {
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject entry = catalogue.getJSONObject(i);
                String name = entry.optString("prog_name_en");
                ProgramItem held = helper.getProgram(name);
                // Runs only while the catalogue name itself finds nothing: each alias whose target
                // is this name is tried until one finds a stored program, and HashMap order
                // decides which wins when several do. Example: catalogue "app-a" is not stored,
                // alias "web-a" maps to "app-a", and a stored "web-a" with permission "1" keeps
                // the entry.
                for (Map.Entry<String, String> alias : aliases.entrySet()) {
                    if (held == null && alias.getValue().equals(name)) held = helper.getProgram(alias.getKey());
                }
                if (held == null || "0".equals(held.getPermission())) continue;

                JSONObject server = appOpenPrograms.get(name);
                // The server list is looked up by the catalogue name only; the "required" mark is
                // read from the stored program, not from the catalogue entry.
                if (server == null && !held.toJson().has("required")) continue;
                JSONObject item = new JSONObject();
                item.put("prog_name_en", name);
                item.put("prog_name", server != null ? server.optString("program_name") : entry.optString("prog_name"));
                item.put("icon", drawableId(entry.optString("icon")));
                item.put("auth", held.getPermission());
                // model_class holds a Class object, not a name; when no class is found,
                // JSONObject.put with null leaves the key out.
                item.put("model_class", screenClass(entry.opt("model_class"), role));
                if (server != null && !server.optString("program_img").isEmpty()) {
                    item.put("program_img", server.optString("program_img"));
                }
                built.put(item);
                programRegistry.put(name, item);
            }
            // Web programs skip the permission and catalogue checks and all share the icon named
            // by "web_program_icon"; each keeps every server field, with the names copied into
            // prog_name_en and prog_name.
            for (JSONObject web : appCustomRwdPrograms) {
                JSONObject item = copy(web);
                item.put("prog_name_en", web.optString("program_name_en"));
                item.put("prog_name", web.optString("program_name"));
                item.put("icon", drawableId(initialData.optString("web_program_icon")));
                built.put(item);
                // A web program with the same name as a catalogue program replaces it in the
                // registry, while both stay in the list.
                programRegistry.put(web.optString("program_name_en"), item);
            }
        } catch (JSONException e) {
            // A malformed catalogue entry ends the build; the programs gathered so far become the
            // list.
            e.printStackTrace();
        }
        programs = built;
        return programs;
    }

    /** The program list of the signed-in user, built again. */
    public JSONArray buildProgramList() {
        // Uses the session's current user for role and school number, with the application as
        // context.
        UserInfo user = SessionManager.getInstance(this).getCurrentUser();
        return buildProgramList(this, user.getRole(), user.getSchNo());
    }

    /** The program list last built. */
    public JSONArray getPrograms() {
        // The array from the last build, or an empty array before any build.
        return programs;
    }

    /** The screen class a catalogue entry names, for this role; null when it names none. */
    private Class<?> screenClass(Object modelClass, String role) {
        if (modelClass instanceof JSONObject) {
            JSONObject byRole = (JSONObject) modelClass;
            // A per-role object picks the role's value and otherwise "default"; a plain value is
            // used as the class name for every role.
            modelClass = byRole.has(role) ? byRole.opt(role) : byRole.opt("default");
        }
        if (modelClass == null) return null;
        try {
            // A class name that cannot be loaded is logged and gives null, leaving the item
            // without a screen.
            return Class.forName(modelClass.toString());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private int drawableId(String name) {
        // Looks the name up among this package's drawables at run time; 0 when none matches.
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    /** A shallow copy: values such as a model_class stay the same objects. */
    private static JSONObject copy(JSONObject source) throws JSONException {
        JSONObject copy = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the stored value itself, so nested objects and arrays are shared with
            // the source.
            copy.put(key, source.opt(key));
        }
        return copy;
    }

    /** The homepage's tab entries, as the homepage built them for its tab bar. */
    public void setMenuExtras(List<JSONObject> menuExtras) {
        // Read by getMenuPrograms; the list index of each tab becomes its position.
        this.menuExtras = menuExtras;
    }

    /**
     * The side menu: one "tab" entry per homepage tab (its "position" is the tab index), one
     * "prog" entry per program of the list, then the fixed entries of the start-up data ("menu":
     * switch role, settings, guide, about, logout).
     */
    public JSONArray getMenuPrograms() {
        JSONArray menu = new JSONArray();
        try {
            for (int i = 0; i < menuExtras.size(); i++) {
                JSONObject tab = menuExtras.get(i);
                // position counts tab entries only, so it equals the homepage tab index; the tab's
                // icon_menu is used as it is, as a resource id.
                menu.put(new JSONObject()
                        .put("type", "tab")
                        .put("name", tab.optString("name"))
                        .put("icon", tab.optInt("icon_menu"))
                        .put("position", i));
            }
            for (int i = 0; i < programs.length(); i++) {
                // Copied so that adding type and name leaves the program list and registry entries
                // unchanged.
                JSONObject entry = copy(programs.getJSONObject(i));
                entry.put("type", "prog");
                entry.put("name", entry.optString("prog_name"));
                menu.put(entry);
            }
            JSONArray fixed = list("menu");
            for (int i = 0; i < fixed.length(); i++) {
                JSONObject item = fixed.getJSONObject(i);
                // Fixed entries keep only type, name and icon; their icon is a drawable name
                // resolved here, and without a position the menu falls back to the row position.
                menu.put(new JSONObject()
                        .put("type", item.optString("type"))
                        .put("name", item.optString("name"))
                        .put("icon", drawableId(item.optString("icon"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menu;
    }

    /** The cards the homepage shows when the user has not chosen any: {prog_name_en, order}. */
    public JSONArray defaultMenuItems() {
        try {
            // The round trip through text gives a deep copy, so changes by the caller do not reach
            // the start-up data.
            return new JSONArray(list("cards").toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Builds the hot keys of the cards page from "home_items" of the start-up data: {modelName,
     * prog_name_en, role (the roles that see it), image (a drawable id)}. The punch key ("punch":
     * true) is left out unless the punch is open (setHasPunch).
     */
    public void refreshHomeItems() {
        // Cleared first, so calling again rebuilds rather than appends; call it after setHasPunch
        // for the punch key to follow the setting.
        homeItems.clear();
        JSONArray items = list("home_items");
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                if (entry.optBoolean("punch") && !hasPunch) continue;
                homeItems.add(new JSONObject()
                        .put("modelName", entry.optString("modelName"))
                        .put("prog_name_en", entry.optString("prog_name_en"))
                        .put("role", entry.optString("role"))
                        .put("image", drawableId(entry.optString("image"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<JSONObject> getHomeItems() {
        // The live list that refreshHomeItems clears and refills, not a copy.
        return homeItems;
    }

    /**
     * Builds the modules of the learning-resources page from "extra_programs" of the start-up
     * data: {prog_name_en, prog_name, icon (a drawable id)}.
     */
    public void buildExtraPrograms() {
        // Cleared first, so repeated calls do not duplicate modules.
        extraPrograms.clear();
        JSONArray items = list("extra_programs");
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                extraPrograms.add(new JSONObject()
                        .put("prog_name_en", entry.optString("prog_name_en"))
                        .put("prog_name", entry.optString("prog_name"))
                        .put("icon", drawableId(entry.optString("icon"))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<JSONObject> getExtraPrograms() {
        // Returns the live list, which buildExtraPrograms clears and refills.
        return extraPrograms;
    }
}
