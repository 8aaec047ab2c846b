/*
 * Checks how EmsWidgetProvider shows EMS dashboard data and where a tap on the widget leads, and
 * that EmsService fetches the dashboard and pushes it to the widget. The first test sends
 * ACTION_APPWIDGET_UPDATE directly, with a JSON array in the "para" extra. The second lets
 * MainActivity start EmsService and then runs that service by hand, because Robolectric only
 * records started services. Both tests register a widget with the ems_widget layout through the
 * shadow AppWidgetManager and read its views back by id after the looper has run.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsService;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The power widget on the home screen: the homepage starts EmsService, whose dashboard reaches the
 * widget as a broadcast; a tap into the EMS screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EmsWidgetProviderTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json", "ems.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Casts the found view to TextView, so an id that names another kind of view fails with
     * ClassCastException.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void theBroadcastDataShowsAndATapOpensTheEmsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The returned widget id is what getViewFor later uses to fetch the widget's current
        // views.
        int id = shadowOf(manager).createWidget(EmsWidgetProvider.class, R.layout.ems_widget);
        // setClass makes the broadcast explicit, so only EmsWidgetProvider receives this update.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, EmsWidgetProvider.class)
                .putExtra("para", "[{\"contract_demand\":500,\"power_on_room_count\":12,\"power_off_room_count\":30,"
                        + "\"contract_capacity\":600,\"power_all\":420,\"contract_capacity_alarm_percentage\":80,"
                        + "\"over_contract_alarm_notify\":\"0\",\"demand_notify\":\"1\",\"use_power_percentage\":84.0,"
                        + "\"demand_content\":\"需量已達八成\"}]"));
        // The broadcast is delivered through the main looper. Idling it runs the provider before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadowOf(manager).getViewFor(id);
        // Each expected text comes from a field of the para entry: power_all 420 goes to elecText,
        // power_on_room_count 12 to openText, power_off_room_count 30 to closeText, and
        // demand_content to messageText.
        assertEquals("420", text(widget, R.id.elecText));
        assertEquals("12", text(widget, R.id.openText));
        assertEquals("30", text(widget, R.id.closeText));
        assertEquals("需量已達八成", text(widget, R.id.messageText));
        assertNotNull(((ImageView) widget.findViewById(R.id.imageView)).getDrawable()); // the gauge

        // A tap on the widget background starts MainActivity with emswidget true, not the EMS
        // screen itself.
        widget.findViewById(R.id.bg).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("emswidget", false));
        // nextScreen builds the screen that MainActivity starts from the tap intent. nextIntent
        // then runs the looper until that screen starts EmsSchMainActivity, which receives
        // "app-ems" as prog_name_en.
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class, tap).setup().get());
        Intent ems = AppRun.nextIntent(home);
        assertEquals(EmsSchMainActivity.class.getName(), ems.getComponent().getClassName());
        assertEquals("app-ems", ems.getStringExtra("prog_name_en"));
    }

    @Test
    public void theHomepageStartsTheServiceWhichSendsTheDashboardToTheWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(EmsWidgetProvider.class, R.layout.ems_widget);
        AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class).setup().get());

        // The start may launch other services before EmsService, so the loop skips recorded
        // service intents until it finds that one.
        Intent start = shadowOf(app).getNextStartedService();
        while (!EmsService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // Robolectric records service starts without running them. The service is therefore built
        // from the recorded intent and given one start command with start id 1.
        EmsService service = Robolectric.buildService(EmsService.class, start).create().startCommand(0, 1).get();
        AppRun.settle();

        // The dashboard request carried the saved token from loginAsTeacher in its authorization
        // header.
        assertTrue(server.last("web-ems/service/oauth_data/dashboard/select").authorization.contains("token-1"));
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("123", text(widget, R.id.elecText)); // stubs/data/ems.json's power_all
        assertEquals("1", text(widget, R.id.openText));
        // The service stops itself once it has delivered the dashboard.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
