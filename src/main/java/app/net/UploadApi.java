/*
 * Wraps ImageUploader.uploadFile in a new thread, so upload returns immediately. The apiName,
 * host, path, params, token and file path are passed through unchanged.
 */
package app.net;

import android.content.Context;

import org.json.JSONObject;

import app.callback.ApiCallback;
import app.callback.ImageUploader;

/**
 * Uploads one file to the school server as ImageUploader does, on a thread of its own, so it can be
 * started from the UI thread. The reply reaches the Context, which must be an Activity that
 * implements ApiCallback: onSuccess(apiName, "", {}, [saved file]) or onFail.
 */
public class UploadApi extends ImageUploader {

    public UploadApi(Context context) {
        // The cast runs at construction. A Context that does not implement ApiCallback throws
        // ClassCastException here, before any upload starts.
        super((ApiCallback) context);
    }

    /**
     * @param apiName     the name the reply is reported under
     * @param host        the server, e.g. the target URL base
     * @param path        the upload service, e.g. "oauth_upload/service/web-absent/file/save"
     * @param params      the upload's settings (folder_name, scope ...)
     * @param accessToken the bearer token
     * @param filePath    the file to send
     */
    public void upload(final String apiName, final String host, final String path, final JSONObject params,
                       final String accessToken, final String filePath) {
        // Each call starts its own thread; nothing limits or orders several uploads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(apiName, host, path, params, accessToken, filePath, null, "");
            }
        }).start();
    }
}
