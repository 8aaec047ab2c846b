/*
 * Tracks which configured iBeacons are near and reports the nearest to a BeaconListener.
 * configure3 clears state and posts a getBeacon request, and onSuccess passes the reply to
 * loadBeacons, which fills the beacon maps and calls checkPermissions. When location, Bluetooth
 * and BLE are all available, checkPermissions builds a BeaconManager whose region and ranging
 * callbacks update the shared maps and rerun pickNearestBeacon, then calls onBeaconUpdated.
 * Scanning starts only when startMonitoring is called afterwards. One shared instance holds this
 * state, and each getInstance call swaps in a new listener.
 */
package app.beacon;

import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ibeacon.Beacon;
import ibeacon.BeaconManager;
import ibeacon.BeaconRegion;

import app.callback.ApiCallback;

import app.core.Logger;
import app.core.SchoolApp;

import app.net.AuthApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconMonitor implements ApiCallback {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static BeaconMonitor instance;
    private SchoolApp appSession;
    private BeaconListener listener;
    /**
     * Gate for logMessage: while false, logMessage writes nothing, while the Log.d and Logger
     * calls elsewhere still write.
     */
    private final boolean enabled = false;
    private String tag = "IBeaconManager";
    private boolean locationEnabled;
    private boolean bluetoothEnabled;
    private boolean bleSupported;
    private JSONObject nearestBeacon;

    /**
     * Built anew by checkPermissions each time all three checks pass; while null, startMonitoring
     * and stopMonitoring return early.
     */
    BeaconManager beaconManager;
    /**
     * Maps keyed by uuid_major_minor: whether a beacon is in range, its server record, and its
     * last ranged RSSI.
     */
    Map<String, Boolean> beaconInRange = new HashMap<>();
    Map<String, JSONObject> beaconData = new HashMap<>();
    Map<String, Integer> beaconRssi = new HashMap<>();
    /**
     * beaconKeys fixes the order pickNearestBeacon visits keys; beaconList holds the records that
     * startMonitoring and stopMonitoring turn into regions.
     */
    List<String> beaconKeys = new ArrayList<>();
    List<JSONObject> beaconList = new ArrayList<>();
    /**
     * monitoring is true from startMonitoring until stopMonitoring; configuring makes a second
     * configure3 return at once until setup finishes or the request fails.
     */
    public boolean monitoring;
    public boolean configuring;

    private BeaconMonitor() {
        appSession = SchoolApp.getInstance();
        monitoring = false;
        configuring = false;
    }

    public static BeaconMonitor getInstance(BeaconListener listener) {
        if (instance == null) {
            instance = new BeaconMonitor();
        }
        // Each call replaces the listener, so results go to the latest caller's listener.
        instance.listener = listener;
        return instance;
    }

    private void logMessage(String message) {
        if (!enabled) {
            return;
        }
        Log.d(tag, message);
    }

    private void loadBeacons(JSONArray beacons) throws JSONException {
        Log.d(tag, "setBeacon:" + beacons.length());

        // An empty list shows a message and leaves the maps empty; checkPermissions is not called.
        if (beacons.length() < 1) {
            listener.showMessage("尚未設定站點");
            return;
        }

        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            // key format: uuid_major_minor
            String key =
                    beacon.optString("beacon_uuid")
                            + "_" + beacon.optInt("beacon_majorid")
                            + "_" + beacon.optInt("beacon_minorid");
            // Beacons start out of range; a repeated key overwrites the map entries but is
            // appended again to both lists.
            beaconInRange.put(key, false);
            beaconKeys.add(key);
            beaconData.put(key, beacon);
            beaconList.add(beacon);
        }

        // Setup runs only after the maps are filled, so the callbacks find every loaded key.
        checkPermissions();
    }

    private void pickNearestBeacon() {
        nearestBeacon = null;
        // Starts at Integer.MAX_VALUE so the first in-range beacon with a nonzero RSSI always
        // becomes the pick.
        int nearRssi = 2147483647;
        for (int i = 0; i < beaconKeys.size(); i++) {
            String key = beaconKeys.get(i);
            // Keys absent from beaconInRange count as out of range instead of unboxing a null.
            boolean inRange = beaconInRange.containsKey(key) && beaconInRange.get(key);
            if (!inRange) {
                continue;
            }
            JSONObject iBeacon = beaconData.get(key);
            // An RSSI of 0, or no ranged reading yet, skips the beacon even when it is marked in
            // range.
            int rssi = beaconRssi.containsKey(key) ? beaconRssi.get(key) : 0;
            if(rssi==0){
                continue;
            }
            // A smaller absolute RSSI means a stronger signal: with -60 and -75, 60 < 75 picks the
            // -60 beacon; on a tie the earlier key in beaconKeys stays.
            if (Math.abs(rssi) < nearRssi) {
                nearRssi = Math.abs(rssi);
                nearestBeacon = iBeacon;
            }
        }

        if (nearestBeacon != null) {
            logMessage("monitorNearestIBeacon()=" + nearestBeacon);
            listener.onNearestBeacon(nearestBeacon);
        } else if (!locationEnabled | !bluetoothEnabled) {
            listener.showMessage("請開啟藍芽及定位功能");
            logMessage("monitorError(請開啟藍芽及定位功能)");
        } else if(!bleSupported) {
            listener.showMessage("裝置不支援BLE功能");
            logMessage("monitorError(裝置不支援BLE功能)");
        } else {
            listener.showMessage("尚未偵測到區域");
            logMessage("monitorError(尚未偵測到區域)");
        }
    }

    private void fetchBeacons() {
        String path = "web-app_program/service/oauth_data/ibeacon/select";

        try {
            JSONObject params = new JSONObject();
            // The reply arrives in this object's onSuccess or onFail under the name getBeacon;
            // params is sent empty.
            AuthApi api = new AuthApi(this);
            api.postRequestWithParam(
                    "getBeacon",
                    appSession.getTargetUrlBase(),
                    path, params,
                    appSession.getAuthCode());
        } catch (Exception e) {
            // A thrown exception is only printed, and no reply callback follows.
            e.printStackTrace();
        }
    }

    public void checkPermissions() {
        // The flags are stored so that startMonitoring and pickNearestBeacon can check them later.
        locationEnabled = listener.isLocationEnabled();
        bluetoothEnabled = listener.isBluetoothEnabled();
        bleSupported
                = appSession
                    .getContext()
                    .getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        Logger.log(tag, "hasLoc=" + locationEnabled + ", hasBL=" + bluetoothEnabled + ", hasBLE=" + bleSupported);

        if (locationEnabled && bluetoothEnabled && bleSupported) {
            // a scanner started meanwhile (on resume) is stopped, or the new one would never start
            stopMonitoring();
            beaconManager = new BeaconManager(appSession.getContext());
            beaconManager.setMonitorCallback(new BeaconManager.MonitorCallback() {
                @Override
                public void onEnterRegion(BeaconRegion region) {
                    // Both callback kinds write the shared maps under getKey(); pickNearestBeacon
                    // only counts entries whose key matches a uuid_major_minor key from
                    // loadBeacons.
                    beaconInRange.put(region.getKey(), true);
                    refreshNearest(BeaconMonitor.this);
                }

                @Override
                public void onExitRegion(BeaconRegion region) {
                    // Exit keeps the stored RSSI, so a re-entered beacon competes with its old
                    // reading until it is ranged again.
                    beaconInRange.put(region.getKey(), false);
                    refreshNearest(BeaconMonitor.this);
                }
            });

            beaconManager.setRangeCallback(new BeaconManager.RangeCallback() {
                @Override
                public void onBeaconRanged(Beacon iBeacon) {
                    beaconRssi.put(iBeacon.getKey(), iBeacon.getRssi());
                    // A ranging result also marks the beacon in range, even without an enter
                    // event.
                    beaconInRange.put(iBeacon.getKey(), true);
                    refreshNearest(BeaconMonitor.this);
                }
            });

            Logger.log(tag, "checkPermisson() done");
            // Setup ends here, so configure3 may run again; scanning still waits for
            // startMonitoring.
            configuring = false;
            listener.onBeaconUpdated();
        } else {
            // When any check fails, the listener learns the cause as a message through
            // pickNearestBeacon.
            pickNearestBeacon();
            Logger.log(tag, "checkPermisson() fail");
        }
    }

    /**
     * Lets the anonymous callbacks rerun pickNearestBeacon on the outer instance.
     */
    static void refreshNearest(BeaconMonitor beaconMonitor) {
        beaconMonitor.pickNearestBeacon();
    }

    public void configure3() {
        if (configuring) {
            return;
        }
        Logger.log(tag,"configure()");
        configuring = true;
        // Fresh collections replace the old ones before the new list is requested, so beacons from
        // the previous list are dropped.
        beaconInRange = new HashMap<>();
        beaconData = new HashMap<>();
        beaconRssi = new HashMap<>();
        beaconKeys = new ArrayList<>();
        beaconList = new ArrayList<>();
        monitoring = false;
        stopMonitoring();
        fetchBeacons();
    }

    @Override
    public void onFail(String apiName, String url, JSONObject params) {
        if ("getBeacon".equals(apiName)) {
            // Clearing configuring lets configure3 try again after a failed request.
            configuring = false;
        }
    }

    @Override
    public void onSuccess(String apiName, String url, JSONObject params, JSONArray response) throws JSONException {
        // Only getBeacon replies are handled; a JSONException from loadBeacons propagates to the
        // caller.
        switch (apiName) {
            case "getBeacon":
                loadBeacons(response);
                break;
        }
    }

    public void startMonitoring() {
        // Needs all three checks from the last checkPermissions, a manager and no scan already
        // running; otherwise it does nothing.
        if (!locationEnabled|!bluetoothEnabled|!bleSupported) {
            return;
        }

        if (beaconManager == null || monitoring) {
            return;
        }
        JSONObject beacon;
        BeaconRegion region;
        for (int i = 0; i < beaconList.size(); i++) {
            beacon = beaconList.get(i);
            // Each region is built from the same three fields as the map keys, one per entry in
            // beaconList.
            region = BeaconRegion.create(
                    beacon.optString("beacon_uuid"),
                    beacon.optInt("beacon_majorid"),
                    beacon.optInt("beacon_minorid")
            );
            beaconManager.startMonitoring(region);
            Log.d(tag, "startMonitoring=" + beacon);
        }
        // Scanning starts only after every region is registered.
        beaconManager.startScan();
        monitoring = true;
        Log.d(tag, "startScanBeacon");
    }

    public void stopMonitoring() {
        if (beaconManager == null) {
            return;
        }
        JSONObject beacon;
        BeaconRegion region;
        for (int i = 0; i < beaconList.size(); i++) {
            beacon = beaconList.get(i);
            // Regions are rebuilt from the current beaconList, so stopping covers the beacons
            // listed at this moment.
            region = BeaconRegion.create(
                    beacon.optString("beacon_uuid"),
                    beacon.optInt("beacon_majorid"),
                    beacon.optInt("beacon_minorid")
            );
            beaconManager.stopMonitoring(region);
            Log.d(tag, "stopMonitoring=" + beacon);
        }
        beaconManager.stopScan();
        monitoring = false;
        Log.d(tag, "stopScan");
    }
}
