/*
 * Follows a message's action button from the message detail screen to the screen that the button's
 * module and action route to. tapAction opens a message by id, taps a button by its label and
 * returns the next started intent, or null when nothing started. Before each test a granted
 * web-maintain program is stored, so the maintain route can pass its permission check and log its
 * use. A route to an ungranted module must open nothing and show a toast. Sign-in actions instead
 * ask the server for an address and either open it or show the server's error.
 */
package app.qualatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import data.PreferenceHelper;
import model.ProgramItem;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelListActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;

/** A message's action button routes through QualaTroUtil to the screen of its module and action. */
@RunWith(RobolectricTestRunner.class)
public class QualaTroUtilTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "services.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        // The program grant is stored after login, so it is in place before any message screen is
        // built.
        AppRun.loginAsTeacher();
        // The homepage keeps the programs the role was granted.
        PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).insert(new ProgramItem(new JSONObject()
                .put("prog_name_en", "web-maintain").put("prog_name", "設備報修").put("auth", "1")));
    }

    /** Opens message `id` as the message list does and taps its action. */
    private static Intent tapAction(int id, String action) throws Exception {
        // The message id goes in as a string extra, while the server request below carries it as
        // an integer.
        Activity message = Robolectric.buildActivity(QualaTroDetailActivity.class,
                new Intent().putExtra("messageid", String.valueOf(id))).setup().get();
        AppRun.settle();
        AppRun.tap(message, action);
        AppRun.settle();
        // Returns null when the tap started nothing, which is what the ungranted-module check
        // asserts.
        return shadowOf(message).getNextStartedActivity();
    }

    @Test
    public void eachModuleActionOpensItsScreenWithItsExtras() throws Exception {
        // Message 1 routes to the morning roll-call class screen. Its date, class, roll-call type
        // and absorder extras come from the message, and absorder is passed as an int.
        Intent rollcall = tapAction(1, "前往");
        assertEquals(MorningAbsentClassActivity.class.getName(), rollcall.getComponent().getClassName());
        assertEquals("20240501", rollcall.getStringExtra("nowDate"));
        assertEquals("12", rollcall.getStringExtra("classid"));
        assertEquals("2", rollcall.getStringExtra("rollcall_type"));
        assertEquals(3, rollcall.getIntExtra("absorder", 0));
        assertEquals("web-absent", rollcall.getStringExtra("prog_name_en"));
        // Opening the detail screen fetched message 1 by its integer id in "para".
        assertEquals(1, server.last("web-msg_hub/service/oauth_data/appmessage/select")
                .params.getJSONObject("para").getInt("id"));

        // Message 2's button is labelled 看頻道. The channel screen receives a single "data" extra
        // holding a JSON string with the channel name, uuid and type.
        Intent channel = tapAction(2, "看頻道");
        assertEquals(AppChannelListActivity.class.getName(), channel.getComponent().getClassName());
        JSONObject data = new JSONObject(channel.getStringExtra("data"));
        assertEquals("校園頻道", data.getString("channel_name"));
        assertEquals("ch-1", data.getString("uuid"));
        assertEquals("channel", data.getString("type"));

        Intent maintain = tapAction(3, "前往");
        assertEquals(MaintainActivity.class.getName(), maintain.getComponent().getClassName());
        // msg_id is 55, not the message id 3, so this value comes from the message content rather
        // than the id used to open it.
        assertEquals(55, maintain.getIntExtra("msg_id", 0));
        assertTrue(maintain.getBooleanExtra("from_msg", false));
        // The route is logged as the module's use.
        JSONObject logged = server.last("scss-server/service/scss/webapi/appmodulelog/insert").params.getJSONObject("para");
        assertEquals("web-maintain", logged.getString("progid"));
        assertEquals("設備報修", logged.getString("progname"));

        // A module the role was not granted opens nothing.
        assertNull(tapAction(4, "前往"));
        // The permission refusal appears only as a toast.
        assertEquals("沒有模組權限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSignInActionAsksTheServerAndOpensItsAddressOrShowsItsError() throws Exception {
        // Message 6 holds a sign-in action, so tapping 前往 sends a server request rather than
        // starting a module screen.
        Activity message = Robolectric.buildActivity(QualaTroDetailActivity.class,
                new Intent().putExtra("messageid", "6")).setup().get();
        AppRun.settle();
        AppRun.tap(message, "前往");
        AppRun.settle();

        // The request to qrcode_sso/insert uses method event_login and the login's bearer token.
        SchoolServer.Request asked = server.last("web-app_program/service/oauth_data/qrcode_sso/insert");
        assertEquals("event_login", asked.params.getJSONObject("para").getString("method"));
        assertEquals("Bearer token-1", asked.authorization);
        // The started intent's data is the address from the server's reply, with app=true in its
        // query.
        assertEquals("https://sso.example/login?t=1&app=true", shadowOf(message).getNextStartedActivity().getDataString());

        // Message 7's sign-in request gets an error reply. The reply's text appears in a dialog
        // and no screen starts.
        Activity ended = Robolectric.buildActivity(QualaTroDetailActivity.class,
                new Intent().putExtra("messageid", "7")).setup().get();
        AppRun.settle();
        AppRun.tap(ended, "前往");
        AppRun.settle();
        assertEquals("活動已結束", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(ended).getNextStartedActivity());
    }
}
