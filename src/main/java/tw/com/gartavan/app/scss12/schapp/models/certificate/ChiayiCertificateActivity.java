/*
 * Shows the user's certificate card built from a server response plus the signed-in user's session
 * data. onCreate shows a loading dialog, builds the toolbar and sends one API request whose reply
 * comes back through the UploadResultHandler callbacks. onFailure shows the server's message.
 * onSuccess passes only replies named "getEntity" to showCertificate, which draws the card image,
 * school name and barcode and then reveals a button that opens a web page.
 */
package tw.com.gartavan.app.scss12.schapp.models.certificate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.session.SessionManager;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import barcode.BarcodeBitmapFactory;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

import app.net.ApiAgent;

public class ChiayiCertificateActivity extends BaseActivity implements UploadResultHandler {

    private final String TAG = ChiayiCertificateActivity.class.getSimpleName();

    private ImageView backgroundImage;
    private AlleTextView schoolNameText;
    private ImageView barcodeImage;
    private AlleTextView actionButton;
    /**
     * Shown in onCreate and dismissed by whichever callback arrives, onFailure or showCertificate.
     */
    private ProgressDialog loadingDialog;
    /**
     * Read once in onCreate; showCertificate later takes the school name and barcode value from it
     * rather than from the response.
     */
    private UserInfo userInfo;

    private void onBackButtonClick(View view) {
        closeActivity();
    }

    public void closeActivity() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chiayi_certificate);
        SchoolApp.getInstance().addActivity(this);

        SessionManager sessionManager = SessionManager.getInstance(this);
        userInfo = sessionManager.getCurrentUser();

        loadingDialog = new ProgressDialog(this);

        loadingDialog.setMessage("資料處理中");
        // Shown before the request is sent so it covers the whole wait until a callback dismisses
        // it.
        loadingDialog.show();

        // 畫面元件
        bindViews();

        // 標題列
        setupToolbar();

        // 要求資料
        requestCertificate();
    }

    private void bindViews() {
        backgroundImage = findViewById(R.id.bgImage);
        barcodeImage = findViewById(R.id.barcodePic);
        schoolNameText = findViewById(R.id.schnameText);
        actionButton = findViewById(R.id.btn);
    }

    private void setupToolbar() {
        NavigationBarFragment fragment = NavigationBarFragment.newInstance(this);
        ImageView backImageView = fragment.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackButtonClick);
        fragment.addLeftView(backImageView);
        fragment.setTitle("我的證件");
        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        // If a fragment already occupies the container, for example one restored by the
        // FragmentManager after recreation, it is replaced instead of a second one being stacked
        // on top.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, fragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, fragment);
            transaction.commit();
        }
    }

    protected void requestCertificate() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The request body carries only the method name; the auth code goes to callApi as a
            // separate argument.
            jsonObject.put("method", "getEntityByToken");
            ApiAgent apiAgent = new ApiAgent(this);

            apiAgent.callApi(SchoolApp.getInstance().getTargetUrlBase(), jsonObject, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject response, final String failedApiName) {
        try {
            loadingDialog.dismiss();

            // Falls back to the generic unknown-error string when the response has no "message"
            // key.
            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);

            // Keeps only the text after the first colon, so "E01:Token expired" shows "Token
            // expired"; with no colon indexOf gives -1 and substring(0) keeps the whole message.
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message.substring(message.indexOf(":") + 1))
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray msgAry, String apiName, JSONObject returnObj) throws JSONException {
        Logger.log(TAG, "ApiName = " + apiName + " para = " + msgAry);
        // Replies with any other API name are logged above and otherwise ignored, leaving the
        // loading dialog open.
        switch (apiName) {
            case "getEntity":
                showCertificate(msgAry);
                break;
        }
    }

    private void showCertificate(JSONArray msgAry) throws JSONException {
        try {
            // The dismiss is guarded so that a failure there cannot stop the card from being
            // drawn.
            loadingDialog.dismiss();
        } catch (Exception e) {
        }

        // An empty array shows an error and returns before any view is filled, so the action
        // button is never made visible.
        if (msgAry.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到卡片資料")
                    .setPositiveButton(R.string.confirm, null).show();

            return;
        }

        // Only the first card is used when several are returned.
        JSONObject cardObject = msgAry.getJSONObject(0);

        String imagePath = cardObject.optString("layout_front_base64");
        // optString gives an empty string for a missing key; the data-URI prefix is removed so
        // that only the base64 payload reaches the decoder.
        imagePath = imagePath.replace("data:image/png;base64,", "");

        Bitmap bitmap = ImageCapture.decodeBase64(imagePath);
        backgroundImage.setImageBitmap(bitmap);

        schoolNameText.setText(userInfo.getSchoolName());

        BarcodeBitmapFactory barcodeFactory = new BarcodeBitmapFactory(this);
        Bitmap qrcode = barcodeFactory.createBarcode(userInfo.getBarcodeValue());
        barcodeImage.setImageBitmap(qrcode);

        // The button appears only after a card has been drawn.
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the address to whatever browser the device offers.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.card-store.example/product_1445656.html"));
                startActivity(browserIntent);
            }
        });
    }


}
