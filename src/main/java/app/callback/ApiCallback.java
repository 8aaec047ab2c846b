/*
 * Defines the callback that receives an API request's outcome: a failure result object, or the
 * request para with a result array.
 */
package app.callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ApiCallback {

    void onFail(String callbackName, String apiGroup, JSONObject result);

    void onSuccess(String callbackName, String apiGroup, JSONObject para, JSONArray result) throws JSONException;

}
