package ibeacon;

/*
 * Stand-in for the outside iBeacon scanning library that app.beacon.BeaconMonitor uses, written for
 * this project (the library is not served by any registry). There is no radio here: a scan finds
 * only the beacons a caller hands to BeaconManager; nothing is invented.
 */

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Watches regions and reports ranged beacons. While scanning, each beacon handed to
 * onBeaconFound is reported to the range callback, and entering a watched region that was not yet
 * entered is reported to the monitor callback; onBeaconLost reports leaving it. Outside a scan,
 * handed-in beacons are ignored.
 */
public class BeaconManager {

    public interface MonitorCallback {
        void onEnterRegion(BeaconRegion region);

        void onExitRegion(BeaconRegion region);
    }

    public interface RangeCallback {
        void onBeaconRanged(Beacon beacon);
    }

    private final Context context;
    private MonitorCallback monitorCallback;
    private RangeCallback rangeCallback;
    /** Watched regions by key, with whether the region is entered. */
    private final Map<String, Boolean> regionInside = new LinkedHashMap<>();
    private final Map<String, BeaconRegion> regions = new LinkedHashMap<>();
    private boolean scanning = false;

    public BeaconManager(Context context) {
        this.context = context;
    }

    public void setMonitorCallback(MonitorCallback callback) {
        monitorCallback = callback;
    }

    public void setRangeCallback(RangeCallback callback) {
        rangeCallback = callback;
    }

    public void startMonitoring(BeaconRegion region) {
        if (!regions.containsKey(region.getKey())) {
            regions.put(region.getKey(), region);
            regionInside.put(region.getKey(), false);
        }
    }

    public void stopMonitoring(BeaconRegion region) {
        regions.remove(region.getKey());
        regionInside.remove(region.getKey());
    }

    public void startScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** A scan result handed in by the caller (the test or host playing the radio). */
    public void onBeaconFound(Beacon beacon) {
        if (!scanning) {
            return;
        }
        String key = beacon.getKey();
        if (regions.containsKey(key) && !regionInside.get(key)) {
            regionInside.put(key, true);
            if (monitorCallback != null) {
                monitorCallback.onEnterRegion(regions.get(key));
            }
        }
        if (rangeCallback != null) {
            rangeCallback.onBeaconRanged(beacon);
        }
    }

    /** The caller reports that the beacon is no longer heard: an entered region is left. */
    public void onBeaconLost(Beacon beacon) {
        if (!scanning) {
            return;
        }
        String key = beacon.getKey();
        if (regions.containsKey(key) && regionInside.get(key)) {
            regionInside.put(key, false);
            if (monitorCallback != null) {
                monitorCallback.onExitRegion(regions.get(key));
            }
        }
    }
}
