/*
 * Drives the home screen that the app's main activities share. On creation it loads the signed-in
 * user, builds the drawer menu and the content fragments and, for users who are not tourists,
 * sends several server requests. Their answers all come back through the onSuccess, onFail and
 * onFailure callbacks, keyed by API name. The program-list answer rebuilds the local program
 * records and the tab bar, then asks for program permissions. That answer and the school-list
 * answer each set one of rolesLoaded and programsLoaded; once both are set, the launching
 * notification intent is handled, which may switch identity through ChangeRoleActivity. Subclasses
 * supply the views, the tab descriptors and the tab bar through the abstract methods, and sign-out
 * paths clear the stored session and restart the app.
 */
package app.homepage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import data.DomainRegistry;
import data.PreferenceHelper;
import app.session.SessionManager;
import data.AnnouncementCache;
import data.SchoolCache;
import data.StudentRepository;
import data.ProgramCache;
import data.ClassRepository;
import data.ConfigCache;
import data.LaunchCounter;
import data.AnnounceManager;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.channel.AppChannelFragment;

import app.core.ApiCallback3;
import app.core.TabListener;
import app.callback.ApiCallback;
import app.core.SchoolApp;
import app.core.Logger;
import app.core.MenuListFragment;
import app.core.NavigationBarFragment;
import app.core.SwitchTabFragment;

import apps.AppsGridFragment;

import model.DomainInfo;
import model.ProgramItem;
import model.UserInfo;

import base.BaseActivity;
import base.LocalDataCleaner;

import app.util.RemoteAccessTokenCache;
import app.util.SchoolTypeUtils;
import app.util.DateUtil;
import app.util.DeepLinkHandler;
import app.util.ModuleLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.widget.EmsWidgetProvider;
import app.variant.AppVariant;
import crypto.CipherHelper;
import app.notice.NoticeBuilder;
import app.callback.UploadResultHandler;
import app.net.AppAccountApi;
import app.net.CommonApi;
import app.net.ProgramApi;
import app.net.AnnounceApi;
import app.net.AnnpushApi;
import app.net.BigdataApi;
import app.net.MarkReadApi;
import app.view.HomepageCardsFragment;
import search.SchoolSearchFragment;
import app.bigdata.BigDataFragment;
import app.bigdata.StatisticFragment;

import tw.com.gartavan.app.scss12.schapp.account.AgencyService;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.FullAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.account.RoleUtils;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsService;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardAddVisitorRest;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupStdInfo;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveService;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Abstract base of the home activity. The API helper classes created in this class receive this
 * activity, and their answers arrive at the callback methods it implements.
 */
public abstract class MainBaseActivity extends BaseActivity implements UploadResultHandler, ApiCallback3, TabListener, ApiCallback {
    /**
     * Simple name of the runtime class, used as the log tag: for a subclass
     * app.homepage.MainActivity it is MainActivity, because only the text after the last dot is
     * kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Blocking spinner shown by loadInitialData; nothing else in this class dismisses it except
     * the two App_info_reflash handlers and the offline branch.
     */
    private ProgressDialog loadingDialog;
    protected AlertDialog noticeDialog;

    /**
     * Title and text of the current version notes, filled by showVersionAndAnnouncements from the
     * version_info object (empty strings when it is absent).
     */
    protected String versionTitle;
    protected String versionContent;

    /**
     * Set by the App_info_reflash and getProgauth_web success handlers; whichever of the two
     * answers arrives second finds both true and triggers handleNotificationIntent.
     */
    protected boolean rolesLoaded;
    protected boolean programsLoaded;
    /**
     * Armed by the first back press and disarmed by a task on exitTimer 2000 ms later; a second
     * back press while armed exits the app.
     */
    protected Boolean exitArmed = false;
    /**
     * One timer shared by every back press; each press that arms the exit schedules one disarming
     * task on it.
     */
    protected final Timer exitTimer = new Timer();

    /**
     * Current user read from SessionManager, and replaced by applyRoles when the server sends a
     * fresh record. It is null when the session is broken; initializeMainScreen then stops early
     * and onResume skips its checks.
     */
    protected UserInfo userInfo;
    protected SchoolApp appSettings;
    protected NoticeBuilder schoolListController;

    /**
     * This class assigns only menuFragment and switchTabFragment among these views. rootLayout,
     * bottomBar, drawerLayout and contentContainer are read in onTabSelect, onKeyDown, onResume
     * and switchRole, so the subclass must set them before those run.
     */
    protected ConstraintLayout rootLayout;
    protected NavigationBarFragment bottomBar;
    protected DrawerLayout drawerLayout;
    protected MenuListFragment menuFragment;
    protected SwitchTabFragment switchTabFragment;
    protected FrameLayout contentContainer;

    /**
     * Launcher registered in onCreate; every result it delivers reopens the apps grid's SSO login
     * dialog.
     */
    protected ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Content fragments created again on each initializeMainScreen and swapped into R.id.container
     * by onTabSelect according to the tab tag.
     */
    protected BaseHomeFragment appsGridFragment;
    protected HomepageCardsFragmentBase cardsFragment;
    protected AppChannelFragment eduPushFragment;
    protected SchoolSearchFragment schoolSearchFragment;
    protected StatisticFragment statisticFragment;
    protected BigDataFragment statisticNewFragment;

    /**
     * Tab descriptors read by index in onTabSelect and showSwitchTabs. This class never assigns
     * the field after initialising it, so buildMenuItems must fill it.
     */
    protected List<JSONObject> menuItems = new ArrayList<>();
    /**
     * Index of the selected tab, kept across showSwitchTabs rebuilds so that the same tab stays
     * selected.
     */
    protected int currentTabIndex = 0;
    /**
     * Selectable identities as JSON, indexed by switchRole. applyRoles rebuilds the list from the
     * filtered server roles, and handleNotificationIntent rebuilds it from DomainRegistry.
     */
    protected List<JSONObject> roleItems = new ArrayList<>();

    private final ArrayList<JSONObject> pendingItems = new ArrayList<>();
    /**
     * The rating prompt appears only on the launch where the recorded count equals exactly this
     * value, not on later launches.
     */
    private final int ratingThreshold = 50;
    /**
     * Counts answers to the updateToken and deleteUserDevice requests, successes and failures
     * alike. refreshSession(true) resets it, and when it reaches 2 the session is cleared.
     */
    private int tokenFailCount = 0;
    /**
     * Unread broadcast count, set by updateUnreadCount and onBadgeCountChanged just before each
     * tab rebuild.
     */
    protected int unreadCount = 0;

    /**
     * True until the first getProgram failure; it allows exactly one retry against the API URL.
     */
    private boolean firstLoad = true;
    /**
     * Set to true by applyRoles when the user's grade is listed with school-year type 4.
     */
    boolean quarterSystem = false;

    public static MainBaseActivity currentInstance;

    /**
     * Records this launch with LaunchCounter, then shows the rating prompt if the count has
     * reached the threshold. Confirm opens this package's store page through the market scheme and
     * falls back to the web store page when no app handles that scheme. Close and cancel only
     * dismiss the dialog.
     */
    private void showRatingDialog() {
        // 評分計數
        LaunchCounter.getInstance(this).record(DateUtil.getDate(8));
        if (LaunchCounter.getInstance(this).getCount() == ratingThreshold) { // showing dialog
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_show_score, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(dialogView);

            ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
            AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
            AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

            AlertDialog alertDialog = dialogBuilder.create();
            // A transparent window background, so only the custom layout draws the dialog's shape.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Clears six local caches, then asks the server for fresh app info; its App_info_reflash
     * answer feeds applySchoolList and marks the roles as loaded.
     */
    private void loadInitialData() {
        // The loading dialog cannot be cancelled. It is dismissed by the App_info_reflash
        // success or failure handler. Without a network, no request is sent, so it is dismissed
        // at once.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // The caches are cleared even when offline, so without a network the screen starts with
        // them empty.
        ClassRepository.getInstance(this).clear();
        AnnouncementCache.getInstance(this).clear();
        SchoolCache.getInstance(this).clear();
        ProgramCache.getInstance(this).clear();
        StudentRepository.getInstance(this).clear();
        ConfigCache.getInstance(this).clear();

        if (appSettings.isNetworkAvailable(this)) {
            JSONObject jsonObject = new JSONObject();
            new CommonApi(this).loadAppInfoReflash(appSettings.getDomain(), jsonObject, appSettings.getAccessToken());
        } else {
            loadingDialog.dismiss();
        }
    }

    /**
     * Sends a log_record entry with the user's identity, school and device ID to the agency URL.
     * It is called only when the is_agency preference is set. Any failure while building or
     * sending the entry is printed and dropped.
     */
    private void reportAgencyDeviceLog() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("domain", SchoolApp.getInstance().getDomain());
            obj.put("name", userInfo.getName());
            obj.put("idno", userInfo.getIdno());
            obj.put("posname", userInfo.getPosName());
            obj.put("role", userInfo.getRole());
            obj.put("method", "log_record");
            obj.put("schno", userInfo.getSchNo());
            obj.put("deviceid", SchoolApp.getInstance().getAppDeviceId());
            obj.put("schname", userInfo.getSchName());
            ProgramApi api = new ProgramApi(this);
            api.loadAgencyDevice("agency_device_log_record", SchoolApp.getInstance().getAgencyUrl(), obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends app, device and user identifiers as a deleteUserDevice request, whose answer counts
     * toward tokenFailCount. A JSON error still sends whatever fields were put before it.
     */
    private void fetchMaintenanceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", appSettings.getAppId());
            jsonObject.put("deviceid", appSettings.getAppDeviceId());
            jsonObject.put("domain", appSettings.getDomain());
            jsonObject.put("access_token", userInfo.getAccessToken());
            jsonObject.put("idno", userInfo.getIdno());
            jsonObject.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppAccountApi api = new AppAccountApi(this);
        api.deleteUserDevice(appSettings.getApiUrl(), jsonObject);
    }

    /**
     * Asks the server to disable the current access token. The updateToken answer is the second of
     * the two answers that tokenFailCount waits for.
     */
    private void disableAccessToken() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "disableAccessToken");
            jsonObject.put("access_token", appSettings.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonApi api = new CommonApi(this);
        api.updateToken(appSettings.getDomain(), jsonObject, appSettings.getAccessToken());
    }

    /**
     * Sends every key of appOpenPrograms as special_programs in a getByCa request. It is called
     * from applyProgramList right after setAppOpenPrograms, so the keys are those of the current
     * program list.
     */
    private void requestSpecialPrograms() {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String s : appSettings.getAppOpenPrograms().keySet()) array.put(s);
            json.put("method", "getByCa");
            json.put("special_programs", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new CommonApi(this).loadProgramAuth(appSettings.getDomain(), json, appSettings.getAccessToken());
    }

    /**
     * Requests the server announcements for this app, county, school and version; the
     * getServerAnnounce answer goes to showVersionAndAnnouncements.
     */
    private void fetchAnnouncements() {
        try {
            JSONObject json = new JSONObject();
            json.put("method", "allann");
            json.put("ostype", "1");
            json.put("appid", SchoolApp.getInstance().getAppId());
            json.put("domain", appSettings.getDomain());
            json.put("country_id", userInfo.getCountyId());
            json.put("schno", userInfo.getSchNo());
            json.put("version_name", appSettings.getVersionName());
            json.put("version_id", getString(R.string.maintain_version_id));

            AnnounceApi api = new AnnounceApi(this);
            api.loadServerAnnounce(appSettings.getServiceUrl(), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a crash report string to the exception log, cutting four fields out of the report
     * text by the labels it contains.
     */
    private void uploadErrorReport(String report) {
        AppAccountApi api = new AppAccountApi(this);
        JSONObject jsonObject = new JSONObject();
        // If any of the labels is missing, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException, which the JSONException catch below does not take.
        try {
            jsonObject.put("access_token", appSettings.getAccessToken());
            jsonObject.put("domain", appSettings.getDomain());
            jsonObject.put("deviceid", appSettings.getAppDeviceId());
            jsonObject.put("ostype", "0");
            jsonObject.put("typeno", appSettings.getDeviceModel());
            jsonObject.put("osver", appSettings.getOsVersion());
            jsonObject.put("optype", "ALLE");
            jsonObject.put("opid", userInfo.getIdnoMd5());
            jsonObject.put("schno", userInfo.getSchNo());
            jsonObject.put("idno_md5", userInfo.getIdnoMd5());
            jsonObject.put("errorappid", getPackageName());
            // Takes the text from the Error Model label up to the Error Program label, then drops
            // the label, newlines, spaces and the package prefix. With package p.q, the text
            // "Error Model: p.q.MainActivity\n" gives MainActivity.
            jsonObject.put("errormodel", report.substring(report.indexOf("Error Model: "), report.indexOf("Error Program: ")).replace("Error Model: ", "").replace("\n", "").replace(" ", "").replace(getPackageName() + ".", ""));
            jsonObject.put("errorprogram", report.substring(report.indexOf("Error Program: "), report.indexOf("Phone Model: ")).replace("Error Program: ", "").replace("\n", "").replace(" ", ""));
            // The error message runs from the Stack label to the end of the report, with the
            // end-of-report marker text removed.
            jsonObject.put("errormessage", report.substring(report.indexOf("Stack:\n")).replace("****  End of current Report ***", ""));
            jsonObject.put("appversion", report.substring(report.indexOf("Version: "), report.indexOf("Package: ")).replace("Version: ", "").replace("\n", "").replace(" ", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        api.insertAppExceptionLog(appSettings.getApiUrl(), jsonObject);
    }

    /**
     * Registers this device with the server. The request carries the user's county, school, role,
     * class and term fields, the device and OS details, the push registration ID, and the auths
     * stored locally for this user and school.
     */
    private void uploadDeviceInfo() {
        AppAccountApi api = new AppAccountApi(this);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("domain", appSettings.getDomain());
            jsonObject.put("access_token", userInfo.getAccessToken());
            jsonObject.put("county", userInfo.getCounty());
            jsonObject.put("county_id", userInfo.getCountyId());
            jsonObject.put("schno", userInfo.getSchNo());
            jsonObject.put("schname", userInfo.getSchName());
            jsonObject.put("schtype", userInfo.getSchType());
            jsonObject.put("role", userInfo.getRole());
            jsonObject.put("idno", userInfo.getIdno());
            jsonObject.put("posname", userInfo.getPosName());
            jsonObject.put("clsno", userInfo.getClsNo());
            jsonObject.put("seyear", userInfo.getSeYear());
            jsonObject.put("sesem", userInfo.getSeSem());
            jsonObject.put("deviceid", appSettings.getAppDeviceId());
            jsonObject.put("ostype", "0");
            jsonObject.put("typeno", appSettings.getDeviceModel());
            jsonObject.put("osver", appSettings.getOsVersion());
            jsonObject.put("regid", appSettings.getRegId());
            jsonObject.put("appid", appSettings.getAppId());
            jsonObject.put("auths", PreferenceHelper.getInstance(this).getAuths(userInfo.getIdno(), userInfo.getSchNo()));
            jsonObject.put("version_id", getString(R.string.maintain_version_id));
            jsonObject.put("app_version", appSettings.getVersionName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.registerDevice(appSettings.getApiUrl(), jsonObject);
    }

    /**
     * Static entry point used by the sign-out button of the broken-session dialog.
     */
    static void runLogout(MainBaseActivity activity) {
        activity.clearSessionAndRestart();
    }

    /**
     * Acts on a web-login link passed in the webDeepLinkUri extra. Only the path
     * /app_authorize_weblogin/auth is handled: its uuid goes to DeepLinkHandler as a QR-code
     * authorization. Parse and JSON errors are printed and ignored.
     */
    private void handleWebAuthDeepLink() {
        String deeplinkStr = getIntent().getStringExtra("webDeepLinkUri");
        if (deeplinkStr != null && !"".equals(deeplinkStr)) {
            try {
                Uri deeplinkUri = Uri.parse(deeplinkStr);
                String authenticate_model = deeplinkUri.getPath();
                if (authenticate_model.equals("/app_authorize_weblogin/auth")) {
                    String uuid = deeplinkUri.getQueryParameter("uuid");
                    Logger.log(logTag, "DeepLink_Intent_Uuid = " + uuid);
                    JSONObject arg = new JSONObject();
                    arg.put("uuid", uuid);
                    arg.put("auth_type", "qrcode");
                    DeepLinkHandler.handle(this, "app_authorize_weblogin", arg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the pickup student screen only when every condition holds: a web-pickup program record
     * exists, its auth is not "0", the intent asked for it with goPickupStdInfo, and the user is a
     * parent.
     */
    private void showPickupIfNeeded() {
        ProgramItem pickup = PreferenceHelper.getInstance(this).find("web-pickup");
        if (pickup != null && !pickup.getAuth().equals("0") && getIntent().getBooleanExtra("goPickupStdInfo", false) && userInfo.getRole().equals("par")) {
            startActivity(new Intent(this, PickupStdInfo.class));
        }
    }

    /**
     * Forwards a webGuardUri extra to the visitor registration screen. It is called from
     * applyProgramAuth, so it runs only after the program permissions have been applied.
     */
    private void handleGuardDeepLink() {
        String guardUri = getIntent().getStringExtra("webGuardUri");
        if (guardUri != null) {
            Intent intent = new Intent(this, GuardAddVisitorRest.class);
            intent.putExtra("webGuardUri", guardUri);
            startActivity(intent);
        }
    }

    /**
     * Acts on the launching intent's extras once both the school list and the program permissions
     * have loaded. A crash report extra is uploaded first. For a push notification the method
     * decides whether it targets another identity. If so, it switches to the closest matching
     * stored identity; otherwise it marks the message read and clears the pending flag.
     */
    private void handleNotificationIntent() {
        if (getIntent().hasExtra("report")) {
            String report = getIntent().getStringExtra("report");
            Logger.log(logTag, report);
            uploadErrorReport(report);
        }

        Bundle extras = getIntent().getExtras();
        // Without extras the method stops here; the report check above reads its extra through
        // hasExtra and so runs even then.
        if (extras == null) return;

        boolean fromNotification = extras.getBoolean("notification", false);
        // Proceeds only for a notification launch or for a notification left pending by an earlier
        // pass. Setting the flag lets switchRole forward these extras to ChangeRoleActivity.
        if (!appSettings.hasPendingNotification() && !fromNotification) return;

        appSettings.setPendingNotification(true);

        String deepLinkProgName = extras.getString("module");
        String targetModule = (deepLinkProgName == null) ? "" : deepLinkProgName;
        String targetSchoolNo = extras.getString("schno");
        String targetRole = extras.getString("revrole");
        String targetStudentId = extras.getString("revstdid");
        String targetPositionId = extras.getString("revposid");

        // Broadcast pushes never switch identity; the message is marked read at once.
        if (targetModule.equals("edu_annpush")) {
            // A missing messageid becomes 0. A non-numeric one throws NumberFormatException, which
            // is caught by the onSuccess handler that called this method.
            int annID = Integer.parseInt(extras.getString("messageid", "0"));
            markMessageRead(annID);
            appSettings.setPendingNotification(false);
            return;
        }

        // A switch is needed when the school differs or the role differs. For the same par or sch
        // role, it is needed when a named child or position differs from the current one; the same
        // role of any other kind always switches. No named school, or the same school with no
        // named role, never switches.
        boolean needSwitchIdentity = false;
        if (targetSchoolNo == null || targetSchoolNo.isEmpty()) {
            Logger.log(logTag, "推播沒指定學校，不切換");
        } else {
            String currentSchool = userInfo.getSchNo();
            if (targetSchoolNo.equals(currentSchool)) {
                if (targetRole == null || targetRole.isEmpty()) {
                    Logger.log(logTag, "同校不指定身份，不切換");
                } else {
                    String currentRole = userInfo.getRole();
                    if (targetRole.equals(currentRole)) {
                        if (targetRole.equals("par")) {
                            Logger.log(logTag, "確認登入的小孩");
                            if (targetStudentId == null || targetStudentId.isEmpty()) {
                                Logger.log(logTag, "同身份不指定子女，不切換");
                            } else {
                                boolean isDifferentChild = !targetStudentId.equals(userInfo.getStdId());
                                needSwitchIdentity = isDifferentChild;
                            }
                        } else if (targetRole.equals("sch")) {
                            Logger.log(logTag, "確認登入的職務");
                            if (targetPositionId == null || targetPositionId.isEmpty()) {
                                Logger.log(logTag, "同身份不指定職務，不切換");
                            } else {
                                boolean isDifferentPos = !targetPositionId.equals(userInfo.getPosId());
                                needSwitchIdentity = isDifferentPos;
                            }
                        } else {
                            needSwitchIdentity = true;
                        }
                    } else {
                        needSwitchIdentity = true;
                    }
                }
            } else {
                needSwitchIdentity = true;
            }
        }

        if (needSwitchIdentity) {
            // roleItems is rebuilt from every stored identity in DomainRegistry order, so the
            // indices chosen below refer to this list. loginChk marks the current identity, which
            // switchRole then ignores.
            roleItems = new ArrayList<>();
            String currentRoleIndex = userInfo.getCaIndex();

            for (DomainInfo domain : DomainRegistry.getInstance(this).getAll()) {
                JSONObject roleJson = new JSONObject();
                try {
                    roleJson.put("idno", userInfo.getIdno());
                    roleJson.put("posid", domain.getPosId());
                    roleJson.put("posname", domain.getPosName());
                    roleJson.put("ca_index", domain.getCaIndex());
                    roleJson.put("name", domain.getName());
                    roleJson.put("schno", domain.getSchNo());
                    roleJson.put("schname", domain.getSchName());
                    roleJson.put("seyear", domain.getSeYear());
                    roleJson.put("sesem", domain.getSeSem());
                    roleJson.put("school_type", domain.getSchoolType());
                    roleJson.put("role", domain.getRole());
                    roleJson.put("stdname", domain.getStdName());
                    roleJson.put("loginChk", currentRoleIndex.equals(domain.getCaIndex()));
                    roleJson.put("isHeader", false);
                    roleJson.put("type", "role");
                    roleJson.put("stdid", domain.getStdId());
                    roleJson.put("stdclsname", domain.getStdClsName());
                    roleJson.put("stdseatno", domain.getStdSeatNo());
                    roleJson.put("domain", domain.getDomain());
                    roleJson.put("domain_prefix", domain.getDomainPrefix());
                    roleJson.put("pic", domain.getPic());
                    roleJson.put("userid", domain.getUserId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                roleItems.add(roleJson);
            }

            // Three levels of match are tracked: school only; school and role; and school, role
            // and position (for sch) or child (for par). Example: entries 0 and 1 are both at the
            // target school with role sch and positions 1 and 2, and the target position is 2. At
            // i=1 all three indices become 1; at i=0 the first two drop to 0, so switchRole(1) is
            // called.
            int bestSchoolIndex = -1;
            int bestSchoolAndRoleIndex = -1;
            int bestSchoolRoleAndChildIndex = -1;

            // Scanning from the last entry down lets the lowest matching index win at each level.
            for (int i = roleItems.size() - 1; i >= 0; i--) {
                JSONObject item = roleItems.get(i);
                String schno = item.optString("schno");
                String role = item.optString("role");

                if (schno == null || !schno.equals(targetSchoolNo)) continue;

                bestSchoolIndex = i;

                // A notification without a role stops at a school-level match.
                if (targetRole == null || !role.equals(targetRole)) continue;

                bestSchoolAndRoleIndex = i;

                if (role.equals("sch")) {
                    String posid = item.optString("posid");
                    if (targetPositionId != null && posid.equals(targetPositionId)) {
                        bestSchoolRoleAndChildIndex = i;
                    }
                } else if (role.equals("par")) {
                    String stdid = item.optString("stdid");
                    if (targetStudentId != null && stdid.equals(targetStudentId)) {
                        bestSchoolRoleAndChildIndex = i;
                    }
                }
            }

            // The most specific match wins. If that entry is the current identity, switchRole
            // returns at once and the pending flag stays set. When no stored identity belongs to
            // the target school, the message is only marked read.
            if (bestSchoolRoleAndChildIndex >= 0) {
                switchRole(bestSchoolRoleAndChildIndex);
            } else if (bestSchoolAndRoleIndex >= 0) {
                switchRole(bestSchoolAndRoleIndex);
            } else if (bestSchoolIndex >= 0) {
                switchRole(bestSchoolIndex);
            } else {
                int annID = Integer.parseInt(extras.getString("messageid", "0"));
                markMessageRead(annID);
                appSettings.setPendingNotification(false);
                return;
            }
        } else {
            int annID = Integer.parseInt(extras.getString("messageid", "0"));
            markMessageRead(annID);
            appSettings.setPendingNotification(false);
        }
    }

    /**
     * Loads the settings and the current user, creates the content fragments and the drawer menu,
     * and starts the agency and widget services when needed. It then lets the subclass build its
     * views and starts loading. Tourists get only the tab bar and the program request. Other users
     * also register the device, fetch announcements and app info, and have the pickup and
     * web-login extras handled.
     */
    private void initializeMainScreen() {
        appSettings = SchoolApp.getInstance();
        schoolListController = new NoticeBuilder(this);

        userInfo = SessionManager.getInstance(this).getCurrentUser();
        // With no stored user the rest is skipped and the fragments stay null; the dialog offers
        // sign-out, restart or cancel.
        if (userInfo == null) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("登入狀態異常，請重新登入或是重啟")
                    .setPositiveButton("登出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runLogout(MainBaseActivity.this);
                        }
                    }).setNeutralButton("重啟", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            restartApp();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }

        eduPushFragment = AppChannelFragment.newInstance();
        appsGridFragment = AppsGridFragment.newInstance();
        cardsFragment = HomepageCardsFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statisticFragment = StatisticFragment.newInstance();
        statisticNewFragment = BigDataFragment.newInstance();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("is_agency", false)) {
            startService(new Intent(getBaseContext(), AgencyService.class));
            reportAgencyDeviceLog();
        }

        // The EMS service is started only when at least one EmsWidgetProvider widget is placed on
        // the home screen.
        AppWidgetManager appWidgetManager = (AppWidgetManager)getSystemService(Context.APPWIDGET_SERVICE);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, EmsWidgetProvider.class));
        if (widgetIds.length > 0) startService(new Intent(getBaseContext(), EmsService.class));

        setupMenuFragment();

        // Subclass views are built before any request is sent. The tourist branch calls
        // showSwitchTabs at once, which goes through onTabSelect and needs bottomBar and
        // contentContainer.
        initSubclassViews();

        if (userInfo.getRole().equals("tourist")) {
            showSwitchTabs();
            reportLoginArgs();
        } else {
            uploadDeviceInfo();
            fetchAnnouncements();
            loadInitialData();
            reportLoginArgs();
            showPickupIfNeeded();
            handleWebAuthDeepLink();
        }
    }

    /**
     * Runs for every result from activityLauncher, whatever its result code, and reopens the apps
     * grid's SSO login dialog.
     */
    private void onActivityResultRefresh(ActivityResult result) {
        appsGridFragment.showSsoLoginDialog();
    }

    /**
     * Deletes the ALLE entry from the Android keystore and resets the agency preferences, then
     * clears the session and app data and restarts. A keystore or preference failure is printed,
     * and the session is still cleared.
     */
    private void clearSessionAndRestart() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry("ALLE");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("is_agency", false);
            edit.putString("agency_time", "");
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SessionManager.getInstance().clear();
        App.getInstance().clear();
        restartApp();
    }

    /**
     * Opens the detail screen for the first message of a getappmessage2 answer, passing its id and
     * the notification flag; an empty array opens nothing.
     */
    private void openMessageHub(JSONArray array) throws JSONException {
        if (array.length() > 0) {
            JSONObject obj = array.getJSONObject(0);
            String rawdata = obj.has("rawdata") ? obj.getString("rawdata") : "";
            int msgid = obj.optInt("id");
            Intent intent = new Intent(this, QualaTroDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("notification", true);
            bundle.putString("messageid", String.valueOf(msgid));
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Filters the server roles and stores them in roleItems and DomainRegistry. Then it either
     * refreshes the current identity from the server data or, when the current identity was
     * filtered out, switches to the first remaining role.
     */
    private void applyRoles(JSONArray array) throws JSONException {
        JSONArray data = RoleUtils.filterRoles(this, array);

        // When every role is filtered out, the numbered reasons are shown: two reasons give
        // "1.<first>\n2.<second>\n". Confirming runs refreshSession(true), which disables the
        // token, deregisters the device and clears local data.
        if (data.length() == 0) {
            String message = "";
            for (int i = 0; i < RoleUtils.errorMessages.size(); i++) {
                message += String.format("%s.%s\n", i + 1, RoleUtils.errorMessages.get(i));
            }
            new AlertDialog.Builder(this)
                .setTitle("目前您無可使用之身分，所有身分因以下幾點原因被過濾：")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        refreshSession(true);
                    }
                })
                .show();
            return;
        }

        roleItems = new ArrayList<>();
        String currentRole = userInfo.getCaIndex();

        for (int i = 0; i < data.length(); i++) {
            JSONObject roleJson = data.getJSONObject(i);
            roleJson.put("idno", userInfo.getIdno());
            roleJson.put("name", userInfo.getName());
            roleJson.put("school_type", roleJson.optString("schooltype"));
            roleJson.put("loginChk", currentRole.equals(roleJson.optString("ca_index")));
            roleJson.put("isHeader", false);
            roleJson.put("type", "role");
            roleItems.add(roleJson);
        }

        // containsLogin becomes true when the current ca_index survived the filtering.
        boolean containsLogin = false;
        for (int i = 0; i < data.length(); i++) {
            JSONObject roleJson = data.optJSONObject(i);
            if (roleJson.optString("ca_index").equals(userInfo.getCaIndex())) {
                containsLogin = true;
                break;
            }
        }

        DomainRegistry.getInstance(this).saveAll(data, userInfo.getName(), userInfo.getIdno());

        if (containsLogin) {
            // The fresh record is taken from the unfiltered array at the position named by
            // ca_index, so ca_index must be a valid index into that array.
            JSONObject target = array.getJSONObject(Integer.parseInt(userInfo.getCaIndex()));
            SessionManager.getInstance(this).setCurrentUser(target);
            userInfo = SessionManager.getInstance(this).getCurrentUser();
            refreshRoleUi();
            if (userInfo.getRole().equals("par") || userInfo.getRole().equals("std")) {
                String schoolyeartype = target.optString("schoolyeartype");
                String schoolyearno2 = target.optString("schoolyearno2");

                // schoolyearno2 and schoolyeartype are parallel comma lists. With "1,2,3" and
                // "2,2,4" and class number "301", the first character 3 is at index 2, whose type
                // is 4, so quarterSystem becomes true. An empty class number makes substring
                // throw.
                String[] schoolyeartypeList = schoolyeartype.split(",");
                String[] schoolyearno2List = schoolyearno2.split(",");

                String clsno = userInfo.getClsNo().substring(0, 1);
                int index = Arrays.asList(schoolyearno2List).indexOf(clsno);

                if (index >= 0 && schoolyeartypeList[index].equals("4")) {
                    quarterSystem = true;
                }
            }
        } else {
            // No role matches the current one, so the first filtered role is chosen; none carries
            // loginChk, so switchRole goes ahead.
            switchRole(0);
        }
    }

    /**
     * Hands the school list and the current school number to the notice controller, then lets the
     * subclass redraw its identity display.
     */
    private void applySchoolList(JSONArray array) throws JSONException {
        schoolListController.syncLists(array, userInfo.getSchNo());
        refreshRoleUi();
    }

    /**
     * Always creates a new MenuListFragment. It is added when the slot is empty and replaces the
     * one already there otherwise, such as a fragment restored after recreation.
     */
    private void setupMenuFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment fragment1 = fragmentManager.findFragmentById(R.id.menulist);
        if (fragment1 == null) {
            menuFragment = new MenuListFragment(this, appSettings);
            fragmentTransaction.add(R.id.menulist, menuFragment);
            fragmentTransaction.commit();
        } else {
            menuFragment = new MenuListFragment(this, appSettings);
            fragmentTransaction.replace(R.id.menulist, menuFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Fills the drawer from the settings' menu program list; both callers run buildProgramList
     * just before it.
     */
    private void loadMenuPrograms() {
        JSONArray array = appSettings.getMenuPrograms();
        menuFragment.setMenuItems(array);
    }

    /**
     * Applies the program-permission answer in order: roles, granted programs, special-program
     * removals, built-in entries, then a rebuild of the program list and of every view that shows
     * it. An empty answer changes nothing.
     */
    private void applyProgramAuth(JSONArray array, JSONObject jsonObject) throws JSONException {
        if (array.length() < 1) return;

        JSONObject object = array.getJSONObject(0);
        JSONArray roles = object.getJSONArray("roles");
        JSONArray progs = object.getJSONArray("progs");

        applyRoles(roles);
        RemoteAccessTokenCache.refreshAll();

        for (int i = 0; i < progs.length(); i++) {
            JSONObject progJson = progs.getJSONObject(i);
            // A program without an auth field counts as "0" and is not stored.
            String auth = progJson.has("auth") ? progJson.getString("auth") : "0";
            String programType = progJson.optString("prog_dir");
            if (!"0".equals(auth)) {
                PreferenceHelper.getInstance(this).insertFromJson(progJson);
            }
        }

        JSONObject special = jsonObject.has("special_programs") ? jsonObject.getJSONObject("special_programs") : new JSONObject();
        Iterator<String> iterator = special.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Only the string "0" removes a program; a numeric 0 in the JSON is not equal to it
            // and is only logged.
            if ("0".equals(special.get(key))) {
                PreferenceHelper.getInstance(this).delete(key);
                Logger.log(logTag, "特殊權限模組，移除" + key);
            } else {
                Logger.log(logTag, "特殊權限模組，" + key + " = " + special.get(key));
            }
        }

        // The message hub is added when the server did not grant it, and so is the lesson schedule
        // for users who hold act_register.
        if (PreferenceHelper.getInstance(this).find("web-msg_hub") == null) {
            ProgramItem programItem = new ProgramItem(null, "", "", "", "4", "訊息通知", "web-msg_hub", "1021", true);
            PreferenceHelper.getInstance(this).insert(programItem);
        }

        if (PreferenceHelper.getInstance(this).find("web-lsnmgt") == null && PreferenceHelper.getInstance(this).find("act_register") != null) {
            ProgramItem programItem = new ProgramItem(null, "", "", "", "1", "教學課表", "web-lsnmgt", "0305", false);
            PreferenceHelper.getInstance(this).insert(programItem);
        }

        // app-absent takes over web-absent's auth value when both records exist.
        if (PreferenceHelper.getInstance(this).find("app-absent") != null) {
            ProgramItem absent = PreferenceHelper.getInstance(this).find("web-absent");
            if (absent != null) {
                String auth = absent.getAuth();
                PreferenceHelper.getInstance(this).updateAuth("app-absent", auth);
            }
        }

        // A single learning-resources entry is added when the flag or any of these modules is
        // enabled.
        if (appSettings.learningResourcesEnabled ||
            appSettings.isModuleEnabled("knowledge_video") ||
            appSettings.isModuleEnabled("ntpc_art") ||
            appSettings.isModuleEnabled("ntpc_junyi") ||
            appSettings.isModuleEnabled("ntpc_learn") ||
            appSettings.isModuleEnabled("ntpc_pagamo") ||
            appSettings.isModuleEnabled("ntpc_adl") ||
            appSettings.isModuleEnabled("ntpc_google")) {
            ProgramItem item = new ProgramItem(null, "", "", "", "1", "學習資源", "module_custom_entrance", "-9999", false);
            PreferenceHelper.getInstance(this).insert(item);
        }

        // The program list is rebuilt only after all the inserts, deletes and auth updates above.
        appSettings.buildProgramList(this, userInfo.getRole(), userInfo.getSchNo());

        cardsFragment.refreshCards();
        appsGridFragment.refreshPrograms();
        HomepageCardsFragmentBase.needsReloadFlag = true;

        loadMenuPrograms();
        // The statistics tabs rest on the permissions just restored: the tab bar is built again.
        if (switchTabFragment != null) switchTabFragment.setItems(buildMenuItems());
        handleGuardDeepLink();

        // The emswidget extra is reset on the intent before the EMS screen opens, so a later
        // permissions answer does not open it again.
        boolean emsWidget = getIntent().getBooleanExtra("emswidget", false);
        if (emsWidget) {
            getIntent().putExtra("emswidget", false);
            Intent intent = new Intent(this, EmsSchMainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("prog_name_en", "app-ems");
            intent.putExtra("prog_name_en", "app-ems");
            intent.putExtra("emswidget", emsWidget);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the local program records from the getProgram answer. A program is kept when the
     * column for the user's role is "1": par, std, sch (also used for sol) or citizen (for tourist
     * and crd); any other role keeps none. RWD-type programs go to a separate list, and the rest
     * enter appOpenPrograms under their English name and any alias. PreferenceHelper is cleared
     * first, so only records added here and later in applyProgramAuth remain.
     */
    private void applyProgramList(JSONArray array, JSONObject jsonObject) throws JSONException {
        JSONArray methods = jsonObject.has("method_list") ? jsonObject.getJSONArray("method_list") : new JSONArray();
        PreferenceHelper.getInstance(this).clear();

        Map<String, JSONObject> programMap = new HashMap<>();
        List<JSONObject> customRwdList = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject prog = array.getJSONObject(i);
            String role = userInfo.getRole();
            String visible;

            switch (role) {
                case "par":
                    visible = prog.optString("par"); break;
                case "std":
                    visible = prog.optString("std"); break;
                case "sch":
                case "sol":
                    visible = prog.optString("sch"); break;
                case "tourist":
                case "crd":
                    visible = prog.optString("citizen"); break;
                default:
                    visible = "0"; break;
            }

            if (!visible.equals("1")) continue;

            String appOnly = prog.optString("app_only_switch");
            String programType = prog.optString("program_type");
            String envs = prog.optString("program_name_en");

            if ("RWD".equals(programType) || "CUSTOM_RWD".equals(programType) || "ALLE_OAUTH".equals(programType)) {
                customRwdList.add(prog);
            } else {
                // App-only programs, and the two health programs for parents, get a local record
                // at once.
                if (appOnly.equals("1") || (role.equals("par") && (envs.equals("stdhealth") || envs.equals("web-health")))) {
                    ProgramItem programItem = new ProgramItem(null, "", "", "", "1", prog.optString("program_name"), envs, "-9999", false);
                    PreferenceHelper.getInstance(this).insert(programItem);
                }
                programMap.put(envs, prog);
                if (appSettings.getProgramAliases().containsKey(envs)) {
                    programMap.put(appSettings.getProgramAliases().get(envs), prog);
                }
            }
        }

        appSettings.setAppOpenPrograms(programMap);
        appSettings.setAppCustomRwdPrograms(customRwdList);

        Logger.log(logTag, "appOpenPrograms = " + appSettings.getAppOpenPrograms().keySet());
        Logger.log(logTag, "appCustomRWDPrograms = " + appSettings.getAppCustomRwdPrograms());

        // Staff get the methods their sch column allows, plus ibeacon_punchin as "-1" when its
        // function switch is "1". Parents and students get the methods their own column allows,
        // and every other role gets all methods.
        HashMap<String, String> methodFilterMap = new HashMap<>();

        for (int i = 0; i < methods.length(); i++) {
            JSONObject prog = methods.getJSONObject(i);
            String envs = prog.optString("program_name_en");
            if (userInfo.getRole().equals("sch")) {
                if (!prog.optString("sch").equals("1")) {
                    if ("ibeacon_punchin".equals(envs) && "1".equals(prog.optString("is_func_switch"))) {
                        methodFilterMap.put(envs, "-1");
                    }
                } else {
                    methodFilterMap.put(envs, "");
                }
            } else if (userInfo.getRole().equals("par")) {
                if (prog.optString("par").equals("1")) methodFilterMap.put(envs, "");
            } else if (userInfo.getRole().equals("std")) {
                if (prog.optString("std").equals("1")) methodFilterMap.put(envs, "");
            } else {
                methodFilterMap.put(envs, "");
            }
        }

        appSettings.setMethodFilterMap(methodFilterMap);
        Logger.log(logTag, "methodFilterMap = " + methodFilterMap);

        // Tourists finish the program list here. Other users get the tab bar, then the permissions
        // request that completes the program list, and the unread count request.
        if (userInfo.getRole().equals("tourist")) {
            appSettings.buildProgramList(this, userInfo.getRole(), userInfo.getSchNo());

            appsGridFragment.refreshPrograms();
            cardsFragment.refreshCards();

            loadMenuPrograms();
            refreshRoleUi();
        } else {
            showSwitchTabs();
            requestSpecialPrograms();
            fetchAnnouncementDetail();
        }
    }

    /**
     * Shows the version notes once for each installed version name, then opens the full-screen
     * announcement view when there are announcements to show.
     */
    private void showVersionAndAnnouncements(JSONArray array, JSONObject jsonObject) throws JSONException {
        String currentVersion = appSettings.getVersionName();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String savedVersion = preferences.getString("version_name", "");

        JSONObject versionInfo = jsonObject.has("version_info") ? jsonObject.getJSONObject("version_info") : new JSONObject();
        versionTitle = versionInfo.optString("title");
        versionContent = versionInfo.optString("content");

        // The saved version is updated before the dialog, so the dialog appears at most once per
        // version, and never when the content is empty.
        if (!currentVersion.equals(savedVersion)) {
            preferences.edit().putString("version_name", currentVersion).apply();

            if (versionContent.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(versionTitle);
                builder.setMessage(versionContent);
                builder.setPositiveButton("確定", null);
                builder.create().show();
            }
        }

        JSONArray toShow = new JSONArray();
        // When the answer is flagged as blocked, only blocked announcements are shown and the
        // screen is told to block. Otherwise only unread ones are shown. A route without a blocked
        // field makes getBoolean throw, and the onSuccess catch stops the rest.
        boolean forceShow = jsonObject.optBoolean("blocked");

        for (int i = 0; i < array.length(); i++) {
            JSONObject route = array.getJSONObject(i);
            int id = route.optInt("id");
            if(forceShow){
                if(route.getBoolean("blocked")) toShow.put(route);
            } else {
                if (!AnnounceManager.getInstance(this).isRead(id)) {
                    toShow.put(route);
                }
            }
        }

        if (toShow.length() > 0) {
            Intent intent = new Intent(this, FullAnnounceActivity.class);
            intent.putExtra("showData", toShow.toString());
            intent.putExtra("blocked", forceShow);
            startActivity(intent);
        }
    }

    /**
     * Reports the login to the program service. School, role and school type go in plain fields.
     * Domain, identity and position, plus the child ID for parents, are encrypted by CipherHelper
     * into args. The getProgram answer feeds applyProgramList, and a first failure retries once
     * against the API URL.
     */
    protected void reportLoginArgs() {
        try {
            JSONObject args = new JSONObject();
            args.put("schno", userInfo.getSchNo());
            args.put("role", userInfo.getRole());
            args.put("schtype",userInfo.getSchType());

            JSONObject encJson = new JSONObject();
            encJson.put("domain", appSettings.getDomain());
            encJson.put("identity", userInfo.getIdno());
            encJson.put("posid", userInfo.getPosId());
            encJson.put("posname", userInfo.getPosName());

            boolean isParent = "par".equals(userInfo.getRole());
            if (isParent) encJson.put("stdid", userInfo.getStdId());

            Logger.log(logTag, "encJson=" + encJson);

            String base64 = CipherHelper.getInstance().encrypt(encJson.toString());
            args.put("args", base64);

            ProgramApi api = new ProgramApi(this);
            // The target depends on the domain. The four listed hosts get the domain itself, and
            // the two package-named domains get the service URL. Every other domain uses the
            // program URL, which onFailure may reset to the API URL.
            if (appSettings.getDomain().contains("portal-a.example") ||
                appSettings.getDomain().contains("portal-b.example") ||
                appSettings.getDomain().contains("portal-c.example") ||
                appSettings.getDomain().contains("staging.example")) {
                api.loadProgram(appSettings.getDomain(), args);
            } else if (appSettings.getDomain().contains("tw.com.gartavan.app.scss12.schapp") ||
                       appSettings.getDomain().contains("tw.com.gartavan.app.scss12.schteaapp")) {
                api.loadProgram(appSettings.getServiceUrl(), args);
            } else {
                api.loadProgram(appSettings.getProgramUrl(), args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the first page, one item long, of subscribed broadcasts; its getSubscribe answer
     * updates unreadCount. Tourists return before any request is sent.
     */
    protected void fetchAnnouncementDetail() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "detail");
            jsonObject.put("page_size", 1);
            jsonObject.put("get_page", 1);
            if (userInfo.getRole().equals("tourist")) return;
            AnnpushApi api = new AnnpushApi(this);
            api.loadSubscribe(SchoolApp.getInstance().getDomain(), jsonObject, SchoolApp.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one message as read for this app; an id of 0 is sent when the notification carried
     * none.
     */
    protected void markMessageRead(int annId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", appSettings.getAppId());
            jsonObject.put("id", annId);
            MarkReadApi api = new MarkReadApi(this);
            api.getAppMessage(appSettings.getDomain(), jsonObject, appSettings.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the tab at the given position. Both bars are made visible and the container hidden,
     * then the tab's tag picks the fragment and the background. statistic and statistic_new hide
     * both bars, schsearch hides the tab row, and statistic also requests the statistics groups.
     * An unknown tag leaves the container hidden.
     */
    @Override
    public void onTabSelect(int position) {
        // Ignored until the subclass has set bottomBar.
        if (position < 0 || bottomBar == null) return;

        currentTabIndex = position;

        // buildMenuItems must fill menuItems itself, because its return value is dropped here; a
        // position beyond the list's end throws.
        if (menuItems == null || menuItems.size() < 1) buildMenuItems();

        JSONObject item = menuItems.get(position);
        String tag = item.optString("tag");
        String tagName = item.optString("name");

        ModuleLogger.getInstance().logModule(tagName, tagName);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        bottomBar.setBarVisibility(View.VISIBLE);
        setTabVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);

        switch (tag) {
            case "apps":
                rootLayout.setBackgroundColor(Color.WHITE);
                contentContainer.setVisibility(View.VISIBLE);
                // Each case adds its fragment when the container is empty and replaces the current
                // one otherwise.
                if (fragment == null) {
                    fragmentTransaction.add(R.id.container, appsGridFragment);
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.container, appsGridFragment);
                    fragmentTransaction.commit();
                }
                break;
            case "cards":
                rootLayout.setBackgroundColor(Color.parseColor("#0B2767"));
                contentContainer.setVisibility(View.VISIBLE);
                if (fragment == null) {
                    fragmentTransaction.add(R.id.container, cardsFragment);
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.container, cardsFragment);
                    fragmentTransaction.commit();
                }
                break;
            case "eduannpush":
                contentContainer.setVisibility(View.VISIBLE);
                if (fragment == null) {
                    fragmentTransaction.add(R.id.container, eduPushFragment);
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.container, eduPushFragment);
                    fragmentTransaction.commit();
                }
                break;
            case "statistic":
                bottomBar.setBarVisibility(View.GONE);
                setTabVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                if (fragment == null) {
                    fragmentTransaction.add(R.id.container, statisticFragment);
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.container, statisticFragment);
                    fragmentTransaction.commit();
                }
                // The getBigdataGroup answer leads to one data request per group, and each result
                // is routed to statisticFragment.
                new BigdataApi(this).loadGroups(appSettings.getDomain(), new JSONObject(), appSettings.getAccessToken());
                break;
            case "schsearch":
                setTabVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                // The search fragment always receives an empty message list as its msglist
                // argument.
                Bundle bundle = new Bundle();
                JSONArray headers = new JSONArray();
                bundle.putString("msglist", headers.toString());
                schoolSearchFragment.setArguments(bundle);
                if (fragment == null) {
                    fragmentTransaction.add(R.id.container, schoolSearchFragment);
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.container, schoolSearchFragment);
                    fragmentTransaction.commit();
                }
                break;
            case "statistic_new":
                bottomBar.setBarVisibility(View.GONE);
                setTabVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                if (fragment == null) {
                    fragmentTransaction.add(R.id.container, statisticNewFragment);
                    fragmentTransaction.commit();
                } else {
                    fragmentTransaction.replace(R.id.container, statisticNewFragment);
                    fragmentTransaction.commit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only web_postLoginAuth failures are shown, as a toast; all other failures are only logged.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            message.substring(message.indexOf(":") + 1);
            switch (apiName) {
                case "web_postLoginAuth":
                    Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answer to a web-login authorization: value "1" means the server accepted the choice, and
     * DeepLinkHandler.accepted selects the granted or the rejected message.
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray array) throws JSONException {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + array + " extra = " + extra);
        switch (apiName) {
            case "xxx":
                break;
            case "web_postLoginAuth":
                if (array.length() > 0) {
                    JSONObject obj = array.getJSONObject(0);
                    String result = obj.optString("value");
                    if ("1".equals(result)) {
                        if (DeepLinkHandler.accepted) {
                            Toast.makeText(this, "授權成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "拒絕授權成功", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Tab descriptor with an unread count of 0.
     */
    protected JSONObject createMenuItem(String tag, String name, int icon, int iconSelect, int iconMenu) throws JSONException {
        return buildMenuItem(tag, name, icon, iconSelect, iconMenu, 0);
    }

    public void onBadgeCountChanged(int count) {
        // The broadcast tab's badge is drawn by the tab bar from unreadCount, as in updateUnreadCount.
        unreadCount = count;
        if (switchTabFragment != null) switchTabFragment.setItems(buildMenuItems());
    }

    /**
     * The descriptor stores name twice, as name and tagName; onTabSelect reads tag and name from
     * it.
     */
    protected JSONObject buildMenuItem(String tag, String name, int icon, int iconSelect, int iconMenu, int unreadCount) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("tag", tag);
        obj.put("name", name);
        obj.put("tagName", name);
        obj.put("icon", icon);
        obj.put("icon_select", iconSelect);
        obj.put("icon_menu", iconMenu);
        obj.put("unread_count", unreadCount);
        return obj;
    }

    /**
     * Handles failed server requests by API name; a JSON error inside a handler is printed and
     * ends it.
     */
    @Override
    public void onFailure(JSONObject para, String apiName) {
        Logger.log(logTag, "ApiName = " + apiName + " para = " + para);

        try {
            switch (apiName) {
                case "App_info_reflash":
                    try {
                        // The loading dialog from loadInitialData is dismissed before the error
                        // dialog is shown.
                        loadingDialog.dismiss();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setTitle(R.string.error);
                        dialog.setMessage("初始化資料異常");
                        dialog.setPositiveButton(R.string.confirm, null);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "getProgram":
                    // The first getProgram failure points the program URL at the API URL and
                    // retries once. A second failure builds an empty program list, which for
                    // non-tourists still shows the tabs and asks for permissions.
                    if (firstLoad) {
                        firstLoad = false;
                        SchoolApp.getInstance().setProgramUrl(SchoolApp.getInstance().getApiUrl());
                        reportLoginArgs();
                    } else {
                        applyProgramList(new JSONArray(), new JSONObject());
                    }
                    break;
                case "updateToken":
                case "deleteUserDevice":
                    // Counts the completions of the two requests sent by refreshSession(true).
                    // Success answers count too, so once both have answered the session is cleared
                    // and the app restarts.
                    tokenFailCount++;
                    if (tokenFailCount >= 2) clearSessionAndRestart();
                    break;
                case "getProgauth":
                    // A failed permissions request leaves the drawer empty.
                    menuFragment.setMenuItems(new JSONArray());
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With clearSession set, it disables the token and deregisters the device, resetting the
     * counter so that their two answers end in clearSessionAndRestart. In both cases local data is
     * cleared at once.
     */
    protected void refreshSession(boolean clearSession) {
        if (clearSession) {
            tokenFailCount = 0;
            disableAccessToken();
            fetchMaintenanceInfo();
        }

        LocalDataCleaner.clearLocalData(this);
    }

    /**
     * Reads unread_count (0 when missing) from the getSubscribe answer and rebuilds the tabs.
     */
    public void updateUnreadCount(JSONObject count) {
        unreadCount = count.optInt("unread_count");
        if (switchTabFragment != null) switchTabFragment.setItems(buildMenuItems());
    }

    /**
     * Request 103 returning the success extra clears local data without signing out.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103 && data != null && data.getBooleanExtra("success", false)) {
            refreshSession(false);
        }
    }

    /**
     * A saved state holding this measurement key ends the task at once, before the launcher is
     * registered or the screen is built. Otherwise the method registers the launcher in onCreate,
     * as the framework requires before the activity starts. It then adds this activity to the
     * app's list, builds the screen, shows the rating prompt for variants matching 3, 0 or 1, and
     * offers the screen-saver settings once if the screen saver was used before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.get("com.google.app_measurement.screen_service") != null) {
            finishAndRemoveTask();
            return;
        }

        activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onActivityResultRefresh(result));

        SchoolApp.getInstance().addActivity(this);

        initializeMainScreen();

        if (AppVariant.matchesAnyVariant(3, 0, 1)) {
            showRatingDialog();
        }

        if (LocalDataCleaner.wasScreenSaverUsed(this)) {
            // The flag is reset before the dialog, so the offer appears only once.
            LocalDataCleaner.setScreenSaverUsed(this, false);
            new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("您在先前使用過螢幕保護功能，是否續用？")
                .setCancelable(true)
                .setPositiveButton("前往設定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(MainBaseActivity.this, ScreenSaveSettingActivity.class));
                    }
                }).show();
        }
    }

    /**
     * Stops the agency and screen-saver services that this activity may have started.
     */
    @Override
    protected void onDestroy() {
        stopService(new Intent(getBaseContext(), AgencyService.class));
        stopService(new Intent(getBaseContext(), ScreenSaveService.class));
        super.onDestroy();
    }

    /**
     * Back closes an open drawer first. Otherwise the first press arms the exit and shows a toast,
     * and a second press within 2000 ms finishes and exits the app. Other keys go to the default
     * handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        try {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else if (!exitArmed) {
                exitArmed = true;
                Toast.makeText(getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();
                TimerTask task = new TimerTask() { @Override public void run() { exitArmed = false; } };
                exitTimer.schedule(task, 2000);
            } else {
                finish();
                SchoolApp.getInstance().exitApp();
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Skips every check when there is no user. Otherwise it shows the region and variant notices
     * that direct the user to another app; their "already downloaded" button runs
     * refreshSession(true). Then it starts or stops the screen-saver service and removes the blur
     * that switchRole applies.
     */
    @Override
    protected void onResume() {
        if (userInfo == null) {
            super.onResume();
            return;
        }
        Logger.log(logTag, "countryid = " + userInfo.getCountyId());
        // The dialog cannot be cancelled and is shown again on every resume while the condition
        // holds, so it is left only through the store link or refreshSession(true).
        if (appSettings.getAppId().equals("100") && userInfo.getCountyId().equals("71")) { // 金門縣全縣啟用
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setCancelable(false)
                    .setMessage("金門縣已全縣啟用「金斗雲-智慧校園」APP，敬請金門縣的教師、家長下載使用「金斗雲-智慧校園」，即日起本APP將不提供金門縣學校登入。")
                    .setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=tw.com.gartavan.app.scss12.kinmenschapp")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.kinmenschapp")));
                            }
                        }
                    })
                    .setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshSession(true);
                        }
                    })
                    .show();
        }

        if (appSettings.getAppId().equals("100") && userInfo.getCountyId().equals("15")) { // 花蓮縣全縣啟用
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setCancelable(false)
                    .setMessage("花蓮縣已全縣啟用「花蓮e校園」APP，敬請花蓮縣的教師、家長下載使用「花蓮e校園」，即日起本APP將不提供花蓮縣學校登入。")
                    .setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=tw.com.gartavan.app.scss12.hualienschapp")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.hualienschapp")));
                            }
                        }
                    })
                    .setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshSession(true);
                        }
                    })
                    .show();
        }

        // For this variant on this domain, the session is cleared on every resume without a
        // dialog.
        if (AppVariant.matchesAnyVariant(10) && appSettings.getDomain().contains("portal-d.example")) {
            refreshSession(true);
        }

        // content stays empty for roles other than par and sch, giving a dialog with no message.
        if (userInfo.getCountyId().equals("05") && (AppVariant.matchesAnyVariant(0) || (AppVariant.matchesAnyVariant(1) && !appSettings.getDomain().contains("portal-a.example")))) {
            String content = "";
            if("par".equals(userInfo.getRole())) content = "苗栗縣已導入專屬APP-苗栗e校園，敬請貴校家長下載使用苗栗e校園，即日起本APP不再提供登入查詢校務相關資訊。";
            else if("sch".equals(userInfo.getRole())) content = "苗栗縣已導入專屬APP-苗栗e校園，敬請貴學校師長下載使用苗栗e校園，即日起本APP僅提供OPENID登入查詢差勤相關服務，不再提供一般登入查詢校務相關資訊。";

            new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setCancelable(false)
                .setMessage(content)
                .setPositiveButton("前往下載", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=tw.com.gartavan.app.scss12.miaolischapp")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.miaolischapp")));
                    }
                    }
                }).setNeutralButton("我已下載", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    refreshSession(true);
                    }
                })
                .show();
        }

        super.onResume();
        // When the screen saver is enabled, its timer is reset on every resume before the service
        // is started.
        if (LocalDataCleaner.isScreenSaverEnabled(this)) {
            LocalDataCleaner.resetScreenSaverTimer(this);
            startService(new Intent(getBaseContext(), ScreenSaveService.class));
            Logger.log(logTag, "開啟螢幕保護功能");
        } else {
            Logger.log(logTag, "不開啟螢幕保護功能");
            stopService(new Intent(getBaseContext(), ScreenSaveService.class));
        }

        // Removes the blur that switchRole applies on Android 12 and later when it opens
        // ChangeRoleActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            drawerLayout.setRenderEffect(null);
        }
    }

    /**
     * Starts the package's launch activity with CLEAR_TOP, then calls exitApp on the settings
     * object.
     */
    public void restartApp() {
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (intent != null) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        appSettings.exitApp();
    }

    /**
     * Passes the query to the statistics fragment's filter.
     */
    @Override
    public void onDateChanged(String query) {
        statisticFragment.filter(query);
    }

    /**
     * Opens ChangeRoleActivity for the identity at roleItems[position], unless it is the current
     * identity or there is no network. ca_index falls back to the current one when the entry has
     * none.
     */
    protected void switchRole(int position) {
        JSONObject roleItem = roleItems.get(position);
        boolean isCurrent = roleItem.optBoolean("loginChk");
        String schoolType = roleItem.optString("school_type");
        String caIndex = roleItem.has("ca_index") ? roleItem.optString("ca_index") : userInfo.getCaIndex();

        if (isCurrent) return;

        if (!appSettings.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, ChangeRoleActivity.class);
        Bundle bundle = new Bundle();
        // When a notification is pending, the launching extras are reused, so the change-role
        // screen also receives the notification fields.
        if (appSettings.hasPendingNotification()) bundle = getIntent().getExtras();
        if (bundle == null) bundle = new Bundle();

        bundle.putString("targetUrl", userInfo.getTargetUrl());
        bundle.putString("ca_index", caIndex);
        bundle.putString("school_type", schoolType);
        bundle.putBoolean("changeRole", true);

        intent.putExtras(bundle);
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later the drawer stays blurred until onResume clears it.
            drawerLayout.setRenderEffect(RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.REPEAT));
        }
    }

    /**
     * Dispatches successful server answers by API name; any exception in a handler is printed and
     * stops only that answer's handling.
     */
    @Override
    public void onSuccess(JSONArray array, String apiName, JSONObject jsonObject) {
        Logger.log(logTag, "ApiName = " + apiName + " para = " + array + " extra = " + jsonObject);
        try {
            // getAbsent0, getAbsent1 and getAbsent2 each set one static flag on the cards fragment
            // base when the answer has a non-empty abstime.
            if (apiName.startsWith("getAbsent")) {
                if (array.length() > 0) {
                    JSONObject object = array.getJSONObject(0);
                    String abstime = object.has("abstime") ? object.getString("abstime") : "";
                    if (abstime.length() > 0) {
                        switch (apiName) {
                            case "getAbsent0":
                                HomepageCardsFragmentBase.permissionGrantedFlag = true; break;
                            case "getAbsent1":
                                HomepageCardsFragmentBase.scanningFlag = true; break;
                            case "getAbsent2":
                                HomepageCardsFragmentBase.connectedFlag = true; break;
                        }
                    }
                }
                return;
            }

            // Statistics rows for one group, requested in the getBigdataGroup case below.
            if (apiName.startsWith("getBigdata_")) {
                statisticFragment.setBigData(apiName, array);
                return;
            }

            switch (apiName) {
                case "getappmessage2":
                    openMessageHub(array);
                    break;
                case "updateToken":
                case "deleteUserDevice":
                    // Success answers count toward tokenFailCount the same way as failures.
                    tokenFailCount++;
                    if (tokenFailCount >= 2) clearSessionAndRestart();
                    break;
                case "getProgram":
                    applyProgramList(array, jsonObject);
                    break;
                case "getBigdataGroup":
                    statisticFragment.setGroups(array);
                    // Each group's rows come back as getBigdata_<group>.
                    for (int i = 0; i < array.length(); i++) {
                        String group = array.getJSONObject(i).optString("group");
                        new BigdataApi(this).loadBigdata(group, appSettings.getDomain(),
                                new JSONObject().put("group", group), appSettings.getAccessToken());
                    }
                    break;
                case "getServerAnnounce":
                    showVersionAndAnnouncements(array, jsonObject);
                    break;
                case "App_info_reflash":
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Each flag is set before its own data is applied. The notification intent is
                    // handled only by whichever of the two answers arrives second.
                    rolesLoaded = true;
                    applySchoolList(array);
                    SchoolTypeUtils.load();
                    if (rolesLoaded && programsLoaded) handleNotificationIntent();
                    break;
                case "getProgauth_web":
                    programsLoaded = true;
                    applyProgramAuth(array, jsonObject);
                    if (rolesLoaded && programsLoaded) handleNotificationIntent();
                    break;
                case "getSubscribe":
                    updateUnreadCount(jsonObject);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tab bar from menuItems, serialized as strings, with lastIndex equal to the
     * smaller of the item count and 5: seven items give 5, three give 3. The bar is added when its
     * slot is empty and replaces the old one otherwise.
     */
    public void showSwitchTabs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.switchTabLayout);

        buildMenuItems();

        String[] strArr = new String[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            strArr[i] = menuItems.get(i).toString();
        }

        int lastIndex = strArr.length < 5 ? strArr.length : 5;

        switchTabFragment = createSwitchTabFragment(strArr, currentTabIndex, lastIndex);

        if (fragment == null) {
            fragmentTransaction.add(R.id.switchTabLayout, switchTabFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.switchTabLayout, switchTabFragment);
            fragmentTransaction.commit();
        }
        // The bar calls no listener when it is made: the selected tab's content is shown here.
        onTabSelect(currentTabIndex);
    }

    /**
     * Builds the subclass views; initializeMainScreen calls it once, before any request is sent.
     */
    protected abstract void initSubclassViews();
    /**
     * Must refresh menuItems and return it; callers here use the field in some places and the
     * return value in others.
     */
    protected abstract List<JSONObject> buildMenuItems();
    /**
     * Redraws the identity-related interface after the user or the school list changes.
     */
    protected abstract void refreshRoleUi();
    /**
     * Shows or hides the tab row; onTabSelect hides it for the statistics and search tabs.
     */
    protected abstract void setTabVisibility(int visibility);
    /**
     * Creates the tab bar from the serialized descriptors, the selected index and the last index
     * computed by showSwitchTabs.
     */
    protected abstract SwitchTabFragment createSwitchTabFragment(String[] items, int defaultIndex, int lastIndex);
}
