/*
 * Lists the signed-in user's cards in a swipeable ViewPager. For the selected card it shows the
 * status, the rfidkeyout and rfidkey10 values and the dates, plus payment, applicant and receiver
 * panels while a reissue is pending. initPage sets the session user, adapter, loading dialog and
 * hideEduFields before bindViews, which reads them, then builds the top bar, wires listeners and
 * sends the list request. The "getList" result reaches onSuccess, and displayCardList then fills
 * the adapter and calls showCard. showCard stores the selected card in nowCard for the payment,
 * landscape-view and report-loss actions, and screens started with codes 1002 or 1243 trigger a
 * reload on return.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import pager.CardAdapter;
import pager.CardPageTransformer;

import java.util.ArrayList;
import java.util.List;

import app.core.NavigationBarFragment;
import app.core.Logger;
import app.core.SchoolApp;

import app.net.ApiRequest;

import app.util.DateUtil;

import app.callback.UploadResultHandler;

import model.UserInfo;

import base.BaseActivity;

import app.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.models.certificate.ChiayiCertificateActivity;
import tw.com.gartavan.app.scss12.schapp.models.certificate.MyCertificateActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class CardPeopleListActivity extends BaseActivity implements UploadResultHandler {

    /**
     * Simple class name used as the log tag, taken as everything after the last dot of the full
     * name, e.g. "x.y.CardPeopleListActivity" gives "CardPeopleListActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private UserInfo user;

    /**
     * Starts as an empty array so onApplyClick can scan it before the first response arrives;
     * displayCardList replaces it with each loaded list.
     */
    private JSONArray cardList = new JSONArray();

    private CardPagerAdapter cardAdapter;

    private ViewPager viewPager;

    private LinearLayout digitalCardBtn, qrcodeBtn, infoSpanLayout;

    private CardView statusBar, reportLossBtn, applyBtn, paymentStatusLayout, paymentBtn;

    private AlleTextView cardTypeText, statusText, keyoutText, key10Text, dateTitle, activeDateText, paymentStatusText,
            infoCardtypeText, infoNameText, infoIdnoText, infoBirthdayText, infoEduLevelTitle, infoEduLevelText, infoEmailText, infoTelText, infoPhoneText, infoResidenceAddressText, infoMailingAddressText, cardNameText, cardTelText, cardPhoneText, cardMailText, cardAddressText;

    private RelativeLayout infoLayout, cardLayout;

    private ConstraintLayout cardSpanLayout;

    private ImageView infoSpanImage, infoHeadshotImage, cardSpanImage, scaleBtn;

    private ProgressDialog loadingDialog;

    private CardPageTransformer pageHelper;

    /**
     * Card JSON last passed to showCard; null until the first non-empty list is shown, and left
     * unchanged when a reload returns no cards.
     */
    private JSONObject nowCard;

    /**
     * Index of the card on display; it is not reset between loads, so a reload after returning
     * from another screen calls showCard with the same index again.
     */
    private int currentPosition = 0;

    /**
     * Set in initPage before bindViews runs, because bindViews uses it to hide the education title
     * and value.
     */
    private boolean hideEduFields = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_card_people_list);

        initPage();
    }

    /**
     * Refreshes the status panel from cardList at the given index, and the status value picks one
     * of three layouts. "60" shows the open date and the report-loss button, and "80" shows the
     * stop-application date and the apply button. "20" shows the apply date, the payment row and
     * the collapsed applicant and receiver panels. Any other status matches no branch, so section
     * visibility stays as the previous card left it and only the fields after the branches change.
     * Any exception, including a bad index, is printed and ends the update at that point.
     */
    private void showCard(int position) {
        try {
            currentPosition = position;
            JSONObject jsonObj = cardList.getJSONObject(position);
            nowCard = jsonObj;
            Logger.print(tag, "nowCard = " + nowCard);

            String cardName = jsonObj.optString("cardname");
            String cardStatus = jsonObj.optString("status");
            String statusDesc = jsonObj.optString("statusdesc");
            String keyout = jsonObj.optString("rfidkeyout");
            String key10 = jsonObj.optString("rfidkey10");
            String openTime = DateUtil.formatDate(jsonObj.optString("opentime"), false, "71");
            String applyTime = DateUtil.formatDate(jsonObj.optString("applytime"), false, "71");

            //上半部
            cardTypeText.setText(cardName);
            // optString returns "" for a missing key, so a card without a status falls through all
            // three branches instead of throwing.
            if (cardStatus.equals("60")) {
                statusText.setText("開卡使用中");
                statusBar.setCardBackgroundColor(Color.parseColor("#33b487"));
                dateTitle.setText("開卡日期");
                activeDateText.setText(openTime);

                paymentStatusLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                cardLayout.setVisibility(View.GONE);
                applyBtn.setVisibility(View.GONE);
                reportLossBtn.setVisibility(View.VISIBLE);
            } else if (cardStatus.equals("80")) {
                statusText.setText("已停卡");
                statusBar.setCardBackgroundColor(Color.parseColor("#d83200"));
                dateTitle.setText("申請停卡日期");
                activeDateText.setText(applyTime);

                paymentStatusLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                cardLayout.setVisibility(View.GONE);
                applyBtn.setVisibility(View.VISIBLE);
                reportLossBtn.setVisibility(View.GONE);
            } else if (cardStatus.equals("20")) {
                String chargeStatus = jsonObj.optString("chargestatus");
                statusText.setText("申請補發中");
                statusBar.setCardBackgroundColor(Color.parseColor("#3387b4"));
                dateTitle.setText("申請日期");
                activeDateText.setText(applyTime);

                paymentStatusLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                infoSpanImage.setImageResource(R.drawable.icon_chevron_down);
                infoSpanLayout.setVisibility(View.GONE);
                cardLayout.setVisibility(View.VISIBLE);
                cardSpanImage.setImageResource(R.drawable.icon_chevron_down);
                cardSpanLayout.setVisibility(View.GONE);
                applyBtn.setVisibility(View.GONE);
                reportLossBtn.setVisibility(View.GONE);

                // Only the exact value "1" counts as paid; any other or missing chargestatus shows
                // the unpaid text in red together with the payment button.
                if (chargeStatus.equals("1")) {
                    paymentStatusText.setText("繳費完成");
                    paymentStatusText.setTextColor(Color.parseColor("#00a04a"));
                    paymentBtn.setVisibility(View.GONE);
                } else {
                    paymentStatusText.setText("尚未繳費");
                    paymentStatusText.setTextColor(Color.parseColor("#b50000"));
                    paymentBtn.setVisibility(View.VISIBLE);
                }

                JSONObject applyObj = jsonObj.optJSONObject("apply");
                JSONObject receiverObj = jsonObj.optJSONObject("receiver");

                if (applyObj != null) {
                    String picBinary = applyObj.optString("picture");
                    // The headshot URL is the target base URL plus
                    // "oauth_download/service/binary/" plus the picture id from the apply object,
                    // the same pattern loadCardImage uses for card faces.
                    String picture = SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(picBinary);
                    String type = applyObj.optString("cardname");
                    String name = applyObj.optString("name");
                    String idno = applyObj.optString("idno");
                    String birthday = DateUtil.formatDate(applyObj.optString("birthday"), false, "7");
                    String eduLevel = applyObj.optString("education");
                    String email = applyObj.optString("mail");
                    String tel = applyObj.optString("homephone");
                    String phone = applyObj.optString("mobilephone");
                    String residenceAddress = applyObj.optString("haddress");
                    String mailingAddress = applyObj.optString("caddress");

                    com.bumptech.glide.Glide.with(CardPeopleListActivity.this).load(picture).into(infoHeadshotImage);
                    infoCardtypeText.setText(type);
                    infoNameText.setText(name);
                    infoIdnoText.setText(idno);
                    infoBirthdayText.setText(birthday);
                    infoEduLevelText.setText(eduLevel);
                    infoEmailText.setText(email);
                    infoTelText.setText(tel);
                    infoPhoneText.setText(phone);
                    infoResidenceAddressText.setText(residenceAddress);
                    infoMailingAddressText.setText(mailingAddress);
                }

                // Either nested object may be absent; its panel then keeps the texts set for the
                // last card that had one.
                if (receiverObj != null) {
                    String name = receiverObj.optString("name");
                    String tel = receiverObj.optString("phone");
                    String phone = receiverObj.optString("mobilephone");
                    String address = receiverObj.optString("address");
                    String email = receiverObj.optString("mail");

                    cardNameText.setText(name);
                    cardTelText.setText(tel);
                    cardPhoneText.setText(phone);
                    cardAddressText.setText(address);
                    cardMailText.setText(email);
                }
            }

            // Runs for every status. statusdesc from the card replaces whatever label the branch
            // put in statusText, and the two key fields are filled after the layout choice.
            statusText.setText(statusDesc);
            keyoutText.setText(keyout);
            key10Text.setText(key10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once from onCreate. It shows the loading dialog here, and displayCardList or onFailure
     * dismisses it when the request completes.
     */
    private void initPage() {
        user = SessionManager.getInstance(this).getUser();
        cardAdapter = new CardPagerAdapter();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();
        // these schools and apps do not show the education level fields
        hideEduFields = user.getSchoolCode().startsWith("05")
                || user.getSchoolCode().startsWith("20")
                || getPackageName().contains("changhuaschapp")
                || getPackageName().contains("yunlinschapp");

        // The order matters: bindViews needs user, cardAdapter and hideEduFields from above, and
        // bindListeners needs the views that bindViews looks up.
        bindViews();
        initPlaceholder();
        initTopBar();
        bindListeners();
        loadCardList();
    }

    private void initPlaceholder()  {
    }

    /**
     * Handles the list response. A non-empty list goes into the adapter, turns on page scaling and
     * shows the card at currentPosition. An empty list clears the status panel, shows a no-card
     * message with only the apply button and hides the pager.
     */
    private void displayCardList(JSONArray value) {
        loadingDialog.dismiss();
        cardList = value;
        if (value.length() > 0) {
            cardAdapter.setCards(value);
            cardAdapter.notifyDataSetChanged();
            pageHelper.enableScaling(true);
            viewPager.setVisibility(View.VISIBLE);
            showCard(currentPosition);
        } else {
            cardTypeText.setText("");
            statusText.setText("您目前沒有實體卡片");
            statusBar.setCardBackgroundColor(Color.parseColor("#3387b4"));
            dateTitle.setText("開卡日期");
            activeDateText.setText("");
            keyoutText.setText("");
            key10Text.setText("");

            paymentStatusLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            cardLayout.setVisibility(View.GONE);
            applyBtn.setVisibility(View.VISIBLE);
            reportLossBtn.setVisibility(View.GONE);

            viewPager.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the navigation bar with a back chevron that closes the activity and a plus icon that
     * calls applyCard, then places it in modeltopLayout.
     */
    private void initTopBar() {
        NavigationBarFragment nav = NavigationBarFragment.newInstance(this);
        View.OnClickListener leftLis = this::onBackClick;
        View.OnClickListener rightLis = this::onApplyButtonClick;
        float viewSize = getResources().getDimension(R.dimen.pic_size);
        float rightMargin = getResources().getDimension(R.dimen.margin_plus_half);
        Integer tintColor = Color.WHITE;
        ImageView view1 = nav.createImageView(R.drawable.icon_chevron_left, null, null,
                tintColor, leftLis);
        ImageView view2 =nav.createImageView(R.drawable.icon_plus, viewSize, viewSize,
                tintColor, rightLis);
        nav.addLeftView(view1);
        nav.addRightView(view2, rightMargin);
        nav.setTitle("線上補發卡");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replacing instead of adding when a fragment already occupies the container keeps a
        // single bar, for example when the system restored the old one after recreation.
        if(fm.findFragmentById(R.id.modeltopLayout) == null){
            ft.add(R.id.modeltopLayout, nav);
            ft.commit();
        }
        else{
            ft.replace(R.id.modeltopLayout, nav);
            ft.commit();
        }
    }

    // 呼叫 API 取得資料
    protected void loadCardList() {
        // Sends an empty JSON body to the target base URL with the app auth code. The activity
        // passes itself to ApiRequest and implements UploadResultHandler, whose onSuccess and
        // onFailure receive the result.
        try {
            ApiRequest request = new ApiRequest(this);
            JSONObject apiInfo = new JSONObject();
            request.send(SchoolApp.getInstance().getTargetUrlBase(), apiInfo,
                    SchoolApp.getInstance().getAuthCode());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void close() {
        this.finish();
    }

    /**
     * Triggers the apply button's listener, so the top-bar plus goes through the same status
     * checks in onApplyClick; performClick runs the listener even while applyBtn is hidden.
     */
    public void applyCard() {
        applyBtn.performClick();
    }

    /**
     * Only the "getList" endpoint is acted on; responses for other endpoint names are logged and
     * otherwise ignored.
     */
    @Override
    public void onSuccess(JSONArray response, String endpoint, JSONObject payload) {
        Logger.print(tag, "ApiName = " + endpoint + " para = " + response);
        switch(endpoint) {
            case "getList":
                displayCardList(response);
                break;
        }
    }

    /**
     * Dismisses the loading dialog and shows the server message in an error dialog, falling back
     * to the unkoown_error string when the error has no "message" key.
     */
    @Override
    public void onFailure(JSONObject error, String endpoint) {
        try {
            loadingDialog.dismiss();
            String errorMsg = error.has("message") ? error.getString("message") : this.getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon, e.g. "E12:Token expired"
            // becomes "Token expired"; with no colon indexOf gives -1, so substring(0) keeps the
            // whole text.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMsg).setPositiveButton(R.string.confirm,null).show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 1002 comes from the apply and payment screens and 1243 from report loss. The list reloads on
     * return whatever the resultCode, so backing out of those screens still refetches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 || requestCode == 1243) {
            loadCardList();
        }
    }

    /**
     * Looks up every view and sets up the pager; needs user and cardAdapter already set by
     * initPage.
     */
    private void bindViews() {
        qrcodeBtn = (LinearLayout) findViewById(R.id.qrcodeBtn);
        // The QR code entry stays visible only when the package name matches this one exact value.
        if (!getPackageName().equals("tw.com.ischool.ntpc"))
            qrcodeBtn.setVisibility(View.GONE);

        digitalCardBtn = (LinearLayout) findViewById(R.id.digitalCardBtn);
        // Users whose type is "par" do not get the digital card entry.
        if (user.getUserType().equals("par"))
            digitalCardBtn.setVisibility(View.GONE);

        // 圖片相關
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The transformer is given both the pager and the adapter; displayCardList turns its
        // scaling on only when there are cards.
        pageHelper = new CardPageTransformer(viewPager, cardAdapter);
        viewPager.setAdapter(cardAdapter);
        viewPager.setPageTransformer(false, pageHelper);
        // Keeps up to three pages on each side of the current one alive, so their CardViews stay
        // registered in the adapter until destroyItem clears them.
        viewPager.setOffscreenPageLimit(3);

        reportLossBtn = (CardView) findViewById(R.id.reportLossBtn);
        statusBar = (CardView) findViewById(R.id.statusBar);
        applyBtn = (CardView) findViewById(R.id.applyBtn);
        paymentStatusLayout = (CardView) findViewById(R.id.paymentStatusLayout);
        paymentBtn = (CardView) findViewById(R.id.paymentBtn);
        cardTypeText = (AlleTextView) findViewById(R.id.cardTypeText);
        statusText = (AlleTextView) findViewById(R.id.statusText);
        keyoutText = (AlleTextView) findViewById(R.id.keyoutText);
        key10Text = (AlleTextView) findViewById(R.id.key10Text);
        dateTitle = (AlleTextView) findViewById(R.id.dateTitle);
        activeDateText = (AlleTextView) findViewById(R.id.activeDateText);
        paymentStatusText = (AlleTextView) findViewById(R.id.paymentStatusText);
        infoCardtypeText = (AlleTextView) findViewById(R.id.infoCardtypeText);
        infoNameText = (AlleTextView) findViewById(R.id.infoNameText);
        infoIdnoText = (AlleTextView) findViewById(R.id.infoIdnoText);
        infoBirthdayText = (AlleTextView) findViewById(R.id.infoBirthdayText);
        infoEduLevelTitle = (AlleTextView) findViewById(R.id.infoEduLevelTitle);
        infoEduLevelText = (AlleTextView) findViewById(R.id.infoEduLevelText);
        infoEmailText = (AlleTextView) findViewById(R.id.infoEmailText);
        infoTelText = (AlleTextView) findViewById(R.id.infoTelText);
        infoPhoneText = (AlleTextView) findViewById(R.id.infoPhoneText);
        infoResidenceAddressText = (AlleTextView) findViewById(R.id.infoResidenceAddressText);
        infoMailingAddressText = (AlleTextView) findViewById(R.id.infoMailingAddressText);
        cardNameText = (AlleTextView) findViewById(R.id.cardNameText);
        cardTelText = (AlleTextView) findViewById(R.id.cardTelText);
        cardPhoneText = (AlleTextView) findViewById(R.id.cardPhoneText);
        cardMailText = (AlleTextView) findViewById(R.id.cardMailText);
        cardAddressText = (AlleTextView) findViewById(R.id.cardAddressText);

        if (hideEduFields) {
            infoEduLevelText.setVisibility(View.GONE);
            infoEduLevelTitle.setVisibility(View.GONE);
        }

        infoSpanImage = (ImageView) findViewById(R.id.infoSpanImage);
        infoHeadshotImage = (ImageView) findViewById(R.id.infoHeadshotImage);
        cardSpanImage = (ImageView) findViewById(R.id.cardSpanImage);
        scaleBtn = (ImageView) findViewById(R.id.scaleBtn);

        infoLayout = (RelativeLayout) findViewById(R.id.infoLayout);
        cardLayout = (RelativeLayout) findViewById(R.id.cardLayout);

        infoSpanLayout = (LinearLayout) findViewById(R.id.infoSpanLayout);
        cardSpanLayout = (ConstraintLayout) findViewById(R.id.cardSpanLayout);
    }

    /**
     * Wires click and paging listeners; must run after bindViews, since every target view is read
     * from its fields.
     */
    private void bindListeners() {
        qrcodeBtn.setOnClickListener(this::onQrcodeClick);
        digitalCardBtn.setOnClickListener(this::onDigitalCardClick);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The landscape-view button is hidden while a swipe is dragging or settling and
                // shown again once the pager is idle.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    scaleBtn.setVisibility(View.VISIBLE);
                else
                    scaleBtn.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                showCard(position);
            }

        });

        reportLossBtn.setOnClickListener(this::onReportLossClick);
        applyBtn.setOnClickListener(this::onApplyClick);

        paymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Falls back to "0" when the selected card has no cardentityid; the payment
                    // screen is started with code 1002 so the list reloads when it returns.
                    String id = nowCard.has("cardentityid") ? nowCard.getString("cardentityid") : "0";
                    Intent intent = new Intent(CardPeopleListActivity.this, CardPeoplePaymentActivity.class);
                    intent.putExtra("cardentityid", id);
                    startActivityForResult(intent, 1002);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        scaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nowCard is handed to the next screen through SchoolApp.setUserInfo rather than
                // as an intent extra.
                SchoolApp.getInstance().setUserInfo(nowCard);
                startActivity(new Intent(CardPeopleListActivity.this, CardPeopleLandCardViewActivity.class));
            }
        });

        // Toggles the applicant panel by its current visibility and switches the chevron to match;
        // onCardSpanToggle does the same for the receiver panel.
        infoSpanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoSpanLayout.getVisibility() == View.VISIBLE) {
                    infoSpanImage.setImageResource(R.drawable.icon_chevron_down);
                    infoSpanLayout.setVisibility(View.GONE);
                } else {
                    infoSpanImage.setImageResource(R.drawable.icon_chevron_up);
                    infoSpanLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        cardSpanImage.setOnClickListener(this::onCardSpanToggle);
    }

    /**
     * Opens the QR code check screen only when ImageCapture.checkPermission returns true;
     * otherwise the tap does nothing here.
     */
    private void onQrcodeClick(View v) {
        if (ImageCapture.checkPermission(this))
            startActivity(new Intent(this, QrcodeCheckActivity.class));
    }

    /**
     * School codes starting with "20" open ChiayiCertificateActivity; every other code opens
     * MyCertificateActivity.
     */
    private void onDigitalCardClick(View v) {
        if (user.getSchoolCode().startsWith("20")) {
            startActivity(new Intent(this, ChiayiCertificateActivity.class));
        } else {
            startActivity(new Intent(this, MyCertificateActivity.class));
        }
    }

    private void onReportLossClick(View v) {
        showReportLossDialog();
    }

    /**
     * Blocks a new application while any card is active ("60") or already in reissue ("20"); the
     * first such card found shows its notice and returns. For statuses ["80", "60"] the loop
     * reaches index 1 and shows the active-card notice, while for ["80"] alone it falls through
     * and opens the apply screen. An entry that fails to parse is skipped.
     */
    private void onApplyClick(View v) {
        for (int i = 0; i < cardList.length(); i++) {
            try {
                JSONObject card = cardList.getJSONObject(i);
                String status = card.optString("status");
                if (status.equals("60")) {
                    new AlertDialog.Builder(CardPeopleListActivity.this).setTitle(R.string.notice).setMessage("您尚有開卡使用中的卡片，不可申請補發卡。").setPositiveButton(R.string.confirm, null).show();
                    return;
                } else if (status.equals("20")) {
                    new AlertDialog.Builder(CardPeopleListActivity.this).setTitle(R.string.notice).setMessage("您有正在申請補發中的卡片，不可申請補發卡。").setPositiveButton(R.string.confirm, null).show();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Code 1002 makes onActivityResult reload the list after the apply screen closes.
        startActivityForResult(new Intent(CardPeopleListActivity.this, CardPeopleApplyActivity.class), 1002);
    }

    private void onCardSpanToggle(View v) {
        if (cardSpanLayout.getVisibility() == View.VISIBLE) {
            cardSpanImage.setImageResource(R.drawable.icon_chevron_down);
            cardSpanLayout.setVisibility(View.GONE);
        } else {
            cardSpanImage.setImageResource(R.drawable.icon_chevron_up);
            cardSpanLayout.setVisibility(View.VISIBLE);
        }
    }

    private void onBackClick(View v) {
        close();
    }

    private void onApplyButtonClick(View v) {
        applyCard();
    }

    /**
     * Only the first down event of the back key closes the activity; repeats from a held key fall
     * through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 按下 返回鍵
            close();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a custom confirmation before report loss. Confirm passes nowCard on and starts the
     * report-loss screen with code 1243, and cancel just closes the dialog.
     */
    private void showReportLossDialog() {
        // Returns at once when isRapidClick reports a rapid repeat, so a quick second tap does not
        // open another dialog.
        if (SchoolApp.getInstance().isRapidClick())
            return;

        View leaveView = LayoutInflater.from(this).inflate(R.layout.dialog_card_people_report_lost, null);
        AlertDialog.Builder reportLostDialog = new AlertDialog.Builder(this);
        reportLostDialog.setView(leaveView);

        TextView contentText = (AlleTextView) leaveView.findViewById(R.id.contentText);
        CardView cancelBtn = (CardView) leaveView.findViewById(R.id.cancelBtn);
        CardView confirmBtn = (CardView) leaveView.findViewById(R.id.confirmBtn);
        SpannableString span = new SpannableString("此為卡片遺失確認掛失停卡流程，若您的卡片仍在但故障或感應異常，請勿使用此功能! ! 請聯繫卡片背面票證公司電話為您檢測卡片。");
        // Span offsets are UTF-16 character indices into the literal with the end excluded, so
        // changing the text shifts which characters are colored.
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#fd0000")),2,10,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")),10,14,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // School codes starting with "05" get a longer message with one more colored range, so the
        // span is rebuilt from scratch with all three ranges.
        if (user.getSchoolCode().startsWith("05")) {
            span = new SpannableString("此為卡片遺失確認掛失停卡流程，若您的卡片仍在但故障或感應異常，請勿使用此功能! ! 請聯繫卡片背面票證公司電話為您檢測卡片。\n\n退款帳戶資訊限填卡片本人帳戶資料");
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#fd0000")),2,10,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")),10,14,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#3387b4")),64,80,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        contentText.setText(span);
        AlertDialog alertDialog = reportLostDialog.create();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                SchoolApp.getInstance().setUserInfo(nowCard);
                startActivityForResult(new Intent(CardPeopleListActivity.this, CardPeopleReportLossActivity.class), 1243);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Pager adapter holding one JSON object per card and, at the same index, the CardView
     * currently inflated for it, or null when that page is not alive; the CardAdapter methods
     * expose those views and the base elevation.
     */
    public class CardPagerAdapter extends PagerAdapter implements CardAdapter {

        private List<JSONObject> cardData;
        private List<CardView> cardViews;
        private float baseElevation;
        /**
         * Last position measured in setPrimaryItem; -1 means none yet, so the first primary call
         * counts as a change.
         */
        private int selectedPage = -1;

        public CardPagerAdapter() {
            cardData = new ArrayList<>();
            cardViews = new ArrayList<>();
        }

        /**
         * Replaces both lists with fresh ones of equal length, filling view slots with null so
         * positions line up with cardData; an entry that fails getJSONObject is stored as null.
         * Callers follow with notifyDataSetChanged, as displayCardList does.
         */
        public void setCards(JSONArray cards) {
            cardViews = new ArrayList<>();
            cardData = new ArrayList<>();

            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = null;
                try {
                    card = cards.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cardViews.add(null);
                cardData.add(card);
            }
        }

        @Override
        public int getCount() {
            return cardData.size();
        }

        /**
         * Inflates one card page, loads its image and records its CardView at the position so
         * getCardViewAt can return it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.activity_card_people_adapter, container, false);
            container.addView(view);
            JSONObject card = cardData.get(position);
            loadCardImage(card, view);

            CardView cardView = (CardView) view.findViewById(R.id.cardView);
            // The base elevation is read from the first CardView inflated and then kept. Max
            // elevation is set to four times it, e.g. a base of 2 gives a max of 8, leaving room
            // for a raised card.
            if (this.baseElevation == 0.0f) {
                this.baseElevation = cardView.getCardElevation();
            }
            cardView.setMaxCardElevation(this.baseElevation * 4.0f);
            cardViews.set(position, cardView);
            return view;
        }

        private void loadCardImage(JSONObject item, View view) {
            ImageView image = (ImageView) view.findViewById(R.id.image);
            // The card image is built from the layoutfront identifier. The default card icon is
            // applied through the placeholder(...) call.
            String layout = item.optString("layoutfront");
            String url = SchoolApp.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(layout);
            com.bumptech.glide.Glide.with(CardPeopleListActivity.this).load(url)
                    .placeholder(R.drawable.icon_card_default).into(image);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Only reacts when the primary page changes and the container is a DynamicHeightViewPager;
         * it then remembers the position and has the pager measure that page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (position != selectedPage) {
                if (!(container instanceof DynamicHeightViewPager)) {
                    return;
                }
                CardView cardView = (CardView) object;
                DynamicHeightViewPager pager = (DynamicHeightViewPager) container;
                if (cardView != null) {
                    selectedPage = position;
                    pager.measureCurrentView(cardView);
                }
            }
        }

        /**
         * Clears the view slot so getCardViewAt returns null for pages the pager has released.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            cardViews.set(position, null);
        }

        @Override
        public CardView getCardViewAt(int position) {
            return cardViews.get(position);
        }

        /**
         * Zero until the first page is inflated.
         */
        @Override
        public float getBaseElevation() {
            return this.baseElevation;
        }
    }
}
