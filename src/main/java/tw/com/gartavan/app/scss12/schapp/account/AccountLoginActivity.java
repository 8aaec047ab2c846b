/*
 * Runs sign-in for teachers, students and parents. It picks a role layout from the installed
 * package and the school passed in the intent, checks the typed account or phone, asks AuthApi for
 * a secret, and loads the resulting authorize URL in a WebView. Unless the open-id or agency flag
 * is set, the WebView first opens session.jsp to obtain a JSESSIONID cookie, falling back to one
 * fetched by a background OkHttp call in onCreate, and only then the real page. A redirect
 * carrying code= is traded for an access token, and success opens ChangeRoleActivity. AuthApi is
 * built with this activity as callback, and onSuccess and onFail switch on the API name to choose
 * the next step. Target URLs, client id, device id and the school maps live in SchoolApp, while
 * loginType, loginPending and agencyMode decide which branches the WebView callbacks take.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import data.AnnounceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.core.ApiCallback4;
import app.core.LoadingDialog;
import app.core.Logger;
import app.core.SchoolApp;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.ValidationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

/**
 * Implements both callback interfaces so that each AuthApi created with this activity reports back
 * here. The name given as the first argument to postRequest must match a case label in onSuccess,
 * or the reply falls to the default branch and is ignored.
 */
public class AccountLoginActivity extends BaseActivity implements ApiCallback4, ApiCallback {
  /**
   * Cookie string for the URL of the last finished page; it is read only to see whether
   * session.jsp left a JSESSIONID behind.
   */
  String cookies;
  private SchoolApp config;
  private WebView webView;
  ImageView showAccountBtn, showPasswordBtn, showPhoneBtn;
  private LoadingDialog loadingDialog;
  private EditText accountEdit;
  private EditText passEdit;
  private EditText phoneEdit;
  private AlleTextView actionBtn, schoolText, statusText, deviceText;
  private AlleTextView registBtn;
  private LinearLayout forgetBtn, loginBtn, teaAppBtn, goDownloadTeaAppLayout, inputLayout,
      roleLayout, parRoleLayout, teaRoleLayout, stdRoleLayout, openIdRoleLayout, directLoginLayout;
  private ConstraintLayout schoolNameLayout;
  private RelativeLayout teaLayout, parLayout;
  private CardView openIdBtn;
  private ScrollView scrollView;
  private ImageView logo, changeSchoolBtn;
  private LinearLayout webContainer;
  /**
   * Request codes 103 and 104 sit beside the literals 101 and 102 used in onActivityResult, so any
   * new code must avoid all four values.
   */
  private final Integer parentRegisterRequestCode = 103;
  private final Integer policyRequestCode = 104;
  /**
   * Set only by the agency_device reply to "0", "1" or "2", and read by the action button to
   * choose register, agency login or refresh.
   */
  private String registStatus;
  /**
   * Keeps the simple class name by cutting after the last dot, so a name ending in
   * ".AccountLoginActivity" gives "AccountLoginActivity".
   */
  private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
  /**
   * Counts every onPageFinished call for the life of the activity and is never reset; the
   * cardbirth reload relies on it to stop.
   */
  private int loadCount = 0;
  /**
   * Stays an empty object unless setupRoleLayout parses a schObj extra, so its optString reads in
   * fetchServerAnnounce then yield "".
   */
  private JSONObject schoolInfo = new JSONObject();
  private String schno = "", schPlace = "", schoolName = "";
  /**
   * One of "tea", "std" or "par", set by the role click handlers; startLogin and requestLogin use
   * it to choose between the phone field and the account and password fields.
   */
  private String loginType = "tea";
  /**
   * Holds "JSESSIONID=value" once the background thread in onCreate finds the cookie; it stays
   * empty if none arrived, which makes onPageFinished report a session error.
   */
  String jsessionId = "";
  /**
   * True only after the open-id role is chosen. It lets loadWebUrl skip session.jsp and limits
   * token exchange to the app_loginop.jsp redirect; validateAndLogin clears it again.
   */
  private boolean loginPending = false;
  /**
   * Set when the agency page is loaded from the action button; it skips session.jsp and makes a
   * successful token reply store the agency flag and expiry time.
   */
  private boolean agencyMode = false;
  private boolean fromServer;
  // Test phone number that skips the SMS device binding
  private String testPhone = "0900000000";

  /**
   * The views must be bound before listeners and role setup touch them. setupRoleLayout must run
   * before fetchServerAnnounce so that schoolInfo already holds the school's numbers when the
   * announcement request is built.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_login);

    SchoolApp.getInstance().addActivity(this);
    config = SchoolApp.getInstance();
    bindViews();

    setupListeners();
    setupRoleLayout();

    fetchServerAnnounce();
    requestProgramAuth("par_reg");
    requestProgramAuth("login_openid");

    addSchoolSwitches();
    // Clears WebView cookies so that a session from an earlier login cannot satisfy the JSESSIONID
    // check in onPageFinished.
    clearCookies(this);

    // Fetch a JSESSIONID in advance, used when the WebView gets no session cookie
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Logger.log("test session", config.getTargetUrlBase().concat("session.jsp"));
          OkHttpClient httpClient = new OkHttpClient();
          Request httpRequest = new Request.Builder()
              .url(config.getTargetUrlBase().concat("session.jsp"))
              .build();

          // Keeps the text from "JSESSIONID" up to the first ';' of the header, so
          // "JSESSIONID=ABC; Path=/" becomes "JSESSIONID=ABC", the name=value form that setCookie
          // later takes. A header without ';' throws here and is caught below, and if several
          // headers match, the last one wins.
          for (String str : httpClient.newCall(httpRequest).execute().headers("Set-Cookie")) {
            Logger.log(tag, "headers received");
            if (str.contains("JSESSIONID")) {
              jsessionId = str.substring(str.indexOf("JSESSIONID"), str.indexOf(";"));
              Logger.log(tag, "jsessionid received");
            }
          }
        } catch (Exception e) {
          // Any network or parsing failure only logs; jsessionId stays empty.
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Only looks up views; every later method assumes these fields are non-null, so it must run
   * right after setContentView.
   */
  private void bindViews() {
    webView = (WebView) findViewById(R.id.loginView);
    webContainer = (LinearLayout) findViewById(R.id.layout);
    changeSchoolBtn = (ImageView) findViewById(R.id.changeSchBtn);
    schoolNameLayout = (ConstraintLayout) findViewById(R.id.schoolName);
    schoolText = (AlleTextView) findViewById(R.id.schText);
    accountEdit = (EditText) findViewById(R.id.accountedit);
    passEdit = (EditText) findViewById(R.id.passedit);
    forgetBtn = (LinearLayout) findViewById(R.id.forgetBtn);
    loginBtn = (LinearLayout) findViewById(R.id.loginbtn);
    registBtn = (AlleTextView) findViewById(R.id.registbtn);
    // Underlines the whole register label by spanning from 0 to its length.
    SpannableString spanString = new SpannableString("註冊帳號");
    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(),
        0);
    registBtn.setText(spanString);
    teaLayout = (RelativeLayout) findViewById(R.id.teaLayout);
    parLayout = (RelativeLayout) findViewById(R.id.parLayout);
    phoneEdit = (EditText) findViewById(R.id.phoneEdit);
    inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
    roleLayout = (LinearLayout) findViewById(R.id.roleLayout);
    parRoleLayout = (LinearLayout) findViewById(R.id.role_par_layout);
    teaRoleLayout = (LinearLayout) findViewById(R.id.role_tea_layout);
    stdRoleLayout = (LinearLayout) findViewById(R.id.role_std_layout);
    openIdRoleLayout = (LinearLayout) findViewById(R.id.role_tea_open_id_layout);
    teaAppBtn = (LinearLayout) findViewById(R.id.teaAppBtn);
    goDownloadTeaAppLayout = (LinearLayout) findViewById(R.id.goDownloadTeaAppLayout);
    openIdBtn = (CardView) findViewById(R.id.openidBtn);
    scrollView = (ScrollView) findViewById(R.id.scrollView);
    logo = (ImageView) findViewById(R.id.logo);

    showAccountBtn = (ImageView) findViewById(R.id.btn_show_ac);
    showPasswordBtn = (ImageView) findViewById(R.id.btn_show_pw);
    showPhoneBtn = (ImageView) findViewById(R.id.btn_show_ph);

    directLoginLayout = (LinearLayout) findViewById(R.id.directLoginLayout);
    statusText = (AlleTextView) findViewById(R.id.statusText);
    deviceText = (AlleTextView) findViewById(R.id.deviceText);
    actionBtn = (AlleTextView) findViewById(R.id.actionBtn);
  }

  /**
   * Schools whose number starts with "05" are first pointed at a fixed county host. Both branches
   * then fire the same open-id role handler, which reads the target base only indirectly through
   * the open-id URL.
   */
  private void onOpenIdClick(View v) {
    if (schno.startsWith("05")) {
      config.setTargetUrlBase("https://county-a.example/");
      openIdRoleLayout.performClick();
    } else {
      openIdRoleLayout.performClick();
    }
  }

  /**
   * Runs from onCreate and again after each par_reg and login_openid reply. Each run re-reads the
   * extras and re-clicks a role layout, which resets loginType and the visible input.
   */
  private void setupRoleLayout() {
    Bundle extras = getIntent().getExtras();
    if (extras == null) {
      extras = new Bundle();
    }
    fromServer = extras.getBoolean("fromServer", false);
    // A missing schObj becomes "{}", so getString("city") throws, the exception is caught, and
    // schno, schPlace and schoolName keep their earlier values.
    if (fromServer) {
      String schObjStr = "";
      if (extras.containsKey("schObj")) {
        schObjStr = extras
            .getString("schObj");
      } else schObjStr = new JSONObject().toString();
      try {
        schoolInfo = new JSONObject(schObjStr);
        String city = schoolInfo.getString("city");
        String country = schoolInfo.getString("country");
        schoolName = schoolInfo.getString("name");
        // Puts country before city, so country "X" and city "Y" give "XY", and the label then
        // reads "XY" followed by the school name.
        schPlace = String.format("%s%s", country, city);
        schno = schoolInfo.getString("schno");
        Logger.log(tag, "schno = " + schno);

        schoolText.setText(schPlace.concat(schoolName));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // The parent app opens the phone input at once and offers the teacher app. The kid app and the
    // two county apps show the role chooser without the student role, and the county apps also
    // hide the school name and show open-id. Any other package falls through to the teacher role.
    if (getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
      parRoleLayout.performClick();
      goDownloadTeaAppLayout.setVisibility(LinearLayout.VISIBLE);
    } else if (getPackageName().equals("tw.com.gartavan.app.scss12.kidapp")) {
      roleLayout.setVisibility(View.VISIBLE);
      inputLayout.setVisibility(View.GONE);
      stdRoleLayout.setVisibility(View.GONE);
    } else if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
      roleLayout.setVisibility(View.VISIBLE);
      inputLayout.setVisibility(View.GONE);
      schoolNameLayout.setVisibility(View.GONE);
      stdRoleLayout.setVisibility(View.GONE);
      openIdRoleLayout.setVisibility(View.VISIBLE);
    } else if (getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
      roleLayout.setVisibility(View.VISIBLE);
      inputLayout.setVisibility(View.GONE);
      schoolNameLayout.setVisibility(View.GONE);
      stdRoleLayout.setVisibility(View.GONE);
      openIdRoleLayout.setVisibility(View.VISIBLE);
    } else {
      teaRoleLayout.performClick();
      // The open-id button appears only in the teacher app, and only when the school number is in
      // the language map, debugFlag is set or the session language is "1"; otherwise the method
      // returns here.
      if (!config.getLanguageMap().containsKey(schno) && !config.debugFlag && !config
          .getSessionLang().equals("1")) return;
      else {
        if (getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
          openIdBtn.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Hides the soft keyboard only when a view has focus, since the window token comes from that
   * view.
   */
  private void hideKeyboard() {
    View focused = getCurrentFocus();
    if (focused != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
          Context.INPUT_METHOD_SERVICE);
      if (inputMethodManager != null) {
        inputMethodManager
            .hideSoftInputFromWindow(focused.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
      }
    }
  }

  private void setupListeners() {
    loginBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        validateAndLogin();
      }
    });

    registBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showRegisterCheckDialog();
      }
    });

    passEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard acts like pressing login; returning false lets the default editor
        // action still run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          loginBtn.performClick();
        }
        return false;
      }
    });

    phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          loginBtn.performClick();
        }
        return false;
      }
    });

    changeSchoolBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Changing school just finishes this activity, so the previous activity in the task
        // returns to the front.
        finish();
      }
    });

    forgetBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The password recovery page opens in an external browser at a path under the current
        // target base.
        String postfixUrl = "web-sso/rest/Redirect/retrive/password/page";
        String sourceUrl = config.getTargetUrlBase().concat(postfixUrl);
        Intent betIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl));
        startActivity(betIntent);
      }
    });

    parRoleLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The parent role swaps the account and password block for the phone block.
        roleLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(View.VISIBLE);
        teaLayout.setVisibility(RelativeLayout.GONE);
        parLayout.setVisibility(RelativeLayout.VISIBLE);

        // Registration is offered in the parent and kid apps only when the school is in the field
        // map, debugFlag is on or menu seq is "1"; it is always offered in the two county apps.
        // The field map is filled by the par_reg reply, so the button can change when
        // setupRoleLayout reruns.
        if ((config.getFieldMap().containsKey(schno) || config.debugFlag || config.getMenuSeq()
            .equals("1"))
            && (getPackageName().equals("tw.com.gartavan.app.scss12.schapp") || getPackageName()
            .equals("tw.com.gartavan.app.scss12.kidapp"))) {
          registBtn.setVisibility(RelativeLayout.VISIBLE);
        } else if (getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
          registBtn.setVisibility(RelativeLayout.VISIBLE);
        } else if (getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
          registBtn.setVisibility(RelativeLayout.VISIBLE);
        } else {
          registBtn.setVisibility(RelativeLayout.GONE);
        }
        loginType = "par";
      }
    });

    stdRoleLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        roleLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(View.VISIBLE);
        teaLayout.setVisibility(RelativeLayout.VISIBLE);
        parLayout.setVisibility(RelativeLayout.GONE);
        registBtn.setVisibility(RelativeLayout.GONE);
        loginType = "std";
      }
    });

    teaRoleLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reuses the student layout, then overwrites the "std" that handler sets; swapping these
        // two lines would leave teachers logging in as "std".
        stdRoleLayout.performClick();
        loginType = "tea";
      }
    });

    teaAppBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          startActivity(
              new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=tw.com.gartavan.app.scss12.schteaapp")));
        } catch (ActivityNotFoundException e) {
          // Play Store not available, open the store page in a browser
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.schteaapp")));
        }
      }
    });

    openIdRoleLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The loading dialog is only created here, not shown. Because loginPending turns true only
        // after loadWebUrl returns, a first open-id load still goes through session.jsp; the flag
        // then governs how the later code= redirect is handled.
        loadingDialog = new LoadingDialog(AccountLoginActivity.this, 300);
        loadingDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
        loadingDialog.setMessage(getString(R.string.loading_login));
        String getUrl = SchoolApp.getInstance().getOpenidUrl();
        loadWebUrl(getUrl);
        webView.setVisibility(View.VISIBLE);
        loginPending = true;
      }
    });

    openIdBtn.setOnClickListener(this::onOpenIdClick);

    // A long press on the logo starts the agency device check. Returning false leaves the press
    // unconsumed.
    logo.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        checkAgencyDevice();
        return false;
      }
    });

    actionBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // registStatus comes from the agency_device reply. "0" asks for a name and registers the
        // device, "1" loads the agency page directly, and "2" asks the server again for the
        // current status.
        if (registStatus.equals("0")) {
          LayoutInflater inflater = LayoutInflater.from(AccountLoginActivity.this);
          View mView = inflater.inflate(R.layout.dialog_edit, null);
          EditText editText = mView.findViewById(R.id.editText);

          AlertDialog.Builder builder = new AlertDialog.Builder(AccountLoginActivity.this);
          builder.setTitle("請輸入你的姓名");
          builder.setView(mView);
          builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            registerAgencyDevice(editText.getText().toString());
            dialog.dismiss();
          });
          builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });
          builder.show();
        } else if (registStatus.equals("1")) {
          webView.setVisibility(View.VISIBLE);
          webContainer.setVisibility(View.GONE);
          // agencyMode is set before loadWebUrl so that the call loads this URL straight away
          // instead of session.jsp.
          agencyMode = true;
          loadingDialog = new LoadingDialog(AccountLoginActivity.this, 300);
          // Fills target base, "android", device id and client id, in that order, into the agency
          // page query string.
          String getUrl = String.format("%sweb-auth/app_agency.jsp?device_os=%s&device_id=%s&client_id=%s",
              SchoolApp.getInstance().getTargetUrlBase(),
              "android",
              SchoolApp.getInstance().getAppDeviceId(),
              SchoolApp.getInstance().getClientId()
          );
          loadWebUrl(getUrl);
        } else if (registStatus.equals("2")) {
          checkAgencyDevice();
        }
      }
    });

    showPasswordBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only the exact text-plus-password type counts as hidden. Any other type, including the
        // visible variation set here without TYPE_CLASS_TEXT, is switched back to hidden on the
        // next press.
        if (passEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
          passEdit.setInputType((InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
              InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
          showPasswordBtn.setImageResource(R.drawable.icon_showed_pw);
        } else {
          passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          showPasswordBtn.setImageResource(R.drawable.icon_show_pw);
        }
      }
    });

    showAccountBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (accountEdit.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
          accountEdit.setInputType(
              (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
          );
          showAccountBtn.setImageResource(R.drawable.icon_showed_pw);
        } else {
          accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          showAccountBtn.setImageResource(R.drawable.icon_show_pw);
        }
      }
    });

    showPhoneBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Toggles the phone field between a plain number and the number-password variation, using
        // an exact type comparison like the other two toggles.
        if (phoneEdit.getInputType() == InputType.TYPE_CLASS_NUMBER) {
          phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
          showPhoneBtn.setImageResource(R.drawable.icon_showed_pw);
        } else {
          phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
          showPhoneBtn.setImageResource(R.drawable.icon_show_pw);
        }
      }
    });
  }

  /**
   * Shows a loading dialog and stores the login name in config: the phone for parents, the account
   * for others. It then asks for the login secret; the WebView callbacks or the API replies
   * dismiss the dialog later.
   */
  private void startLogin() {
    loadingDialog = new LoadingDialog(this, 300);
    loadingDialog.setTimeoutMessage(getString(R.string.login_login_time_out));
    loadingDialog.setMessage(getString(R.string.loading_login));
    loadingDialog.show();
    if (loginType.equals("par")) {
      config.setAccountNo(phoneEdit.getText().toString());
    } else {
      config.setAccountNo(accountEdit.getText().toString());
    }
    requestLogin();
  }

  /**
   * Clears both WebView flags so that the coming loadWebUrl goes through session.jsp. Parents need
   * a phone like "0912345678" (09 plus eight digits); "912345678" is rejected. Other roles need an
   * account of 1 to 15 letters, digits or underscores, such as "abc_12", plus a non-empty
   * password.
   */
  private void validateAndLogin() {
    loginPending = false;
    agencyMode = false;
    if (loginType.equals("par")) {
      if (phoneEdit.getText().toString().equals("")) {
        new AlertDialog.Builder(this).setTitle(R.string.notice)
            .setMessage("請輸入手機號碼")
            .setPositiveButton(R.string.confirm, null)
            .show();
      } else {
        if (ValidationUtils.notMatches("^09[0-9]{8}$", phoneEdit)) {
          new AlertDialog.Builder(this).setTitle(R.string.error)
              .setMessage(R.string.account_register_input_correct_cellphone)
              .setPositiveButton(R.string.confirm, null)
              .show();
        } else {
          hideKeyboard();
          // The test number redirects every following request to the demo server before the
          // register lookup.
          if (testPhone.equals(phoneEdit.getText().toString())) {
            config.setTargetUrlBase("https://demo.example/");
          }
          // checkAppRegister repeats both phone checks and then queries the app_register service.
          checkAppRegister();
        }
      }
    } else {
      if (accountEdit.getText().toString().equals("")) {
        new AlertDialog.Builder(this).setTitle(R.string.notice)
            .setMessage(R.string.login_input_account)
            .setPositiveButton(R.string.confirm, null)
            .show();
      } else {
        if (!matchesPattern("[0-9a-zA-Z_]{1,15}$", accountEdit)) {
          new AlertDialog.Builder(this).setTitle(R.string.notice)
              .setMessage("請輸入正確的帳號")
              .setNeutralButton("確定", null)
              .show();
        } else {
          if (passEdit.getText().toString().equals("")) {
            new AlertDialog.Builder(this).setTitle(R.string.notice)
                .setMessage(R.string.login_input_password)
                .setPositiveButton(R.string.confirm, null)
                .show();
          } else {
            SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            // The policy screen is shown only on the first login, and the flag is stored false at
            // once. Even if the policy screen returns without RESULT_OK, it is not shown again,
            // and login then waits for the next button press.
            if (preferences.getBoolean("policy_login_first", true)) {
              startActivityForResult(
                  new Intent(AccountLoginActivity.this, AccountPolicyActivity.class),
                  policyRequestCode
              );
              editor.putBoolean("policy_login_first", false);
              editor.apply();
            } else {
              startLogin();
            }
            hideKeyboard();
          }
        }
      }
    }
  }

  /**
   * Pattern.matches has to match the whole text, so "a.b" fails the account pattern even though
   * "b" alone would match.
   */
  private boolean matchesPattern(String pattern, EditText ed) {
    String testString = ed.getText().toString();
    String patternStr = pattern;
    return Pattern.matches(patternStr, testString);
  }

  /**
   * Adds one switch button per entry of the server test array; an empty array adds none. Each
   * lambda captures its own entry.
   */
  private void addSchoolSwitches() {
    JSONArray serverUrls = SchoolApp.getInstance().getServerTest();
    if (serverUrls.length() < 1) return;
    for (int i = 0; i < serverUrls.length(); i++) {
      JSONObject jObj = serverUrls.optJSONObject(i);
      TextView schoolBtn = new TextView(this);
      LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
      );
      // LayoutParams margins are in pixels, so the 8 is not scaled by screen density.
      btnParams.setMargins(0, 8, 0, 0);
      schoolBtn.setLayoutParams(btnParams);
      schoolBtn.setTextColor(getResources().getColor(R.color.md_blue_500));
      schoolBtn.setTextSize(16f);
      schoolBtn.setText("切換".concat(jObj.optString("name")));
      schoolBtn.setOnClickListener(view -> switchSchool(jObj, view));
      directLoginLayout.addView(schoolBtn);
    }
  }

  /**
   * Blank fixed or Alle URLs fall back to targetURLBase, so an entry with only targetURLBase sets
   * all three URLs to it. The client id and secret are replaced too, but the program auth requests
   * made in onCreate are not sent again.
   */
  private void switchSchool(JSONObject jObj, View view) {
    Toast.makeText(this, "已切換".concat(jObj.optString("name")), Toast.LENGTH_LONG).show();
    SchoolApp.getInstance().setTargetUrlBase(jObj.optString("targetURLBase"));
    SchoolApp.getInstance()
        .setFixedTargetUrl(
            StringUtil.isBlank(jObj.optString("fixedTargetURLBase")) ?
                jObj.optString("targetURLBase") : jObj.optString("fixedTargetURLBase")
        );
    SchoolApp.getInstance()
        .setAllTargetUrl(
            StringUtil.isBlank(jObj.optString("AlleTargetURLBase")) ?
                jObj.optString("targetURLBase") : jObj.optString("AlleTargetURLBase")
        );
    SchoolApp.getInstance().setClientId(jObj.optString("clientID"));
    SchoolApp.getInstance().setClientSecret(jObj.optString("clientSecret"));
  }

  /**
   * Confirm opens the policy screen with the parent register code, and onActivityResult then opens
   * parent registration. Back sends the user to the teacher app's store page.
   */
  private void showRegisterCheckDialog() {
    LayoutInflater inflater = LayoutInflater.from(this);
    View mView = inflater.inflate(R.layout.dialog_check_reg, null);
    final AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setView(mView);
    AlleTextView cancelBtn = (AlleTextView) mView.findViewById(R.id.cancelBtn),
        confirmBtn = (AlleTextView) mView.findViewById(R.id.confirmBtn),
        backBtn = (AlleTextView) mView.findViewById(R.id.backBtn);
    confirmBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivityForResult(new Intent(AccountLoginActivity.this, AccountPolicyActivity.class),
            parentRegisterRequestCode
        );
        dialog.dismiss();
      }
    });
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=tw.com.gartavan.app.scss12.schteaapp")));
        } catch (ActivityNotFoundException e) {
          // Play Store not available, open the store page in a browser
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss12.schteaapp")));
        }
        dialog.dismiss();
      }
    });
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Sends only the device id; the "agency_device" reply decides whether the direct login panel and
   * its status are shown.
   */
  private void checkAgencyDevice() {
    try {
      JSONObject jObj = new JSONObject();
      jObj.put("deviceid", config.getAppDeviceId());
      AuthApi authApi = new AuthApi(this);
      authApi.postRequest("agency_device", config.getBaseUrl(),
          "web-app_program/rest/service/agency_device", jObj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Registers the device for agency login under the typed name; the "agency_device_regist" reply
   * runs checkAgencyDevice again to refresh the shown status.
   */
  private void registerAgencyDevice(String applyUser) {
    try {
      JSONObject jObj = new JSONObject();
      jObj.put("method", "regist");
      jObj.put("deviceid", config.getAppDeviceId());
      jObj.put("ostype", "0");
      jObj.put("typeno", config.getDeviceOs());
      jObj.put("osver", config.getVersion());
      jObj.put("apply_user", applyUser);
      AuthApi authApi = new AuthApi(this);
      authApi
          .postRequest("agency_device_regist", config.getBaseUrl(),
              "web-app_program/rest/service/agency_device", jObj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Called with the code cut from a redirect; the "getAccessToken" reply stores the tokens and
   * opens ChangeRoleActivity.
   */
  private void fetchAccessToken(String code) {
    try {
      JSONObject jObj = new JSONObject();
      jObj.put("ip", config.getTargetUrlBase());
      jObj.put("fixedip", config.getFixedTargetUrl());
      jObj.put("callback", config.getCodeProcessPath());
      jObj.put("client_id", config.getClientId());
      jObj.put("client_secret", config.getClientSecret());
      jObj.put("code", code);
      jObj.put("timeout_token", code);
      jObj.put("device_id", config.getAppDeviceId());
      AuthApi authApi = new AuthApi(this);

      authApi.requestAccessTokenByTimeout(jObj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Parents send their device id as the password, while other roles send the trimmed typed
   * password. The "getSecret" reply goes to handleSecret.
   */
  private void requestLogin() {
    Map<String, String> jsonData = new HashMap<>();
    if (loginType.equals("par")) {
      jsonData.put("username", phoneEdit.getText().toString().trim());
      jsonData.put("password", config.getAppDeviceId());
    } else {
      jsonData.put("username", accountEdit.getText().toString().trim());
      jsonData.put("password", passEdit.getText().toString().trim());
    }
    AuthApi authApi = new AuthApi(this);
    authApi.requestSecret(config.getTargetUrlBase(), jsonData);
  }

  /**
   * Asks the announce service for notices. When the login was not started from a server list,
   * country_id and schno are sent as "".
   */
  private void fetchServerAnnounce() {
    try {
      JSONObject jObj = new JSONObject();
      jObj.put("method", "schann");
      jObj.put("ostype", "1");
      jObj.put("appid", SchoolApp.getInstance().getAppId());
      jObj.put("domain", config.getTargetUrlBase());
      jObj.put("country_id", schoolInfo.optString("country_id"));
      jObj.put("schno", schoolInfo.optString("schno"));
      jObj.put("version_name", config.getRegion());
      jObj.put("version_id", getString(R.string.maintain_version_id));

      AuthApi authApi = new AuthApi(this);
      authApi.postRequest("getServerAnnounce", config.getScssUrl(),
          "web-app_program/rest/service/announce", jObj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Blocks input with a non-cancelable dialog until the "selectAppRegister" reply reaches
   * handleAppRegisterResult, which dismisses it.
   */
  private void checkAppRegister() {
    if (phoneEdit.getText().length() < 1) {
      new AlertDialog.Builder(this).setTitle(R.string.notice)
          .setMessage(R.string.account_register_input_cellphone)
          .setPositiveButton(R.string.confirm, null)
          .show();
      return;
    }

    if (ValidationUtils.notMatches("^09[0-9]{8}$", phoneEdit)) {
      new AlertDialog.Builder(AccountLoginActivity.this).setTitle(R.string.error)
          .setMessage(R.string.account_register_input_correct_cellphone)
          .setPositiveButton(R.string.confirm, null)
          .show();
      return;
    }
    loadingDialog = new LoadingDialog(this);
    loadingDialog.setMessage(getString(R.string.loading));
    loadingDialog.setCancelable(false);
    loadingDialog.show();

    JSONObject jObj = new JSONObject();
    try {
      jObj.put("phone", phoneEdit.getText().toString());
      jObj.put("deviceid", config.getAppDeviceId());
      jObj.put("app_type", "sch");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    AuthApi authApi = new AuthApi(this);
    authApi
        .postRequest("selectAppRegister", config.getTargetUrlBase(),
            "oauth_data/service/forall/app_register/select", jObj);
  }

  /**
   * A reply without ldapstatus counts as 3, meaning not registered. A value of 2 means the device
   * is not bound, and any other value goes straight to startLogin, which shows its own loading
   * dialog.
   */
  private void handleAppRegisterResult(JSONArray para, JSONObject extra) throws JSONException {
    loadingDialog.dismiss();
    int ldapStatus = 3;
    if (extra.has("ldapstatus")) {
      ldapStatus = extra.getInt("ldapstatus");
    }

    if (ldapStatus == 3) {
      String msg = String.format("%s尚未註冊帳號", phoneEdit.getText().toString());
      new AlertDialog.Builder(this).setTitle(R.string.notice)
          .setMessage(msg)
          .setPositiveButton(R.string.confirm, null)
          .show();
    } else {
      if (ldapStatus == 2) {
        // The test number binds the device directly instead of sending the user to SMS
        // verification.
        if (testPhone.equals(phoneEdit.getText().toString())) {
          addDevice();
        } else {
          LayoutInflater inflater = LayoutInflater.from(AccountLoginActivity.this);
          View mView = inflater.inflate(R.layout.dialog_normal, null);
          final AlertDialog dialog = new AlertDialog.Builder(AccountLoginActivity.this).create();
          dialog.setView(mView);

          AlleTextView title = (AlleTextView) mView.findViewById(com.youth.banner.R.id.title),
              message = (AlleTextView) mView.findViewById(R.id.message),
              cancelBtn = (AlleTextView) mView.findViewById(R.id.cancelBtn),
              confirmBtn = (AlleTextView) mView.findViewById(R.id.confirmBtn);
          title.setText("是否前往綁定");
          message.setText(
              "本裝置尚未綁定，若要綁定裝置需進行手機簡訊驗證，請確保您輸入的手機號碼，能夠順利接收簡訊。");
          confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Passes the phone on so the binding screen can send its SMS to the same number.
              Intent intent = new Intent(AccountLoginActivity.this, AccountAddDeviceActivity.class);
              intent.putExtra("phone", phoneEdit.getText().toString());
              startActivity(intent);
              dialog.dismiss();
            }
          });
          cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              dialog.dismiss();
            }
          });
          dialog.show();
        }
      } else {
        startLogin();
      }
    }
  }

  /**
   * Binds this device to the phone without SMS. The "updateAppRegister" reply then calls
   * requestLogin directly, skipping startLogin's dialog and account store.
   */
  private void addDevice() {
    loadingDialog = new LoadingDialog(this);
    loadingDialog.setMessage(getString(R.string.loading));
    loadingDialog.setCancelable(false);
    loadingDialog.show();
    JSONObject jObj = new JSONObject();
    try {
      jObj.put("method", "addDevice");
      jObj.put("phone", phoneEdit.getText().toString());
      jObj.put("deviceid", config.getAppDeviceId());
      jObj.put("authcode", "YOUR_AUTH_CODE");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    AuthApi authApi = new AuthApi(this);
    authApi
        .postRequest("updateAppRegister", config.getTargetUrlBase(),
            "oauth_data/service/forall/app_register/update", jObj);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result other than RESULT_OK is ignored. Comparing int with Integer unboxes, so the codes
    // 103 and 104 compare by value.
    if (resultCode == RESULT_OK) {
      // Parent registration returns the new account, which fills the phone field but does not log
      // in.
      if (requestCode == 101) {
        if (data != null) {
          String phone = data.getStringExtra("account");
          if (phone != null) {
            phoneEdit.setText(phone);
          }
        }
      } else if (requestCode == 102) {
        // This result can carry a new server URL and phone, and it then presses login, so the URL
        // must be set before the click.
        if (data != null) {
          String phone = data.getStringExtra("phone");
          String url = data.getStringExtra("server_url");
          if (url != null) {
            config.setTargetUrlBase(url);
          }
          if (phone != null) {
            phoneEdit.setText(phone);
          }
          loginBtn.performClick();
        }
      } else if (requestCode == parentRegisterRequestCode) {
        // The policy was accepted from the register dialog, so parent registration opens with the
        // school number and place-plus-name; its result comes back under 101.
        Intent intent = new Intent(this, AccountParentRegisterActivity.class);
        intent.putExtra("schno", schno);
        intent.putExtra("schname", String.format("%s%s", schPlace, schoolName));
        startActivityForResult(intent, 101);
      } else if (requestCode == policyRequestCode) {
        startLogin();
      }
    }
  }

  /**
   * Removes all WebView cookies and flushes the removal to storage; the context argument is not
   * read.
   */
  public void clearCookies(Context context) {
    Logger.log(tag, "Using clearCookies code for API >=22");
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();
  }

  /**
   * Each call installs a new WebViewClient and a new HtmlBridge under the name HTMLOUT. The client
   * captures url, so when session.jsp finishes it can load the real page.
   */
  public void loadWebUrl(final String url) {
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.addJavascriptInterface(new HtmlBridge(this), "HTMLOUT");
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        Toast.makeText(AccountLoginActivity.this,
                getString(R.string.login_connect_to) + config.getTargetUrlBase()
                    + getString(R.string.login_check_server), Toast.LENGTH_LONG)
            .show();
      }

      @Override
      public void onPageFinished(WebView view, String currentURL) {
        super.onPageFinished(view, currentURL);
        // getCookie can return null when the page set no cookies, so later checks test for null
        // first.
        cookies = CookieManager.getInstance().getCookie(currentURL);
        Logger.log(tag, "cookies present = " + (cookies != null));
        Logger.log(tag, "count = " + loadCount);
        Logger.log(tag, "開啟網頁畫面成功" + currentURL);

        ++loadCount;

        // After session.jsp, the real URL loads if the WebView has a JSESSIONID. Otherwise the
        // value fetched in onCreate, such as "JSESSIONID=ABC", is set for the target base first.
        // With neither, login stops with a session error.
        if (currentURL.contains("session.jsp")) {
          if (cookies != null && cookies.contains("JSESSIONID")) {
            webView.loadUrl(url);
          } else {
            if (jsessionId.length() > 0) {
              CookieManager cookieManager = CookieManager.getInstance();
              cookieManager.setAcceptCookie(true);
              cookieManager.setCookie(config.getTargetUrlBase(), jsessionId);
              webView.loadUrl(url);
            } else {
              loadingDialog.dismiss();
              new AlertDialog.Builder(AccountLoginActivity.this).setTitle(R.string.notice)
                  .setMessage("SESSION 異常，登入失敗")
                  .setPositiveButton(R.string.confirm, null)
                  .show();
            }
          }
        }

        // On the authorize or normal login page, the WebView covers the native form and the dialog
        // closes so the user can type into the page.
        if (currentURL.contains("oauth_auth/appauth.jsp")) {
          webView.setVisibility(View.VISIBLE);
          webContainer.setVisibility(View.GONE);
          loadingDialog.dismiss();
        }

        if (currentURL.contains("web-auth/auth/login/NormalLogin")) {
          webView.setVisibility(View.VISIBLE);
          webContainer.setVisibility(View.GONE);
          loadingDialog.dismiss();
        }

        // loadCount counts every finished page. For example, session.jsp makes it 1, the first
        // cardbirth page 2 (under 3, so it reloads), and the reload 3, which stops further
        // reloads.
        if (loadCount < 3 && currentURL.contains("verify/cardbirth")) {
          Logger.log(tag, "verify/cardbirth");
          webView.loadUrl(currentURL);
        }

        // Hand the page HTML to HtmlBridge to detect login errors
        if (currentURL.contains("web-auth/auth/login/UserAuth") || currentURL
            .contains(
                "oauth_auth/service/oauth2/authorize")) {
          // The injected script passes the page's html markup to HtmlBridge.showHTML, which
          // matches it against known error texts.
          webView.loadUrl("javascript:window.HTMLOUT.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
          String failingUrl) {
        // Network errors only show a toast; the loading dialog stays until its own timeout.
        Toast.makeText(AccountLoginActivity.this,
                getString(R.string.login_connect_to) + config.getTargetUrlBase()
                    + getString(R.string.login_check_server), Toast.LENGTH_LONG)
            .show();
      }

      @Override
      public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        Logger.log(tag, error.toString());
        // Cancelling the handler stops the page load, and login ends with a certificate error
        // dialog.
        handler.cancel();
        loadingDialog.dismiss();
        new AlertDialog.Builder(AccountLoginActivity.this).setTitle(R.string.notice)
            .setMessage("憑證錯誤，登入失敗")
            .setPositiveButton(R.string.confirm, null)
            .show();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.log(tag, "網頁URL變更" + url);
        // The code runs from just after "code=" to the next '&', so "...?code=XYZ&state=1" gives
        // "XYZ" and "...?code=XYZ" gives "XYZ".
        if (url.contains("code=")) {
          String first = url.substring(url.indexOf("code="));
          String temp = first.substring(5);
          String code = temp.split("&")[0];
          Logger.log(tag, "取得code值");
          if (!"".equals(code)) {
            // In open-id mode, the token is fetched only for the app_loginop.jsp redirect, and the
            // WebView is hidden first. Other code-bearing URLs just continue loading.
            if (loginPending) {
              if (url.contains("app_loginop.jsp")) {
                webView.setVisibility(View.GONE);
              } else {
                return super.shouldOverrideUrlLoading(view, url);
              }
            }
            fetchAccessToken(code);
          }
        }
        if (url.contains("code=error")) {
          if (url.contains("msg")) {
            // msg runs to the end of the URL. It is URL-decoded, then Base64 (URL-safe) decoded as
            // UTF-8 text for the toast and dialog.
            String first = url.substring(url.indexOf("msg="));
            String temp = first.substring(4);
            try {
              temp = URLDecoder.decode(temp, "UTF-8");
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
            Logger.log(tag, "錯誤訊息:" + temp);
            Logger.log(tag, temp);
            byte[] data = Base64.decode(temp, Base64.URL_SAFE);
            String text = new String(data, StandardCharsets.UTF_8);
            Logger.log(tag, "text = " + text);
            Toast.makeText(AccountLoginActivity.this, text, Toast.LENGTH_SHORT).show();
            // When the decoded text holds the custom-account string resource, the user is offered
            // the target site in an external browser instead.
            if (text.contains(getString(R.string.login_set_custom_account))) {
              new AlertDialog.Builder(AccountLoginActivity.this).setTitle(R.string.notice)
                  .setMessage(R.string.login_go_to_login)
                  .setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      Intent betIntent = new Intent(Intent.ACTION_VIEW);
                      betIntent.setData(Uri.parse(config.getTargetUrlBase()));
                      startActivity(betIntent);
                    }
                  })
                  .setNeutralButton("取消", null)
                  .show();
            } else {
              new AlertDialog.Builder(AccountLoginActivity.this).setTitle(R.string.notice)
                  .setMessage(text)
                  .setPositiveButton(R.string.confirm, null)
                  .show();
            }
            loadingDialog.dismiss();
          } else {
            // With no msg, only an error_description triggers the generic failure toast; other
            // error redirects leave the dialog open.
            if (url.contains("error_description")) {
              Toast.makeText(AccountLoginActivity.this, getString(R.string.login_fail),
                  Toast.LENGTH_SHORT).show();
              loadingDialog.dismiss();
            }
          }
        }
        // Falls back to the WebViewClient default, so the WebView goes on loading the URL itself.
        return super.shouldOverrideUrlLoading(view, url);
      }
    });
    String newURL = config.getTargetUrlBase()
        .concat("session.jsp");
    // Open-id and agency loads go straight to the given URL; all others start at session.jsp and
    // reach the URL in onPageFinished.
    if (loginPending || agencyMode) {
      webView.loadUrl(url);
    } else {
      webView.loadUrl(newURL);
    }
  }

  @Override
  public void onTopBarBack() {
    // Back steps out one layer at a time: the direct login panel, then the WebView, then the input
    // block of the kid and county apps back to the role chooser, and otherwise it closes the
    // activity.
    if (directLoginLayout.getVisibility() == View.VISIBLE) {
      scrollView.setVisibility(View.VISIBLE);
      directLoginLayout.setVisibility(View.GONE);
    } else {
      if (webView.getVisibility() == View.VISIBLE) {
        webView.setVisibility(View.GONE);
        webContainer.setVisibility(View.VISIBLE);
      } else {
        if (inputLayout.getVisibility() == View.VISIBLE && (
            getPackageName().equals("tw.com.gartavan.app.scss12.kidapp") ||
                getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp") ||
                getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")
        )) {
          inputLayout.setVisibility(View.GONE);
          roleLayout.setVisibility(View.VISIBLE);
        } else {
          finish();
        }
      }
    }
  }

  @Override
  public void onTopBarAction() {

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first back-key event goes to onTopBarBack; repeated key events and other keys keep
    // the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      onTopBarBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Only the first array element is read. An empty array or a missing secret loads nothing and
   * leaves the loading dialog open. The format receives target base, fixed URL, callback path,
   * client id, device id and secret, in that order.
   */
  public void handleSecret(JSONArray para) throws JSONException {
    if (para.length() > 0) {
      JSONObject secretObj = para.getJSONObject(0);
      if (secretObj.has("secret")) {
        String secret = secretObj.getString("secret");
        String loginUrl = String.format(
            config.getAuthorizeUrlFormat(),
            config.getTargetUrlBase(),
            config.getFixedTargetUrl(),
            config.getCodeProcessPath(),
            config.getClientId(),
            config.getAppDeviceId(),
            secret
        );
        Logger.log(tag, "loginUrl created");
        loadWebUrl(loginUrl);
      }
    }
  }

  @Override
  public void onTopBarSecondaryAction() {

  }

  /**
   * The host depends on the target base. Four fixed hosts are queried directly, a base containing
   * either app package name uses the scss URL, and all others use the Alle URL. The reply returns
   * under progName, so "par_reg" and "login_openid" each need a matching case in onSuccess.
   */
  protected void requestProgramAuth(String progName) {
    try {
      JSONObject jObj = new JSONObject();
      jObj.put("program_name_en", progName);
      AuthApi authApi = new AuthApi(this);
      if (config.getTargetUrlBase()
          .contains(
              "county-a.example") ||
          config.getTargetUrlBase()
              .contains(
                  "county-b.example") ||
          config.getTargetUrlBase()
              .contains("county-c.example") ||
          config.getTargetUrlBase()
              .contains("staging.example")) {
        authApi.postRequest(progName, config.getTargetUrlBase(),
            "web-app_program/rest/service/auth", jObj);
      } else if (config.getTargetUrlBase()
          .contains("tw.com.gartavan.app.scss12.schapp") ||
          config.getTargetUrlBase()
              .contains("tw.com.gartavan.app.scss12.schteaapp")
      ) {
        authApi.postRequest(progName, config.getScssUrl(),
            "web-app_program/rest/service/auth", jObj);
      } else {
        authApi.postRequest(progName, config.getAllTargetUrl(),
            "web-app_program/rest/service/auth", jObj);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onFail(String ApiName, String returnCode, final JSONObject para) {
    Logger.log(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
    switch (ApiName) {
      // A token failure only closes the dialog, on whichever thread delivered the failure.
      case "getAccessToken":
        loadingDialog.dismiss();
        break;

      default:
        runOnUiThread(new Runnable() {
          @Override
          public void run() {

            try {
              loadingDialog.dismiss();
              String message = "";
              if (para.has("message")) {
                message = para.getString("message");
              } else {
                message = getString(R.string.unkoown_error);
              }
              // Drops everything up to the first colon, so "E01:帳號錯誤" shows "帳號錯誤". With no colon,
              // indexOf gives -1 and the whole message stays.
              message = message.substring(message.indexOf(":") + 1);
              new AlertDialog.Builder(AccountLoginActivity.this).setTitle(R.string.error)
                  .setMessage(message)
                  .setPositiveButton(R.string.confirm, null)
                  .show();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
        break;
    }
  }

  @Override
  public void onSuccess(String ApiName, String returnCode, JSONObject extra, JSONArray para)
      throws JSONException {

    Logger.log(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para+ " extra = " + extra);

    switch (ApiName) {
      case "getAccessToken":
        // Both tokens must be present; otherwise the method returns and the loading dialog stays
        // open.
        if (extra.isNull("access_token")) {
          Logger.log(tag, "回傳參數 para.access_token 不存在，登入失敗");
          return;
        }

        if (extra.isNull("preauth_token")) {
          Logger.log(tag, "回傳參數 preauth.preauth_token 不存在，登入失敗");
          return;
        }

        config.setAuthCode(extra.optString("access_token"));
        config.setPreauthToken(extra.optString("preauth_token"));
        Logger.log(tag, "===== 登入成功! =====");

        if (agencyMode) {
          SharedPreferences preferences = PreferenceManager
                  .getDefaultSharedPreferences(this);
          SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean("is_agency", true);
          // Agency logins store an expiry time twelve hours ahead, in DateUtil's format, next to
          // the is_agency flag.
          String back12hr = DateUtil.getHoursLater(12);
          editor.putString("agency_time", back12hr);

          // Commit the edits!
          editor.apply();
        }

        loadingDialog.dismiss();

        Intent betIntent = new Intent(this, ChangeRoleActivity.class);
        betIntent.putExtra("sname", schoolName);
        betIntent.putExtra("fromLogin", true);
        betIntent.putExtra("loginType", loginType);
        // The typed password's digest, as the late sign-in kiosk compares it before it closes.
        if (passEdit.length() > 0) betIntent.putExtra("password", ValidationUtils.md5(passEdit.getText().toString().trim()));
        startActivity(betIntent);
        break;

      case "getSecret":
        handleSecret(para);
        break;

      case "selectAppRegister":
        handleAppRegisterResult(para, extra);
        break;

      case "updateAppRegister":
        requestLogin();
        break;

      case "par_reg":
        // The field map is emptied on every reply, and it is filled only when release_switch is
        // "0", with each school number as both key and value. menu seq keeps the switch, and the
        // parent register check reads it.
        config.setFieldMap(new HashMap<>());
        String release_switch = extra.optString("release_switch");
        config.setMenuSeq(release_switch);
        if (release_switch.equals("0")) {
          HashMap<String, String> regSch = config.getFieldMap();
          for (int i = 0; i < para.length(); i++) {
            String sno = para.getJSONObject(i).optString("schno");
            regSch.put(sno, sno);
          }
          config.setFieldMap(regSch);
        }
        // Rerunning role setup applies the new map to the register button and role choice.
        setupRoleLayout();
        break;

      case "getServerAnnounce":
        // An empty reply shows nothing. getBoolean below throws when a blocked announcement entry
        // lacks "blocked", which ends the whole reply handling.
        if (para.length() < 1 && extra.length() < 1) return;
        JSONArray showData = new JSONArray();
        boolean isMain = extra.optBoolean("blocked");
        for (int i = 0; i < para.length(); i++) {
          JSONObject jObj = para.getJSONObject(i);
          int annId = jObj.optInt("id");
          // When the server marks blocking, only blocked entries are shown; otherwise only unread
          // ones. For example, entries 1, 2 and 3 with 2 already read show 1 and 3.
          if (isMain) {
            boolean blocked = jObj.getBoolean("blocked");
            if (blocked) {
              showData.put(jObj);
            }
          } else {
            if (!AnnounceManager.getInstance(this).isRead(annId)) {
              showData.put(jObj);
            }
          }
        }
        if (showData.length() > 0) {
          Intent intent = new Intent(AccountLoginActivity.this, FullAnnounceActivity.class);
          intent.putExtra("showData", showData.toString());
          intent.putExtra("blocked", isMain);
          startActivity(intent);
        }
        break;

      case "login_openid":
        release_switch = extra.optString("release_switch");
        // Unlike the field map, the language map is not cleared first, so school numbers from
        // earlier replies remain.
        config.setSessionLang(release_switch);
        if (release_switch.equals("0")) {
          HashMap<String, String> langSch = config.getLanguageMap();
          for (int i = 0; i < para.length(); i++) {
            String sno = para.getJSONObject(i).optString("schno");
            langSch.put(sno, sno);
          }
          config.setLanguageMap(langSch);
        }
        setupRoleLayout();
        break;

      case "agency_device":
        // Only a reply with is_alle true swaps the login form for the direct login panel. A status
        // other than "0" to "2" leaves the status and button texts unchanged.
        if (extra.optBoolean("is_alle")) {
          scrollView.setVisibility(ScrollView.GONE);
          directLoginLayout.setVisibility(View.VISIBLE);
          registStatus = extra.optString("regist_status");
          deviceText.setText(SchoolApp.getInstance().getAppDeviceId());
          if (registStatus.equals("0")) {
            statusText.setText("尚未註冊");
            actionBtn.setText("開始註冊");
          } else if (registStatus.equals("1")) {
            statusText.setText("已註冊，可越位");
            actionBtn.setText("越位登入");
          } else if (registStatus.equals("2")) {
            statusText.setText("待審核，通過後請按重新整理");
            actionBtn.setText("重新整理");
          }
        }
        break;

      case "agency_device_regist":
        // After registering, the status is fetched again so that the panel shows the pending
        // state.
        checkAgencyDevice();
        break;

      default:
        break;
    }
  }

  // Receives the page HTML from the WebView and shows known login errors
  public class HtmlBridge {
    /**
     * Holds the activity passed by loadWebUrl; the dialogs below need an activity context to show.
     */
    Context context;

    HtmlBridge(Context context) {
      this.context = context;
    }

    /**
     * JavaScript calls this off the UI thread, so all dialog work is posted to the UI thread. The
     * checks run in order and only the first match shows a message. A page that matches none
     * leaves the loading dialog as it is.
     */
    @JavascriptInterface
    public void showHTML(String html) {
      Logger.log(tag, "html = " + html);
      runOnUiThread(() -> {
      if (html.contains("進行第三方驗證流程失敗")) {
        new AlertDialog.Builder(context).setTitle(R.string.notice)
            .setMessage("進行第三方驗證流程失敗\n未滿13歲的學生，欲使用校務服務，請聯繫資訊組長，謝謝。")
            .setPositiveButton(R.string.confirm, null)
            .show();
        loadingDialog.dismiss();
      } else if (html.contains("職務未設定")) {
        new AlertDialog.Builder(context).setTitle(R.string.notice)
            .setMessage("親愛的老師，您好：\n\n新學期尚未設定任何職務，請聯繫貴校系統管理人員進行您的職務設定，以確保您可使用系統，謝謝。")
            .setPositiveButton(R.string.confirm, null)
            .show();
        loadingDialog.dismiss();
      } else if (html.contains("client_id is not valid!")) {
        new AlertDialog.Builder(context).setTitle(R.string.notice)
            .setMessage("登入流程驗證資料client_id缺漏，請聯繫範例公司客服人員，謝謝。")
            .setPositiveButton(R.string.confirm, null)
            .show();
        loadingDialog.dismiss();
      } else if (html.contains("\u96ff\u8f3b\u9342\ufffd\ufffd\ufffd\ufffd\u6ee8\u8fc2\ufffd\ufffd\u784b\ufffd\u8763\u6f54\ufffd\u6f24\ufffd\u6eda\ufffd\ufffd!")) {
        new AlertDialog.Builder(context).setTitle(R.string.notice)
            .setMessage("使用者名稱或密碼不配對!")
            .setPositiveButton(R.string.confirm, null)
            .show();
        loadingDialog.dismiss();
      } else if (html.contains("java.lang.ArrayIndexOutOfBoundsException")) {
        new AlertDialog.Builder(context).setTitle(R.string.notice)
            .setMessage("職務列表設定錯誤")
            .setPositiveButton(R.string.confirm, null)
            .show();
        loadingDialog.dismiss();
      } else if (html.contains("NullPointerException")) {
        new AlertDialog.Builder(context).setTitle(R.string.notice)
            .setMessage("帳號異常")
            .setPositiveButton(R.string.confirm, null)
            .show();
        loadingDialog.dismiss();
      }
      });
    }
  }
}
