/*
 * Covers web-login authorisation from two entry points. In the first, a custom-scheme link opens
 * MainActivity, which moves on to the next screen and shows a confirmation dialog. Confirming it
 * sends an update request with the link's uuid. In the second, a notification opens message 5,
 * whose dialog shows an identification serial but carries no usable authorisation id. Confirming
 * that dialog shows a toast and sends no update.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SchoolServer;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import testsupport.AppRun;
import tw.com.gartavan.app.scss12.schapp.MainActivity;

/** A web-login deep link opens the app, which asks whether to authorise and sends the answer. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {
    static SchoolServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer("start.json", "homepage.json", "services.json");
    }

    @Before
    public void login() throws Exception {
        AppRun.freshProcess();
        AppRun.loginAsTeacher();
    }

    @Test
    public void aWebLoginLinkAsksAndSendsTheAnswer() throws Exception {
        // The uuid query parameter of the link is the value that must reach the server.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("schteaapp://web/app_authorize_weblogin/auth?uuid=login-7"));
        // nextScreen builds the screen MainActivity starts, and the authorisation dialog is shown
        // from there.
        Activity home = AppRun.nextScreen(Robolectric.buildActivity(MainActivity.class, link).setup().get());

        AlertDialog dialog = null;
        for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && "是否授權Web登入？".equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
                dialog = (AlertDialog) shown;
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        // The request sends the method name, the link's uuid, accept_login as the string "true"
        // and auth_type "qrcode" inside "para".
        JSONObject sent = server.last("web-app_program/service/oauth_data/qrcode_sso/update").params.getJSONObject("para");
        assertEquals("app_authorize_weblogin", sent.getString("method"));
        assertEquals("login-7", sent.getString("uuid"));
        assertEquals("true", sent.getString("accept_login"));
        assertEquals("qrcode", sent.getString("auth_type"));
        assertEquals("授權成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWebLoginNoticeWithoutItsIdSendsNothing() throws Exception {
        // The log size before the screen opens limits the later check to this test's own requests.
        int before = server.requests().size();
        // The notification flag together with message 5 makes the screen open straight into the
        // authorisation dialog.
        Robolectric.buildActivity(QualaTroDetailActivity.class,
                new Intent().putExtra("notification", true).putExtra("messageid", "5")).setup();
        AppRun.settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog puts the serial line above the question, separated by a newline.
        assertEquals("識別序號：A7\n是否授權Web登入？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        assertEquals("查無授權ID，請檢查是否正確。", ShadowToast.getTextOfLatestToast());
        // Only requests logged after before are inspected, so updates sent by the other test do
        // not count.
        assertTrue(server.requests().subList(before, server.requests().size()).stream()
                .noneMatch(r -> r.path.endsWith("qrcode_sso/update")));
    }
}
