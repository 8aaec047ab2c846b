/*
 * Asks the user, in a dialog that cannot be cancelled, whether to authorize a web login, then
 * posts the answer to the server. handle stores the caller's context in a static field and sends
 * the one supported action to showLoginDialog. showLoginDialog reads uuid, identity code and auth
 * type from the JSON parameters. Either button goes through submitLogin to postLoginAuth, which
 * builds the request body and sends it through AuthApi with the app's base URL and auth code. The
 * last answer sent is kept in the public static accepted field.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.callback.ApiCallback;
import app.core.Logger;
import app.core.SchoolApp;
import app.net.AuthApi;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class DeepLinkHandler {
    /**
     * Holds the context from the most recent handle call and is read again when a button is
     * pressed, so a later handle call changes the context that an open dialog's answer uses.
     */
    private static Context appContext;

    /**
     * postLoginAuth sets this to the flag of the last submitted answer; it is null until the first
     * submission.
     */
    public static Boolean accepted;

    static Context getAppContext() {
        return appContext;
    }

    static void submitLogin(String uuid, Boolean flag, String authType) {
        postLoginAuth(uuid, flag, authType);
    }

    public static void handle(Context context, String action, JSONObject para) {
        Logger.log("DeepLinkUtils", "action = " + action + " para = " + para);
        // The dialog and the later request both use this context. postLoginAuth casts it to
        // ApiCallback, so it must be an ApiCallback as well as a window context.
        appContext = context;
        // Only "app_authorize_weblogin" does anything; any other action is logged and ignored, and
        // a null action throws NullPointerException from the string switch.
        switch (action) {
            case "app_authorize_weblogin":
                showLoginDialog(para);
                break;
        }
    }

    private static void showLoginDialog(JSONObject para) {
        // optString without a default returns an empty string for a missing key, so these three
        // values are never null; a missing uuid arrives as "" and is caught in the button
        // handlers.
        String uuid = para.optString("uuid");
        Logger.log("DeepLinkUtils", "Login_Uuid = " + uuid);
        String identityCode = para.optString("identity_code");
        Logger.log("DeepLinkUtils", "Login_Identity_code = " + identityCode);
        String autyType = para.optString("auth_type");
        Logger.log("DeepLinkUtils", "Login_Auth_Type = " + autyType);
        String message = "";
        // The identity code line is added only when that key was present and non-empty; the yes/no
        // question is always appended after it.
        if (!"".equals(identityCode)) {
            message += String.format("識別序號：%s\n", identityCode);
        }
        message += "是否授權Web登入？";
        // setCancelable(false) blocks back-press and outside taps from closing the dialog, so one
        // of the two buttons must be chosen.
        new AlertDialog.Builder(appContext)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons refuse to send when uuid is empty and show a short toast
                        // instead; otherwise the positive button submits true and the neutral
                        // button submits false.
                        if (uuid == null || "".equals(uuid)) {
                            Toast.makeText(getAppContext(), "查無授權ID，請檢查是否正確。", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        submitLogin(uuid, true, autyType);
                    }
                })
                .setNeutralButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (uuid == null || "".equals(uuid)) {
                            Toast.makeText(getAppContext(), "查無授權ID，請檢查是否正確。", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        submitLogin(uuid, false, autyType);
                    }
                }).show();
    }

    private static void postLoginAuth(String uuid, Boolean flag, String authType) {
        JSONObject para = new JSONObject();
        try {
            // accepted is assigned before the body is built, so it records the answer even if a
            // later step throws and nothing is sent.
            accepted = flag;
            para.put("method", "app_authorize_weblogin");
            para.put("uuid", uuid);
            // accept_login is sent as the string "true" or "false", not as a JSON boolean.
            para.put("accept_login", accepted.toString());
            para.put("auth_type", authType);
            para.put("device_id", SchoolApp.getInstance().getAppDeviceId());

            // If the stored context is not an ApiCallback, the ClassCastException is caught by the
            // catch below, which only prints it, so no request goes out.
            AuthApi api = new AuthApi((ApiCallback) appContext);
            String urlSuffix = "web-app_program/service/oauth_data/qrcode_sso/update";
            // The "web_postLoginAuth" name lets the context's callback tell this response apart
            // from others; the auth code from SchoolApp is passed as the final argument.
            api.postRequestWithParam("web_postLoginAuth", SchoolApp.getInstance().getTargetUrlBase(), urlSuffix, para, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
