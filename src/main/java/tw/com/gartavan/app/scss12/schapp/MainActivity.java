/*
 * Drives the app's launch sequence. It blocks rooted devices, requires a network connection and,
 * on API 33 and above, asks for notification permission before initApp sets up the stored key and
 * asks the server for version information. Each server call goes through AuthApi under a name, and
 * onSuccess and onFail switch on that name to pick the next step, so the flow is a chain of
 * requests and callbacks rather than straight-line code. After the version check, selectServerUrl
 * loads initial data, probes server URLs in the background and runs initAll, which stores device
 * data in the shared SchoolApp settings and enters the tutorial, screen saver or login step. A
 * stored non-tourist session is checked through the device lookup and user-info requests before
 * openHomePage forwards the launch extras to a home screen; otherwise the login screen opens.
 */
package tw.com.gartavan.app.scss12.schapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;

import com.google.firebase.messaging.FirebaseMessaging;

import data.AnnounceManager;
import app.session.SessionManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Optional;

import app.core.SchoolApp;
import app.core.Logger;

import model.UserInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import base.BaseActivity;
import base.LocalDataCleaner;

import app.util.DateUtil;
import app.util.DialogHelper;
import app.util.RootChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.variant.AppVariant;

import crypto.CryptoHelper;
import crypto.KeyStorage;

import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

public class MainActivity extends BaseActivity implements ApiCallback {

    /**
     * Keeps only the simple class name for log tags: for a.b.MainActivity, lastIndexOf(".") finds
     * the last dot and substring returns "MainActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Alias for the SchoolApp singleton, assigned in onCreate. Every later step reads and writes
     * shared settings through it, so it must be set before initApp or any request runs.
     */
    private SchoolApp appSettings;

    /**
     * Installed version name, set in initApp and later compared by isNewerVersion against the
     * server's version title.
     */
    private String versionName;
    /**
     * Stored session loaded by loadSession. The request methods that read it run only after
     * loadSession has checked that it is non-null and not a tourist.
     */
    private UserInfo userData;
    /**
     * Counts user-info requests; requestUserInfo raises it before each send and stops sending once
     * it passes 5.
     */
    private int loadRetryCount = 0;

    /**
     * Created in initApp before ensureKeyExists, which needs both this and cipher.
     */
    crypto.KeyStorage keyStorage;
    crypto.CryptoHelper cipher;

    // 選擇伺服器網址
    private void selectServerUrl() {
        try {

            // Loads initial data first, because handleTutorialStep and the getNtpcPrivateLogin
            // failure path both read getInitialData, and both run only after this call.
            appSettings.loadInitialData();

            // Probes the current URL off the main thread, since isUrlReachable makes a blocking
            // HTTP call. The thread is not awaited, so requests sent by later steps use whichever
            // URL is set when they run.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isUrlReachable(SchoolApp.getInstance().getScssUrl())) {
                        // Runs when the current URL does not answer. For package names outside
                        // this list the fallback is the all-target URL, and for the listed ones it
                        // is the target base URL. The fallback is adopted only if it answers too;
                        // otherwise the URL stays as it was.
                        if (!getPackageName().equals("tw.com.ischool.ntpc")
                                && !getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")
                                && !getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")
                                && !getPackageName().equals("tw.com.gartavan.app.scss12.kinmenschapp")
                                && !getPackageName().equals("tw.com.gartavan.app.scss12.hualienschapp")) {
                            if (isUrlReachable(appSettings.getAllTargetUrl())) {
                                SchoolApp.getInstance().setScssUrl(appSettings.getAllTargetUrl());
                            }
                        } else {
                            if (isUrlReachable(appSettings.getTargetUrlBase())) {
                                SchoolApp.getInstance().setScssUrl(appSettings.getTargetUrlBase());
                            }
                        }
                    }
                }
            }).start();

            // Only variant 3 builds fetch the private school list; the reply lands in onSuccess or
            // onFail under the name getNtpcPrivateLogin.
            if (AppVariant.matchesAnyVariant(3)) {
                requestNtpcPrivateLogin();
            }

            // Runs last, so the tutorial or login flow starts after initial data is loaded.
            startBackgroundInit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 重新啟動APP
    private void restartApp() {
        // The launch intent restarts the app from its entry activity. FLAG_ACTIVITY_CLEAR_TOP
        // clears activities above it if it is already in the stack, and finishAllActivities then
        // closes the activities registered with SchoolApp.
        Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
        SchoolApp.getInstance().finishAllActivities();
    }

    // 處理私有制參數
    private void handlePrivateSchno(JSONArray handlePrivateSchnoArray, JSONObject handlePrivateSchnoObj) {

        try {

            // release_switch "0" turns offline off. Any other value, including a missing key read
            // as empty, turns it on. The check runs only when the object has at least one key.
            if (handlePrivateSchnoObj.length() > 0) {
                String release_switch = handlePrivateSchnoObj.optString("release_switch");
                Logger.log(tag, "PassedPrivateSchno_release_switch = " + release_switch);
                if ("0".equals(release_switch)) {
                    appSettings.setOffline(false);
                } else {
                    appSettings.setOffline(true);
                }
            }

            if (handlePrivateSchnoArray.length() > 0) {
                // Joins every entry's schno with a trailing comma: entries 101 and 102 give
                // "101,102,", and an entry without schno adds just ",". An empty array leaves the
                // session key untouched.
                String schnoString = "";
                for (int i = 0; i < handlePrivateSchnoArray.length(); i++) {
                    JSONObject value = handlePrivateSchnoArray.getJSONObject(i);
                    String schno = value.optString("schno") + ",";
                    schnoString = schnoString.concat(schno);
                }

                appSettings.setSessionKey(schnoString);
                Logger.log(tag, "PassedPrivateSchno = " + appSettings.getSessionKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 顯示全校公告
    private void showAnnouncements(JSONArray global, JSONObject setting) throws JSONException {
        // Returns only when both inputs are empty. An empty list with a non-empty setting still
        // walks zero entries and shows nothing.
        if (global.length() < 1 && setting.length() < 1) return;

        JSONArray showQue = new JSONArray();
        // A blocked setting switches the filter. Blocked mode queues only announcements flagged
        // blocked and ignores read state; normal mode queues each unread one. For example, ids 1,
        // 2 and 3 with 2 already read queue 1 and 3 in normal mode.
        boolean isSetting = setting.optBoolean("blocked");

        for (int i = 0; i < global.length(); i++) {
            JSONObject an = global.getJSONObject(i);
            int annId = an.optInt("id");
            if (isSetting) {
                if (an.optBoolean("blocked")) showQue.put(an);
            } else {
                if (!AnnounceManager.getInstance(this).isRead(annId)) {
                    showQue.put(an);
                }
            }
        }

        if (showQue.length() > 0) {
            // The queue is passed as a JSON string together with the mode, so the announcement
            // screen knows whether it is showing blocking notices.
            Intent go2 = new Intent(this, FullAnnounceActivity.class);
            go2.putExtra("showData", showQue.toString());
            go2.putExtra("blocked", isSetting);
            startActivity(go2);
        }
    }

    // 取得私有制參數
    private void requestNtpcPrivateLogin() {
        try {
            JSONObject send = new JSONObject();
            // The reply is handled by onSuccess through handlePrivateSchno, or by onFail, which
            // falls back to the passed_private_schno value in initial data.
            send.put("program_name_en", "ntpc_private_login");

            AuthApi api = new AuthApi(this);
            api.postRequest("getNtpcPrivateLogin", SchoolApp.getInstance().getTargetUrlBase(), "web-app_program/rest/service/auth", send);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得版本資訊
    private void requestAppVersion() {
        try {
            JSONObject send = new JSONObject();
            // Sent under the name getAppVersion. onSuccess hands the reply to checkVersionInfo and
            // onFail goes straight to selectServerUrl, so the launch continues whether or not this
            // call works.
            send.put("method", "allann");
            send.put("ostype", "1");
            send.put("appid", SchoolApp.getInstance().getAppId());
            send.put("version_id", getString(R.string.maintain_version_id));

            AuthApi api = new AuthApi(this);
            api.postRequest("getAppVersion", appSettings.getScssUrl(), "web-app_program/rest/service/announce", send);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 全校公告
    private void requestAnnouncements() {
        try {
            JSONObject send = new JSONObject();
            send.put("method", "allann");
            send.put("ostype", "1");
            send.put("appid", SchoolApp.getInstance().getAppId());
            // Called only from loadSession after userData is known to be a non-tourist session, so
            // the getters on userData here are not null-checked.
            send.put("domain", appSettings.getTargetUrlBase());
            send.put("country_id", userData.getCountryId());
            send.put("schno", userData.getSchno());
            // getRegion holds the installed version name, which initApp stored through setRegion.
            send.put("version_name", appSettings.getRegion());
            send.put("version_id", getString(R.string.maintain_version_id));

            AuthApi api = new AuthApi(this);
            // The reply is handled by showAnnouncements under the name allann.
            api.postRequest("allann", appSettings.getScssUrl(), "web-app_program/rest/service/announce", send);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 檢查 Google Play 服務是否可用
    public boolean isPlayServicesAvailable(Context context) {
        // 取得 GoogleApiAvailability 實例
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        // 0 is ConnectionResult.SUCCESS; any other code means the services are missing, outdated
        // or disabled.
        return resultCode == 0;
    }

    // 檢查URL是否有效
    public boolean isUrlReachable(String ip) {
        // Blocks until the request ends, so it must run off the main thread, as it does in
        // selectServerUrl. Only a 2xx response counts as reachable, and I/O errors return false.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request okRequest = new Request.Builder().url(ip).build();
        try {
            Response okResponse = okHttpClient.newCall(okRequest).execute();
            Logger.log(tag, "okResponse = " + okResponse);
            return okResponse.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 開啟首頁
    private void openHomePage() {
        // 宣告 intent
        Intent go = new Intent(this, HomePageNewActivity.class);
        // Target precedence: the default home screen, replaced for variant 3. The national library
        // screen overrides both when the app id is "150".
        if (AppVariant.matchesAnyVariant(3)) go = new Intent(this, HomepageActivityV1.class);

        if ("150".equals(appSettings.getAppId())) go.setClass(this, National_libActivity.class);

        // 根據環境設置bundle
        Bundle data = appSettings.isTested() ? getIntent().getExtras() : new Bundle();

        // 檢查並傳遞Intent中的數據
        if (getIntent().hasExtra("report")) {
            // Launch extras are copied one by one. In tested mode the whole launch bundle is also
            // added at the end by putExtras, so its keys replace same-named ones set here.
            go.putExtra("report", getIntent().getStringExtra("report"));
        }

        if (getIntent().getBooleanExtra("goPickupStdInfo", false)) {
            go.putExtra("goPickupStdInfo", true);
        }

        String webGuardUri = getIntent().getStringExtra("webGuardUri");
        if (webGuardUri != null) {
            go.putExtra("webGuardUri", webGuardUri);
        }

        // A data URI counts as a deep link only when its scheme matches the activity's scheme
        // meta-data; the raw URI string is forwarded.
        if (isDeepLinkIntent(getIntent())) {
            go.putExtra("webDeepLinkUri", getIntent().getDataString());
        }

        // 將bundle添加到intent中並啟動
        if (data != null) go.putExtras(data);
        startActivity(go);
        // Finishing removes this launcher screen, so back from the home screen does not return
        // here.
        finish();
    }

    private void checkPlayServices() {
        if (!isPlayServicesAvailable(MainActivity.this)) {
            // Asks the library to resolve the problem, which can show a system prompt. The launch
            // continues without waiting for it.
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }
    }

    private void loadSession() {
        userData = SessionManager.getInstance(this).loadUserInfo();
        Logger.log(tag, "userData = " + userData);

        // A tourist session and no session both go to the login screen.
        if (userData != null && !userData.getType().equals("tourist")) {
            String firstUrl = userData.getTargetUrlBase();
            JSONArray serverTest = SchoolApp.getInstance().getServerTest();
            // When the saved target base matches a server-test entry, that entry's settings are
            // restored. Blank fixed or all-target fields fall back to targetURLBase, so an entry
            // with only targetURLBase set makes all three URLs equal.
            for (int i = 0; i < serverTest.length(); i++) {
                JSONObject value = serverTest.optJSONObject(i);
                String userInfoUrl = value.optString("targetURLBase");
                if (firstUrl != null) {
                    if (firstUrl.equals(userInfoUrl)) {
                        Logger.log(tag, "接續上次越位狀態，切換至 " + firstUrl);
                        SchoolApp.getInstance().setTargetUrlBase(value.optString("targetURLBase"));
                        SchoolApp.getInstance().setFixedTargetUrl(StringUtil.isBlank(value.optString("fixedTargetURLBase")) ? value.optString("targetURLBase") : value.optString("fixedTargetURLBase"));
                        SchoolApp.getInstance().setAllTargetUrl(StringUtil.isBlank(value.optString("AlleTargetURLBase")) ? value.optString("targetURLBase") : value.optString("AlleTargetURLBase"));
                        SchoolApp.getInstance().setClientId(value.optString("clientID"));
                        SchoolApp.getInstance().setClientSecret(value.optString("clientSecret"));
                    }
                }
            }
            // Both requests are sent together. The device lookup continues to user info and the
            // home screen, while the announcement reply may open the announcement screen on its
            // own.
            requestUserDevice();
            requestAnnouncements();
        } else {
            Logger.log(tag, "===== 第一次登入 =====");
            openLoginScreen();
        }
    }    // === Lifecycle Callbacks ===
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets finishAllActivities in restartApp close this screen.
        SchoolApp.getInstance().addActivity(this);

        setContentView(R.layout.activity_main);

        appSettings = SchoolApp.getInstance();
        appSettings.setContext(this);

        // Rooted devices get a non-cancelable dialog whose button closes the screen; the return
        // skips all setup.
        if (RootChecker.isRooted()) {

            String alert = String.format("您的行動裝置疑似已破解原廠限制(root)，" +
                    "為保障您的帳戶安全與避免資料外洩風險，您的行動裝置暫不開放使用。");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(alert)
                    .setPositiveButton("關閉APP", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();

            return;
        }

        // Without a network the flow stops. The dialog opens Wi-Fi settings with request code 100,
        // and returning from them restarts the app through onActivityResult.
        if (!appSettings.isNetworkAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.no_network)
                    .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 100);
                        }
                    }).show();
            return;
        }

        // 檢查推播權限
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 777 is matched in onRequestPermissionsResult, which calls initApp
            // whether or not the permission was granted. Below API 33, or when permission is
            // already granted, initApp runs at once.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 777);
        } else {
            initApp();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so openHomePage reads extras and deep-link data from the
        // newest launch.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 777) {
            initApp();
        }
    }

    private void initApp() {

        // Storage and cipher must exist before ensureKeyExists runs.
        keyStorage = new KeyStorage(getApplicationContext());
        cipher = new CryptoHelper(getApplicationContext(), keyStorage);
        ensureKeyExists();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            // The version name also serves as the region value, which is sent as version_name in
            // the announcement request.
            appSettings.setRegion(versionName);
            // Only this one package shows the version label.
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                AlleTextView versionText = (AlleTextView) findViewById(R.id.versionText);
                versionText.setText(String.format("%s 版", versionName));
            }
            // Starts the request chain. If the package lookup throws, this is skipped and the
            // launch goes no further.
            requestAppVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(tag, "MainActivity requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Code 100 comes from both the Wi-Fi settings screen and the store page, and either return
        // restarts the app. Code 1105 is the screen saver and code 1 is the tutorial; each resumes
        // the flow one step later.
        if (requestCode == 100) {
            restartApp();
        } else if (requestCode == 1105) {      // 跳轉回解鎖畫面
            handleTutorialStep("login");
        } else if (requestCode == 1) {    // 跳轉回教學畫面
            showScreenSaverOrLogin();
        }
    }

    private void saveUserInfo() {
        // Copies the session's token, language and target base into shared settings before
        // requestUserInfo, which posts to that same target base.
        appSettings.setAuthCode(userData.getAccessToken());
        appSettings.setLang(userData.getLanguage());
        appSettings.setTargetUrlBase(userData.getTargetUrlBase());
        requestUserInfo();
    }

    private void checkVersionInfo(JSONObject extras) {
        // Every path that does not show the update dialog continues with selectServerUrl. Those
        // paths are: no version_info key, a value that is not an object, an empty title, or a
        // title that is not newer.
        if (extras.has("version_info")) {
            JSONObject versionObject = extras.optJSONObject("version_info");
            if (versionObject == null) {
                selectServerUrl();
                return;
            }
            String newVersion = versionObject.optString("title");
            Logger.log(tag, "newVersion = " + newVersion);

            if (newVersion.isEmpty()) {
                selectServerUrl();
            } else {
                if (isNewerVersion(versionName, newVersion)) {
                    Logger.log(tag, "有新版本");

                    // Posted with runOnUiThread, so the dialog is built on the main thread
                    // wherever this callback runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A one-element array lets the click listener record confirmation
                                // for the dismiss listener, because captured locals must be
                                // effectively final while array contents may change.
                                boolean[] confirmed = {false};
                                AlertDialog dialog = new DialogHelper(MainActivity.this)
                                        .createDialogBuilder(getString(R.string.notice), getString(R.string.has_new_ver))
                                        .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                confirmed[0] = true;
                                                try {
                                                    // Tries the store app URI first, and falls back to
                                                    // the store web page when no activity handles it.
                                                    // Request code 100 restarts the app on return.
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                                    startActivityForResult(intent, 100);
                                                } catch (ActivityNotFoundException anfe) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                                    startActivityForResult(intent, 100);
                                                }
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // Any dismissal without confirmation closes this
                                                // screen, so the launch stops unless the update page
                                                // was opened.
                                                if (!confirmed[0]) {
                                                    finish();
                                                }
                                            }
                                        })
                                        .setCancelable(false) // 確保對話框不能被取消
                                        .create();

                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the dialog cannot be built or shown, the launch continues as
                                // if no update existed.
                                selectServerUrl();
                            }
                        }
                    });
                } else {
                    selectServerUrl();
                }
            }
        } else {
            selectServerUrl();
        }
    }

    private boolean isNewerVersion(String currentVersion, String newVersion) {
        try {
            // Compares major, minor and patch numerically and returns at the first difference. For
            // current 2.3.1 against 2.4.0, major is equal and then 4 > 3 gives true. Equal
            // versions return false. A missing or non-numeric part reached by the comparison
            // throws, and the catch yields false: current 2.3.1 against 2.3 fails at the third
            // part. Parts beyond the third are ignored.
            String[] currentParts = currentVersion.split("\\.");
            String[] newParts = newVersion.split("\\.");

            // 比較主版本號
            if (Integer.parseInt(newParts[0]) < Integer.parseInt(currentParts[0])) {
                return false;
            } else if (Integer.parseInt(newParts[0]) > Integer.parseInt(currentParts[0])) {
                return true;
            }

            // 比較次版本號
            if (Integer.parseInt(newParts[1]) < Integer.parseInt(currentParts[1])) {
                return false;
            } else if (Integer.parseInt(newParts[1]) > Integer.parseInt(currentParts[1])) {
                return true;
            }

            // 比較修訂版本號
            if (Integer.parseInt(newParts[2]) < Integer.parseInt(currentParts[2])) {
                return false;
            } else if (Integer.parseInt(newParts[2]) > Integer.parseInt(currentParts[2])) {
                return true;
            }

        } catch (Exception e) {
            // 版本號格式錯誤時視為非新版本
        }

        return false;
    }

    private void openLoginScreen() {
        // Finishing means back from the login screen leaves the app instead of rerunning the
        // launch.
        startActivity(new Intent(this, AccountServerActivity.class));
        finish();
    }

    private void handleTutorialStep(String step) {
        Logger.log(tag, "step = " + step);

        try {
            // The step name is also the key into initial data. A missing key throws JSONException,
            // which is only printed, so the flow halts at that step.
            JSONObject stepObj = appSettings.getInitialData().getJSONObject(step);

            switch (step) {
                case "tutorial":
                    // The tutorial shows only when it is enabled and the TutorialActivityCheck
                    // preference is still "0", its default when unset. Otherwise the flow skips to
                    // the screen saver or login.
                    if (stepObj.getBoolean("enable") && PreferenceManager.getDefaultSharedPreferences(this).getString("TutorialActivityCheck", "0").equals("0")) {
                        Intent go2 = new Intent(this, TutorialActivity.class);
                        if (getPackageName().equals("tw.com.ischool.ntpc")) go2.setClass(this, TutorialNewActivity.class);
                        Bundle data = new Bundle();
                        data.putString("data", stepObj.toString());
                        go2.putExtras(data);

                        // Request code 1 resumes at showScreenSaverOrLogin when the tutorial
                        // returns.
                        startActivityForResult(go2, 1); // 導入教學頁
                    } else {
                        showScreenSaverOrLogin();
                    }
                    break;
                case "login":
                    loadSession();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startBackgroundInit() {
        // runOnUiThread runs initAll at once when called on the main thread; otherwise it queues
        // initAll there.
        runOnUiThread(this::initAll);
    }

    // === Device & Push Handling ===

    @SuppressLint("HardwareIds")
    private void collectDeviceInfo() {
        @SuppressLint("HardwareIds")
        String here_test = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        @SuppressLint("HardwareIds")
        String deviceOs = Build.MODEL;
        @SuppressLint("HardwareIds")
        String deviceVer = Build.VERSION.RELEASE;

        Logger.log(tag, "here_test = " + here_test);
        // ANDROID_ID becomes the device id, the model name becomes the device OS, and the OS
        // release becomes the version in shared settings.
        appSettings.setDeviceId(here_test);
        appSettings.setDeviceOs(deviceOs);
        appSettings.setVersion(deviceVer);
    }

    private void ensureKeyExists() {
        String key = keyStorage.getKey();
        // Generates and stores a key only when none exists, so later launches reuse it. The random
        // value is encrypted with cipher before saving, and storage receives the encrypted form.
        if (key.isEmpty()) {
            String plainKey = DateUtil.random(17);
            String encrypted = cipher.encrypt(plainKey);
            keyStorage.saveKey(encrypted);
        }
    }

    private void checkNfcSupport() {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // The logged-in flag here follows NFC. It is true only when an adapter exists, is
            // enabled and the package is not the listed build; every other case sets it to false.
            if (nfcAdapter != null) {
                if (nfcAdapter.isEnabled()) {
                    if (getPackageName().equals("tw.com.gartavan.app.scss12.schappnon")) {
                        appSettings.setLoggedIn(false);
                        Logger.log("info", "非NFC版");
                    } else {
                        appSettings.setLoggedIn(true);
                        Logger.log("info", "NFC is OK");
                    }
                } else {
                    appSettings.setLoggedIn(false);
                    Logger.log("info", "不支援NFC");
                }
            } else {
                appSettings.setLoggedIn(false);
                Logger.log("info", "不支援NFC");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void markLaunchedFromIntent() {
        // Any launch extras at all mark the start as primary.
        if (getIntent().getExtras() != null) {
            appSettings.setPrimary(true);
        }
    }

    private void fetchFcmToken() {
        // The token arrives asynchronously, so later steps may run before the bearer token is set.
        // On failure the literal "no token" is stored.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            Logger.log(tag, "onComplete: " + token);
                            appSettings.setBearerToken(token);
                        } else {
                            Logger.log(tag, "Fetching FCM registration token failed");
                            appSettings.setBearerToken("no token");
                        }
                    }
                });
    }

    private void saveScreenSize() {
        // Pixel size of the current display, stored in shared settings.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        appSettings.setScreenWidth(screenWidth);
        appSettings.setScreenHeight(screenHeight);
    }

    @SuppressLint("QueryPermissionsNeeded")
    private boolean isDeepLinkIntent(Intent intent) {

        Logger.log(tag, "=====DeepLinkIntent=====");

        // A null intent or a missing data URI means no deep link.
        if (intent == null || intent.getData() == null) return false;
        Logger.log(tag, "get_DeepLinkUri = " + intent.getData());
        try {
            Uri deepLinkUri = intent.getData();
            String getDeepLinkScheme = deepLinkUri.getScheme();
            String getDeepLinkHost = deepLinkUri.getHost();
            String getDeepLinkPath = deepLinkUri.getPath();
            Logger.log(tag, "DeepLink_Intent_Scheme = " + getDeepLinkScheme);
            Logger.log(tag, "DeepLink_Intent_Host = " + getDeepLinkHost);
            Logger.log(tag, "DeepLink_Intent_Path = " + getDeepLinkPath);
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // Reads the scheme from this activity's manifest meta-data. Without a meta-data bundle
            // the lookup throws, the exception is caught, and the result is false.
            String getAppScheme = activityInfo.metaData.getString("scheme", "");
            Logger.log(tag, "App_Scheme = " + getAppScheme);
            if (getAppScheme.equals(getDeepLinkScheme)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // === Initialization ===

    private void initAll() {
        // 1. 檢查 PlayServices
        checkPlayServices();

        // 2. 取得 FCM Token
        fetchFcmToken();

        // 3. 儲存螢幕尺寸
        saveScreenSize();

        // 4. NFC 支援
        checkNfcSupport();

        // 5. 啟動 Intent 是否帶有資料
        markLaunchedFromIntent();

        // 6. 收集裝置資訊
        collectDeviceInfo();

        // 7. 起始教學 or 登入流程
        handleTutorialStep("tutorial");
    }

    /**
     * Code 1105 resumes at the login step after the screen saver closes; without the screen saver,
     * the login step runs directly.
     */
    private void showScreenSaverOrLogin() {
        if (LocalDataCleaner.shouldShowScreenSaver(this)) {
            startActivityForResult(new Intent(this, ScreenSaveActivity.class), 1105);
        } else {
            handleTutorialStep("login");
        }
    }

    protected void requestUserDevice() {
        try {
            JSONObject send = new JSONObject();
            // Looks up the device by id on the fixed target URL, which loadSession may have just
            // switched. onSuccess goes to the login screen when no row comes back.
            send.put("deviceid", appSettings.getAppDeviceId());
            send.put("appid", appSettings.getAppId());
            send.put("version_id", getString(R.string.maintain_version_id));

            //以deviceid查詢用戶設備
            AuthApi api = new AuthApi(this);
            api.postRequest("getUserDevice", appSettings.getFixedTargetUrl(), "scss-server/service/scss/webapi/userdevice/select", send);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void requestUserInfo() {
        // Allows six requests: counts 0 through 5 pass and are raised to 1 through 6. The seventh
        // call sees 6 and shows the error dialog, whose button clears the session and reruns
        // loadSession.
        if (loadRetryCount > 5) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.loading_role_error)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SessionManager.getInstance(MainActivity.this).clear();
                            loadSession();
                        }
                    }).show();
            return;
        }

        loadRetryCount++;
        try {
            JSONObject send = new JSONObject();
            send.put("access_token", userData.getAccessToken());

            AuthApi api = new AuthApi(this);
            api.postRequest("userinfo", SchoolApp.getInstance().getTargetUrlBase(), "oauth_auth/service/token/oauth_userinfo/select", send);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFail(String api, String returnCode, JSONObject extras) {
        Logger.log(tag, "ApiName = " + api + " returnCode = " + returnCode + " para = " + extras);

        try {
            switch (api) {
                case "getNtpcPrivateLogin":
                    // Without the live list, the session key comes from passed_private_schno in
                    // initial data.
                    appSettings.setSessionKey(appSettings.getInitialData().optString("passed_private_schno"));
                    Logger.log(tag, "PassedPrivateSchno = " + appSettings.getSessionKey());
                    break;
                case "userinfo":     // 要求使用者資訊錯誤
                    // The message is only logged. The session is cleared and loadSession runs
                    // again, so the stored user is looked up again.
                    String alert = Optional.ofNullable(extras.optString("message")).orElse("使用者資料異常");

                    Logger.log(tag, "message = " + alert);

                    SessionManager.getInstance(this).clear();
                    loadSession();
                    break;
                case "getAppVersion":
                    // A failed version check does not stop the launch.
                    selectServerUrl();
                    break;
                default:
                    // Any other failed request shows its message, or an unknown-error text, in a
                    // simple dialog.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(Optional.ofNullable(extras.optString("message")).orElse(getString(R.string.unkoown_error)))
                            .setPositiveButton(R.string.confirm, null)
                            .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String api, String returnCode, JSONObject extras, JSONArray para) throws JSONException {
        Logger.log(tag, "ApiName = " + api + " returnCode = " + returnCode + " para = " + para + " extra = " + extras);

        switch (api) {
            case "getUserDevice":     // 取得用戶設備Id
                // No device row means the stored session is not accepted, so it is cleared and the
                // login screen opens.
                if (para.length() < 1) {
                    SessionManager.getInstance(this).clear();
                    openLoginScreen();
                    break;
                }
                // Only the first row's id is kept.
                int id = para.getJSONObject(0).getInt("id");
                //儲存用戶設備Id
                SessionManager.getInstance(this).saveDeviceId(id);

                saveUserInfo();

                break;
            case "getAppVersion":     // 版本號
                checkVersionInfo(extras);
                break;
            case "getNtpcPrivateLogin":      // NTPC 私校登入參數
                handlePrivateSchno(para, extras);
                break;
            case "userinfo":
                // Accepts the reply only when its identity equals the stored user's. A missing or
                // different identity counts as an invalid token and retries through
                // requestUserInfo until the retry limit is reached.
                JSONObject userInfo = (JSONObject) para.get(0);
                if (userInfo.has("identity") && userData.getIdentity().equals(userInfo.getString("identity"))) {
                    SessionManager.getInstance(this).saveUser(userInfo);
                    Logger.log(tag, "有效access_token，直接進入APP");
                    openHomePage();
                } else {
                    Logger.log(tag, "===== access_token無效，第 " + loadRetryCount + " 次=====");
                    requestUserInfo();
                }
                break;
            case "allann":
                // The announcement list comes from para and the display settings come from extras.
                showAnnouncements(para, extras);
                break;
            default:
                break;
        }
    }

}
