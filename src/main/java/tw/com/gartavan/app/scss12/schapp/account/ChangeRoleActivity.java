/*
 * Runs the step after a sign-in or a role switch, behind a loading dialog. A login runs a chain of
 * calls: requestUserInfo, then onSuccess for userinfo saves the session and calls requestRoles,
 * then onSuccess for getProgauth passes the roles to applyRoles. applyRoles picks one through
 * isRoleOfLoginType. A switch makes no call and looks the role up in the DomainRegistry. Both
 * paths end in setRole and openHomePage. Failures end in showErrorAndLeave or a toast and return
 * to the previous screen. The extras and loginType fields carry the intent's values across these
 * callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.callback.ApiCallback;
import app.core.LoadingDialog;
import app.core.Logger;
import app.core.SchoolApp;
import app.net.AuthApi;
import app.session.SessionManager;
import app.variant.AppVariant;
import base.BaseActivity;
import data.DomainRegistry;
import model.DomainInfo;
import model.UserInfo;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Sets the signed-in role and opens the homepage.
 * <p>
 * After a login (fromLogin, with sname and loginType tea|std|par) the tokens are in SchoolApp: the
 * user record (oauth_userinfo) and the account's roles (app_program_auth getByCa) are fetched, the
 * session is saved with the tokens and the school server, the usable roles (RoleUtils) go to the
 * DomainRegistry, and the first usable role of the kind the user logged in as (else the first
 * usable one) becomes the current role.
 * <p>
 * From a homepage's role switch (changeRole, with targetUrl, ca_index, school_type) the saved role
 * with that ca_index becomes the current one; the other extras (a pending notification) go on to
 * the homepage.
 */
public class ChangeRoleActivity extends BaseActivity implements ApiCallback {

    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private SchoolApp appSettings;
    private LoadingDialog loadingDialog;
    /**
     * The intent's extras, never null after onCreate; they are also forwarded to the homepage.
     */
    private Bundle extras;
    /**
     * tea, std or par from a login, else empty, in which case isRoleOfLoginType always answers
     * false.
     */
    private String loginType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        appSettings = SchoolApp.getInstance();

        extras = getIntent().getExtras();
        // An empty bundle lets every later lookup fall back to its default.
        if (extras == null) extras = new Bundle();

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(extras.getString("sname", "") + getString(R.string.change_role_loading));
        // Not cancelable; only openHomePage, changeRole's empty case and showErrorAndLeave dismiss
        // it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        if (extras.getBoolean("fromLogin", false)) {
            loginType = extras.getString("loginType", "");
            requestUserInfo();
        } else {
            changeRole();
        }
    }

    private void requestUserInfo() {
        try {
            JSONObject send = new JSONObject();
            // Sends the token the login left in SchoolApp; the answer returns to onSuccess as api
            // "userinfo".
            send.put("access_token", appSettings.getAuthCode());

            AuthApi api = new AuthApi(this);
            api.postRequest("userinfo", appSettings.getTargetUrlBase(), "oauth_auth/service/token/oauth_userinfo/select", send);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestRoles() {
        try {
            JSONObject send = new JSONObject();
            send.put("method", "getByCa");

            AuthApi api = new AuthApi(this);
            // The token goes as a separate argument here; the answer returns as api "getProgauth".
            api.postRequestWithParam("getProgauth", appSettings.getTargetUrlBase(), "web-app_program/service/oauth_data/app_program_auth/select", send, appSettings.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new login replaces whatever session was kept before (a tourist's, an expired one): the
     * tokens the login left in SchoolApp, then the user record (saveUser keeps the school server
     * with it).
     */
    private void saveLogin(JSONObject user) {
        SessionManager session = SessionManager.getInstance(this);
        session.clear();
        session.saveSession(appSettings.getAuthCode(), appSettings.getLang());
        session.saveUser(user);
    }

    private void applyRoles(JSONArray roles) throws JSONException {
        JSONArray usable = RoleUtils.filterRoles(this, roles);

        if (usable.length() == 0) {
            String message = getString(R.string.loading_role_error);
            // Each message collected by RoleUtils is appended on its own line, numbered from 1:
            // messages A and B add the lines "1.A" and "2.B".
            for (int i = 0; i < RoleUtils.errorMessages.size(); i++) {
                message += String.format("\n%s.%s", i + 1, RoleUtils.errorMessages.get(i));
            }
            showErrorAndLeave(message);
            return;
        }

        // Reads back the user that saveLogin stored, so this must come after it.
        UserInfo user = SessionManager.getInstance(this).getCurrentUser();
        DomainRegistry.getInstance(this).saveAll(usable, user.getName(), user.getIdno());

        // With loginType tea and usable roles par, sol, sch, the loop picks sol. With only par and
        // std, it keeps par, the first.
        JSONObject selected = usable.getJSONObject(0);
        for (int i = 0; i < usable.length(); i++) {
            JSONObject role = usable.getJSONObject(i);
            if (isRoleOfLoginType(role.optString("role"))) {
                selected = role;
                break;
            }
        }
        // Roles carry schooltype; setRole stores it under school_type.
        setRole(selected, selected.optString("schooltype"));
        openHomePage();
    }

    /** tea logs in the school's staff (sch, sol), std a student, par a parent. */
    private boolean isRoleOfLoginType(String role) {
        switch (loginType) {
            case "tea":
                // For tea, both sch and sol count; for std and par, the role name must equal the
                // login type.
                return role.equals("sch") || role.equals("sol");
            case "std":
            case "par":
                return role.equals(loginType);
            default:
                return false;
        }
    }

    private void changeRole() {
        String targetUrl = extras.getString("targetUrl", "");
        String caIndex = extras.getString("ca_index", "");
        // An empty targetUrl keeps the current server.
        if (!targetUrl.isEmpty()) appSettings.setTargetUrlBase(targetUrl);

        List<DomainInfo> domains = DomainRegistry.getInstance(this).findByCaIndex(caIndex);
        // When no saved role has that ca_index, a toast shows and the activity returns to the
        // screen that asked.
        if (domains.isEmpty()) {
            loadingDialog.dismiss();
            Toast.makeText(this, R.string.loading_role_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            // Parses a new JSONObject from the first match's JSON text, so the school_type put by
            // setRole lands in that new object. The school type comes from the extras here, not
            // from the role.
            setRole(new JSONObject(domains.get(0).toJson().toString()), extras.getString("school_type", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openHomePage();
    }

    private void setRole(JSONObject role, String schoolType) throws JSONException {
        role.put("school_type", schoolType);
        // This role becomes the one the session reports as current.
        SessionManager.getInstance(this).setCurrentUser(role);
        Logger.log(tag, "ca_index = " + role.optString("ca_index") + " role = " + role.optString("role"));
    }

    /**
     * The homepage MainActivity would open (HomepageActivityV1 in variant 3, the library screen for
     * app id 150), in place of every screen before it.
     */
    private void openHomePage() {
        Intent go = new Intent(this, HomePageNewActivity.class);
        if (AppVariant.matchesAnyVariant(3)) go = new Intent(this, HomepageActivityV1.class);
        // setClass overrides either choice above, so app id 150 wins over variant 3.
        if ("150".equals(appSettings.getAppId())) go.setClass(this, National_libActivity.class);

        // Everything this screen received goes on, including any pending notification.
        go.putExtras(extras);
        // Clears the task, so Back from the homepage leaves the app instead of returning to the
        // login or this screen.
        go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Dismissed before finish, since a dialog still showing when its activity finishes leaks
        // its window.
        loadingDialog.dismiss();
        startActivity(go);
        finish();
    }

    /**
     * Back to the screen that opened this one (the login form). A login without a usable role
     * keeps no session, or the next start would open the homepage with it.
     */
    private void showErrorAndLeave(String message) {
        // This also undoes saveLogin when the failure came after it.
        SessionManager.getInstance(this).clear();
        loadingDialog.dismiss();
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    @Override
    public void onFail(String api, String returnCode, JSONObject extras) {
        Logger.log(tag, "ApiName = " + api + " returnCode = " + returnCode + " para = " + extras);
        // Here, extras is the failure payload, which hides the field of the same name.
        showErrorAndLeave(extras.has("message") ? extras.optString("message") : getString(R.string.unkoown_error));
    }

    @Override
    public void onSuccess(String api, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        Logger.log(tag, "ApiName = " + api + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        switch (api) {
            case "userinfo":
                // An empty user list is treated the same as having no usable role.
                if (para.length() < 1) {
                    showErrorAndLeave(getString(R.string.loading_role_error));
                    break;
                }
                // The login's password digest (extra "password") is kept with the user record.
                saveLogin(para.getJSONObject(0).putOpt("password", extras.getString("password")));
                // Roles are requested only after saveLogin, since applyRoles reads the stored user
                // back. putOpt above adds no password key when the intent carried none.
                requestRoles();
                break;
            case "getProgauth":
                if (para.length() < 1) {
                    showErrorAndLeave(getString(R.string.loading_role_error));
                    break;
                }
                // Only the first element's roles array is used; a missing key throws JSONException
                // out of onSuccess.
                applyRoles(para.getJSONObject(0).getJSONArray("roles"));
                break;
            default:
                break;
        }
    }
}
