/*
 * Opens a web-hosted survey module in a WebView through an encrypted login request whose client_id
 * depends on user type, stored "app-e-survey" privilege and, when launched from a message, the
 * requested action. onCreate sets the layout, and setupPage reads the session and intent extras,
 * adds the top bar and binds the WebView before loading the page, so fromMsg, action and
 * surveyUuid are ready when loadSurveyPage reads them. The page talks back through console
 * messages carrying "#action=" JSON, which trigger text sharing, QR code image saving or file
 * downloads. Finished downloads arrive in onDownloaded and are opened on the UI thread. Pop-up
 * windows, top-bar callbacks and WebView pause, resume and teardown are handled here as well.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_e_survey;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import data.PreferenceHelper;
import app.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.UserInfo;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import barcode.QrCodeHelper;

import crypto.CipherHelper;

import app.download.DownloadCallback;
import app.download.FileDownloader;
import app.download.FileUtil;

import tw.com.gartavan.app.scss12.schapp.models.survey.SurveySheetDialog;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageUtils;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implements DownloadCallback, whose onDownloaded opens a finished file; the activity is also the
 * context it passes to FileDownloader.downloadFile.
 */
public class eSurveyMain extends AppCompatActivity implements ApiCallback4,
        DownloadCallback {
    private final String logTag = "eSurveyMain";
    private ProgressDialog loadingDialog;
    private WebView webView;

    private SchoolApp schoolApp;
    protected UserInfo userProfile;
    private DrawableBuilder sizeResolver;

    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    /**
     * When the activity is not opened from a message these keep their defaults, so action stays ""
     * and the switch in loadSurveyPage matches no case.
     */
    private boolean fromMsg = false;
    private String surveyUuid = "";
    private String action = "";

    /**
     * The "action" and "survey_uuid" extras are read only when the "fromMsg" extra is true.
     */
    private void readIntentExtras() {
        Intent extras = getIntent();
        fromMsg = extras.getBooleanExtra("fromMsg", false);
        if (fromMsg) {
            action = extras.getStringExtra("action");
            surveyUuid = extras.getStringExtra("survey_uuid");
        }
    }

    /**
     * Chooses client_id, adds token and is_app, encrypts the JSON text into the param query value
     * of the login URL, configures the WebView and loads the URL. Exceptions are only printed,
     * which leaves the WebView empty.
     */
    private void loadSurveyPage() {

        JSONObject jsonObject = new JSONObject();
        try {
            String curr_role_priv = PreferenceHelper.getInstance(this).getPrivilege("app-e-survey");
            // Only "sch" users with privilege "4" or "3" get the manage client. Every other user,
            // including "std", gets the fill-in client; for example "sch" with privilege "2" gets
            // fill-in. Calling equals on the literal keeps a null user type from throwing here.
            if ("sch".equals(userProfile.getUserType()) && (curr_role_priv.equals("4") || curr_role_priv.equals("3"))) {
                jsonObject.put("client_id", "e-survey-manage");
            } else {
                jsonObject.put("client_id", "e-survey-fillin");
            }
            // 從訊息開啟時，直接進入指定問卷
            if (fromMsg) {
                // "dosurvey" overwrites the role-based client_id chosen above, and any other
                // action keeps it.
                switch (action) {
                    case "dosurvey":
                        jsonObject.put("client_id", "e-survey-dosurvey");
                        // survey_uuid is sent only when it is non-blank; otherwise the dosurvey
                        // client is sent without a target survey.
                        if (!StringUtil.isBlank(surveyUuid))
                            jsonObject.put("survey_uuid", surveyUuid);
                        break;
                    default:
                        break;
                }
            }
            // Every path reaches here, so the request always carries client_id, token and is_app.
            jsonObject.put("token", schoolApp.getAuthCode());
            jsonObject.put("is_app", "1");
            String encryText = CipherHelper.getInstance().encrypt(jsonObject.toString());
            // The base URL and the path are joined with no separator, so the base must end with
            // "/".
            String urlStr = String.format("%sweb-root/angular/login/v1?param=%s", schoolApp.getTargetUrlBase(), encryText);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            //緩存模式如下：
            //LOAD_CACHE_ONLY: 不使用網路，只讀取本地快取資料
            //LOAD_DEFAULT: （預設）根據cache-control決定是否從網路上取資料。
            //LOAD_NO_CACHE: 不使用快取，只從網路獲取資料。
            //LOAD_CACHE_ELSE_NETWORK，只要本地有，無論是否過期，或者no-cache，都使用快取中的資料。
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Logger.log(logTag, "網頁URL變更：" + request.getUrl().toString());
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                // URL-decodes each console message as UTF-8 and acts only on those containing
                // "#action={". For example, a message of log #action={"share":"hi"} yields the
                // JSON {"share":"hi"}, which triggers a share.
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    final String message = consoleMessage.message();
                    String sourceId = consoleMessage.sourceId();
                    // The catch covers bad percent-encoding, malformed action JSON and the
                    // IllegalArgumentException FileProvider.getUriForFile throws for a path
                    // outside its configured roots; each is only printed.
                    try {
                        final String msgDecode = URLDecoder.decode(message, "UTF-8");
                        Logger.log(logTag, "===========事件執行===========");
                        Logger.log(logTag, String.format("當前ConsoleMessage_%s = %s", DateUtil.format(DateUtil.getNow(14), false, "5"), msgDecode));
                        // 網頁以 console 訊息 "#action={...}" 傳遞要執行的動作
                        if (msgDecode.contains("#action={")) {
                            // During a rapid click the action is dropped, and returning true here
                            // also skips the superclass console handling.
                            if (schoolApp.isRapidClick())
                                return true;
                            // Parses the text after the first "#action="; if the marker appears
                            // twice, only the part between the two markers is parsed.
                            JSONObject actionObj = new JSONObject(msgDecode.split("#action=")[1]);
                            Logger.log(logTag, "actionObj = " + actionObj);
                            // The keys are tested in the order share, qrcode_text, download, so
                            // only the first one present in the object is acted on.
                            if (actionObj.has("share")) {
                                String share_msg = actionObj.optString("share");
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, share_msg);
                                startActivity(Intent.createChooser(shareIntent, "Share URL"));
                            } else if (actionObj.has("qrcode_text")) {
                                // Draws a QR code for qrcode_text with the filename rendered as a
                                // 20-point black caption bitmap.
                                QrCodeHelper qrCodeUtility = new QrCodeHelper(eSurveyMain.this);
                                final String fileName = actionObj.optString("filename");
                                // 把文字轉換成Bitmap
                                Bitmap bitmap = qrCodeUtility.createQrCode(
                                        actionObj.optString("qrcode_text"),
                                        qrCodeUtility.createTextBitmap(fileName, 20f, Color.BLACK));

                                // Every ".png" is removed from the name before saving, so
                                // "class.png" is saved as "class".
                                String path = ImageUtils.saveBitmap(eSurveyMain.this, bitmap,
                                        String.format("%s", fileName.replace(".png", "")));
                                File file = new File(path);

                                // Whether the saved file exists decides between the success toast
                                // with an image viewer and the failure toast.
                                if (file.exists()) {
                                    Toast.makeText(eSurveyMain.this, "儲存成功", Toast.LENGTH_LONG).show();
                                    final Intent notificationIntent = new Intent();
                                    notificationIntent.setAction(android.content.Intent.ACTION_VIEW);
                                    // The authority is the package name plus ".fileprovider", and
                                    // the read grant lets the viewer app open the content URI.
                                    notificationIntent.setDataAndType(FileProvider.getUriForFile(eSurveyMain.this,
                                            getPackageName() + ".fileprovider", file), "image/*");
                                    notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(notificationIntent);
                                } else {
                                    Toast.makeText(eSurveyMain.this, "儲存失敗", Toast.LENGTH_LONG).show();
                                }


                            } else if (actionObj.has("download")) {
                                // The "download" value is a path relative to the target base URL;
                                // the file is fetched under the given filename.
                                String fileName = actionObj.optString("filename");
                                String downloadPath = actionObj.optString("download");
                                String url = String.format("%s%s", schoolApp.getTargetUrlBase(),
                                        downloadPath);
                                FileDownloader.downloadFile(eSurveyMain.this,
                                        url, fileName);
                            }
                        }
                    } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Handled actions still fall through to the superclass, so the default console
                    // handling runs for every message except those dropped as rapid clicks.
                    return super.onConsoleMessage(consoleMessage);
                }

                // Returns true to claim every new-window request and shows the link through one of
                // the two handlers below.
                @Override
                public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                    Logger.log(logTag, "===========開啟新分頁===========");
                    Logger.log(logTag, "resultMsg = " + resultMsg);
                    view.requestFocusNodeHref(resultMsg);
                    final String url = resultMsg.getData().getString("url");
                    Logger.log(logTag, "url = " + url);
                    // isBlank guards against a null or empty URL before the Facebook check; blank
                    // URLs go to SurveySheetDialog.
                    if (!StringUtil.isBlank(url) && url.contains("www.facebook.com")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        SurveySheetDialog surveyDialog = SurveySheetDialog.newInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        surveyDialog.setArguments(bundle);
                        surveyDialog.show(getSupportFragmentManager(), "surveySheetDialog");
                    }
                    return true;
                }
            });
            webView.loadUrl(urlStr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * readIntentExtras must run before loadSurveyPage, and bindWebView before it too, because
     * loadSurveyPage uses the message fields and webView.
     */
    private void setupPage() {
        schoolApp = SchoolApp.getInstance();
        userProfile = SessionManager.getInstance(this).getUserInfo();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        sizeResolver = DrawableBuilder.getInstance(this);
        marginQuarter = sizeResolver.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = sizeResolver.getDimensionDp(R.dimen.margin_half);
        margin = sizeResolver.getDimensionDp(R.dimen.margin);
        marginPlusHalf = sizeResolver.getDimensionDp(R.dimen.margin_plus_half);
        marginDouble = sizeResolver.getDimensionDp(R.dimen.margin_double);

        readIntentExtras();
        addSurveyFragment();
        bindWebView();
        loadSurveyPage();
    }

    private void bindWebView() {
        webView = (WebView) findViewById(R.id.webview);
    }

    /**
     * Adds the titled top bar when the container is empty and replaces it otherwise, without using
     * the back stack. A plain commit is used here because the call happens during onCreate, before
     * any state is saved.
     */
    private void addSurveyFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction nav = fm.beginTransaction();

        Fragment existedFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (existedFragment == null) {
            nav.add(R.id.modeltopLayout, FragmentFactory.newInstance("電子問卷", 1));
            nav.commit();
        } else {
            nav.replace(R.id.modeltopLayout, FragmentFactory.newInstance("電子問卷", 1));
            nav.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_survey_main);
        setupPage();
    }

    /**
     * Top-bar back closes the activity; the two action callbacks do nothing.
     */
    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onDownloaded(JSONObject metaData, final String path) {
        // The Toast and the activity launches run through runOnUiThread, so the callback may be
        // invoked from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(eSurveyMain.this, "下載完成", Toast.LENGTH_LONG).show();
                Logger.log(logTag, "path = " + path);
                // From Android Q on, path is parsed as a URI string and opened directly; on older
                // versions it is treated as a file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(eSurveyMain.this, uri);
                } else {
                    // An IOException while resolving or opening the file is only printed, so the
                    // user sees the completion toast but no file opens.
                    File exportDir = null;
                    try {
                        exportDir = FileUtil.getFile(path);
                        FileUtil.openFile(eSurveyMain.this, exportDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Stops loading, swaps in a blank page, clears history and destroys the WebView before
     * super.onDestroy. Nulling the field makes the later checks skip it.
     */
    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * pauseTimers affects every WebView in the process, so the matching resumeTimers in onResume
     * is required.
     */
    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        super.onResume();
    }
}
