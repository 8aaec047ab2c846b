/*
 * Shows a statistics web page for the signed-in user's school in a WebView, with a loading dialog
 * until the page finishes loading or fails. onCreate registers the activity with SchoolApp and
 * runs initViews, which shows the dialog, finds the views, wires the back button and then starts
 * the load; findViews must come before loadStatPage, which uses webView.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.core.ApiCallback4;
import app.core.LoadingDialog;
import app.core.Logger;
import app.core.SchoolApp;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class HealthStatWebActivity extends BaseActivity implements ApiCallback4 {
    private UserInfo dataManager;
    private LinearLayout backButton;
    private WebView webView;

    private LoadingDialog loadingDialog;

    /**
     * The three top bar callbacks do nothing here; leaving the screen goes through backButton
     * instead.
     */
    @Override
    public void onTopBarBack() {

    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_stat);
        SchoolApp.getInstance().addActivity(this);
        initViews();
    }

    private void initViews() {
        dataManager = SessionManager.getInstance(this).getUserInfo();

        loadingDialog = new LoadingDialog(this, 600);
        // Not cancelable, so the dialog stays up until onPageFinished or onReceivedError dismisses
        // it.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        findViews();
        setBackListener();
        loadStatPage();
    }

    private void loadStatPage() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled before the load starts, so scripts on the statistics page can run.
        webSettings.setJavaScriptEnabled(true);
        // The format joins base URL, fixed path and school number with nothing between them, so
        // any separator must already be in the base URL.
        String url = String.format("%s%s%s", SchoolApp.getInstance().getTargetUrlBase(), "module/bigdata/module/bigdata/a4-ntpc/home-ntpc/", dataManager.getSchoolNo());
        Logger.d("StatActivity_ntpc", "url = " + url);
        // Both callbacks dismiss the dialog, so a failed load does not leave it on screen; calling
        // dismiss again after an error is harmless.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d("StatActivity_ntpc", "onPageFinished.view = " + view);
                Logger.d("StatActivity_ntpc", "onPageFinished.url = " + url);
                loadingDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.d("StatActivity_ntpc", "onReceivedError.view = " + view);
                Logger.d("StatActivity_ntpc", "onReceivedError.errorCode = " + errorCode);
                Logger.d("StatActivity_ntpc", "onReceivedError.description = " + description);
                Logger.d("StatActivity_ntpc", "onReceivedError.failingUrl = " + failingUrl);
                loadingDialog.dismiss();
            }
        });
        webView.loadUrl(url);
    }

    private void findViews() {
        backButton = (LinearLayout) findViewById(R.id.backButton);
        webView = (WebView) findViewById(R.id.webView);
    }

    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HealthStatWebActivity.this.finish();
            }
        });
    }
}
