/*
 * Builds an encrypted login request for a web-hosted anti-drug module and shows the result in a
 * WebView under a styled top bar. onCreate makes the status bar transparent and sets the layout.
 * setupPage then loads the app and session singletons, adds the top fragment and binds the WebView
 * before calling loadLoginPage, which needs both userProfile and webView to be set. The login
 * payload's client_id comes from the user type, the school code and the stored "app-anti-drug"
 * privilege; users matching no case get a notice dialog that closes the activity. Pop-up windows
 * opened by the page go to an external viewer or a survey sheet dialog, and the lifecycle
 * callbacks pause, resume and tear down the WebView.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_anti_drug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import data.PreferenceHelper;
import app.session.SessionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.UserInfo;

import app.util.DrawableBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.CipherHelper;

import tw.com.gartavan.app.scss12.schapp.models.survey.SurveySheetDialog;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * As an ApiCallback4 the activity handles the top-bar callbacks: back closes it and the two action
 * callbacks do nothing.
 */
public class AntiDrugMain extends AppCompatActivity implements ApiCallback4 {
    private final String logTag = "AntiDrugMain";

    private ProgressDialog loadingDialog;
    private WebView webView;

    private SchoolApp schoolApp;
    protected UserInfo userProfile;
    private DrawableBuilder sizeResolver;

    /**
     * Holds the most recent top bar built by addTopFragment; each call creates a new instance and
     * overwrites this reference.
     */
    private FragmentFactory topFragment;

    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    /**
     * Builds a JSON object with client_id, token and is_app, encrypts its whole text and passes it
     * as the param query value of the login URL, then configures the WebView and loads that URL.
     * Any exception is only printed, which leaves the WebView empty.
     */
    private void loadLoginPage() {

        JSONObject jsonObject = new JSONObject();
        try {
            // Pick the web client by user type and role privilege; other users get a notice and the page closes
            String curr_role_priv = PreferenceHelper.getInstance(this).getPrivilege("app-anti-drug");

            // An "sch" user's client depends on the school code and privilege, a "std" user always
            // gets the student client, and any other type returns before a URL is built.
            switch (userProfile.getUserType()) {
                case "sch":
                    // Matches exactly six characters: two letters or digits, then three 9s, then
                    // one digit. For example "AB9991" matches, while "AB1231" and "AB99912" do
                    // not.
                    Pattern p = Pattern.compile("^[A-Za-z0-9]{2}[9]{3}[0-9]$");
                    Matcher m = p.matcher(userProfile.getSchoolCode());

                    // The order of checks matters. A matching code with privilege "4" selects
                    // "anti-drug-edu". Privilege "4" with a non-matching code, or a manager
                    // session with any privilege, selects "anti-drug-stat". For example, code
                    // "AB1231" with privilege "2" gives stat for a manager and the notice for
                    // anyone else.
                    if (m.matches() && curr_role_priv.equals("4") )
                        jsonObject.put("client_id", "anti-drug-edu");
                    else if (curr_role_priv.equals("4") || SessionManager.getInstance(this).isManager())
                        jsonObject.put("client_id", "anti-drug-stat");
                    else {
                        // Returning here means loadUrl is never reached; the dialog's handlers
                        // finish the activity instead.
                        showUnavailableDialog();
                        return;
                    }
                    break;
                case "std":
                    jsonObject.put("client_id", "anti-drug-std");
                    break;
                default:
                    showUnavailableDialog();
                    return;
            }
            // Every branch that reaches this point sends all three keys, so the server always
            // receives client_id, token and is_app together.
            jsonObject.put("token", schoolApp.getAuthCode());
            jsonObject.put("is_app", "1");
            // The format joins the base URL and the path with no separator, so the base must
            // already end with "/" for the path to stay separate.
            String encryText = CipherHelper.getInstance().encrypt(jsonObject.toString());
            String urlStr = String.format("%sweb-root/angular/login/v1?param=%s", schoolApp.getTargetUrlBase(), encryText);
            // All settings are applied before loadUrl so that the first page load already uses
            // them.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
//            //緩存模式如下：
//            //LOAD_CACHE_ONLY: 不使用網路，只讀取本地快取資料
//            //LOAD_DEFAULT: （預設）根據cache-control決定是否從網路上取資料。
//            //LOAD_NO_CACHE: 不使用快取，只從網路獲取資料。
//            //LOAD_CACHE_ELSE_NETWORK，只要本地有，無論是否過期，或者no-cache，都使用快取中的資料。
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // With multiple windows supported, links that open a new window are routed to
            // onCreateWindow below instead of replacing the current page.
            webView.getSettings().setSupportMultipleWindows(true);
            // Renders the WebView with a software layer rather than hardware acceleration.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // A wide viewport together with overview mode lays the page out at its declared width
            // and zooms it out to fit the screen.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setSupportZoom(true);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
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
                @Override
                public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                    Logger.log(logTag, "===========開啟新分頁===========");
                    Logger.log(logTag, "resultMsg = " + resultMsg);
                    // Asks the WebView to put the focused link's data, including "url", into
                    // resultMsg, which is read on the next line.
                    view.requestFocusNodeHref(resultMsg);
                    final String url = resultMsg.getData().getString("url");
                    Logger.log(logTag, "url = " + url);
                    if (url != null && url.contains("www.facebook.com")) {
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
     * The order is required: the singletons and userProfile are set first, and bindWebView runs
     * before loadLoginPage because that method dereferences webView.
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


        // The margin values above are read once here from dimension resources through
        // sizeResolver.
        addTopFragment();
        bindWebView();
        loadLoginPage();
    }

    /**
     * The confirm and cancel handlers both finish the activity, so closing the notice in any way
     * leaves the page.
     */
    private void finishOnConfirm(DialogInterface dialog, int which) {
        finish();
    }

    private void finishOnCancel(DialogInterface dialog ) {
        finish();
    }

    private void bindWebView() {
        webView = (WebView) findViewById(R.id.webview);
    }

    /**
     * Builds a style JSON with a background colour and two drawable ids, then creates a titled top
     * bar from it. An empty container gets the bar added; otherwise the old bar is replaced and
     * the change is pushed onto the back stack. commitAllowingStateLoss avoids the
     * IllegalStateException that a commit after state saving would throw.
     */
    private void addTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction nav = fm.beginTransaction();

        Fragment existedFragment = fm.findFragmentById(R.id.modeltopLayout);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("background_color", "#e2934c");
            jsonObject.put("center_pic", R.drawable.anti_drug_background_pic_logo);
            jsonObject.put("right_pic", R.drawable.anti_drug_background_pic_top);
        } catch (Exception e) {
            e.printStackTrace();
        }

        topFragment = FragmentFactory.newStyledInstance("E起趣反毒", jsonObject);
        if (existedFragment == null) {
            nav.add(R.id.modeltopLayout, topFragment);
            nav.commitAllowingStateLoss();
        } else {
            nav.replace(R.id.modeltopLayout, topFragment);
            nav.addToBackStack(FragmentFactory.class.getSimpleName());
            nav.commitAllowingStateLoss();
        }
    }

    /**
     * ORing sets the given bits and ANDing with their complement clears them. For example, flags
     * 0b0110 with bits 0b0100 and on=false become 0b0010, which setAttributes then applies to the
     * window.
     */
    private void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (on) {
            layoutParams.flags |= bits;
        } else {
            layoutParams.flags &= ~bits;
        }
        window.setAttributes(layoutParams);
    }

    /**
     * 讓內容延伸到透明的狀態列下方
     */
    private void hideStatusBar() {
        View decorView = getWindow().getDecorView();
        // LAYOUT_FULLSCREEN lets the content draw behind the status bar, and LAYOUT_STABLE keeps
        // the insets the same whether or not the bars are shown.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);

        //顶部使用沉浸状态栏
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        // The translucent-status flag is cleared first because setStatusBarColor has no effect
        // while FLAG_TRANSLUCENT_STATUS is set.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Both confirm and cancel (back or tapping outside) route to finish, so the notice always ends
     * the activity.
     */
    private void showUnavailableDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage("本功能開放對象：「E起趣反毒」之局端管理權、校端管理權、班級導師、學生，謝謝。")
                .setPositiveButton(R.string.confirm, (dialog1, which1) -> finishOnConfirm(dialog1, which1))
                .setOnCancelListener(dialog12 -> finishOnCancel(dialog12))
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView so that the layout is inflated into a window
        // that already draws under the status bar.
        hideStatusBar();
        setContentView(R.layout.activity_anti_drug_main);
        setupPage();
    }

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
    protected void onDestroy() {
        // Stops loading, swaps in a blank page, clears history and destroys the WebView before
        // super.onDestroy. Nulling the field makes the pause and resume checks skip it.
        if (webView != null) {
            webView.stopLoading();
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // pauseTimers pauses JavaScript timers and layout for every WebView in the process, so it
        // must be paired with resumeTimers in onResume.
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
