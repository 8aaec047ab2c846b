/*
 * Sends one HTTP call through Volley and reports the outcome to the listener given to the
 * constructor, always as onSuccess(apiName, callbackTag, extra, list) or onFail(apiName,
 * callbackTag, para). A start method fills the request fields, sets apiType and calls
 * dispatchRequest. That method takes a RequestQueue from SchoolApp's shared map, keyed by host or
 * by "http". When the host has no queue, it first has CertificateManager bind certificates and
 * resumes in onReady; dispatchByType then builds the request shape apiType names. The object is
 * also its own ApiCallback for AuthApi re-authentication, which refreshes the token and resends
 * the same request. Every callback reads the instance fields, so a later start call changes what a
 * pending request reports.
 */
package app.callback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import app.session.SessionManager;
import app.core.Logger;
import app.core.SchoolApp;
import model.UserInfo;
import app.util.CertificateManager;
import app.net.AuthApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.webapilibs.ApiTimeoutService;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Volley 通用型請求實作
 */
public class CommonWebApi2 implements ApiCallback, app.util.CertCallback {
    /**
     * Label used in every log line and passed back to the listener; the value "userinfo" gets
     * special handling in onOauthSuccess and after re-authentication.
     */
    private String apiName;
    /**
     * Receives the final outcome only; re-authentication results come back to this object, because
     * startReauthFlow passes this to AuthApi.
     */
    private ApiCallback listener;
    private Context context;
    /**
     * A Volley Request.Method constant, used for the normal and alleExecute requests and in logs;
     * startOauthRequest and startSecretRequest set it to POST.
     */
    private int httpMethod;
    private String url;
    /**
     * Form fields for the oauthExecute and secretExecute requests; Volley encodes them into the
     * body.
     */
    private Map<String, String> formParams;
    /**
     * JSON body for the normalExecute and alleExecute types; both executors call
     * payload.toString(4) for logging, so those types need a non-null payload.
     */
    private JSONObject payload;
    /**
     * Bearer token; a null or blank value means no Authorization header is sent. After
     * re-authentication onSuccess replaces it with the refreshed token.
     */
    private String token;
    /**
     * Opaque tag that is echoed back unchanged in every listener call.
     */
    private String callbackTag;
    /**
     * Shared queue taken from SchoolApp's map, either by dispatchRequest or by onReady; it must be
     * set before dispatchByType runs.
     */
    private RequestQueue requestQueue;
    /**
     * Chooses the executor in dispatchByType; only the three start methods set it.
     */
    private String apiType;

    boolean allMode = true; // all = true, normal = false;
    int retryCount = 0;
    int attemptCount = 0;

    /**
     * Allows one certificate reset per instance: the first SSL handshake failure clears it, and no
     * code here sets it back, so a second failure is reported instead of retried.
     */
    boolean certRetryAvailable = true;

    /**
     * Method names used only in log lines.
     */
    private static Map<Integer, String> httpMethods;

    /**
     * Created in dispatchRequest or in fillErrorMessage, and reused by onBusy to poll checkCerts
     * again.
     */
    private app.util.CertificateManager certBinder;

    static {
        // Fills the lookup once, when the class loads; a method outside these four logs as null.
        httpMethods = new HashMap<>();
        httpMethods.put(Request.Method.GET, "GET");
        httpMethods.put(Request.Method.POST, "POST");
        httpMethods.put(Request.Method.PUT, "PUT");
        httpMethods.put(Request.Method.DELETE, "DELETE");
    }

    // Contructor
    public CommonWebApi2(ApiCallback listener) {
        // The listener is kept for the lifetime of the instance, and the context is read once
        // here.
        this.listener = listener;
        // SchoolApp's context: the Activity that last registered itself, which the dialogs below use.
        this.context = app.core.SchoolApp.getInstance().getContext();
    }

    /**
     * Unlike onOauthError and onNormalError, it neither reads the server body nor checks for an
     * expired login; it either retries after a certificate reset or fails with the mapped message.
     */
    private void handleSecretError(VolleyError error) {
        Logger.log("CommonWebapi", String.format("%s: 取得失敗: %s", apiName, error.toString()));

        JSONObject para = new JSONObject();
        fillErrorMessage(para, error);
        boolean isRetry = para.optBoolean("retrying");

        if (isRetry) {
            dispatchRequest();
            return;
        }

        listener.onFail(apiName,callbackTag, para);
    }

    /**
     * Wraps the raw response text as the only list item under "secret", with an empty extra; for
     * example, a body of abc gives list [{"secret":"abc"}].
     */
    private void deliverSecret(String response) {
        Logger.log("CommonWebapi", String.format("%s: 成功取得", apiName));

        try {
            JSONObject extra = new JSONObject();
            JSONArray list = new JSONArray();
            JSONObject body = new JSONObject();
            body.put("secret", response);
            list.put(body);
            this.listener.onSuccess(apiName, callbackTag, extra, list);
        } catch (JSONException jErr) {
            jErr.printStackTrace();
        }
    }

    /**
     * Maps a Volley error to a "message" entry in para and may add "retrying". Callers read the
     * same para object, not the return value. The instanceof order matters: in Volley
     * NoConnectionError extends NetworkError, so the NetworkError branch only sees the other
     * network errors.
     */
    private JSONObject fillErrorMessage(JSONObject para, VolleyError error) {
        try {
            if (error instanceof TimeoutError) {
                // When the app allows timeout retries, the URL and serialized payload are handed
                // to ApiTimeoutService. A null payload passes a null extra.
                if (App.getInstance().getApiTimeoutRetries() > 0) {
                    Intent intent = new Intent(context, ApiTimeoutService.class);
                    intent.putExtra("url", url);
                    intent.putExtra("para", payload == null ? null : payload.toString());
                    context.startService(intent);
                }
                para.put("message", context.getString(R.string.api_timeout));

                // For one configured target host, the message is replaced with a
                // network-restriction notice. The suffix (0) tells it apart from the (1) used for
                // connection errors.
                if(SchoolApp.getInstance().getTargetUrlBase().contains("attendance.maplewood.example")) {
                    para.put("message", "為配合楓林鎮公所資訊課資安政策之要求，自111年8月15日起差勤系統限於楓林鎮TANet學術網路使用。\n若無法連線，請先確認您所使用的網路。" + "(0)");
                }
            } else if (error instanceof NoConnectionError) {
                Logger.log("CommonWebapi", "這裡連線能力異常");
                para.put("message", "連線能力異常" + "(4)");
                // A certificate failure is detected only by finding SSLHandshakeException in the
                // error's text.
                if (error.toString().contains("SSLHandshakeException")) {
                    Logger.log("CommonWebapi", String.format("憑證綁定>>[%s]憑證連線異常。", apiName));
                    para.put("message", "憑證異常" + "(5)");
                    if (certRetryAvailable) {
                        certRetryAvailable = false;

                        String url2 = url.replace("https://", "");
                        int idx = url2.indexOf("/");
                        String urlId = url2.substring(0, idx);

                        if (certBinder == null) {
                            certBinder = new CertificateManager(this ,apiName, urlId);
                        }
                        // The certificates are deleted and the host's queue removed. The next
                        // dispatchRequest then finds no queue, runs checkCerts again, and onReady
                        // builds a new queue.
                        certBinder.deleteCerts(urlId, true);

                        SchoolApp.getInstance().getRequestQueues().remove(urlId);

                        // The flag tells the caller to dispatch again instead of reporting
                        // failure; returning here also skips the host-specific message below.
                        para.put("retrying", true);
                        Logger.log("CommonWebapi", String.format(
                                "憑證綁定>>[%s]開始重新執行API流程。[%s]", apiName, urlId));
                        return para;
                    }
                }
                if(SchoolApp.getInstance().getTargetUrlBase().contains("attendance.maplewood.example")) {
                    para.put("message", "為配合楓林鎮公所資訊課資安政策之要求，自111年8月15日起差勤系統限於楓林鎮TANet學術網路使用。\n若無法連線，請先確認您所使用的網路。" + "(1)");
                }
            } else if (error instanceof AuthFailureError) {
                para.put("message", context.getString(R.string.api_auth_fail));
            } else if (error instanceof ServerError) {
                para.put("message", context.getString(R.string.api_server_error));
            } else if (error instanceof NetworkError) {
                para.put("message", context.getString(R.string.api_network_error));
            } else if (error instanceof ParseError) {
                para.put("message", context.getString(R.string.api_parser_error));
            } else {
                // Fallback for any other VolleyError subclass.
                para.put("message", "網路連線異常，請稍後再試。");
            }
        } catch (JSONException jErr) {
            jErr.printStackTrace();
        }

        return para;
    }

    // 代入憑證佇列或取得共用佇列
    private void dispatchRequest() {
        String url2 = url.replace("https://", "");
        int idx = url2.indexOf("/");
        String urlId = url2.substring(0, idx);

        // Plain-http requests share one queue stored under the key "http", with no certificate
        // binding.
        if (url2.startsWith("http://")) {
            if (SchoolApp.getInstance().getRequestQueues().containsKey("http")) {
                requestQueue = SchoolApp.getInstance().getRequestQueues().get("http");
                dispatchByType();
            } else {
                // The new queue is stored so later requests to plain-http URLs reuse it.
                requestQueue = Volley.newRequestQueue(context);
                SchoolApp.getInstance().getRequestQueues().put("http", requestQueue);
                dispatchByType();
            }
        } else {
            // Each HTTPS host has its own queue, created in onReady with the certificate-bound
            // HurlStack.
            if (SchoolApp.getInstance().getRequestQueues().containsKey(urlId)) {
                requestQueue = SchoolApp.getInstance().getRequestQueues().get(urlId);
                dispatchByType();
            } else {
                // There is no queue yet for this host, so sending waits for certificate binding.
                // It continues in onReady on success, or ends in onError.
                certBinder = new CertificateManager(this ,apiName, urlId);
                certBinder.checkCerts(1);
            }
        }
    }

    /**
     * Wraps payload in a JSON envelope with fixed type, version, format and name keys, plus para
     * set to payload, and sends it as a JsonObjectRequest. The reply goes to onOauthSuccess, which
     * expects a top-level "result" object.
     */
    private void executeAllRequest() {
        JSONObject object = new JSONObject();

        try {
            object.put("type", "request");
            object.put("version", "1.0");
            object.put("format", "json");
            object.put("name", "function_name");

            object.put("para", payload);

            Logger.log("CommonWebapi", String.format("%s: %s %s",
                    apiName, url, httpMethods.get(httpMethod)));
            Logger.log("CommonWebapi", String.format("%s: token=%s", apiName, token == null ? null : "***"));
            Logger.log("CommonWebapi", String.format("%s: para=%s", apiName, payload.toString(4)));
        } catch (JSONException jErr) {
            jErr.printStackTrace();
        }

        // JsonObjectRequest serializes the envelope as the body and parses the reply as a JSON
        // object; a reply that is not an object arrives as a ParseError in onOauthError.
        Request<JSONObject> postReq = new JsonObjectRequest(
                httpMethod,
                url,
                object,
                response -> onOauthSuccess(response),
                error -> onOauthError(error)) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();

                if (token != null && !token.isBlank()) {
                        headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }
        };

        // Each attempt may wait up to five minutes; the retry count and backoff are Volley's
        // defaults.
        postReq.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off, so every dispatch, including a resend after re-authentication, goes to
        // the network.
        postReq.setShouldCache(false);

        requestQueue.add(postReq);
    }

    /**
     * Sends payload as a raw JSON string and gives the reply text to onNormalSuccess, which
     * accepts arrays, objects or plain text. The body is serialized here, so a resend through
     * dispatchByType picks up changes to payload, such as the access_token added in onSuccess.
     */
    private void executeNormalRequest() {
        String requestJsonBody = payload.toString();

        try {
            Logger.log("CommonWebapi", String.format("%s: %s %s",
                    apiName, url, httpMethods.get(httpMethod)));
            Logger.log("CommonWebapi", String.format("%s: token=%s", apiName, token == null ? null : "***"));
            Logger.log("CommonWebapi", String.format("%s: para=%s", apiName, payload.toString(4)));
        } catch (JSONException jErr) {
            jErr.printStackTrace();
        }

        Request<String> postReq = new StringRequest(httpMethod, url,
                response -> onNormalSuccess(response),
                error -> onNormalError(error)) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Encodes the body as UTF-8 to match the charset declared in the Content-Type
                    // header.
                    return requestJsonBody == null ? null : requestJsonBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestJsonBody, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");

                if (token != null && !token.isBlank()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }
        };

        postReq.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        postReq.setShouldCache(false);

        requestQueue.add(postReq);
    }
    /**
     * Sends formParams as an urlencoded POST with no Authorization header. The reply goes to
     * onParamSuccess, and errors go to onParamError, which does no certificate retry.
     */
    private void executeOauthRequest() {
        Request<String> oauthReq = new StringRequest(httpMethod, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onParamSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onParamError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley encodes this map into the body. startOauthRequest sets it to an empty
                // map, so an empty form is sent.
                return formParams;
            }
        };

        oauthReq.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        oauthReq.setShouldCache(false);

        requestQueue.add(oauthReq);
    }

    /**
     * Posts formParams as an urlencoded form and hands the raw reply to deliverSecret. The request
     * is built with POST directly, so httpMethod only affects the log line.
     */
    private void executeSecretRequest() {
        String httpMethodName = httpMethods.get(httpMethod);

        Logger.log("CommonWebapi", String.format("%s: %s %s",
                apiName, httpMethodName, url));
        // The form parameters are written to the log as they are.
        Logger.log("CommonWebapi", String.format("%s: %s",
                apiName, formParams));

        Request<String> stringPost = new StringRequest(Request.Method.POST, url,
                response -> deliverSecret(response),
                error -> handleSecretError(error)) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                return formParams;
            }
        };

        stringPost.setRetryPolicy(new DefaultRetryPolicy(5 * 60 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringPost.setShouldCache(false);

        requestQueue.add(stringPost);

    }

    /**
     * Switches on the string apiType, so it may only run after a start method has set it. An
     * unknown value is only logged, and the listener is never called.
     */
    private void dispatchByType() {
        switch (apiType) {
            case "oauthExecute":
                executeOauthRequest();
                break;
            case "secretExecute":
                executeSecretRequest();
                break;
            case "normalExecute":
                executeNormalRequest();
                break;
            // Must match exactly the string that startRequest assigns when allMode is true.
            case "alleExecute":
                executeAllRequest();
                break;
            default:
                Logger.log("CommonWebapi", "apiType not defined.");
                break;
        }
    }

    /**
     * Passes this as the AuthApi callback, so the result comes back to onSuccess or onFail with
     * apiName "reAuth".
     */
    private void startReauthFlow() {
        AuthApi authApi = new AuthApi(this);
        authApi.reAuthByPreauthToken();
    }

    /**
     * Confirm handler for the dialog shown when re-authentication fails: it logs out and restarts
     * at MainActivity.
     */
    private void onReauthConfirm(DialogInterface dialog, int which) {
        SessionManager session = SessionManager.getInstance(context);

        session.logout();
        openMainActivity();
    }

    /**
     * Same steps as onReauthConfirm; used by the dialog in onSuccess when no access_token comes
     * back.
     */
    private void onReauthConfirmAlt(DialogInterface dialog, int which) {
        SessionManager session = SessionManager.getInstance(context);

        session.logout();
        openMainActivity();
    }

    /**
     * Expects {"result":{...}}. The list comes from result.list, one object with value and id is
     * appended when either key exists, and extra comes from result.extra. For example,
     * {"result":{"id":7}} gives list [{"id":7}] and extra {}, because org.json's put with a null
     * value drops the key.
     */
    private void onOauthSuccess(JSONObject response) {
        try {
            Logger.log("CommonWebapi", String.format("%s: 成功取得", apiName));
            JSONObject result = response.getJSONObject("result");

            // isNull is true both for a missing list and for a JSON null, so either case counts as
            // a failed account check for userinfo.
            if ("userinfo".equals(apiName) && result.isNull("list")) {
                JSONObject extra2 = new JSONObject();
                extra2.put("message", context.getString(R.string.account_verify_fail));

                // 有preauth紀錄時改走重新驗證，否則回報驗證失敗
                UserInfo user = SessionManager.getInstance(context).getCurrentUser();
                // Without a current user or a preauth token, the request cannot be
                // re-authenticated, so it is reported as failed instead.
                if (user == null || "".equals(user.getPreauthToken())) {
                    listener.onFail(apiName, callbackTag, extra2);
                } else {
                    startReauthFlow();
                }
                return;
            }

            JSONArray list;

            if (result.has("list")) {
                list = result.getJSONArray("list");
            } else {
                list = new JSONArray();
            }

            if (result.has("value") || result.has("id")) {
                // new/append json object
                JSONObject object = new JSONObject();
                object.put("value", result.opt("value"));
                object.put("id", result.opt("id"));
                list.put(object);
            }

            JSONObject extra = null;
            if (result.has("extra")) {
                extra = result.getJSONObject("extra");
            } else {
                extra = new JSONObject();
            }

            this.listener.onSuccess(apiName, callbackTag, extra, list);
        } catch (JSONException jErr) {
            // Any structural mismatch, such as a missing "result" or a wrong type, still reports
            // success, with the whole reply object as the only list item and an empty extra.
            jErr.printStackTrace();

            try {
                JSONArray list = new JSONArray();
                JSONObject extra = new JSONObject();
                list.put(response);
                this.listener.onSuccess(apiName, callbackTag, extra, list);
            } catch (org.json.JSONException jErr2) {
                jErr2.printStackTrace();
            }
        }
    }

    /**
     * fillErrorMessage runs first, so a certificate retry takes priority over reading the server's
     * error body.
     */
    private void onOauthError(VolleyError error) {
        Logger.log("CommonWebapi", String.format("%s: 取得失敗: %s", apiName, error.toString()));

        JSONObject para = new JSONObject();

        try {
            fillErrorMessage(para, error);
            boolean isRetry = para.optBoolean("retrying");

            if (isRetry) {
                dispatchRequest();
                return;
            }

            // Get error: status code, headers, data ...
            NetworkResponse response = error.networkResponse;

            if (response != null) {

                if (response.data != null) {
                    Logger.log("CommonWebapi", "error.networkResponse.data " + new String(error.networkResponse.data));

                    // An expired-login marker in the body starts re-authentication instead of
                    // failing. Only a match at index 1 or later counts, since the test is indexOf
                    // > 0.
                    if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {

                        startReauthFlow();
                        return;
                    }
                    // When the body is JSON, it replaces the mapped message as para. When it is
                    // not, the constructor throws before the assignment, and para keeps the mapped
                    // message.
                    para = new JSONObject(new String(error.networkResponse.data));
                } else {
                    Logger.log("CommonWebapi", "error.networkResponse.data is null");
                }
            } else {
                Logger.log("CommonWebapi", "error.networkResponse is null");
            }
        } catch (JSONException jErr) {
            jErr.printStackTrace();
        }

        // Reached for every error that is neither retried nor sent to re-authentication.
        listener.onFail(apiName, callbackTag, para);
    }

    /**
     * JSONTokener reads the first JSON value. An array becomes the list; an object is matched
     * against several shapes; any other value, or text that is not JSON, is passed through as one
     * list item.
     */
    private void onNormalSuccess(String response) {
        Logger.log("CommonWebapi", String.format("%s: 成功取得", apiName));

        try {
            Object json = new JSONTokener(response).nextValue();

            if (json instanceof JSONArray) {
                JSONObject extra = new JSONObject();
                JSONArray list = (JSONArray) json;
                this.listener.onSuccess(apiName, callbackTag, extra, list);
            } else if (json instanceof JSONObject) {
                JSONObject body = (JSONObject) json;

                // A {"status":"fail"} body needs both "code" and "message"; if either is missing,
                // getString throws and the JSON catch below reports the raw text as success.
                if ("fail".equals(body.optString("status"))) {
                    String code = body.getString("code");
                    String message = body.getString("message");
                    int pos = message.indexOf(code);
                    // Removes the text before the code and then the "code: " prefix. For example,
                    // code E12 and message "Error E12: not found" give pos 6, then "E12: not
                    // found", then "not found". replaceFirst reads code as a regex.
                    message = message.substring(Math.max(pos, 0)).replaceFirst(code + ": ", "");

                    // An empty result, or one over 300 characters, is replaced with a generic
                    // message.
                    if (message.length() > 300 || message.isEmpty()) {
                        message = "無法取得資料，請稍後再試。";
                    }
                    JSONObject error = new JSONObject();
                    error.put("message", message);

                    this.listener.onFail(apiName, callbackTag, error);
                    return;
                }

                // Order of shapes: top-level extra or list first, then success with a result
                // object, and otherwise the whole body as one list item.
                if (body.has("extra") || body.has("list")) {
                    // optJSONObject and optJSONArray return null for a missing key or a wrong
                    // type, so each part falls back to an empty container.
                    JSONObject extra = Optional.ofNullable(body.optJSONObject("extra")).orElse(new JSONObject());
                    JSONArray list = Optional.ofNullable(body.optJSONArray("list")).orElse(new JSONArray());
                    this.listener.onSuccess(apiName, callbackTag, extra, list);
                } else if ("success".equals(body.optString("status")) && body.has("result")) {
                    JSONObject rs = body.getJSONObject("result");
                    JSONObject extra = Optional.ofNullable(rs.optJSONObject("extra")).orElse(new JSONObject());
                    JSONArray list = Optional.ofNullable(rs.optJSONArray("list")).orElse(new JSONArray());
                    this.listener.onSuccess(apiName, callbackTag, extra, list);
                } else {
                    JSONObject extra = new JSONObject();
                    JSONArray list = new JSONArray();
                    list.put(body);
                    this.listener.onSuccess(apiName, callbackTag, extra, list);
                }
            } else {
                // Reached for a top-level string, number, boolean or JSON null; the raw reply text
                // is passed on.
                JSONObject extra = new JSONObject();
                JSONArray list = new JSONArray();
                list.put(response);
                try {
                    this.listener.onSuccess(apiName, callbackTag, extra, list);
                } catch (org.json.JSONException jErr2) {
                    jErr2.printStackTrace();
                }
            }
        } catch (JSONException jErr) {
            // Text that is not valid JSON still reports success, with the raw text as the only
            // list item.
            jErr.printStackTrace();

            JSONObject extra = new JSONObject();
            JSONArray list = new JSONArray();
            list.put(response);
            try {
                this.listener.onSuccess(apiName, callbackTag, extra, list);
            } catch (org.json.JSONException jErr2) {
                jErr2.printStackTrace();
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity. Combined with
     * CLEAR_TASK, it clears the existing task so MainActivity starts fresh.
     */
    public void openMainActivity() {
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(i);
    }

    /**
     * Same steps as onOauthError: a certificate retry first, then an expired-login check on the
     * body, then the server's JSON body or the mapped message.
     */
    private void onNormalError(VolleyError error) {
        Logger.log("CommonWebapi", String.format("%s: 取得失敗: %s", apiName, error.toString()));

        JSONObject para = new JSONObject();

        try {
            fillErrorMessage(para, error);
            boolean isRetry = para.optBoolean("retrying");

            if (isRetry) {
                dispatchRequest();
                return;
            }

            // Get error: status code, headers, data ...
            NetworkResponse response = error.networkResponse;

            if (response != null) {

                if (response.data != null) {
                    Logger.log("CommonWebapi", "error.networkResponse.data " + new String(error.networkResponse.data));

                    if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {

                        startReauthFlow();
                        return;
                    }
                    para = new JSONObject(new String(error.networkResponse.data));
                } else {
                    Logger.log("CommonWebapi", "error.networkResponse.data is null");
                }
            } else {
                Logger.log("CommonWebapi", "error.networkResponse is null");
            }
        } catch (JSONException jErr) {
            jErr.printStackTrace();
        }

        listener.onFail(apiName, callbackTag, para);
    }

    /**
     * The whole reply object goes to the listener as the extra, with an empty list. A reply that
     * is not JSON still reports success, with an empty para.
     */
    private void onParamSuccess(String response) {
        Logger.log("CommonWebapi", apiName + " 成功取得");

        JSONArray list = new JSONArray();
        JSONObject para = new JSONObject();

        try {
            para = new JSONObject(response);
        } catch (JSONException jErr) {
            jErr.printStackTrace();
        }

        try {
            this.listener.onSuccess(apiName, callbackTag, para, list);
        } catch (org.json.JSONException jErr2) {
            jErr2.printStackTrace();
        }
    }

    /**
     * Throws JSONException if either token key is missing. It returns the token read back from the
     * session after saving, not the raw value in para.
     */
    private String refreshToken(JSONObject para) throws JSONException {
        // 儲存新取得的token，並回傳目前使用者的token
        SessionManager session = SessionManager.getInstance(context);

        session.saveTokens(para.getString("access_token"), para.getString("preauth_token"));

        return session.getCurrentUser().getAccessToken();
    }

    /**
     * Reports error.toString() as the message, with no mapping, retry or body parsing.
     */
    private void onParamError(VolleyError error) {
        Logger.log("CommonWebapi", "取得失敗:" + error.toString());

        try {
            JSONObject para = new JSONObject();
            para.put("message", error.toString());
            listener.onFail(apiName, callbackTag, para);
        } catch (JSONException jErr) {
            jErr.printStackTrace();
        }
    }

    /**
     * Resets the fields earlier calls may have set: empty form, no token, an empty tag and POST.
     */
    protected void startOauthRequest(String apiName, String url) {
        this.apiName = apiName;
        this.url = url;
        this.formParams = new HashMap<>();
        this.token = null;
        this.callbackTag = "";
        this.httpMethod = Request.Method.POST;
        this.allMode = false;
        this.apiType = "oauthExecute";

        // Call to dispatchRequest
        dispatchRequest();
    }

    /**
     * The URL is baseUrl and byPass joined with no separator added; payload keeps whatever an
     * earlier call set.
     */
    protected void startSecretRequest(String apiName, String baseUrl, String byPass,
                                      Map<String, String> params) {
        this.apiName = apiName;
        this.url = baseUrl + byPass;
        this.formParams = params;
        this.token = null;
        this.callbackTag = "";
        this.httpMethod = Request.Method.POST;
        this.allMode = false;
        this.apiType = "secretExecute";

        // Call to dispatchRequest
        dispatchRequest();
    }

    /**
     * allMode chooses between the JSON envelope (alleExecute) and the raw JSON body
     * (normalExecute). payload must be non-null for both.
     */
    protected void startRequest(String apiName, String baseUrl, String byPass,
                                JSONObject payload, String token, String callBackTag,
                                boolean allMode, int httpMethod) {
        this.apiName = apiName;
        this.url = baseUrl + byPass;
        this.payload = payload;
        this.token = token;
        this.callbackTag = callBackTag;
        this.httpMethod = httpMethod;

        this.allMode = allMode;
        if (allMode) {
            this.apiType = "alleExecute";
        } else {
            this.apiType = "normalExecute";

        }

        // Call to dispatchRequest
        dispatchRequest();
    }


    /**
     * 重新驗證API回報
     * @param apiName String
     * @param callbackTag String
     * @param para JSONObject
     * @param list JSONArray
     * @throws JSONException
     */
    @Override
    public void onSuccess(String apiName, String callbackTag, JSONObject para, JSONArray list) throws JSONException {
        // Only "reAuth" is handled; other names fall through the switch. The dialog shown for a
        // missing access_token does not stop the steps below.
        Logger.log("CommonWebapi", "success = " + apiName + " \npara = " + para);

        switch (apiName) {
            case "reAuth":
                if (para.isNull("access_token")) {
                    String message;
                    if (SessionManager.getInstance(context).getCurrentUser().getUserType().equals("par")) {
                        message = context.getString(R.string.auth_expired_par);
                    } else {
                        message = context.getString(R.string.auth_expired);
                    }

                    AlertDialog.Builder aDialog = new AlertDialog.Builder(context);
                    aDialog.setCancelable(false).setMessage(message)
                            .setPositiveButton(R.string.confirm, (dialog, which) -> onReauthConfirmAlt(dialog, which)).show();
                }

                // optString does not throw when a key is missing; both values are stored on
                // SchoolApp before the session is updated.
                SchoolApp.getInstance().setAuthCode(para.optString("access_token"));
                SchoolApp.getInstance().setLang(para.optString("preauth_token"));

                this.token = refreshToken(para);

                // userinfo carries its token inside the body, so the refreshed token is written
                // into payload before the resend serializes it again.
                if ("userinfo".equals(this.apiName)) {
                    payload.put("access_token", token);
                }

                // The resend reuses the current requestQueue directly instead of going through
                // dispatchRequest.
                dispatchByType();
                break;
        }
    }

    @Override
    public void onFail(String apiName, String callbackTag, JSONObject para) {
        Logger.log("CommonWebapi", "success = " + apiName + " \npara = " + para);

        switch (apiName) {
            case "reAuth":
                String message;
                if (SessionManager.getInstance(context).getCurrentUser().getUserType().equals("par")) {
                    message = context.getString(R.string.auth_expired_par);
                } else {
                    message = context.getString(R.string.auth_expired);
                }

                AlertDialog.Builder aDialog = new AlertDialog.Builder(context);
                aDialog.setCancelable(false).setMessage(message)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> onReauthConfirm(dialog, which)).show();

                break;
        }
    }

    /**
     * 憑證繫結CertificateManager回報
     * @param reason String
     */
    @Override
    public void onBusy(String reason) {
        try {
            Logger.log("CommonWebapi", String.format("憑證綁定>>[%s]憑證處理中，等待3秒後重試。[%s]",
                    apiName, reason));
            Thread.sleep(3000); // 停留3000ms後，重試
            certBinder.checkCerts(1);
        } catch (InterruptedException iErr) {
            iErr.printStackTrace();
        }
    }

    @Override
    public void onError(String urlId, String failCode) {
        Logger.log("CommonWebapi", String.format("憑證綁定>>[%s]憑證處理失敗。[%s]", apiName, urlId));

        JSONObject para = new JSONObject();
        try {
            para.put("message", failCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.onFail(apiName, callbackTag, para);
    }

    @Override
    public void onReady(String urlId, HurlStack hs) {
        Logger.log("CommonWebapi", String.format("憑證綁定>>[%s]憑證處理完成。[%s]", apiName, urlId));

        requestQueue = Volley.newRequestQueue(context, hs);
        SchoolApp.getInstance().getRequestQueues().put(urlId, requestQueue);
        dispatchByType();

    }

}
