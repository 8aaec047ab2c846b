/*
 * Robolectric tests for the card reissue list and the screens it opens: payment, store barcodes,
 * the enlarged card, report of loss and applying. Before each test the card_people.json data is
 * loaded, then the process is reset and a teacher logs in. A test changes a single reply with
 * server.answer(LIST, …) and reopens the list to see its effect. The list sends the shown card's
 * cardentityid to the payment screen, and the payment screen passes it on to the barcode screen or
 * to the online payment request.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppRun.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.core.SchoolApp;
import app.session.SessionManager;
import standin.SchoolServer;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schteaapp.R;

/** The physical card reissue: the card list, its payment, the barcodes, the enlarged card. */
@RunWith(RobolectricTestRunner.class)
public class CardPeopleListActivityTest {
    /**
     * The list's request path; answering it with other JSON replaces the cards the next open()
     * shows.
     */
    static final String LIST = "web-card_fill/service/oauth_data/card/select";
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("card_people.json");
    }

    /**
     * The stub data is reloaded before the process reset and login, so each test starts from the
     * same card list.
     */
    @Before
    public void login() throws Exception {
        server.load(Paths.get("stubs/data/card_people.json"));
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    /**
     * Built without an intent, unlike opensFromTheAppsGrid, so the screen must load its cards on
     * its own.
     */
    static Activity open() throws Exception {
        Activity screen = Robolectric.buildActivity(CardPeopleListActivity.class).setup().get();
        AppRun.settle();
        return screen;
    }

    static JSONObject sent(String path) throws Exception {
        return server.last(path).params.getJSONObject("para");
    }

    /**
     * Reads the message of the most recent AlertDialog; the tests use it for refusals and for
     * payment results.
     */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void opensFromTheAppsGrid() throws Exception {
        server.load(Paths.get("stubs/data/start.json"));
        server.load(Paths.get("stubs/data/card_people.json"));
        Intent open = AppRun.fromAppsGrid("線上補發卡");
        Activity list = Robolectric.buildActivity(CardPeopleListActivity.class, open).setup().get();
        AppRun.settle();
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("線上補發卡", "教職員證", "申請補發中")));
    }

    @Test
    public void showsTheReissueAndPaysAtAStore() throws Exception {
        Activity list = open();
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("線上補發卡", "教職員證", "申請補發中", "A1B2C3",
                "1234567890", "申請日期", "115年12月01日", "尚未繳費")));
        // The two span images are clicked before the texts are read again; the personal and card
        // details asserted next are checked only after these clicks.
        list.findViewById(R.id.infoSpanImage).performClick();
        list.findViewById(R.id.cardSpanImage).performClick();
        shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("王小明", "A123456789", "69/01/01", "碩士",
                "wang@school.tw", "0912345678", "新北市板橋區二路2號", "王大明", "0922333444", "新北市板橋區三路3號")));

        list.findViewById(R.id.paymentBtn).performClick();
        Activity payment = AppRun.nextScreen(list);
        assertEquals(CardPeoplePaymentActivity.class, payment.getClass());
        // Card 9001 from the list is the cardentityid the payment screen queries.
        assertEquals("9001", sent("web-card_fill/service/oauth_data/payment/select").getString("cardentityid"));
        assertTrue(texts(payment).toString(), texts(payment).containsAll(Arrays.asList("$1,200", "115-12-01 申請辦卡")));
        // For the default school the credit-card button stays INVISIBLE;
        // paysOnlineWhereTheSchoolOffersIt uses a school where it can be pressed.
        assertEquals(View.INVISIBLE, payment.findViewById(R.id.cardPayCreditBtn).getVisibility());

        payment.findViewById(R.id.cardPayConvenienceBtn).performClick();
        Activity codes = AppRun.nextScreen(payment);
        assertEquals(CardPeopleCodeImageActivity.class, codes.getClass());
        assertTrue(texts(codes).toString(), texts(codes).containsAll(Arrays.asList("151215A01", "9001000000123",
                "121500001200", "1,200元", "115/12/01~115/12/15")));
    }

    @Test
    public void paysOnlineWhereTheSchoolOffersIt() throws Exception {
        // Saving a user with schno 053601 before opening changes both the list (the education row
        // becomes GONE) and the payment screen's credit button.
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveUser(new JSONObject().put("schno", "053601"));
        Activity list = open();
        assertEquals(View.GONE, list.findViewById(R.id.infoEduLevelText).getVisibility());
        list.findViewById(R.id.paymentBtn).performClick();
        // The controller is kept so the test can later replay the lifecycle of returning from the
        // browser.
        ActivityController<CardPeoplePaymentActivity> controller =
                Robolectric.buildActivity(CardPeoplePaymentActivity.class, AppRun.nextIntent(list)).setup();
        Activity payment = controller.get();
        AppRun.settle();
        payment.findViewById(R.id.cardPayCreditBtn).performClick();
        AppRun.settle();
        JSONObject pay = sent("web-card_fill/service/oauth_data/online_pay/insert");
        // The online-pay insert names the card table and card 9001 as the source, with tspg as the
        // method; the next started activity carries the payment URL.
        assertEquals("DB2ADMIN", pay.getString("source_schno"));
        assertEquals("CARD_ENTITY", pay.getString("source_table"));
        assertEquals("9001", pay.getString("source_id"));
        assertEquals("tspg", pay.getString("pay_method"));
        assertEquals("web-card_fill", pay.getString("angular_module"));
        assertEquals("https://pay.example/tspg/9001", shadowOf(payment).getNextStartedActivity().getDataString());

        // Back from the browser, the result is asked for.
        controller.pause().stop().restart().start().resume();
        AppRun.settle();
        assertEquals("tspg", sent("web-card_fill/service/oauth_data/online_pay/update").getString("pay_method"));
        assertEquals("繳費成功", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(payment.isFinishing());
    }

    @Test
    public void enlargesTheCard() throws Exception {
        Activity list = open();
        list.findViewById(R.id.scaleBtn).performClick();
        Activity land = AppRun.nextScreen(list);
        assertEquals(CardPeopleLandCardViewActivity.class, land.getClass());
        // Opening the enlarged card leaves layoutfront "F1" in the app's user info.
        assertEquals("F1", SchoolApp.getInstance().getUserInfo().getString("layoutfront"));
        assertTrue(texts(land).contains("線上補發卡"));
    }

    @Test
    public void applyingIsRefusedWhileACardIsActiveOrPending() throws Exception {
        Activity list = open();
        list.findViewById(R.id.applyBtn).performClick();
        // The default data holds a card still being reissued, so applying is refused with a dialog
        // instead of a new screen.
        assertEquals("您有正在申請補發中的卡片，不可申請補發卡。", message());

        // A card with status "60" shows as in use with its opening date, hides the 申請補發 text, and
        // again blocks applying.
        server.answer(LIST, "{\"result\": {\"list\": [{\"cardentityid\": \"9002\", \"cardname\": \"教職員證\", \"status\": \"60\","
                + " \"statusdesc\": \"開卡使用中\", \"opentime\": \"20250301\"}]}}");
        list = open();
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("開卡使用中", "開卡日期", "114年03月01日")));
        assertFalse(texts(list).contains("申請補發"));
        list.findViewById(R.id.applyBtn).performClick();
        assertEquals("您尚有開卡使用中的卡片，不可申請補發卡。", message());

        // 掛失 asks first, then hands the card to the report screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.findViewById(R.id.reportLossBtn).performClick();
        Dialog lost = ShadowDialog.getLatestDialog();
        // The report-loss dialog must be confirmed before anything happens. Confirming stores card
        // 9002 in the user info and starts CardPeopleReportLossActivity.
        lost.findViewById(R.id.confirmBtn).performClick();
        Intent report = AppRun.nextIntent(list);
        assertEquals(CardPeopleReportLossActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("9002", SchoolApp.getInstance().getUserInfo().getString("cardentityid"));

        // With no cards at all, the list says so and applyBtn starts CardPeopleApplyActivity.
        server.answer(LIST, "{\"result\": {\"list\": []}}");
        list = open();
        assertTrue(texts(list).toString(), texts(list).contains("您目前沒有實體卡片"));
        list.findViewById(R.id.applyBtn).performClick();
        assertEquals(CardPeopleApplyActivity.class.getName(), AppRun.nextIntent(list).getComponent().getClassName());
    }

    @Test
    public void aMissingPaymentClosesThePaymentScreen() throws Exception {
        // An empty payment reply makes the payment screen show 找不到卡片資訊; confirming the dialog
        // closes that screen.
        server.answer("web-card_fill/service/oauth_data/payment/select", "{\"result\": {\"list\": []}}");
        Activity list = open();
        list.findViewById(R.id.paymentBtn).performClick();
        Activity payment = AppRun.nextScreen(list);
        assertEquals("找不到卡片資訊", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(payment.isFinishing());
    }
}
