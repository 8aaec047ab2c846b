/*
 * Holds the education map's shared state in static fields and the lookups its screens and dialogs
 * run on them. Category lookups (getLib, isCampLib, isCampEnabled, getMarkerIcon) all go through
 * libList and its marker_imgname, so a category's picture name decides both its marker and whether
 * camp features show. District lookups search cityList by name or by one of its ids, and
 * favourites are matched by uuid. The actions start other apps through intents. Nothing here loads
 * the lists, so they stay empty until they are filled from outside.
 */
package tw.com.gartavan.app.scss12.schapp.models.edumap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.DateUtil;
import data.RecordStore;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * What the education map shares between its screens and dialogs: the categories and cities of
 * getPortalLib (libList, country, cityList), the user's favourite sights and the device's last
 * location, and the lookups, markers, chips and actions built on them.
 */
public class EduMapHelper {
    /** The favourite sights: from the server, or for a tourist from the device (data.AppLogger). */
    public static JSONArray favorites = new JSONArray();
    /** The county the map covers (country of addr_gencity_list), written before road names. */
    public static String country = "";
    /** The county's districts: {city, city_ids}. */
    public static JSONArray cityList = new JSONArray();
    /** The categories {no, name, lib_index, marker_imgname, sub_list}, ordered by lib_index. */
    public static List<JSONObject> libList = new ArrayList<>();
    /** The device's last known location, once it is known. */
    public static LatLng currentLatLng;

    /** The sight fields listed on a sight card, each with the icon in fieldIcons at its index. */
    public static final String[] infoFields = {"croad", "contact_tel", "main_url"};
    /**
     * Parallel to infoFields: entry i is the icon of field i, so both arrays must keep the same
     * length and order.
     */
    public static final int[] fieldIcons = {
            R.drawable.icon_edumap_address, R.drawable.icon_edumap_phone, R.drawable.icon_edumap_link};

    /** The category whose markers are the camps (寒暑假育樂營). */
    private static final String CAMP_MARKER = "edumap_marker_icon_camp";

    /** County seats by area code, where the map opens before the location is known. */
    private static final LatLng NEW_TAIPEI = new LatLng(25.0120, 121.4657);
    /**
     * Only the area codes put below are listed. Any other code, and null, falls back to NEW_TAIPEI
     * in getDefaultLatLng.
     */
    private static final Map<String, LatLng> COUNTY_SEATS = new HashMap<>();

    static {
        COUNTY_SEATS.put("A", new LatLng(25.0375, 121.5637));
        // F reuses the NEW_TAIPEI constant, so that code and the fallback give the same point.
        COUNTY_SEATS.put("F", NEW_TAIPEI);
    }

    /** The seat of the user's county by its area code; New Taipei's for a code not listed. */
    public static LatLng getDefaultLatLng(String areaCode) {
        LatLng latLng = COUNTY_SEATS.get(areaCode);
        return latLng != null ? latLng : NEW_TAIPEI;
    }

    /** The address at a point (reverse geocoding), or null when none is found. */
    public static Address getAddress(Context context, double lat, double lng) {
        try {
            // Asks for at most one result, in Taiwan's locale, so address fields come in that
            // locale's language. The call blocks while it runs. A null or empty list and an
            // IOException both give null.
            List<Address> addresses = new Geocoder(context, Locale.TAIWAN).getFromLocation(lat, lng, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The district of cityList with this name, or an empty object. */
    public static JSONObject findCityByName(String name) {
        for (int i = 0; i < cityList.length(); i++) {
            JSONObject city = cityList.optJSONObject(i);
            // Matches the whole name exactly. The first match wins, and entries that are not
            // objects are skipped.
            if (city != null && city.optString("city").equals(name)) {
                return city;
            }
        }
        return new JSONObject();
    }

    /** The district whose city_ids (comma separated) hold this id, or an empty object. */
    public static JSONObject getCity(String cityId) {
        for (int i = 0; i < cityList.length(); i++) {
            JSONObject city = cityList.optJSONObject(i);
            // city_ids is split on commas without trimming, so "1,2" holds "2", but "1, 2" holds "
            // 2" and not "2". The first district holding the id wins.
            if (city != null && Arrays.asList(city.optString("city_ids").split(",")).contains(cityId)) {
                return city;
            }
        }
        return new JSONObject();
    }

    /**
     * The category with this number, or with libnoSub its sub category of that number; the very
     * object of libList, or an empty object when there is none.
     */
    public static JSONObject getLib(String libno, String libnoSub) {
        for (JSONObject lib : libList) {
            // Only categories whose no equals libno are looked at, so a sub number under another
            // category is not found.
            if (!lib.optString("no").equals(libno)) continue;
            if (libnoSub == null) return lib;
            JSONArray subList = lib.optJSONArray("sub_list");
            // A category without sub_list is passed over, and the search goes on to any later
            // category with the same no.
            for (int i = 0; subList != null && i < subList.length(); i++) {
                JSONObject sub = subList.optJSONObject(i);
                if (sub != null && sub.optString("no").equals(libnoSub)) return sub;
            }
        }
        return new JSONObject();
    }

    /** Whether the category is the camps. */
    public static boolean isCampLib(String libno) {
        // An unknown category gives an empty object whose marker_imgname is "", so it never counts
        // as the camps.
        return CAMP_MARKER.equals(getLib(libno, null).optString("marker_imgname"));
    }

    /** Whether the map's categories hold the camps, which the activities tab and chip show. */
    public static boolean isCampEnabled() {
        for (JSONObject lib : libList) {
            if (CAMP_MARKER.equals(lib.optString("marker_imgname"))) return true;
        }
        return false;
    }

    /** The position of the sight in favorites, or -1. */
    public static int indexOfFavorite(String uuid) {
        // Linear search by uuid. With duplicates, the first position is returned.
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject sight = favorites.optJSONObject(i);
            if (sight != null && sight.optString("uuid").equals(uuid)) return i;
        }
        return -1;
    }

    /** The marker of a sight: its category's marker picture, or the map's own marker. */
    public static BitmapDescriptor getMarkerIcon(Context context, String libNo, String libName) {
        int res;
        // Keys on the category's marker picture name. A name not listed, including an unknown
        // category's "", gets the default marker without anything being drawn.
        switch (getLib(libNo, null).optString("marker_imgname")) {
            case "edumap_marker_icon_school":
                res = R.drawable.icon_marker_school2;
                break;
            case "edumap_marker_icon_after_tutoring":
                res = R.drawable.icon_marker_cram2;
                break;
            case CAMP_MARKER:
                res = R.drawable.icon_marker_camp2;
                break;
            case "edumap_marker_icon_exercise":
                res = R.drawable.icon_marker_exercise2;
                break;
            case "edumap_marker_icon_library":
                res = R.drawable.icon_marker_lib2;
                break;
            case "edumap_marker_icon_culture":
                res = R.drawable.icon_marker_cultural2;
                break;
            default:
                return BitmapDescriptorFactory.defaultMarker();
        }
        // The drawable is drawn into a square ARGB bitmap of pic_size_2 pixels, so every marker
        // picture has the same size whatever its own dimensions.
        Drawable drawable = ContextCompat.getDrawable(context, res);
        int size = (int) context.getResources().getDimension(R.dimen.pic_size_2);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /** Logs the navigation (data.RecordStore) and opens directions to the sight. */
    public static void navigate(Context context, JSONObject sight) {
        // The sight is recorded with DateUtil.now(14) before the directions open, so it is
        // recorded even if no app takes the link.
        RecordStore.getInstance(context).add(sight, DateUtil.now(14));
        // Coordinates go in through optDouble, so a sight without latitude or longitude puts NaN
        // into the link.
        Uri uri = Uri.parse(String.format("https://www.google.com/maps/dir/?api=1&destination=%s,%s",
                sight.optDouble("latitude"), sight.optDouble("longitude")));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Opens the dialer with the number. */
    public static void dial(Context context, String tel) {
        // ACTION_DIAL only fills the dialer with the number and the user still places the call, so
        // no call permission is needed.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
    }

    /** A chip with the text in the colour given ("#52331f"), on the white outlined background. */
    public static AlleTextView createTag(Context context, String text, String colorHex) {
        int marginHalf = (int) context.getResources().getDimension(R.dimen.margin_half);
        AlleTextView chip = new AlleTextView(context);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are set only on the left and top, so chips in a row are spaced by the left
        // margin and rows by the top. The vertical padding is half the horizontal one.
        lp.setMargins(marginHalf, marginHalf, 0, 0);
        chip.setLayoutParams(lp);
        chip.setPadding(marginHalf, marginHalf / 2, marginHalf, marginHalf / 2);
        chip.setText(text);
        // setTextSize without a unit is in sp, so the chip text follows the user's font scale.
        chip.setTextSize(12);
        // Color.parseColor throws IllegalArgumentException on a malformed value, so colorHex must
        // look like "#52331f" or "#AARRGGBB".
        chip.setTextColor(Color.parseColor(colorHex));
        chip.setBackgroundResource(R.drawable.pub_stroke_white4);
        chip.setElevation(2);
        return chip;
    }
}
