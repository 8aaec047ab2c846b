/*
 * Shows a full-brightness screen with three barcodes, their text, an amount and a date range, all
 * read from the JSON that CardPeoplePaymentActivity stores through SchoolApp.setUserInfo from its
 * getPayment reply. onCreate sets the layout and calls initialize, which must build the barcode
 * generator and bind the views before fillCardInfo uses them. With no stored JSON, an error dialog
 * appears and the views stay empty. The toolbar arrow and the back key both finish the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.Locale;

import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.util.DateUtil;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONObject;

import barcode.BarcodeGenerator;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class CardPeopleCodeImageActivity extends BaseActivity {
    private SchoolApp schoolApp;
    private UserInfo userInfo;
    BarcodeGenerator barcodeGenerator;

    private AlleTextView barcodeText1;
    private AlleTextView barcodeText2;
    private AlleTextView barcodeText3;
    private AlleTextView moneyText;
    private AlleTextView dateText;
    private ImageView barcodeImage1;
    private ImageView barcodeImage2;
    private ImageView barcodeImage3;
    private JSONObject cardData;
    /**
     * Locale.UK groups thousands with commas and uses a dot for decimals; initialize caps it at
     * three fraction digits, so 1234.5 shows as 1,234.5 and 200.0 as 200.
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.UK);

    private void loadCardData() {
        // fillCardInfo reads this once during initialize, so the screen reflects whatever record
        // SchoolApp held when the activity opened.
        cardData = SchoolApp.getInstance().getUserInfo();
    }

    private void initialize() {
        userInfo = SessionManager.from(this).getUserInfo();
        setupToolbar();
        numberFormat.setMaximumFractionDigits(3);
        barcodeGenerator = new BarcodeGenerator(this);
        // Maximize screen brightness while the barcodes are shown
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The override is a window attribute, so it applies only while this activity's window is
        // shown, not to the system brightness setting.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);
        // Order matters: cardData and the bound views must exist before fillCardInfo reads and
        // writes them, just as barcodeGenerator was created above for it.
        loadCardData();
        bindViews();
        fillCardInfo();
        setupEmpty();
    }

    private void onBackClicked(View view) {
        goBack();
    }

    private void fillCardInfo() {
        if (cardData != null) {
            Double money = Double.parseDouble(cardData.optString("money"));
            String sdate = cardData.optString("sdate");
            String edate = cardData.optString("edate");
            // Builds the validity range as start~end, with both ends passed through
            // DateUtil.formatDate using the same arguments.
            String date = String.format("%s~%s", DateUtil.formatDate(sdate, false, "7"), DateUtil.formatDate(edate, false, "7"));

            String barcodeStr1 = cardData.optString("barcode_1");
            // Each string is turned into a Bitmap here; Glide only displays the finished bitmap,
            // and the same string is shown as text under it.
            Bitmap barcode1 = barcodeGenerator.createBarcode(barcodeStr1);

            String barcodeStr2 = cardData.optString("barcode_2");
            Bitmap barcode2 = barcodeGenerator.createBarcode(barcodeStr2);

            String barcodeStr3 = cardData.optString("barcode_3");
            Bitmap barcode3 = barcodeGenerator.createBarcode(barcodeStr3);

            Glide.with(this)
                    .load(barcode1)
                    .into(barcodeImage1);
            barcodeText1.setText(barcodeStr1);

            Glide.with(this)
                    .load(barcode2)
                    .into(barcodeImage2);
            barcodeText2.setText(barcodeStr2);

            Glide.with(this)
                    .load(barcode3)
                    .into(barcodeImage3);
            barcodeText3.setText(barcodeStr3);

            // A money value of 1500 is shown as 1,500元.
            moneyText.setText(numberFormat.format(money).concat("元"));
            dateText.setText(date);

        } else {
            // Null cardData means no record was stored; only this dialog appears, and its confirm
            // button just closes the dialog, leaving the activity open.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error);
            dialog.setMessage("繳費三段式條碼資訊");
            dialog.setPositiveButton(R.string.confirm, null);
            dialog.show();
        }
    }

    private void bindViews() {
        dateText = (AlleTextView) findViewById(R.id.dateText);
        moneyText = (AlleTextView) findViewById(R.id.moneyText);
        barcodeText1 = (AlleTextView) findViewById(R.id.barcodeText1);
        barcodeText2 = (AlleTextView) findViewById(R.id.barcodeText2);
        barcodeText3 = (AlleTextView) findViewById(R.id.barcodeText3);
        barcodeImage1 = (ImageView) findViewById(R.id.barcode1);
        barcodeImage2 = (ImageView) findViewById(R.id.barcode2);
        barcodeImage3 = (ImageView) findViewById(R.id.barcode3);
    }

    private void setupEmpty() {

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
        // Adds the title bar the first time and replaces it when the container already holds a
        // fragment, so repeated setup never stacks two bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, titleFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, titleFragment);
            ft.commit();
        }
    }

    public void goBack() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.addActivity(this);
        setContentView(R.layout.models_card_people_code_image);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled, so holding the key calls finish
        // once; returning true skips the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
