/*
 * Sends two kinds of usage records to the server through AuthApi: bonus-point operations and
 * opened program modules. Each public method forwards to a private builder that fills a JSONObject
 * and posts it. A JSONException while filling the body is printed, and the partly filled body is
 * still sent. One lazily created instance serves all callers.
 */
package app.util;

import app.callback.ApiCallback;
import app.core.Logger;
import app.core.SchoolApp;
import app.net.AuthApi;

import app.session.SessionManager;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Process-wide sender of usage logs. It is its own ApiCallback, and results are only logged.
 */
public class ModuleLogger implements ApiCallback {
    private static ModuleLogger instance;

    /**
     * synchronized, so that concurrent first calls create only one instance.
     */
    public static synchronized ModuleLogger getInstance() {
        if (instance == null) {
            instance = new ModuleLogger();
        }
        return instance;
    }

    private void postBonusLog(String opCode, JSONObject opData) {
        AuthApi api = new AuthApi(this);
        String urlSuffix = "web-edu-point/service/oauth_data/record/insert";

        SchoolApp app = SchoolApp.getInstance();
        JSONObject para = new JSONObject();

        try {
            para.put("op_code", opCode);
            para.put("op_data", opData);
            para.put("device_id", app.getAppDeviceId());
            // ostype is always the string "0"; typeno and osver come from SchoolApp's device OS
            // and version.
            para.put("ostype", "0");
            para.put("typeno", app.getDeviceOs());
            para.put("osver", app.getVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This request uses the app's base URL and auth code; the module log below uses
        // SchoolApp's fixed URL and no auth code.
        api.postRequestWithParam("insertBonusLog", app.getTargetUrlBase(), urlSuffix, para, app.getAuthCode());
    }

    private void postModuleLog(String progId, String progName) {
        UserInfo userInfo = SessionManager.getInstance().getCurrentUser();
        AuthApi api = new AuthApi(this);
        String urlSuffix = "scss-server/service/scss/webapi/appmodulelog/insert";
        SchoolApp app = SchoolApp.getInstance();
        JSONObject para = new JSONObject();

        try {
            // A blank progId is replaced by progName, so the server still gets an id when only a
            // name is given.
            if (StringUtil.isBlank(progId)) {
                progId = progName;
            }

            // With no logged-in user these values are null, and JSONObject.put with a null value
            // removes the key, so the user fields are left out of the body.
            para.put("schno", userInfo == null ? null : userInfo.getSchno());
            para.put("name", userInfo == null ? null : userInfo.getName());
            para.put("posid", userInfo == null ? null : userInfo.getPosid());
            para.put("posname", userInfo == null ? null : userInfo.getPosname());
            para.put("progid", progId);
            para.put("progname", progName);
            para.put("idno", userInfo == null ? null : userInfo.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        api.postRequest("insertModuleLog", app.getFixedTargetUrl(), urlSuffix, para);
    }

    public void logBonus(String opCode, JSONObject opData) {
        postBonusLog(opCode, opData);
    }

    public void logModule(String progId, String progName) {
        postModuleLog(progId, progName);
    }

    private ModuleLogger() {
    }

    @Override
    public void onFail(String apiName, String errorString, JSONObject para) {
        Logger.log("Logger", String.format("%s fail", apiName));
    }

    @Override
    public void onSuccess(String apiName, String responseString, JSONObject para, JSONArray responseArray) throws JSONException {
        // toString(4) pretty-prints the response array with four-space indentation.
        Logger.log("Logger", String.format("%s success, %s", apiName, responseArray.toString(4)));
    }
}
