/*
 * Builds authentication and general requests on CommonWebApi2. The post and get helpers differ
 * only in the boolean they pass to startRequest, true for the post family and false for the get
 * family; the shortcuts fill an omitted group code or fmt_params with empty strings, and two post
 * shortcuts fix the count at 1. Token calls either build a full URL from a format string held by
 * SchoolApp and hand it to startOauthRequest, or post a string map to an oauth_auth path through
 * startSecretRequest.
 */
package app.net;

import java.net.URLEncoder;
import java.util.Map;

import app.callback.ApiCallback;
import app.callback.CommonWebApi2;
import app.core.Logger;
import app.core.SchoolApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthApi extends CommonWebApi2 {

    /**
     * Tag used with Logger.log by the two OAuth URL builders below.
     */
    String logTag = "Api_pub_v2";

    public AuthApi(ApiCallback context) {
        super(context);
    }

    public void postRequest(String strPostId, String tk, String strServerUrl, JSONObject params) {
        postRequestFull(strPostId, tk, strServerUrl, params, "", "", 1);
    }

    public void postRequestWithParam(String strPostId, String tk, String strServerUrl, JSONObject params, String strGroupCode) {
        postRequestFull(strPostId, tk, strServerUrl, params, strGroupCode, "", 1);
    }

    /**
     * times is forwarded unchanged; postRequest and postRequestWithParam fix it at 1.
     */
    public void postRequestWithCount(String strPostId, String tk, String strServerUrl, JSONObject params, String strGroupCode, int times) {
        postRequestFull(strPostId, tk, strServerUrl, params, strGroupCode, "", times);
    }

    public void postRequestFull(String strPostId, String tk, String strServerUrl, JSONObject params, String strGroupCode, String fmt_params, int times) {
        startRequest(strPostId, tk, strServerUrl, params, strGroupCode, fmt_params, true, times);
    }

    public void getRequest(String strPostId, String tk, String strServerUrl, JSONObject params, int times) {
        getRequestFull(strPostId, tk, strServerUrl, params, "", "", times);
    }

    public void getRequestWithParam(String strPostId, String tk, String strServerUrl, JSONObject params, String strGroupCode, int times) {
        getRequestFull(strPostId, tk, strServerUrl, params, strGroupCode, "", times);
    }

    public void getRequestFull(String strPostId, String tk, String strServerUrl, JSONObject params, String strGroupCode, String fmt_params, int times) {
        startRequest(strPostId, tk, strServerUrl, params, strGroupCode, fmt_params, false, times);
    }


    //以 timeout_token 來換取access_token
    public void requestAccessTokenByTimeout(JSONObject obj) {
        try {
            SchoolApp dataStore = SchoolApp.getInstance();
            String strIP = obj.getString("ip");
            String strFixedIP = obj.getString("fixedip");
            String pathPrefix = obj.getString("callback");
            String strClientId = obj.getString("client_id");
            String strClientSecret = obj.getString("client_secret");
            String strTimeoutToken = obj.getString("timeout_token");
            String strDeviceId = obj.getString("device_id");
            // The seven values fill the format's placeholders in this order, so getTokenUrlFormat
            // must expect exactly ip, fixedip, callback, client_id, client_secret, timeout_token
            // and device_id.
            String url = String.format(dataStore.getTokenUrlFormat(), strIP, strFixedIP, pathPrefix, strClientId, strClientSecret, strTimeoutToken, strDeviceId);
            Logger.log(logTag, "getAccessTokenByTimeoutToken");
            startOauthRequest("getAccessToken", url);
        } catch (JSONException e1) {
            // getString throws when any of the seven keys is missing, so one absent field skips
            // the request entirely; the error is only printed.
            e1.printStackTrace();
        }

    }

    //取得 secret
    public void requestSecret(String tk, Map<String, String> params) {
        String strServer_url = "oauth_auth/service/exchange";
        startSecretRequest("getSecret", tk, strServer_url, params);
    }

    //token 交換
    public void requestTokenExchangeAuth(String tk, Map<String, String> params) {
        String strServer_url = "oauth_auth/service/token_exchange";
        startSecretRequest("getTokenExchange", tk, strServer_url, params);
    }


    public void reAuthByPreauthToken() {
        try {
            SchoolApp dataStore = SchoolApp.getInstance();
            // The language is URL-encoded as UTF-8 before formatting; for example "zh-TW" stays
            // "zh-TW" because '-' needs no escaping, while a space would become '+'.
            String URL_R = URLEncoder.encode(dataStore.getLang(), "utf-8");
            String url2 = String.format(dataStore.getReauthUrlFormat(), dataStore.getTargetUrlBase(), dataStore.getFixedTargetUrl(), dataStore.getCodeProcessPath(),
                    dataStore.getClientId(), dataStore.getClientSecret(), dataStore.getAppDeviceId(), URL_R);
            Logger.log(logTag, "updateAccess_TokenByPreauth_Token");
            startOauthRequest("reAuth", url2);

        } catch (Exception e) {
            // Any exception, including one from a getter or from String.format, is printed and no
            // reAuth request is sent.
            e.printStackTrace();
        }

    }


}
