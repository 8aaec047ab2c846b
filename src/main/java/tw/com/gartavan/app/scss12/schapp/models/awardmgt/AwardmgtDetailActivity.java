/*
 * Shows one scholarship or award item and lets school staff recommend it or a parent apply for it.
 * On start it reads the chosen item from AwardmgtUtils, builds the toolbar and views, and sends
 * AuthApi requests for the detail and, for a parent, the child's uuid. onSuccess and onFail route
 * each response by api name, and handleResponse fills the texts, link rows, attachment rows and
 * apply buttons. Tapping an attachment stores its name and requests a download token, which is
 * handed to FileDownloader, and onDownloaded opens the saved file. A parent's confirmed apply
 * posts awardUuid and stdUuid, then shows a completion dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.callback.ApiCallback;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.download.DownloadCallback;
import app.download.FileDownloader;
import app.download.FileUtil;
import app.net.AuthApi;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Both AuthApi and FileDownloader are given this activity, and it implements ApiCallback and
 * DownloadCallback to receive their results.
 */
public class AwardmgtDetailActivity extends AppCompatActivity implements ApiCallback, DownloadCallback {
    // 可捲動區域 top btn
    private LinearLayout 
            topActionBtnLayout;
    private AlleTextView 
            topApplyBtn;
    
    // 可捲動區域
    private LinearLayout
            detailLayout, // 包裹所有組件
            schoolYearLayout,
            scholarshipNameLayout,
            organizerLayout,
            applicationDateTimeLayout,
            identityLayout,
            qualifyLayout,
            quotaLayout,
            moneyLayout,
            referenceUrlLayout,
            applyMethodLayout,
            attachmentLayout,
            attachmentListLayout,
            applyIllustrateLayout;
    private RelativeLayout titleLayout;
    /**
     * updateApplyButtons casts titleText's layout params to RelativeLayout.LayoutParams, so
     * titleText must stay a direct child of a RelativeLayout in the layout file.
     */
    private AlleTextView
            titleText,
            schoolYearText,
            scholarshipNameText,
            organizerText,
            applicationDateTimeText,
            identityText,
            qualifyText,
            quotaText,
            moneyText,
            referenceUrlTitleText,
            applyMethodText,
            applyIllustrateText;
    private LinearLayout referenceUrlListLayout; // 有多筆參考連結

    // 固定在底部 bottom btn
    private LinearLayout bottomActionBtnLayout;
    /**
     * Mirrors topApplyBtn: same style, same label, same visibility changes and same click
     * behaviour.
     */
    private AlleTextView bottomApplyBtn;
    
    private final String TAG = "AwardmgtDetailActivity";
    private SchoolApp schoolApp;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private DrawableBuilder shapeFactory;
    /**
     * Read once in initialize through getDimensionDp and used as drawable padding; fillFileList's
     * margins use getDimension directly instead.
     */
    private float marginQuarter, marginHalf, margin, marginPlusHalf,  marginDouble;
    /**
     * awardUuid is set by readIntentExtras before requestDetail runs. stdUuid stays "" unless a
     * parent's child lookup returns a row, and it is sent as std_uuid by submitApply.
     */
    private String awardUuid = "", stdUuid = "";
    /**
     * Only readIntentExtras sets these, and each of its branches sets just one, so at most one is
     * true; when either is true updateApplyButtons never shows the apply buttons.
     */
    private Boolean isRead = false, // 審核表示
            isExpired = false; // 過期
    /**
     * Index 0 is used when school staff may recommend and index 1 when a parent may apply;
     * updateApplyButtons picks between them.
     */
    private String[] applyButtonLabels = {"我要推薦", "我要申請"};
    /**
     * Refilled on each detail response and reused by the registration-complete dialog, so that
     * dialog lists the same attachments as the page.
     */
    private ArrayList<JSONObject> attachmentList = new ArrayList<>(); // 附件
    /**
     * Set when an attachment row is tapped and read in onSuccess when the token arrives; a second
     * tap before that response replaces the name.
     */
    private String downloadFileName = "";
    
    /**
     * Only requestCode comes from the Intent; the item itself is the shared object from
     * AwardmgtUtils.getAwardPack. With "isRead" the id is read from award_uuid, otherwise from
     * uuid together with isExpired. A missing key gives "" or false, and with an empty id
     * requestDetail asks for ".../award/uuid/" with nothing after it.
     */
    private void readIntentExtras() {
        JSONObject awardItem = AwardmgtUtils.getAwardPack();
        String requestCode = getIntent().getStringExtra("requestCode");
        
        // 由"審核"進入本頁面>>帶入參數為award_uuid; 一般狀況>>帶入參數為uuid
        if ("isRead".equals(requestCode)) {
            awardUuid = awardItem.optString("award_uuid", "");
            isRead = true;
        } else {
            awardUuid = awardItem.optString("uuid", "");
            isExpired = awardItem.optBoolean("isExpired", false);
        }
    }

    /**
     * Runs after setContentView. bindViews must come before applyBackgroundStyles and
     * setupClickListeners, which use the bound fields. readIntentExtras must come before
     * requestDetail so that awardUuid is already set.
     */
    private void initialize() {
        schoolApp = SchoolApp.getInstance();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        shapeFactory = DrawableBuilder.getInstance(this);
        // The five margins are loaded here, before applyBackgroundStyles and any dialog or row
        // styling reads them.
        marginQuarter = shapeFactory.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = shapeFactory.getDimensionDp(R.dimen.margin_half);
        margin = shapeFactory.getDimensionDp(R.dimen.margin);
        marginDouble = shapeFactory.getDimensionDp(R.dimen.margin_double);
        marginPlusHalf = shapeFactory.getDimensionDp(R.dimen.margin_plus_half);

        readIntentExtras();
        setupToolbar();
        bindViews();
        applyBackgroundStyles();
        setupClickListeners();
        
        if(AwardmgtUtils.isParent()) {
            // 需查詢學生資料，且只會有一筆資料所以取出uuid就好
            // 查詢明細不需要關係人uuid，此接口在家長點選"我要申請"時才需帶入學生uuid
            requestChildUuid();
        }
        requestDetail(awardUuid);
    }

    private void onBackClicked(View v) {
        closeActivity();
    }

    /**
     * 填入附件列表，含URL連結/附件
     * */
    private void fillFileList(ArrayList<JSONObject> fileList, LinearLayout targetLayout, String type) {
        targetLayout.removeAllViews(); // 清空原本的元件，避免重複顯示
        LinearLayout.LayoutParams linearParams;
        for (int i = 0; i < fileList.size(); i++) {
            try {
                JSONObject fileObj = fileList.get(i);
                // Inflating with a null parent drops the XML root's layout params, which is why
                // each branch builds its own WRAP_CONTENT params before the row is added.
                View fileView = inflater.inflate(R.layout.models_annpush_file_item, null);
                LinearLayout fileItem = fileView.findViewById(R.id.layout);
                AlleTextView txtFileName = fileView.findViewById(R.id.nameText);
                ImageView iconFile = fileView.findViewById(R.id.iconImage);
                ImageView iconDelete = fileView.findViewById(R.id.delBtn);

                // The shared row layout has a delete button, and it is hidden because rows on this
                // page can't be removed.
                iconDelete.setVisibility(View.GONE);

                switch (type) {
                    case "url":
                        String url_name = fileObj.optString("url_name");
                        String url_path = fileObj.optString("url_path");
                        // shapeFactory is one shared builder, so clear() comes first to keep the
                        // previous view's stroke, colour and padding from carrying over.
                        shapeFactory.clear()
                                .cornerRadiusPx(50f)
                                .strokeHex(1f, "#bdcde2")
                                .secondaryStrokeHex(1f, "#bdcde2")
                                .padding(marginQuarter, marginQuarter, margin, margin)
                                .applyTo(fileItem);
                        iconFile.setImageResource(R.drawable.icon_file_blue2);
                        iconFile.setImageTintList(ColorStateList.valueOf(Color.parseColor("#3770be")));
                        txtFileName.getPaint().setUnderlineText(true); // 設置底線
                        txtFileName.getPaint().setAntiAlias(true);
                        txtFileName.getPaint().setDither(true);
                        // getDimension returns pixels, and the value pxToDp gives back is then
                        // applied as an SP size.
                        txtFileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToDp(getResources().getDimension(R.dimen.text_size_content2), this));
                        txtFileName.setTextColor(Color.parseColor("#3770be"));
                        txtFileName.setText(url_name);

                        linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        // 第一個複製元件之上邊距去掉
                        if (i > 0) {
                            // setMargins takes pixels, so getDimension is used here rather than
                            // the dp field marginQuarter. For three rows, row 0 gets no top margin
                            // and rows 1 and 2 get margin_quarter.
                            linearParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_quarter), 0, 0);
                        }
                        fileView.setLayoutParams(linearParams);

                        fileItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (schoolApp.isRapidClick()) return;

                                // Paths arrive HTML-escaped, so "a?x=1&amp;y=2" becomes
                                // "a?x=1&y=2" before parsing; other entities are left as they are.
                                String fixedUrl = url_path.replaceAll("&amp;", "&");
                                Logger.log(TAG, "here_test = " + fixedUrl);
                                // ACTION_VIEW lets the system choose which app opens the link.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fixedUrl));
                                startActivity(intent);
                            }
                        });

                        break;
                    case "attachment":
                        String attachName = fileObj.optString("attachment_name");
                        String attachUuid = fileObj.optString("attachment_uuid");
                        shapeFactory.clear()
                                .cornerRadiusPx(50f)
                                .strokeHex(1f, "#bdcde2")
                                .secondaryStrokeHex(1f, "#bdcde2")
                                .padding(marginQuarter, marginQuarter, margin, margin)
                                .applyTo(fileItem);
                        iconFile.setImageResource(R.drawable.icon_file_blue);
                        iconFile.setImageTintList(ColorStateList.valueOf(Color.parseColor("#3770be")));
                        txtFileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToDp(getResources().getDimension(R.dimen.text_size_content2), this));
                        txtFileName.setTextColor(Color.parseColor("#3770be"));
                        txtFileName.setText(attachName);

                        linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        // 第一個複製元件之上邊距去掉
                        if (i > 0) {
                            linearParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_quarter), 0, 0);
                        }
                        fileView.setLayoutParams(linearParams);

                        fileItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (schoolApp.isRapidClick()) return;
                                // The name is kept in a field because the token comes back later,
                                // in onSuccess, where openDownloadedFile needs it as the file
                                // name.
                                downloadFileName = attachName;
                                requestDownload(attachUuid);
                                Logger.log(TAG, "filename = " + attachName + "/fileuuid = " + attachUuid);
                            }
                        });
                        break;
                }
                // This add sits inside the try, so a row that threw during its setup is never
                // added.
                targetLayout.addView(fileView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 畫面所有背景樣式
     * */
    private void applyBackgroundStyles() {
        // 主要內容區域的背景圓角
        shapeFactory.clear()
                .solidColorHex("#ffffff")
                .cornerRadiusPx(margin)
                .padding(marginPlusHalf, marginPlusHalf, 0, marginPlusHalf)
                .applyTo(detailLayout);

        // 申請按鈕樣式
        shapeFactory.clear()
                .colorPairHex("#1c7db9", "#0c5d99")
                .cornerRadiusPx(50f)
                .padding(marginHalf, marginHalf, marginDouble, marginDouble)
                .applyToViews(topApplyBtn, bottomApplyBtn);
    }

    /**
     * 保留回傳資料
     */
    private void handleResponse(JSONArray result, String apiName) {
        // apiName here is the returnCode that onSuccess forwards, so the cases match the sixth
        // argument of each getRequestFull call. Any exception ends the whole case: views already
        // set keep their new text, and later steps such as the link and attachment lists are
        // skipped.
        try {
            JSONObject resObj;
            switch (apiName) {
                case "ScholarshipDetail":
                    // Only the first row is used; an empty array throws here and the page keeps
                    // its layout texts.
                    resObj = result.getJSONObject(0);
                    String titleName            = resObj.optString("name_display");     // 標題(奬學金名稱)
                    String scholarshipName      = resObj.optString("name");             // 獎學金名稱(內文中)
                    String organizerName        = resObj.optString("offerer");          // 主辦單位
                    String eduYearSemDisplay    = resObj.optString("seyearsem_display");// 排序兼學年期
                    String startEndTime         = resObj.optString("date_display");     // 申請起日-申請迄日
                    String requirement          = resObj.optString("sel_stdreg_display"); // 申請資格class
                    // Every comma becomes the Chinese enumeration comma, so "A,B,C" is shown as
                    // "A、B、C".
                    requirement = requirement.replace(",", "、");
                    String scholarshipQualify   = resObj.optString("eligible");         // 得獎條件
                    String scholarshipQuota     = resObj.optString("people_display");   // 名額
                    String scholarshipMoney     = resObj.optString("cash");             // 獎金
                    String applyId = resObj.optString("apply");                         // 申請表示
                    String applyIsRecommend = resObj.optString("apply_display");        // 申請狀態
                    String applyIllustrateHtml  = resObj.optString("memo");             // 申請說明

                    titleText.setText(titleName);
                    schoolYearText.setText(eduYearSemDisplay);
                    scholarshipNameText.setText(scholarshipName);
                    organizerText.setText(organizerName);
                    applicationDateTimeText.setText(startEndTime);
                    identityText.setText(requirement);
                    qualifyText.setText(scholarshipQualify);
                    quotaText.setText(scholarshipQuota);
                    moneyText.setText(scholarshipMoney);
                    applyIllustrateText.setText(applyIllustrateHtml);
                    // The apply_display value decides which button, if any, is shown, and the same
                    // text is shown as the apply method.
                    updateApplyButtons(applyIsRecommend); // 申請領獎學金按鈕
                    applyMethodText.setText(applyIsRecommend);

                    // 連結
                    ArrayList<JSONObject> urls = new ArrayList<>();
                    // Up to three links are read, under the keys urla, urlb and urlc with the
                    // matching _name keys.
                    String[] urlPref = {"a", "b", "c"};
                    for(int j = 0; j < urlPref.length; j++) {
                        String urlPrefix = urlPref[j];
                        JSONObject urlItem = new JSONObject();
                        // A link is kept only when its key exists and its name is not empty. For
                        // example, urlb="/doc" with urlb_name="Guide" gives {url_name:"Guide",
                        // url_path:"/doc"}, while a path with an empty name is dropped. The path
                        // itself is not checked.
                        if(resObj.has("url" + urlPrefix) && !"".equals(resObj.optString("url" + urlPrefix + "_name"))) {
                            urlItem.put("url_name", resObj.optString("url" + urlPrefix + "_name"));
                            urlItem.put("url_path", resObj.optString("url" + urlPrefix));

                            urls.add(urlItem);
                        }
                    }
                    // 填入連結至元件中
                    fillFileList(urls, referenceUrlListLayout, "url");

                    // Cleared first so that a repeated detail response does not add the same
                    // attachments twice.
                    attachmentList.clear(); // 清空附件列表
                    // 附件1、2
                    for(int k = 1; k <= 2; k++) {
                        JSONObject annex = new JSONObject();
                        // Both the filename and the _display value must be present, and the
                        // _display value is the id that requestDownload later puts in the URL. If
                        // attachment1 has no filename, only attachment2 is listed.
                        if (!"".equals(resObj.optString("attachment" + k + "_filename"))
                                && !"".equals(resObj.optString("attachment" + k + "_display"))) {
                            annex.put("attachment_name", resObj.optString("attachment" + k + "_filename"));
                            annex.put("attachment_uuid", resObj.optString("attachment" + k + "_display"));

                            attachmentList.add(annex);
                        }
                    }
                    // 填入附件至元件中
                    fillFileList(attachmentList, attachmentListLayout, "attachment");

                    break;
                case "StdUuid": // 學生關係人學生uuid
                    // Only the first row's uuid is taken; an empty result leaves stdUuid as it
                    // was, initially "".
                    if(result.length() > 0) stdUuid = result.getJSONObject(0).optString("uuid", "");
                    
                    break;
                case "sendScholarshipApply": // 申請獎學金
                    // The completion dialog appears only when the success response has at least
                    // one row; an empty success shows nothing.
                    if(result.length() > 0) showResultDialog("registrationComplete", result);
                    
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after setContentView; an id missing from that layout gives null, and the styling or
     * listener calls that follow would then throw.
     */
    private void bindViews() {
        detailLayout = findViewById(R.id.detailLayout);
        titleLayout = findViewById(R.id.titleLayout);
        titleText = findViewById(R.id.titleText);
        topActionBtnLayout = findViewById(R.id.topActionBtnLayout);
        topApplyBtn = findViewById(R.id.topApplyBtn);
        schoolYearLayout = findViewById(R.id.schoolYearLayout);
        schoolYearText = findViewById(R.id.schoolYearText);
        scholarshipNameLayout = findViewById(R.id.scholarshipNameLayout);
        scholarshipNameText = findViewById(R.id.scholarshipNameText);
        organizerLayout = findViewById(R.id.organizerLayout);
        organizerText = findViewById(R.id.organizerText);
        applicationDateTimeLayout = findViewById(R.id.applicationDateTimeLayout);
        applicationDateTimeText = findViewById(R.id.applicationDateTimeText);
        identityLayout = findViewById(R.id.identityLayout);
        identityText = findViewById(R.id.identityText);
        qualifyLayout = findViewById(R.id.qualifyLayout);
        qualifyText = findViewById(R.id.qualifyText);
        quotaLayout = findViewById(R.id.quotaLayout);
        quotaText = findViewById(R.id.quotaText);
        moneyLayout = findViewById(R.id.moneyLayout);
        moneyText = findViewById(R.id.moneyText);
        referenceUrlLayout = findViewById(R.id.referenceUrlLayout);
        referenceUrlListLayout = findViewById(R.id.referenceUrlListLayout);
        referenceUrlTitleText = findViewById(R.id.referenceUrlTitleText);
        applyMethodLayout = findViewById(R.id.applyMethodLayout);
        applyMethodText = findViewById(R.id.applyMethodText);
        attachmentLayout = findViewById(R.id.attachmentLayout);
        attachmentListLayout = findViewById(R.id.attachmentListLayout);
        applyIllustrateLayout = findViewById(R.id.applyIllustrateLayout);
        applyIllustrateText = findViewById(R.id.applyIllustrateText);
        bottomActionBtnLayout = findViewById(R.id.bottomActionBtnLayout);
        bottomApplyBtn = findViewById(R.id.bottomApplyBtn);
    }

    /**
     * Both buttons act the same way. The role is checked school first, then parent, so school wins
     * if both hold, and any other role gets no action. The recommend screen is started without
     * extras.
     */
    private void setupClickListeners() {
        topApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (schoolApp.isRapidClick()) return;

                if(AwardmgtUtils.isSchool()) { // 學校推薦
                    Intent intent = new Intent(AwardmgtDetailActivity.this, AwardmgtRecommendActivity.class);
                    startActivity(intent);
                } else if(AwardmgtUtils.isParent()) { // 家長申請本人
                    showResultDialog("confirm", null);
                }
            }
        });

        bottomApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (schoolApp.isRapidClick()) return;

                if(AwardmgtUtils.isSchool()) { // 學校推薦
                    Intent intent = new Intent(AwardmgtDetailActivity.this, AwardmgtRecommendActivity.class);
                    startActivity(intent);
                } else if(AwardmgtUtils.isParent()) { // 家長申請本人
                    showResultDialog("confirm", null);
                }
            }
        });
    }

    /**
     * 依申請狀態顯示上方與下方的申請按鈕
     * @param isRecommend-申請狀態
     * */
    private void updateApplyButtons(String isRecommend) {
        // 過期或已審核狀態，則不能再報名，標題置中
        if (isExpired || isRead) {
            // Expired or already-reviewed items never get apply buttons. Instead the title is
            // re-anchored to the horizontal centre by adding CENTER_HORIZONTAL (-1 is
            // RelativeLayout.TRUE) and dropping its left anchors, with the params object edited in
            // place.
            RelativeLayout.LayoutParams txtTitleParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            // 對齊置中
            txtTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            txtTitleParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            txtTitleParams.removeRule(RelativeLayout.LEFT_OF);
        } else if(AwardmgtUtils.isSchool() && AwardmgtUtils.isRecommended(isRecommend)) { // 學校人員推薦報名
            // 申請日期尚未截止
            topApplyBtn.setVisibility(View.VISIBLE);
            // The buttons are only ever made VISIBLE in this method; in the centring branches
            // their visibility stays as the layout set it.
            bottomApplyBtn.setVisibility(View.VISIBLE);

            // Only the label changes here; the click listeners choose the action by role, not by
            // this text.
            topApplyBtn.setText(applyButtonLabels[0]);
            bottomApplyBtn.setText(applyButtonLabels[0]);
        } else if(AwardmgtUtils.isParent() && AwardmgtUtils.isParentApply(isRecommend)) { // 家長自行報名
            // 申請日期尚未截止
            topApplyBtn.setVisibility(View.VISIBLE);
            bottomApplyBtn.setVisibility(View.VISIBLE);
            
            topApplyBtn.setText(applyButtonLabels[1]);
            bottomApplyBtn.setText(applyButtonLabels[1]);
        } else {
            // The same centring as the first branch, used when the role and apply state allow no
            // action.
            RelativeLayout.LayoutParams txtTitleParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            // 對齊置中
            txtTitleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            txtTitleParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            txtTitleParams.removeRule(RelativeLayout.LEFT_OF);
        }
    }
    
    private void setupToolbar() {
        NavigationBarFragment navtoolbarFragment = NavigationBarFragment.newInstance(this);
        // A white back chevron goes on the left side; its tap goes through onBackClicked to
        // finish().
        ImageView imgbkImageView = navtoolbarFragment.createImageView(R.drawable.icon_chevron_left, null, null, 0xffffffff, v -> onBackClicked(v));
        navtoolbarFragment.setTitle("獎學金管理");

        navtoolbarFragment.addLeftView(imgbkImageView);

        androidx.fragment.app.FragmentManager fm = this.getSupportFragmentManager();

        androidx.fragment.app.FragmentTransaction tran = fm.beginTransaction();

        // If a fragment already sits in modeltopLayout it is replaced, otherwise one is added.
        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved, instead of throwing.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            tran.add(R.id.modeltopLayout, navtoolbarFragment);
            tran.commitAllowingStateLoss();
        } else {
            tran.replace(R.id.modeltopLayout, navtoolbarFragment);
            tran.commitAllowingStateLoss();
        }
    }

    /**
     * 顯示結果對話框
     */
    private void showResultDialog(String layoutCode, JSONArray result) {
        // layoutCode chooses which section of the shared dialog layout is made visible, either
        // "confirm" or "registrationComplete". Any other code shows the dialog with only the close
        // button wired.
        LayoutInflater dialogInflater = LayoutInflater.from(this);
        final View contentView = dialogInflater.inflate(R.layout.dialog_awardmgt_detail, null);
        final AlertDialog dialog = new AlertDialog.Builder(AwardmgtDetailActivity.this).create();
        // A transparent window background lets only the inflated layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 設置背景透明
        dialog.setView(contentView);
        // show() runs before the setLayout calls below, so the widths set there apply to the
        // window that already exists.
        dialog.show();

        LinearLayout confirmLayout;
        RelativeLayout topTitleLayout = contentView.findViewById(R.id.topTitleLayout);
        AlleTextView txtTitle = contentView.findViewById(R.id.titleText);
        ImageView imgClose = contentView.findViewById(R.id.closeBtn);

        switch (layoutCode) {
            case "confirm": // 確認浮層
                // The width is 65% of the screen width, truncated to an int; a 1080 px screen
                // gives 702 px, and the height wraps its content.
                dialog.getWindow().setLayout((int) (schoolApp.getScreenWidth() * 0.65), ViewGroup.LayoutParams.WRAP_CONTENT);
                confirmLayout = contentView.findViewById(R.id.confirmLayout);
                
                AlleTextView txtConfirm = contentView.findViewById(R.id.confirmApplyText);
                AlleTextView btnCancel = contentView.findViewById(R.id.cancelBtn);
                AlleTextView btnConfirm = contentView.findViewById(R.id.confirmApplyBtn);

                confirmLayout.setVisibility(View.VISIBLE);
                shapeFactory.clear()
                    .colorPairHex("#adadad", "#8d8d8d")
                    .cornerRadiusPx(50f)
                    .padding(marginHalf, marginHalf, 0, 0)
                    .applyTo(btnCancel);
                shapeFactory.clear()
                    .colorPairHex("#1c7db9", "#0c5d99")
                    .cornerRadiusPx(50f)
                    .padding(marginHalf, marginHalf, 0, 0)
                    .applyTo(btnConfirm);
                
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    };
                });

                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        
                        // submitApply reads the awardUuid and stdUuid fields as they are at the
                        // moment of the tap.
                        submitApply(awardUuid, stdUuid);
                    };
                });
                
                break;
            case "registrationComplete":
                // The width is 75% of the screen width; a 1080 px screen gives 810 px.
                dialog.getWindow().setLayout((int) (schoolApp.getScreenWidth() * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout completeLayout = contentView.findViewById(R.id.registrationCompleteLayout);

                ImageView imgCompleteIcon = contentView.findViewById(R.id.completePic);
                AlleTextView txtCompleteDescript = contentView.findViewById(R.id.completeText);
                AlleTextView txtCompleteScholarshipName = contentView.findViewById(R.id.scholarshipNameText);
                LinearLayout completeAnnexLayout = contentView.findViewById(R.id.attachmentLayout); // 所有元件(唯獨按鈕)的父層
                AlleTextView txtCompleteAnnexTitle = contentView.findViewById(R.id.attachmentTitleText);
                LinearLayout completeAnnexListLayout = contentView.findViewById(R.id.attachmentListLayout); // 夾帶檔案的父層
                AlleTextView txtCompleteTips = contentView.findViewById(R.id.tipsText);
                AlleTextView btnComplete = contentView.findViewById(R.id.confirmBtn);

                completeLayout.setVisibility(View.VISIBLE);

                try {
                    // result has at least one row here, because handleResponse opens this dialog
                    // only when result.length() > 0.
                    JSONObject completeJson = result.getJSONObject(0);

                    // The name comes from the page title (name_display), not from the apply
                    // response.
                    txtCompleteScholarshipName.setText(titleText.getText().toString());
                    // The dialog lists the page's attachments again, and tapping one starts the
                    // same token-and-download flow as on the page.
                    fillFileList(attachmentList, completeAnnexListLayout, "attachment");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                shapeFactory.clear()
                    .colorPairHex("#1c7db9", "#0c5d99")
                    .cornerRadiusPx(50f)
                    .padding(marginHalf, marginHalf, 0, 0)
                    .applyTo(btnComplete);

                btnComplete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    };
                });
                
                break;
        }

        // The close icon dismisses the dialog whatever layoutCode was given.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 下載檔案
     * 先取得token，再以token下載並開啟檔案。
     */
    private void requestDownload(String fileUuid) {
        // One shared progress dialog is shown only if it is not already up, and it can't be
        // cancelled. Every onSuccess and onFail dismisses it, so when requests overlap, the first
        // response to arrive closes it.
        if(!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // The file id is appended to the path, and the request is tagged "getDownload";
            // onSuccess reads the token from that response.
            String url = "web-awardmgt/res/oauth_data/gen/award/download/" + fileUuid;
            new AuthApi(this).getRequestFull("getDownload", schoolApp.getTargetUrlBase(), url
                    , jsonObject, schoolApp.getAuthCode(), "getDownload", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 獎學金/表揚詳情
     */
    private void requestDetail(String uid) {
        if(!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // The detail is fetched by id in the path with an empty JSON body, and the response is
            // tagged "ScholarshipDetail" for handleResponse.
            String url = "web-awardmgt/res/oauth_data/gen/award/uuid/" + uid;
            new AuthApi(this).getRequestFull("getScholarshipDetail", schoolApp.getTargetUrlBase(), url
                    , jsonObject, schoolApp.getAuthCode(), "ScholarshipDetail", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 家長需學生關係人資料，取得學生uuid於申請時使用
     */
    private void requestChildUuid() {
        if(!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            // The child lookup takes no parameters; handleResponse keeps the first returned row's
            // uuid.
            String url = "web-awardmgt/res/oauth_data/gen/parent/getchildinfo";
            new AuthApi(this).getRequestFull("getStdUuid", schoolApp.getTargetUrlBase(), url
                    , new JSONObject(), schoolApp.getAuthCode(), "StdUuid", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 獎學金申請
     * @param awardUuid-獎學金uuid/ stdUuid-學生uuid
     */
    private void submitApply(String awardUuid, String stdUuid) {
        if(!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // Both keys are always sent, even when stdUuid is still "".
            jsonObject.put("award_uuid", awardUuid);
            jsonObject.put("std_uuid", stdUuid);
            
            String url = "web-awardmgt/res/oauth_data/gen/apply/apply_modify";
            // This is the only request that onFail reports to the user, and its success opens the
            // completion dialog.
            new AuthApi(this).getRequestFull("sendScholarshipApply", schoolApp.getTargetUrlBase(), url
                    , jsonObject, schoolApp.getAuthCode(), "sendScholarshipApply", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 已下載開啟檔案
     */
    private void openDownloadedFile(String fileToken, String fileName) {
        // Logs only that a token arrived, not the token itself.
        Logger.log(TAG, "file token received");

        // FileDownloader is given this activity, and onDownloaded receives the saved path when the
        // download finishes.
        FileDownloader.downloadOpenFile(this, fileToken, fileName);
    }

    public void closeActivity() {
        this.finish();
    }

    /**
     * APIs取得資料失敗時呼叫
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject message) {
        Logger.log(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + message);

        // The progress dialog is closed on any failure, whatever request it was shown for.
        if(progressDialog.isShowing()) progressDialog.dismiss();

        switch (apiName) {
            case "sendScholarshipApply": // 申請獎學金
                // The toast shows the server's "message" field, or an empty text when that field
                // is absent.
                Toast.makeText(this, message.optString("message", ""), Toast.LENGTH_SHORT).show();
                
                break;
            default:
                break;
        }
    }

    /**
     * APIs取得資料成功時呼叫
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject message, JSONArray result) {
        Logger.log(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + result
                + " extra = " + message);

        if(progressDialog.isShowing()) progressDialog.dismiss();

        switch (apiName) {
            case "getDownload": // 取得下載檔案的token
                // With no rows, nothing is opened; the progress dialog has already been dismissed
                // above.
                if(result.length() <= 0) return;

                // The download token is taken from the first row.
                String token = result.optJSONObject(0).optString("token"); // 下載授權碼
                openDownloadedFile(token, downloadFileName);
                
                break;
            case "getScholarshipDetail": // 本明細
            case "getStdUuid": // 取得學生uuid
            case "sendScholarshipApply": // 申請獎學金
                // These three share handleResponse, which switches on returnCode rather than on
                // apiName.
                handleResponse(result, returnCode);
                
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloaded(JSONObject message, String filepath) {
        // The toast and the file opening are posted to the main thread, whichever thread delivers
        // this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AwardmgtDetailActivity.this, "下載完成", Toast.LENGTH_SHORT).show();
                Logger.log(TAG, "path = " + filepath);

                // On API 29 (Android 10) and above the path is parsed as a Uri string; below that
                // it is turned into a File before opening.
                if (Build.VERSION.SDK_INT >= 29) {
                    Uri fileUri = Uri.parse(filepath);
                    FileUtil.openUri(AwardmgtDetailActivity.this, fileUri);
                } else {
                    try {
                        File file = FileUtil.toFile(filepath);
                        FileUtil.openFile(AwardmgtDetailActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because bindViews looks up its views in it.
        setContentView(R.layout.activity_awardmgt_detail);
        initialize();
    }
}
