/*
 * Shows a web page for one school inside a WebView. onCreate registers the activity with SchoolApp
 * and inflates the layout, then initialize builds the toolbar, binds the WebView and loads the
 * page. The page address is built from the app's target base URL, the "eschno" extra passed by the
 * caller and the app's auth code. The back key and the toolbar's back icon both finish the
 * activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.callback.UploadResultHandler;
import app.session.SessionManager;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class EmsMapActivity extends AppCompatActivity implements UploadResultHandler {
	/**
	 * Simple class name used as the log tag: the text after the last dot, so "a.b.EmsMapActivity"
	 * becomes "EmsMapActivity".
	 */
	private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	private SchoolApp schoolApp;
	private UserInfo dataStore;
	private WebView webView;

	/**
	 * initWebView must run before loadMap, because loadMap reads settings from the webView field,
	 * which is null until it is bound.
	 */
	private void initialize() {
        schoolApp = SchoolApp.getInstance();
        dataStore = SessionManager.getInstance(this).getUserInfo();

        initToolbar();
        initWebView();
		loadMap();
	}

	private void onBackClick(View v){
		closeActivity();
	}

	private void initWebView() {
		webView = findViewById(R.id.webViewSub);
	}

	private void initToolbar() {
        //設置toolbar
        NavigationBarFragment fragment = NavigationBarFragment.newInstance(this);
        View.OnClickListener listener = v -> onBackClick(v);
        fragment.addLeftView(fragment.createImageView(R.drawable.icon_chevron_left, null, null,-1,listener));
        fragment.setTitle("冷氣地圖");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If the container already holds a fragment, it is replaced rather than added, so only one
        // toolbar is ever stacked there.
        if (fm.findFragmentById(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout) == null) {
            ft.add(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout, fragment);
            ft.commit();
        } else {
            ft.replace(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout, fragment);
            ft.commit();
        }
    }

	private void loadMap() {
		// Without the extra this is null, and String.format writes it as the text "null" in the
		// query.
		String eschoolno = getIntent().getStringExtra("eschno");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);    // 開啟 Javascript
        settings.setDomStorageEnabled(true);

        // 攔截網址
        webView.setWebViewClient(new WebViewClient());

        // A default WebChromeClient lets the page's JavaScript dialogs and progress events reach
        // the WebView.
        webView.setWebChromeClient(new WebChromeClient());

        // load url
        String v5Url = String.format("%sweb-ems/plan.jsp?eschno=%s&sat=%s", SchoolApp.getInstance().getTargetUrlBase(), eschoolno, SchoolApp.getInstance().getAuthCode());

        webView.loadUrl(v5Url);
    }


	public void closeActivity(){
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SchoolApp.getInstance().addActivity(this);

		setContentView(R.layout.models_ems_map);
		
		initialize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event finishes the activity. Repeats from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeActivity();

			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSuccess(JSONArray response, String apiName, JSONObject request) {

		// Responses are only logged, because the switch has no cases.
		Logger.log(className,"ApiName = "+apiName+" para = "+response );

		switch (apiName){

			default:

		}
	}

	@Override
	public void onFailure(JSONObject result, String diagnosticInfo) {

	}
}
