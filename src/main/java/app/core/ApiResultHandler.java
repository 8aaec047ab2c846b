/*
 * Needs a context that can show a dialog; each handleError call builds and shows a new dialog with
 * one confirm button.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Shows a failed API call to the user: an error dialog with the server's message, without its
 * leading code ("E01:timeout" shows "timeout").
 */
public class ApiResultHandler {
    private final Context context;

    public ApiResultHandler(Context context) {
        this.context = context;
    }

    public void handleError(JSONObject error) {
        String message = error.has("message") ? error.optString("message") : context.getString(R.string.unkoown_error);
        // Only the text up to the first colon is dropped, so "E01:a:b" shows "a:b". Without a
        // colon indexOf gives -1 and substring(0) keeps the whole message.
        message = message.substring(message.indexOf(":") + 1);
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }
}
