/*
 * Declares callbacks for an upload's failure with its source and success with results.
 */
package app.callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface UploadResultHandler {
    void onFailure(JSONObject item, String failFrom);

    void onSuccess(JSONArray item, String from, JSONObject result) throws JSONException;
}
