/*
 * Shows one student's meal-voucher package: the student's details, a day-by-day list of meal
 * entries and a QR code for collecting a meal. Startup reads the intent extras, builds the views
 * and then requests data. If no student package uuid was passed, it first looks one up, then asks
 * for the student detail and the meal list. Every reply arrives in onSuccess, routed by the name
 * given with the request. The meal list reply then triggers the prompt-hint request, so any hint
 * dialog opens last. The role flags read when the activity is created decide which blocks, buttons
 * and memo are shown.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.session.SessionManager;
import data.StudentRepository;

import java.util.ArrayList;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.StudentInfo;
import model.UserInfo;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import qrcode.QrCodeBuilder;

import app.variant.AppVariant;

import codec.ParamEncoder;

import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

/**
 * Activity that acts as the callback for its own AuthApi requests and for the top-bar fragment's
 * back and action buttons.
 */
public class LovemealStdDetail extends AppCompatActivity implements ApiCallback4, ApiCallback {
    private final String TAG = LovemealStdDetail.class.getSimpleName();
    private SchoolApp schoolApp;
    private ProgressDialog progressDialog;
    private MealAdapter mealAdapter;
    /**
     * Rows bound by MealAdapter. They are filled only by bindMealList, which adds the
     * background_color key that onBindViewHolder needs.
     */
    private ArrayList<JSONObject> mealList = new ArrayList<JSONObject>();
    private DrawableBuilder screenHelper;
    private float quarterMargin, halfMargin, normalMargin, doubleMargin;
    private FragmentFactory mealFragment;
    private TextView titleText, stdNameText, schoolText, memoText, memo2Text;
    private LinearLayout tutorialBtn, personalBtn, receiveBtn, stdDetailLayout, stdProfileLayout, subsidyDateLayout, simpleLayout;
    private RoundedImageView stdPersonalPic;
    private TextView stdNoText, cardNumText, receivedCountText, unreceivedCountText, subsidyDateText;
    private TextView simpleStdNoText, simpleCardNumText, simpleReceivedCountText;
    private ConstraintLayout countLayout,memoView;
    private RecyclerView statRecyclerView;
    /**
     * Both role values are read once, when the activity instance is created, and are not refreshed
     * later.
     */
    private boolean isSimpleMode = LovemealRoles.isSchoolScope();
    private String userType = LovemealRoles.getRole();
    /* 以下為接收參數 */
    private String packUuid = "", stdPackUuid = "", yearMonth = "";
    private AlleTextView noDataText;
    /**
     * Starts empty and is replaced by the first detail row in bindStdDetail. Until then the QR
     * dialog finds no barcode_qrcode and encodes an empty string.
     */
    private JSONObject stdInfo = new JSONObject();
    /**
     * stdIdNo is set only for roles other than "par" and "std". personalBtn does nothing while it
     * is empty.
     */
    private String stdIdNo = "", stdId="";
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session user is read before initData, which uses its school number and ids to build
        // the pack-uuid lookup.
        userInfo = SessionManager.from(this).getUserInfo();
        setContentView(R.layout.activity_lovemeal_std_detail);
        initData();
    }

    /**
     * Any extra that is absent becomes null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        packUuid = intent.getStringExtra("pack_uuid");
        stdPackUuid = intent.getStringExtra("fd_stdpak_uuid");
        yearMonth = intent.getStringExtra("fd_year_month");
    }

    /**
     * Passes the id number under the "idno" key that StdInfoActivity reads.
     */
    private void openStdInfoActivity(String idno){
        Intent intent = new Intent(this, StdInfoActivity.class);
        intent.putExtra("idno",idno);
        startActivity(intent);
    }

    /**
     * The order matters. Views must be bound before setupStyles, setupClickListeners and
     * updateLayoutMode touch them, and requests go out last because their callbacks write into
     * those views.
     */
    private void initData() {
        schoolApp = SchoolApp.getInstance();
        readIntentExtras();
        // The fragment is attached before the views are bound, so the top bar sits in its
        // container when the layout first draws.
        showMealFragment();
        bindViews();
        setupStyles();
        setupClickListeners();
        updateLayoutMode(isSimpleMode);
        // With no student package uuid, the id sent with the lookup depends on the role: the
        // parent id for "par", the student id for "std", and an empty string otherwise.
        if (StringUtil.isBlank(stdPackUuid)) {
            /**  僅有packUuid，需取得學生用餐配置的uuid */
            requestStdPackUuid(userInfo.getSchoolNo(), "par".equals(userType) ? userInfo.getParentId() : "std".equals(userType) ? userInfo.getStdId() : "");
        } else {
            // The detail request shows no progress dialog of its own. The one from
            // requestMealEvents covers both requests and is dismissed by the meal list reply.
            requestStdDetail();
            requestMealEvents();
        }
    }

    /**
     * The margin fields are read here but not used by any code in this class. Each button gets a
     * rounded gradient or white background with elevation, and the detail panel rounds only its
     * two top corners.
     */
    private void setupStyles() {
        screenHelper = DrawableBuilder.getInstance(this);
        quarterMargin = screenHelper.getDimensionDp(R.dimen.margin_quarter);
        halfMargin = screenHelper.getDimensionDp(R.dimen.margin_half);
        normalMargin = screenHelper.getDimensionDp(R.dimen.margin);
        doubleMargin = screenHelper.getDimensionDp(R.dimen.margin_double);
        /* 導覽按鈕左右漸層 */
        DrawableBuilder.getInstance(this)
                .gradientColorsHex(new String[]{"#5dac02", "#298421"}, GradientDrawable.Orientation.LEFT_RIGHT)
                .cornerRadiusPx(4)
                .padding(4, 4, 16, 16)
                .applyTo(tutorialBtn);
        // Elevation is set after the background is applied, so the shadow follows the rounded
        // shape.
        tutorialBtn.setElevation(5);
        /* 個人資料白色卡片 */
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(4)
                .padding(4, 4, 16, 16)
                .applyTo(personalBtn);
        personalBtn.setElevation(5);
        /* 領餐按鈕漸層 */
        DrawableBuilder.getInstance(this)
                .gradientColorsHex(new String[]{"#ef7922", "#e26000"}, GradientDrawable.Orientation.LEFT_RIGHT)
                .cornerRadiusPx(4)
                .padding(4, 4, 16, 16)
                .applyTo(receiveBtn);
        receiveBtn.setElevation(5);
        /* 底層圓角 */
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadii(40.0f, 40.0f, 0, 0)
                .applyTo(stdDetailLayout);
    }

    /**
     * All lookups come from the activity layout. A missing id leaves its field null, and the later
     * style or visibility calls would then fail.
     */
    private void bindViews() {
        titleText = findViewById(R.id.titleText);
        tutorialBtn = findViewById(R.id.tutorialBtn);
        personalBtn = findViewById(R.id.personalBtn);
        receiveBtn = findViewById(R.id.receiveBtn);
        stdDetailLayout = findViewById(R.id.stdDetailLayout);
        stdNameText = findViewById(R.id.stdNameText);
        schoolText = findViewById(R.id.schoolText);
        stdPersonalPic = findViewById(R.id.stdPersonalPic);
        statRecyclerView = findViewById(R.id.statRecyclerView);
        noDataText = findViewById(R.id.nodata);
        stdNoText = findViewById(R.id.stdNoText);
        cardNumText = findViewById(R.id.cardNumText);
        receivedCountText = findViewById(R.id.receivedCountText);
        unreceivedCountText = findViewById(R.id.unreceivedCountText);
        subsidyDateText = findViewById(R.id.subsidyDateText);
        memoView = findViewById(R.id.memoView);
        memoText = findViewById(R.id.memoText);
        memo2Text = findViewById(R.id.memo2Text);
        stdProfileLayout = findViewById(R.id.stdProfileLayout);
        countLayout = findViewById(R.id.countLayout);
        subsidyDateLayout = findViewById(R.id.subsidyDateLayout);
        simpleLayout = findViewById(R.id.simpleLayout);
        simpleStdNoText = findViewById(R.id.simpleStdNoText);
        simpleCardNumText = findViewById(R.id.simpleCardNumText);
        simpleReceivedCountText = findViewById(R.id.simpleReceivedCountText);
    }

    /**
     * Wires the three header buttons. tutorialBtn picks its target activity from a variant check,
     * personalBtn needs a known id number, and receiveBtn opens the QR dialog.
     */
    private void setupClickListeners() {
        tutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // When AppVariant.matchesAnyVariant(3) is true the video tutorial opens; otherwise
                // the plain tutorial opens.
                if (AppVariant.matchesAnyVariant(3)) {
                    intent.setClass(LovemealStdDetail.this, LovemealVideoTutorial.class);
                } else {
                    intent.setClass(LovemealStdDetail.this, LovemealTutorial.class);
                }
                startActivity(intent);
            }
        });
        personalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stdIdNo stays empty until bindStdDetail fills it for staff roles, so a tap
                // before the detail arrives is ignored.
                if (!"".equals(stdIdNo)){
                    openStdInfoActivity(stdIdNo);
                }
            }
        });
        receiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rapid-click guard stops repeated taps from stacking several QR dialogs.
                if (schoolApp.isRapidClick()) return;
                // Passes the current stdInfo, which is the empty object until the detail reply has
                // been bound.
                showQrDialog(stdInfo);
            }
        });
    }

    /**
     * 功能：顯示上方標題 Fragment
     */
    private void showMealFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragmentCurr = fragmentManager.findFragmentById(R.id.modeltopLayout);
        mealFragment = FragmentFactory.newInstance("餐食券", 1);
        // On first creation the container is empty and the fragment is added. If a fragment
        // already occupies it, as after the activity is recreated, it is replaced and the change
        // is put on the back stack.
        if (fragmentCurr == null) {
            fragmentTransaction.add(R.id.modeltopLayout, mealFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, mealFragment);
            fragmentTransaction.addToBackStack(FragmentFactory.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * Inner adapter over the activity's mealList. It reads that list directly, so the activity
     * must call notifyDataSetChanged after changing it.
     */
    private class MealAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private String defaultText = "";
        private Boolean falseFlag = false;

        public MealAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Inflates one row per meal entry without attaching it to the parent, as RecyclerView
         * requires.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            //將你的介面載入到檢視元件裡 (把布局檔 → View物件)
            View itemView = inflater.inflate(R.layout.activity_lovemeal_std_detail_items, viewGroup, false);
            return new MealAdapter.MealViewHolder(itemView);
        }

        /**
         * Colours a row from its JSON fields. Color.parseColor throws if background_color is
         * missing or malformed, so rows must come from bindMealList.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            JSONObject item = mealList.get(i);
            MealAdapter.MealViewHolder holder = (MealAdapter.MealViewHolder) viewHolder;
            String dayStr = item.optString("fd_day");
            String monthStr = item.optString("fd_month");
            String shopTime = item.optString("shop_time_display");
            String dateDisplay = item.optString("date_display");
            String receiveCountStr = item.optString("shop_fd_1");
            String unreceiveCountStr = item.optString("shop_fd_0");
            String shopName = item.optString("shop_name");
            String yearStr = item.optString("fd_year");
            String countStr = item.optString("shop_fd_display");
            String bgColor = item.optString("background_color");
            String fdStatus = item.optString("fd_status");
            String receiveStatus = item.optString("receive_status");
            String receiveText = item.optString("receive_status_display");
            holder.dateText.setText(dateDisplay);
            holder.statText.setText(countStr);
            // Consecutive rows with the same shop time share a background shade, because
            // bindMealList alternates the colour only when the time changes.
            holder.itemLayout.setBackgroundColor(Color.parseColor(bgColor));
            /* 取得商家logo */
            switch (shopName) {
                // Shop names are matched exactly and are case-sensitive, and two spellings share
                // the same logo.
                case "ok":
                    holder.placeIcon.setImageResource(R.drawable.icon_place_ok_mart);
                    break;
                case "family":
                    holder.placeIcon.setImageResource(R.drawable.icon_place_family_mart);
                    break;
                case "hi-life":
                    holder.placeIcon.setImageResource(R.drawable.icon_place_hi_life);
                    break;
                case "fun-come":
                case "楓康超市":
                    holder.placeIcon.setImageResource(R.drawable.icon_place_fun_come);
                    break;
                case "7-11":
                    holder.placeIcon.setImageResource(R.drawable.icon_place_seven_eleven);
                    break;
                // Unknown shops clear the image, so a recycled holder does not keep the previous
                // row's logo.
                default:
                    holder.placeIcon.setImageDrawable(null);
                    break;
            }
            /* 資格狀態：1(可領取)、2(不可領取) */
            if ("1".equals(fdStatus)) {
                // fd_status "1" is the collectable state. The row then shows the pickup time in
                // black, green counts and both icons.
                holder.timeText.setText(shopTime);
                holder.timeText.setTextColor(Color.parseColor("#000000"));
                holder.statText.setTextColor(Color.parseColor("#3e9d21"));
                holder.placeIcon.setVisibility(View.VISIBLE);
                holder.statIcon.setVisibility(View.VISIBLE);
            } else {
                // In every other state the icons are hidden and the status text replaces the time.
                // The colour is chosen from receive_status first.
                holder.timeText.setText(receiveText);
                holder.placeIcon.setVisibility(View.GONE);
                holder.statIcon.setVisibility(View.GONE);
                if ("0".equals(receiveStatus)){/* 未領 */
                    holder.timeText.setTextColor(Color.parseColor("#F85454"));
                    holder.statText.setTextColor(Color.parseColor("#F85454"));
                }else if ("1".equals(receiveStatus)){/* 待領取 */
                    holder.timeText.setTextColor(Color.parseColor("#EF7922"));
                    holder.statText.setTextColor(Color.parseColor("#EF7922"));
                }else if ("2".equals(receiveStatus)){/* 已領取 */
                    holder.timeText.setTextColor(Color.parseColor("#AAAAAA"));
                    holder.statText.setTextColor(Color.parseColor("#AAAAAA"));
                }else if ("0".equals(fdStatus)){/* 消耗一筆餐食券 */
                    holder.statText.setTextColor(Color.parseColor("#EF7922"));
                }else if ("2".equals(fdStatus)){/* 截止 */
                    holder.statText.setTextColor(Color.parseColor("#F85454"));
                }
            }
        }

        /**
         * Each time RecyclerView asks for the size, the no-data label is also updated, so it
         * tracks the list without a separate call.
         */
        @Override
        public int getItemCount() {
            emptyText();
            return mealList.size();
        }

        /** 判斷資料是否有資料並顯示提示文字 */
        private void emptyText() {
            noDataText.setVisibility(mealList.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Caches the row's views once per inflated item, so binding does no further lookups.
         */
        class MealViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            TextView dateText, timeText, statText;
            ImageView statIcon, placeIcon;

            public MealViewHolder(@NonNull View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                statText = itemView.findViewById(R.id.statText);
                timeText = itemView.findViewById(R.id.timeText);
                statIcon = itemView.findViewById(R.id.statPic);
                placeIcon = itemView.findViewById(R.id.placePic);
            }
        }
    }

    /**
     * Fills the header from the first row of the detail reply and keeps that row in stdInfo for
     * the QR dialog. The caller checks the reply is not empty, but a non-object first row would
     * make obj null.
     */
    private void bindStdDetail(JSONArray response) {
        JSONObject obj = response.optJSONObject(0);
        stdInfo = obj;
        String packName = obj.optString("pack_name");
        String stdNo = obj.optString("stdno");
        stdId = obj.optString("stdid");
        String chinaName = obj.optString("stdname");
        String schoolName = obj.optString("schname");
        String year = obj.optString("std_year");
        String classNo = obj.optString("classno");
        String seatNo = obj.optString("setatno");
        String receiveCountStr = obj.optString("shop_fd_0");
        String unreceiveCountStr = obj.optString("shop_fd_1");
        String dateInterval = obj.optString("date_between");
        String cardNum = obj.optString("rfid_keyout");
        titleText.setText(packName);
        stdNameText.setText(chinaName);
        schoolText.setText(String.format("%s %s年%s班 %s號",
                schoolName,
                year,
                classNo,
                seatNo));
        // 取得使用者資料
        UserInfo userInfo = SessionManager.from(this).getUserInfo();
        // For "par" and "std" the stdid from the reply is replaced by the session's own id. That
        // id is parsed with Integer.valueOf for the photo, so a non-numeric id throws
        // NumberFormatException.
        if ("par".equals(userType)){
            /** 家長沒有學生編號，只有家長編號 */
            stdId = userInfo.getParentId();
            AvatarLoader.showStdPhoto(stdPersonalPic, null, Integer.valueOf(stdId));
        }else if ("std".equals(userType)){
            /** 學生使用自己的學生編號 */
            stdId = userInfo.getStdId();
            AvatarLoader.showStdPhoto(stdPersonalPic, null, Integer.valueOf(stdId));
        }else {
            /** 其他角色從學生資料取得照片與身分證號 */
            StudentRepository repo = StudentRepository.from(this);
            // For other roles, the stdid returned by the server is used to look the student up in
            // the local repository. That gives the photo id and the id number that enables
            // personalBtn.
            StudentInfo studentInfo = repo.getStudent(stdId);
            AvatarLoader.showStdPhoto(stdPersonalPic, userInfo.getSchoolNo(), studentInfo.getPhotoId());
            stdIdNo = studentInfo.getIdNo();
        }
        // The simple-layout and full-layout fields are both filled, so switching modes needs no
        // new request.
        simpleStdNoText.setText(stdNo);
        simpleCardNumText.setText(cardNum);
        simpleReceivedCountText.setText(unreceiveCountStr + "份");
        stdNoText.setText("學號 " + stdNo);
        cardNumText.setText("數位證卡號 " + cardNum);
        receivedCountText.setText(unreceiveCountStr + "份");
        unreceivedCountText.setText(receiveCountStr + "份");
        // The same variant check as the tutorial button decides the label placed before the date
        // range.
        if (AppVariant.matchesAnyVariant(3)) {
            subsidyDateText.setText("領餐起迄 " + dateInterval + "止");
        } else {
            subsidyDateText.setText("補助期間 " + dateInterval + "止");
        }
    }

    /** 切換學校管理者 和 一般角色的版本 */
    private void updateLayoutMode(boolean flag) {
        // 對於特殊角色(部分管理者),只顯示簡化的餐食券資訊
        if (flag) {
            // With flag true, the profile, count and subsidy-date blocks are hidden and only the
            // compact block is shown. With flag false, it is the other way round.
            stdProfileLayout.setVisibility(View.GONE);
            countLayout.setVisibility(View.GONE);
            subsidyDateLayout.setVisibility(View.GONE);
            simpleLayout.setVisibility(View.VISIBLE);
        } else {
            // 對於一般用戶,正常顯示所有餐食券資訊
            stdProfileLayout.setVisibility(View.VISIBLE);
            countLayout.setVisibility(View.VISIBLE);
            subsidyDateLayout.setVisibility(View.VISIBLE);
            simpleLayout.setVisibility(View.GONE);
        }
        // Parents and students cannot open the profile page, so personalBtn is hidden for the
        // "par" and "std" roles.
        if ("par".equals(userType) || "std".equals(userType)){
            personalBtn.setVisibility(View.GONE);
        }else {
            personalBtn.setVisibility(View.VISIBLE);
        }
        // 領餐按鈕可見性根據業務角色及角色決定
        if (LovemealRoles.isFirstScope() && ("par".equals(userType) || "std".equals(userType))) {
            // The collect button appears only when isFirstScope is true and the role is "par" or
            // "std". All other combinations hide it.
            receiveBtn.setVisibility(View.VISIBLE);
        } else {
            receiveBtn.setVisibility(View.GONE);
        }
        // 備註區塊顯示
        memoView.setVisibility(LovemealRoles.isFirstScope() ? View.VISIBLE : View.INVISIBLE);
        // memoView uses INVISIBLE rather than GONE, so it keeps its space when hidden. memoText is
        // always hidden here even though bindMealList sets its text; only memo2Text can show.
        memoText.setVisibility(View.GONE);
    }

    /**
     * Closes the QR dialog; the clicked view is passed in but not read.
     */
    private static void dismissDialog(AlertDialog d, View v) {
        d.dismiss();
    }

    /** 詳細qr code */
    private void showQrDialog(JSONObject info) {
        // Builds a transparent-background dialog with the school, class, masked name and a QR
        // image of barcode_qrcode. It then shows the dialog and sets its window to 80% of the
        // screen width and 90% of its height, so a 1080-pixel-wide screen gives 864 pixels. The
        // size is set only after show().
        View popView = LayoutInflater.from(this).inflate(R.layout.dialog_lovemeal, null);
        AlertDialog popDialog = new AlertDialog.Builder(this).create();
        popDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popDialog.setView(popView);
        ImageView closeBtn = popView.findViewById(R.id.closeBtn);
        ImageView contentPic = popView.findViewById(R.id.content_pic);
        TextView mealNumberText = popView.findViewById(R.id.meal_number);
        TextView schoolNameText = popView.findViewById(R.id.schnameTV);
        TextView stdnameTV = popView.findViewById(R.id.stdnameTV);
        // The serial number shown and the QR content are the same string; it defaults to empty
        // when the key is missing.
        String barcodeQrcode = info.optString("barcode_qrcode", "");
        String mealNumber = barcodeQrcode;
        mealNumberText.setText(String.format("領餐序號：%s", mealNumber));
        try {
            String stdStudent = stdInfo.optString("std_year");
            String stdCards = stdInfo.optString("classno");
            String stdNos = stdInfo.optString("setatno");
            String stdnames = stdInfo.optString("stdname");
            // qr code 對應的學生姓名（中間字元遮蔽）
            if (stdnames.length() >= 3) {
                // For names of three or more characters, the first and last are kept and each
                // middle character becomes the mask character, so five characters become first +
                // three masks + last.
                String str = stdnames.substring(0, 1);
                for (int i = 1; i < stdnames.length() - 1; i++) {
                    str += "\u2c9e";
                }
                str += stdnames.substring(stdnames.length() - 1);
                stdnames = str;
            } else if (stdnames.length() == 2) {
                // A two-character name keeps only its first character plus one mask. Names of zero
                // or one character are shown unchanged.
                String str = stdnames.substring(0, 1);
                str += "\u2c9e";
                stdnames = str;
            }
            // getString throws if schname is missing. The catch then skips the class line too,
            // since it is set after this call.
            schoolNameText.setText(stdInfo.getString("schname"));
            String classInfo = String.format("%s年%s班 %s",
                    stdStudent,
                    stdCards,
                    stdnames
            );
            stdnameTV.setText(classInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // QR Code 生成
        QrCodeBuilder qrBuilder = new QrCodeBuilder(this);
        // A border of 2 is passed to the builder before generating, and the bitmap is placed
        // straight into the dialog's image view.
        qrBuilder.setBorder(2);
        Bitmap bitmap = qrBuilder.generate(barcodeQrcode);
        contentPic.setImageBitmap(bitmap);

        // 關閉按鈕
        closeBtn.setOnClickListener(v -> dismissDialog(popDialog,v));

        // 顯示 Dialog
        popDialog.show();

        // 設定 Dialog 大小 (80% 寬, 90% 高)
        popDialog.getWindow().setLayout((int) (schoolApp.getScreenWidth() * 0.8), (int) (schoolApp.getScreenHeight() * 0.9));
    }

    /**
     * Rebuilds mealList from the meal reply, gives each row an alternating background, finds
     * today's row to scroll to and writes the memo texts. The caller calls this only for a
     * non-empty reply, which keeps the last-row lookup in range.
     */
    private void bindMealList(JSONArray response) {
        int scrollIndex = 0;
        try {
            mealList.clear();
            String[] bgColors = new String[]{"#ffffff", "#f8f8f8"};
            String judgeStr = "none";
            int bgRank = 0;
            // Today's key from DateUtil.getDateKey(8) is compared with each row's fd_year,
            // fd_month and fd_day joined together, so the match needs the same digits and padding.
            String date = DateUtil.getDateKey(8);


            String makePrintStr = "";
            // A JSONException from put or getString ends the loop early. The rows already added
            // are still shown, because adapter setup comes after the catch.
            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = response.optJSONObject(i);
                String time = obj.optString("shop_time_display");
                // judgeStr starts at "none", so the first row raises bgRank to 1. A later row
                // raises it only when its shop time differs from the row above. For example, the
                // times A, A, B give ranks 1, 1, 2 and colours #f8f8f8, #f8f8f8, #ffffff.
                if (!judgeStr.equals(time)) {
                    bgRank++;
                    judgeStr = time;
                }
                // 尋找今日的串列位置
                String itemDate = obj.optString("fd_year") + obj.optString("fd_month") + obj.optString("fd_day");
                // If several rows match today, the last one wins. If none match, scrollIndex stays
                // 0 and the list opens at the top.
                if (date.equals(itemDate)) {
                    scrollIndex = i;
                }

                if (bgRank % 2 == 0) {
                    obj.put("background_color", bgColors[0]);
                } else {
                    obj.put("background_color", bgColors[1]);
                }
                mealList.add(obj);
            }
            // 取得最後一筆餐食券的發放結束時間
            String timeStr = mealList.get(mealList.size() - 1).getString("date_display");
            timeStr = StringUtil.isBlank(timeStr) ? "--" : timeStr;
            JSONObject mealPack = LovemealRoles.getMealPack();
            // befnum and expnum come from the role helper's meal pack and default to 0, giving a
            // rule line of "0 days early, 0 days late".
            int befnum = mealPack.optInt("befnum", 0);
            int expnum = mealPack.optInt("expnum", 0);
            makePrintStr =
                    String.format("※貴校設定領餐規則：可提前%d天領取，可延後%d天領取。", befnum, expnum) + "\n" +
                            "※列印小白單的當日，需將所有印出來的小白單都換完哦！";
            memoText.setText("餐券發放至" + timeStr + "，其餘餐券陸續發放");
            memo2Text.setText(makePrintStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter and layout manager are created on the first reply only; later replies reuse
        // the adapter and only notify it.
        if (mealAdapter == null) {
            mealAdapter = new MealAdapter(this);
            statRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            statRecyclerView.setAdapter(mealAdapter);
        } else {
            mealAdapter.notifyDataSetChanged();
        }
        // Scrolling runs even when the loop was cut short. Index 0 is then valid unless the list
        // is empty.
        statRecyclerView.scrollToPosition(scrollIndex);
    }

    //region 以下為api request、callback
    private void requestMealEvents() {
        // A new ProgressDialog replaces the field each time. The getMealEventList reply dismisses
        // it, and onFail dismisses it if it is showing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // The month and student package uuid go in an encoded operator parameter, while packUuid
        // is put in the path.
        JSONObject para = new JSONObject();
        try {
            para.put("type", "5");
            para.put("isApp", "1");
            para.put("fd_year_month", yearMonth);
            para.put("fd_stdpak_uuid", stdPackUuid);
        } catch (JSONException e) {
            // An error here stops the activity with an unchecked exception, while the other
            // request builders only print the trace and go on.
            throw new RuntimeException(e);
        }
        Logger.log(TAG, "input_para = " + para);
        String operator = ParamEncoder.encode(para.toString());
        // The reply comes back in onSuccess under "getMealEventList", which then starts the
        // prompt-hint request.
        String apiPath = "web-lovemeal/res/oauth_data/gen/fd_row/pack_uuid/" + packUuid + "?operator=" + operator + "&sort=";
        AuthApi authApi = new AuthApi(this);
        authApi.getRequestFull("getMealEventList", schoolApp.getTargetUrlBase(), apiPath, new JSONObject(), schoolApp.getAuthCode(), "statDetail", 0);
    }

    /**
     * Looks up the student's package uuid from the school number and stdid. The
     * "getMealStdPackUuid" reply then starts the detail and meal list requests, or closes the
     * activity if nothing is found.
     */
    private void requestStdPackUuid(String schNo, String stdid) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject para = new JSONObject();
        try {
            para.put("schno", schNo);
            para.put("stdid", stdid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String operator = ParamEncoder.encode(para.toString());
        // Both this request and the meal list request put packUuid in the path, so packUuid must
        // come from the intent even when stdPackUuid does not.
        String apiPath = "web-lovemeal/res/oauth_data/gen/fd_pack/fd_pack_uuid/" + packUuid + "?operator=" + operator + "&sort=";
        AuthApi authApi = new AuthApi(this);
        authApi.getRequestWithParam("getMealStdPackUuid", schoolApp.getTargetUrlBase(), apiPath, new JSONObject(), schoolApp.getAuthCode(), 0);
    }

    /**
     * Requests detail type "1" for the known stdPackUuid. The reply is bound only if it holds at
     * least one row.
     */
    private void requestStdDetail() {
        JSONObject para = new JSONObject();
        try {
            para.put("type", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "input_para = " + para);
        String operator = ParamEncoder.encode(para.toString());
        String apiPath = "web-lovemeal/res/oauth_data/gen/fd_stdpak/uuid/" + stdPackUuid + "?operator=" + operator + "&sort=";
        AuthApi authApi = new AuthApi(this);
        authApi.getRequestWithParam("getMealStdDetail", schoolApp.getTargetUrlBase(), apiPath, new JSONObject(), schoolApp.getAuthCode(), 0);
    }
    /**
     * Fetches store data, of which onSuccess reads only the first row's prompt fields. It is sent
     * only after the meal list reply, so its dialog appears after the list is built.
     */
    private void requestPromptHint(){
        AuthApi authApi = new AuthApi(this);
        authApi.getRequestWithParam("getPromptHint", schoolApp.getTargetUrlBase(), "web-lovemeal/res/oauth_data/store/get_store_data", new JSONObject(), schoolApp.getAuthCode(), 0);
    }

    /**
     * Back on the top bar closes this activity rather than popping the fragment back stack.
     */
    @Override
    public void onTopBarBack() {
        this.finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    /**
     * Logs the failure, dismisses the loading dialog if it is showing and shows the server message
     * in an alert. Any exception inside is only printed.
     */
    @Override
    public void onFail(String apiName, String code, JSONObject result) {
        Logger.log(TAG, "ApiName = " + apiName + " returnCode = " + code + " para = " + result);
        // progressDialog is set only by the two requests that show it. A failure of another
        // request before either has run would find this field null.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            String message = "";
            if (result.has("message")) {
                message = result.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon. With no colon, indexOf gives -1, the substring
            // starts at 0, and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            //彈出警告訊息
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes each reply by the name given when the request was sent. Replies under any other name
     * fall through to the empty default.
     */
    @Override
    public void onSuccess(String apiName, String code, JSONObject result, JSONArray response) {
        Logger.log(TAG, "ApiName = " + apiName + " returnCode = " + code + " para = " + response + " extra = " + result);

        switch (apiName) {
            case "getMealEventList":
                progressDialog.dismiss();
                // An empty meal reply leaves the list and memo untouched, but the prompt hint is
                // still requested.
                if (response.length() > 0) {
                    bindMealList(response);
                }
                // The hint is requested only here, so it follows the meal list and is fetched
                // again on each meal list reply.
                requestPromptHint();//提示事項放在api最後一環
                break;
            case "getMealStdDetail":
                // The detail request has no progress dialog of its own, so this case does not
                // dismiss one.
                if (response.length() > 0) {
                    bindStdDetail(response);
                }
                break;
            // The lookup's loading dialog is dismissed before the next two requests, and
            // requestMealEvents then opens its own.
            case "getMealStdPackUuid":
                progressDialog.dismiss();
                if (response.length() > 0) {
                    JSONObject obj = response.optJSONObject(0);
                    // The uuid from the first row is stored before the follow-up requests run,
                    // because both read stdPackUuid.
                    stdPackUuid = obj.optString("uuid");
                    requestStdDetail();
                    requestMealEvents();
                }else{
                    // With no matching package, the user gets an error whose confirm button closes
                    // the activity, since nothing can be loaded without a package.
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("查無此學生領餐身份")
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .show();
                }
                break;
            // An empty reply ends the handler at once, so no hint is shown.
            case "getPromptHint"://需放在最後一個api
                if (response.length() == 0) {
                    return;
                }
                JSONObject hintPrompt = response.optJSONObject(0);
                String promptHint = hintPrompt.optString("prompt_hint");
                String promptRole = hintPrompt.optString("prompt_role");
                // The hint is shown only when it is not blank and the user's role string appears
                // anywhere inside prompt_role, as a substring check.
                if (!StringUtil.isBlank(promptHint) && promptRole.contains(userInfo.getRole())) {
                    new AlertDialog.Builder(this)
                            .setTitle("注意！重要提示！")
                            .setMessage(promptHint)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
            default:
        }
    }
    //endregion
}
