/*
 * Callbacks BeaconMonitor uses to report results and query location and Bluetooth state.
 */
package app.beacon;

import org.json.JSONObject;

public interface BeaconListener {
    void showMessage(String message);
    void onNearestBeacon(JSONObject iBeacon);

    boolean isLocationEnabled();
    boolean isBluetoothEnabled();

    void onBeaconUpdated();
}
