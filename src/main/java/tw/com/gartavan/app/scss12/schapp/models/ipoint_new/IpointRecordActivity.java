/*
 * Shows a person's point records and exchange (use) history for one point activity, in two tabs
 * that share a date bar and a single result area. Intent extras pick whose data is shown and in
 * which role, and a header fragment shows the current point sum. Each tab tap, date change or
 * semester change posts a request through AuthApi and shows the shared progress dialog. The reply
 * comes back in onSuccess, keyed by the request name, which fills the matching adapter and hides
 * the other list. The shared date fields startDate, endDate, mode and selectedYear carry the
 * selection between handlers, so each fetch reads whatever the last handler left there.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.core.ApiCallback4;
import app.core.SchoolApp;
import app.core.Logger;
import app.core.FragmentFactory;

import model.StudentInfo;
import model.UserInfo;

import app.util.DrawableBuilder;
import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

import app.adapter.PointAdapter;

import base.BaseActivity;

import app.session.SessionManager;
import data.ClassRepository;

/**
 * Receives every API reply itself, as both callback types. It branches on the request-name string
 * that each fetch method passes first to postRequestWithParam.
 */
public class IpointRecordActivity extends BaseActivity implements ApiCallback, ApiCallback4 {
    /**
     * Keeps only the simple class name for logging, e.g. "a.b.IpointRecordActivity" gives
     * "IpointRecordActivity", since lastIndexOf finds the final dot.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp sessionManager;
    private UserInfo userInfo;
    private JSONObject activityData;
    private String permitIdno;
    /**
     * Starts as yyyyMMdd from the intent. changeDateRange then extends it to twelve digits by
     * appending an HHmm part. Every parser here reads only the first eight characters.
     */
    private String startDate = "";
    /**
     * Stays empty until the record tab sets it. The school-user branch of the tab handler copies
     * it from startDate on the first visit. Non-school users get it from changeDateRange.
     */
    private String endDate = "";
    /**
     * Holds the intent's point value at first. A getValidPoint reply replaces it with the computed
     * valid balance.
     */
    private int myPoint;
    private int sumPoint;
    private final int zeroA = 0;
    /**
     * Set to 1 on the record tab and 2 on the exchange tab. It decides whether the date bar,
     * last/next buttons and date taps move by month or date, or by semester.
     */
    private int mode = 1;
    private final int zeroB = 0;
    private List<JSONObject> recordList = new ArrayList<>();
    private List<JSONObject> useList = new ArrayList<>();
    private RecordAdapter recordAdapter;
    private UseAdapter useAdapter;
    /**
     * When true, or when isOtherTea is true, the header is built from the top_* extras instead of
     * the signed-in user.
     */
    boolean isPermitView = false;
    private String topName = "";
    private String topAccountRole = "";
    private String topSchno = "";
    private Integer topUserId;
    private String topSubName = "";
    /**
     * For a giver record, the header shows this value in place of the formatted valid point.
     */
    private String holdSumStr = "";
    /**
     * Switches the screen to the records a giver handed out. It changes the title, header sum and
     * fetch request, and makes rows show the receiver rather than the giver.
     */
    private boolean isGiverRecord = false;
    /**
     * Makes give-record and point-record requests use permitIdno instead of the target user or the
     * signed-in user.
     */
    private boolean isOtherTea = false;
    /**
     * Opens the screen on the exchange tab, both in initialize and on every resume.
     */
    private boolean isAwdRecord = false;
    /**
     * Passed to the header fragment. It is cleared to "" for giver records.
     */
    private String permission = "permit";
    private ProgressDialog progressDialog;
    /**
     * Semester object read through optInt("year") and optInt("type"), where type 0 is labelled as
     * the first semester. It stays null until the exchange tab first needs it, and is then filled
     * from today's date.
     */
    private JSONObject selectedYear;
    private LayoutInflater layoutInflater;
    private PointAdapter giverAdapter;
    IpointPointFragment topFragment;
    private LinearLayout layoutDate;
    private LinearLayout recordAllLayout;
    private LinearLayout recordPlusLayout;
    private LinearLayout recordLessLayout;
    private LinearLayout recordTransLayout;
    private LinearLayout recordUsedLayout;
    private LinearLayout recordLayout;
    private LinearLayout layoutDateRange;
    private LinearLayout layoutSdate;
    private LinearLayout layoutEdate;
    private AlleTextView tvRecordDate;
    private AlleTextView tvRecordUsed;
    private AlleTextView noDataView;
    private AlleTextView tvPointRecord;
    private AlleTextView tvUse;
    private AlleTextView tvTitle;
    private AlleTextView tvRecordSdate;
    private AlleTextView tvRecordEdate;
    private CardView cardRecordAll;
    private CardView cardRecordPlus;
    private CardView cardRecordLess;
    private CardView cardRecordTrans;
    private CardView cardRecordUsed;
    private RecyclerView recordRecycler;
    private RecyclerView useRecycler;
    ImageView btnLast;
    ImageView btnNext;

    /**
     * Caches the views of one item_ipoint_record_new row. RecordAdapter casts each holder back to
     * this type when binding.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        AlleTextView typeView, giverView, pointView, reasonView, dateView;
        CardView pointIcon, cardType;
        ImageView imgEnter;
        AlleTextView pointTypeView;

        RecordViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            typeView = itemView.findViewById(R.id.tv_type);
            giverView = itemView.findViewById(R.id.tv_giver);
            pointView = itemView.findViewById(R.id.tv_point);
            reasonView = itemView.findViewById(R.id.tv_reason);
            dateView = itemView.findViewById(R.id.tv_date);
            pointIcon = itemView.findViewById(R.id.point_icon);
            imgEnter = itemView.findViewById(R.id.img_enter);
            cardType = itemView.findViewById(R.id.card_type);
            pointTypeView = itemView.findViewById(R.id.tv_point_type);
        }
    }

    /**
     * Caches the views of one item_ipoint_use_new row for UseAdapter, including the cancel button
     * used by pending exchanges.
     */
    class UseViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        AlleTextView nameView, pointView, useView, dateView;
        ImageView iconGift;
        AlleTextView giverView;
        AlleTextView exchangeNumView;
        AlleTextView cancelBtn;

        UseViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            nameView = itemView.findViewById(R.id.tv_name);
            pointView = itemView.findViewById(R.id.tv_point);
            useView = itemView.findViewById(R.id.tv_use);
            dateView = itemView.findViewById(R.id.tv_date);
            iconGift = itemView.findViewById(R.id.icon_gift);
            giverView = itemView.findViewById(R.id.tv_giver);
            exchangeNumView = itemView.findViewById(R.id.tv_exchange_num);
            cancelBtn = itemView.findViewById(R.id.btn_cancel);
        }
    }

    /**
     * Must run after setContentView and before applyStyles and setClickListeners, which both
     * dereference these fields.
     */
    private void bindViews() {
        cardRecordAll = findViewById(R.id.card_record_all);
        cardRecordPlus = findViewById(R.id.card_record_plus);
        cardRecordLess = findViewById(R.id.card_record_less);
        cardRecordTrans = findViewById(R.id.card_record_trans);
        cardRecordUsed = findViewById(R.id.card_record_used);
        tvRecordUsed = findViewById(R.id.tv_record_used);
        noDataView = findViewById(R.id.nodata);
        recordRecycler = findViewById(R.id.recyclerView);
        tvPointRecord = findViewById(R.id.tv_point_record);
        tvUse = findViewById(R.id.tv_use);
        useRecycler = findViewById(R.id.recyclerViewUse);
        layoutDate = findViewById(R.id.layout_date);
        tvRecordDate = findViewById(R.id.tv_record_date);
        btnLast = findViewById(R.id.btn_last);
        btnNext = findViewById(R.id.btn_next);
        tvTitle = findViewById(R.id.tv_title);
        recordAllLayout = findViewById(R.id.record_all_layout);
        recordPlusLayout = findViewById(R.id.record_plus_layout);
        recordLessLayout = findViewById(R.id.record_less_layout);
        recordTransLayout = findViewById(R.id.record_trans_layout);
        recordUsedLayout = findViewById(R.id.record_used_layout);
        recordLayout = findViewById(R.id.record_layout);
        layoutDateRange = findViewById(R.id.layout_date_range);
        layoutSdate = findViewById(R.id.layout_sdate);
        tvRecordSdate = findViewById(R.id.tv_record_sdate);
        layoutEdate = findViewById(R.id.layout_edate);
        tvRecordEdate = findViewById(R.id.tv_record_edate);
    }

    /**
     * The margin dimension gives the corner radius and the first two padding values of the start
     * and end date boxes. The other views use fixed pixel radii.
     */
    private void applyStyles() {
        DrawableBuilder.getInstance(this).getDimensionDp(R.dimen.margin_half);
        float radius = DrawableBuilder.getInstance(this).getDimensionDp(R.dimen.margin);
        DrawableBuilder.getInstance(this).solidColorHex("#e6e6e6").cornerRadiusPx(8.0F).padding(4.0F, 4.0F, 4.0F, 4.0F).applyToViews(new View[]{recordAllLayout, recordPlusLayout, recordLessLayout, recordTransLayout, recordUsedLayout});
        DrawableBuilder.getInstance(this).solidColorHex("#e6e6e6").cornerRadiusPx(8.0F).padding(4.0F, 4.0F, 4.0F, 4.0F).applyToViews(new View[]{recordAllLayout, recordPlusLayout, recordLessLayout, recordTransLayout, recordUsedLayout});
        DrawableBuilder.getInstance(this).solidColorHex("#eeeeee").cornerRadiusPx(5.0F).applyTo(recordLayout);
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(13.0F).applyTo(layoutDate);
        DrawableBuilder.getInstance(this).solidColorHex("#f8f8f8").cornerRadiusPx(radius).strokeHex(1.0F, "#cccccc").secondaryStrokeHex(1.0F, "#cccccc").padding(radius, radius, 0.0F, 0.0F).applyToViews(new View[]{layoutSdate, layoutEdate});
    }

    /**
     * Picks the text view to update and the date the picker opens on. The start box uses
     * startDate, the end box uses endDate, and any other id (the month date bar) uses startDate.
     * The chosen string must begin with eight yyyyMMdd digits. For example, "20240315" opens at
     * year 2024, month index 2 and day 15, because DatePickerDialog counts months from zero.
     */
    private void showDatePicker(final int viewId) {
        AlleTextView tv;
        String date;
        if (R.id.layout_sdate == viewId) {
            tv = tvRecordSdate;
            date = startDate;
        } else if (R.id.layout_edate == viewId) {
            tv = tvRecordEdate;
            date = endDate;
        } else {
            tv = tvRecordDate;
            date = startDate;
        }
        // A date shorter than eight characters throws here, before any dialog is shown.
        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(4, 6)) - 1;
        int day = Integer.parseInt(date.substring(6, 8));

        DatePickerDialog dialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                String sdate;
                // Rebuilds yyyyMMdd from the picker's zero-based month. Picking March 5 gives
                // month 2, so em is "3" and month < 9 pads it to "03", and day 5 pads to "05",
                // giving "20240305".
                String em = String.valueOf(month + 1);
                String edateD = String.valueOf(dayOfMonth);
                sdate = String.format("%s%s%s", year, month < 9 ? "0" + em : em, dayOfMonth < 10 ? "0" + edateD : edateD);
                if (R.id.layout_sdate == viewId) {
                    // Plain string comparison is enough because both sides are fixed-width
                    // yyyyMMdd digits, so text order equals date order. A rejected pick returns
                    // before the dates, the label or the list change.
                    if (endDate.substring(0, 8).compareTo(sdate) < 0) {
                        showErrorDialog("錯誤", "開始日不可大於結束日！");
                        return;
                    } else {
                        startDate = sdate;
                    }

                } else if (R.id.layout_edate == viewId) {
                    // Compares the picked end day with the first eight digits of startDate. A day
                    // equal to the start passes, so a one-day range is allowed.
                    if (sdate.compareTo(startDate.substring(0, 8)) < 0) {
                        showErrorDialog("錯誤", "結束日不可小於開始日！");
                        return;
                    } else {
                        endDate = sdate;
                    }
                } else {
                    startDate = sdate;
                }
                // Refetching with offset 0 keeps the chosen range for school users. For others,
                // changeDateRange snaps startDate back to the first of the picked month.
                tv.setText(DateUtil.formatDate(sdate, true, "yyyy-MM-dd(E)"));
                changeDateRange(0);
            }
        }, year, month, day);
        dialog.show();
    }

    /**
     * Reads everything that decides whose data and which mode this screen shows. initialize must
     * call it before building the header fragments, which read these fields.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String selectedActivity = intent.getStringExtra("data");
        myPoint = intent.getIntExtra("mypoint", 0);
        String permitIdno = intent.getStringExtra("permit_idno");
        String sdate = intent.getStringExtra("sdate");
        isAwdRecord = intent.getBooleanExtra("isAwdRecord", false);
        isPermitView = intent.getBooleanExtra("isPermitView", false);
        isGiverRecord = intent.getBooleanExtra("isGiverRecord", false);
        holdSumStr = intent.getStringExtra("hold_sum_str");
        topName = intent.getStringExtra("top_name");
        topSubName = intent.getStringExtra("top_sub_name");
        isOtherTea = intent.getBooleanExtra("isOtherTea", false);
        topAccountRole = intent.getStringExtra("top_account_role");
        topSchno = intent.getStringExtra("top_schno");
        // Defaults to 0 when the extra is missing, and is boxed into the Integer field.
        topUserId = intent.getIntExtra("top_userid", 0);

        try {
            // A blank data extra yields an empty JSON object, so later optString calls on it
            // return empty strings instead of failing.
            if (StringUtil.isBlank(selectedActivity)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(selectedActivity);
            }
            this.permitIdno = permitIdno;
            if (StringUtil.isBlank(sdate)) {
                this.startDate = DateUtil.getToday(8);
            } else {
                // Keeps only the yyyyMMdd part of a longer sdate extra, e.g. "202403151200"
                // becomes "20240315".
                this.startDate = sdate.substring(0, 8);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Giver records show holdSumStr in the header, so only other views ask the server for the
     * valid balance.
     */
    private void fetchValidPointIfNeeded() {
        if (!isGiverRecord) {
            fetchValidPoint();
        }
    }

    /**
     * The order matters. The session, progress dialog and adapters must exist before any click or
     * fetch runs. readIntentExtras must fill activityData before loadModelTopFragment reads its
     * name. bindViews must come before styling and listeners. Data is not fetched here except
     * through the simulated tab click. onResume does the regular load.
     */
    private void initialize() {
        sessionManager = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);
        layoutInflater = LayoutInflater.from(this);
        giverAdapter = new PointAdapter(this, new ArrayList<>());

        readIntentExtras();
        bindViews();
        applyStyles();
        setClickListeners();
        loadModelTopFragment();
        prepareLayout();

        tvRecordDate.setText(DateUtil.formatDate(startDate, true, "yyyy-MM-dd(E)"));

        recordAdapter = new RecordAdapter(this, new ArrayList<JSONObject>());
        recordRecycler.setLayoutManager(new LinearLayoutManager(this));
        recordRecycler.setAdapter(recordAdapter);

        useAdapter = new UseAdapter(this, new ArrayList<JSONObject>());
        useRecycler.setLayoutManager(new LinearLayoutManager(this));
        useRecycler.setAdapter(useAdapter);

        // Builds the header with the intent's point value first. A later getValidPoint reply
        // replaces it with the server figure.
        loadTopFragment(IpointHelper.formatPoint(myPoint));

        if (isAwdRecord) {
            // Runs the shared click listener as if the tab were tapped. This switches to mode 2
            // and requests the exchange list.
            tvUse.callOnClick();
            tvTitle.setText("兌換紀錄");
        }

        if (isGiverRecord) {
            tvTitle.setText("給點歷程");
            permission = "";
            // Replaces the header just added. loadTopFragment flushes pending transactions first
            // so the second header replaces the first.
            loadTopFragment(holdSumStr);
        }
    }

    /**
     * Reuses the single giverAdapter for every dialog. setItems replaces its rows with this
     * response's entries, so earlier dialogs' rows never pile up.
     */
    private void showGiverRecordDialog(JSONArray giverList) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_giver_record, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);

        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(giverAdapter);
        List<JSONObject> dataList = new ArrayList<>();

        for (int i = 0; i < giverList.length(); i++) {
            JSONObject object = null;
            try {
                object = giverList.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dataList.add(object);
        }
        giverAdapter.setItems(dataList);
        builder.create().show();
    }

    /**
     * Moves the month by st (-1, 0 or +1), sets the request range, and refetches. For example,
     * startDate "202401010000" with st -1 gives month 0, which wraps to year 2023 and month 12.
     */
    private void changeDateRange(int st) {
        int month = Integer.parseInt(startDate.substring(4, 6)) + st;
        int year = Integer.parseInt(startDate.substring(0, 4));

        if (month < 1) {
            year--;
            month += 12;
        } else if (month > 12) {
            year++;
            month -= 12;
        }

        // School users keep their exact chosen days, and the computed month is ignored. The start
        // gets time 0000 and the end 2359, so the whole last day is included. For example,
        // "20240305" to "20240310" becomes "202403050000" to "202403102359".
        if ("sch".equals(userInfo.getRole())) {
            startDate = startDate.substring(0, 8).concat("0000");
            endDate = endDate.substring(0, 8).concat("2359");
            Logger.log(tag, "sdate = " + startDate);
            Logger.log(tag, "edate = " + endDate);
            tvRecordSdate.setText(DateUtil.formatDisplay(startDate, true, "7"));
            tvRecordEdate.setText(DateUtil.formatDisplay(endDate, true, "7"));
        } else {
            // Pads single-digit months, so year 2024 and month 3 give "20240301".
            startDate = year + ((month < 10) ? "0" : "") + month + "01";
            // Moves forward from the first of the month by the number of days in that month, e.g.
            // 29 days from "20240201". Both ends then get time 0000.
            endDate = DateUtil.addDays(startDate, DateUtil.daysInMonth(Integer.parseInt(startDate.substring(0, 4)), Integer.parseInt(startDate.substring(4, 6))));
            startDate = startDate.substring(0, 8).concat("0000");
            endDate = endDate.substring(0, 8).concat("0000");
            Logger.log(tag, "sdate = " + startDate);
            Logger.log(tag, "edate = " + endDate);
            // Shown as a Republic of China calendar year
            tvRecordDate.setText(String.format("%d年 %d月份", year - 1911, month));
        }

        // Giver records ask for points handed out, by permitIdno for another teacher or else by
        // the helper's target user. All other views ask for the permitted person's own records.
        if (isGiverRecord) {
            if (isOtherTea) {
                fetchGiveRecord(permitIdno, userInfo.getSchno());
            } else {
                fetchGiveRecord(IpointHelper.targetUser.optString("idno"), userInfo.getSchno());
            }
        } else {
            fetchRecord(permitIdno);
        }
    }

    /**
     * Adds one radio button per semester to the dialog's list. The dialog is created before the
     * loop so each button's listener can dismiss it. Tapping a button stores that semester, shows
     * its label, and reloads the exchange list for it.
     */
    private void showSemesterDialog(List<JSONObject> semesterList) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_list, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ViewGroup year_list = dialogView.findViewById(R.id.list_layout);
        AlleTextView pop_title = dialogView.findViewById(R.id.tv_title);
        builder.setNegativeButton("取消", null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        pop_title.setText("請選擇學期");
        final AlertDialog dialog = builder.create();
        for (int i = 0; i < semesterList.size(); i++) {
            final JSONObject semester = semesterList.get(i);
            RadioButton radioButton = new RadioButton(this);
            final String label = String.format("%d學年 %s", semester.optInt("year"), semester.optInt("type") == 0 ? "上學期" : "下學期");
            radioButton.setText(label);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedYear = semester;
                    tvRecordDate.setText(label);
                    fetchPersonalList(permitIdno);
                    dialog.dismiss();
                }
            });
            year_list.addView(radioButton);
        }
        dialog.show();
    }

    /**
     * Binds point record rows. updateItems swaps in the caller's list and redraws every row.
     * onSuccess hands over a new list on each reply, so the adapter never shares a list that is
     * still being filled.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public RecordAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void updateItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_record_new, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row arrives with a "color" field added in onSuccess from its reason type. A
            // color string that Color.parseColor cannot read throws, and the catch below leaves
            // the row partly bound.
            final JSONObject object = items.get(position);
            RecordViewHolder vh = (RecordViewHolder) holder;

            try {
                String reason_type_id = object.optString("reason_type_id");
                String date = object.optString("date");
                final String uuid = object.optString("uuid");
                int point = object.optInt("point");
                String giver_name = object.optString("give_name");
                String giver_role = object.optString("give_role");
                String classname = object.optString("classname");
                String permit_name = object.optString("permit_name");
                String reason = object.optString("reason");
                String pointType = object.optString("point_type_id");
                String color = object.optString("color");
                // Looks up the label for the reason type. It is null when the id has no entry, and
                // the row then shows no type text.
                String typeName = IpointHelper.reasonTypeNames.get(reason_type_id);
                // Rows without a reason type hide the type tag.
                if ("".equals(reason_type_id) || reason_type_id == null) {
                    vh.cardType.setVisibility(View.GONE);
                } else {
                    vh.cardType.setCardBackgroundColor(Color.parseColor(color));
                    vh.cardType.setVisibility(View.VISIBLE);
                }
                vh.typeView.setText(typeName);
                // Points above zero get the first color and a "+" sign. Zero and negatives get the
                // second color and a "-" sign. The number is shown without its sign, so -5 appears
                // as "5點" next to "-".
                vh.pointIcon.setCardBackgroundColor(Color.parseColor(point > 0 ? "#1f62c7" : "#fa6565"));
                vh.pointView.setText(String.format("%s點", point < 0 ? point * -1 : point));
                vh.pointView.setTextColor(Color.parseColor(point > 0 ? "#1f62c7" : "#fa6565"));
                vh.pointTypeView.setTextColor(Color.parseColor(point > 0 ? "#1f62c7" : "#fa6565"));
                vh.pointTypeView.setText(point > 0 ? "+" : "-");

                vh.pointIcon.setCardBackgroundColor(Color.parseColor(point > 0 ? "#1f62c7" : "#fa6565"));
                vh.reasonView.setText(reason);
                // Point type "01" names the giver and role: sch as teacher, par as parent, std as
                // student, and any other role as nothing. It then adds give or deduct by sign. Any
                // other point type shows only a system add or a system deduct label.
                String giverTxt = pointType.equals("01") ? String.format("%s%s %s", giver_name, giver_role.equals("sch") ? "老師" : giver_role.equals("par") ? "家長" : giver_role.equals("std") ? "學生" : "", point > 0 ? "給點" : "扣點") : point > 0 ? "系統入點" : "系統扣點";
                if (isGiverRecord) {
                    vh.giverView.setText(classname + " " + permit_name);
                    // In giver records, a blank reason falls back to showing the record's uuid, so
                    // the row never has an empty reason line.
                    String reasonTxt = StringUtil.isBlank(reason) ? "uuid = " + uuid : reason;
                    vh.reasonView.setText(reasonTxt);
                    // Cuts the start of long class and name text, so the name at the end stays
                    // visible. The other branch cuts at the end instead.
                    IpointHelper.applyEllipsis(vh.giverView, TextUtils.TruncateAt.START, 1);
                } else {
                    vh.giverView.setText(giverTxt);
                    IpointHelper.applyEllipsis(vh.giverView, TextUtils.TruncateAt.END, 1);
                }
                IpointHelper.applyEllipsisText(vh.reasonView, TextUtils.TruncateAt.END, 2, typeName);
                vh.dateView.setText(DateUtil.formatDisplay(date, true, "0"));
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One who neither manages nor gives in the activity reads it in the first
                        // module's detail, which shows the record only.
                        Intent intent = new Intent(IpointRecordActivity.this, activityData.optBoolean("is_manage") || activityData.optBoolean("is_giver")
                                ? IpointRecordDetailActivity.class : tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointRecordDetailActivity.class);
                        // Hands the activity and the tapped row to the detail screen as JSON
                        // strings. permitIdno is added only when it is set.
                        intent.putExtra("data", activityData.toString());
                        intent.putExtra("object", object.toString());
                        if (!StringUtil.isBlank(permitIdno)) {
                            intent.putExtra("permit_idno", permitIdno);
                        }
                        startActivity(intent);
                    }
                };
                vh.layout.setOnClickListener(onClickListener);
                vh.imgEnter.setOnClickListener(onClickListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    /**
     * Binds exchange rows. Points are computed per row, bid items (type "03") get their own status
     * texts, and pending exchanges get a cancel button.
     */
    public class UseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public UseAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void updateItems(List<JSONObject> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_use_new, parent, false);
            return new UseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject object = items.get(position);
            UseViewHolder vh = (UseViewHolder) holder;

            try {
                int commodity_exchange_point = object.optInt("commodity_exchange_point");
                int exchange_quantity = object.optInt("exchange_quantity");
                int exchange_point = object.optInt("exchange_point");
                int bid_point = object.optInt("bid_point");
                final String uuid = object.optString("uuid");
                String name = object.optString("name");
                String memo = object.optString("memo");
                String typeId = object.optString("type_id");
                String color = object.optString("color");
                String completeDate = object.optString("complete_date");
                String approvePosname = object.optString("approve_posname");
                String exchangeDate = object.optString("exchange_date");
                String approveName = object.optString("approve_name");
                String approveIdno = object.optString("approve_idno");
                String approveClassname = object.optString("approve_classname");
                final int commodityExchangePoint = commodity_exchange_point;
                String approveNo = object.optString("approve_no");
                String approveRole = object.optString("approve_role");
                final String exchangeIdno = object.optString("exchange_idno");
                boolean bid = typeId.equals("03");
                String picture = object.optString("picture");
                String commodityStatus = object.optString("commodity_status");
                String exchange_status = object.optString("status");

                // Shows the total cost as unit points times quantity, e.g. 20 × 3 gives "60點". Bid
                // rows overwrite this with bid_point below.
                vh.pointView.setText(String.format("%d點", exchange_point * exchange_quantity));

                // Styles the cancel button on every bind, because recycled rows may not have been
                // styled for the current item.
                DrawableBuilder.getInstance(IpointRecordActivity.this).solidColorHex("#1f62c7").cornerRadiusPx(4.0F).applyTo(vh.cancelBtn);
                if (StringUtil.isBlank(picture)) {
                    vh.iconGift.setImageResource(R.drawable.icon_ipoint_default_pic);
                } else {
                    // Joins the service base URL with the relative picture path. Glide shows the
                    // default icon while the image loads.
                    String fullPath = sessionManager.getTargetUrlBase().concat(picture);
                    Glide.with(IpointRecordActivity.this).load(fullPath).placeholder(R.drawable.icon_ipoint_default_pic).into(vh.iconGift);
                }

                String strTxt = "", textYellow = "";

                if ("03".equals(typeId)) {
                    vh.nameView.setText(name);
                    vh.pointView.setText(String.format("%s點", bid_point));
                    // For bids, commodity status "2" with a completion date means won, with the
                    // closer's name and position shown. Status "2" without that date means not
                    // won. Any other status means bidding is still open. Bid rows cannot be
                    // cancelled here, and they hide the quantity.
                    if ("2".equals(commodityStatus)) {
                        if (!StringUtil.isBlank(completeDate)) {
                            vh.useView.setText(String.format("%s已得標", DateUtil.formatDisplay(completeDate, true, "8")));
                            vh.dateView.setText(String.format("由%S %S結標", approveName, approvePosname));
                        } else {
                            vh.useView.setText(DateUtil.formatDisplay(exchangeDate, true, "8") + "參與競標");
                            vh.dateView.setText("未得標");
                        }

                    } else {
                        vh.useView.setText(DateUtil.formatDisplay(exchangeDate, true, "8") + "參與競標");
                        vh.dateView.setText("獎品競標中");

                    }

                    vh.iconGift.setOnClickListener(null);
                    vh.exchangeNumView.setVisibility(View.GONE);
                    vh.cancelBtn.setVisibility(View.GONE);
                } else {
                    // Exchange status "0" marks a request still being applied for, and only these
                    // rows show the cancel button. Status "1" adds an issued suffix and "2" a
                    // returned suffix. Other statuses add nothing after the approver text.
                    if ("0".equals(exchange_status)) {
                        vh.giverView.setText("申請中");
                        vh.cancelBtn.setVisibility(View.VISIBLE);
                    } else {
                        vh.cancelBtn.setVisibility(View.GONE);
                        textYellow = "1".equals(exchange_status) ? "核發" : textYellow;
                        textYellow = "2".equals(exchange_status) ? "退回" : textYellow;
                        // Names the approver by role: a student by class, seat number and name, a
                        // parent with a parent prefix, and anyone else by position and name.
                        strTxt = "std".equals(approveRole) ? String.format("%s%s號 %s", approveClassname, approveNo, approveName) : ("par".equals(approveRole) ? String.format("由家長 %s", approveName) : String.format("由%s %s", approvePosname, approveName));
                        vh.giverView.setText(strTxt + textYellow);
                    }

                    vh.useView.setText(DateUtil.formatDisplay(completeDate, true, "0"));
                    vh.nameView.setText(name);
                    vh.iconGift.setOnClickListener(null);
                    vh.exchangeNumView.setText(String.format("兌換數量 %d", exchange_quantity));
                }

                // Cancelling sends this row's exchanger, point value, record uuid and quantity.
                // The success reply re-clicks the exchange tab, which reloads the list.
                vh.cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exchangePoint(exchangeIdno, commodityExchangePoint, uuid, exchange_quantity);
                    }
                });

                IpointHelper.applyEllipsis(vh.nameView, TextUtils.TruncateAt.END, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Keeps exactly one fragment in the container, adding it the first time and replacing it
     * afterwards. It is built from the activity name read from activityData.
     */
    private void loadModelTopFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, FragmentFactory.newInstance(activityData.optString("activity_name"), 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, FragmentFactory.newInstance(activityData.optString("activity_name"), 4));
            ft.commit();
        }
    }

    private void prepareLayout() {
    }

    /**
     * One listener serves all tabs and date controls, and branches on the view id.
     */
    private void setClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps, including the programmatic callOnClick calls from initialize and onResume,
                // are ignored while a request is loading. This keeps a second request from
                // starting before the first reply dismisses the dialog.
                if (progressDialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.tv_point_record: {
                        mode = 1;
                        tvPointRecord.setBackgroundColor(Color.parseColor("#ffffff"));
                        tvUse.setBackgroundColor(Color.parseColor("#eeeeee"));

                        // School users pick a free start and end date. Everyone else steps through
                        // whole months on the single date bar.
                        if ("sch".equals(userInfo.getRole())) {
                            layoutDate.setVisibility(View.GONE);
                            layoutDateRange.setVisibility(View.VISIBLE);
                            // On the first visit endDate is taken from startDate before startDate
                            // is moved back to the first of its month.
                            if (endDate.isEmpty()) {
                                endDate = startDate;
                                startDate = DateUtil.formatDate(startDate, true, "yyyyMM") + "01";
                            }
                            tvRecordSdate.setText(DateUtil.formatDate(startDate, true, "yyyy-MM-dd"));
                            tvRecordEdate.setText(DateUtil.formatDate(endDate, true, "yyyy-MM-dd"));
                            changeDateRange(0);
                        } else {
                            layoutDate.setVisibility(View.VISIBLE);
                            layoutDateRange.setVisibility(View.GONE);
                            tvRecordDate.setText(DateUtil.formatDate(startDate, true, "yyyy-MM-dd(E)"));
                            changeDateRange(0);

                        }
                        break;
                    }
                    case R.id.tv_use: {
                        mode = 2;
                        if (null == selectedYear) {
                            // With no semester chosen yet, the exchange tab starts at the semester
                            // containing today.
                            selectedYear = DateUtil.getSemesterInfo(DateUtil.getToday(8));
                        }
                        tvRecordDate.setText(String.format("%d學年 %s", selectedYear.optInt("year"), selectedYear.optInt("type") == 0 ? "上學期" : "下學期"));
                        tvUse.setBackgroundColor(Color.parseColor("#ffffff"));
                        tvPointRecord.setBackgroundColor(Color.parseColor("#eeeeee"));
                        fetchPersonalList(permitIdno);
                        break;
                    }
                    case R.id.tv_record_date: {
                        if (mode == 1) {
                            showDatePicker(v.getId());
                        } else {
                            // The semester choices are bounded by the activity's own sdate and
                            // edate fields.
                            showSemesterDialog(DateUtil.getSemesterList(activityData.optString("sdate"), activityData.optString("edate")));
                        }

                        break;
                    }
                    case R.id.layout_sdate:
                    case R.id.layout_edate:
                        if (mode == 1) {
                            showDatePicker(v.getId());
                        }
                        break;
                    // In mode 1 it moves one month through changeDateRange. In mode 2 it moves to
                    // the next semester, relabels the date bar, and reloads exchanges. btn_last
                    // mirrors this backwards.
                    case R.id.btn_next:
                        if (mode == 1) {
                            changeDateRange(1);
                        } else {
                            selectedYear = DateUtil.getNextSemester(selectedYear);
                            tvRecordDate.setText(String.format("%d學年 %s", selectedYear.optInt("year"), selectedYear.optInt("type") == 0 ? "上學期" : "下學期"));
                            fetchPersonalList(permitIdno);
                        }
                        break;
                    case R.id.btn_last:
                        if (mode == 1) {
                            changeDateRange(-1);
                        } else {
                            selectedYear = DateUtil.getPrevSemester(selectedYear);
                            tvRecordDate.setText(String.format("%d學年 %s", selectedYear.optInt("year"), selectedYear.optInt("type") == 0 ? "上學期" : "下學期"));
                            fetchPersonalList(permitIdno);
                        }
                        break;
                }
            }
        };

        btnLast.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
        tvPointRecord.setOnClickListener(clickListener);
        tvUse.setOnClickListener(clickListener);
        tvRecordDate.setOnClickListener(clickListener);
        layoutSdate.setOnClickListener(clickListener);
        layoutEdate.setOnClickListener(clickListener);
    }

    /**
     * Replaces the header each time the point sum to show changes. It is called from initialize
     * and from each getValidPoint reply.
     */
    private void loadTopFragment(String holdSum) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A header committed just before (onCreate loads one twice for a giver) is in place
        // first, so it is replaced rather than joined by a second one.
        fragmentManager.executePendingTransactions();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.ipoint_pub_top);

        // Headers for another person are built from the top_* extras. Otherwise the header is
        // built from the signed-in user, with this activity passed in.
        if (isPermitView || isOtherTea) {
            topFragment = IpointPointFragment.newTopInstance(permission, topName, topSubName, topAccountRole, topSchno, topUserId, holdSum);
        } else {
            topFragment = IpointPointFragment.newInstance(permission, userInfo, holdSum, this);
        }
        // Each new header reloads the records when its points are tapped.
        topFragment.setOnReloadListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchPointRecord();
            }
        });

        if (fragment == null) {
            ft.add(R.id.ipoint_pub_top, topFragment);
            ft.commit();

        } else {
            ft.replace(R.id.ipoint_pub_top, topFragment);
            ft.commit();
        }

    }

    /**
     * Not cancelable, so the user must press the confirm button to close it.
     */
    private void showErrorDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Each fetch shows the shared progress dialog and posts asynchronously. The first argument
     * names the reply for onSuccess and onFail, which dismiss the dialog. This one uses the same
     * record/select path as fetchRecord, but sends the giver's idno and school number.
     */
    private void fetchGiveRecord(String idno, String schno) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getGiveRecord");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("idno", idno);
            postData.put("schno", schno);
            postData.put("sdate", startDate);
            postData.put("edate", endDate);

            new AuthApi(this).postRequestWithParam("getGiveRecord", sessionManager.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", postData, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for one semester's exchanges, bounded by the start and end dates DateUtil derives from
     * selectedYear. It is only called after selectedYear has been set.
     */
    private void fetchPersonalList(String permitIdno) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getPersonalList");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("exchange_idno", permitIdno);
            postData.put("sdate", DateUtil.getSemesterStart(selectedYear));
            postData.put("edate", DateUtil.getSemesterEnd(selectedYear));
            postData.put("get_exch", "1,1,1");

            new AuthApi(this).postRequestWithParam("getPersonalList", sessionManager.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/select", postData, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the signed-in user's idno. For another teacher, the second put overwrites the same key
     * with permitIdno. The reply opens the giver record dialog.
     */
    private void fetchPointRecord() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();

            postData.put("method", "getPointRecord");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("idno", userInfo.getIdno());
            if (isOtherTea) {
                postData.put("idno", permitIdno);
            }

            new AuthApi(this).postRequestWithParam("getPointRecord", sessionManager.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/select", postData, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the permitted person's records between startDate and endDate, as last set by
     * changeDateRange.
     */
    private void fetchRecord(String permitIdno) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getRecord");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("permit_idno", permitIdno);
            postData.put("sdate", startDate);
            postData.put("edate", endDate);

            new AuthApi(this).postRequestWithParam("getRecord", sessionManager.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", postData, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends method "getRecord" with get_valid_point "1", but tags the reply "getValidPoint".
     * onSuccess therefore reads the sums from extra instead of listing rows.
     */
    private void fetchValidPoint() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getRecord");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("permit_idno", permitIdno);
            postData.put("get_valid_point", "1");

            new AuthApi(this).postRequestWithParam("getValidPoint", SchoolApp.getInstance().getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", postData, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts an exchange update signed with the current user's identity and position. type is the
     * action code from the caller; exchangePoint passes "2".
     */
    private void verifyExchangeRecord(JSONArray exchangeList, String type) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "verifyExchangeRecord");
            postData.put("activity_uuid", activityData.optString("uuid"));
            postData.put("exchange_list", exchangeList);
            postData.put("approve_schno", userInfo.getSchno());
            postData.put("approve_idno", userInfo.getIdno());
            postData.put("approve_name", userInfo.getName());
            postData.put("approve_posid", userInfo.getPosId());
            postData.put("approve_posname", userInfo.getPosName());
            postData.put("approve_role", userInfo.getRole());
            // Students also send their class name and seat number. The class name is looked up in
            // ClassRepository by grade and class number. If the lookup fails, these two fields are
            // left out and the request is still sent.
            if ("std".equals(userInfo.getRole())) {
                StudentInfo studentInfo = IpointHelper.getStudentInfo();
                try {
                    postData.put("approve_classname", ClassRepository.getInstance(this).findByKey(studentInfo.getGrade() + studentInfo.getClassNo()).getClassName());
                    postData.put("approve_no", studentInfo.getSeatNo());
                } catch (Exception ignored) {
                }

            }
            postData.put("type", type);
            new AuthApi(this).postRequestWithParam("verifyExchangeRecord", sessionManager.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/update", postData, userInfo.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a single exchange into the one-element list that verifyExchangeRecord expects. A JSON
     * error skips the request.
     */
    private void exchangePoint(final String idnos, final Integer point, final String uuid, final Integer quantity) {
        try {
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("idno", idnos);
            object.put("exchange_point", point);
            object.put("exch_record_uuid", uuid);
            object.put("exchange_quantity", quantity);
            array.put(object);
            verifyExchangeRecord(array, "2");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {
    }

    /**
     * Shows the server message after its first colon, e.g. "E01:Not found" shows "Not found". A
     * message with no colon is shown whole, since indexOf returns -1 and substring starts at 0. A
     * reply without a message shows the unknown error string.
     */
    @Override
    public void onFail(String ApiName, String returnCode, JSONObject para) {
        Logger.log(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        progressDialog.dismiss();
        try {
            String errMsg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            new AlertDialog.Builder(IpointRecordActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    /**
     * Every reply dismisses the progress dialog first. The reply then goes to the branch matching
     * the name given when the request was posted.
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray data) throws JSONException {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + data + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "getRecord":
            case "getGiveRecord":
                // Record replies hide the exchange list. On an empty reply the record list is
                // hidden as well and the adapter is not updated. Each row is tagged with its
                // reason type color for binding.
                recordList = new ArrayList<>();
                useRecycler.setVisibility(View.GONE);
                if (data.length() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                    recordRecycler.setVisibility(View.GONE);
                } else {
                    recordRecycler.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.optJSONObject(i);
                        object.put("color", IpointHelper.getReasonTypeColor(object.optString("reason_type_id")));
                        recordList.add(object);
                    }
                    recordAdapter.updateItems(recordList);
                }
                break;
            case "getPersonalList":
                recordRecycler.setVisibility(View.GONE);
                if (data.length() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                    useRecycler.setVisibility(View.GONE);
                    tvRecordUsed.setText("0");
                } else {

                    // Totals quantity times unit points over all rows, e.g. rows of 2 × 10 and 1 ×
                    // 30 show 50. An empty reply shows 0.
                    int sum = 0;
                    useRecycler.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    useList = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.optJSONObject(i);
                        sum += (object.optInt("exchange_quantity") * object.optInt("exchange_point"));
                        object.put("color", IpointHelper.themeColors[3]);
                        useList.add(object);
                    }

                    tvRecordUsed.setText(String.valueOf(sum));
                    useAdapter.updateItems(useList);
                }
                break;
            case "getPointRecord":
                progressDialog.dismiss();
                showGiverRecordDialog(data);
                break;
            case "verifyExchangeRecord":
                // Reloads the exchange tab after an update, so the cancelled row shows its new
                // status.
                tvUse.callOnClick();
                break;
            case "getValidPoint": {
                sumPoint = extra.optInt("sum");
                int usePoint = extra.optInt("sum_used");
                int bid_point = extra.optInt("bid_used");
                // The valid balance is the total minus points used and points bid, e.g. 500 − 120
                // − 30 = 350. The header is rebuilt with this value.
                int currentValid = sumPoint - usePoint - bid_point;
                myPoint = currentValid;
                loadTopFragment(IpointHelper.formatPoint(currentValid));
                break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, since bindViews looks up its views.
        setContentView(R.layout.activity_ipoint_record_new);
        SchoolApp.getInstance().addActivity(this);
        this.initialize();
    }

    /**
     * Reloads the current tab every time the screen returns to the front, e.g. after a detail
     * screen. For non-giver views it also refreshes the valid point sum. A tab click made while
     * initialize's own request is still loading is dropped by the listener's progress guard.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isAwdRecord) {
            tvUse.callOnClick();
        } else {
            tvPointRecord.callOnClick();
        }
        fetchValidPointIfNeeded();
    }
}
