/*
 * Shows an activity's reward screen with up to three tabs (degree settings, prize exchange, prize
 * bidding), loads each tab's list from the web-ipoint service and lets the user exchange prizes or
 * bid with points. initData reads the Intent extras, binds views, builds the adapters and shows
 * only the tabs the activity data enables; onResume then calls selectTab, which sends the list
 * request. Each request shows the shared loadingDialog, and onSuccess or onFail dismisses it and
 * routes the reply by api name. Managers get AwdAdapter rows with edit buttons, other users a
 * three-column ExchangeAdapter grid whose dialogs stage values in fields that the submit methods
 * read.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedImageView;

import app.session.SessionManager;
import data.StudentRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.download.FileUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

/**
 * Serves as the callback for every AuthApi built with this; the name passed first to
 * postRequestWithParam comes back as the apiName that onSuccess switches on.
 */
public class IpointAwdActivity extends BaseActivity implements ApiCallback, ApiCallback4 {

    /**
     * Logger tag made of the text after the last dot of the full class name, e.g. a name ending in
     * .IpointAwdActivity gives IpointAwdActivity.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LayoutInflater inflater;
    /**
     * Shared busy indicator: every request method shows it, onSuccess and onFail dismiss it, and
     * the main click listener ignores taps while it is showing.
     */
    private ProgressDialog loadingDialog;
    private SchoolApp loginSession;
    private UserInfo userInfo;

    // ===== Intent/session 由 readIntentExtras() 填入 =====
    private JSONObject activityData;
    /**
     * Student whose points are read and spent. It is looked up only when the permit_idno extra is
     * not blank and stays null otherwise, while requestValidPoint, placeBid, updateExchangeRecord
     * and the record button all call its getters.
     */
    private StudentInfo permitUser;
    /**
     * Tab to show, as used by selectTab: 0 degree, 1 prize, 2 bid. It comes from the tag extra
     * (default 1), is overwritten by each selectTab call and is replayed by onResume.
     */
    private int currentTab;
    /**
     * True when opened from a chooser entry; it suppresses manager-only UI even when is_manage is
     * set, and makes the points fragment use the top_* extras instead of the session user.
     */
    private boolean fromChoose = false;
    private String topName = "";
    private String topSubName = "";
    private String topAccountRole = "";
    private String topSchoolNo = "";
    private Integer topUserId;
    /**
     * Points text shown in the points fragment until getValidPoint returns; it comes from the
     * hold_sum extra.
     */
    private String holdSum = "...";
    /**
     * Available points as formatted by IpointHelper.formatPoint from the getValidPoint reply; it
     * stays null until that reply arrives, and both the exchange and bid dialogs parse it.
     */
    private String availablePoint;
    /**
     * Total accumulated points (the sum field of getValidPoint) before used and bid points are
     * taken off; degree rows compare against it to decide whether to show the lock.
     */
    private int totalPoints = 0;
    /**
     * Mode handed to IpointPointFragment; empty until showExchangeTitle sets it to permit.
     */
    private String listMode = "";

    // ===== Dialog / 暫存 state =====
    private String commodityName;
    private String commodityMemo;
    /**
     * Together with commodityName, commodityMemo, supplyQuantity, endDate, typeId and
     * commodityUuid, this is what updateCommodity sends once an image upload reply arrives.
     */
    private int exchangePoint;
    private int supplyQuantity;
    private String endDate;
    private String typeId;
    private String commodityUuid;
    /**
     * fileHelper and imagePicker are created in initData; picturePreview is the view
     * onActivityResult previews into, and picturePath keeps the last chosen or captured image
     * path.
     */
    private FileUtil fileHelper;
    private ImageCapture imagePicker;
    private ImageView picturePreview;
    private String picturePath;
    private File tempPhotoFile = null;
    /**
     * Prize-list scratch state; each getPrizeList reply resets it together with uuidSet,
     * quantityList and the two joined strings below.
     */
    private JSONObject cachedData = new JSONObject();

    // ===== RecyclerView adapters / 資料集 =====
    private AwdAdapter awdAdapter;
    private ExchangeAdapter exchangeAdapter;
    private Set<String> uuidSet = new HashSet<>();
    /**
     * Holds one zero per prize row, appended in order while the getPrizeList reply is read.
     */
    private List<Integer> quantityList = new ArrayList<>();
    /**
     * Commodity uuid and quantity text staged by the exchange dialog's plus and minus buttons and
     * sent as commodity_uuids and exchange_quantitys by updateExchangeRecord.
     */
    private String commodityUuids = "";
    private String exchangeQuantities = "";
    /**
     * Both indices are set back to 0 whenever the prize tab is selected.
     */
    private int firstIndex = 0;
    private int lastIndex = 0;

    // ===== Views =====
    private AlleTextView degreeTab, prizeTab, bidTab;
    private FloatingActionButton addButton;
    private AlleTextView verifyText;
    private AlleTextView noDataText;
    private AlleTextView exchangeRecordButton;
    private AlleTextView titleText;
    /**
     * mainRecycler shows the degree and bid lists, giftRecycler the prize list; selectTab hides
     * both before each request.
     */
    private RecyclerView mainRecycler;
    private RecyclerView giftRecycler;

    // margins cache for drawables
    float margin;
    float halfMargin;

    /**
     * Opens a two-step exchange dialog for one prize: the number picker collects a quantity, the
     * confirm step shows the total, and a second confirm sends updateExchangeRecord. Both steps
     * live in one layout, and the visibility of numLayout and confirmLayout tells the cancel and
     * confirm cards which step is active.
     */
    private void showExchangeDialog(final JSONObject commodity) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_exchange_new, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyFullScreenDialog2);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();

        TextView titleTv = dialogView.findViewById(R.id.tv_title);
        TextView quantityTv = dialogView.findViewById(R.id.tv_quantity);
        TextView costTv = dialogView.findViewById(R.id.tv_cost);
        AlleTextView needTv = dialogView.findViewById(R.id.tv_need);
        AlleTextView num_tv = dialogView.findViewById(R.id.tv_num);
        AlleTextView numEt = dialogView.findViewById(R.id.tv_num_input);
        AlleTextView confirmButton = dialogView.findViewById(R.id.tv_confirm);
        AlleTextView coinText = dialogView.findViewById(R.id.coinText1);
        AlleTextView coinText2 = dialogView.findViewById(R.id.coinText2);
        AlleTextView coinText3 = dialogView.findViewById(R.id.coinText3);
        AlleTextView confirm_cost = dialogView.findViewById(R.id.confirm_cost);
        AlleTextView confirm_quantity = dialogView.findViewById(R.id.confirm_quantity);
        TextView confirmCommodityName = dialogView.findViewById(R.id.confirm_commodity);
        RoundedImageView img = dialogView.findViewById(R.id.img);
        ImageView plusButton = dialogView.findViewById(R.id.btn_plus);
        ImageView minusButton = dialogView.findViewById(R.id.btn_minus);
        FlexboxLayout confirmLayout = dialogView.findViewById(R.id.confirm_layout);
        LinearLayout numLayout = dialogView.findViewById(R.id.num_pick_layout);

        numLayout.setVisibility(View.VISIBLE);
        confirmLayout.setVisibility(View.GONE);
        View cancelCard = dialogView.findViewById(R.id.cardview_cancel);
        View confirmCard = dialogView.findViewById(R.id.cardview_confirm);

        DrawableBuilder.getInstance(this).solidColorHex("#1f62c7").cornerRadiusPx(1000).applyToViews(new View[]{coinText, coinText2, coinText3});
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(1).strokeHex(1, "#000000").padding(4, 4, 8, 8).applyTo(numEt);
        // One-element array so the anonymous listener can change the count; it starts at 0 each
        // time the dialog opens.
        final int[] sum = {0};
        String name = commodity.optString("name");
        String conuser = commodity.optString("con_user");
        String picture = commodity.optString("picture");
        String uuid = commodity.optString("uuid");
        // Local value that shadows the exchangePoint field, so every total in this dialog uses
        // this prize's own price.
        int exchangePoint = commodity.optInt("exchange_point");
        int restQuantity = commodity.optInt("rest_quantity");

        confirmButton.setText("兌換");
        confirmCommodityName.setText(name);
        // Plus and minus fall through to the refresh code after the switch, while cancel and
        // confirm return early, so the staged uuid and quantity change only on plus or minus taps.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_plus:
                        // 加一件，不能超過剩餘數量
                        if (sum[0] == restQuantity) {
                            // Example: rest_quantity 3 with the count already at 3 shows the
                            // shortage alert and the count stays 3.
                            showAlert(getString(R.string.notice), "數量不足");
                            return;
                        }
                        sum[0]++;
                        break;
                    case R.id.btn_minus:
                        // 減一件，不能小於 0
                        if (sum[0] == 0) {
                            showAlert(getString(R.string.notice), "兌換數量不得少於0");
                            return;
                        }
                        sum[0]--;
                        break;
                    case R.id.cardview_cancel:
                        // 如果在 confirm 畫面 cancel => 回數量選擇
                        // 若還在數量選擇 => 關閉 dialog
                        if (confirmLayout.getVisibility() == View.VISIBLE) {
                            numLayout.setVisibility(View.VISIBLE);
                            confirmLayout.setVisibility(View.GONE);
                            confirmButton.setText("兌換");
                        } else dialog.dismiss();
                        return;
                    // numLayout is GONE only in the confirm step, so a confirm tap there submits
                    // what the last plus or minus tap staged; since reaching that step needs a
                    // count above 0, at least one plus tap has staged it.
                    case R.id.cardview_confirm:
                        // confirm：
                        // 1) 數量選擇可見 => 檢查數量/點數 => 切換到確認畫面
                        // 2) 否則（確認畫面）=> 送出兌換並關閉 dialog
                        if (numLayout.getVisibility() == View.GONE) {
                            // this is confirm layout
                            updateExchangeRecord();
                            dialog.dismiss();
                        } else {
                            // The picker step refuses a zero count before checking points or
                            // switching to the confirm step.
                            if (sum[0] == 0) {
                                showAlert(getString(R.string.notice), "請選擇數量");
                                return;
                            }
                            // Example: price 30 and count 2 need 60 points; with 50 available
                            // after IpointHelper.parsePoint the alert shows and the dialog stays
                            // on the picker.
                            if (sum[0] * exchangePoint > IpointHelper.parsePoint(availablePoint)) {
                                showAlert(getString(R.string.notice), "您的點數不足");
                                return;
                            }
                            // switch from number picker to confirm layout
                            numLayout.setVisibility(View.GONE);
                            confirmLayout.setVisibility(View.VISIBLE);
                            confirmButton.setText("確定");
                        }


                        return;
                }
                // number pick 更新
                numEt.setText(sum[0] + "");
                // Refreshes every count and cost label, e.g. price 30 and count 2 shows 60點 on
                // both the picker and the confirm step, then stages the uuid and the count text
                // for updateExchangeRecord.
                confirm_quantity.setText(sum[0] + "");
                num_tv.setText(String.format("預計扣除點數 (數量%s)", numEt.getText().toString()));
                confirm_cost.setText(String.format("%d點", exchangePoint * sum[0]));
                needTv.setText(String.format("%d點", exchangePoint * sum[0]));
                commodityUuids = uuid;
                exchangeQuantities = numEt.getText().toString();
            }
        };
        plusButton.setOnClickListener(listener);
        minusButton.setOnClickListener(listener);
        confirmCard.setOnClickListener(listener);
        cancelCard.setOnClickListener(listener);

        // 圖片載入
        if (StringUtil.isBlank(picture)) {
            img.setImageResource(R.drawable.icon_ipoint_default_pic);
        } else {
            // Picture paths are relative and are appended to the session's target URL base; Glide
            // shows the default icon as placeholder while loading.
            String imgUrl = loginSession.getTargetUrlBase().concat(picture);
            Glide.with(this).load(imgUrl).placeholder(R.drawable.icon_ipoint_default_pic).into(img);
        }
        // Initial labels for count 0, so the expected deduction starts at 0點.
        quantityTv.setText(restQuantity + "");
        costTv.setText(exchangePoint + "點");
        titleTv.setText(name);
        numEt.setText(sum[0] + "");
        num_tv.setText(String.format("預計扣除點數 (數量%s)", numEt.getText().toString()));
        needTv.setText(String.format("%d點", sum[0] * exchangePoint));
    }

    /**
     * Converts the margin dimensions to dp for the record button's corners and padding, and draws
     * degreeTab in the selected style (black stroke) with the other two in grey; selectTab
     * restyles all three for the tab actually shown.
     */
    private void setupCardStyles() {
        halfMargin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        margin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);
        DrawableBuilder.getInstance(this).solidColorHex("#ff9e45").cornerRadiusPx(halfMargin).padding(halfMargin, halfMargin, margin, margin).applyTo(exchangeRecordButton);
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(200).strokeHex(1, "#000000").secondaryStrokeHex(1, "#000000").padding(8, 8, 8, 8).applyTo(degreeTab);
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(200).strokeHex(1, "#a4a4a4").secondaryStrokeHex(1, "#a4a4a4").padding(8, 8, 8, 8).applyToViews(new View[]{prizeTab, bidTab});
    }

    /**
     * Must run before setupCardStyles and setupClickListeners, which style and attach listeners to
     * these views.
     */
    private void bindViews() {
        degreeTab = findViewById(R.id.tv_awd_degree);
        prizeTab = findViewById(R.id.tv_awd_prize);
        bidTab = findViewById(R.id.tv_awd_bid);
        addButton = findViewById(R.id.btn_new);
        verifyText = findViewById(R.id.tv_verify);
        noDataText = findViewById(R.id.nodata);
        mainRecycler = findViewById(R.id.recyclerView);
        giftRecycler = findViewById(R.id.recyclerViewGift);
        exchangeRecordButton = findViewById(R.id.btn_exchange_record);
        titleText = findViewById(R.id.tv_title);
    }

    /**
     * One shared listener dispatches on the clicked view id for the add button, the three tabs,
     * the verify link and the record button.
     */
    private void setupClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 忙碌，阻止其他action
                if (loadingDialog.isShowing()) return;
                switch (view.getId()) {
                    case R.id.btn_new: {
                        // IpointHelper.awdTypes is rebuilt by initData from the reward kinds the
                        // activity enables, so an empty list means there is no kind to add.
                        if (IpointHelper.awdTypes.size() > 0) {
                            Intent intent = new Intent();
                            intent.putExtra("function", "newAwd");
                            intent.putExtra("data", activityData.toString());
                            intent.setClass(IpointAwdActivity.this, IpointNewAwdActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(IpointAwdActivity.this, "沒有可以新增的獎勵類別", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                    case R.id.tv_awd_degree:
                        // 切到學位設定列表
                        selectTab(0);
                        break;
                    case R.id.tv_awd_prize:
                        // 切到獎品兌換列表
                        selectTab(1);
                        break;
                    case R.id.tv_awd_bid:
                        // 切到競標列表
                        selectTab(2);
                        break;
                    case R.id.tv_verify:
                        Intent intent = new Intent(IpointAwdActivity.this, IpointAwdPrizeVerifyActivity.class);
                        intent.putExtra("data", activityData.toString());
                        startActivity(intent);
                        break;
                    case R.id.btn_exchange_record:
                        // From a chooser entry the record screen also gets the top_* extras; both
                        // branches pass permit_idno, which needs permitUser to be set.
                        if (IpointAwdActivity.this.fromChoose) {
                            startActivity(new Intent(IpointAwdActivity.this, IpointRecordActivity.class)
                                    .putExtra("data", activityData.toString())
                                    .putExtra("isAwdRecord", true)
                                    .putExtra("isPermitView", true)
                                    .putExtra("top_name", IpointAwdActivity.this.topName)
                                    .putExtra("top_sub_name", IpointAwdActivity.this.topSubName)
                                    .putExtra("top_account_role", IpointAwdActivity.this.topAccountRole)
                                    .putExtra("top_schno", IpointAwdActivity.this.topSchoolNo)
                                    .putExtra("top_userid", IpointAwdActivity.this.topUserId)
                                    .putExtra("permit_idno", permitUser.getIdno()));
                        } else {
                            startActivity(new Intent(IpointAwdActivity.this, IpointRecordActivity.class)
                                    .putExtra("data", activityData.toString())
                                    .putExtra("isAwdRecord", true)
                                    .putExtra("permit_idno", permitUser.getIdno()));
                        }


                        break;
                }
            }
        };

        addButton.setOnClickListener(listener);
        degreeTab.setOnClickListener(listener);
        prizeTab.setOnClickListener(listener);
        bidTab.setOnClickListener(listener);
        verifyText.setOnClickListener(listener);
        exchangeRecordButton.setOnClickListener(listener);
    }

    /**
     * Copies the launching Intent's extras into fields. A blank data extra gives an empty
     * JSONObject, so later optString and optBoolean reads return defaults; a data string that
     * fails to parse is only logged, and activityData then stays null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String activityDataStr = intent.getStringExtra("data");
        String permitIdno = intent.getStringExtra("permit_idno");
        holdSum = intent.getStringExtra("hold_sum");
        fromChoose = intent.getBooleanExtra("idFromChoose", false);
        // Default 1 opens the prize tab.
        currentTab = intent.getIntExtra("tag", 1);

        topName = intent.getStringExtra("top_name");
        topSubName = intent.getStringExtra("top_sub_name");
        topAccountRole = intent.getStringExtra("top_account_role");
        topSchoolNo = intent.getStringExtra("top_schno");
        // getIntExtra returns 0 when the extra is absent, so topUserId is never null after this.
        topUserId = intent.getIntExtra("top_userid", 0);

        try {
            activityData = StringUtil.isBlank(activityDataStr) ? new JSONObject() : new JSONObject(activityDataStr);
            if (!StringUtil.isBlank(permitIdno))
                permitUser = StudentRepository.getInstance(this).findByIdno(permitIdno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set-up order matters: extras first, since activityData and fromChoose drive everything
     * below, then views, styles and listeners, then fragments, adapters and tab visibility. No
     * list is requested here; the first load happens when onResume calls selectTab.
     */
    private void initData() {
        loginSession = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUser();
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        fileHelper = new FileUtil(this);
        imagePicker = new ImageCapture(this);

        readIntentExtras();
        bindViews();
        setupCardStyles();
        setupClickListeners();

        showActivityFragment();
        // The points fragment first shows hold_sum; the getValidPoint reply triggered by
        // showExchangeTitle later rebuilds it with the computed available points and listMode
        // permit.
        showPointsFragment(holdSum);
        // 非學校身份或由選擇入口進入 → 顯示兌換模式標題
        if (!("sch".equals(userInfo.getRole())) || fromChoose) {
            // For a role other than sch, or any chooser entry, points are fetched at start-up;
            // otherwise they are fetched when the prize tab is selected, which also calls
            // showExchangeTitle.
            showExchangeTitle();
        }

        // AwdAdapter always drives mainRecycler, which holds the degree and bid lists.
        awdAdapter = new AwdAdapter(this, new ArrayList<JSONObject>());
        mainRecycler.setLayoutManager(new LinearLayoutManager(this));
        mainRecycler.setAdapter(awdAdapter);

        // 管理者且非選擇入口：兩個列表都用 AwdAdapter
        if (activityData.optBoolean("is_manage") && !fromChoose) {
            // In manage mode both recyclers share one AwdAdapter, so a getPrizeList reply replaces
            // the same item list that degree and bid replies fill; otherwise prizes go to a
            // three-column ExchangeAdapter grid and the record button stays.
            giftRecycler.setLayoutManager(new LinearLayoutManager(this));
            giftRecycler.setAdapter(awdAdapter);
            exchangeRecordButton.setVisibility(View.GONE);
        } else {
            exchangeAdapter = new ExchangeAdapter(this, new ArrayList<JSONObject>());
            giftRecycler.setLayoutManager(new GridLayoutManager(this, 3));
            giftRecycler.setAdapter(exchangeAdapter);
        }

        // 根據活動設定，顯示允許的 tab(學位/獎品/競標)
        try {
            // awdTypes is a shared static list, reset here and filled in the order bid (03),
            // degree (01), prize (02) for each flag equal to the string 1; every tab starts GONE,
            // so only enabled ones show and checkTabVisible can skip the rest.
            IpointHelper.awdTypes = new ArrayList<>();

            degreeTab.setVisibility(View.GONE);
            prizeTab.setVisibility(View.GONE);
            bidTab.setVisibility(View.GONE);

            if (activityData.optString("awd_bid").equals("1")) {
                bidTab.setVisibility(View.VISIBLE);
                JSONObject awdData = new JSONObject();
                awdData.put("id", "03");
                awdData.put("name", "獎品競標");
                IpointHelper.awdTypes.add(awdData);
            }

            if (activityData.optString("awd_degree").equals("1")) {
                degreeTab.setVisibility(View.VISIBLE);
                JSONObject awdData = new JSONObject();
                awdData.put("id", "01");
                awdData.put("name", "學位設定");
                IpointHelper.awdTypes.add(awdData);
            }

            if (activityData.optString("awd_prize").equals("1")) {
                prizeTab.setVisibility(View.VISIBLE);
                JSONObject awdData = new JSONObject();
                awdData.put("id", "02");
                awdData.put("name", "獎品兌換");
                IpointHelper.awdTypes.add(awdData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 管理者新增按鈕顯示與否
        if (activityData.optBoolean("is_manage") && !fromChoose) addButton.setVisibility(View.VISIBLE);
        else addButton.setVisibility(View.GONE);
    }

    private void showBidDialog(final JSONObject commodity) {
        // availablePoint is parsed with Integer.valueOf here and in the dialog, unlike
        // showExchangeDialog which uses IpointHelper.parsePoint; e.g. 50 available against a price
        // of 60 stops with a toast before any dialog opens.
        int unitPoint = commodity.optInt("exchange_point");    // 兌換點數
        // Only the first 12 characters of edate are compared, as a number, with
        // DateUtil.getNow(12); a smaller value means the deadline has passed and no dialog opens.
        String endDateRaw = commodity.optString("edate");       // 截止時間

        // 點數不足直接擋下來
        if (Integer.valueOf(this.availablePoint) < unitPoint) {
            Toast.makeText(this, String.format("您的剩餘點數不足"), Toast.LENGTH_SHORT).show();
            return;
        }

        // 如果現在時間已超過截止時間，不允許再競標
        if (Long.parseLong(endDateRaw.substring(0, 12)) < Long.parseLong(DateUtil.getNow(12))) {
            Toast.makeText(this, "超過此商品的截止時間", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is created here but shown only at the end, after every listener is attached.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_bid_new, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setCancelable(true);
        b.setView(dialogView);
        final AlertDialog dialog = b.create();

        EditText bidPointInput = dialogView.findViewById(R.id.edit_point);      // 輸入欄
        TextView highestBidText = dialogView.findViewById(R.id.tv_highest);      // 顯示目前最高競標（且非即時）
        View btnCancel = dialogView.findViewById(R.id.cardview_cancel);
        View btnConfirm = dialogView.findViewById(R.id.cardview_confirm);
        View btnLess = dialogView.findViewById(R.id.cardview_less);
        View btnPlus = dialogView.findViewById(R.id.cardview_plus);

        // 目前最高競標點數（非即時）
        final int highestBidPoint = commodity.optInt("highest_bid_point");
        highestBidText.setText("目前最高出價(非即時)：" + highestBidPoint);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: highest bid 40 and 50 points available: typing 40 is refused, 41 passes
                // all three checks and is submitted, 51 is refused as too many points; text that
                // is not a number makes parseInt throw, which is caught, logged and leaves the
                // dialog open.
                String proposedPointText = bidPointInput.getText().toString();

                try {
                    // 不能低於等於目前最高
                    if (Integer.parseInt(proposedPointText) <= highestBidPoint) {
                        showAlert(getString(R.string.notice), String.format("競標點數不可低於%s", highestBidPoint));
                        return;
                    }

                    // 必須大於 0
                    if (Integer.parseInt(bidPointInput.getText().toString()) <= 0) {
                        showAlert(getString(R.string.notice), "競標點數必須大於0");
                        return;
                    }

                    // 不能超出自己剩餘點數
                    if (Integer.parseInt(bidPointInput.getText().toString()) > Integer.valueOf(availablePoint)) {
                        showAlert(getString(R.string.notice), "您的點數不足");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // OK → 送出競標
                placeBid(commodity, Integer.parseInt(proposedPointText));
                // The dialog closes as soon as the request is sent; the outcome arrives later as
                // the newBid toast in onSuccess.
                dialog.dismiss();
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus stops once the value reaches the available points, e.g. at 50 of 50 it
                // shows a toast instead of going to 51.
                int current = Integer.parseInt(bidPointInput.getText().toString());

                // 不能超過目前剩餘點數
                if (current < Integer.valueOf(availablePoint)) {
                    int next = current + 1;
                    bidPointInput.setText(String.valueOf(next));
                } else {
                    Toast.makeText(IpointAwdActivity.this, "點數不足", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minus never takes the value below 1.
                int current = Integer.parseInt(bidPointInput.getText().toString());

                // 不能小於 1
                if (current > 1) {
                    int next = current - 1;
                    bidPointInput.setText(String.valueOf(next));
                }
            }
        });

        dialog.show();
    }

    /**
     * This screen has no top-bar action.
     */
    @Override
    public void onTopBarAction() {
    }

    /**
     * Dismisses the loading dialog and routes each reply by the api name its request was sent
     * with. List replies tag every row with that name under method, which AwdAdapter uses to pick
     * a binder.
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject para, JSONArray response) throws JSONException {

        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + response + " extra = " + para);
        loadingDialog.dismiss();
        switch (apiName) {
            case "getDegree":   // 學位設定列表
            case "getBidList": { // 競標列表
                // 先隱藏兩個列表
                mainRecycler.setVisibility(View.GONE);
                giftRecycler.setVisibility(View.GONE);

                // 學位設定列表 和 競標列表
                if (response.length() > 0) {
                    mainRecycler.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);

                    // Each row is tagged with method so AwdAdapter.onBindViewHolder chooses
                    // bindDegreeItem or bindAwdItem for it.
                    List<JSONObject> jsonList = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject fullData = response.optJSONObject(i);
                        fullData.put("method", apiName);
                        jsonList.add(fullData);
                    }
                    awdAdapter.setItems(jsonList);
                } else {
                    // With an empty reply both lists stay hidden and only the no-data text shows.
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
            break;
            case "getPrizeList": {
                // 獎品列表
                mainRecycler.setVisibility(View.GONE);
                giftRecycler.setVisibility(View.GONE);
                // A fresh prize list discards all staged exchange state: the joined uuid and
                // quantity strings, per-row counts, cached data and the uuid set.
                commodityUuids = "";
                exchangeQuantities = "";
                quantityList = new ArrayList<>();
                cachedData = new JSONObject();
                uuidSet = new HashSet<>();

                if (response.length() > 0) {
                    giftRecycler.setVisibility(View.VISIBLE);
                    noDataText.setVisibility(View.GONE);

                    List<JSONObject> jsonList = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject fullData = response.optJSONObject(i);
                        fullData.put("method", apiName);
                        jsonList.add(fullData);

                        // Keeps quantityList the same length as the prize list, one zero per row.
                        quantityList.add(0);
                    }

                    // Must match the adapter choice made in initData: in manage mode prize rows go
                    // to the shared AwdAdapter, otherwise to ExchangeAdapter.
                    if (activityData.optBoolean("is_manage") && !fromChoose) {
                        awdAdapter.setItems(jsonList);
                    } else {
                        exchangeAdapter.setItems(jsonList);
                    }
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
            break;

            case "newBid": {
                // A msg in para is shown in place of the success text.
                if (para.has("msg")) {
                    Toast.makeText(IpointAwdActivity.this, para.optString("msg"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(IpointAwdActivity.this, "競標成功", Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case "endBid": {
                // The first response row's value must be positive for the close to count as done;
                // otherwise para's msg, or a default text, is shown in an alert.
                if (response.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(IpointAwdActivity.this, "結標完成", Toast.LENGTH_SHORT).show();
                } else {
                    String errorMessage = para.optString("msg", "結標失敗");
                    showAlert(getString(R.string.notice), errorMessage);
                }
            }
            break;

            case "updateCommodity":
            case "updateExchangeRecord": {
                JSONObject resultObj = response.optJSONObject(0);
                // A positive value means the update went through; onResume then runs
                // selectTab(currentTab) again, so the current list and points reload.
                int newId = resultObj.optInt("value");
                if (newId > 0) {
                    Toast.makeText(IpointAwdActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                    onResume();
                } else {
                    Toast.makeText(IpointAwdActivity.this, para.optString("msg", "操作失敗"), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case "getValidPoint": {
                // Example: sum 100, sum_used 30 and bid_used 20 give 50 available, formatted by
                // IpointHelper.formatPoint and pushed into a rebuilt points fragment, while
                // totalPoints keeps 100 for the degree locks.
                totalPoints = para.optInt("sum");
                int sumUsed = para.optInt("sum_used");
                int bidUsed = para.optInt("bid_used");
                availablePoint = IpointHelper.formatPoint(totalPoints - sumUsed - bidUsed);
                showPointsFragment(availablePoint);
            }
            break;
            case "getExchRecordList": {
                // Only a non-empty reply shows verifyText with the row count; selectTab hides it
                // again on every tab change.
                if (response.length() > 0) {
                    verifyText.setVisibility(View.VISIBLE);
                    verifyText.setText(String.format("%s筆獎品申請待審核 >", response.length()));
                }
            }
            break;

            default:
                // 圖片上傳完成後，以檔案路徑更新商品
                String apiNo = apiName.split("_")[0];
                // Upload replies carry the uploadData prefix before an underscore, so only the
                // part before the first underscore is compared.
                if (apiNo.equals("uploadData")) {
                    if (response.length() > 0) {
                        JSONObject data = response.getJSONObject(0);
                        if (!data.isNull("file_list")) {
                            JSONArray fileList = data.getJSONArray("file_list");
                            if (fileList.length() > 0) {
                                JSONObject file = fileList.getJSONObject(0);
                                if (!file.isNull("filefullpath")) {
                                    String filePath = file.getString("filefullpath");
                                    // Keeps the path from the first /central onward, e.g.
                                    // /x/central/a.png becomes /central/a.png, and sends it as the
                                    // commodity picture.
                                    filePath = filePath.substring(filePath.indexOf("/central"));

                                    updateCommodity(filePath);
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Posts the staged commodityUuids and exchangeQuantities with permitUser as the exchanger and
     * role std. When the logged-in user's role is not std, that user's school, id, name, post and
     * role are added as assist fields.
     */
    private void updateExchangeRecord() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("commodity_uuids", commodityUuids);
            paramObj.put("exchange_quantitys", exchangeQuantities);
            paramObj.put("method", "updateExchangeRecord");
            paramObj.put("activity_uuid", activityData.optString("uuid"));
            paramObj.put("exchange_schno", userInfo.getSchoolNo());             // 操作人所屬學校(或所在學校)
            paramObj.put("exchange_idno", permitUser.getIdno());               // 兌換者ID
            paramObj.put("exchange_name", permitUser.getName());               // 兌換者姓名
            paramObj.put("exchange_role", "std");                                     // 兌換者身份

            if (!"std".equals(userInfo.getRole())) {
                paramObj.put("assist_schno", userInfo.getSchoolNo());       // 代理登入者所屬學校
                paramObj.put("assist_idno", userInfo.getIdno());               // 代理登入者ID
                paramObj.put("assist_name", userInfo.getName());               // 代理登入者姓名
                paramObj.put("assist_posid", userInfo.getPosId());              // 代理登入者職務編號
                paramObj.put("assist_posname", userInfo.getPosName());           // 代理登入者職務
                paramObj.put("assist_role", userInfo.getRole());                 // 代理登入者身份
            }

            // Shares the exch/update endpoint with updateCommodity; the method field and the api
            // name tell the two apart in the request and in onSuccess.
            new AuthApi(this).postRequestWithParam("updateExchangeRecord", loginSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/update", paramObj, loginSession.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the commodity fields held in this activity plus the uploaded picture path. edate gets
     * 00 appended unless blank, and uuid is added only when commodityUuid is set.
     */
    private void updateCommodity(String uploadedImagePath) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("method", "updateCommodity");
            paramObj.put("activity_uuid", activityData.optString("uuid"));
            paramObj.put("type_id", typeId);
            paramObj.put("picture", uploadedImagePath);
            paramObj.put("name", commodityName);
            paramObj.put("memo", commodityMemo);
            paramObj.put("exchange_point", exchangePoint);
            paramObj.put("supply_quantity", supplyQuantity);
            paramObj.put("edate", StringUtil.isBlank(endDate) ? "" : endDate.concat("00"));
            if (!StringUtil.isBlank(commodityUuid))
                paramObj.put("uuid", commodityUuid);
            new AuthApi(this).postRequestWithParam("updateCommodity", loginSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/update", paramObj, loginSession.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a bid for one unit of the commodity under the commodity's own activity_uuid;
     * exchange_stdid is the child's student id when the user's role is par and the user's own
     * otherwise.
     */
    private void placeBid(JSONObject commodity, int bidPoint) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("method", "newBid");
            paramObj.put("activity_uuid", commodity.optString("activity_uuid"));
            paramObj.put("commodity_uuid", commodity.optString("uuid")); // 商品號碼
            paramObj.put("exchange_quantity", 1); // 兌換的數量
            paramObj.put("bid_point", bidPoint);    // 使用的點數
            paramObj.put("exchange_schno", userInfo.getSchoolNo());             // 操作人所屬學校(或所在學校)
            paramObj.put("exchange_idno", permitUser.getIdno());               // 兌換者ID
            paramObj.put("exchange_name", permitUser.getName());               // 兌換者姓名
            paramObj.put("exchange_role", "std");                                     // 兌換者身份
            paramObj.put("exchange_stdid", userInfo.getRole().equals("par") ? userInfo.getChildStdId() : userInfo.getStdId());                                 // 學生編號

            new AuthApi(this).postRequestWithParam("newBid", loginSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/insert", paramObj, loginSession.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches this activity's exchange records; onSuccess only counts the rows to label
     * verifyText.
     */
    private void requestExchangeRecords() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("method", "getExchRecordList");
            paramObj.put("activity_uuid", activityData.optString("uuid"));
            new AuthApi(this).postRequestWithParam("getExchRecordList", loginSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/select", paramObj, loginSession.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the record service for permitUser's points with get_valid_point set; the api name
     * getValidPoint differs from the method field getRecord, and onSuccess reads sum, sum_used and
     * bid_used from para.
     */
    private void requestValidPoint() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("method", "getRecord");
            paramObj.put("activity_uuid", activityData.optString("uuid"));
            paramObj.put("permit_idno", permitUser.getIdno());
            paramObj.put("get_valid_point", "1");
            new AuthApi(this).postRequestWithParam("getValidPoint", loginSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", paramObj, loginSession.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared list request: the same string is both the method field and the api name, so the reply
     * lands in the matching onSuccess case (getDegree, getPrizeList or getBidList).
     */
    private void requestList(String listMethod) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("method", listMethod);
            paramObj.put("activity_uuid", activityData.optString("uuid"));
            new AuthApi(this).postRequestWithParam(listMethod, loginSession.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/select", paramObj, loginSession.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all three tabs to the unselected style and hides both lists, then requests the chosen
     * tab's list and draws that tab selected. When the chosen tab is hidden, checkTabVisible calls
     * selectTab again with another position; since currentTab is set first, the last call leaves
     * its position for onResume.
     */
    private void selectTab(int position) {
        currentTab = position;
        noDataText.setVisibility(View.GONE);
        verifyText.setVisibility(View.GONE);

        // 把三個 tab 恢復成未選樣式
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(200).strokeHex(1, "#a4a4a4").secondaryStrokeHex(1, "#a4a4a4").padding(8, 8, 8, 8).applyToViews(new View[]{degreeTab, prizeTab, bidTab});
        degreeTab.setTextColor(Color.parseColor("#a4a4a4"));
        prizeTab.setTextColor(Color.parseColor("#a4a4a4"));
        bidTab.setTextColor(Color.parseColor("#a4a4a4"));

        giftRecycler.setVisibility(View.GONE);
        mainRecycler.setVisibility(View.GONE);

        switch (position) {
            case 0:
                // 學位設定
                if (!checkTabVisible(degreeTab, position)) return;

                requestList("getDegree");
                DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(200).strokeHex(1, "#000000").secondaryStrokeHex(1, "#000000").padding(8, 8, 8, 8).applyTo(degreeTab);
                degreeTab.setTextColor(Color.parseColor("#000000"));
                break;
            case 1:
                // 獎品兌換
                if (!checkTabVisible(prizeTab, position)) return;
                firstIndex = 0;
                lastIndex = 0;

                requestList("getPrizeList");
                showExchangeTitle();    // 上面顯示點數池

                DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(200).strokeHex(1, "#000000").secondaryStrokeHex(1, "#000000").padding(8, 8, 8, 8).applyTo(prizeTab);
                prizeTab.setTextColor(Color.parseColor("#000000"));

                if (activityData.optBoolean("is_manage") && !fromChoose) {
                    // Together with requestList and showExchangeTitle this puts a third request in
                    // flight; whichever reply arrives first dismisses the shared loadingDialog.
                    requestExchangeRecords();   // 管理者且非選擇入口時，另外查詢待審核的獎品兌換紀錄
                }
                break;
            case 2:
                // 獎品競標
                if (!checkTabVisible(bidTab, position)) return;
                requestList("getBidList");

                DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(200).strokeHex(1, "#000000").secondaryStrokeHex(1, "#000000").padding(8, 8, 8, 8).applyTo(bidTab);
                bidTab.setTextColor(Color.parseColor("#000000"));
                break;
            default:
                // 沒有可顯示的 tab
                if (!checkTabVisible(bidTab, position)) return;
                // Reached when the position is outside 0 to 2 and checkTabVisible lets it through,
                // e.g. -1 once every tab has turned out hidden.
                noDataText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 切換 tab 時，如果該 tab 在目前 layout 中被 GONE 了（活動未開放此功能）
     * 那就自動跳到前一個 tab。
     */
    private boolean checkTabVisible(View view, int position) {
        // Trace with prize and degree hidden but bid visible: selectTab(1) calls selectTab(0),
        // which calls selectTab(-1), whose default case lands here with bidTab visible and calls
        // selectTab(2). If bidTab is hidden too this returns true and the default case shows the
        // no-data text, ending the chain.
        if (position < 0) {
            // 已往前退到無效位置，而 view 目前是 VISIBLE，就直接切競標
            if (view.getVisibility() == View.VISIBLE) {
                selectTab(2);  // 2 = 競標
                return false;
            }
        } else {
            if (view.getVisibility() == View.GONE) {
                selectTab(position - 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Single-button alert that cannot be cancelled, used for every validation message in the
     * dialogs.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Shows the service's error text in an alert; a missing message falls back to the
     * unknown-error string.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject response) {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + response);
        loadingDialog.dismiss();

        try {
            String errorData = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. E1:not found shows not found; without a
            // colon indexOf returns -1 and the whole text is kept.
            errorData = errorData.substring(errorData.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorData)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    /**
     * Adds the header fragment with the activity name the first time and replaces it on later
     * calls, depending on whether modeltopLayout already holds a fragment.
     */
    private void showActivityFragment() {
        // 活動資訊的上半部
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, FragmentFactory.createModelTopFragment(activityData.optString("activity_name"), 4));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, FragmentFactory.createModelTopFragment(activityData.optString("activity_name"), 4));
            transaction.commit();
        }
    }

    /**
     * 切到獎品兌換的時候，要顯示目前剩餘點數，此函式顯示
     */
    private void showExchangeTitle() {
        requestValidPoint(); //<=取剩餘點數
        titleText.setText("獎品兌換");
        // Set before the getValidPoint reply arrives, so the rebuilt points fragment receives
        // permit as its mode.
        listMode = "permit";
    }

    /**
     * Builds a new IpointPointFragment on every call: from a chooser entry it uses the top_*
     * extras, otherwise the session user and this activity; it is added to ipoint_pub_top when
     * that container is empty and replaced otherwise.
     */
    private void showPointsFragment(String pointText) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment pointsFragment = fm.findFragmentById(R.id.ipoint_pub_top);
        IpointPointFragment tfp;
        if (fromChoose) {
            tfp = IpointPointFragment.newChooseInstance(listMode, topName, topSubName, topAccountRole, topSchoolNo, topUserId, pointText);
        } else {
            tfp = IpointPointFragment.newInstance(listMode, userInfo, pointText, this);
        }

        if (pointsFragment == null) {
            transaction.add(R.id.ipoint_pub_top, tfp);
            transaction.commit();
        } else {
            transaction.replace(R.id.ipoint_pub_top, tfp);
            transaction.commit();
        }
    }

    /**
     * Registers the activity with SchoolApp before set-up; the first list load follows in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_new);
        SchoolApp.getInstance().addActivity(this);
        initData();
    }

    /**
     * Handles the two picker results: a chosen file is resolved to a path and previewed only if it
     * exists, and a camera photo in tempPhotoFile is processed by imagePicker before its preview;
     * both record picturePath.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 9973:   // explorer
                // The file branch does not look at resultCode; a null data Intent is simply
                // skipped.
                if (data != null) {
                    String filePath = FileUtil.getPathFromUri(this, data.getData());
                    File file = new File(filePath);
                    if (file.exists()) {
                        picturePath = filePath;
                        showPicture(filePath, picturePreview);
                    } else {
                        showAlert("錯誤", "找不到檔案");
                    }
                }
                break;
            case 9981:   // camera
                // Acts only on RESULT_OK; if tempPhotoFile was never set, an alert asks to try
                // again.
                if (resultCode == RESULT_OK) {
                    if (tempPhotoFile != null) {
                        Logger.log(logTag, SchoolApp.getInstance().getScreenWidth() + ", " + tempPhotoFile.getAbsolutePath());
                        imagePicker.processPhoto(tempPhotoFile);

                        picturePath = tempPhotoFile.getAbsolutePath();
                        showPicture(tempPhotoFile.getAbsolutePath(), picturePreview);


                    } else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
        }
    }

    /**
     * Caps the preview at a fifth of the screen width and height, e.g. a 1080-pixel width gives
     * 216, and loads the image only if the file exists.
     */
    private void showPicture(String filePath, ImageView previewImage) {
        previewImage.setVisibility(View.VISIBLE);
        previewImage.setMaxWidth(loginSession.getScreenWidth() / 5);
        previewImage.setMaxHeight(loginSession.getScreenHeight() / 5);

        File imageFile = new File(filePath);
        if (imageFile.exists()) {
            Glide.with(this).load(imageFile.getAbsolutePath()).into(previewImage);
        }
    }

    /**
     * Runs after onCreate and after returning from any launched screen, so each return reloads the
     * current tab's list and points.
     */
    @Override
    protected void onResume() {
        super.onResume();
        selectTab(currentTab);
    }

    /**
     * Binds degree, prize and bid rows from one item layout; onBindViewHolder reads each row's
     * method tag to pick the binder, and setItems swaps the whole list.
     */
    public class AwdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public AwdAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Stores the given list reference and redraws every row.
         */
        public void setItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // ------------------------- item binders ------------------------- //

        /**
         * 1號：學位設定
         */
        private void bindDegreeItem(final JSONObject item, AwdViewHolder holder) {
            // ===== Data =====
            String picture = item.optString("picture");
            String name = item.optString("name");
            String memo = item.optString("memo");
            String exchangePoint = item.optString("exchange_point", "0"); // 累積點數
            String count = item.optString("count", "0"); // 達成人數

            // The memo shows only inside the degree block, which this binder makes visible.
            holder.memoText.setText(memo);

            // ===== Show/Hide layouts =====
            holder.degreeLayout.setVisibility(View.VISIBLE);

            // ===== Picture =====
            if (StringUtil.isBlank(picture)) {
                holder.picImage.setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String url = (IpointAwdActivity.this.loginSession.getTargetUrlBase()).concat(picture);
                Glide.with(IpointAwdActivity.this).load(url).placeholder(R.drawable.icon_ipoint_default_pic).into(holder.picImage);
            }

            // ===== Controls visibility =====
            holder.pointIcon.setVisibility(View.GONE);
            holder.needText.setVisibility(View.GONE);
            holder.bidText.setVisibility(View.GONE);

            // For non-managers or chooser entries the lock shows unless totalPoints reaches the
            // degree's exchange_point, e.g. 120 total against 100 unlocks it; totalPoints is 0
            // until getValidPoint returns, so rows bound earlier show the lock.
            if (!IpointAwdActivity.this.activityData.optBoolean("is_manage") || IpointAwdActivity.this.fromChoose) {
                holder.editCard.setVisibility(View.GONE);
                // 累積點數已達此設定點數，就不用上鎖
                if (IpointAwdActivity.this.totalPoints >= Integer.valueOf(exchangePoint)) {
                    holder.degreeLock.setVisibility(View.GONE);
                } else {
                    holder.degreeLock.setVisibility(View.VISIBLE);
                }
            }

            // ===== Texts =====
            holder.titleText.setText(name);

            String descriptions = String.format("累積點數：%s點\n達成人數：%s人", exchangePoint, count);
            SpannableString spanned = new SpannableString(descriptions);
            // Colours each number: startIndex is just past its label and endIndex adds the
            // number's length, e.g. 累積點數：100點 colours characters 5 to 8.
            int startIndex = descriptions.indexOf("累積點數：") + "累積點數：".length();
            int endIndex = startIndex + exchangePoint.length();
            spanned.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            startIndex = descriptions.indexOf("達成人數：") + "達成人數：".length();
            endIndex = startIndex + count.length();
            spanned.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(spanned);

            // ===== Actions =====
            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent dataObject = new Intent();
                    dataObject.putExtra("function", "newAwd");
                    dataObject.putExtra("data", IpointAwdActivity.this.activityData.toString());
                    dataObject.putExtra("awd_object", item.toString());
                    dataObject.putExtra("isDegree", true);
                    dataObject.setClass(IpointAwdActivity.this, IpointNewAwdActivity.class);
                    startActivity(dataObject);
                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only managers open the degree's list screen; permit_idno comes from
                    // IpointHelper.targetUser, not from permitUser.
                    if (!IpointAwdActivity.this.activityData.optBoolean("is_manage")) return;

                    Intent intent = new Intent(IpointAwdActivity.this, IpointDegreeListActivity.class);
                    intent.putExtra("activity_data", IpointAwdActivity.this.activityData.toString());
                    intent.putExtra("degree_data", item.toString());
                    intent.putExtra("permit_idno", IpointHelper.targetUser.optString("idno"));
                    startActivity(intent);
                }
            });
        }

        /**
         * 2號: 獎品兌換
         */
        private void bindPrizeItem(final JSONObject item, AwdViewHolder holder) {
            // ===== Data =====
            String picture = item.optString("picture");
            String name = item.optString("name");
            String exchangePoint = item.optString("exchange_point", "0");
            String supplyQuantity = item.optString("supply_quantity", "0");
            String restQuantity = item.optString("rest_quantity", "0");
            String edate = item.optString("edate");


            // ===== Picture =====
            if (StringUtil.isBlank(picture)) {
                holder.picImage.setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String url = (IpointAwdActivity.this.loginSession.getTargetUrlBase()).concat(picture);
                Glide.with(IpointAwdActivity.this).load(url).placeholder(R.drawable.icon_ipoint_default_pic).into(holder.picImage);
            }

            holder.titleText.setText(name);

            // ===== Show/Hide layouts =====
            holder.bidText.setVisibility(View.GONE);
            holder.prizeLayout.setVisibility(View.VISIBLE);
            holder.pointIcon.setVisibility(View.GONE);
            holder.contentText.setVisibility(View.GONE);

            // ===== Derived texts =====
            String quantityString = "無限";
            // The value 9999999999999 is shown as 無限; any other value becomes 剩餘N份.
            if (restQuantity.equals("9999999999999")) {
                quantityString = "無限";
            } else {
                quantityString = String.format("剩餘%s份", restQuantity);
            }

            // The deadline is formatted by DateUtil.formatDate as yyyy-MM-dd HH:mm in grey.
            holder.needText.setText("兌換期限 " + DateUtil.formatDate(edate, true, "yyyy-MM-dd HH:mm"));
            holder.needText.setTextColor(Color.parseColor("#9d9d9d"));
            holder.quantityText.setText(quantityString);

            double maxQuantity = Double.parseDouble(supplyQuantity);
            double currentQuantity = Double.parseDouble(restQuantity);
            holder.needPrizeText.setText(String.format("%s點", exchangePoint));

            // ===== Actions =====
            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Editing needs is_manage and no chooser entry, checked again at tap time.
                    if (!IpointAwdActivity.this.activityData.optBoolean("is_manage")) return;
                    if (IpointAwdActivity.this.fromChoose) return;

                    Intent dataObject = new Intent();
                    dataObject.putExtra("function", "newAwd");
                    dataObject.putExtra("data", IpointAwdActivity.this.activityData.toString());
                    dataObject.putExtra("awd_object", item.toString());
                    dataObject.setClass(IpointAwdActivity.this, IpointNewAwdActivity.class);
                    startActivity(dataObject);
                }
            });

            // Tapping a prize row does nothing; setting a no-op listener replaces any listener
            // left on a recycled holder.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 點擊無動作
                }
            });
        }


        /**
         * 3號: 獎品競標
         */
        private void bindAwdItem(final JSONObject item, AwdViewHolder holder) {
            // ===== Data =====
            String picture = item.optString("picture");
            String name = item.optString("name");
            String exchangePoint = item.optString("exchange_point", "0");
            String supplyQuantity = item.optString("supply_quantity", "0");
            String edate = item.optString("edate");
            String sum = item.optString("sum", "0");
            int bidTimes = item.optInt("bid_times");
            int highestBidPoint = item.optInt("highest_bid_point");
            String status = item.optString("status");

            // ===== Picture =====
            if (StringUtil.isBlank(picture)) {
                holder.picImage.setImageResource(R.drawable.icon_ipoint_default_pic);
            } else {
                String url = (IpointAwdActivity.this.loginSession.getTargetUrlBase()).concat(picture);
                Glide.with(IpointAwdActivity.this).load(url).placeholder(R.drawable.icon_ipoint_default_pic).into(holder.picImage);
            }

            // ===== Hide degree layout =====
            holder.degreeLayout.setVisibility(View.GONE);

            holder.pointIcon.setVisibility(View.VISIBLE);
            holder.needText.setVisibility(View.VISIBLE);
            holder.needText.setText(String.format("%s點", exchangePoint));

            // Managers without a chooser entry get the edit button and no bid button; everyone
            // else gets a bid button only when IpointHelper.targetUser's role is not sch (sch when
            // missing) and status is not 1.
            if (IpointAwdActivity.this.activityData.optBoolean("is_manage") && !IpointAwdActivity.this.fromChoose) {
                holder.editCard.setVisibility(View.VISIBLE);

                holder.bidText.setVisibility(View.GONE);
            } else {
                holder.editCard.setVisibility(View.GONE);

                if ("sch".equals(IpointHelper.targetUser.optString("role", "sch"))) {
                    holder.bidText.setVisibility(View.GONE);
                } else if ("1".equals(status)) {
                    // 已結標
                    holder.bidText.setVisibility(View.GONE);
                } else {
                    // 未結標
                    holder.bidText.setVisibility(View.VISIBLE);
                }
            }

            // ===== Texts =====
            Logger.log(IpointAwdActivity.this.logTag, name + "========status==========" + status);
            // A status of 1 appends (已結標) to the title.
            String titleString = status.equals("1") ? name.concat("(已結標)") : name;
            holder.titleText.setText(titleString);

            String qualityStr = "無限";
            // Same unlimited marker as the prize rows; any other count gets 份 appended.
            if (supplyQuantity.equals("9999999999999"))
                qualityStr = "無限";
            else
                qualityStr = supplyQuantity.concat("份");

            String content = String.format("競標數量：%s\n%s人已參加\n截止時間：%s", qualityStr, bidTimes, DateUtil.formatDate(edate, true, "yyyy-MM-dd HH:mm"));
            SpannableString spanned = new SpannableString(content);
            int startIndex = 5; // 競標數量：|
            int endIndex = qualityStr.length() + 4;
            spanned.setSpan(new ForegroundColorSpan(Color.parseColor("#2699fb")), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(spanned);

            // ===== Actions =====
            holder.bidText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bids go through showBidDialog, which checks points and the deadline again
                    // before opening.
                    showBidDialog(item);
                }
            });

            holder.editCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent dataObject = new Intent();
                    dataObject.putExtra("function", "newAwd");
                    dataObject.putExtra("data", IpointAwdActivity.this.activityData.toString());
                    dataObject.putExtra("awd_object", item.toString());
                    dataObject.setClass(IpointAwdActivity.this, IpointNewAwdActivity.class);
                    startActivity(dataObject);
                }
            });

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only managers open the bid list for this commodity; for others a row tap
                    // does nothing.
                    if (IpointAwdActivity.this.activityData.optBoolean("is_manage")) {
                        Intent intent = new Intent(IpointAwdActivity.this, IpointBidListActivity.class);
                        intent.putExtra("data", IpointAwdActivity.this.activityData.toString());
                        intent.putExtra("object", item.toString());
                        startActivity(intent);
                    }
                }
            });

            IpointHelper.applyEllipsis(IpointAwdActivity.this.titleText, TextUtils.TruncateAt.END, 1);
        }

        /**
         * Holders are recycled, so the degree block, the lock and the edit button are reset before
         * the method-specific binder runs; any exception while binding is logged and the row keeps
         * whatever was set so far.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject item = items.get(position);

            // 先隱藏學位區塊與鎖
            AwdViewHolder copy = (AwdViewHolder) holder;
            copy.degreeLayout.setVisibility(View.GONE);
            copy.degreeLock.setVisibility(View.GONE);

            DrawableBuilder.getInstance(IpointAwdActivity.this).solidColorHex("#6aafff").cornerRadiusPx(1000).applyToViews(new View[]{copy.pointIcon, copy.coinText});

            try {
                if (IpointAwdActivity.this.activityData.optBoolean("is_manage") && !IpointAwdActivity.this.fromChoose) {
                    copy.editCard.setVisibility(View.VISIBLE);
                } else {
                    copy.editCard.setVisibility(View.GONE);
                }

                String method = item.optString("method");
                switch (method) {
                    case "getDegree":
                        // 學位設定
                        bindDegreeItem(item, (AwdViewHolder) holder);
                        break;
                    case "getPrizeList":
                        // 獎品兌換
                        if (IpointAwdActivity.this.activityData.optBoolean("is_permit")) {
                            copy.editCard.setVisibility(View.VISIBLE);
                        }
                        // is_permit can show the edit button outside manage mode before
                        // bindPrizeItem runs; bindPrizeItem leaves its visibility as set, but its
                        // tap still checks is_manage and fromChoose.
                        bindPrizeItem(item, (AwdViewHolder) holder);
                        break;
                    case "getBidList":
                        // 獎品競標
                        if (IpointAwdActivity.this.activityData.optBoolean("is_permit")) {
                            copy.editCard.setVisibility(View.VISIBLE);
                        }
                        bindAwdItem(item, (AwdViewHolder) holder);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // One layout serves all three kinds; each binder toggles its degree, prize and bid
            // sections.
            View view = inflater.inflate(R.layout.item_ipoint_awd_new, parent, false);
            return new AwdViewHolder(view);
        }

        /**
         * Caches every view the three binders touch, looked up once for each inflated row.
         */
        class AwdViewHolder extends RecyclerView.ViewHolder {
            ImageView picImage;

            AlleTextView titleText;

            AlleTextView contentText;

            LinearLayout layout;

            AlleTextView needText;

            CardView editCard;
            ImageView editIcon;

            LinearLayout degreeLayout;
            AlleTextView pointIcon;
            AlleTextView bidText;

            LinearLayout degreeLock;
            AlleTextView memoText;

            LinearLayout prizeLayout;
            AlleTextView needPrizeText;
            AlleTextView quantityText;
            AlleTextView coinText;

            AwdViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);

                // 圖片
                picImage = itemView.findViewById(R.id.img_pic);

                // 標題
                titleText = itemView.findViewById(R.id.tv_title);

                // 內文
                contentText = itemView.findViewById(R.id.tv_content);

                // 需要點數
                needText = itemView.findViewById(R.id.tv_need);

                // 編輯鈕
                editCard = itemView.findViewById(R.id.card_edit);
                editIcon = itemView.findViewById(R.id.img_edit);

                // 學位設定
                degreeLayout = itemView.findViewById(R.id.layout_degree);
                pointIcon = itemView.findViewById(R.id.point_icon);
                bidText = itemView.findViewById(R.id.tv_bid);

                // 學位設定-學生
                degreeLock = itemView.findViewById(R.id.degree_lock);
                memoText = itemView.findViewById(R.id.tv_memo);

                // 獎品兌換
                prizeLayout = itemView.findViewById(R.id.layout_forprize);
                needPrizeText = itemView.findViewById(R.id.tv_need_forprize);
                quantityText = itemView.findViewById(R.id.tv_quantity);
                coinText = itemView.findViewById(R.id.coinText);
            }
        }
    }


    /**
     * Grid adapter for prize rows outside manage mode: each cell shows picture, name and price,
     * and its exchange button opens showExchangeDialog for that row.
     */
    public class ExchangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public ExchangeAdapter(Context context, List<JSONObject> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject item = items.get(position);
            ExchangeViewHolder myHolder = (ExchangeViewHolder) holder;

            // The coin and button drawables are applied again on every bind.
            DrawableBuilder.getInstance(IpointAwdActivity.this).solidColorHex("#1f62c7").cornerRadiusPx(1000).applyTo(myHolder.pointIconText);
            DrawableBuilder.getInstance(IpointAwdActivity.this).solidColorHex("#1f62c7").cornerRadiusPx(4).applyTo(myHolder.exchangeButton);
            try {
                String name = item.optString("name");
                String conuser = item.optString("con_user");
                String picture = item.optString("picture");
                String uuid = item.optString("uuid");
                int exchangePoint = item.optInt("exchange_point");
                int restQuantity = item.optInt("rest_quantity");
                String edate = item.optString("edate");

                myHolder.needText.setText(String.format("%d點", exchangePoint));

                // 名稱
                myHolder.nameText.setText(name);
                // The name is cut to one line with an end ellipsis by IpointHelper.applyEllipsis.
                IpointHelper.applyEllipsis(myHolder.nameText, TextUtils.TruncateAt.END, 1);

                // 圖片
                if (StringUtil.isBlank(picture)) {
                    myHolder.iconImage.setImageResource(R.drawable.icon_ipoint_default_pic);
                } else {
                    String url = (IpointAwdActivity.this.loginSession.getTargetUrlBase()).concat(picture);
                    Glide.with(IpointAwdActivity.this).load(url).placeholder(R.drawable.icon_ipoint_default_pic).into(myHolder.iconImage);
                }

                // 兌換鈕
                myHolder.exchangeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's JSON object is passed as is, so the dialog reads name,
                        // picture, uuid, exchange_point and rest_quantity from it.
                        showExchangeDialog(item);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_exchange_new, parent, false);
            return new ExchangeViewHolder(view);
        }

        /**
         * Holds the five views of one exchange cell, looked up once when the cell is inflated.
         */
        class ExchangeViewHolder extends RecyclerView.ViewHolder {
            ImageView iconImage;
            AlleTextView nameText;
            AlleTextView needText;
            AlleTextView exchangeButton;

            AlleTextView pointIconText;

            ExchangeViewHolder(View itemView) {
                super(itemView);

                iconImage = itemView.findViewById(R.id.img_icon);
                nameText = itemView.findViewById(R.id.tv_name);
                needText = itemView.findViewById(R.id.tv_need);
                exchangeButton = itemView.findViewById(R.id.btn_exchange);
                pointIconText = itemView.findViewById(R.id.point_icon);
            }
        }
    }
}
