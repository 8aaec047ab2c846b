/*
 * Abstract homepage fragment that shows an ad banner, an optional popup banner, the nearest beacon
 * location and program cards, and fills them from API responses. onAttach stores the context and
 * registers two permission launchers. onViewCreated builds the session, notice builder and card
 * updater. Requests go out through AuthApi with this fragment as callback, and onSuccess
 * dispatches on the alias name. Notice results are built into arrays in cardDataByName under a
 * card's program name, after which the subclass hook refreshCardContent runs. loadCardList fills
 * cardsByName from stored preferences, and refreshCards uses that map to decide which cards to
 * refresh.
 */
package app.homepage;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.beacon.BeaconListener;
import app.beacon.BeaconMonitor;
import app.callback.ApiCallback;
import app.core.Logger;
import app.core.SchoolApp;
import app.qualatro.QualaTroUtil;
import app.net.AuthApi;
import app.notice.NoticeBuilder;
import app.session.SessionManager;
import model.UserInfo;
import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.ModuleLogger;
import app.view.CardUpdater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import pl.droidsonroids.gif.GifImageView;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Receives AuthApi results through the ApiCallback methods and scanner events through the
 * BeaconListener methods; subclasses supply the three abstract hooks at the end.
 */
public abstract class HomepageCardsFragmentBase extends Fragment implements ApiCallback, BeaconListener {
    protected Context context;
    // Set from the start: the homepage refreshes the cards when its programs arrive, also while
    // this tab has not been shown yet (refreshCards).
    protected SchoolApp appSettings = SchoolApp.getInstance();

    protected Banner banner;
    protected ImageView headerImage;
    protected GifImageView loadingGif;
    protected ConstraintLayout cardContainer;

    /**
     * Holds the last nearest-beacon object; it becomes null when no beacon is reported or when
     * showMessage replaces the text.
     */
    protected JSONObject beaconLocationData;
    protected AlleTextView locationText;
    /**
     * Both launchers are registered in onAttach, because registerForActivityResult must be called
     * before the fragment is started; they are used only from isLocationEnabled and
     * isBluetoothEnabled.
     */
    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<String> bluetoothPermissionLauncher;

    /**
     * Assigned outside this class; onPause and onResume skip it while it is null.
     */
    protected BeaconMonitor beaconScanner;

    protected UserInfo userSession;
    private NoticeBuilder cardBuilder;

    protected CardView topCard;
    protected CardView bottomCard;

    private final String logTag = "HomepageCardsFragmentBase";
    /**
     * Set to true in onAttach and not reset anywhere in this class.
     */
    protected boolean attached = false;

    /**
     * Static, so these flags are shared by every instance; of the four, only needsReloadFlag is
     * read here, in onResume.
     */
    public static boolean permissionGrantedFlag = false;
    public static boolean scanningFlag = false;
    public static boolean connectedFlag = false;
    public static boolean needsReloadFlag = false;
    /**
     * Keeps the last array delivered for the getAD alias.
     */
    private JSONArray adArray = new JSONArray();


    // 卡片更新器
    private CardUpdater cardUpdater;
    /**
     * Card configuration parsed from the CardList preference, or the defaults when nothing is
     * stored.
     */
    private JSONArray cardList;
    /**
     * Maps program names, including extra alias names, to card items, so that several program
     * names can resolve to the same card.
     */
    protected HashMap<String, JSONObject> cardsByName = new HashMap<>();
    /**
     * Notice arrays built from API responses, keyed by the card's program name.
     */
    protected HashMap<String, JSONArray> cardDataByName = new HashMap<>();

    /**
     * Hides the banner for an empty array; otherwise configures a looping gallery with a
     * five-second interval, sizes it, and hands the items over as a list.
     */
    private void setupAdBanner(JSONArray ad) {
        if (ad.length() < 1) {
            banner.setVisibility(View.GONE);
            return ;
        }
        banner.setVisibility(View.VISIBLE);
        AdBannerAdapter adapter = new AdBannerAdapter(context);
        banner.setStartPosition(0)
                .setAdapter(adapter, true)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(context))
                .setLoopTime(5000)
                .setBannerGalleryEffect(0, 5)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
                .setIndicatorSelectedColor(Color.WHITE);
        //放大 banner 看板
        double scale = SchoolApp.getInstance().getScreenWidth() * 0.32;
        // The layout params are changed in place: for example, a 1080 px screen width gives 1080 ×
        // 0.32 = 345.6, which is truncated to a height of 345.
        ViewGroup.LayoutParams lpImg = banner.getLayoutParams();
        lpImg.height = (int) scale;
        // getJSONObject throws if an element is not an object; the exception is printed, and in
        // that case setDatas is not reached.
        try {
            //generate json array data to source data
            List<JSONObject> adList = new ArrayList<>();
            for(int i = 0; i < ad.length(); i++) {
                adList.add(ad.getJSONObject(i));
            }
            banner.setDatas(adList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the ads in a dialog holding its own banner, without the gallery effect, plus a close
     * button and a checkbox that saves the date under popup_date; this class does not read that
     * key back.
     */
    private void showPopupBanner(JSONArray ad) {
        if (ad.length() < 1) {
            return ;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupView = layoutInflater.inflate(R.layout.dialog_popup_banner, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CheckBox checkBox = (CheckBox) popupView.findViewById(R.id.checkBox);
        ImageView close = (ImageView) popupView.findViewById(R.id.closeBtn);
        Banner bannerItem = (Banner) popupView.findViewById(R.id.banner);
        AdBannerAdapter adapter = new AdBannerAdapter(context);
        bannerItem.setStartPosition(0)
                .setAdapter(adapter, true)
                .addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(context))
                .setLoopTime(5000)
                .setIndicatorNormalColor(Color.parseColor("#e8e8e8"))
            .setIndicatorSelectedColor(Color.parseColor("#3994fd"));

        try {
            //generate json array data to source data
            List<JSONObject> adList = new ArrayList<>();
            for(int i = 0; i < ad.length(); i++) {
                adList.add(ad.getJSONObject(i));
            }
            bannerItem.setDatas(adList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog dialog = builder.create();
        // Colour 0 makes the dialog window background transparent, so only the inflated layout is
        // drawn.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));

        // Adds 24 dp of horizontal inset on each side and none vertically.
        dialog.setView(popupView, (int) DisplayUtils.dpToPx(24, context), 0,
            (int) DisplayUtils.dpToPx(24, context), 0);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                // Unchecking the box leaves any saved date in place.
                if (isCheck) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("popup_date", DateUtil.getDateString(8));
                    edit.apply();
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Posts the link token as the method, and adds the event uuid only for the app_adcode token;
     * the reply arrives in onSuccess or onFail under the insert_qrcode_sso alias.
     */
    private void insertQrCodeSso(String linkToken, String link, String evtUuid) {
        try {
            JSONObject params = new JSONObject();
            params.put("method", linkToken);
            if ("app_adcode".equals(linkToken))
                params.put("event_uuid", evtUuid);

            new AuthApi(this)
                .postRequestFull(
                    "insert_qrcode_sso",
                    appSettings.getTargetUrlBase(),
                    "web-app_program/service/oauth_data/qrcode_sso/insert",
                    params,
                    appSettings.getAuthCode(),
                    link,
                    1
                );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A grant makes the scanner re-run its permission checks; a denial is only logged.
     */
    private void onLocationPermissionResult(Boolean onGranted) {
        Logger.debug("IBeaconManager", "locationPermissionLauncher.registerForActivityResult=" + onGranted);
        if (onGranted)
            beaconScanner.checkPermissions();
    }
    private void onBluetoothPermissionResult(Boolean onGranted) {
        Logger.debug("IBeaconManager", "bluetoothPermissionLauncher.registerForActivityResult=" + onGranted);
        if (onGranted)
            beaconScanner.checkPermissions();
    }

    /**
     * A blank type sends empty params under the getAD alias, and the result feeds the inline
     * banner; any other type sends ad_type under the alias ad_type, and the result goes to the
     * popup.
     */
    protected void requestAdvertisement(String adType) {
        try {
            JSONObject params = new JSONObject();
            String aliasName = "getAD";
            if (!StringUtil.isBlank(adType)) {
                aliasName = "ad_type";
                params.put("ad_type", adType);
            }

            new AuthApi(this).postRequestWithParam(
                aliasName,
                appSettings.getTargetUrlBase(),
                "web-app_program/service/oauth_data/advertisement/select",
                params,
                appSettings.getAuthCode()
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty body; the reply is handled under getPunchCard, and a failure still redraws
     * the punch-card view with the current state.
     */
    protected void requestPunchCard() {
        JSONObject postData = new JSONObject();
        try {
            new AuthApi(this).postRequestWithParam(
                "getPunchCard",
                appSettings.getTargetUrlBase(),
                "web-leave_agent/service/oauth_data/check_is_alle_ip_address/select",
                postData,
                appSettings.getAuthCode()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context kept here is the one used by every dialog, preference and permission call in
     * this class.
     */
    @Override
    public void onAttach(Context ctxObj) {
        super.onAttach(ctxObj);
        Logger.debug(logTag, "onAttach");
        context = ctxObj;
        attached = true;
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onLocationPermissionResult
        );
        bluetoothPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onBluetoothPermissionResult
        );
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_homepage_cards, container, false);
        Logger.debug(logTag, "onCreateView");
        return root;
    }

    /**
     * The message replaces the location text and clears the stored beacon, so no stale location
     * remains next to it.
     */
    @Override
    public void showMessage(String message) {
        locationText.setText(message);
        beaconLocationData = null;
    }

    /**
     * Only two aliases get special handling; any other failure is just logged.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.debug(logTag,
        String.format(
                "ApiName = %s returnCode = %s para = %s",
                apiName, returnCode, para));

        switch (apiName) {
        case "insert_qrcode_sso":
            try {
                String failText;
                if (para.has("message"))
                    failText = para.getString("message");
                else
                    failText = getString(R.string.unkoown_error);
                // Drops everything up to and including the first colon: "E01:Expired" becomes
                // "Expired"; with no colon, indexOf gives -1, so substring(0) keeps the whole
                // text.
                failText = failText.substring(failText.indexOf(":") + 1);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage(failText)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        case "getPunchCard":
            try {
                refreshPunchCardView();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * Dispatches on the alias given when the request was sent; unknown aliases are only logged.
     */
    @Override
    public void onSuccess(String ApiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        Logger.debug(logTag,
                "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para+ " extra = " + extra);
        switch (ApiName) {
        case "insert_qrcode_sso":
            // The fields are tried in order: url, then uuid, then error text, then the generic
            // failure message.
            String funcUrl = extra.optString("url");
            String uuidToken = extra.optString("uuid");
            String errorText = extra.optString("error");

            if (!StringUtil.isBlank(funcUrl)) {
                String resultUrl = String.format("%s&app=true", funcUrl);
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(resultUrl));
                startActivity(intent2);
            } else if (!StringUtil.isBlank(uuidToken)) {
                // In the uuid case the base of the URL comes from returnCode, not from the extra
                // object.
                String resultUrl = String.format("%s&uuid=%s&app=true", returnCode, uuidToken);
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(resultUrl));
                startActivity(intent2);
            } else if (!StringUtil.isBlank(errorText)) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage(errorText)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage("開啟失敗")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
            break;

        case "getappmessage":
            // Each notice alias stores its array under its card's program name; newLsnadm and
            // lsnadm both fill web-lsnmgt.
            cardDataByName.put("web-msg_hub", cardBuilder.buildNotices("web-msg_hub", para, extra));
            refreshCardContent();
            break;

        case "scadat":
            cardDataByName.put("dailymgt", cardBuilder.buildNotices("dailymgt", para, extra));
            refreshCardContent();
            break;

        case "newLsnadm":
        case "lsnadm":
            cardDataByName.put("web-lsnmgt", cardBuilder.buildNotices("web-lsnmgt", para, extra));
            refreshCardContent();
            break;

        case "approve_list":
            cardDataByName.put("web-leave_agent", cardBuilder.buildNotices("web-leave_agent", para, extra));
            refreshCardContent();
            break;

        case "getAD" :
            adArray = para;
            setupAdBanner(para);
            break;

        case "ad_type" :
            showPopupBanner(para);
            break;

        case "getPunchCard":
            // Missing objects fall back to empty ones, so absent settings read as "" and
            // is_internal_ip reads as false.
            JSONObject isAlleLogin = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);
            JSONObject setting = isAlleLogin.optJSONObject("setting") == null ? new JSONObject() : isAlleLogin.optJSONObject("setting");
            JSONObject config = isAlleLogin.has("config") ? isAlleLogin.optJSONObject("config") : new JSONObject();
            boolean isInternalIp = isAlleLogin.optBoolean("is_internal_ip");

            String milFlag = setting.optString("mil");
            // The raw mil string is passed on unchanged.
            SchoolApp.getInstance().setTabIndex(milFlag);
            String punchCard = setting.optString("punch_card");
            String isPunchCardIpLimit = setting.optString("punch_card_ip_limit");

            // Punching needs punch_card "1". Then mil "1" off the internal IP denies it; otherwise
            // punch_card_ip_limit "1" off the internal IP denies it. For example, mil "0", limit
            // "1" and internal false give false, while internal true gives true.
            if (punchCard.equals("1")) {
                if (milFlag.equals("1") && !isInternalIp) {
                    SchoolApp.getInstance().setHasPunch(false);
                } else {
                    SchoolApp.getInstance().setHasPunch(isPunchCardIpLimit.equals("1") && !isInternalIp ? false : true);
                }
            } else {
                SchoolApp.getInstance().setHasPunch(false);
            }
            refreshPunchCardView();

            break;

        case "getDashboard":
            cardDataByName.put("web-leave_agent2", cardBuilder.buildNotices("web-leave_agent2", para, extra));
            refreshCardContent();
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");

        // Scanning stops while the fragment is paused and restarts in onResume.
        if (beaconScanner != null)
            beaconScanner.stopMonitoring();
    }

    @Override
    public void onBeaconUpdated() {
        // Unlike onPause and onResume, this call does not check beaconScanner for null.
        beaconScanner.startMonitoring();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(logTag, "onResume");

        // The flag is static and is not cleared here, so reloadData runs on every resume while it
        // stays set.
        if (needsReloadFlag) {
            reloadData();
        }

        if (beaconScanner != null)
            beaconScanner.startMonitoring();
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(logTag, "onViewCreated");
        // The other dependencies are set here, after onAttach, so they are null before the view exists.
        appSettings = SchoolApp.getInstance();
        userSession = SessionManager.getInstance(context).getUserInfo();
        cardBuilder = new NoticeBuilder(context);
        cardUpdater = new CardUpdater(this);
    }
    /**
     * With no adapter the result is false. On Android 12 and later, the first missing permission
     * (BLUETOOTH_SCAN, then BLUETOOTH_CONNECT) is requested and false is returned; the grant
     * callback re-runs the scanner's checks, which can request the next one. Older versions return
     * the adapter state directly.
     */
    @Override
    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        boolean onStatus = false;

        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)== PackageManager.PERMISSION_DENIED) {
                    bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN);
                } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                    bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    onStatus = bluetoothAdapter.isEnabled();
                }
            }
            } else {
                onStatus = bluetoothAdapter.isEnabled();
            }
        }
        return onStatus;
    }
    /**
     * A null location shows the not-detected text and clears the stored beacon; otherwise the
     * beacon_location field is shown and the object is kept.
     */
    @Override
    public void onNearestBeacon(JSONObject beaconLocation) {
        if (beaconLocation != null) {
            // 顯示名稱
            String location = beaconLocation.optString("beacon_location");
            locationText.setText(location);
            // 儲存位置資訊
            beaconLocationData = beaconLocation;
        } else {
            locationText.setText("尚未偵測到區域");
            beaconLocationData = null;
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it returns false, and it
     * launches the request only when the system says no rationale should be shown.
     */
    @Override
    public boolean isLocationEnabled() {
        boolean granted;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
            granted = true;
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            granted = false;
        }

        return granted;
    }

    /**
     * Walks the current program list and refreshes each program that has a card. For leave or
     * staff attendance it also refreshes the dashboard variant named with a trailing "2", but only
     * checks that web-leave_agent2 exists: app-staff-attendance then refreshes
     * app-staff-attendance2. A missing prog_name_en throws and ends the loop.
     */
    protected void refreshCards() {
        JSONArray validMenuItems = appSettings.buildProgramList();
        try {
            for (int i = 0; i < validMenuItems.length(); ++i) {
                JSONObject menuItem = validMenuItems.getJSONObject(i);
                String menuName = menuItem.getString("prog_name_en");

                if (cardsByName.containsKey(menuName)) {
                    refreshCard(menuName);
                }

                if (menuName.equals("web-leave_agent")
                    || menuName.equals("app-staff-attendance")) {
                    String menuName2 = menuName + "2";
                    if (cardsByName.containsKey("web-leave_agent2")) {
                        refreshCard(menuName2);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps program names to CardUpdater calls, and the boolean selects the staff-attendance
     * variant; names not listed do nothing.
     */
    public void refreshCard(String progName) {
        //update card content
        switch (progName) {
            case "web-lsnmgt":
            case "lsnmgt_new":
                cardUpdater.refreshLessonCard();
                break;

            case "web-leave_agent":
                cardUpdater.refreshLeaveCard(false);
                break;

            case "app-staff-attendance":
                cardUpdater.refreshLeaveCard(true);
                break;

            case "web-leave_agent2":
                cardUpdater.refreshLeaveDashboardCard(false);
                break;

            case "app-staff-attendance2":
                cardUpdater.refreshLeaveDashboardCard(true);
                break;

            case "dailymgt":
            case "web-calendar":
            case "web-ical":
                cardUpdater.refreshCalendarCard();
                break;

            case "web-msg_hub":
                cardUpdater.refreshMessageCard();
                break;
        }
    }

    /**
     * Rebuilds cardsByName from scratch. The stored value "0" is the default returned when nothing
     * is saved, so the default items are both used and written back.
     */
    protected void loadCardList() {
        cardsByName = new HashMap<>();
        SharedPreferences prefsRead = PreferenceManager.getDefaultSharedPreferences(context);
        String cardListStr = prefsRead.getString("CardList", "0");
        if ("0".equals(cardListStr)) {
            cardList = appSettings.defaultMenuItems();

            SharedPreferences.Editor prefsWriter = prefsRead.edit();
            prefsWriter.putString("CardList", cardList.toString());
            prefsWriter.apply();
        } else {
            try {
                // If the stored text does not parse, the exception is printed and cardList is not
                // reassigned.
                cardList = new JSONArray(cardListStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < cardList.length(); ++i) {
            try {
                JSONObject item = cardList.getJSONObject(i);
                String progName = item.optString("prog_name_en");
                // Alias keys let refreshCard names such as web-ical, web-calendar, lsnmgt_new and
                // app-staff-attendance find their base card.
                if (progName.equals("dailymgt")) {
                    cardsByName.put("web-ical", item);
                    cardsByName.put("web-calendar", item);
                }
                if (progName.equals("web-lsnmgt")) {
                    cardsByName.put("lsnmgt_new", item);
                }
                if (progName.equals("web-leave_agent")) {
                    cardsByName.put("app-staff-attendance", item);
                }
                // This put runs after the aliases, so an item whose own name equals an alias
                // overwrites the aliased entry.
                cardsByName.put(progName, item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onResume whenever needsReloadFlag is set.
     */
    protected abstract void reloadData();
    /**
     * Called after each notice array is stored in cardDataByName.
     */
    protected abstract void refreshCardContent() throws JSONException;
    /**
     * Called after a getPunchCard result updates the punch state, and also after a getPunchCard
     * failure.
     */
    protected abstract void refreshPunchCardView() throws JSONException;

    /**
     * An inner class, so it uses the fragment's appSettings, context, startActivity and
     * insertQrCodeSso directly.
     */
    public class AdBannerAdapter extends BannerAdapter<JSONObject, AdBannerAdapter.AdViewHolder> {
        private final LayoutInflater inflater;

        public AdBannerAdapter(Context context) {
            // Starts with an empty list; the banner fills it through setDatas.
            super(new ArrayList<>());
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindView(AdViewHolder holder, JSONObject item, int position, int size) {
            String mainEvtPath = item.optString("filepath");
            String custDomain = item.optString("domain");
            String mainEvtDomain = appSettings.getTargetUrlBase().concat(mainEvtPath);
            String evtPicture = custDomain.isEmpty() ? mainEvtDomain : custDomain.concat(mainEvtPath);

            String evtUuid = item.optString("uuid");
            String funcLink = item.optString("link");
            String linkToken = item.optString("link_token");
            Glide.with(context)
                    .load(evtPicture)
                    .placeholder(R.drawable.icon_picture)
                    .into(holder.adImage);

            // Each click is logged with the item uuid. A link token then goes to the SSO insert;
            // otherwise a non-empty link opens either in the app or through ACTION_VIEW.
            holder.adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject lgsParams = new JSONObject();
                        lgsParams.put("uuid", item.optString("uuid"));

                        ModuleLogger.getInstance().logBonus("advertisement_click", lgsParams);
                        if (!StringUtil.isBlank(linkToken)) {
                            insertQrCodeSso(linkToken, funcLink, evtUuid);
                        } else if (!funcLink.isEmpty()) {
                            if (funcLink.contains("inapp")) {
                                JSONObject qualaTroParams = new JSONObject();
                                String realLink = funcLink.replace("inapp://", "");
                                String[] splitLink = realLink.split("/");
                                qualaTroParams.put("module", splitLink[0]);
                                qualaTroParams.put("action", splitLink[1]);

                                Intent intent = new Intent();
                                // The activity starts only when the helper fills the intent and
                                // returns true.
                                if (QualaTroUtil.handleQualaTroIntent(context, intent, qualaTroParams))
                                    startActivity(intent);
                            } else {
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                linkIntent.setData(Uri.parse(funcLink));
                                startActivity(linkIntent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public AdViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ad_banner, parent, false);
            return new AdViewHolder(view);
        }

        /**
         * Caches the image view so that binding does not look it up again.
         */
        class AdViewHolder extends RecyclerView.ViewHolder {
            ImageView adImage;

            public AdViewHolder(View itemView) {
                super(itemView);
                adImage = (ImageView) itemView.findViewById(R.id.img_pic);
            }
        }
    }
}
