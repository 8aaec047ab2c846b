/*
 * Runs a map screen for finding places, organised as four tabs: a map with markers and a card for
 * the selected place, a date-grouped history of navigation records, a favorites list filtered by
 * category chips, and an activities page shown in a WebView or as an image. At startup the
 * activity requests category data and, for users whose type is not "tourist", remote favorites;
 * both responses arrive asynchronously in the JSONArray onSuccess handler, which writes them into
 * static fields of EduMapHelper that list binding, favorite toggling and the city dialog later
 * read. A search clears the map and the card, then posts getSightList; its result fills
 * SightListAdapter and adds one marker per place, moving the camera to the first. Map work depends
 * on onMapReady having stored googleMap, and location work also depends on the permission flag. A
 * single binder, bindItemView, renders a place in three styles: 1 for the map card, 2 for list
 * rows and 3 for the detail dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import data.AppLogger;
import data.FavoriteStore;
import data.RecordStore;
import app.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.core.SwitchTabFragment;

import model.FavoriteEntry;
import model.PortalLib;
import model.RecordEntry;
import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.variant.AppVariant;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

import app.net.AuthApi;
import app.net.SearchApi;

/**
 * The activity is its own tab listener, result handler and map callback target, so asynchronous
 * results return to methods of this instance and are told apart by the apiName string given when
 * each request was sent.
 */
public class EduMapActivity extends BaseActivity implements app.core.SwitchTabListener, UploadResultHandler, app.callback.ApiCallback, com.google.android.gms.maps.OnMapReadyCallback, com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener, com.google.android.gms.maps.GoogleMap.OnMapClickListener {

    /**
     * Keeps only the text after the last dot of the class name, so a name like
     * "a.b.EduMapActivity" gives "EduMapActivity" as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private UserInfo userInfo;
    private SchoolApp apiHelper;
    private RecordStore recordStore;
    private FavoriteStore favoriteStore;
    private ProgressDialog progressDialog;

    /**
     * Pixel sizes read once from dimension resources; the int cast drops any fraction.
     */
    private int margin;
    private int marginHalf;

    /**
     * Starts empty, so optString("city_ids") sends an empty value until a located address or the
     * city picker replaces it.
     */
    private JSONObject currentCity = new JSONObject();
    /**
     * An empty object means no place is selected: switchTab(0) builds the card only when this has
     * keys, and searchSights resets it to empty.
     */
    private JSONObject selectedSight = new JSONObject();

    private RelativeLayout mapLayout;
    private CardView sightCard;
    private ImageView instructImage;
    private WebView webView;
    private AlleTextView emptyView;

    private SupportMapFragment mapFragment;
    private com.google.android.gms.maps.GoogleMap googleMap;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    private Location lastLocation;
    /**
     * Stays false until checkLocationPermission finds the permission already granted or
     * onRequestPermissionsResult reports a grant while the map exists.
     */
    private boolean hasLocationPermission;
    /**
     * Picks both the map style and the top-bar mode: true uses googlemap_style2 with bar "1",
     * false uses googlemap_style with bar "2".
     */
    private boolean mapStyleDark = false;
    private AlleTextView favoriteKeyButton;

    private LinearLayout keyContainer;
    private LinearLayout keyContainer2;
    private LinearLayout favoriteKeyContainer;

    private SwitchTabFragment tabFragment;

    /**
     * Rebuilt every time the detail dialog opens for a camp place and read by
     * ActivityGroupAdapter. The map is keyed by activity name, so two activities with the same
     * name share whichever class list was stored last.
     */
    private ArrayList<JSONObject> campList = new ArrayList<>();
    private HashMap<String, ArrayList<JSONObject>> campClassMap = new HashMap<>();

    private EditText keywordInput;
    private RecyclerView sightRecycler;
    private SightListAdapter sightAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edu_map);
        // Registers this activity in the app singleton's activity list.
        SchoolApp.getInstance().addActivity(this);

        initData();
    }

    /**
     * Order matters here: views are bound before listeners and before the adapter is attached to
     * sightRecycler. The location client is created before the map is requested because onMapReady
     * uses it. Category data is then requested. For "tourist" users favorites are read
     * synchronously from the local AppLogger store; other users send getFavorite, and
     * EduMapHelper.favorites keeps its previous value until that response replaces it.
     */
    private void initData() {
        apiHelper = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getCurrentUser();
        recordStore = RecordStore.getInstance(this);
        favoriteStore = FavoriteStore.getInstance(this);
        progressDialog = new ProgressDialog(this);

        margin = (int) getResources().getDimension(R.dimen.margin);
        marginHalf = (int) getResources().getDimension(R.dimen.margin_half);

        bindViews();
        bindListeners();

        // Mode "0" matches no case in setTopBar, so the bar shows only the back button and the
        // title.
        setTopBar("0");
        loadTabs();

        locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // When the layout has no map fragment, googleMap stays null; addSightMarker, searchSights,
        // updateMyLocationUi and toggleMapStyle all check for that.
        if (mapFragment != null) mapFragment.getMapAsync(this);

        sightAdapter = new SightListAdapter(this);
        sightRecycler.setLayoutManager(new LinearLayoutManager(this));
        sightRecycler.setAdapter(sightAdapter);

        loadPortalLibs();

        if (userInfo.getUserType().equals("tourist")) {
            tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites = getFavoriteList();
        } else {
            loadFavorites();
        }
    }

    //<editor-fold desc="Views">
    private void bindViews() {
        mapLayout = findViewById(R.id.relative_map);
        sightCard = findViewById(R.id.cardview);
        keyContainer = findViewById(R.id.linear_key);
        keyContainer2 = findViewById(R.id.linear_classify);
        favoriteKeyContainer = findViewById(R.id.linear_favorite_key);
        keywordInput = findViewById(R.id.edit_keyword);
        sightRecycler = findViewById(R.id.recyclerView);
        instructImage = findViewById(R.id.img_instruct);
        webView = findViewById(R.id.webview);
        emptyView = findViewById(R.id.nodata);
    }

    private void bindListeners() {
        // onSearchAction returns false, so the editor's default action handling still runs after
        // the search starts.
        keywordInput.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
        keyContainer2.setOnClickListener(v -> onCityClick(v));
    }
    //</editor-fold>

    //<editor-fold desc="Top bar|Tabs">
    private void setTopBar(String mode) {
        // Builds a new bar fragment on every call. Mode "1" shows the eye icon and info text, "2"
        // shows the other eye icon and info text, "3" shows the clear text, and any other string,
        // such as "0", adds nothing to the right side.
        NavigationBarFragment f = NavigationBarFragment.newInstance(this);

        View.OnClickListener backClick = v -> closeActivity();
        View.OnClickListener infoClick = v -> showInfoDialog();
        View.OnClickListener styleClick = v -> toggleMapStyle();
        View.OnClickListener deleteClick = v -> showClearRouteDialog();

        float size = getResources().getDimension(R.dimen.pic_size);
        float textSize = getResources().getDimension(R.dimen.text_size_title);
        float imageMargin = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView ivBack = f.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, backClick);
        TextView tvInfo = f.createTextView("說明", textSize, Color.WHITE, infoClick);
        ImageView ivStyle = f.createImageView(R.drawable.icon_eye_w2, size, size, Color.WHITE, styleClick);
        TextView tvClear = f.createTextView("清除", textSize, Color.WHITE, deleteClick);

        f.addLeftView(ivBack);
        switch (mode) {
            case "1":
                f.addRightView(ivStyle, imageMargin);
                f.addRightView(tvInfo, imageMargin);
                break;
            case "2":
                ivStyle.setImageResource(R.drawable.icon_eye_w3);
                f.addRightView(ivStyle, imageMargin);
                f.addRightView(tvInfo, imageMargin);
                break;
            case "3":
                f.addRightView(tvClear, imageMargin);
                break;
        }
        f.setTitle("教育在地通");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();

        // Adds the fragment on the first call and replaces it afterwards, so repeated tab switches
        // keep a single bar in the container.
        Fragment modelTopFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (modelTopFragment == null) {
            t.add(R.id.modeltopLayout, f);
            t.commit();
        } else {
            t.replace(R.id.modeltopLayout, f);
            t.commit();
        }
    }

    private void loadTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();

        Fragment modelTabGroup = fm.findFragmentById(R.id.modeltabLayout);

        // Each entry of list is a JSON string holding a label, tag name, grey icon id and green
        // selected icon id. Positions 0 to 3 are the indices switchTab receives: map, records,
        // favorites, activities.
        JSONArray jarr = new JSONArray();
        String[] items = {"教育地圖", "導航紀錄", "我的最愛", "教育活動"};
        for (String item : items) {
            try {
                JSONObject json = new JSONObject();
                json.put("tagName", item);
                jarr.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String[] list = new String[items.length];
        // All four puts share one try, so if any of them throws, the remaining entries of list
        // stay null.
        try {
            JSONObject json;

            json = new JSONObject();
            json.put("name", "教育地圖");
            json.put("tagName", "教育地圖");
            json.put("icon", R.drawable.icon_map_grey);
            json.put("icon_select", R.drawable.icon_map_green);
            list[0] = json.toString();

            json = new JSONObject();
            json.put("name", "導航紀錄");
            json.put("tagName", "導航紀錄");
            json.put("icon", R.drawable.icon_navigate_grey);
            json.put("icon_select", R.drawable.icon_navigate_green);
            list[1] = json.toString();

            json = new JSONObject();
            json.put("name", "我的最愛");
            json.put("tagName", "我的最愛");
            json.put("icon", R.drawable.icon_heart_grey);
            json.put("icon_select", R.drawable.icon_heart_green);
            list[2] = json.toString();

            json = new JSONObject();
            json.put("name", "教育活動");
            json.put("tagName", "教育活動");
            json.put("icon", R.drawable.icon_fire_grey);
            json.put("icon_select", R.drawable.icon_fire_green);
            list[3] = json.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (modelTabGroup == null) {
            // The fragment reference is kept so routeToSight can select the map tab from code.
            t.add(R.id.modeltabLayout, tabFragment = SwitchTabFragment.newInstance(list, 0, items.length));
            t.commit();
        } else {
            t.replace(R.id.modeltabLayout, tabFragment = SwitchTabFragment.newInstance(list, 0, items.length));
            t.commit();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Location">
    private void checkLocationPermission() {
        // When permission is not yet granted, it is requested with request code 1, the code
        // onRequestPermissionsResult checks; the flag stays false until that result arrives.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * setMyLocationEnabled throws SecurityException without the location permission, so the call
     * sits in a try. The built-in my-location button is turned off in both branches.
     */
    private void updateMyLocationUi() {
        if (googleMap == null) return;
        try {
            if (hasLocationPermission) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    private void moveToCurrentLocation() {
        // The camera first jumps to the default point for the user's area code at zoom 15, so the
        // map shows a sensible view even when no fix arrives.
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.getDefaultLatLng(userInfo.getAreaCode()), 15f));
        try {
            if (hasLocationPermission) {
                com.google.android.gms.tasks.Task locationResult = locationClient.getLastLocation();
                // The listener is scoped to this activity, so the Tasks API removes it when the
                // activity stops. A successful task can still hold a null location, and then the
                // default camera and currentCity are left as they are.
                locationResult.addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        lastLocation = (Location) task.getResult();
                        if (lastLocation != null) {
                            double lat = lastLocation.getLatitude();
                            double lng = lastLocation.getLongitude();

                            // The fix is published to EduMapHelper.currentLatLng before the camera
                            // moves to it at the same zoom of 15.
                            tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.currentLatLng = new LatLng(lat, lng);
                            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.currentLatLng, 15f));

                            Address address = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.getAddress(this, lat, lng);
                            if (address != null) {
                                // Reverse geocoding turns the fix into an address whose locality
                                // names the city; that city then supplies city_ids for later
                                // searches and the "current location" label in the city dialog.
                                currentCity = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.findCityByName(address.getLocality());
                            }
                        }
                    } else {
                        Logger.log(tag, "Current location is null. Using defaults.");
                        Logger.logFormat(tag, "Exception: %s", task.getException());
                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.getDefaultLatLng(userInfo.getAreaCode()), 15f));
                        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    }
                });
            }
        } catch (SecurityException e) {
            Log.e("Exception: %s", e.getMessage(), e);
        }
    }
    //</editor-fold>

    private JSONArray getFavoriteList() {
        // Returns every locally logged favorite whose status is "1". Entries saved with status 0
        // stay in the store but are filtered out here, so the list reflects the latest toggle for
        // each saved place.
        AppLogger appLogger = AppLogger.getInstance(this);
        JSONArray jarr = new JSONArray();

        for (FavoriteEntry e : appLogger.getEntries()) {
            JSONObject json = appLogger.toJson(e);
            String status = json.optString("status");
            if ("1".equals(status)) {
                jarr.put(json);
            }
        }
        return jarr;
    }

    //<editor-fold desc="Sights">
    private void addSightMarker(double lat, double lng, boolean move, String libNo, String libName) {
        // Without Google services the map never comes ready; the list still shows the sights.
        if (googleMap == null) return;
        LatLng latLng = new LatLng(lat, lng);

        com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();
        marker.position(latLng);

        // EduMapHelper chooses the marker bitmap from the category number and the place name.
        marker.icon(EduMapHelper.getMarkerIcon(this, libNo, libName));
        googleMap.addMarker(marker);

        // In getSightList results only the first place passes move as true, so the camera centres
        // on it at zoom 15; routeToSight also passes true.
        if (move) googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 15f));
    }

    /**
     * Fills an inflated item_edumap view from one place object. Style 1 is the map card, style 2 a
     * list row whose whole surface routes to the place, and style 3 the detail view, which uses
     * linear_info2, shows the report link and hides share and more. Any exception is caught and
     * printed, and the partly bound view is still returned.
     */
    private View bindItemView(Context context, View itemView, JSONObject sight, int sightStyle) {
        try {
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp1);

            LinearLayout rootLayout = itemView.findViewById(R.id.layout);
            LinearLayout dataLayout = itemView.findViewById(R.id.linear_data);

            ImageView establishImage = itemView.findViewById(R.id.img_establish);
            ImageView libImage = itemView.findViewById(R.id.img_libno);
            AlleTextView nameText = itemView.findViewById(R.id.tv_name);
            ImageView favoritenImage = itemView.findViewById(R.id.img_favorite);
            AlleTextView establishText = itemView.findViewById(R.id.tv_establish);
            LinearLayout infoLayout = itemView.findViewById(R.id.linear_info);
            LinearLayout navigateLayout = itemView.findViewById(R.id.linear_navigate);
            LinearLayout callLayout = itemView.findViewById(R.id.linear_call);
            LinearLayout shareLayout = itemView.findViewById(R.id.linear_share);
            LinearLayout moreLayout = itemView.findViewById(R.id.linear_more);
            LinearLayout reportLayout = itemView.findViewById(R.id.linear_report);
            LinearLayout textLayout = itemView.findViewById(R.id.linear_content);
            AlleTextView reportText = itemView.findViewById(R.id.tv_report);
            View viewBar = itemView.findViewById(R.id.view_bar);
            LinearLayout dateLayout = itemView.findViewById(R.id.linear_date);
            AlleTextView dateText = itemView.findViewById(R.id.tv_date);

            if (sightStyle == 3) {
                infoLayout = itemView.findViewById(R.id.linear_info2);
            }

            reportText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            String ccityId = sight.optString("ccity_id");
            String ccountryId = sight.optString("ccountry_id");
            String contactTel = sight.optString("contact_tel");
            String croad = sight.optString("croad");
            String libno = sight.optString("libno");
            String name = sight.optString("name");
            String recDate = sight.optString("rec_date");
            String recNo = sight.optString("rec_no");
            String sname = sight.optString("sname");
            String uuid = sight.optString("uuid");
            double latitude = sight.optDouble("latitude");
            double longitude = sight.optDouble("longitude");
            String libnoSub = sight.optString("libno_sub");

            // libno_sub holds comma-separated sub-category numbers: "3,7" gives ["3", "7"], while
            // an empty value gives one empty element.
            String[] splitLibNoSub = libnoSub.split(",");
            JSONObject libJson = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.getLib(libno, null);
            JSONObject cityJson = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.getCity(ccityId);
            String city = cityJson.optString("city");
            String cRoad = croad;
            // An address that does not already begin with EduMapHelper.country is prefixed with
            // the country and then the city name. This prefixed copy is used only for sharing; the
            // info rows below apply the same rule on their own.
            if (!cRoad.startsWith(tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.country)) {
                cRoad = String.format("%s%s%s", tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.country, city, cRoad);
            }

            // The local marginHalf shadows the field; it is read again from the passed context.
            int sizeHalf = (int) context.getResources().getDimension(R.dimen.pic_size_half);
            int marginHalf = (int) context.getResources().getDimension(R.dimen.margin_half);

            nameText.setText(name);
            // An empty rec_no hides both the establishment icon and its text.
            if (recNo.isEmpty()) {
                establishImage.setVisibility(View.GONE);
                establishText.setVisibility(View.GONE);
            } else {
                establishText.setVisibility(View.VISIBLE);
                establishText.setText(recNo);
            }

            // A missing or unknown marker_imgname hides the category image.
            switch (libJson.optString("marker_imgname")) {
                case "edumap_marker_icon_school":
                    libImage.setImageResource(R.drawable.icon_marker_school2);
                    break;
                case "edumap_marker_icon_after_tutoring":
                    libImage.setImageResource(R.drawable.icon_marker_cram2);
                    break;
                case "edumap_marker_icon_camp":
                    libImage.setImageResource(R.drawable.icon_marker_camp2);
                    break;
                case "edumap_marker_icon_exercise":
                    libImage.setImageResource(R.drawable.icon_marker_exercise2);
                    break;
                case "edumap_marker_icon_library":
                    libImage.setImageResource(R.drawable.icon_marker_lib2);
                    break;
                case "edumap_marker_icon_culture":
                    libImage.setImageResource(R.drawable.icon_marker_cultural2);
                    break;
                default:
                    libImage.setVisibility(View.GONE);
                    break;
            }

            // The heart is filled when the uuid is found in EduMapHelper.favorites, that is, when
            // indexOfFavorite returns 0 or more.
            int favoriteIndex = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.indexOfFavorite(uuid);
            if (favoriteIndex >= 0) {
                favoritenImage.setImageResource(R.drawable.icon_heart2);
            } else {
                favoritenImage.setImageResource(R.drawable.icon_heart);
            }

            // RecyclerView reuses item views, so old rows are removed first; otherwise each rebind
            // would add another copy of the rows.
            infoLayout.removeAllViews();

            // 詳細資料才需分隔線
            if (sightStyle == 3) {
                //<editor-fold desc="額外資料-分隔線">
                View view = new View(context);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp2.setMargins(0, marginHalf, 0, 0);
                view.setLayoutParams(lp2);
                view.setBackgroundColor(Color.parseColor("#c3c3c3"));
                infoLayout.addView(view);
                //</editor-fold>
            }

            // 基本資料
            for (int x = 0; x < tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.infoFields.length; x++) {
                // infoFields and fieldIcons are parallel arrays: the icon for field x is
                // fieldIcons[x]. Only fields with non-empty values produce a row.
                String fieldName = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.infoFields[x];
                String value = sight.optString(fieldName);

                if ("croad".equals(fieldName)) {
                    if (!value.startsWith(tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.country)) {
                        value = String.format("%s%s%s", tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.country, city, value);
                    }
                }

                // Camp places never show their main_url row.
                if ("main_url".equals(fieldName) && tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.isCampLib(libno)) continue;

                if (!value.isEmpty()) {
                    //<editor-fold desc="資料">
                    LinearLayout layout2 = new LinearLayout(context);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.setMargins(0, marginHalf, 0, 0);
                    layout2.setLayoutParams(lp2);
                    layout2.setOrientation(LinearLayout.HORIZONTAL);
                    layout2.setGravity(Gravity.CENTER);

                    ImageView iv = new ImageView(context);
                    iv.setLayoutParams(new LinearLayout.LayoutParams(sizeHalf, sizeHalf));
                    int resid = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.fieldIcons[x];
                    iv.setImageResource(resid);

                    AlleTextView tv = new AlleTextView(context);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp3.setMargins(marginHalf, 0, 0, 0);
                    tv.setLayoutParams(lp3);
                    tv.setTextSize(12);
                    tv.setTextColor(Color.parseColor("#414141"));
                    tv.setText(value);

                    // Web addresses inside the value become links, and LinkMovementMethod lets
                    // taps on them open.
                    tv.setAutoLinkMask(Linkify.WEB_URLS);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());

                    layout2.addView(iv);
                    layout2.addView(tv);

                    infoLayout.addView(layout2);
                    //</editor-fold>
                }
            }

            // 詳細資料才顯示分類標籤
            if (sightStyle == 3 && !tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.isCampLib(libno)) {
                //<editor-fold desc="額外資料-分類">
                String lectureStr = "";
                // Builds one "# name " tag per sub-category. For example, subs "3,7" named A and B
                // give "# A # B ".
                for (String aSplitLibNoSub : splitLibNoSub) {
                    JSONObject json = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.getLib(libno, aSplitLibNoSub);
                    lectureStr = lectureStr.concat(String.format("# %s ", json.optString("name")));
                }

                AlleTextView tv = new AlleTextView(context);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(0, marginHalf, 0, 0);
                tv.setLayoutParams(lp2);
                tv.setTextSize(12);
                tv.setTextColor(Color.parseColor("#db9f16"));
                tv.setText(lectureStr);
                tv.setTypeface(null, Typeface.BOLD);
                infoLayout.addView(tv);
                //</editor-fold>
            }

            // 地圖卡片與詳細資料才需分隔線
            if (sightStyle == 1 || sightStyle == 3) {
                //<editor-fold desc="分隔線">
                View view = new View(context);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp2.setMargins(0, marginHalf, 0, 0);
                view.setLayoutParams(lp2);
                view.setBackgroundColor(Color.parseColor("#c3c3c3"));
                infoLayout.addView(view);
                //</editor-fold>
            }

            // 各種點擊事件
            favoritenImage.setOnClickListener(v -> toggleFavorite(uuid, favoritenImage, sight, v));

            navigateLayout.setOnClickListener(v -> openNavigation(context, sight, v));
            callLayout.setOnClickListener(v -> openDialer(context, contactTel, v));
            // cRoad is reassigned above, so the lambda needs this effectively final copy.
            String shareRoad = cRoad;
            shareLayout.setOnClickListener(v -> shareSight(name, contactTel, shareRoad, context, v));
            moreLayout.setOnClickListener(v -> onMoreClick(sight, v));
            reportLayout.setOnClickListener(v -> onReportClick(uuid, v));
            if (sightStyle == 2) {
                rootLayout.setOnClickListener(v -> {
                    routeToSight(latitude, longitude, libno, name, context, sight, v);
                });
            } else {
                // Styles 1 and 3 set a null listener so the root does not keep a row-tap handler.
                rootLayout.setOnClickListener(null);
            }

            switch (sightStyle) {
                case 1://地圖卡片
                    reportLayout.setVisibility(View.GONE);
                    viewBar.setVisibility(View.GONE);

                    shareLayout.setVisibility(View.VISIBLE);
                    moreLayout.setVisibility(View.VISIBLE);
                    break;
                case 2://列表
                    reportLayout.setVisibility(View.GONE);
                    viewBar.setVisibility(View.VISIBLE);

                    shareLayout.setVisibility(View.VISIBLE);
                    moreLayout.setVisibility(View.VISIBLE);
                    break;
                case 3://詳細資料
                    reportLayout.setVisibility(View.VISIBLE);
                    viewBar.setVisibility(View.GONE);

                    shareLayout.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                    break;
            }

            if (contactTel.isEmpty()) {
                // The call action appears only when the place has a phone number.
                callLayout.setVisibility(View.GONE);
            } else {
                callLayout.setVisibility(View.VISIBLE);
            }

            // Camp places hide the favorite heart and the report link. In the detail style the
            // content block also loses its bottom margin.
            if (tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.isCampLib(libno)) {
                favoritenImage.setVisibility(View.GONE);
                reportLayout.setVisibility(View.GONE);

                if (sightStyle == 3) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textLayout.getLayoutParams();
                    lp.bottomMargin = 0;
                    textLayout.setLayoutParams(lp);
                }
            } else {
                favoritenImage.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    /**
     * Holds the array currently shown in the list, which mixes place objects with date header rows
     * marked by show = "date". routeToSight and onMarkerClick read the sights field directly.
     */
    public class SightListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        private JSONArray sights = new JSONArray();

        public SightListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.item_edumap, parent, false);
            return new SightViewHolder(v);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SightViewHolder sh = (SightViewHolder) holder;
            // A header row shows only the date, formatted with pattern "MM/dd(E)". Any other row
            // is handed to bindItemView in list style, which finds its views again inside itemView
            // instead of using the holder's fields.
            JSONObject sight = sights.optJSONObject(position);

            String uuid = sight.optString("uuid");
            String show = sight.optString("show");
            String libno = sight.optString("libno");
            String libnoSub = sight.optString("libno_sub");
            double latitude = sight.optDouble("latitude");
            double longitude = sight.optDouble("longitude");

            JSONObject libJson = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.getLib(libno, libnoSub);

            if ("date".equals(show)) {
                sh.dateLayout.setVisibility(View.VISIBLE);
                sh.dataLayout.setVisibility(View.GONE);

                String date = sight.optString("date");
                sh.dateText.setText(DateUtil.formatDate(date, true, "MM/dd(E)"));
            } else {
                sh.dateLayout.setVisibility(View.GONE);
                sh.dataLayout.setVisibility(View.VISIBLE);

                bindItemView(context, sh.itemView, sight, 2);
            }
        }

        @Override
        public int getItemCount() {
            return sights.length();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setSights(JSONArray array, int tab) {
            // Replaces the array reference and redraws. An empty array hides the list and shows
            // tab-specific text: tab 1 for navigation records, tab 2 for favorites, and a generic
            // no-data message for any other value, including the 0 passed by search results.
            sights = array;
            notifyDataSetChanged();

            if (array.length() == 0) {
                sightRecycler.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                if (tab == 1) {
                    emptyView.setText("目前尚無導航歷史紀錄，快來試用吧~");
                } else if (tab == 2) {
                    emptyView.setText("目前尚無我的最愛紀錄，快來試用吧~");
                } else {
                    emptyView.setText("暫無資料");
                }
            } else {
                sightRecycler.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }

        class SightViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            LinearLayout dataLayout;

            ImageView establishImage;
            AlleTextView nameText;
            ImageView favoriteImage;
            AlleTextView establishText;
            LinearLayout infoLayout;
            LinearLayout navigateLayout;
            LinearLayout callLayout;
            LinearLayout shareLayout;
            LinearLayout moreLayout;
            LinearLayout reportLayout;
            View barView;
            LinearLayout dateLayout;
            AlleTextView dateText;

            SightViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.layout);
                dataLayout = itemView.findViewById(R.id.linear_data);

                establishImage = itemView.findViewById(R.id.img_establish);
                nameText = itemView.findViewById(R.id.tv_name);
                favoriteImage = itemView.findViewById(R.id.img_favorite);
                establishText = itemView.findViewById(R.id.tv_establish);
                infoLayout = itemView.findViewById(R.id.linear_info);
                navigateLayout = itemView.findViewById(R.id.linear_navigate);
                callLayout = itemView.findViewById(R.id.linear_call);
                shareLayout = itemView.findViewById(R.id.linear_share);
                moreLayout = itemView.findViewById(R.id.linear_more);
                reportLayout = itemView.findViewById(R.id.linear_report);
                barView = itemView.findViewById(R.id.view_bar);
                dateLayout = itemView.findViewById(R.id.linear_date);
                dateText = itemView.findViewById(R.id.tv_date);
            }
        }
    }

    private void saveFavoriteLocal(JSONObject sight, String status) {
        // An empty place object is not written, but the in-memory favorites are reloaded from the
        // store either way. Reloading overwrites the direct edit toggleFavorite just made with the
        // stored entries of status "1". status is "0" or "1", so the parse cannot fail for calls
        // from toggleFavorite.
        if (sight.length() > 0) {
            AppLogger appLogger = AppLogger.getInstance(EduMapActivity.this);
            String datetime = DateUtil.now(14);
            appLogger.save(sight, datetime, Integer.parseInt(status));
        }
        tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites = getFavoriteList();
    }

    private static void openNavigation(Context ctx, JSONObject sight, View v) {
        tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.navigate(ctx, sight);
    }

    private static void openDialer(Context ctx, String contactTel, View v) {
        tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.dial(ctx, contactTel);
    }

    private static void shareSight(String name, String contactTel, String croad, Context ctx, View v) {
        // Shares plain text made of the name, the phone number and a map search link built from
        // the full address, through a chooser so the user picks the target app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        String ssubject = name;
        String inssubject = String.format("%s", ssubject);

        String sshareBody = String.format("%s\n%s\nhttps://www.google.com/maps/place/%s", name, contactTel, croad);
        String ishareBody = String.format("%s", sshareBody);

        intent.putExtra(Intent.EXTRA_SUBJECT, inssubject);
        intent.putExtra(Intent.EXTRA_TEXT, ishareBody);

        ctx.startActivity(Intent.createChooser(intent, "Share via"));
    }

    private void onMoreClick(JSONObject sight, View v) {
        showSightDetailDialog(sight);
    }

    private void onReportClick(String uuid, View v) {
        showReportDialog(uuid);
    }

    private void toggleFavorite(String uuid, ImageView imageView, JSONObject sight, View v) {
        // Adds the place to EduMapHelper.favorites when its uuid is absent (status "1") and
        // removes it when present (status "0"), updating the heart right away. "tourist" users
        // persist the change locally; other users send setFavorite to the server.
        int index = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.indexOfFavorite(uuid);

        String status;
        if (index >= 0) {
            tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites.remove(index);
            imageView.setImageResource(R.drawable.icon_heart);
            status = "0";
        } else {
            tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites.put(sight);
            imageView.setImageResource(R.drawable.icon_heart2);
            status = "1";
        }

        if (userInfo.getUserType().equals("tourist")) {
            saveFavoriteLocal(sight, status);
        } else {
            setFavoriteRemote(uuid, status);
        }
        sightAdapter.refresh();
    }

    /**
     * Places a marker and centres on it, drops the list's array, then selects tab 0 both in the
     * tab bar and through switchTab. switchTab(0) rebuilds the card from the old selection, so the
     * steps below clear it again and bind this place in card style before it becomes
     * selectedSight.
     */
    private void routeToSight(double latitude, double longitude, String libno, String name, Context context, JSONObject sight, View v) {
        addSightMarker(latitude, longitude, true, libno, name);
        sightAdapter.sights = new JSONArray();
        tabFragment.selectTab(0);
        switchTab(0);

        sightCard.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        View sightView = inflater.inflate(R.layout.item_edumap, null);
        sightView = bindItemView(context, sightView, sight, 1);
        sightCard.addView(sightView);
        selectedSight = sight;
    }
    //</editor-fold>

    //<editor-fold desc="Classes">
    public class ActivityGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        private final LayoutInflater inflater;

        public ActivityGroupAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.item_edumap_activity, parent, false);
            return new ActivityGroupViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ActivityGroupViewHolder h = (ActivityGroupViewHolder) holder;

            JSONObject campJson = campList.get(position);
            String actname = campJson.optString("actname");

            h.activityNameText.setText(actname);
            // The class list is hidden on every bind, so a newly bound row shows only the activity
            // name.
            h.classRecycler.setVisibility(View.GONE);
            h.classAdapter.setClasses(campClassMap.get(actname));

            h.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (h.expanded) {
                        h.expanded = false;
                        h.stackImage.setImageResource(R.drawable.icon_chevron_right);
                        h.classRecycler.setVisibility(View.GONE);
                    } else {
                        h.expanded = true;
                        h.stackImage.setImageResource(R.drawable.icon_chevron_down);
                        h.classRecycler.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return campList.size();
        }

        class ActivityGroupViewHolder extends RecyclerView.ViewHolder {
            private boolean expanded = false;
            private LinearLayout rootLayout;
            private LinearLayout activityDataLayout;

            private ImageView activityImage;
            private AlleTextView activityNameText;
            private ImageView stackImage;
            private RecyclerView classRecycler;
            private EduMapActivity.ClassListAdapter classAdapter;

            ActivityGroupViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.layout);
                activityDataLayout = itemView.findViewById(R.id.linear_activity_data);

                activityImage = itemView.findViewById(R.id.img_activity);
                activityNameText = itemView.findViewById(R.id.tv_activity_name);
                stackImage = itemView.findViewById(R.id.img_stack);
                classRecycler = itemView.findViewById(R.id.recyclerView_class);

                // Each holder creates its nested adapter and layout manager once; binds later swap
                // only the class data.
                classAdapter = new EduMapActivity.ClassListAdapter(EduMapActivity.this);
                classRecycler.setLayoutManager(new LinearLayoutManager(EduMapActivity.this));
                classRecycler.setAdapter(classAdapter);
            }
        }
    }

    public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        private final LayoutInflater inflater;
        private ArrayList<JSONObject> classes = new ArrayList<>();

        public ClassListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setClasses(ArrayList<JSONObject> list) {
            // 活動沒有班別時不會放進對照表
            classes = list != null ? list : new ArrayList<>();
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.item_edumap_class, parent, false);
            return new EduMapActivity.ClassListAdapter.ClassViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder h = (ClassViewHolder) holder;

            JSONObject classJson = classes.get(position);
            String clsname = classJson.optString("clsname");
            String type = classJson.optString("actlibsub_no_desc");
            String clsbgndateDesc = classJson.optString("clsbgndate_desc");
            String clsenddateDesc = classJson.optString("clsenddate_desc");
            JSONArray clstimesJson = classJson.optJSONArray("clstimes_period_desc");
            String openDatetime = String.format("%s 至 %s", clsbgndateDesc, clsenddateDesc);
            for (int i = 0; i < clstimesJson.length(); i++) {
                JSONObject json = clstimesJson.optJSONObject(i);
                openDatetime = String.format("%s\n%s %s", openDatetime, json.optString("week_desc"), json.optString("time_desc"));
            }
            String payTotal = classJson.optString("pay_total");
            String stdjoinDesc = classJson.optString("stdjoin_desc");
            String getway = classJson.optString("getway_desc");
            String joinway = classJson.optString("joinway_desc");
            String bgndate = classJson.optString("bgndate_desc");
            String bgntime = classJson.optString("bgntime");
            String enddate = classJson.optString("enddate_desc");
            String endtime = classJson.optString("endtime");
            // The registration line joins the begin date, the begin time formatted by
            // DateUtil.formatTime, "至", the end date and the formatted end time.
            String registDatetime = String.format("%s %s 至 %s %s", bgndate, DateUtil.formatTime(bgntime), enddate, DateUtil.formatTime(endtime));

            h.classNameText.setText(clsname);
            // jsoup's isBlank also treats whitespace-only text as blank, so such a type hides the
            // label instead of showing a lone "#".
            if (!StringUtil.isBlank(type)) {
                h.classTypeText.setVisibility(View.VISIBLE);
                h.classTypeText.setText("#" + type);
            } else {
                h.classTypeText.setVisibility(View.GONE);
                h.classTypeText.setText("");
            }
            h.openDatetimeText.setText(openDatetime);
            h.costText.setText(payTotal);
            h.requireText.setText(stdjoinDesc);
            h.getWayText.setText(getway);
            h.registWaysText.setText(joinway);
            h.registDatetimeText.setText(registDatetime);
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            LinearLayout classDataLayout;

            ImageView classImage;
            AlleTextView classNameText;
            AlleTextView classTypeText;
            AlleTextView openDatetimeText;
            AlleTextView costText;
            AlleTextView requireText;
            AlleTextView getWayText;
            AlleTextView registWaysText;
            AlleTextView registDatetimeText;

            ClassViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.layout);
                classDataLayout = itemView.findViewById(R.id.linear_class_data);

                classImage = itemView.findViewById(R.id.img_activity);
                classNameText = itemView.findViewById(R.id.tv_class_name);
                classTypeText = itemView.findViewById(R.id.tv_class_type);
                openDatetimeText = itemView.findViewById(R.id.tv_class_open_datetime);
                costText = itemView.findViewById(R.id.tv_class_cost);
                requireText = itemView.findViewById(R.id.tv_class_require);
                getWayText = itemView.findViewById(R.id.tv_class_getway);
                registWaysText = itemView.findViewById(R.id.tv_class_regist_ways);
                registDatetimeText = itemView.findViewById(R.id.tv_class_regist_datetime);
            }
        }
    }
    //</editor-fold>

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action starts a search; it searches by typed text with no
        // category number.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchSights(null, keywordInput.getText().toString());
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden from the search field itself: getCurrentFocus can be null.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return false;
    }

    private void onCityClick(View v) {
        showCityDialog();
    }

    private static int compareLibIndex(JSONObject j1, JSONObject j2) {
        // lib_index is compared as a string, so the order is lexicographic: "10" sorts before "9",
        // and a missing index ("") sorts first.
        return j1.optString("lib_index").compareTo(j2.optString("lib_index"));
    }

    //<editor-fold desc="Ui interaction">
    @Override
    public void switchTab(int tab) {
        // Each tab hides the empty view, WebView and instruction image first, so only the views
        // its own case turns on remain visible.
        emptyView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        instructImage.setVisibility(View.GONE);
        switch (tab) {
            case 0://地圖
                if (mapStyleDark) {
                    setTopBar("1");
                } else {
                    setTopBar("2");
                }
                mapLayout.setVisibility(View.VISIBLE);
                favoriteKeyContainer.setVisibility(View.GONE);
                sightRecycler.setVisibility(View.GONE);

                // The card is rebuilt in map-card style from selectedSight whenever the map tab is
                // shown; with no selection it is simply emptied.
                if (selectedSight.length() > 0) {
                    sightCard.removeAllViews();
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View sightView = inflater.inflate(R.layout.item_edumap, null);
                    sightView = bindItemView(this, sightView, selectedSight, 1);
                    sightCard.addView(sightView);
                } else {
                    sightCard.removeAllViews();
                }
                break;
            case 1://導航紀錄
                setTopBar("3");
                mapLayout.setVisibility(View.GONE);
                favoriteKeyContainer.setVisibility(View.GONE);
                sightRecycler.setVisibility(View.VISIBLE);

                JSONArray recordsJson = new JSONArray();
                String curDate = "";

                for (RecordEntry e : recordStore.getRecords()) {
                    // The first eight characters of each record's time serve as its date key, so
                    // the time string must have at least eight characters. A header is inserted
                    // whenever the key differs from the previous record's key: three records with
                    // keys A, A, B give header A, record, record, header B, record. Only
                    // neighbouring records are grouped, so the store's order decides the grouping.
                    String date = e.getTime().substring(0, 8);

                    if (!curDate.equals(date)) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("show", "date");
                            json.put("date", date);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        recordsJson.put(json);
                        curDate = date;
                    }

                    JSONObject json = recordStore.toJson(e);
                    recordsJson.put(json);
                }
                sightAdapter.setSights(recordsJson, 1);
                break;
            case 2://我的最愛
                setTopBar("0");
                mapLayout.setVisibility(View.GONE);
                favoriteKeyContainer.setVisibility(View.VISIBLE);
                sightRecycler.setVisibility(View.VISIBLE);

                // Chips are rebuilt from EduMapHelper.favorites each time: an "all" chip with
                // number "-1" comes first when any favorites exist, followed by the sub-category
                // entries from getLib for each favorite's libno_sub values that list.contains does
                // not already report.
                favoriteKeyContainer.removeAllViews();
                List<JSONObject> list = new ArrayList<>();
                List<AlleTextView> buttons = new ArrayList<>();

                if (tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites.length() > 0) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("name", "全部");
                        json.put("no", "-1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    list.add(json);
                }

                for (int i = 0; i < tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites.length(); i++) {
                    JSONObject sight = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites.optJSONObject(i);

                    String libno = sight.optString("libno");
                    String libnoSub = sight.optString("libno_sub");
                    String[] splitLibNoSub = libnoSub.split(",");

                    for (String libNoSub : splitLibNoSub) {
                        JSONObject json = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.getLib(libno, libNoSub);
                        if (!new JSONObject().equals(json) && !list.contains(json)) {
                            list.add(json);
                        }
                    }
                }

                for (JSONObject json : list) {
                    String libNo = json.optString("no");
                    String name = json.optString("name");

                    AlleTextView chip = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.createTag(this, name, "#52331f");
                    chip.setElevation(0);
                    chip.setBackgroundResource(R.drawable.pub_stroke_yellow2);
                    chip.setTypeface(null, Typeface.BOLD);
                    // The listener receives the whole chip list so the chosen chip can reset every
                    // chip's background before highlighting itself.
                    chip.setOnClickListener(v -> onLibAnyClick(libNo, buttons, chip, tab, v));
                    favoriteKeyContainer.addView(chip);
                    buttons.add(chip);
                }

                if (buttons.size() > 0) {
                    // Clicking the first chip fills the list, which selects "all" whenever
                    // favorites exist; with no chips the list is cleared and the favorites empty
                    // text is shown.
                    buttons.get(0).callOnClick();
                } else {
                    sightAdapter.setSights(new JSONArray(), tab);
                }
                break;
            case 3://教育活動
                setTopBar("0");
                mapLayout.setVisibility(View.GONE);
                favoriteKeyContainer.setVisibility(View.GONE);
                sightRecycler.setVisibility(View.GONE);

                // The WebView is used only when AppVariant.matchesAnyVariant(3) holds and camps
                // are enabled; otherwise the instruction image is shown.
                if (AppVariant.matchesAnyVariant(3) && EduMapHelper.isCampEnabled()) {
                    webView.setVisibility(View.VISIBLE);

                    // "par" and "std" users get a sign-on URL through the ntpc_camp request, whose
                    // progress dialog is dismissed in onSuccess; other user types load the fixed
                    // public page directly.
                    if ("par".equals(userInfo.getUserType()) || "std".equals(userInfo.getUserType())) {
                        progressDialog.setMessage(getString(R.string.loading));
                        progressDialog.show();
                        callSsoApi("ntpc_camp");
                    } else {
                        loadWebPage("https://camp.ntpc.edu.tw/");
                    }
                } else {
                    instructImage.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void showTermsDialog() {
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_edumap4, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        AlleTextView tvCancel = layout.findViewById(R.id.tv_cancel);
        tvCancel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Tapping confirm with empty text does nothing and keeps the dialog open; non-empty text is
     * submitted before the dialog closes, and the success toast comes later from the newReport
     * result.
     */
    private void showReportDialog(final String uuid) {
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_edumap3, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        final View imgCancel = (ImageView) layout.findViewById(R.id.img_cancel);
        final EditText editReport = (EditText) layout.findViewById(R.id.edit_report);
        final CardView cardview = (CardView) layout.findViewById(R.id.cardview_confirm);

        cardview.setOnClickListener(v -> {
            final String content = editReport.getText().toString();
            if (!content.isEmpty()) {
                submitReport(uuid, content);
                dialog.dismiss();
            }
        });
        imgCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Shows the place in detail style, an expandable list of activities and classes for camp
     * places, and up to three extra sections for open_memo, cost and memo.
     */
    private void showSightDetailDialog(final JSONObject sight) {
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_edumap2, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        final View imgCancel = (ImageView) layout.findViewById(R.id.img_cancel);
        ImageView imgPic = layout.findViewById(R.id.img_pic);//不顯示
        LinearLayout linearItem = (LinearLayout) layout.findViewById(R.id.linear_item_edumap);
        LinearLayout linearOther = (LinearLayout) layout.findViewById(R.id.linear_other);

        RecyclerView recyclerViewOther = (RecyclerView) layout.findViewById(R.id.recyclerView_other);
        recyclerViewOther.setVisibility(View.GONE);

        String libno = sight.optString("libno");

        if (tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.isCampLib(libno)) {
            // The shared lists are cleared first so the adapter does not show activities left over
            // from an earlier dialog.
            campList.clear();
            campClassMap.clear();

            recyclerViewOther.setVisibility(View.VISIBLE);

            ActivityGroupAdapter adapter = new ActivityGroupAdapter(this);
            recyclerViewOther.setLayoutManager(new LinearLayoutManager(this));
            recyclerViewOther.setAdapter(adapter);

            JSONArray activityJsonArr = sight.optJSONArray("camp_datalist");

            // A camp sight without camp_datalist lists no activities; only activities with
            // classes get a map entry, though every activity is listed.
            if (activityJsonArr != null && activityJsonArr.length() > 0) {
                for (int i = 0; i < activityJsonArr.length(); i++) {
                    JSONObject actJson = activityJsonArr.optJSONObject(i);
                    String actname = actJson.optString("actname");

                    JSONArray clsJsonArr = actJson.optJSONArray("cls_datalist");

                    if (clsJsonArr != null && clsJsonArr.length() > 0) {
                        ArrayList<JSONObject> list = new ArrayList<>();
                        for (int j = 0; j < clsJsonArr.length(); j++) {
                            JSONObject clsJson = clsJsonArr.optJSONObject(j);
                            list.add(clsJson);
                        }
                        campClassMap.put(actname, list);
                    }
                    campList.add(actJson);
                }
                adapter.notifyDataSetChanged();
            }
        }

        imgPic.setVisibility(View.GONE);

        String uuid = sight.optString("uuid");
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_edumap, null);
        itemView = bindItemView(this, itemView, sight, 3);
        linearItem.addView(itemView);

        String[] titles = {"開放時間", "門票", "其他資料"};
        String[] keys = {"open_memo", "cost", "memo"};

        // This local boolean shadows the log tag field. It suppresses the separator before the
        // first shown section, so with only cost and memo present the dialog shows cost, then a
        // separator, then memo.
        boolean tag = true;
        for (int i = 0; i < 3; i++) {
            String value = sight.optString(keys[i]);

            if (!value.isEmpty()) {
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp1.setMargins(0, margin, 0, 0);

                View view = new View(this);
                view.setLayoutParams(lp1);
                view.setBackgroundColor(Color.parseColor("#E0E0E0"));

                if (!tag) {
                    linearOther.addView(view);
                } else {
                    tag = false;
                }

                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(0, margin, 0, 0);

                AlleTextView titleText = new AlleTextView(this);
                titleText.setText(titles[i]);
                titleText.setTextColor(Color.parseColor("#414141"));
                titleText.setTextSize(14);
                linearOther.addView(titleText);

                AlleTextView contentText = new AlleTextView(this);
                contentText.setText(value);
                contentText.setTextColor(Color.parseColor("#898989"));
                contentText.setTextSize(12);
                linearOther.addView(contentText);
            }
        }

        imgCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void showCityDialog() {
        // Lists one section per category in EduMapHelper.libList, which stays empty until the
        // getPortalLib response arrives. Each section has an icon chosen by marker_imgname, a
        // label with counts and a wrapping row of sub-category chips.
        final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_edumap, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        final View imgCancel = layout.findViewById(R.id.img_cancel);
        final View tvLocal = layout.findViewById(R.id.tv_local);
        final View tvVerify = layout.findViewById(R.id.tv_verify);
        final LinearLayout typeLayout = layout.findViewById(R.id.linear_type);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(marginHalf, marginHalf, marginHalf, marginHalf);

        ((AlleTextView) tvLocal).setText(String.format("您目前在：%s%s", tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.country, currentCity.optString("city")));

        for (int i = 0; i < tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.libList.size(); i++) {
            JSONObject libJson = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.libList.get(i);

            String name = libJson.optString("name");
            String no = libJson.optString("no");
            JSONArray subJsonArr = libJson.optJSONArray("sub_list");
            if (subJsonArr == null) subJsonArr = new JSONArray();

            LinearLayout layout2 = new LinearLayout(this);
            layout2.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout2.setOrientation(LinearLayout.HORIZONTAL);
            layout2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            layout2.setPadding(margin, margin, margin, margin);

            ImageView icon = new ImageView(this);
            icon.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.pic_size_half),
                    (int) getResources().getDimension(R.dimen.pic_size_half)));
            String imgname = libJson.optString("marker_imgname");
            switch (imgname) {
                case "edumap_marker_icon_school":
                    icon.setImageResource(R.drawable.icon_marker_school3);
                    break;
                case "edumap_marker_icon_after_tutoring":
                    icon.setImageResource(R.drawable.icon_marker_cram3);
                    break;
                case "edumap_marker_icon_camp":
                    icon.setImageResource(R.drawable.icon_marker_camp3);
                    break;
                case "edumap_marker_icon_exercise":
                    icon.setImageResource(R.drawable.icon_marker_exercise3);
                    break;
                case "edumap_marker_icon_library":
                    icon.setImageResource(R.drawable.icon_marker_lib3);
                    break;
                case "edumap_marker_icon_culture":
                    icon.setImageResource(R.drawable.icon_marker_cultural3);
                    break;
                default:
                    icon.setVisibility(View.GONE);
                    break;
            }

            AlleTextView textview = new AlleTextView(this);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(margin, 0, 0, 0);
            textview.setLayoutParams(lp2);
            textview.setTextSize(12);
            textview.setTypeface(null, Typeface.BOLD);
            textview.setBackgroundColor(Color.parseColor("#f8f8f8"));

            layout2.addView(icon);
            layout2.addView(textview);

            typeLayout.addView(layout2);

            FlexboxLayout layout3 = new FlexboxLayout(this);
            layout3.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout3.setAlignContent(AlignContent.CENTER);
            layout3.setFlexWrap(FlexWrap.WRAP);

            int count = 0;

            for (int j = 0; j < subJsonArr.length(); j++) {
                JSONObject json = subJsonArr.optJSONObject(j);
                String subname = json.optString("name");
                String subno = json.optString("no");

                // Quantities are summed over the sub-categories: three entries with quantities 4,
                // 0 and 6 give a total of 10.
                count += json.optInt("quantity");

                AlleTextView chip = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.createTag(this, subname, "#2f5384");

                // Picking a sub-category stores its JSON as a quick chip and searches by its
                // number.
                chip.setOnClickListener(v -> saveCampItem(json, subno, dialog, v));

                layout3.addView(chip);
            }

            // Camp categories show only the sub-category count; other categories also show the
            // summed quantity, for example "name(共3類, 10筆資料)".
            if (tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.isCampLib(no)) {
                textview.setText(String.format("%s(共%s類)", name, subJsonArr.length()));
            } else {
                textview.setText(String.format("%s(共%s類, %s筆資料)", name, subJsonArr.length(), count));
            }

            typeLayout.addView(layout3);
        }

        // The verify action opens a picker built from EduMapHelper.cityList.
        tvVerify.setOnClickListener(v -> onCityButtonClick((AlleTextView) tvLocal, v));
        imgCancel.setOnClickListener(v -> dismissMoreDialog(dialog, v));

        dialog.show();
    }

    private void saveCampItem(JSONObject sight, String libno, AlertDialog dialog, View v) {
        // The quick-chip row is built only in onResume, so a chip saved here appears the next time
        // the activity resumes.
        String datetime = DateUtil.now(14);
        favoriteStore.add(sight, datetime);

        searchSights(libno, null);
        dialog.dismiss();
    }

    private void onCityButtonClick(AlleTextView localText, View v) {
        showCityPicker(localText, EduMapHelper.cityList);
    }

    private static void dismissMoreDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Confirming clears every navigation record and rebuilds tab 1, which then shows its
     * empty-history text.
     */
    public void showClearRouteDialog() {
        new android.app.AlertDialog.Builder(this).setTitle(R.string.notice).
                setCancelable(true).setMessage("是否清除所有導航紀錄").
                setPositiveButton(R.string.confirm, (dialog, which) -> onClearRouteConfirmed(dialog, which)).
                setNegativeButton(R.string.cancel, null).show();
    }

    private void showCityPicker(AlleTextView localText, JSONArray campJsonArr) {
        // Items are the city names in cityList order, so the chosen index maps straight back to
        // its JSON object. No item is preselected, and choosing one does not start a search.
        final String[] items = new String[campJsonArr.length()];

        for (int i = 0; i < campJsonArr.length(); i++) {
            JSONObject json = campJsonArr.optJSONObject(i);
            items[i] = json.optString("city");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇");
        builder.setSingleChoiceItems(items, -1, (dialog, which) -> {
            onCitySelected(campJsonArr, localText, dialog, which);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }
    //</editor-fold>

    //<editor-fold desc="API & Callbacks">
    protected void loadFavorites() {
        // Sends an empty body; the response replaces EduMapHelper.favorites in the getFavorite
        // case of onSuccess.
        JSONObject json = new JSONObject();
        SearchApi api = new SearchApi(this);
        api.loadFavorite("getFavorite", apiHelper.getTargetUrlBase(), json, apiHelper.getAuthCode());
    }

    protected void loadPortalLibs() {
        JSONObject post = new JSONObject();
        try {
            post.put("method", "getPortalLib");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SearchApi api = new SearchApi(this);
        // The response is handled in the getPortalLib case of onSuccess, which fills the country,
        // the city list and the sorted category list.
        api.loadPortalLib("getPortalLib", apiHelper.getTargetUrlBase(), post, apiHelper.getAuthCode());
    }

    protected void callSsoApi(String method) {
        JSONObject post = new JSONObject();
        try {
            post.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AuthApi api = new AuthApi(this);
        // The AuthApi reply comes back to the String-keyed onSuccess with apiName equal to method,
        // and its extra may carry the URL to load.
        api.postRequestWithParam(method, apiHelper.getTargetUrlBase(), "web-app_program/service/oauth_data/qrcode_sso/insert", post, apiHelper.getAuthCode());
    }

    protected void searchSights(String searchNos, String searchText) {
        // Searches by category numbers or by text, with the other argument null; org.json drops a
        // key whose put value is null, so the request simply omits it.
        progressDialog.setMessage("系統為您搜尋中");
        progressDialog.show();
        // Markers, the card and the selection are cleared before the request, so stale results
        // vanish even if the request fails.
        if (googleMap != null) googleMap.clear();
        sightCard.removeAllViews();
        selectedSight = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            json.put("method", "getSightList");
            json.put("city_ids", currentCity.optString("city_ids"));
            json.put("search_nos", searchNos);//搜尋標籤
            json.put("search_text", searchText);//搜尋文字
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SearchApi api = new SearchApi(this);
        api.loadSightList("getSightList", apiHelper.getTargetUrlBase(), json, apiHelper.getAuthCode());
    }

    protected void setFavoriteRemote(String uuid, String status) {
        JSONObject json = new JSONObject();
        try {
            json.put("sight_uuid", uuid);
            json.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SearchApi api = new SearchApi(this);
        api.updateFavorite("setFavorite", apiHelper.getTargetUrlBase(), json, apiHelper.getAuthCode());
    }

    protected void submitReport(String uuid, String content) {
        JSONObject json = new JSONObject();
        try {
            json.put("sight_uuid", uuid);
            json.put("content", content);
            // Identity fields are added only when a user session is present.
            if (userInfo != null) {
                json.put("idno", userInfo.getIdno());
                json.put("name", userInfo.getName());
                json.put("schno", userInfo.getSchno());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SearchApi api = new SearchApi(this);
        api.updateReport("newReport", apiHelper.getTargetUrlBase(), json, apiHelper.getAuthCode());
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        // The progress dialog shown before the sign-on request is dismissed here. An empty url
        // leaves the WebView visible with whatever it held before.
        progressDialog.dismiss();

        switch (apiName) {
            case "ntpc_camp":
                progressDialog.dismiss();

                String newUrl = extra.optString("url");
                if (!newUrl.isEmpty()) {
                    loadWebPage(newUrl);
                }
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Google maps">
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // The map is stored first because every later map call checks this field.
        this.googleMap = googleMap;
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnMapClickListener(this);
        // The camera cannot zoom out beyond level 12.
        googleMap.setMinZoomPreference(12f);

        // The permission check may open a system prompt; its result arrives later in
        // onRequestPermissionsResult, which repeats the location steps once permission is granted.
        checkLocationPermission();
        updateMyLocationUi();
        moveToCurrentLocation();

        // The map starts with the light style, matching mapStyleDark's initial false.
        this.googleMap.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        // Finds the first place in the list array whose latitude and longitude exactly equal the
        // marker's. Date header rows have no coordinates, so optDouble gives NaN, which never
        // compares equal and never matches.
        LatLng position = marker.getPosition();

        for (int i = 0; i < sightAdapter.sights.length(); i++) {
            JSONObject sight = sightAdapter.sights.optJSONObject(i);

            if (sight.optDouble("latitude") == position.latitude && sight.optDouble("longitude") == position.longitude) {
                sightRecycler.setVisibility(View.GONE);
                sightCard.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(this);
                // This local view shadows the field; this.sightCard is the container that receives
                // it.
                View sightCard = inflater.inflate(R.layout.item_edumap, null);
                sightCard = bindItemView(this, sightCard, sight, 1);
                this.sightCard.addView(sightCard);
                selectedSight = sight;
                break;
            }
        }
        // Returning false lets the map also run its default marker behaviour of centring on the
        // marker and opening its info window.
        return false;
    }

    public void toggleMapStyle() {
        // Without a map nothing toggles, so the flag and the top bar stay in step with the style
        // actually shown.
        if (googleMap == null) return;
        mapStyleDark = !mapStyleDark;
        if (mapStyleDark) {
            setTopBar("1");
            googleMap.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style2));
        } else {
            setTopBar("2");
            googleMap.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(this, R.raw.googlemap_style));
        }
    }

    public void showInfoDialog() {
        showTermsDialog();
    }

    public void closeActivity() {
        finish();
    }
    //</editor-fold>

    //<editor-fold desc="Result handlers">
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        // Results arrive here by apiName: sight search, report, favorite update, favorite list and
        // category data. Each result first dismisses any progress dialog.
        Logger.log(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);

        progressDialog.dismiss();

        switch (apiName) {
            case "getSightList":
                // Markers are cleared again here so the response replaces whatever was drawn after
                // the request was sent.
                if (googleMap != null) googleMap.clear();
                if (para.length() > 0) {
                    sightRecycler.setVisibility(View.VISIBLE);
                    // Results use tab 0, so an empty list would show the generic text; here the
                    // array is non-empty and the list is shown.
                    sightAdapter.setSights(para, 0);

                    for (int i = 0; i < para.length(); i++) {
                        JSONObject sight = para.optJSONObject(i);
                        double lat = sight.optDouble("latitude");
                        double lng = sight.optDouble("longitude");
                        String libno = sight.optString("libno");
                        String name = sight.optString("name");
                        addSightMarker(lat, lng, i == 0, libno, name);
                    }
                } else {
                    sightRecycler.setVisibility(View.GONE);
                    Toast.makeText(this, "查無資料！", Toast.LENGTH_SHORT).show();
                }
                break;
            case "newReport":
                JSONObject report = para.optJSONObject(0);
                int value = report.optInt("value");
                // A value greater than 0 counts as a successful report; other values show nothing.
                if (value > 0) {
                    Toast.makeText(this, "送出成功", Toast.LENGTH_SHORT).show();
                }
                break;
            case "setFavorite":
                JSONObject favorite = para.optJSONObject(0);
                int status = favorite.optInt("value");
                break;
            case "getFavorite":
                // The server array replaces the favorites wholesale, including any local edits
                // made before the response arrived.
                tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites = para;
                break;
            case "getPortalLib":
                JSONObject json = para.optJSONObject(0);
                if (json == null) json = new JSONObject();

                JSONArray cityArr = json.optJSONArray("addr_gencity_list");
                JSONArray libArr = json.optJSONArray("lib_list");

                if (cityArr == null) cityArr = new JSONArray();
                if (libArr == null) libArr = new JSONArray();

                // Country and city list are taken only from the first entry of addr_gencity_list;
                // an empty list falls back to an empty object.
                JSONObject j = cityArr.optJSONObject(0);
                if (j == null) j = new JSONObject();
                List<JSONObject> l = new ArrayList<>();
                for (int i = 0; i < libArr.length(); i++) {
                    l.add(libArr.optJSONObject(i));
                }
                // Categories are ordered by the string comparison in compareLibIndex before being
                // published to libList.
                Collections.sort(l, (j1, j2) -> compareLibIndex(j1, j2));

                tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.country = j.optString("country");
                tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.cityList = j.optJSONArray("city_list");
                tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.libList = l;
                break;
        }
    }

    @Override
    public void onFail(String apiName, String error, JSONObject response) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + error + " para = " + response);
        try {
            progressDialog.dismiss();
            // The text after the first colon is kept: "E01:Timeout" becomes "Timeout", and a
            // message with no colon gives indexOf -1, so the whole message is kept. Any exception
            // while building the message is caught and printed, and no alert is shown.
            String errMsg = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            showAlert(getString(R.string.error), errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject json, String error) {
        try {
            progressDialog.dismiss();
            String errMsg = json.has("message") ? json.getString("message") : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            showAlert(getString(R.string.error), errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Others">
    private void showAlert(String title, String msg) {
        // The alert cannot be dismissed by tapping outside; only the confirm button closes it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).
                setPositiveButton(R.string.confirm, null).show();
    }

    private void onClearRouteConfirmed(DialogInterface dialog, int which) {
        recordStore.clearAll();
        switchTab(1);
    }

    private void onCitySelected(JSONArray campJsonArr, AlleTextView localText, DialogInterface dialog, int which) {
        dialog.dismiss();
        // which is the picker index into the same array; a non-object entry gives null, which
        // falls back to an empty city.
        currentCity = campJsonArr.optJSONObject(which);
        if (currentCity == null) currentCity = new JSONObject();
        localText.setText(String.format("您目前在：%s%s", tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.country, currentCity.optString("city")));
    }

    private void onLibAnyClick(String libNo, List<AlleTextView> buttons, AlleTextView chip, int tab, View view) {
        // Keeps the favorites whose libno_sub list contains libNo exactly, or every favorite when
        // libNo is "-1". A favorite with "3,7" matches chip "7" but not chip "37".
        JSONArray sights = new JSONArray();

        for (int i = 0; i < tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites.length(); i++) {
            JSONObject sight = tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapHelper.favorites.optJSONObject(i);

            String libnoSub = sight.optString("libno_sub");
            String[] splitLibnoSub = libnoSub.split(",");

            if (Arrays.asList(splitLibnoSub).contains(libNo) || libNo.equals("-1")) {
                sights.put(sight);
            }
        }

        for (AlleTextView button : buttons) {
            button.setBackgroundResource(R.drawable.pub_stroke_yellow2);
        }

        // Every chip is reset to the normal background first, so only the chip just tapped keeps
        // the highlight.
        chip.setBackgroundResource(R.drawable.pub_stroke_white4);

        sightAdapter.setSights(sights, tab);
    }
    //</editor-fold>

    private void loadWebPage(String url) {
        // Enables JavaScript, DOM storage and multiple windows, so window.open calls reach
        // onCreateWindow. LOAD_CACHE_ELSE_NETWORK uses cached content even when it is stale. Wide
        // viewport with overview mode fits the page to the screen, and pinch zoom works without
        // on-screen controls. The clients are replaced on every call.
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setSupportMultipleWindows(true);

        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String newUrl = request.getUrl().toString();
                Logger.log(tag, "網頁URL變更：" + newUrl);
                // The super call returns false, so the WebView keeps loading the new URL itself;
                // the override only logs it.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Logger.log(tag, "===========開啟新分頁===========");
                Logger.log(tag, "resultMsg = " + resultMsg);
                // Asks the WebView to put the tapped link's URL into resultMsg's data under "url",
                // then opens that URL outside the app with ACTION_VIEW.
                view.requestFocusNodeHref(resultMsg);
                String url2 = resultMsg.getData().getString("url");
                Logger.log(tag, "url = " + url2);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url2));
                startActivity(intent);
                return true;
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission is reset first and set true only when it was granted and the map already
        // exists, so the location layer is never enabled before onMapReady has assigned googleMap.
        hasLocationPermission = false;
        // Code 1 matches the request from checkLocationPermission; on a grant the camera recentres
        // on the real location.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (googleMap != null) {
                    hasLocationPermission = true;
                    moveToCurrentLocation();
                }
            }
        }
        // Runs for every outcome, so a denial turns the my-location layer off.
        updateMyLocationUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        keyContainer.removeAllViews();

        if (EduMapHelper.isCampEnabled()) {
            favoriteKeyButton = EduMapHelper.createTag(this, "寒暑假育樂營", "#5c5c5c");
            favoriteKeyButton.setOnClickListener(this::onWinterCampClick);

            keyContainer.addView(favoriteKeyButton);
        }

        for (PortalLib lib : favoriteStore.getAll()) {
            AlleTextView chip = EduMapHelper.createTag(this, lib.getName(), "#5c5c5c");
            chip.setOnClickListener(v -> onPortalLibClick(lib, v));

            keyContainer.addView(chip);
        }
    }

    private void onWinterCampClick(View view) {
        // Searches by the fixed category number "02999" with no text.
        searchSights("02999", null);
    }

    private void onPortalLibClick(PortalLib lib, View v) {
        // Searches by the stored category number of the tapped quick chip, using the current city.
        String libno = lib.getNo();
        searchSights(libno, null);
    }
}
