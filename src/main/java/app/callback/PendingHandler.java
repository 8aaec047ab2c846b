package app.callback;

import org.json.JSONException;

/**
 * A job waiting for a token request that was sent without a callback name.
 */
public interface PendingHandler {

    void onResult() throws JSONException;

    void onError(String message);
}
