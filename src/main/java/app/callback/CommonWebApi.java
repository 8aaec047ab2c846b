/*
 * Sends HTTP requests through Volley or OkHttp and hands each outcome to one UploadResultHandler:
 * on success a JSONArray plus an "extra" object, on failure an error JSONObject. An entry method
 * stores the URL, token, parameters, callback name and a method tag in fields. selectRequestQueue
 * then either picks a cached Volley queue or first asks CertificateManager to bind the host's
 * certificate, and dispatchRequest routes on the tag to one of the senders. Success listeners
 * reshape each reply into the array form. Error paths share fillErrorMessage and may turn to a
 * token refresh or a one-time certificate rebind instead of reporting. Every entry method
 * overwrites the same fields, so a second request on one instance changes what the first one's
 * callbacks read.
 */
package app.callback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.session.SessionManager;
import app.core.Logger;
import app.core.SchoolApp;
import model.UserInfo;
import app.util.CertCallback;
import app.util.CertificateManager;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.webapilibs.ApiTimeoutService;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implements CertCallback so CertificateManager can report back through onReady, onBusy or onError
 * when a host's certificate check finishes.
 */
public class CommonWebApi implements CertCallback {
    /**
     * Queue picked by selectRequestQueue or built in onReady. Every Volley sender adds to it, so
     * it must be set before dispatchRequest runs. The OkHttp path does not use it.
     */
    private RequestQueue requestQueue;
    Context context;
    /**
     * Tag read by dispatchRequest to choose the sender. Each entry method sets it before a queue
     * is selected.
     */
    String method = "";
    /**
     * Full request URL, built as base plus action. sendJsonArrayRequest may append a path segment,
     * and fillErrorMessage cuts the host out of it for certificate handling.
     */
    private String url;
    /**
     * Bearer token. onReAuth replaces it after a refresh, and the header lambdas read it each time
     * headers are built.
     */
    private String token;
    /**
     * Request parameters. Depending on the path they become the JSON body, the "para" of an
     * envelope, a URL path segment, or the payload handed to the timeout service.
     */
    public JSONObject params;
    /**
     * Despite its name, this holds the form fields that sendPostString returns from getParams, not
     * HTTP headers.
     */
    Map<String, String> headers;
    /**
     * Receives every onSuccess and onFailure of this instance. Each call is tagged with
     * callbackName or with the name passed to the sender.
     */
    private final UploadResultHandler resultCallback;
    /**
     * Volley method constant, such as Request.Method.GET, used by the volley_JSONObject,
     * volley_JSONArray, volley_Int and volley_JSON paths.
     */
    int requestType;

    /**
     * Certificate helper for the current host. It is created when no queue is cached or when a
     * handshake fails, and onBusy reuses it to check again.
     */
    private CertificateManager sslBinder;
    /**
     * True when a non-empty token was given. It decides whether the senders add an Authorization
     * header.
     */
    private boolean hasToken;
    /**
     * One-shot switch. The first SSL handshake failure clears it and starts a rebind; later
     * handshake failures on this instance are reported normally.
     */
    boolean allowRetry = true;
    /**
     * Name passed back to resultCallback and to CertificateManager. onReAuth also uses it when it
     * resends the pending request.
     */
    protected String callbackName;
    /**
     * Used only by OkhttpPostJson. "JSONArray", "JSONObject" and "String" pick a raw body shape;
     * any other value, including the default empty string, means the result/list envelope.
     */
    String resultType = "";
    /**
     * Used only by OkhttpPostJson. True puts params inside the request envelope; false sends
     * params as the whole body.
     */
    boolean wrapParams = true;

    /**
     * The context comes from the app singleton rather than from a caller, so the class can be
     * built outside an Activity. The handler is final and cannot be swapped later.
     */
    public CommonWebApi(UploadResultHandler resultCallback) {
        this.resultCallback = resultCallback;
        this.context = SchoolApp.getInstance().getContext();
    }

    /**
     * Volley request whose response body must be a top-level JSON array. A body that is not an
     * array, or a charset that is not supported, becomes a ParseError for the error listener.
     */
    public class ArrayRequest<T> extends JsonRequest<JSONArray> {
        public ArrayRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            // The request JSON is sent as its string form; a null object means no body.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the response's Content-Type header, with Volley's default
                // when the header names none.
                String jsonStr = new String(
                        response.data, HttpHeaderParser.parseCharset(response.headers));
                try {
                    return Response.success(
                            new JSONArray(jsonStr),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Volley request for a body that is plain integer text. For example, a body of 42 is delivered
     * as the Integer 42.
     */
    public class IntegerRequest<T> extends JsonRequest<Integer> {

        public IntegerRequest(int method, String url, JSONObject jsonRequest, Response.Listener<Integer> listener, Response.ErrorListener errorListener) {
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response<Integer> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonStr = new String(
                        response.data, HttpHeaderParser.parseCharset(response.headers));
                // Cache headers are parsed to meet Volley's contract, although every sender in
                // this class turns caching off.
                return Response.success(
                        Integer.parseInt(jsonStr),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Posts params as JSON through a fresh OkHttpClient instead of the Volley queue, then shapes
     * the reply according to resultType. OkHttp runs these callbacks on its own worker thread, so
     * on this path resultCallback is called off the main thread.
     */
    private void requestOkhttp(String name) {
        JSONObject mPara = new JSONObject();
        try {
            // With wrapping, the body is
            // {"type":"request","version":"1.0","format":"json","name":"function_name","para":{...}}.
            // Without it, params is the body as it is.
            if (wrapParams){
                mPara.put("type", "request");
                mPara.put("version", "1.0");
                mPara.put("format", "json");
                mPara.put("name", "function_name");
                mPara.put("para", params);
            }else{
                mPara = params;
            }
            Logger.log("Common_WebApi", "mUrl = " + url);
            // toString(4) pretty-prints with a four-space indent. A JSONException here is only
            // printed, and the request is still sent.
            Logger.log("Common_WebApi", "params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient mHttpClient;
        // A new client is built for each call, with 300-second connect, read and write timeouts,
        // so it shares no connection pool with other calls.
        OkHttpClient.Builder toBuild = new OkHttpClient.Builder();
        mHttpClient = toBuild
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        RequestBody requestBody = RequestBody.create(mPara.toString(), MediaType.parse("application/json; charset=utf-8"));
        okhttp3.Request.Builder mRequestBuilder = new okhttp3.Request.Builder();
        mRequestBuilder.post(requestBody);
        mRequestBuilder.url(url);
        // The Authorization header is added only when a non-empty token was given.
        if (hasToken) {
            mRequestBuilder.addHeader("Authorization", "Bearer " + token);
        }

        mHttpClient.newCall(mRequestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //取得失敗
                Logger.log("Common_WebApi", name + " 取得失敗:" + e.getMessage());
                JSONObject err_Msg = new JSONObject();
                String ObjectString = e.getMessage();
                // If the IOException message contains the server's expired-access-token marker
                // after its first character, the flow goes to token refresh and no failure is
                // reported.
                if (ObjectString.indexOf("0x1600: 在db中找不到有效且未過期的 accessToken :")>0){
                    reLogin();
                }else{
                    try {
                        // If the message is itself JSON it becomes the error object; otherwise the
                        // empty object is reported.
                        err_Msg = new JSONObject(ObjectString);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    resultCallback.onFailure(err_Msg, name);
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                //取得成功
                String result = response.body().string();
                // For a status outside 2xx, a JSON body becomes the error object and any other
                // body leaves the error object empty.
                if (!response.isSuccessful()) {
                    Logger.log("Common_WebApi", name + " 取得失敗:" + response.code());
                    JSONObject err_Msg = new JSONObject();
                    try {
                        err_Msg = new JSONObject(result);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    resultCallback.onFailure(err_Msg, name);
                    return;
                }
                Logger.log("Common_WebApi", name + " 成功取得");

                try {
                    JSONArray array = new JSONArray();
                    JSONObject extra = new JSONObject();
                    // For JSONArray, the body must be an array; an empty body becomes [].
                    if (resultType.equals("JSONArray")){
                        if(result.isEmpty()){
                            array = new JSONArray(new JSONArray().toString());
                        }else{
                            array = new JSONArray(result);
                        }
                    }else if (resultType.equals("JSONObject")){
                        JSONObject reJObj = new JSONObject(result);
                        array = new JSONArray();
                        array.put(reJObj);
                    }else if (resultType.equals("String")){
                        JSONObject reJObj = new JSONObject();
                        reJObj.put("value",result);
                        array = new JSONArray();
                        array.put(reJObj);
                    }else{
                        // The envelope form is {"result":{...}}. If result is missing it is
                        // treated as {}, which then yields [{}].
                        JSONObject jsonResult = new JSONObject(result);
                        JSONObject json;
                        if (jsonResult.has("result")) {
                            json = jsonResult.getJSONObject("result");
                        } else {
                            json = new JSONObject();
                        }

                        // extra is reported separately whenever result contains it.
                        if (json.has("extra")) {
                            extra = json.getJSONObject("extra");
                        }

                        // isNull is true for an absent or null list, so such a result is passed
                        // whole as the only element. For example, {"result":{"list":[1,2]}} gives
                        // [1,2]. {"result":{"list":[1],"extra":{"n":3}}} gives the whole result
                        // object as one element, with extra {"n":3}.
                        if (json.isNull("list")) {
                            array = new JSONArray();
                            array.put(json);
                        }else{
                            if (json.has("extra")) {
                                array = new JSONArray();
                                array.put(json);
                            } else {
                                array = json.getJSONArray("list");
                            }
                        }
                    }
                    resultCallback.onSuccess(array, name, extra);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse failure, including a body that is not JSON, is reported as the
                    // generic parser-error message.
                    deliverParseFailure(name);
                }
            }
        });
    }

    /**
     * Called only after requestQueue is set, either directly from selectRequestQueue() or later
     * from onReady(). An unknown `method` value sends nothing and calls no callback.
     */
    private void dispatchRequest() {
        switch (method) {
            case "volley_JSONObject":
                sendJsonObjectRequest(requestType);
                break;
            case "volley_JSONArray":
                sendJsonArrayRequest(requestType);
                break;
            case "volley_Int":
                sendIntRequest(requestType);
                break;
            case "volley_JSON":
                sendJsonRequest(requestType);
                break;
            case "volley_get_string":
                // The string, form and post-JSON senders take the name as an argument; the other
                // senders read callbackName from the field themselves.
                sendGetString(callbackName);
                break;
            case "volley_post_string":
                sendPostString(callbackName, headers);
                break;
            case "volley_post_json":
                sendPostJson(callbackName);
                break;
            case "OkhttpPostJson":
                requestOkhttp(callbackName);
                break;
        }
    }

    /**
     * Starts a token refresh through TokenFetcher and passes it this instance. When this path is
     * taken, the original failure is not reported to resultCallback.
     */
    private void reLogin() {
        TokenFetcher mTokenFetcher = new TokenFetcher(this);
        mTokenFetcher.refreshToken();
    }

    /**
     * Sends params as a JSON body with the stored verb and expects an integer reply, which
     * deliverObject wraps in a one-element array.
     */
    private void sendIntRequest(int requestType) {
        try {
            Logger.log("Common_WebApi", "mUrl = " + url);
            Logger.log("Common_WebApi", "params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Local alias for this object, used by the listener lambdas.
        CommonWebApi CommonWebApi = this;
        Request mRequest = new IntegerRequest(
                requestType,
                url,
                params,
                response -> {
                    CommonWebApi.deliverObject(response);
                },
                error -> {
                    CommonWebApi.handleVolleyError(error);
                }
        ) {
            // Headers are rebuilt on every call, and the log line masks the token value.
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (hasToken) {
                    headers.put("Authorization", "Bearer " + token);
                    Logger.log("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };

        // 300,000 ms socket timeout with Volley's default retry count and backoff multiplier. A
        // slow call can therefore wait more than 300 seconds in total before a TimeoutError
        // reaches fillErrorMessage.
        int SOCKET_TIMEOUT = 300 * 1000;
        mRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off so that each call reaches the server.
        mRequest.setShouldCache(false);
        requestQueue.add(mRequest);
    }

    /**
     * Wraps a single value, here the parsed Integer, as the only element of the array passed to
     * onSuccess, with an empty extra.
     */
    private void deliverObject(Object response) {
        try {
            Logger.log("Common_WebApi", callbackName + " 成功取得" + response);
            JSONArray array = new JSONArray();
            array.put(response);
            Logger.log("Common_WebApi", callbackName + " 成功取得" + array);
            resultCallback.onSuccess(array, callbackName, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error path for IntegerRequest. fillErrorMessage runs first so a certificate rebind can stop
     * the flow. After that, an auth-expired body triggers reLogin, a JSON body replaces the mapped
     * message, and any other body keeps the mapped message.
     */
    private void handleVolleyError(VolleyError error) {
        Logger.log("Common_WebApi", callbackName + " 取得失敗:" + error.toString());
        JSONObject err_Msg = new JSONObject();
        fillErrorMessage(err_Msg, error);
        // "retrying" means a certificate rebind has started, so no failure is reported for this
        // attempt.
        if (err_Msg.optBoolean("retrying")) return;

        if (error.networkResponse != null) {
            if (error.networkResponse.data != null) {
                Logger.log("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                // The marker text comes from the scss_api_auth_expired_exception string resource
                // and must appear after the first character of the body.
                if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                    reLogin();
                    return;
                } else {
                    try {
                        // If the body is not JSON, this assignment does not happen and err_Msg
                        // keeps the message set by fillErrorMessage.
                        err_Msg = new JSONObject(new String(error.networkResponse.data));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Logger.log("Common_WebApi", "error.networkResponse.data is null");
            }
        } else {
            Logger.log("Common_WebApi", "error.networkResponse is null");
        }
        resultCallback.onFailure(err_Msg, callbackName);
    }

    /**
     * Same as sendIntRequest, except it expects a top-level JSON array through ArrayRequest. It is
     * reached through the volley_JSON tag.
     */
    private void sendJsonRequest(int requestType) {
        try {
            Logger.log("Common_WebApi", "mUrl = " + url);
            Logger.log("Common_WebApi", "params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CommonWebApi CommonWebApi = this;
        Request mRequest = new ArrayRequest(
                requestType,
                url,
                params,
                response -> {
                    CommonWebApi.deliverParsedArray(response);
                },
                error -> {
                    CommonWebApi.handleVolleyErrorArray(error);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (hasToken) {
                    headers.put("Authorization", "Bearer " + token);
                    Logger.log("Common_WebApi", "token = ***");
                }

                return headers;
            }
        };

        int SOCKET_TIMEOUT = 300 * 1000;
        mRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequest.setShouldCache(false);
        requestQueue.add(mRequest);
    }

    /**
     * Parses the response text again. If the value is not an array, an empty array is delivered
     * instead of a failure.
     */
    private void deliverParsedArray(Object response) {
        try {
            Logger.log("Common_WebApi", callbackName + " 成功取得" + response);
            JSONArray array = new JSONArray();
            Object json = new JSONTokener(response.toString()).nextValue();
            if (json instanceof JSONArray){
                array = (JSONArray) json;
            }
            Logger.log("Common_WebApi", callbackName + " 成功取得" + array);
            resultCallback.onSuccess(array, callbackName, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same decision order as handleVolleyError, for the ArrayRequest path.
     */
    private void handleVolleyErrorArray(VolleyError error) {
        Logger.log("Common_WebApi", callbackName + " 取得失敗:" + error.toString());
        JSONObject err_Msg = new JSONObject();
        fillErrorMessage(err_Msg, error);
        if (err_Msg.optBoolean("retrying")) return;

        if (error.networkResponse != null) {
            if (error.networkResponse.data != null) {
                Logger.log("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                    reLogin();
                    return;
                } else {
                    try {
                        err_Msg = new JSONObject(new String(error.networkResponse.data));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Logger.log("Common_WebApi", "error.networkResponse.data is null");
            }
        } else {
            Logger.log("Common_WebApi", "error.networkResponse is null");
        }
        resultCallback.onFailure(err_Msg, callbackName);
    }

    /**
     * For GET, params are folded into one extra URL path segment instead of a query string. The
     * request body is always an empty array, and the reply must be a JSON array.
     */
    private void sendJsonArrayRequest(final int requestType) {

        String common_data = "";
        if (requestType == Request.Method.GET){
            Iterator<String> iterator = params.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                if (common_data.isEmpty()){
                    // Pairs are joined with commas in the order keys() yields them, then the whole
                    // text is encoded. For example, {"a":1,"b":"x"} becomes a=1,b=x, then
                    // a%3D1%2Cb%3Dx, appended after a slash.
                    common_data = String.format("%s=%s",key,params.opt(key));
                }else{
                    common_data = String.format("%s,%s=%s",common_data,key,params.opt(key));
                }
            }
            if (!common_data.isEmpty()){
                try {
                    common_data = URLEncoder.encode(common_data, "UTF-8");
                    // This rewrites the url field itself. Dispatching again on the same instance
                    // finds the segment already there and leaves the url as it is.
                    if (!url.endsWith("/" + common_data)) {
                        url = String.format("%s/%s", url, common_data);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            Logger.log("Common_WebApi", "mUrl = " + url);
            Logger.log("Common_WebApi", "params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CommonWebApi CommonWebApi = this;
        // Calls other than GET keep the URL as given and still send no params, because the body is
        // this empty array.
        Request mRequest = new JsonArrayRequest(requestType, url, new JSONArray(),
                response -> {
                    CommonWebApi.deliverJsonArray(response);
                },
                error -> {
                    // Errors on this path skip the auth-expired and body-parsing checks; only the
                    // mapped message is reported.
                    CommonWebApi.deliverSimpleError(error);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (hasToken) {
                    headers.put("Authorization", "Bearer " + token);
                    Logger.log("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };

        int SOCKET_TIMEOUT = 300 * 1000;
        mRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequest.setShouldCache(false);
        requestQueue.add(mRequest);
    }

    /**
     * Passes the array through unchanged, with an empty extra.
     */
    private void deliverJsonArray(JSONArray response) {
        try {
            Logger.log("Common_WebApi", callbackName + " 成功取得");
            resultCallback.onSuccess(response, callbackName, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports only what fillErrorMessage produced, unless a certificate rebind is under way.
     */
    private void deliverSimpleError(VolleyError error) {
        Logger.log("Common_WebApi", callbackName + " 取得失敗:" + error.toString());
        JSONObject err_Msg = new JSONObject();
        fillErrorMessage(err_Msg, error);
        if (err_Msg.optBoolean("retrying")) return;
        resultCallback.onFailure(err_Msg, callbackName);
    }

    /**
     * Sends params as the JSON body with the stored verb. The reply must be a JSON object, which
     * deliverJsonObject wraps as the only element.
     */
    private void sendJsonObjectRequest(int requestType) {
        try {
            Logger.log("Common_WebApi", "mUrl = " + url);
            Logger.log("Common_WebApi", "params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CommonWebApi CommonWebApi = this;
        Request mRequest = new JsonObjectRequest(
                requestType,
                url,
                params,
                response -> {
                    CommonWebApi.deliverJsonObject(response);
                },
                error -> {
                    CommonWebApi.handleJsonObjectError(error);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (hasToken) {
                    headers.put("Authorization", "Bearer " + token);
                    Logger.log("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };

        int SOCKET_TIMEOUT = 300 * 1000;
        mRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequest.setShouldCache(false);
        requestQueue.add(mRequest);
    }

    /**
     * Wraps the reply object as a one-element array, with an empty extra.
     */
    private void deliverJsonObject(JSONObject response) {
        try {
            Logger.log("Common_WebApi", callbackName + " 成功取得");
            JSONArray result = new JSONArray();
            result.put(response);
            resultCallback.onSuccess(result, callbackName, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same decision order as handleVolleyError, for the JsonObjectRequest path: rebind check
     * first, then the auth-expired marker, then the JSON body.
     */
    private void handleJsonObjectError(VolleyError error) {
        Logger.log("Common_WebApi", callbackName + " 取得失敗:" + error.toString());
        JSONObject err_Msg = new JSONObject();
        fillErrorMessage(err_Msg, error);
        if (err_Msg.optBoolean("retrying")) return;

        if (error.networkResponse != null) {
            if (error.networkResponse.data != null) {
                Logger.log("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                    reLogin();
                    return;
                } else {
                    try {
                        err_Msg = new JSONObject(new String(error.networkResponse.data));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Logger.log("Common_WebApi", "error.networkResponse.data is null");
            }
        } else {
            Logger.log("Common_WebApi", "error.networkResponse is null");
        }
        resultCallback.onFailure(err_Msg, callbackName);
    }

    /**
     * GET whose query was already built into url by requestGetWithParams. deliverStringResponse
     * parses the reply text. A Content-Type header is sent even though there is no body.
     */
    private void sendGetString(String name) {
        Logger.log("Common_WebApi", url);

        CommonWebApi CommonWebApi= this;
        Request mRequest = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    CommonWebApi.deliverStringResponse(name, response);
                },
                error -> {
                    CommonWebApi.handleStringError(name, error);
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (hasToken) {
                    headers.put("Authorization", "Bearer " + token);
                    Logger.log("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };

        int SOCKET_TIMEOUT = 300 * 1000;
        mRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequest.setShouldCache(false);
        requestQueue.add(mRequest);
    }

    /**
     * The name getIP is handled apart: the whole reply object goes out as extra, with an empty
     * array. Other names need a result object. {"result":{"list":[...],"extra":{...}}} yields the
     * list and extra, a result without list yields [], and a reply with no result object ends in
     * the parser-error failure.
     */
    private void deliverStringResponse(String name, String response) {
        Logger.log("Common_WebApi", name + " 成功取得");

        try {
            JSONObject jObj = new JSONObject(response);
            JSONObject json_ob = jObj.optJSONObject("result");
            if (name.equals("getIP")) {
                resultCallback.onSuccess(new JSONArray(), name, jObj);
            } else {
                if (json_ob != null) {

                    JSONArray json_ar = new JSONArray();

                    if (json_ob.has("list")) {
                        json_ar = json_ob.getJSONArray("list");
                    }

                    JSONObject extra = new JSONObject();
                    if (json_ob.has("extra")) {
                        extra = json_ob.getJSONObject("extra");
                    }

                    resultCallback.onSuccess(json_ar, name, extra);
                } else {
                    JSONObject err_Msg = new JSONObject();
                    err_Msg.put("message", context.getString(R.string.api_parser_error));
                    resultCallback.onFailure(err_Msg, name);

                }
            }

        } catch (Exception e) {
            // This catches every exception, so a reply that is not JSON, or a list that is not an
            // array, ends in deliverParseFailure.
            e.printStackTrace();
            deliverParseFailure(name);
        }
    }

    /**
     * Shared failure for replies that cannot be shaped. It reports a single message taken from the
     * api_parser_error resource.
     */
    private void deliverParseFailure(String name) {
        JSONObject err_Msg = new JSONObject();
        try {
            err_Msg.put("message", context.getString(R.string.api_parser_error));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultCallback.onFailure(err_Msg, name);
    }

    /**
     * Logs under the INFO label and reports only the mapped message, without looking at the
     * response body.
     */
    private void handleStringError(String name, VolleyError error) {
        Logger.log("INFO", name + " 取得失敗:" + error.toString());
        JSONObject err_Msg = new JSONObject();
        fillErrorMessage(err_Msg, error);
        if (err_Msg.optBoolean("retrying")) return;
        resultCallback.onFailure(err_Msg, name);
    }

    /**
     * Form-encoded POST of the para map, with no Authorization header. The reply text is treated
     * as a secret value.
     */
    private void sendPostString(String name, Map<String, String> para) {
        Logger.log("Common_WebApi", url);

        Request mRequest = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    deliverSecret(name, response);
                },
                error -> {
                    handleSecretError(name, error);
                }
        ) {
            @Override
            public String getBodyContentType() {
                // Volley encodes the getParams map as key=value pairs joined with &,
                // percent-encoded in UTF-8, which matches this content type.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                return para;
            }
        };
        int SOCKET_TIMEOUT = 300 * 1000;
        mRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequest.setShouldCache(false);
        requestQueue.add(mRequest);
    }

    /**
     * The raw reply text becomes [{"secret":"<text>"}] with an empty extra; no JSON parsing is
     * done.
     */
    private void deliverSecret(String name, String response) {
        Logger.log("Common_WebApi", name + " 成功取得");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("secret", response);
            JSONArray array = new JSONArray();
            array.put(jsonObject);
            resultCallback.onSuccess(array, name, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the mapped message only, unless a certificate rebind has started.
     */
    private void handleSecretError(String name, VolleyError error) {
        Logger.log("INFO", name + " 取得失敗:" + error.toString());
        JSONObject err_Msg = new JSONObject();
        fillErrorMessage(err_Msg, error);
        if (err_Msg.optBoolean("retrying")) return;
        resultCallback.onFailure(err_Msg, name);
    }

    /**
     * POSTs params inside the same envelope requestOkhttp uses when wrapping is on.
     * JsonObjectRequest supplies the JSON content type itself, so only Authorization is added
     * here. onReAuth also calls this to resend after a token refresh.
     */
    private void sendPostJson(final String name) {
        JSONObject mPara = new JSONObject();
        try {
            mPara.put("type", "request");
            mPara.put("version", "1.0");
            mPara.put("format", "json");
            mPara.put("name", "function_name");
            mPara.put("para", params);

            Logger.log("Common_WebApi", "mUrl = " + url);
            Logger.log("Common_WebApi", "params = " + params.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonWebApi CommonWebApi = this;

        Request mRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                mPara,
                response -> {
                    CommonWebApi.handleUserInfo(name, response);
                },
                error -> {
                    CommonWebApi.handleGenericError(name, error);
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                if (hasToken) {
                    headers.put("Authorization", "Bearer " + token);
                    Logger.log("Common_WebApi", "token = ***");
                }
                return headers;
            }
        };

        int SOCKET_TIMEOUT = 300 * 1000;
        mRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequest.setShouldCache(false);
        requestQueue.add(mRequest);
    }

    /**
     * Turns a {"result":{...}} reply into the callback array. For the name userinfo, a null or
     * absent list means the account check failed. With no stored account the failure is reported;
     * otherwise a token refresh starts.
     */
    private void handleUserInfo(String name, JSONObject response) {
        try {
            Logger.log("Common_WebApi", name + " 成功取得");
            Logger.log("Common_WebApi","response = "+response);
            JSONObject json_ob = response.getJSONObject("result");
            if ("userinfo".equals(name) && json_ob.isNull("list")) {
                JSONObject err_Msg = new JSONObject();
                err_Msg.put("message", context.getString(R.string.account_verify_fail));

                UserInfo userInfo = SessionManager.get(context).getUserInfo();
                if (userInfo == null || "".equals(userInfo.getAccount())) {
                    resultCallback.onFailure(err_Msg, name);
                } else {
                    reLogin();
                }
                return;
            }
            JSONArray json_ar;
            // A result without list starts from [] instead of failing.
            if (json_ob.has("list")) {
                json_ar = json_ob.getJSONArray("list");
            }else{
                json_ar = new JSONArray();
            }

            // Scalar replies are appended as one element. For example, {"result":{"value":5}}
            // gives [{"value":5}], and a result holding both value and id gives one element with
            // both.
            if (json_ob.has("value") || json_ob.has("id")){
                JSONObject new_json = new JSONObject();
                new_json.put("value",json_ob.opt("value"));
                new_json.put("id",json_ob.opt("id"));
                json_ar.put(new_json);
            }

            // extra is taken from the result when present; otherwise an empty object is passed.
            JSONObject extra = new JSONObject();
            if (json_ob.has("extra")) {
                extra = json_ob.getJSONObject("extra");
            }
            resultCallback.onSuccess(json_ar, name, extra);
        } catch (JSONException e) {
            e.printStackTrace();

            // A reply without a result object still counts as success: the whole reply is
            // delivered as the only element, with an empty extra.
            JSONArray json_ar;
            try {
                json_ar = new JSONArray();
                json_ar.put(response);
                resultCallback.onSuccess(json_ar, name, new JSONObject());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }

    /**
     * Error path for sendPostJson. A body that is not JSON ends the try early, so err_Msg keeps
     * the mapped message when onFailure is called.
     */
    private void handleGenericError(String name, VolleyError error) {
        Logger.log("Common_WebApi", name + " 取得失敗:" + error.toString());
        JSONObject err_Msg = new JSONObject();
        try {
            fillErrorMessage(err_Msg, error);
            if (err_Msg.optBoolean("retrying")) return;

            if (error.networkResponse != null) {
                if (error.networkResponse.data != null) {
                    Logger.log("Common_WebApi", "error.networkResponse.data " + new String(error.networkResponse.data));
                    if (new String(error.networkResponse.data).indexOf(context.getString(R.string.scss_api_auth_expired_exception)) > 0) {
                        reLogin();
                        return;
                    } else {
                        err_Msg = new JSONObject(new String(error.networkResponse.data));
                    }
                } else {
                    Logger.log("Common_WebApi", "error.networkResponse.data is null");
                }
            } else {
                Logger.log("Common_WebApi", "error.networkResponse is null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultCallback.onFailure(err_Msg, name);
    }

    /**
     * Reads access_token and preauth_token, both required because getString throws when a key is
     * missing. It stores them in the session and returns the access token as read back from
     * SessionManager.
     */
    private String saveTokenAndGet(JSONObject jsonObject) throws JSONException {
        String accessToken = jsonObject.getString("access_token");
        String languageString = jsonObject.getString("preauth_token");
        SessionManager.get(context).saveSession(accessToken, languageString);
        return SessionManager.get(context).getUserInfo().getAccessToken();
    }

    /**
     * Handlers for the outcome of a token refresh. On an expired session they show a dialog that
     * cannot be dismissed by tapping outside; its confirm button clears the session and restarts
     * at MainActivity.
     */
    AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onAuthExpired(JSONObject mPara, String callbackName) {
            Logger.log("updateAccessPurview", "callbackName = " + callbackName);
            try {
                String authExpiredString;
                // Login type par selects the auth_expired_par text; any other type uses
                // auth_expired.
                if (SessionManager.get(context).getUserInfo().getLoginType().equals("par")) {
                    authExpiredString = context.getString(R.string.auth_expired_par);
                } else {
                    authExpiredString = context.getString(R.string.auth_expired);
                }
                new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setMessage(authExpiredString)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            SessionManager.get(context).clear();
                            openMainActivity();
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReAuth(JSONObject mPara, String callbackName) {
            Logger.log("updateAccessPurview", "callbackName = " + callbackName);
            try {
                // Only the reAuth callback name is handled; any other name does nothing.
                if ("reAuth".equals(callbackName)) {
                    // When access_token is null or absent the dialog is shown, but the steps below
                    // still run.
                    if (mPara.isNull("access_token")) {
                        String authExpiredString;
                        if (SessionManager.get(context).getUserInfo().getLoginType().equals("par")) {
                            authExpiredString = context.getString(R.string.auth_expired_par);
                        } else {
                            authExpiredString = context.getString(R.string.auth_expired);
                        }
                        new AlertDialog.Builder(context)
                                .setCancelable(false)
                                .setMessage(authExpiredString)
                                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                    SessionManager.get(context).clear();
                                    openMainActivity();
                                })
                                .show();
                    }
                    // The new tokens go to the app singleton and to the session before the request
                    // is resent.
                    SchoolApp.getInstance().setAuthCode(mPara.optString("access_token"));
                    SchoolApp.getInstance().setLang(mPara.optString("preauth_token"));
                    token = saveTokenAndGet(mPara);
                    // the pending request's own name, not this callback's parameter
                    if ("userinfo".equals(CommonWebApi.this.callbackName)) {
                        params.put("access_token", token);
                    }
                    // The resend always uses sendPostJson on the current requestQueue, whatever
                    // method tag the pending request had.
                    sendPostJson(CommonWebApi.this.callbackName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Maps a VolleyError to {"message":...} and may set "retrying". NoConnectionError is tested
     * before NetworkError because it is a subclass of it. Any other error type, such as a plain
     * VolleyError, leaves the object empty. Returns the same object it was given.
     */
    private JSONObject fillErrorMessage(JSONObject errorMessage, VolleyError error) {
        try {
            if (error instanceof TimeoutError) {
                // When the app's timeout flag is positive, the URL and params are handed to
                // ApiTimeoutService; null params are sent as {}.
                if (App.getInstance().getTimeoutServiceFlag() > 0) {
                    Intent intent = new Intent(context, ApiTimeoutService.class);
                    intent.putExtra("url", url);
                    intent.putExtra("para", params == null ? new JSONObject().toString() : params.toString());
                    context.startService(intent);
                }
                errorMessage.put("message", context.getString(R.string.api_timeout));
                // For one particular target base URL, the message is replaced with a fixed
                // network-policy notice. The no-connection branch applies the same override with a
                // different trailing number.
                if (SchoolApp.getInstance().getTargetUrlBase().contains("attendance.county.example"))
                    errorMessage.put("message", "為配合範例市府資訊科資安政策之要求，自111年8月15日起差勤系統限於範例市TANet學術網路使用。\n" +
                            "若無法連線，請先確認您所使用的網路。(0)");
            } else if (error instanceof NoConnectionError) {
                Logger.log("Common_WebApi", "這裡連線能力異常");
                errorMessage.put("message", "網路連線異常4");
                // A handshake failure is recognized from the error's text.
                if (error.toString().contains("SSLHandshakeException")) {
                    errorMessage.put("message", "憑證異常5");
                    if (allowRetry) {
                        allowRetry = false;
                        String domain = url.replace("https://", "");
                        domain = domain.substring(0, domain.indexOf("/"));
                        if (sslBinder == null)
                            sslBinder = new CertificateManager(this, callbackName, domain);
                        // Deleting the stored certificate and dropping the cached queue makes the
                        // next selectRequestQueue for this host go through binding again.
                        sslBinder.deleteCerts(domain, true);
                        SchoolApp.getInstance().getRequestQueues().remove(domain);
                        // "retrying" tells every caller to return without calling onFailure.
                        errorMessage.put("retrying", true);
                        Logger.log("Common_WebApi", String.format("憑證綁定>>[%s]開始重新執行API流程。[%s]", callbackName, domain));
                        return errorMessage;
                    }
                }
                if (SchoolApp.getInstance().getTargetUrlBase().contains("attendance.county.example"))
                    errorMessage.put("message", "為配合範例市府資訊科資安政策之要求，自111年8月15日起差勤系統限於範例市TANet學術網路使用。\n" +
                            "若無法連線，請先確認您所使用的網路。(1)");
            } else if (error instanceof AuthFailureError) {
                errorMessage.put("message", context.getString(R.string.api_auth_fail));
            } else if (error instanceof ServerError) {
                errorMessage.put("message", context.getString(R.string.api_server_error));
            } else if (error instanceof NetworkError) {
                errorMessage.put("message", context.getString(R.string.api_network_error));
            } else if (error instanceof ParseError) {
                errorMessage.put("message", context.getString(R.string.api_parser_error));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Plain-http URLs share one queue stored under the key "http". Each https host gets its own
     * queue, built from a certificate-bound HurlStack and kept in the app-wide map. On first use
     * the request waits for onReady(), onBusy() or onError().
     */
    private void selectRequestQueue() {
        String trimmed = url.replace("https://", "");
        String domain = trimmed.substring(0, trimmed.indexOf("/"));
        if (trimmed.startsWith("http://")) {
            if (SchoolApp.getInstance().getRequestQueues().containsKey("http")) {
                requestQueue = SchoolApp.getInstance().getRequestQueues().get("http");
                dispatchRequest();
            } else {
                requestQueue = Volley.newRequestQueue(context);
                SchoolApp.getInstance().getRequestQueues().put("http", requestQueue);
                dispatchRequest();
            }
        } else {
            if (SchoolApp.getInstance().getRequestQueues().containsKey(domain)) {
                Logger.log("Common_WebApi", "有設定好的mRequestQueue");
                requestQueue = SchoolApp.getInstance().getRequestQueues().get(domain);
                dispatchRequest();
            } else {
                // Nothing is sent yet. CertificateManager answers through onReady, onBusy or
                // onError.
                sslBinder = new CertificateManager(this, callbackName, domain);
                sslBinder.checkCerts(1);
            }
        }
    }

    /**
     * Entry point for the envelope POST. If choosing the queue throws an SQLiteException, the
     * request falls back to the shared plain queue. Any other exception is only printed, and no
     * callback is made.
     */
    protected void requestPostJson(String name, String targetUrl, String action, JSONObject para, String token) {
        this.params = para;
        this.token = token;
        // token must not be null; an empty string means no Authorization header.
        hasToken = !token.isEmpty();
        url = targetUrl + action;
        callbackName = name;
        method = "volley_post_json";
        try {
            selectRequestQueue();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SQLiteException) {
                if (SchoolApp.getInstance().getRequestQueues().containsKey("http")) {
                    requestQueue = SchoolApp.getInstance().getRequestQueues().get("http");
                    dispatchRequest();
                } else {
                    requestQueue = Volley.newRequestQueue(context);
                    SchoolApp.getInstance().getRequestQueues().put("http", requestQueue);
                    dispatchRequest();
                }
            }
        }
    }

    /**
     * GET goes through the array path with params folded into the URL. Any other verb sends params
     * as a JSON body and expects an object.
     */
    protected void requestJsonWithType(String name, String targetUrl, String action, JSONObject para, String token, int Type) {
        this.params = para;
        this.token = token;
        hasToken = !token.isEmpty();
        url = targetUrl + action;
        callbackName = name;
        requestType = Type;
        if (Type == Request.Method.GET) {
            method = "volley_JSONArray";
        } else {
            method = "volley_JSONObject";
        }
        selectRequestQueue();
    }

    /**
     * Lets the caller name the dispatch tag directly. A tag that dispatchRequest does not handle
     * sends nothing.
     */
    protected void requestWithMethod(String name, String targetUrl, String action, JSONObject para,
                                     String token, int type, String method) {
        this.params = para;
        this.token = token;
        hasToken = !token.isEmpty();
        this.url = targetUrl + action;
        callbackName = name;
        requestType = type;
        this.method = method;
        selectRequestQueue();
    }

    /**
     * GET without authentication; it delegates with an empty token.
     */
    protected void requestGet(String name, String targetUrl, String action, JSONObject para) {
        requestGetWithParams(name, targetUrl, action, para, "");
    }

    /**
     * para is not stored in params. On a fresh instance params stays null, which fillErrorMessage
     * turns into {} for the timeout service.
     */
    protected void requestGetWithParams(String name, String targetUrl, String action, JSONObject para, String token) {
        this.token = token;
        hasToken = !token.isEmpty();
        // Each key of para is added with its value, percent-encoded. For example, targetUrl "h/",
        // action "a" and {"k1":1,"k2":"a b"} give "h/a?k1=1&k2=a%20b&"; an action that has its own
        // query is continued with "&".
        url = String.format("%s%s%s", targetUrl, action, action.contains("?") ? "&" : "?");
        Iterator<String> iterator = para.keys();
        while(iterator.hasNext()){
            String key = iterator.next();
            url = String.format("%s%s=%s&", url, key, Uri.encode(String.valueOf(para.opt(key))));
        }
        callbackName = name;
        method = "volley_get_string";
        selectRequestQueue();
    }

    /**
     * Still goes through selectRequestQueue, so an https host is certificate-checked first, even
     * though the OkHttp call does not use the Volley queue.
     */
    protected void requestOkhttpPost(String name, String targetUrl, String action,
                                     JSONObject para, String token, String resultType, boolean wrapParams) {
        this.params = para;
        this.token = token;
        hasToken = !token.isEmpty();
        url = targetUrl + action;
        callbackName = name;
        method = "OkhttpPostJson";
        this.resultType = resultType;
        this.wrapParams = wrapParams;
        selectRequestQueue();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, and
     * FLAG_ACTIVITY_CLEAR_TASK removes the existing task so the app restarts at MainActivity.
     */
    public void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Blocks the calling thread for 3 seconds, then asks CertificateManager again. Each further
     * busy answer repeats the wait.
     */
    @Override
    public void onBusy(String domain) {
        try {
            Logger.log("Common_WebApi", String.format("憑證綁定>>[%s]憑證處理中，等待3秒後重試。[%s]", callbackName, domain));
            Thread.sleep(3000);
            sslBinder.checkCerts(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the certificate failure text to resultCallback under callbackName; no request is
     * sent.
     */
    @Override
    public void onError(String domain, String msg) {
        Logger.log("Common_WebApi", String.format("憑證綁定>>[%s]憑證處理失敗。[%s]", callbackName, domain));
        JSONObject err_Msg = new JSONObject();
        try {
            err_Msg.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultCallback.onFailure(err_Msg, callbackName);
    }

    /**
     * Builds a queue on the certificate-bound stack and caches it under the host so later requests
     * to it skip binding, then sends the waiting request.
     */
    @Override
    public void onReady(String domain, HurlStack stack) {
        Logger.log("Common_WebApi", String.format("憑證綁定>>[%s]憑證處理完成。[%s]", callbackName, domain));
        requestQueue = Volley.newRequestQueue(context, stack);
        SchoolApp.getInstance().getRequestQueues().put(domain, requestQueue);
        dispatchRequest();
    }

    /**
     * Stores the form map in headers and leaves token and hasToken unchanged. sendPostString adds
     * no Authorization header in any case.
     */
    protected void requestPostString(String name, String url, String action, Map<String, String> para) {
        this.headers = para;
        this.url = url + action;
        this.callbackName = name;
        method = "volley_post_string";
        selectRequestQueue();
    }

    /**
     * Envelope POST without a token.
     */
    protected void requestPostJsonDefault(String name, String targetUrl, String action, JSONObject para) {
        requestPostJson(name, targetUrl, action, para, "");
    }
}
