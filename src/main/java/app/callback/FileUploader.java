/*
 * Uploads one file, either an existing path or an in-memory bitmap saved to disk first, to host +
 * path as a multipart POST carrying a JSON envelope and a bearer token. The parsed response goes
 * to an UploadResultHandler that is also the owning Activity. uploadFile and uploadWithBitmap copy
 * their arguments into shared fields before calling postFile, which reads them from there. The
 * same fields let authCallback resend the last upload on a new thread once fresh tokens arrive. An
 * auth-expired failure starts reLogin instead of calling the handler, while ProgressRequestBody
 * turns the bytes written into percentages.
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
import app.util.DateUtil;

import app.session.SessionManager;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class FileUploader {
    /**
     * The same object as resultHandler, cast in the constructor; it supplies strings, dialogs,
     * UI-thread posting and activity starts.
     */
    final Activity activity;
    private final UploadResultHandler resultHandler;
    /**
     * True when the last upload came from a bitmap; postFile and the onReAuth replay use it to
     * choose between the bitmap and filePath.
     */
    boolean fromBitmap;
    /**
     * These fields hold the last upload request so postFile can read it and onReAuth can resend
     * it; each upload call overwrites all of them.
     */
    String callbackName;
    String host;
    String path;
    JSONObject para;
    String accessToken;
    ProgressListener progressListener;
    Bitmap bitmap;
    /**
     * Set by the caller for file uploads, then overwritten by postFile with the resolved or newly
     * saved file path.
     */
    String filePath;

    /**
     * Handles token outcomes for this uploader; each path that gives up shows a non-cancelable
     * dialog whose confirm clears the session and restarts MainActivity.
     */
    AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onAuthExpired(JSONObject result, String callbackName) {
            Logger.log("updateAccessPurview","callbackName = "+callbackName);
            try {
                String message;
                // Login type "par" selects the auth_expired_par text; any other login type gets
                // auth_expired.
                if(SessionManager.getInstance(activity).getSession().getLoginType().equals("par"))
                    message = activity.getString(R.string.auth_expired_par);
                else
                    message = activity.getString(R.string.auth_expired);

                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SessionManager.getInstance(activity).clear();
                                openMainActivity();
                            }
                        })
                        .show();
            }catch (Exception e){
                // Any exception while building or showing the dialog is only printed, so the user
                // sees nothing in that case.
                e.printStackTrace();
            }
        }

        @Override
        public void onReAuth(JSONObject result, String callbackName) {
            Logger.log("Common_upload", "callbackName = " + callbackName + " \npara = " + result);
            try {
                // Only a result tagged "reAuth" is acted on; any other callback name is logged and
                // ignored.
                if ("reAuth".equals(callbackName)) {
                    if (result.isNull("access_token")) {
                        String message;
                        if(SessionManager.getInstance(activity).getSession().getLoginType().equals("par"))
                            message = activity.getString(R.string.auth_expired_par);
                        else
                            message = activity.getString(R.string.auth_expired);

                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SessionManager.getInstance(activity).clear();
                                        openMainActivity();
                                    }
                                })
                                .show();
                    }
                    // The new tokens go both to SchoolApp and, through storeAuthTokens, to the
                    // session; the retry uses the access token read back from the session.
                    SchoolApp.getInstance().setAuthCode(result.optString("access_token"));
                    SchoolApp.getInstance().setLang(result.optString("preauth_token"));
                    accessToken = saveAuthTokens(FileUploader.this, result);
                    // The replay runs on a new thread because postFile blocks on a synchronous
                    // network call; filePath now holds the path postFile last resolved, and the
                    // replayed upload overwrites every request field again.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (fromBitmap)
                                uploadWithBitmap(FileUploader.this.callbackName, host, path, para, accessToken, bitmap, progressListener);
                            else
                                uploadFile(FileUploader.this.callbackName, host, path, para, accessToken, filePath, progressListener);
                        }
                    });
                    thread.start();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The handler must itself be an Activity, or the cast throws ClassCastException while the
     * uploader is being constructed.
     */
    public FileUploader(UploadResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        this.activity = (Activity) resultHandler;
    }

    /**
     * Starts a token refresh through TokenFetcher with this uploader; this method itself does not
     * resend the upload.
     */
    private void reLogin() {
        TokenFetcher fetcher = new TokenFetcher(this);
        fetcher.refreshToken();
    }

    /**
     * Performs the blocking POST and returns the response body text; on any exception it returns a
     * JSON string with only a "message" key, and with no "status" the callers take their failure
     * branch. The URL, token, source and listener all come from fields.
     */
    private String postFile(String jsonString) {
        String url = host + path;
        String result = "";
        // A fresh client is built for each upload, with its connect, read and write timeouts each
        // set to 300 seconds.
        OkHttpClient httpclient = new OkHttpClient
                .Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        // The JSON envelope travels as the form field "json", beside the file part named "file".
        bodyBuilder.addFormDataPart("json", jsonString);
        // Bitmap uploads are written through ImageCapture.saveBitmap as a PNG named from a fixed
        // prefix, 17 random characters and .png; file uploads pass the given path and callbackName
        // through ImageCapture.resolvePath.
        if (fromBitmap) {
            filePath = ImageCapture.saveBitmap(activity, bitmap, "照片_" + DateUtil.randomString(17) + ".png");
        }
        else {
            filePath = ImageCapture.resolvePath(activity, filePath, callbackName);
        }
        File file = new File(filePath);
        // The part's content type comes from FileUtil.getMimeType for the file.
        bodyBuilder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse(FileUtil.getMimeType(file))));
        MultipartBody requestBody = bodyBuilder.build();
        // Progress is forwarded to the listener stored in the field at write time; a null listener
        // simply drops the updates.
        RequestBody requestBodyWrapper = new ProgressRequestBody(requestBody, new ProgressListener() {
            @Override
            public void onProgress(int percent) {
                if (progressListener != null)
                    progressListener.onProgress(percent);
            }
        });
        Request httpRequest = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + accessToken)
                .post(requestBodyWrapper)
                .build();

        try {
            // execute() runs on the calling thread and blocks until the response is read, so
            // postFile must not run on the Android UI thread.
            result = httpclient.newCall(httpRequest).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject failObj = new JSONObject();
            try {
                failObj.put("message", e.getMessage());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // For example, a connection failure becomes an object holding only that exception's
            // message, which the upload methods then parse as a failed response.
            result = String.valueOf(failObj);
        }
        return result;
    }

    /**
     * Static entry point used by the anonymous authCallback, which passes FileUploader.this.
     */
    static String saveAuthTokens(FileUploader fileUploader, JSONObject result) throws JSONException {
        return fileUploader.storeAuthTokens(result);
    }

    /**
     * Throws JSONException if either token key is missing; returns the access token as re-read
     * from the session after saving, not the raw response value.
     */
    private String storeAuthTokens(JSONObject result) throws JSONException {
        String access_token = result.getString("access_token");
        String preauth_token = result.getString("preauth_token");
        SessionManager.getInstance(activity).saveTokens(access_token, preauth_token);
        String returnAccessToken = SessionManager.getInstance(activity).getSession().getAccessToken();
        return returnAccessToken;

    }

    /**
     * Unlike uploadFile, this method calls the handler directly on the calling thread, not through
     * runOnUiThread. A missing "status" key counts as a failure. Every exception is caught and
     * printed, so the handler gets no call at all.
     */
    protected void uploadWithBitmap(String callbackName, String host, String path, JSONObject para,
                                    String accessToken, Bitmap bitmapFile, final ProgressListener progressListener) {
        /*void uploadWithBitmap(...) 和
          void uploadFile(...)
          呼叫postFile(String jsonString) 實現 ProgressRequestBody
        */
        try {
            // Every request detail goes into fields first because postFile reads them there and
            // onReAuth replays from them; filePath is cleared so postFile fills it with the saved
            // bitmap's path.
            this.callbackName = callbackName;
            this.host = host;
            this.path = path;
            this.para = para;
            this.accessToken = accessToken;
            this.filePath = null;
            this.progressListener = progressListener;
            fromBitmap = true;
            this.bitmap = bitmapFile;
            JSONArray resultArray = new JSONArray();
            JSONObject params = new JSONObject();
            String result;
            JSONObject resultObj;
            // The envelope holds a fixed type, version, format and client name, the caller's para,
            // and an empty reserved object.
            params.put("type", "request");
            params.put("version", "1.0");
            params.put("format", "file");
            params.put("name", "JAVA-Android");
            params.put("para", para);
            params.put("reserved", new JSONObject());
            Logger.log("Common_upload", "params = " + params.toString(4));
            result = postFile(params.toString());
            Logger.log("Common_upload", "上傳完畢 : " + result);
            resultObj = new JSONObject(result);
            // Only status "success" counts; "save" is checked before "parse", and whichever is
            // found becomes the single element of the result array, so if neither key exists no
            // handler method runs.
            if (resultObj.optString("status").equals("success")) {
                JSONObject resultValue = resultObj.getJSONObject("result");
                if (resultValue != null) {
                    if (resultValue.has("save")) {
                        JSONObject save = resultValue.getJSONObject("save");
                        if (save != null) {
                            resultArray.put(save);
                            resultHandler.onSuccess(resultArray, callbackName, new JSONObject());
                        }
                    } else if (resultValue.has("parse")) {
                        JSONObject parse = resultValue.getJSONObject("parse");
                        if (parse != null) {
                            resultArray.put(parse);
                            resultHandler.onSuccess(resultArray, callbackName, new JSONObject());
                        }
                    }
                } else {
                    JSONObject object = new JSONObject();
                    object.put("message", activity.getString(R.string.api_no_response));
                    resultHandler.onFailure(object, callbackName);
                }
            } else {
                // A failure whose message contains the auth-expired exception text starts a token
                // refresh instead of being reported; any other failure passes the whole response
                // object to onFailure.
                if (resultObj.optString("message").contains(activity.getString(R.string.scss_api_auth_expired_exception)))
                    reLogin();//判斷是否為token過期 出現一次錯誤 再填入
                else {
                    resultHandler.onFailure(resultObj, callbackName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as uploadWithBitmap but from a file path, and every handler call is posted with
     * runOnUiThread, so this method can run on a worker thread, as the onReAuth replay does.
     */
    protected void uploadFile(String callbackName, String host, String path, JSONObject para,
                              String accessToken, String filePath, final ProgressListener progressListener) {

        try {
            this.callbackName = callbackName;
            this.host = host;
            this.path = path;
            this.para = para;
            this.accessToken = accessToken;
            this.progressListener = progressListener;
            this.filePath = filePath;
            fromBitmap = false;
            JSONArray resultArray = new JSONArray();
            JSONObject params = new JSONObject();
            params.put("type", "request");
            params.put("version", "1.0");
            params.put("format", "file");
            params.put("name", "JAVA-Android");
            params.put("para", para);
            params.put("reserved", new JSONObject());
            Logger.log("Common_upload", "params = " + params.toString(4));

            // Blocks until the server answers or one of postFile's 300-second timeouts expires.
            String result = postFile(params.toString());
            Logger.log("Common_upload", "上傳完畢 : " + result);
            JSONObject resultObj = new JSONObject(result);

            if (resultObj.optString("status").equals("success")) {
                JSONObject resultValue = resultObj.getJSONObject("result");
                if (resultValue != null) {
                    if (resultValue.has("save")) {
                        JSONObject save = resultValue.getJSONObject("save");
                        if (save != null) {
                            resultArray.put(save);
                            // The posted Runnable captures resultArray and callbackName; a
                            // JSONException thrown by the handler is printed on the UI thread, not
                            // here.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        resultHandler.onSuccess(resultArray, callbackName, new JSONObject());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (resultValue.has("parse")) {
                        JSONObject parse = resultValue.getJSONObject("parse");
                        if (parse != null) {
                            resultArray.put(parse);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        resultHandler.onSuccess(resultArray, callbackName, new JSONObject());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }
                } else {
                    JSONObject object = new JSONObject();
                    object.put("message", activity.getString(R.string.api_no_response));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resultHandler.onFailure(object, callbackName);
                        }
                    });
                }
            } else {
                // The early return keeps an auth-expired failure from reaching onFailure, so the
                // handler gets no call for this attempt.
                if (resultObj.optString("message").contains(activity.getString(R.string.scss_api_auth_expired_exception))) {
                    reLogin();//判斷是否為token過期 出現一次錯誤 再填入
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultHandler.onFailure(resultObj, callbackName);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts MainActivity in a new task with the old task cleared, so the back stack from before
     * the logout is gone.
     */
    public void openMainActivity(){
        Intent intent = new Intent(activity, MainActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.addFlags(flags);
        activity.startActivity(intent);
    }

    /**
     * Wraps the multipart body to report upload progress, keeping the delegate's length and
     * content type.
     */
    class ProgressRequestBody extends RequestBody {

        protected RequestBody delegate;
        protected CountingSink countingSink;
        protected ProgressListener progressListener;

        public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.progressListener = listener;
        }


        @Override
        public long contentLength() {
            // -1 is OkHttp's value for an unknown length; an IOException from the delegate falls
            // back to it.
            long contentLength = -1;
            try {
                contentLength = delegate.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return contentLength;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // A new CountingSink for each write restarts the byte count if OkHttp writes the body
            // again.
            countingSink = new CountingSink(sink);
            BufferedSink bufferedSink = Okio.buffer(countingSink);
            delegate.writeTo(bufferedSink);
            // The flush pushes bytes still held in the Okio buffer through the counting sink to
            // the real sink; without it the tail of the body could stay unsent and progress would
            // stop short of 100.
            bufferedSink.flush();
        }

        /**
         * Forwards each chunk to the real sink first, then counts it, so progress reflects bytes
         * already handed on.
         */
        protected final class CountingSink extends ForwardingSink {
            private long bytesWritten = 0;

            public CountingSink(okio.Sink delegate) {
                super(delegate);
            }

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                bytesWritten += byteCount;
                // 100L is multiplied first so integer division keeps precision: 512 of 2048 bytes
                // gives 51200 / 2048 = 25, whereas dividing first would give 0 until the last
                // byte; contentLength is queried on every write.
                progressListener.onProgress((int) (100L * bytesWritten / ProgressRequestBody.this.contentLength()));
            }
        }
    }

    /**
     * Receives whole-number percentages on the thread writing the request body, not on the UI
     * thread.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }
}
