/*
 * Runs the card fee screen: it fetches the payment record for the card id passed in the intent,
 * shows its image, fee and apply date, and offers a barcode option plus two online pay methods.
 * Every server call goes through ApiClient with this activity as callback; onSuccess routes
 * replies by API name to the three handle methods, and onFailure shows the server message.
 * handleGetPayment also stores the record in SchoolApp for CardPeopleCodeImageActivity. An online
 * payment opens the returned pay URL outside the app and sets payRedirect, so onResume asks for
 * the result on return; a WebView reaching the confirm page runs the same check.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.Locale;

import app.callback.UploadResultHandler;
import app.core.ProgressCallback;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.download.FileUtil;

import app.net.ApiClient;

import app.util.DateUtil;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class CardPeoplePaymentActivity extends BaseActivity implements UploadResultHandler, ProgressCallback {

    private UserInfo userInfo;
    private ImageCapture imageCapture;
    private FileUtil fileUtil;
    private LayoutInflater layoutInflater;
    /**
     * Each request replaces this with a new dialog; whichever reply or failure arrives dismisses
     * the one currently stored here.
     */
    private ProgressDialog progressDialog;
    /**
     * Simple class name for log lines: everything after the last dot, so the full name becomes
     * CardPeoplePaymentActivity.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);
    private LinearLayout payLayout;
    private AlleTextView cardDateText;
    private AlleTextView cardFeeText;
    private CardView convenienceBtn;
    private CardView creditBtn;
    private CardView lineBtn;
    private ImageView cardImage;
    private WebView webView;
    /**
     * Read from the intent extra cardentityid; sent as cardentityid by getPayment and as source_id
     * by both online pay requests.
     */
    private String cardEntityId;
    /**
     * Set by the two online pay buttons just before insertOnlinePay and reused by
     * updatePayConfirm; it stays null until one of those buttons is clicked.
     */
    private String payMethod;
    /**
     * True only from a redirect to the pay URL until the next updatePayConfirm, which clears it.
     */
    private boolean payRedirect = false;

    private void readCardEntityId() {
        cardEntityId = getIntent().getStringExtra("cardentityid");
    }

    private void initialize() {
        fileUtil = new FileUtil(this);
        imageCapture = new ImageCapture(this);
        userInfo = SessionManager.from(this).getUserInfo();
        layoutInflater = LayoutInflater.from(this);
        numberFormat.setMaximumFractionDigits(3);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // Shown before getPayment starts; handleGetPayment or onFailure dismisses it when the
        // reply comes back.
        progressDialog.show();
        // Views are bound before listeners and visibility are set on them, and the card id is read
        // before getPayment puts it into the request.
        bindViews();
        readCardEntityId();
        setupToolbar();
        setupPayClicks();
        getPayment();
        setupWebView();

        // Online payment buttons are only shown for these school codes
        if (userInfo.getSchoolCode().startsWith("05") || userInfo.getSchoolCode().startsWith("20")) {
            creditBtn.setVisibility(View.VISIBLE);
            lineBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides both buttons but keeps their space in the layout.
            creditBtn.setVisibility(View.INVISIBLE);
            lineBtn.setVisibility(View.INVISIBLE);
        }
    }

    private void handleOnlinePay(JSONArray para, JSONObject result) throws JSONException {
        // Dismissed first, so every outcome below, including the one that shows no dialog, leaves
        // no spinner on screen.
        progressDialog.dismiss();

        if (para.length() < 1) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error);
            dialog.setMessage("產生繳費資料失敗");
            dialog.setPositiveButton(R.string.confirm, null);
            dialog.show();
            return;
        }

        // The first element's value must be positive for the pay record to count as created; zero
        // or a missing value falls through to the error dialog.
        if (para.getJSONObject(0).optInt("value") > 0) {
            JSONObject charge = result.optJSONObject("charge");
            // If charge is absent or pay_redirect is false, nothing further happens and no message
            // appears.
            if((charge != null) && charge.optBoolean("pay_redirect")){
                String status = charge.optString("status");
                // Status 30 produces a notice dialog instead of a redirect.
                if(status.equals("30")){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.notice);
                    dialog.setMessage("此筆交易已付款！");
                    dialog.setPositiveButton(R.string.confirm, null);
                    dialog.show();
                }
                else {
                    // Set before leaving the app so onResume knows to request the payment result
                    // when the user comes back.
                    payRedirect = true;
                    String pay_url = charge.optString("pay_url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pay_url));
                    startActivity(intent);
                }
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error);
            dialog.setMessage("產生繳費資料失敗");
            dialog.setPositiveButton(R.string.confirm, null);
            dialog.show();
        }
    }

    /**
     * Opens the barcode screen, which reads the record that handleGetPayment stored in SchoolApp.
     */
    private void openCodeImage(View view) {
        Intent intent =new Intent(this, CardPeopleCodeImageActivity.class);
        startActivity(intent);
    }

    private void onBackClicked(View view) {
        goBack();
    }

    private void bindViews() {
        payLayout = (LinearLayout) findViewById(R.id.cardPayLayout);
        cardDateText = (AlleTextView) findViewById(R.id.cardPayDateText);
        cardFeeText = (AlleTextView) findViewById(R.id.cardPayFeeText);
        convenienceBtn = (CardView) findViewById(R.id.cardPayConvenienceBtn);
        creditBtn = (CardView) findViewById(R.id.cardPayCreditBtn);
        lineBtn = (CardView) findViewById(R.id.cardPayLineBtn);
        cardImage = (ImageView) findViewById(R.id.cardImage);
        webView = (WebView) findViewById(R.id.loginView);

    }

    private void setupPayClicks() {
        convenienceBtn.setOnClickListener(view -> openCodeImage(view));

        creditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // payMethod must be set before insertOnlinePay, which copies it into the
                // pay_method field.
                payMethod = "tspg";
                insertOnlinePay();
            }
        });

        lineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payMethod = "line_pay";
                insertOnlinePay();
            }
        });
    }

    private void setupToolbar() {
        NavigationBarFragment titleFragment = NavigationBarFragment.newInstance(this);
        View.OnClickListener listener_b = view -> onBackClicked(view);

        ImageView btn_b = titleFragment.createImageView(
                R.drawable.icon_chevron_left, null, null, -1, listener_b
        );

        titleFragment.addLeftView(btn_b);
        titleFragment.setTitle("線上補發卡");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, titleFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, titleFragment);
            ft.commit();
        }
    }

    private void handleGetPayment(JSONArray para) throws JSONException {
        progressDialog.dismiss();
        // An empty reply means no card record; confirming the dialog closes this screen, since
        // there is nothing to pay.
        if (para.length() < 1) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error);
            dialog.setMessage("找不到卡片資訊");
            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBack();
                }
            });
            dialog.show();
            return;
        }

        // Only the first record in the reply is used.
        JSONObject data = para.getJSONObject(0);

        Double money = Double.parseDouble(data.optString("money"));
        String layoutfront = data.optString("layoutfront");
        String url = SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(layoutfront);
        String date = DateUtil.formatDate(data.optString("applydate"), false, "72");
        Glide.with(this)
                .load(url)
                .placeholder(R.drawable.icon_card_default)
                .into(cardImage);
        // A money value of 1500 shows as $1,500.
        cardFeeText.setText("$".concat(numberFormat.format(money)));
        // Stores the whole record as SchoolApp's user info, the source of
        // CardPeopleCodeImageActivity's barcodes, amount and dates and of
        // CardPeopleLandCardViewActivity's image id.
        SchoolApp.getInstance().setUserInfo(data);
        cardDateText.setText(date.concat(" 申請辦卡"));
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.log(tag, "網頁開啟成功" + url);
                // Reaching the confirm page hides the WebView and asks the server for the payment
                // result.
                if(url.contains("web-card_fill/view/pay_confirm.html")){
                    webView.setVisibility(View.GONE);
                    updatePayConfirm();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log(tag, "網頁URL變更" + url);
                // The same check runs when the URL changes, before the new page has finished
                // loading.
                if(url.contains("web-card_fill/view/pay_confirm.html")){
                    webView.setVisibility(View.GONE);
                    updatePayConfirm();
                }

                // Returns the default decision, so the WebView goes on loading the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    private void handleUpdatePayConfirm(JSONArray para, JSONObject result) throws JSONException {
        progressDialog.dismiss();

        if (para.length() < 1) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error);
            dialog.setMessage("取得繳費結果失敗");
            dialog.setPositiveButton(R.string.confirm, null);
            dialog.show();
            return;
        }

        // As in handleOnlinePay, a non-positive first value counts as failure to get the result.
        if (para.getJSONObject(0).optInt("value") > 0) {
            JSONObject charge =  result.optJSONObject("charge");
            // Without a charge object no dialog appears.
            if (charge != null){
                // pay_result picks between success, whose confirm button closes the screen, and
                // failure, which leaves the screen open so another method can be tried.
                Boolean payResult = charge.optBoolean("pay_result");
                if(payResult){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.notice);
                    dialog.setMessage("繳費成功");
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    });
                    dialog.show();
                }
                else{
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.notice);
                    dialog.setMessage("繳費失敗");
                    dialog.setPositiveButton(R.string.confirm, null);
                    dialog.show();
                }
            }
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error);
            dialog.setMessage("取得繳費結果失敗");
            dialog.setPositiveButton(R.string.confirm, null);
            dialog.show();
        }
    }

    public void goBack() {
        finish();
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject result) throws JSONException {
        // ApiClient passes back the API name of the request; a name not listed below is ignored.
        Logger.log(tag, "ApiName = " + apiName + " para = " + para);

        switch (apiName) {
            case "insertOnlinePay":
                handleOnlinePay(para, result);
                break;
            case "getPayment":
                handleGetPayment(para);
                break;
            case "updatePayConfirm":
                handleUpdatePayConfirm(para, result);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject error, String apiName) {
        try {
            progressDialog.dismiss();

            String errorMessage = "";
            if (error.has("message"))
                errorMessage = error.getString("message");
            else
                errorMessage = getString(R.string.unkoown_error);

            // Keeps only the text after the first colon, so E01: Not found becomes " Not found",
            // while a message with no colon stays whole because indexOf returns -1 and
            // substring(0) copies everything.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error);
            dialog.setMessage(errorMessage);
            dialog.setPositiveButton(R.string.confirm, null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_card_people_payment);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on return from the outside pay page; updatePayConfirm clears the flag, so later
        // resumes do not repeat the check.
        if(payRedirect)
            updatePayConfirm();
    }

    protected void getPayment() {
        JSONObject postData = new JSONObject();

        try {
            postData.put("cardentityid", cardEntityId);
            ApiClient shareWorkplanApi = new ApiClient(this);
            // The reply arrives in onSuccess or onFailure under the name getPayment.
            shareWorkplanApi.getPayment(SchoolApp.getInstance().getTargetUrlBase(), postData, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void insertOnlinePay() {
        // A new dialog replaces the field, so the reply handler dismisses this one, not the one
        // from initialize.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject postData = new JSONObject();

        try {
            // updatePayConfirm sends exactly these fields, with the same card id and pay method.
            postData.put("source_schno", "DB2ADMIN");
            postData.put("source_table", "CARD_ENTITY");
            postData.put("source_id", cardEntityId);
            postData.put("pay_method", payMethod);
            postData.put("angular_module", "web-card_fill");
            ApiClient shareWorkplanApi = new ApiClient(this);
            shareWorkplanApi.insertOnlinePay(SchoolApp.getInstance().getTargetUrlBase(), postData, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updatePayConfirm() {
        // Cleared before the request so the next onResume does not send another check.
        payRedirect = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject postData = new JSONObject();

        try {
            postData.put("source_schno", "DB2ADMIN");
            postData.put("source_table", "CARD_ENTITY");
            postData.put("source_id", cardEntityId);
            postData.put("pay_method", payMethod);
            postData.put("angular_module", "web-card_fill");
            ApiClient shareWorkplanApi = new ApiClient(this);
            shareWorkplanApi.updatePayConfirm(SchoolApp.getInstance().getTargetUrlBase(), postData, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
