/*
 * Runs the homepage against the test school server with iBeacon punch-in switched on. It then
 * feeds the app's beacon monitor two sightings and checks the punch card's location text.
 * startServer changes the program list once for the whole class. login starts each test from a
 * fresh process, with a logged-in teacher and a Bluetooth LE radio that is present, permitted and
 * switched on.
 */
package app.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.tap;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import ibeacon.Beacon;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The cards tab's iBeacon punch card: the school's stations, and the nearest one heard. */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitorTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json", "services.json");
        // The school switches iBeacon punch-in on for staff.
        JSONObject programs = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/homepage.json")), "UTF-8"))
                .getJSONObject("web-app_program/rest/service/program");
        // Appends an entry to the program reply's method_list and serves the changed reply in
        // place of the file's, for every test in the class.
        programs.getJSONObject("result").getJSONObject("extra").getJSONArray("method_list")
                .put(new JSONObject().put("program_name_en", "ibeacon_punchin").put("sch", "1"));
        server.answer("web-app_program/rest/service/program", programs.toString());
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Set before the homepage is built, so the device reports Bluetooth LE present and enabled
        // from the start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @Test
    public void theNearestStationHeardShowsOnThePunchCard() throws Exception {
        HomePageNewActivity home = Robolectric.buildActivity(HomePageNewActivity.class).setup().get();
        AppRun.settle();
        // Visits the applications tab and returns to the homepage tab before the punch card is
        // read. By then the station list must have been requested from ibeacon/select.
        tap(home.getWindow().getDecorView(), "應用");
        AppRun.settle();
        tap(home.getWindow().getDecorView(), "首頁");
        AppRun.settle();
        TextView location = home.findViewById(R.id.ibeaconLocationText);
        assertNotNull(server.last("web-app_program/service/oauth_data/ibeacon/select"));

        // The radio hears two of the school's stations; the stronger one is the nearest.
        Field instance = BeaconMonitor.class.getDeclaredField("instance");
        // The monitor is a private static singleton, so reflection reaches the instance the
        // homepage started. Its beacon manager is then fed sightings directly instead of a radio
        // scan.
        instance.setAccessible(true);
        BeaconMonitor monitor = (BeaconMonitor) instance.get(null);
        monitor.beaconManager.onBeaconFound(new Beacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 1, 2, -80));
        // Both sightings share the UUID and major 1 and differ in minor. -60 dBm is stronger than
        // -80, so the card should show the station heard at -60.
        monitor.beaconManager.onBeaconFound(new Beacon("B9407F30-F5F8-466E-AFF9-25556B57FE6D", 1, 3, -60));
        AppRun.settle();
        assertEquals("二樓辦公室", location.getText().toString());
    }
}
