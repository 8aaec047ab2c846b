/*
 * Callback receiving a finished download's caller JSON (or null) and saved location.
 */
package app.download;

import org.json.JSONObject;

public interface DownloadCallback {
    void onDownloaded(JSONObject data, String path);
}
