/*
 * Drives the shared home-screen behaviour. It reads the signed-in user, fetches module usage
 * counts and advertisements, and turns a tapped program item into one of several outcomes: an
 * in-app screen, an external page, a web sheet, or a server-backed single sign-on request whose
 * reply picks the final page. Each network call goes through AuthApi with this fragment as the
 * ApiCallback, so every request is sent under an api name string and its reply comes back to
 * onSuccess or onFail, whose switch on that same string chooses the follow-up step. The fields
 * isLoading, loadingDialog, exchangeSecret and ssoFragment carry state from the request that opens
 * a program to the reply that finishes it. The fragment also acts as the BeaconListener: it shows
 * the nearest beacon's location and asks for location or Bluetooth permission when the monitor
 * checks. Subclasses supply the grid, data loading and SSO dialog through three abstract hooks.
 */
package app.homepage;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.SchoolApp;
import app.core.LoadingDialog;
import app.core.Logger;

import app.util.DateUtil;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import app.util.ModuleLogger;
import app.util.SurveyWebSheet;

import app.beacon.BeaconListener;
import app.beacon.BeaconMonitor;
import app.callback.ApiCallback;
import app.net.AuthApi;
import app.qualatro.QualaTroUtil;

import app.session.SessionManager;
import model.UserInfo;

import contract.ActivityResultStarter;
import contract.PermissionRequestContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import pl.droidsonroids.gif.GifImageView;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImagePreviewDialog;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Subclasses must assign the views (locationText and banner above all) and, if beacons are used,
 * beaconScanner before the matching callbacks can arrive. onNearestBeacon, showMessage,
 * onBeaconUpdated and setupBanner use these fields directly.
 */
public abstract class BaseHomeFragment extends Fragment implements ApiCallback, BeaconListener {
    protected ConstraintLayout rootLayout;
    protected ImageView headerImage;
    protected GifImageView loadingGif;
    protected AlleTextView locationText;
    protected CardView shortcutCard;
    protected CardView announcementCard;
    protected Banner banner;
    /**
     * Registered in onAttach. Every result it delivers, whatever the result code, ends in
     * showSsoLoginDialog. openProgramWithCallback falls back to it when no launcher is passed in.
     */
    protected ActivityResultLauncher<Intent> launcher;
    /**
     * Both permission launchers only re-run beaconScanner.checkPermissions after a grant; a denial
     * is received and ignored here.
     */
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<String> bluetoothPermissionLauncher;
    /**
     * May stay null in a subclass; onPause and onResume guard against that, but onBeaconUpdated
     * and the permission results call it unguarded.
     */
    protected BeaconMonitor beaconScanner;
    /**
     * Holds the last nearest beacon, or null when no beacon is in range or when showMessage has
     * replaced the location text.
     */
    protected JSONObject beaconInfo;

    protected Context context;
    /**
     * Every assignment in this class sets it to false, at the point where a program request
     * finishes, fails or opens its page directly.
     */
    protected boolean isLoading;
    protected boolean attached;
    protected UserInfo userInfo;
    private JSONArray adsData = new JSONArray();
    /**
     * A fresh dialog is created and shown before each SSO-style request, and the matching
     * onSuccess or onFail case dismisses it. Several of those cases call dismiss without a null
     * check, so they rely on the request path having created the dialog first.
     */
    private LoadingDialog loadingDialog;
    /**
     * Filled by the getTokenExchange reply and appended to the ntpc_esa login URL in launchAction.
     * The ntpc_esa login therefore needs that reply to have arrived first.
     */
    private String exchangeSecret;
    /**
     * Reset to null at the start of every openProgramWithCallback. It is non-null only when the
     * tapped program asked for a web view (is_webview "1"); later replies then load their URL into
     * this sheet instead of an external viewer.
     */
    private SurveyWebSheet ssoFragment;

    /**
     * Called after getAppmodulelog has filled moduleTimes, and from refreshPrograms once a view
     * exists.
     */
    protected abstract void onModuleTimesLoaded();

    /**
     * Keeps the text after the last dot of the runtime class name, so each subclass logs under its
     * own simple name; a nested class keeps its $ suffix.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Maps program id (progid) to a usage count from getAppmodulelog. Entries are only added or
     * overwritten, never removed here.
     */
    protected final HashMap<String, Integer> moduleTimes = new HashMap<>();
    protected SchoolApp appConfig;

    /**
     * ssoFragment starts null, so replies before any program is opened use external viewers.
     */
    public BaseHomeFragment() {
        this.ssoFragment = null;
        this.appConfig = SchoolApp.getInstance();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(tag, "onAttach");
        this.context = context;
        this.attached = true;
        // The method references bind to this instance, so each launcher reports back to this
        // fragment.
        final BaseHomeFragment fragment = this;
        this.launcher = this.registerForActivityResult(new ActivityResultStarter(),
                fragment::onActivityResultReceived);
        this.locationPermissionLauncher = this.registerForActivityResult(new PermissionRequestContract(),
                fragment::onLocationPermissionResult);
        this.bluetoothPermissionLauncher = this.registerForActivityResult(new PermissionRequestContract(),
                fragment::onBluetoothPermissionResult);
    }

    /**
     * Ignores the result itself. Coming back from the portal page that onFail opens for
     * ntpc_sso_login, or from any module screen launched with the default launcher, leads to the
     * SSO login dialog.
     */
    private void onActivityResultReceived(ActivityResult result) {
        showSsoLoginDialog();
    }

    /**
     * After the location permission is granted the monitor re-checks, which can lead to the
     * Bluetooth check next.
     */
    private void onLocationPermissionResult(Boolean isGranted) {
        if (isGranted) {
            beaconScanner.checkPermissions();
        }
    }

    /**
     * Same re-check after a Bluetooth permission grant; on Android 12 and newer this can bring up
     * the second Bluetooth permission on the next check.
     */
    private void onBluetoothPermissionResult(Boolean isGranted) {
        if (isGranted) {
            beaconScanner.checkPermissions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_homepage_apps, container,
                false);
        Logger.log(tag, "onCreateView");
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause");
        if (beaconScanner != null) beaconScanner.stopMonitoring();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(tag, "onResume");
        this.loadData();
        if (beaconScanner != null) beaconScanner.startMonitoring();
    }

    @Override
    public void onViewCreated( final View view,  final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log(tag, "onViewCreated");
        userInfo = SessionManager.getInstance(context).getCurrentUser();
        this.loadModuleTimes();
    }

    protected abstract void loadData();
    protected abstract void showSsoLoginDialog();

    /**
     * The program list was built again (after the permissions arrived): the grid is redrawn from
     * it. Before the view exists there is nothing to redraw; onResume draws it through loadData.
     */
    public void refreshPrograms() {
        if (getView() != null) onModuleTimesLoaded();
    }

    @Override
    public boolean isBluetoothEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        boolean enabled = false;

        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
                    bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                } else if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                    bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    enabled = true;
                }
            } else {
                enabled = bluetoothAdapter.isEnabled();
            }
        }

        return enabled;
    }

    @Override
    public void onNearestBeacon(JSONObject beaconInfo) {
        // A null beacon means none is in range: a fixed notice replaces the location text and the
        // cached beacon is cleared. Otherwise beacon_location is shown; optString yields an empty
        // string when the key is missing.
        if (beaconInfo != null) {
            locationText.setText(beaconInfo.optString("beacon_location"));
            this.beaconInfo = beaconInfo;
        } else {
            locationText.setText("尚未偵測到區域");
            this.beaconInfo = null;
        }
    }

    @Override
    public boolean isLocationEnabled() {
        final int readState = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (readState == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        final boolean should = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!should) {
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return false;
    }

    @Override
    public void onBeaconUpdated() {
        beaconScanner.startMonitoring();
    }

    @Override
    public void showMessage(String message) {
        locationText.setText(message);
        beaconInfo = null;
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        switch (apiName) {
            case "getLink", "ntpc_intelligent_customer_service" ->
                    this.isLoading = false;
            // The portal links page opens through launcher, not startActivity, so returning from
            // it calls onActivityResultReceived, which shows the SSO login dialog.
            case "ntpc_sso_login" -> {
                this.loadingDialog.dismiss();
                Intent pts = new Intent(Intent.ACTION_VIEW);
                pts.setData(Uri.parse("https://pts.schoolportal.example/#!/links"));
                launcher.launch(pts);
            }
            case "ntpc_bank" -> {
                this.isLoading = false;
            }
            case "ntpc_bdp" -> {
                this.isLoading = false;
            }
            case "ntpc_store" -> {
                this.isLoading = false;
            }
            case "ntpc_esa" -> {
                this.isLoading = false;
            }
            // The same portal page opens through startActivity, so unlike the ntpc_sso_login case
            // no login dialog follows when the user comes back.
            case "getSSOToken" ->{
                this.loadingDialog.dismiss();
                this.isLoading = false;
                // 开新页面
                Intent pts2 = new Intent(Intent.ACTION_VIEW);
                pts2.setData(Uri.parse("https://pts.schoolportal.example/#!/links"));
                startActivity(pts2);
            }
            case "ntpc_platform" ->
                    this.isLoading = false;
            // All six of these requests showed loadingDialog before sending: the ALLE_OAUTH chain,
            // the token exchange for ntpc_esa, and the system-module logins. The failure therefore
            // closes it.
            case "ntpc_highschool_login", "ntpc_camp", "ntpc_f4a_login", "alleOauthGetUnionUUID",
                    "alleOauthGetCode", "getTokenExchange" -> {
                this.loadingDialog.dismiss();
                this.isLoading = false;
            }
            case "ntpc_bar" -> {
                this.isLoading = false;
            }
            // Shows the server's message, or the generic error string when para has no message.
            // Everything up to and including the first colon is dropped: for example,
            // "E01:expired" shows "expired", and "a:b:c" shows "b:c". JSON or dialog errors are
            // only printed.
            case "ntpc_oha_classroom" -> {
                loadingDialog.dismiss();
                this.isLoading = false;
                try {
                    String errorMessage = para.has("message")
                            ? para.getString("message")
                            : getString(R.string.unkoown_error);
                    // 检查错误消息中是否包含冒号，如果包含则截取冒号后面的内容
                    if (errorMessage.contains(":")) {
                        errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
                    }
                    new AlertDialog.Builder(this.context).setTitle(R.string.error)
                            .setMessage(errorMessage).setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Uses the same colon trimming and generic fallback as the ntpc_oha_classroom case.
            case "insert_qrcode_sso" -> {
                try {
                    String errorMessage = para.has("message")
                            ? para.getString("message")
                            : getString(R.string.unkoown_error);
                    // 检查错误消息中是否包含冒号，如果包含则截取冒号后面的内容
                    if (errorMessage.contains(":")) {
                        errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
                    }
                    new AlertDialog.Builder(this.context).setTitle(R.string.error)
                            .setMessage(errorMessage).setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra,
                          JSONArray para) throws JSONException {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        switch (apiName) {
            case "getAppmodulelog" -> {
                // A later row with the same progid overwrites an earlier one. The map is not
                // cleared first, so ids missing from this reply keep their old counts.
                for (int i = 0; i < para.length(); i++) {
                    JSONObject para2 = para.optJSONObject(i);
                    moduleTimes.put(para2.optString("progid"), para2.optInt("count"));
                }
                onModuleTimesLoaded();
            }
            case "getAD" -> {
                // An empty list reaches setupBanner, which hides the banner.
                this.adsData = para;
                this.setupBanner(para);
            }
            case "getLink" -> {
                // Only the first link row is used; an empty array leaves the path blank and
                // nothing opens.
                this.isLoading = false;
                JSONObject link = para.optJSONObject(0);
                String path = link != null ? link.optString("path") : "";

                // The video app's package is tried first. If that start throws, for example
                // ActivityNotFoundException when the app is absent, the same URL opens in any
                // viewer that accepts it.
                if (!StringUtil.isBlank(path)) {
                    try {
                        Intent videoPage = new Intent(Intent.ACTION_VIEW);
                        videoPage.setPackage("com.google.android.youtube");
                        videoPage.setData(Uri.parse(path));
                        startActivity(videoPage);
                    } catch (Exception e) {
                        Intent videoPage = new Intent(Intent.ACTION_VIEW);
                        videoPage.setData(Uri.parse(path));
                        startActivity(videoPage);
                    }
                }
            }
            case "getConstructURL" -> {
                // Only the first row counts. It opens redirect_url when is_display is true and the
                // URL is non-empty; otherwise a fixed failure toast appears. A missing is_display
                // makes getBoolean throw out of this method.
                if (para.length() == 0) {
                    return;
                }
                JSONObject dommy = para.getJSONObject(0);
                boolean isDisplay = dommy.getBoolean("is_display");
                if (isDisplay && !dommy.optString("redirect_url").isEmpty()) {
                    String url = dommy.getString("redirect_url");
                    Intent viewIntent = new Intent("android.intent.action.VIEW");
                    viewIntent.setData(Uri.parse(url));
                    startActivity(viewIntent);
                } else {
                    Toast.makeText(this.context, "開啟失敗", Toast.LENGTH_LONG).show();
                }
            }
            // With status "1", launchAction opens the fixed page mapped to this api name; the same
            // applies to the bank, bdp, store, platform and bar cases below.
            case "ntpc_intelligent_customer_service" -> {
                this.isLoading = false;
                this.launchAction("1", "", apiName);
            }
            case "ntpc_sso_login" -> {
                loadingDialog.dismiss();
                this.isLoading = false;
                // A non-blank uuid is appended as access_token to the SSO login address. An empty
                // or missing uuid falls back to the portal links page, this time without a login
                // dialog afterwards.
                String token = extra.optString("uuid");
                if (!StringUtil.isBlank(token)) {
                    Intent sso = new Intent(Intent.ACTION_VIEW);
                    sso.setData(Uri.parse("https://sso.schoolportal.example/login.aspx?access_token=".concat(token)));
                    startActivity(sso);
                } else {
                    Intent pts = new Intent(Intent.ACTION_VIEW);
                    pts.setData(Uri.parse("https://pts.schoolportal.example/#!/links"));
                    startActivity(pts);
                }
            }
            case "ntpc_bank" -> {
                this.isLoading = false;
                this.launchAction("1", "", apiName);

            }
            case "ntpc_bdp" -> {
                this.isLoading = false;
                this.launchAction("1", "", apiName);
            }
            case "ntpc_store" -> {
                this.isLoading = false;
                this.launchAction("1", "", apiName);
            }
            case "ntpc_platform" -> {
                this.isLoading = false;
                this.launchAction("1", "", apiName);
            }
            case "ntpc_bar" -> {
                this.isLoading = false;
                this.launchAction("1", "", apiName);
            }
            case "getTokenExchange" -> {
                // Stores the secret for launchAction's ntpc_esa URL. A parent (user type "par")
                // must pass the registration check, whose reply arrives under ntpc_esa. Other
                // users open the ESA login at once. An empty reply only shows a toast.
                if (para.length() > 0) {
                    JSONObject oauthUser = para.getJSONObject(0);
                    exchangeSecret = oauthUser.optString("secret");
                    if (userInfo.getUserType().equals("par")) {
                        checkPsRegistration("ntpc_esa");
                    } else {
                        launchAction("1", "", "ntpc_esa");
                        this.isLoading = false;
                        this.loadingDialog.dismiss();
                    }
                } else {
                    Toast.makeText(this.context, "代登入失敗", Toast.LENGTH_LONG).show();
                }
            }
            // This is the getAccStatus reply. No rows calls launchAction with a blank status,
            // which opens the fallback ESA page.
            case "ntpc_esa" -> {
                this.isLoading = false;
                if (para.length() == 0) {
                    launchAction("", "", apiName);
                    if (this.loadingDialog != null) {
                        this.loadingDialog.dismiss();
                    }
                    return;
                }
                // With rows, a true hasadaccount in extra forces status "1" (open the login URL);
                // otherwise acc_status decides. For example, acc_status "2" with hasadaccount
                // false shows the rejection notice, while "0" opens the fallback ESA page.
                JSONObject adUser = para.optJSONObject(0);
                String acc_status = adUser.optString("acc_status");
                String mobile = para.optJSONObject(0).optString("mobile");
                boolean is_ad = extra.optBoolean("hasadaccount");
                if (is_ad) {
                    launchAction("1", mobile, apiName);
                } else {
                    launchAction(acc_status, mobile, apiName);
                }
                if (this.loadingDialog != null) {
                    this.loadingDialog.dismiss();
                }
            }
            // Launches the partner app named in extra, or offers to install it.
            case "ntpc_f4a_login" -> launchOrPromptInstall(extra, apiName);
            // A typed advertisement request feeds the popup, not the home banner.
            case "ad_type" -> showPopupBanner(para);
            // This is the last step of the ALLE_OAUTH chain (fetchUnionUuid, then
            // exchangeOauthCode, then here). The URL is the target base, then returnCode, a slash
            // and the code: base B, returnCode R and code 42 give B + R + "/42".
            case "alleOauthGetCode" -> {
                this.loadingDialog.dismiss();
                this.isLoading = false;
                if (para.length() == 0) {
                    return;
                }
                String code = para.getJSONObject(0).optString("code");
                String url = appConfig.getTargetUrlBase() + returnCode + "/" + code;
                // The sheet built in openProgramWithCallback had no URL yet; it gets one here.
                // Without a web-view program the URL opens externally.
                if (ssoFragment != null) {
                    ssoFragment.setUrl(url);
                    ssoFragment.show(getParentFragmentManager(), "alle_oauth");
                } else {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
            }
            case "alleOauthGetUnionUUID" -> {
                // returnCode is parsed as JSON holding the same oauth_path and client_uuid keys
                // that fetchUnionUuid put in the text it passed to postRequestFull. Non-JSON text
                // makes the constructor throw out of this method.
                JSONObject _extra = new JSONObject(returnCode);
                String oauth_path = _extra.optString("oauth_path");
                String client_uuid = _extra.optString("client_uuid");
                if (para.length() == 0) {
                    return;
                }
                // The first array item is the union uuid itself, as a string, not an object.
                String union_uuid = para.getString(0);
                this.exchangeOauthCode(oauth_path, union_uuid, client_uuid);
            }
            case "insert_qrcode_sso" -> {
                // Priority order: a url in extra wins, with "&app=true" appended; then a uuid
                // token appended to returnCode; then the server's error text; then a generic
                // failure notice. For example, extra {uuid: t1} with returnCode R opens
                // R&uuid=t1&app=true.
                String token = extra.optString("uuid");
                String errorMessage = extra.optString("error");
                String appUrl = extra.optString("url");
                if (!StringUtil.isBlank(appUrl)) {
                    String url = String.format("%s&app=true", extra.getString("url"));
                    // ssoFragment is set only when the tapped program asked for a web view, so ad
                    // banners and other callers open the URL externally.
                    if (this.ssoFragment != null) {
                        this.ssoFragment.setUrl(url);
                        this.ssoFragment.show(getParentFragmentManager(), "simple_sso");
                    } else {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    }
                } else if (!StringUtil.isBlank(token)) {
                    String url = String.format("%s&uuid=%s&app=true", returnCode, token);
                    if (this.ssoFragment != null) {
                        this.ssoFragment.setUrl(url);
                        this.ssoFragment.show(getParentFragmentManager(), "simple_sso");
                    } else {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    }
                } else if (!StringUtil.isBlank(errorMessage)) {
                    new AlertDialog.Builder(this.context)
                            .setTitle(R.string.error)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } else {
                    new AlertDialog.Builder(this.context)
                            .setTitle(R.string.error)
                            .setMessage("開啟失敗")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
            }
            // Opens extra.url. An empty url only closes the dialog and clears the flag; no error
            // is shown.
            case "ntpc_highschool_login" -> {
                this.loadingDialog.dismiss();
                this.isLoading = false;
                String url = extra.optString("url");
                if (!url.isEmpty()) {
                    Intent ssoLogin = new Intent(Intent.ACTION_VIEW);
                    ssoLogin.setData(Uri.parse(url));
                    startActivity(ssoLogin);
                }
            }
            // Handled the same way as the high-school login: open extra.url when present.
            case "ntpc_camp", "ntpc_oha_classroom" -> {
                this.loadingDialog.dismiss();
                this.isLoading = false;
                String url = extra.optString("url");
                if (!url.isEmpty()) {
                    Intent ssoLogin = new Intent(Intent.ACTION_VIEW);
                    ssoLogin.setData(Uri.parse(url));
                    startActivity(ssoLogin);
                }
            }
        }
    }

    /**
     * Uses this fragment's own launcher, so a module screen's result leads to showSsoLoginDialog.
     */
    protected void openProgram(JSONObject programItem) {
        openProgramWithCallback(programItem, null);
    }

    /**
     * Routes a program item by type. RWD types open sso_url, directly or through an SSO insert.
     * ALLE_OAUTH starts the two-step code exchange. Listed system modules send their own login
     * request. Listed extra modules open links or dialogs. Anything else starts model_class as an
     * in-app activity. Any exception, such as a missing sso_url, is printed and the tap then does
     * nothing.
     */
    public void openProgramWithCallback(JSONObject programItem, ActivityResultLauncher<Intent> launcher) {
        String ssoUrl;
        final List<String> commClass = Arrays.asList("CUSTOM_RWD", "RWD");
        final List<String> oauthClass = Arrays.asList("ALLE_OAUTH");
        // Cleared first so that a sheet built for an earlier program never receives this program's
        // reply.
        this.ssoFragment = null;
        try {
            String programNameEn;
            String programName;
            String programType;
            String isWebview;
            // Items come with either key spelling; the program_ form wins when present, and a
            // missing name becomes an empty string.
            if (programItem.has("program_name_en")) {
                programNameEn = programItem.optString("program_name_en");
            } else {
                programNameEn = programItem.optString("prog_name_en");
            }
            if (programItem.has("program_name")) {
                programName = programItem.optString("program_name");
            } else {
                programName = programItem.optString("prog_name");
            }
            programType = programItem.optString("program_type");
            isWebview = programItem.optString("is_webview");

            // Usage is logged before routing, so a program that then fails to open is still
            // counted.
            ModuleLogger.getInstance().logModule(programNameEn, programName);

            if (commClass.contains(programType)) {
                ssoUrl = programItem.getString("sso_url");
                // Only the exact string "1" builds the web sheet with the URL preset; any other
                // value leaves ssoFragment null, so the page opens externally.
                if ("1".equals(isWebview)) {
                    this.ssoFragment = SurveyWebSheet.getInstance().setUrl(ssoUrl).setTitle2(programName)
                            .setBackgroundColor("C4E1E1").setDismissible(true)
                            .setResultListener(new SurveyWebSheet.ResultListener() {
                                @Override
                                public void onResult(JSONObject result) {

                                }
                            });
                }
                // With sso_client_uuid present, the URL first goes through insertQrcodeSso, and
                // the insert_qrcode_sso reply decides the final URL. Without it, sso_url opens as
                // is.
                if (programItem.has("sso_client_uuid")) {
                    loadingDialog = new LoadingDialog(this.context, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();

                    String clientUuid = programItem.getString("sso_client_uuid");
                    this.insertQrcodeSso(clientUuid, ssoUrl, "");

                } else {
                    if (this.ssoFragment != null) {
                        this.ssoFragment.show(getParentFragmentManager(), "simple_sso");
                    } else {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ssoUrl)));
                        this.isLoading = false;
                    }
                }
                return;
            }

            if (oauthClass.contains(programType)) {
                ssoUrl = programItem.getString("sso_url");
                // Both keys are required; getString throws when either is missing, and the catch
                // below ends the tap.
                String clientUuid = programItem.getString("sso_client_uuid");

                // The sheet is built without a URL because the alleOauthGetCode reply supplies it.
                if ("1".equals(isWebview)) {
                    this.ssoFragment = SurveyWebSheet.getInstance()
                            .setTitle2(programName).setBackgroundColor("C4E1E1")
                            .setDismissible(true)
                            .setResultListener(new SurveyWebSheet.ResultListener() {
                                @Override
                                public void onResult(JSONObject result) {
                                }
                            });
                }

                loadingDialog = new LoadingDialog(this.context, 300);
                loadingDialog.setMessage(getString(R.string.loading));
                loadingDialog.show();

                this.fetchUnionUuid(ssoUrl, clientUuid);

                return;
            }

            // menu page
            Class<?> target = (Class<?>) programItem.get("model_class");

            if (target == null) {
                Toast.makeText(this.context, R.string.launcher_modul_error, Toast.LENGTH_LONG).show();
                return;
            }

            // System Modules
            if (SchoolApp.schoolModuleKeys.contains(programNameEn)) {
                if (programNameEn.equals("ntpc_esa")) {
                    loadingDialog = new LoadingDialog(this.context, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();

                    loginWithAccessToken();
                } else if (programNameEn.equals("ntpc_platform")) {
                    loadingDialog = new LoadingDialog(this.context, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();

                    ssoLogin("ntpc_sso_login");
                } else if (programNameEn.equals("ntpc_highschool")) {
                    loadingDialog = new LoadingDialog(this.context, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();

                    ssoLogin("ntpc_highschool_login");
                } else if (programNameEn.equals("ntpc_camp")) {
                    loadingDialog = new LoadingDialog(this.context, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();

                    ssoLogin("ntpc_camp");
                } else if (programNameEn.equals("ntpc_f4a_login")) {
                    loadingDialog = new LoadingDialog(this.context, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    this.ssoLogin("ntpc_f4a_login");
                } else if (programNameEn.equals("ntpc_oha_classroom")) {
                    loadingDialog = new LoadingDialog(this.context, 300);
                    loadingDialog.setMessage(getString(R.string.loading));
                    loadingDialog.show();
                    this.ssoLogin("ntpc_oha_classroom");
                } else if (userInfo.getUserType().equals("par")) {
                    checkPsRegistration(programNameEn);
                } else {
                    launchAction("1", "", programNameEn);
                    this.isLoading = false;
                }
            } else if (SchoolApp.extraModuleKeys.contains(programNameEn)) {
                // Names in extraModuleKeys that match no case here do nothing, and isLoading stays
                // as it was.
                switch (programNameEn) {
                    case "knowledge_video" -> loadLink("knowledge");
                    case "ntpc_art" -> loadLink("art");
                    case "ntpc_adl" -> loadLink("adl");
                    case "ntpc_learn" ->
                            showRedirectDialog("即將前往學習吧", R.drawable.ntpc_learn, "learn");
                    case "ntpc_junyi" ->
                            showRedirectDialog("即將前往均一教育平台", R.drawable.ntpc_junyi, "junyi");
                    case "ntpc_google" ->
                            showRedirectDialog("即將前往Google", R.drawable.ntpc_google, "google");
                    case "ntpc_pagamo" ->
                            showRedirectDialog("即將前往pagamo", R.drawable.ntpc_pagamo, "pagamo");
                    case "ntpc_yt" -> {
                        // Tries the video app's package first and falls back to any viewer, as in
                        // the getLink case, then logs the click.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage("com.google.android.youtube");
                            intent.setData(Uri.parse("https://www.youtube.com/c/samplechannel"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://www.youtube.com/c/samplechannel"));
                            startActivity(intent);
                        }
                        this.isLoading = false;
                        ModuleLogger.getInstance().logBonus("ntpc_yt_click", new JSONObject());
                    }
                    case "app-constructmgt" -> this.loadConstructUrl();
                    case "chc_school_feature" -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.districtboard.example/school/school_map"));
                        startActivity(intent);
                        this.isLoading = false;
                    }
                }
            } else {
                // Built on the application context with model_class as the target. prog_name_en
                // goes in both as a direct extra and inside a bundle; putExtras merges the bundle
                // under the same key with the same value.
                Intent launcherIntent = new Intent(SchoolApp.getInstance().getContext(), target);
                Bundle bundle = new Bundle();
                bundle.putString("prog_name_en", programNameEn);
                launcherIntent.putExtra("prog_name_en", programNameEn);
                // The session's homeroom class, which the contact-book signatures show.
                launcherIntent.putExtra("duty_clsname", userInfo.getClassName());
                launcherIntent.putExtras(bundle);
                // The launcher parameter shadows the field; a null argument uses this.launcher,
                // whose result then leads to showSsoLoginDialog.
                if (launcher == null) {
                    this.launcher.launch(launcherIntent);
                } else {
                    launcher.launch(launcherIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status "1" opens the page for type. "2" shows the rejection notice. Any other value, blank
     * included, opens the fallback ESA page whatever the type.
     */
    private void launchAction(String status, String mobile, String type) {
        if (status.equals("1")) {
            final Intent loginIntent = new Intent(Intent.ACTION_VIEW);
            switch (type) {
                // Needs exchangeSecret from getTokenExchange, because String.concat does not
                // accept null.
                case "ntpc_esa" -> loginIntent.setData(Uri.parse(
                        SchoolApp.getInstance().getTargetUrlBase().concat("Login.do?method=app&uuid=").concat(exchangeSecret)));
                case "ntpc_intelligent_customer_service" -> loginIntent.setData(
                        Uri.parse("https://webchat.example:12822/WebChat/index.html"));
                case "ntpc_bank" -> {
                    loginIntent.setData(Uri.parse("https://bank.schoolportal.example/b"));
                }
                case "ntpc_store" -> loginIntent.setData(Uri.parse("https://esa.schoolportal.example/"));

                case "ntpc_platform" -> loginIntent.setData(Uri.parse("https://pts.schoolportal.example/#!/links"));
                // Picks the social page's address by the installed app's versionCode: at or above
                // 3002850 the web address, below it the app's page scheme. If no activity resolves
                // that address, or getPackageInfo throws because the app is absent, the localized
                // web page is used.
                case "ntpc_bar" -> {
                    try {
                        PackageInfo facebookAppVersion = this.context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        if (facebookAppVersion.versionCode >= 3002850) {
                            loginIntent.setData(Uri.parse("https://www.facebook.com/sampleportal/"));
                        } else {
                            loginIntent.setData(Uri.parse("fb://page/".concat("YOUR_FACEBOOK_PAGE_ID")));
                        }
                        if (loginIntent.resolveActivity(this.context.getPackageManager()) == null) {
                            Log.d(tag, "resolveActivity空的，用 https");
                            loginIntent.setData(Uri.parse("https://zh-tw.facebook.com/sampleportal/"));
                        }
                    } catch (Exception e) {
                        Log.d(tag, "社群專頁跳轉失敗 = " + e);
                        loginIntent.setData(Uri.parse("https://zh-tw.facebook.com/sampleportal/"));
                    }
                    ModuleLogger.getInstance().logBonus("ntpc_bar_click", new JSONObject());
                }
                case "ntpc_bdp" -> {
                    loginIntent.setData(Uri.parse("https://bdp.schoolportal.example"));
                }
                default -> {
                }
            }
            startActivity(loginIntent);
        } else if (status.equals("2")) {
            new AlertDialog.Builder(this.context).setTitle(R.string.notice)
                    .setMessage("您的親師生平台帳號申請已由導師退件。")
                    .setPositiveButton(R.string.confirm, null).show();
        } else {
            Intent pts = new Intent(Intent.ACTION_VIEW);
            pts.setData(Uri.parse("https://esa.schoolportal.example/"));
            startActivity(pts);
        }
    }

    /**
     * A blank adType asks for the home banner list (reply getAD, drawn by setupBanner). A
     * non-blank type is sent as ad_type and its reply fills the popup.
     */
    protected void loadAdvertisement(String adType) {
        try {
            final String apiNme = StringUtil.isBlank(adType) ? "getAD" : "ad_type";
            final JSONObject para = new JSONObject();
            if (!StringUtil.isBlank(adType)) {
                para.put("ad_type", adType);
            }
            new AuthApi(this).postRequestWithParam(apiNme, appConfig.getTargetUrlBase(),
                    "web-app_program/service/oauth_data/advertisement/select", para, appConfig.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the parent's account status for their student. The reply returns under the given
     * method name, so the caller picks which onSuccess case handles it: ntpc_esa reads acc_status,
     * while the others open their page with status "1".
     */
    protected void checkPsRegistration(String method) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getAccStatus");
            para.put("paridno", userInfo.getIdno());
            para.put("stdid", userInfo.getStdId());
            new AuthApi(this).postRequestWithParam(method, appConfig.getTargetUrlBase(),
                    "web-stdbasicmgt/service/oauth_data/app_psreg/select", para, appConfig.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An inner class so it can read appConfig and call insertQrcodeSso and startActivity on the
     * fragment. It starts empty; Banner.setDatas fills it.
     */
    public class AdBannerAdapter extends BannerAdapter<JSONObject, AdBannerAdapter.AdViewHolder> {

        private final LayoutInflater inflater;

        public AdBannerAdapter(Context context) {
            super(new ArrayList<>());
            this.inflater = LayoutInflater.from(context);

        }

        @Override
        public AdViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.item_ad_banner, parent, false);
            return new AdViewHolder(view);
        }


        @Override
        public void onBindView(AdViewHolder holder, final JSONObject item, int position,
                               int size) {
            // With domain set, the image URL is domain + filepath; otherwise it is the target base
            // + filepath. For example, domain D and filepath /a.png load D/a.png.
            final String filePath = item.optString("filepath");
            final String domain = item.optString("domain");
            final String path = appConfig.getTargetUrlBase().concat(filePath);
            final String display = !domain.isEmpty() ? domain.concat(filePath) : path;
            final String uuid = item.optString("uuid");
            final String link = item.optString("link");
            final String linkToken  = item.optString("link_token");
            Glide.with(context).load(display)
                    .placeholder(R.drawable.icon_picture)
                    .into(holder.pictureView);
            holder.pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject para = new JSONObject();
                        para.put("uuid", item.optString("uuid"));
                        ModuleLogger.getInstance().logBonus("advertisement_click", para);

                        // Click priority: a link_token goes through insertQrcodeSso with the ad's
                        // uuid, which is sent as event_uuid only when the token equals app_adcode.
                        // An inapp link maps to an in-app screen. Any other link opens in a
                        // viewer. No token and no link only logs the click.
                        if (!StringUtil.isBlank(linkToken) ) {
                            insertQrcodeSso(linkToken, link, uuid);
                        } else if (!link.isEmpty()) {
                            if (link.contains("inapp")) {
                                final JSONObject async = new JSONObject();
                                final String[] split = link.replace("inapp://", "").split("/");
                                async.put("module", split[0]);
                                async.put("action", split[1]);
                                final Intent action = new Intent();
                                // The helper fills the action intent from module and action; the
                                // screen starts only when a match was found.
                                final boolean found = QualaTroUtil.handleQualaTroIntent(context, action, async);
                                if (found) {
                                    startActivity(action);
                                }
                            } else {
                                final Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(linkIntent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        class AdViewHolder extends RecyclerView.ViewHolder {
            ImageView pictureView;

            public AdViewHolder(View itemView) {
                super(itemView);
                pictureView = itemView.findViewById(R.id.img_pic);
            }
        }
    }

    private void setupBanner(JSONArray ads) {
        // An empty list hides the banner and returns before any adapter is attached.
        if (ads.length() < 1) {
            this.banner.setVisibility(View.GONE);
            return;
        }
        this.banner.setVisibility(View.VISIBLE);
        AdBannerAdapter bannerAdapter = new AdBannerAdapter(this.context);
        // Slides loop every 5000 ms with the gallery effect. The lifecycle observer ties autoplay
        // to this fragment's lifecycle.
        this.banner.setStartPosition(0).setAdapter(bannerAdapter, true).addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(this.context)).setLoopTime(5000).setBannerGalleryEffect(0, 5)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.WHITE);

        // Height is the app's getScreenWidth value times 0.32, e.g. 1000 gives 320 pixels.
        this.banner.getLayoutParams().height = (int) (SchoolApp.getInstance().getScreenWidth() * .32);

        // A non-object entry makes getJSONObject throw; the catch then leaves the banner without
        // data.
        try {
            ArrayList<JSONObject> datas = new ArrayList<>();
            for (int i = 0; i < ads.length(); i++) {
                datas.add(ads.getJSONObject(i));
            }
            this.banner.setDatas(datas);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other requests, this one goes to the fixed target URL through postRequest with no
     * auth code. The getAppmodulelog reply fills moduleTimes and calls onModuleTimesLoaded.
     */
    private void loadModuleTimes() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getModuleTimes");
            para.put("idno", userInfo.getIdno());
            new AuthApi(this).postRequest("getAppmodulelog",
                    appConfig.getFixedTargetUrl(), "scss-server/service/scss/webapi/appmodulelog/select", para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A GET with an empty body; the reply arrives as getConstructURL.
     */
    private void loadConstructUrl() {
        JSONObject para = new JSONObject();
        try {
            new AuthApi(this).getRequestWithParam("getConstructURL",
                    appConfig.getTargetUrlBase(), "web-constructmgt/res/oauth_data/app_view/info/sch", para, appConfig.getAuthCode(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keyword selects the link row, and the getLink reply opens its first path. A failed put
     * is only printed, and the request is still sent.
     */
    private void loadLink(String keyword) {
        JSONObject para = new JSONObject();
        try {
            para.put("keyword", keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AuthApi(this).postRequestWithParam("getLink", appConfig.getTargetUrlBase(),
                "web-app_program/service/oauth_data/link/select", para, appConfig.getAuthCode());
    }

    /**
     * type serves as both the method in the body and the api name of the reply, so onSuccess and
     * onFail receive the same string.
     */
    private void ssoLogin(String type) {
        JSONObject para = new JSONObject();
        try {
            para.put("method", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AuthApi(this).postRequestWithParam(type, appConfig.getTargetUrlBase(),
                "web-app_program/service/oauth_data/qrcode_sso/insert", para, appConfig.getAuthCode());
    }

    /**
     * The body is an empty object. oauth_path and client_uuid travel as JSON text in the extra
     * argument, and the alleOauthGetUnionUUID case parses them back from returnCode.
     */
    private void fetchUnionUuid(String url, String clientUuid) {
        try {
            JSONObject test = new JSONObject();
            test.put("oauth_path", url);
            test.put("client_uuid", clientUuid);
            new AuthApi(this).postRequestFull("alleOauthGetUnionUUID", appConfig.getTargetUrlBase(),
                    "oauth_data/service/forall/union_uuid/select", new JSONObject(), appConfig.getAuthCode(),
                    test.toString(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current auth code as access_token. The onSuccess getTokenExchange case continues
     * the ntpc_esa flow.
     */
    private void loginWithAccessToken() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", appConfig.getAuthCode());
        new AuthApi(this).requestTokenExchangeAuth(SchoolApp.getInstance().getTargetUrlBase(), params);
    }

    /**
     * A GET with the union and client uuids; the oauth path is passed as the extra argument. The
     * alleOauthGetCode case then puts returnCode between the base and the code.
     */
    private void exchangeOauthCode(String url, String union_uuid, String client_uuid) {
        try {
            JSONObject test = new JSONObject();
            test.put("union_uuid", union_uuid);
            test.put("client_uuid", client_uuid);
            new AuthApi(this).getRequestFull("alleOauthGetCode", appConfig.getTargetUrlBase(),
                    "web-nexus/res/auth_code/exchange", test, appConfig.getAuthCode(), url, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * An empty list shows nothing. Ticking the box stores DateUtil.getDateString(8) under
     * popup_date; unticking does not remove it, and this method never reads the value.
     */
    private void showPopupBanner(JSONArray popupList) {
        if (popupList.length() < 1) {
            return;
        }
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_popup_banner, null);
        AlertDialog.Builder dia = new AlertDialog.Builder(context);

        CheckBox checkBox = view.findViewById(R.id.checkBox);
        ImageView close = view.findViewById(R.id.closeBtn);
        Banner banner = view.findViewById(R.id.banner);
        AdBannerAdapter bannerAdapter = new AdBannerAdapter(context);
        banner.setStartPosition(0).setAdapter(bannerAdapter, true).addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(context)).setLoopTime(5000)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.parseColor("#3994fd"));

        try {
            ArrayList<JSONObject> datas = new ArrayList<>();
            for (int i = 0; i < popupList.length(); i++) {
                datas.add(popupList.getJSONObject(i));
            }
            banner.setDatas(datas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The window background is made transparent so only the inflated layout's own shapes show.
        // setView after create applies 24dp side insets with no top or bottom inset.
        AlertDialog popupBanner = dia.create();

        popupBanner.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupBanner.setView(view, (int) DisplayUtils.dpToPx(24, context), 0, (int) DisplayUtils.dpToPx(24, context), 0);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    final SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(context);
                    final SharedPreferences.Editor edits = prfs.edit();
                    edits.putString("popup_date", DateUtil.getDateString(8));
                    edits.apply();
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button is the only dismiss path wired here.
                popupBanner.dismiss();
            }
        });

        popupBanner.show();

    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user must choose. "Go
     * directly" fetches the link for type; the tutorial choice shows the image and ends the
     * loading state.
     */
    private void showRedirectDialog(String msg, int imgRes, String type) {
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.notice)).setMessage(msg).setCancelable(false)
                .setPositiveButton("直接前往",
                        (dialog, which) -> invokeLoadLink(this, type))
                .setNegativeButton("觀看教學", (dialog, which) -> {
                    new ImagePreviewDialog(this.context, imgRes).show();
                    this.isLoading = false;
                }).show();
    }

    /**
     * Package-level static bridges that let other classes in this package reach the private
     * loadLink and insertQrcodeSso.
     */
    static void invokeLoadLink(BaseHomeFragment obj, String keyword) {
        obj.loadLink(keyword);
    }

    static void invokeInsertQrcodeSso(BaseHomeFragment obj, String method, String url, String uuid) {
        obj.insertQrcodeSso(method, url, uuid);
    }

    /**
     * method is a client uuid or ad link token. url travels as the extra argument, and the
     * insert_qrcode_sso reply uses it as returnCode, the base for the uuid and app parameters.
     */
    private void insertQrcodeSso(String method, String url, String uuid) {
        try {
            final JSONObject para = new JSONObject();
            para.put("method", method);
            if ("app_adcode".equals(method)) {
                para.put("event_uuid", uuid);
            }
            new AuthApi(this).postRequestFull("insert_qrcode_sso", this.appConfig.getTargetUrlBase(),
                    "web-app_program/service/oauth_data/qrcode_sso/insert", para, this.appConfig.getAuthCode(), url, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the partner app in a new, cleared task with from and token extras. When the package
     * is not installed, getLaunchIntentForPackage returns null and putExtra throws, so the catch
     * offers the store listing.
     */
    private void launchOrPromptInstall(JSONObject extra, final String apiName) {
        loadingDialog.dismiss();
        this.isLoading = false;
        final String packageName = extra.optString("android_pkg");
        final String token = extra.optString("token");
        final String from = extra.optString("from");
        try {
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.putExtra("from", from);
            intent.putExtra("token", token);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            String desc = "";
            // Only ntpc_f4a_login gets a display name; any other api name leaves desc empty in the
            // prompt.
            switch (apiName) {
                case "ntpc_f4a_login" -> desc = "動健康";
            }

            new DialogHelper(context).createDialogBuilder(getString(R.string.notice), "尚未安裝" + desc + "，是否前往下載？")
                    .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The market scheme is tried first; when no app handles it,
                                // ActivityNotFoundException switches to the web store page.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                startActivityForResult(intent, 100);
                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                startActivityForResult(intent, 100);
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }
}
