/*
 * Adds nothing to UploadApi; its constructor only passes the Context on, so the same cast to
 * ApiCallback applies.
 */
package app.net;

import android.content.Context;

/**
 * The award form's name for UploadApi: the same upload of one file on a thread of its own, whose
 * reply reaches the Context (an Activity implementing ApiCallback).
 */
public class UploadTask extends UploadApi {

    public UploadTask(Context context) {
        super(context);
    }
}
