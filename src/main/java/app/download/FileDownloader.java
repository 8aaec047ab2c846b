/*
 * Downloads files over HTTP on background threads, saves them to device storage and reports the
 * saved location through a DownloadCallback implemented by the calling Activity or Context.
 * startDownload checks storage permission and starts a thread running runDownload, which picks a
 * save method by Android version. downloadAsync does the same for the Downloads location or an app
 * folder on external storage. downloadAnnexByToken first asks a remote service for a file id, then
 * downloads it through downloadOpenFile. Each save method resolves a file name, opens the URL
 * stream, hands it to FileUtil and closes the stream itself.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.core.Logger;
import app.core.SchoolApp;

import app.util.RemoteAccessTokenCache;

import app.callback.UploadBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import crypto.CipherHelper;

public class FileDownloader {
    static String TAG = "HTTPDownload";
    /**
     * Shared by startDownload and runDownload: it is set on the calling thread before the worker
     * starts and read on the worker, and a later openFile download replaces it.
     */
    private static DownloadCallback callback;

    public static void downloadFile(Activity activity, String downloadUrl, String fileName) {
        startDownload(activity, downloadUrl, fileName, true);
    }

    /**
     * With openFile true the activity must implement DownloadCallback and is told the saved
     * location; with false a toast is shown instead.
     */
    public static void startDownload(Activity activity, String downloadUrl, String fileName, boolean openFile) {
        String permission;
        // From Android 10 only read access is checked; earlier versions need write access to
        // external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
            permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        boolean isTiramisu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

        // On Android 13 and later the check is skipped and the download always proceeds; otherwise
        // a missing permission only triggers the request with code 100, and nothing is downloaded
        // in this call.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED && !isTiramisu) { // Android 13之前才需要
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 100);
        } else {
            try {
                Logger.debug(TAG, "download url  = " + downloadUrl);
                if (openFile) {
                    // Throws ClassCastException, caught below, when the activity does not
                    // implement DownloadCallback; in that case no thread is started.
                    callback = (DownloadCallback) activity;
                }

                Runnable runnable = () -> {
                    runDownload(openFile, activity, downloadUrl, fileName);
                };

                // Network I/O must stay off the main thread, so the work runs on a plain new
                // thread.
                new Thread(runnable).start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void runDownload(boolean openFile, Activity activity, String downloadUrl, String fileName) {
        try {
            FileDownloader downloader = new FileDownloader();
            // From Android 10, openFile downloads go to a media URI and others through
            // saveStreamUri; older versions write a File in both cases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                if (openFile) {
                    Uri uri = downloader.saveStreamToMediaUri(activity, downloadUrl, fileName);
                    // Runs on the worker thread, so the callback must switch to the UI thread
                    // itself if it touches views.
                    callback.onDownloaded(null, uri.toString());
                } else {
                    downloader.saveStreamUri(activity, downloadUrl, fileName);
                }
            } else {
                File resultFile = downloader.saveStreamToFile(activity, downloadUrl, fileName);
                if (openFile) {
                    callback.onDownloaded(null, resultFile.getAbsolutePath());
                }
            }

            if (!openFile) {
                // The toast is posted to the UI thread because this code runs on the worker
                // thread.
                activity.runOnUiThread(() -> {
                    showDownloadComplete(activity);
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * json is handed back unchanged to onDownloaded so the caller can match the result to its
     * request; ctx must implement DownloadCallback.
     */
    public static void downloadAsync(Context ctx, String downloadUrl, String target, String fileName, JSONObject json) {
        try {
            Logger.debug(TAG, "download url  = " + downloadUrl);

            // The cast happens before any thread starts, so a ctx that is not a DownloadCallback
            // ends in the catch below with no download.
            DownloadCallback callback = (DownloadCallback) ctx;

            final Context context = ctx;
            Logger.debug(TAG, "global.getAppID() = " + context.getPackageName());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                            // From Android 10 the file is saved through FileUtil.saveToDownloads,
                            // and the reported path is that File's absolute path.
                            File resultFile = new FileDownloader().saveStreamToDownloads(context, downloadUrl, fileName);
                            callback.onDownloaded(json, resultFile.getAbsolutePath());
                        } else {
                            String appTag = context.getPackageName();

                            // mediaPath, the package name joined directly to target, is what
                            // saveFile receives; file, built from external storage, package and
                            // target, is what the callback gets.
                            String mediaPath = appTag + target;
                            String path = Environment.getExternalStorageDirectory().toString() + "/" + context.getPackageName();

                            File destinationFolder = new File(path, target);
                            if (!destinationFolder.exists()) {
                                Logger.debug(TAG, "Directory not exist!");
                                destinationFolder.mkdirs();
                            }

                            if (!destinationFolder.exists()) {
                                Logger.debug(TAG, "Directory not exist!");
                                destinationFolder.mkdirs();
                            }
                            Logger.debug(TAG, "url = " + downloadUrl + " , target = " + target + " , filename = " + fileName);

                            String file = destinationFolder + "/" + fileName;
                            int result = new FileDownloader().saveFile(downloadUrl, mediaPath, fileName);
                            Logger.debug(TAG, "path = " + mediaPath);
                            Logger.debug(TAG, "file = " + file);
                            Logger.debug(TAG, "result = " + result);

                            // Called whatever saveFile returned; result is only logged.
                            callback.onDownloaded(json, file);
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            };

            new Thread(runnable).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadAnnexByToken(Activity activity, String domain, String filepath) {
        String targetUrlBase = "";
        // A blank domain means the app's own base URL is used, and domain is then left out of the
        // request parameters.
        if (StringUtil.isBlank(domain)) {
            targetUrlBase = SchoolApp.getInstance().getTargetUrlBase();
        } else {
            targetUrlBase = domain;
        }

        String accessToken = RemoteAccessTokenCache.getToken(targetUrlBase);

        // With no cached token for this base, the app auth code is used.
        if (accessToken == null) {
            accessToken = SchoolApp.getInstance().getAuthCode();
        }

        if (!targetUrlBase.startsWith("http")) {
            targetUrlBase = "https://" + targetUrlBase + "/";
        }

        JSONObject json = new JSONObject();
        try {
            JSONObject paramJson = new JSONObject();
            if (!StringUtil.isBlank(domain)) {
                paramJson.put("domain", domain);
            }
            paramJson.put("filepath", filepath);

            Logger.debug("fileDownloadByToken", paramJson.toString());

            // The parameters travel encrypted as a single "param" field; if building them fails,
            // the error is only logged and json may be sent without it.
            String param = CipherHelper.getInstance().encrypt(paramJson.toString());
            json.put("param", param);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The local name is taken from the app's base URL plus filepath, even when another domain
        // was given.
        String fileName = FileUtil.getFileName(activity, Uri.parse(SchoolApp.getInstance().getTargetUrlBase().concat(filepath)));

        // With a retry count of 0 there is a single attempt, and only the array callback leads on
        // to a download.
        new UploadBuilder()
            .setRetryCount(0)
            .setMode(1)
            .setUrlBase(targetUrlBase)
            .setAccessToken(accessToken)
            .setApiGroup("web-app_program/service/oauth_data/app_annex/select")
            .setApiName("getAlleAnnex")
            .setPara(json)
            .setArrayCallback((array, p1) -> {
                onAnnexFetched(activity, fileName, array, p1);
            })
            .setObjectCallback(p2 -> {
                onAnnexFailed(p2);
            })
            .execute();
    }

    private static void onAnnexFetched(Activity activity, String fileName, JSONArray jsonArray, JSONObject response) {

        try {
            // The file id is read from the response's uuid field; a missing key throws
            // JSONException and a blank value skips the download, and in both cases only the log
            // records it.
            String uuid = response.getString("uuid");
            if (!StringUtil.isBlank(uuid)) {
                downloadOpenFile(activity, uuid, fileName);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void onAnnexFailed(JSONObject response) {

    }

    public static void downloadOpenFile(Activity activity, String fileId, String fileName) {
        // The base URL is expected to end with a slash, since the path is appended directly.
        String url = SchoolApp.getInstance().getTargetUrlBase() + "web-root/open/file/d/" + fileId;
        // Always opens the file, so activity must implement DownloadCallback.
        startDownload(activity, url, fileName, true);
    }

    private static void showDownloadComplete(Activity activity) {
        Toast.makeText(activity.getApplication(), "下載完成", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns null when any step fails; the exception is only logged.
     */
    public Uri saveStreamUri(Context context, String url, String fileName) {
        String newfilename;
        Uri uri = null;
        InputStream inputStream = null;
        try {
            //使用者未設定檔名，以遠端一致檔名為主
            if ("nonefileName".equals(fileName)) {
                // The header lookup may itself return the sentinel, which is then used as the
                // name.
                newfilename = resolveFileName(url);
            } else {
                newfilename = fileName;
            }
            inputStream = openUrlStream(url);
            uri = FileUtil.saveToUri(context, newfilename, inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Returns 0 when FileUtil produced a file and -1 otherwise, including when the file could not
     * be prepared or any exception was thrown.
     */
    public int saveFile(String url, String path, String fileName) {
        String newfilename;
        File resultFile = null;
        InputStream inputStream = null;
        int resultCode = -1; // -1: fail, 0: success
        try {
            //使用者未設定檔名，以遠端一致檔名為主
            if ("nonefileName".equals(fileName)) {
                newfilename = resolveFileName(url);
            } else {
                newfilename = fileName;
            }
            inputStream = openUrlStream(url);
            // path is joined to the name with no separator, so it must end with one; a missing
            // file is prepared first.
            if (FileUtil.isMissing(path + newfilename)) { // file not exist
                Logger.debug(TAG, "file not exist");
                if (!FileUtil.prepareFile(path + newfilename)) {
                    // The finally block below still closes the stream on this early return.
                    return -1;
                }
            }
            resultFile = FileUtil.saveToPath(path, newfilename, inputStream);
            if (resultFile != null) {
                resultCode = 0;
            } else {
                Logger.debug(TAG, "resultFile == null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultCode;
    }

    /**
     * Follows the same steps as saveStreamUri but hands the stream to FileUtil.saveToFile and
     * returns the File, or null on failure.
     */
    public File saveStreamToFile(Context context, String url, String fileName) {
        String newfilename;
        File resultFile = null;
        InputStream inputStream = null;
        try {
            //使用者未設定檔名，以遠端一致檔名為主
            if ("nonefileName".equals(fileName)) {
                newfilename = resolveFileName(url);
            } else {
                newfilename = fileName;
            }
            inputStream = openUrlStream(url);
            resultFile = FileUtil.saveToFile(context, newfilename, inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultFile;
    }

    /**
     * Used by runDownload for files to open on Android 10 and later; returns null on failure.
     */
    public Uri saveStreamToMediaUri(Context context, String url, String fileName) {
        String newfilename;
        Uri resultUri = null;
        InputStream inputStream = null;
        try {
            //使用者未設定檔名，以遠端一致檔名為主
            if ("nonefileName".equals(fileName)) {
                newfilename = resolveFileName(url);
            } else {
                newfilename = fileName;
            }
            inputStream = openUrlStream(url);
            resultUri = FileUtil.saveToMediaUri(context, newfilename, inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultUri;
    }

    /**
     * Used by downloadAsync on Android 10 and later; returns null on failure.
     */
    public File saveStreamToDownloads(Context context, String url, String fileName) {
        String newfilename;
        File resultFile = null;
        InputStream inputStream = null;
        try {
            //使用者未設定檔名，以遠端一致檔名為主
            if ("nonefileName".equals(fileName)) {
                newfilename = resolveFileName(url);
            } else {
                newfilename = fileName;
            }
            inputStream = openUrlStream(url);

            resultFile = FileUtil.saveToDownloads(context, newfilename, inputStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return resultFile;
    }

    /**
     * Opens a separate connection only to read headers; a missing Content-Disposition header falls
     * back to the sentinel.
     */
    public String resolveFileName(String url) throws IOException {
        String newfilename;
        URL remoteUrl = new URL(url);
        HttpURLConnection httpConnection = (HttpURLConnection) remoteUrl.openConnection();
        String fieldValue = httpConnection.getHeaderField("Content-Disposition");
        // Both "filename=" and the spaced form "filename = " are recognised.
        String[] parts = fieldValue == null ? new String[0] : fieldValue.split("filename\\s*=\\s*", 2);
        boolean isMediaExist = parts.length > 1;
        if (isMediaExist) {
            newfilename = parts[1];
            // Only the text after the last forward or back slash is kept, so a/b/report.pdf
            // becomes report.pdf; with no slash, separator is -1 and the whole string stays.
            int separator = Math.max(newfilename.lastIndexOf('/'), newfilename.lastIndexOf('\\'));
            newfilename = newfilename.substring(separator + 1);
            // Names that would be empty or point to the current or parent directory fall back to
            // the sentinel.
            if (newfilename.isEmpty() || ".".equals(newfilename) || "..".equals(newfilename)) {
                newfilename = "nonefileName";
            }
        } else {
            newfilename = "nonefileName";
        }
        return newfilename;
    }

    /**
     * Opening the stream performs the request, and HTTP error statuses make getInputStream throw
     * IOException, which the save methods catch; the caller owns the returned stream and must
     * close it.
     */
    public InputStream openUrlStream(String url) throws IOException {
        InputStream inputStream = null;
        URL remoteUrl = new URL(url);
        HttpURLConnection httpConnection = (HttpURLConnection) remoteUrl.openConnection();
        inputStream = httpConnection.getInputStream();
        return inputStream;
    }
}
