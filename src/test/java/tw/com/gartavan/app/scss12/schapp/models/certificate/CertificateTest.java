/*
 * Robolectric tests for the digital card that the card list's digitalCardBtn opens. The session's
 * school decides which screen appears. By default MyCertificateActivity draws the city card from
 * session data. A schno of 200601 opens ChiayiCertificateActivity instead, which requests
 * entity/select with method getEntityByToken and draws the server's card. login() saves user_no
 * "1024" after the teacher login, and the Chiayi tests save their schno over that.
 */
package tw.com.gartavan.app.scss12.schapp.models.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.Arrays;

import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.models.card_people.CardPeopleListActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The digital ID the card list's 數位證 opens: the city's card, or Chiayi's from the server. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    /**
     * The Chiayi card request; answering it with an empty list gives the no-card case.
     */
    static final String ENTITY = "web-card_fill/service/oauth_data/entity/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("card_people.json");
    }

    @Before
    public void login() throws Exception {
        server.load(Paths.get("stubs/data/card_people.json"));
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(new JSONObject().put("user_no", "1024"));
    }

    /**
     * Goes through the card list as a user would; the click starts the certificate screen, and
     * nextScreen returns it.
     */
    private static Activity fromTheCardList() throws Exception {
        Activity list = Robolectric.buildActivity(CardPeopleListActivity.class).setup().get();
        AppRun.settle();
        list.findViewById(R.id.digitalCardBtn).performClick();
        return AppRun.nextScreen(list);
    }

    /**
     * An image counts as drawn only if it holds a BitmapDrawable with a non-null bitmap; any other
     * drawable, or none, gives false.
     */
    private static boolean drawn(Activity screen, int id) {
        ImageView image = screen.findViewById(id);
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    @Test
    public void showsTheTeachersCityCard() throws Exception {
        Activity screen = fromTheCardList();
        assertEquals(MyCertificateActivity.class, screen.getClass());
        assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("我的證件", "導師  王小明", "示範國民小學")));
        assertTrue(drawn(screen, R.id.barcodePic));
    }

    @Test
    public void showsChiayisCardFromTheServer() throws Exception {
        // schno "200601" selects the Chiayi screen, and the school name saved here is the one the
        // screen must show.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(new JSONObject().put("schno", "200601")
                .put("schname", "嘉義示範國小"));
        Activity screen = fromTheCardList();
        assertEquals(ChiayiCertificateActivity.class, screen.getClass());
        assertEquals("getEntityByToken", server.last(ENTITY).params.getJSONObject("para").getString("method"));
        assertTrue(texts(screen).toString(), texts(screen).contains("嘉義示範國小"));
        assertTrue(drawn(screen, R.id.bgImage));
        assertTrue(drawn(screen, R.id.barcodePic));
        // btn opens a web page through the next started activity's data URL.
        screen.findViewById(R.id.btn).performClick();
        assertEquals("http://www.card-store.example/product_1445656.html", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void chiayiWithoutACardSaysSo() throws Exception {
        // With schno 200601 and an empty entity list, the screen shows 找不到卡片資料 and hides btn
        // (GONE).
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(new JSONObject().put("schno", "200601"));
        server.answer(ENTITY, "{\"result\": {\"list\": []}}");
        Activity screen = fromTheCardList();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("找不到卡片資料", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btn).getVisibility());
    }
}
