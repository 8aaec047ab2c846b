package ibeacon;

/*
 * Stand-in for the outside iBeacon scanning library that app.beacon.BeaconMonitor uses, written for
 * this project (the library is not served by any registry). There is no radio here: a scan finds
 * only the beacons a caller hands to BeaconManager; nothing is invented.
 */

/** One iBeacon advertisement as seen by a scan: its uuid, major and minor, and its signal strength. */
public class Beacon {
    private final String uuid;
    private final int major;
    private final int minor;
    private final int rssi;

    public Beacon(String uuid, int major, int minor, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    /** The beacon's identity as "uuid_major_minor", the same form as BeaconRegion.getKey(). */
    public String getKey() {
        return uuid + "_" + major + "_" + minor;
    }

    /** Received signal strength in dBm, a negative number; nearer beacons read closer to 0. */
    public int getRssi() {
        return rssi;
    }
}
