/*
 * Robolectric test of DeviceManagerActivity, built directly against a SchoolServer loaded with
 * settings.json. The test lists the user's devices, deletes the second one through its icon and a
 * confirmation, and checks that the delete sent that device's eid and that the list was read
 * again.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppRun.texts;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The device manager as the settings list opens it (a plain Intent). */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerActivityTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("settings.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void listsDevicesAndDeletesOne() throws Exception {
        DeviceManagerActivity screen = Robolectric.buildActivity(DeviceManagerActivity.class).setup().get();
        AppRun.settle();
        assertTrue(texts(screen).toString(), texts(screen).containsAll(java.util.Arrays.asList("iPhone", "Pixel")));
        // The device list is asked for by the logged-in user's idno.
        assertEquals("A123456789", server.last("scss-server/service/scss/webapi/userdevice/select").params.getJSONObject("para").getString("idno"));

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The second row's icon starts the delete; its view id comes from the banner library's
        // resources, not the app's.
        list.getChildAt(1).findViewById(com.youth.banner.R.id.icon).performClick();
        // The delete is sent only once the confirmation's positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        // The eid is the second listed device's id as given in settings.json.
        assertEquals(12, server.last("scss-server/service/scss/webapi/userdevice/delete").params.getJSONObject("para").getInt("eid"));
        // The list is fetched again after the delete.
        long selects = server.requests().stream()
                .filter(r -> r.path.equals("scss-server/service/scss/webapi/userdevice/select")).count();
        // Two list loads: the one at start and the one that follows the delete.
        assertEquals(2, selects);
    }
}
