/*
 * Caches one access token per registered domain in a static map. refreshAll walks the registered
 * domains and skips blank ones and any already present in the map. For each remaining domain it
 * puts an empty placeholder and requests a token through UploadBuilder, and the success callback
 * replaces the placeholder with the returned access_token. getToken returns null for a domain that
 * was never refreshed.
 */
package app.util;

import app.callback.UploadBuilder;
import app.core.Logger;
import app.core.SchoolApp;

import data.DomainRegistry;

import java.util.HashMap;
import java.util.Map;

import model.DomainInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class RemoteAccessTokenCache {
    /**
     * Keyed by domain; a key that is present with an empty value means a request was started but
     * no token has been stored for it.
     */
    private static Map<String, String> tokenMap = new HashMap<>();

    public static void refreshAll() {
        for (DomainInfo di : DomainRegistry.getInstance().getDomains()) {
            // Because a key that holds only the placeholder also counts as present, each domain is
            // requested at most once for the life of the process.
            if (StringUtil.isBlank(di.getDomain()) || tokenMap.get(di.getDomain()) != null) {
                continue;
            }

            // When the app's own base URL contains the domain, the current auth code is stored
            // directly and no request is made.
            if (SchoolApp.getInstance().getTargetUrlBase().contains(di.getDomain())) {
                putToken(SchoolApp.getInstance().getTargetUrlBase(), SchoolApp.getInstance().getAuthCode());
            } else {
                tokenMap.put(di.getDomain(), "");
                try {
                    fetchToken(di);
                } catch (JSONException e) {
                    // A JSONException while building the request is rethrown unchecked, which ends
                    // the loop for the remaining domains.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static void fetchToken(DomainInfo di) throws JSONException {
        JSONObject para = new JSONObject();
        para.put("domain", di.getDomain());
        para.put("schno", di.getSchno());
        para.put("posid", di.getPosid());
        // stdid is added only when posid equals the literal "-666", and pro_classid only when it
        // is non-blank.
        if ("-666".equals(di.getPosid())) {
            para.put("stdid", di.getStdid());
        }
        if (!StringUtil.isBlank(di.getProClassid())) {
            para.put("pro_classid", di.getProClassid());
        }
        // On success, the array callback stores the token under this DomainInfo's domain.
        new UploadBuilder()
                .setRetryCount(0)
                .setMode(1)
                .setApiGroup("oauth_data/service/auth/remote_access_token/select")
                .setApiName("getRemoteAccessToken")
                .setPara(para)
                .setAccessToken(SchoolApp.getInstance().getAuthCode())
                .setArrayCallback((ra, ro) -> onTokenResponse(di, ra, ro))
                .setObjectCallback(ro -> onTokenError(ro))
                .execute();
    }

    public static String getToken(String domain) {
        return tokenMap.get(domain);
    }

    private static void onTokenResponse(DomainInfo di, JSONArray responseArray, JSONObject passObj) throws JSONException {
        // Only the first element is read; an empty array or a missing access_token key throws
        // JSONException out of the callback.
        JSONObject jo = responseArray.getJSONObject(0);
        String token = jo.getString("access_token");
        putToken(di.getDomain(), token);
    }

    private static void onTokenError(JSONObject passObj) {
    }

    private static void putToken(String domain, String token) {
        Logger.log("RemoteAccessTokenCache", String.format("setToken, %s", domain));
        tokenMap.put(domain, token);
    }

}
