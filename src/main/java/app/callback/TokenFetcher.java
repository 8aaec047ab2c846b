/*
 * Sends a token re-authorization POST through Volley and hands the result to an AuthCallback taken
 * from the FileUploader or CommonWebApi that created it. refreshToken builds the URL from session
 * values and calls requestToken. requestToken sends the request on a queue shared through
 * SchoolApp under the key "http". A response is parsed into JSON and passed to callback.onReAuth.
 * A failure is wrapped as {"message": ...} and passed to callback.onAuthExpired. A null pair
 * instead routes both outcomes to the object returned by getPendingHandler.
 */
package app.callback;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.core.Logger;
import app.core.SchoolApp;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenFetcher {

    private final SchoolApp appSession;
    private final Context context;
    private AuthCallback callback;

    private RequestQueue queue;

    /**
     * Package-private constructors copy the caller's context and callback, so results go back to
     * whichever object created this fetcher.
     */
    TokenFetcher(FileUploader fileUploader) {
        context = fileUploader.activity;
        callback = fileUploader.authCallback;
        appSession = SchoolApp.getInstance();
    }

    TokenFetcher(CommonWebApi commonWebApi) {
        context = commonWebApi.context;
        callback = commonWebApi.authCallback;
        appSession = SchoolApp.getInstance();
    }


    private void requestToken(String url, final String pair) {
        // The first request creates the queue and stores it in the app-wide map; later requests
        // from any fetcher reuse it.
        if (SchoolApp.getInstance().getRequestQueues().containsKey("http")) {
            queue = SchoolApp.getInstance().getRequestQueues().get("http");
        } else {
            queue = Volley.newRequestQueue(context);
            SchoolApp.getInstance().getRequestQueues().put("http", queue);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.debug("Common_Oauth", pair + " 成功取得");
                        // If the body is not valid JSON, the parse error is printed and res stays
                        // an empty object, so the callback still runs with no fields.
                        JSONObject res = new JSONObject();
                        try {
                            res = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // pair both tags the log line and picks the result path; refreshToken
                            // passes "reAuth", so its responses go to callback.onReAuth.
                            if (pair != null) {
                                callback.onReAuth(res, pair);
                            } else {
                                PendingHandler deferredJob = getPendingHandler(TokenFetcher.this);
                                deferredJob.onResult();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                reportError(pair, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // The header map declares a form-encoded body, and getParams supplies the body
                // fields as an empty map.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                return map;
            }
        };

        // 逾時，先定為5min.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(300000, 1, 1f));
        // Turning caching off means every refresh reaches the server rather than Volley's response
        // cache.
        stringRequest.setShouldCache(false);

        // DefaultRetryPolicy(300000, 1, 1f) allows one retry. With a multiplier of 1, Volley adds
        // the current timeout to itself, so the retry may wait up to 600000 ms.
        queue.add(stringRequest);
    }

    /**
     * A null pair sends the error text to the pending handler. Otherwise the text is put under
     * "message" and the callback is told the authorization expired.
     */
    private void reportError(String pair, VolleyError error) {
        Logger.debug("Common_Oauth", "取得失敗:" + error.toString());
        if(pair == null) {
            getPendingHandler(this).onError(error.toString());
        } else {
            try {
                JSONObject res = new JSONObject();
                res.put("message", error.toString());
                callback.onAuthExpired(res, pair);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void refreshToken() {
        try {
            // The language is URL-encoded as UTF-8 before it is inserted, so it can sit in a query
            // string.
            String langEnc = URLEncoder.encode(appSession.getLang(), "utf-8");
            // The session's format string must take these seven values in this order: base, fixed
            // path, code-processing path, client id, client secret, device id and language.
            String reqUrl = String.format(appSession.getReAuthUrlFormat()
                    , appSession.getTargetUrlBase()
                    , appSession.getFixedTargetUrl()
                    , appSession.getCodeProcessPath()
                    , appSession.getClientId()
                    , appSession.getClientSecret()
                    , appSession.getAppDeviceId()
                    , langEnc);
            Logger.debug("Common_Oauth", "updateAccess_TokenByPreauth_Token");

            requestToken(reqUrl, "reAuth");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // No pending handler is ever registered.
    static PendingHandler getPendingHandler(TokenFetcher _this) {
        return null;
    }
}
