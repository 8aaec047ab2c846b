/*
 * Two hooks for access-token problems, each tagged with the callback name.
 */
package app.callback;

import org.json.JSONObject;

public interface AuthCallback {
    void onAuthExpired(JSONObject result, String callbackName);
    void onReAuth(JSONObject result, String callbackName);
}
