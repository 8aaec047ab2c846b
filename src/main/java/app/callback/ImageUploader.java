/*
 * Uploads either a bitmap or an existing file to host plus path as a multipart POST, reports byte
 * progress, and passes the parsed reply to the listener activity on its UI thread. uploadBitmap or
 * uploadFile stores every argument in fields, builds a JSON envelope and calls sendRequest, which
 * blocks the calling thread; deliverReply then chooses between success and failure. When a failure
 * message reports an expired token, reAuthenticate asks AuthApi for new tokens with this object as
 * callback. onSuccess then stores the tokens and replays the upload from the saved fields on a new
 * thread, while onFail shows a dialog that logs out and returns to MainActivity.
 */
package app.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.core.Logger;
import app.core.SchoolApp;
import app.download.FileUtil;
import app.net.AuthApi;
import app.util.DateUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 上傳影像或檔案，並回報上傳進度
 */
public class ImageUploader implements ApiCallback {

    /**
     * The listener itself, cast to Activity in the constructor; it supplies strings, runs
     * callbacks on its UI thread and hosts the expiry dialog.
     */
    final Activity activity;
    private final ApiCallback listener;
    /**
     * May be null; the wrapper created in sendRequest checks it on every progress report.
     */
    ProgressListener progressListener;
    /**
     * Request arguments are kept in fields so onSuccess can replay the same upload after
     * re-authentication, and a new upload on the same instance overwrites them. The URL is host
     * and path joined with no separator added.
     */
    String host, path, apiName, requestId;
    JSONObject params;
    String accessToken;
    Bitmap bitmap;
    /**
     * Selects how sendRequest obtains the file to send, and which upload method the replay in
     * onSuccess calls.
     */
    boolean fromBitmap;
    /**
     * Rewritten by sendRequest with the path actually uploaded: the saved PNG for a bitmap, or
     * what prepareImage returns for a file.
     */
    String filePath;


    /**
     * Throws ClassCastException unless the listener is an Activity.
     */
    public ImageUploader(ApiCallback listener) {
        this.listener = listener;
        this.activity = (Activity) listener;
    }

    // 換手
    private void reAuthenticate() {
        AuthApi authApi = new AuthApi(this); // 建立 AuthApi 實例
        authApi.reAuthByPreauthToken(); // 呼叫 reAuthByPreauthToken
    }

    /**
     * Sends the envelope string and the file as one multipart form, and returns the raw reply body
     * or, on any error, a JSON string built from the exception message.
     */
    private String sendRequest(String params) {
        String url = host + path;
        // A fresh client is built for every upload, with 300-second connect, read and write
        // timeouts.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        // The "json" part carries the serialized envelope built by the caller.
        builder.addFormDataPart("json", params);
        // A bitmap is written to a PNG named with the current time, so each retry saves a new
        // file; otherwise prepareImage is given the stored path and apiName. Either result becomes
        // the file part.
        if (fromBitmap) {
            filePath = ImageCapture.saveBitmap(activity, bitmap, "照片_" + DateUtil.getNowString(17) + ".png");
        } else {
            filePath = ImageCapture.prepareImage(activity, filePath, apiName);
        }
        File file = new File(filePath);
        // 上傳檔名跟真實檔名一樣
        builder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse(FileUtil.getMimeType(file))));
        MultipartBody body = builder.build();
        // The anonymous listener reads the progressListener field each time a report arrives, so a
        // null field just drops the report.
        RequestBody progressBody = new ProgressRequestBody(body, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (progressListener != null)
                    progressListener.onProgress(progress);
            }
        });

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(progressBody)
                .build();
        try {
            // execute blocks until the reply arrives or a timeout fires; the body is returned
            // whatever the HTTP status.
            Response response = client.newCall(request).execute();
            String resString = response.body().string();
            return resString;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a timeout, becomes a JSON object holding only "message"; with
            // no "status" key, deliverReply treats it as a failed reply.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("message", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return String.valueOf(jsonObject);
        }
    }

    /**
     * getString throws JSONException when either token key is absent. The returned value is read
     * back from the session user, not from the response, and becomes the token for the retry.
     */
    private String storeTokens(JSONObject response) throws JSONException {
        SessionManager sm = SessionManager.getInstance(activity);
        sm.saveTokens(response.getString("access_token"), response.getString("preauth_token"));
        String authCode = SessionManager.getInstance(activity).getUser().getAccessToken();
        return authCode;
    }

    /**
     * Like uploadFile, this calls the listener through runOnUiThread.
     */
    protected void uploadBitmap(String apiName, String host, String path, JSONObject params, String accessToken, Bitmap bitmap, ProgressListener progressListener, String requestId) {
        try {
            this.apiName = apiName;
            this.host = host;
            this.path = path;
            this.params = params;
            this.accessToken = accessToken;
            this.requestId = requestId;
            // Cleared because sendRequest fills it with the path of the saved PNG.
            this.filePath = null;
            this.progressListener = progressListener;
            this.fromBitmap = true;
            this.bitmap = bitmap;

            // The envelope sent as the "json" part: fixed type, version, format and name values,
            // the caller's params under "para", and an empty "reserved" object.
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("type", "request");
                sendObj.put("version", "1.0");
                sendObj.put("format", "file");
                sendObj.put("name", "JAVA-Android");
                sendObj.put("para", params);
                sendObj.put("reserved", new JSONObject());
                Logger.debug("CommonUpload", "params = " + sendObj.toString(4));

                String response = sendRequest(sendObj.toString());
                Logger.debug("CommonUpload", "上傳完畢 : " + response);

                // A reply that is not JSON throws here and is only printed, so the listener gets
                // no call.
                deliverReply(new JSONObject(response));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fromBitmap is cleared here, so a retry takes the file path even after an earlier bitmap
     * upload on this instance.
     */
    protected void uploadFile(String apiName, String host, String path, JSONObject params, String accessToken, String filePath, ProgressListener progressListener, String requestId) {
        try {
            this.apiName = apiName;
            this.host = host;
            this.path = path;
            this.params = params;
            this.accessToken = accessToken;
            this.requestId = requestId;
            // sendRequest replaces this with the prepared path, and a retry passes that path
            // through prepareImage again.
            this.filePath = filePath;
            this.progressListener = progressListener;
            this.fromBitmap = false;

            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("type", "request");
                sendObj.put("version", "1.0");
                sendObj.put("format", "file");
                sendObj.put("name", "JAVA-Android");
                sendObj.put("para", params);
                sendObj.put("reserved", new JSONObject());
                Logger.debug("CommonUpload", "params = " + sendObj.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
                // If the envelope cannot be built, nothing is sent and the listener gets no call.
                return;
            }

            try {
                String response = sendRequest(sendObj.toString());
                Logger.debug("CommonUpload", "上傳完畢 : " + response);

                deliverReply(new JSONObject(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands an upload reply to the listener on the UI thread: the "save" or "parse" object on
     * success, the reply itself on failure; an expired token starts re-authentication instead.
     */
    private void deliverReply(JSONObject reply) throws JSONException {
        // Holds the single "save" or "parse" object that is handed to onSuccess.
        JSONArray uploadFilesArray = new JSONArray();
        // optString yields an empty string when status is missing, so only the exact value
        // "success" takes this branch.
        if (reply.optString("status").equals("success")) {
            JSONObject result = reply.getJSONObject("result");
            if (result != null) {
                // When both keys exist, "save" wins; with neither, no callback runs at all.
                if (result.has("save")) {
                    JSONObject saveObj = result.getJSONObject("save");
                    if (saveObj != null) {
                        uploadFilesArray.put(saveObj);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Both success paths pass an empty object as the third
                                    // argument and carry the data in the array.
                                    listener.onSuccess(ImageUploader.this.apiName, ImageUploader.this.requestId, new JSONObject(), uploadFilesArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else if (result.has("parse")) {
                    JSONObject parseObj = result.getJSONObject("parse");
                    if (parseObj != null) {
                        uploadFilesArray.put(parseObj);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    listener.onSuccess(ImageUploader.this.apiName, ImageUploader.this.requestId, new JSONObject(), uploadFilesArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } else {
                JSONObject errorJson = new JSONObject();
                errorJson.put("message", activity.getString(R.string.api_no_response));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(ImageUploader.this.apiName, ImageUploader.this.requestId, errorJson);
                    }
                });
            }

        } else {
            // api 失敗
            if (reply.optString("message").contains(activity.getString(R.string.scss_api_auth_expired_exception))) {
                reAuthenticate();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(ImageUploader.this.apiName, ImageUploader.this.requestId, reply);
                    }
                });
            }
        }
    }

    @Override
    public void onFail(String apiName, String deviceId, JSONObject errorResp) {
        Logger.debug("CommonUpload", "success = " + apiName + " \n" + "para = " + errorResp);
        String hint = "";
        switch (apiName) {
            case "reAuth":
                try {
                    if (SessionManager.getInstance(activity).getUser().getRole().equals("par")) {
                        hint = activity.getString(R.string.auth_expired_par);
                    } else {
                        hint = activity.getString(R.string.auth_expired);
                    }

                    new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setMessage(hint)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SessionManager.getInstance(activity).logout();
                                    goToMainActivity();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a fresh task and
     * finishes the activities of the current one.
     */
    public void goToMainActivity() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void onSuccess(String apiName, String deviceId, JSONObject errorResp, JSONArray dataArray) {
        Logger.debug("CommonUpload", "success = " + apiName);
        switch (apiName) {
            case "reAuth":
                Logger.debug("CommonUpload", "ApiName = " + apiName + " \n" + "para = " + dataArray);
                try {
                    // Shows the expiry dialog and stops when no access token arrives; storeTokens
                    // throws if the keys are absent.
                    if (errorResp.isNull("access_token")) {
                        String hint = "";
                        if (SessionManager.getInstance(activity).getUser().getRole().equals("par")) {
                            hint = activity.getString(R.string.auth_expired_par);
                        } else {
                            hint = activity.getString(R.string.auth_expired);
                        }

                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setMessage(hint)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SessionManager.getInstance(activity).logout();
                                        goToMainActivity();
                                    }
                                })
                                .show();
                        return;
                    }
                    // The tokens are written to the app singleton here and to the session through
                    // storeTokens.
                    SchoolApp.getInstance().setAuthCode(errorResp.optString("access_token"));
                    SchoolApp.getInstance().setPreauthToken(errorResp.optString("preauth_token"));
                    accessToken = storeTokens(errorResp);

                    // The replay runs on a new thread because sendRequest blocks on the network.
                    // It reuses the fields of the failed attempt, and if the server again reports
                    // an expired token, the same cycle runs again.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (fromBitmap) {
                                uploadBitmap(ImageUploader.this.apiName, host, path, params, accessToken, bitmap, progressListener, requestId);
                            } else {
                                uploadFile(ImageUploader.this.apiName, host, path, params, accessToken, filePath, progressListener, requestId);
                            }
                        }
                    }).start();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * Receives the upload percentage computed in CountingSink.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Wraps a request body so that writing it reports progress; the content type and length come
     * from the wrapped body.
     */
    class ProgressRequestBody extends RequestBody {
        protected RequestBody body;
        protected ProgressListener listener;
        protected CountingSink countingSink;

        public ProgressRequestBody(RequestBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            // Returns -1, meaning unknown, when the wrapped body cannot report its length.
            long size = -1;
            try {
                size = body.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return size;
        }

        protected final class CountingSink extends ForwardingSink {
            /**
             * Counts the bytes passed to the real sink during this writeTo.
             */
            private long bytesWritten = 0;

            public CountingSink(Sink delegate) {
                super(delegate);
            }

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // Gives the percentage of the whole body sent so far: after 50,000 of 200,000
                // bytes this is 50000 * 100 / 200000 = 25. Multiplying before dividing keeps small
                // steps from rounding down to zero.
                listener.onProgress((int) (bytesWritten * 100L / contentLength()));
            }
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            BufferedSink bufferedSink;
            // A new CountingSink is made on each writeTo, so the count starts at zero again if the
            // body is written a second time.
            countingSink = new CountingSink(sink);
            bufferedSink = Okio.buffer(countingSink);
            body.writeTo(bufferedSink);
            // Flushing pushes the last buffered bytes through the counting sink before writeTo
            // returns; without it the tail would be neither sent nor counted.
            bufferedSink.flush();
        }
    }
}
