package ibeacon;

/*
 * Stand-in for the outside iBeacon scanning library that app.beacon.BeaconMonitor uses, written for
 * this project (the library is not served by any registry). There is no radio here: a scan finds
 * only the beacons a caller hands to BeaconManager; nothing is invented.
 */

/** A region watched for one beacon, named by uuid, major and minor. */
public class BeaconRegion {
    private final String uuid;
    private final int major;
    private final int minor;

    private BeaconRegion(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static BeaconRegion create(String uuid, int major, int minor) {
        return new BeaconRegion(uuid, major, minor);
    }

    /** The region's identity as "uuid_major_minor". */
    public String getKey() {
        return uuid + "_" + major + "_" + minor;
    }
}
