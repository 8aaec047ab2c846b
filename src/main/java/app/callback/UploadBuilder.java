/*
 * Collects the settings for one AuthApi request through chained setters, then execute sends it
 * with this builder as the callback. onFail logs the failure and hands the result object to
 * objectCallback. onSuccess logs, then hands the result array, with the para it received as
 * dataChanged, to arrayCallback. When a callback is unset, that outcome is only logged.
 */
package app.callback;

import app.core.Logger;
import app.core.SchoolApp;
import app.net.AuthApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadBuilder implements ApiCallback {

    /**
     * Keeps the part after the last dot, so "app.callback.UploadBuilder" gives "UploadBuilder";
     * getClass() yields a subclass's name when the builder is subclassed.
     */
    private final String logTag = this.getClass().getName().substring(
            this.getClass().getName().lastIndexOf(".") + 1);
    private String accessToken;
    private JSONObject para;
    private String apiName;
    private String apiGroup;
    private String urlBase;
    /**
     * Passed unchanged to postRequestWithCount.
     */
    private int mode;
    private int retryCount;

    private UploadBuilder.ObjectCallback objectCallback;
    private ArrayCallback arrayCallback;

    public interface ObjectCallback {
        void onResult(JSONObject result);
    }

    public interface ArrayCallback {
        void onResult(JSONArray result, JSONObject dataChanged) throws JSONException;
    }

    /**
     * Defaults: mode 1, empty strings for the names, and an empty para object. AuthApi takes the
     * urlBase field as the base URL (the target URL base unless set) and accessToken as the
     * bearer token, so callers set the token with setAccessToken.
     */
    public UploadBuilder() {
        retryCount = 0;
        mode = 1;
        urlBase = SchoolApp.getInstance().getTargetUrlBase();
        apiGroup = "";
        apiName = "";
        para = new JSONObject();
        accessToken = "";
    }

    /**
     * Builds a fresh AuthApi on each call, so the same settings can be sent again; any exception
     * while starting the request is only printed.
     */
    public void execute() {

        try {
            AuthApi api = new AuthApi(this);
            api.postRequestWithCount(apiName, urlBase, apiGroup, para, accessToken, mode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public UploadBuilder setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public UploadBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public UploadBuilder setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }

    @Override
    public void onFail(String callbackName, String apiGroup, JSONObject result) {
        // A JSONException while pretty-printing is caught, so objectCallback still receives the
        // result.
        try {
            Logger.log(logTag, String.format("fail apiname = %s, result = %s", callbackName, result.toString(4)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (objectCallback != null)
            objectCallback.onResult(result);
    }

    @Override
    public void onSuccess(String callbackName, String apiGroup, JSONObject para, JSONArray result) throws JSONException {
        // Unlike onFail, a JSONException from logging or from the array callback propagates to the
        // caller.
        Logger.log(logTag, String.format("success apiname = %s, extra = %s, result = %s", callbackName, para.toString(4), result.toString(4)));
        if (arrayCallback != null)
            arrayCallback.onResult(result, para);
    }

    public UploadBuilder setPara(JSONObject para) {
        this.para = para;
        return this;
    }

    public UploadBuilder setUrlBase(String urlBase) {
        this.urlBase = urlBase;
        return this;
    }

    public UploadBuilder setObjectCallback(UploadBuilder.ObjectCallback objectCallback) {
        this.objectCallback = objectCallback;
        return this;
    }

    public UploadBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public UploadBuilder setArrayCallback(UploadBuilder.ArrayCallback arrayCallback) {
        this.arrayCallback = arrayCallback;
        return this;
    }

    public UploadBuilder setApiGroup(String apiGroup) {
        this.apiGroup = apiGroup;
        return this;
    }
}
