/*
 * Shows the signed-in class's students with their award counts and totals, and lets the user pick
 * some of them to recommend for the award held in AwardmgtUtils, then sends those picks to the
 * server. Start-up loads the class list and then the existing applications, so students already
 * applied for this award start out ticked. Selection lives only in a "selected" flag on the shared
 * student JSONObjects in classStudents. The checkboxes, the tag row and the submit step all read
 * or write that flag. Tapping a row fetches that student's award history and shows it in a dialog,
 * and a successful submit closes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.NumberFormat;
import java.util.ArrayList;

import app.callback.ApiCallback;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.net.AuthApi;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import app.session.SessionManager;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import codec.ParamEncoder;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Implements ApiCallback, so every request made here reports back through onSuccess or onFail on
 * this activity, keyed by the name given as the first argument to getRequestFull.
 */
public class AwardmgtRecommendActivity  extends AppCompatActivity implements ApiCallback {
    private LayoutInflater inflater;
    private final String logTag;
    private SchoolApp schoolApp;

    private DrawableBuilder viewStyleHelper;
    /**
     * These values come from getDimensionDp and are used only as padding values for
     * DrawableBuilder. Layout margins elsewhere are read again from resources as pixels.
     */
    private float marginQuarter, marginHalf, marginNormal, marginDouble;
    private UserInfo classInfo;

    private String classUuid;
    private ProgressDialog progressDialog;
    /**
     * Both stay empty when AwardmgtUtils has no award pack. An empty awardUuid still goes into
     * every submitted record and never matches a non-empty award_uuid from the applied list.
     */
    private String awardUuid = "";
    private String schoolYearSem = "";

    private RecyclerView awardRecyclerView;
    private AwardListAdapter awardAdapter;
    /**
     * Pixel width of one selected-student tag, set once by computeColumnWidth during setupPage and
     * read by refreshSelectedTags.
     */
    private int columnWidth = 0;
    /**
     * Reused for each submit and cleared at its start, so it only ever holds the records built by
     * the latest tap of the apply button.
     */
    private ArrayList<JSONObject> recommendList = new ArrayList<JSONObject>();
    /**
     * Rows from the class statistics response. The same JSONObject instances back the list rows
     * and the tags, so writing "selected" on one is seen by both.
     */
    private ArrayList<JSONObject> classStudents = new ArrayList<>();
    /**
     * Award history of the student last tapped. It is refilled before each dialog and read by
     * AwardRecordAdapter.
     */
    private ArrayList<JSONObject> awardRecords = new ArrayList<>();
    /**
     * Set when a row is tapped and read when that student's history arrives, to build the dialog
     * title and totals.
     */
    private JSONObject currentStudent = new JSONObject();
    private FlexboxLayout selectedTagLayout;
    private AlleTextView applyButton;
    private AlleTextView selectCountText;

    public AwardmgtRecommendActivity(){
        logTag = "AwardmgtRecommendActivity";
    }

    /**
     * Called from onCreate after setContentView, so findViewById and the window metrics are
     * available here.
     */
    private void setupPage(){
        schoolApp = SchoolApp.getInstance();
        inflater = LayoutInflater.from(this);

        progressDialog = new ProgressDialog(this);

        classInfo = SessionManager.getInstance(this).getUserInfo();
        classUuid = classInfo.getClassUuid();

        viewStyleHelper = DrawableBuilder.getInstance(this);
        marginQuarter = viewStyleHelper.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = viewStyleHelper.getDimensionDp(R.dimen.margin_half);
        marginNormal = viewStyleHelper.getDimensionDp(R.dimen.margin);
        marginDouble = viewStyleHelper.getDimensionDp(R.dimen.margin_double);

        // The award pack supplies the award uuid sent with each recommendation and the
        // school-year/semester used to look up existing applications.
        if (AwardmgtUtils.getAwardPack() != null) {
            awardUuid = AwardmgtUtils.getAwardPack().optString("uuid","");
            schoolYearSem = AwardmgtUtils.getAwardPack().optString("seyearsem","");
        }

        int rightMarginPixel = getResources().getDimensionPixelOffset(R.dimen.margin_double);
        int weightMarginPixel = getResources().getDimensionPixelOffset(R.dimen.margin_half);
        // Six tag columns per row, matching the every-sixth-tag margin rule in
        // refreshSelectedTags.
        computeColumnWidth(6, rightMarginPixel, weightMarginPixel);

        // bindViews must run before styleApplyButton and setListeners because both use
        // applyButton. The class list request goes last because its response handler needs
        // awardRecyclerView to be bound.
        setupToolbar();
        bindViews();
        styleApplyButton();
        setListeners();

        loadClassAwardRecords();
    }

    /**
     * Puts a navigation bar with a back chevron that closes the activity into modeltopLayout. It
     * replaces any fragment already in that container instead of stacking a second one.
     */
    private void setupToolbar() {
        NavigationBarFragment navbarFragment = NavigationBarFragment.newInstance(this);
        View.OnClickListener actionListener = v -> onBackClicked(v);
        ImageView leftbtn = navbarFragment.createImageView(
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                actionListener);

        navbarFragment.setTitle("獎學金管理");
        navbarFragment.addLeftView(leftbtn);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitAllowingStateLoss lets the transaction go through even if state has already been
        // saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navbarFragment);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navbarFragment);
            ft.commitAllowingStateLoss();
        }
    }

    private void onBackClicked(View v) {
        close();
    }

    private void bindViews() {
        selectCountText = (AlleTextView) findViewById(R.id.selectCountText);
        applyButton = (AlleTextView) findViewById(R.id.recommendApplyBtn);
        selectedTagLayout = (FlexboxLayout) findViewById(R.id.selectRecommendFlexboxLayout);
        awardRecyclerView = (RecyclerView) findViewById(R.id.awardRecyclerView);
    }

    private void setListeners() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRecommend();
            }
        });
    }

    /**
     * Rebuilds the whole tag row from scratch by scanning classStudents in list order. It is
     * called after any change to a "selected" flag, so the tags and the count text always follow
     * the flags.
     */
    private void refreshSelectedTags() {
        try {
            selectedTagLayout.removeAllViews();
            int selectCount = 0;
            for (int i = 0; i < classStudents.size(); i++) {

                JSONObject item = classStudents.get(i);

                // selectCount counts only the ticked students, so tags 0, 6, 12 and so on start a
                // row even when unticked students sit between them in the list.
                if (item.optBoolean("selected", false)) {
                    View tag_item = inflater.inflate(R.layout.item_awardmgt_recommend_tag, selectedTagLayout, false);
                    LinearLayout itemLayout = tag_item.findViewById(R.id.layout);
                    ImageView delIcon = tag_item.findViewById(R.id.delIcon);
                    AlleTextView nameText = (AlleTextView) tag_item.findViewById(R.id.nameText);
                    viewStyleHelper
                            .clear()
                            .solidColorHex("#ffffff")
                            .cornerRadiusPx(50)
                            .strokeHex(1, "#cbcbcb")
                            .secondaryStrokeHex(1, "#cbcbcb")
                            .padding(3, 3, 0, 0)
                            .applyTo(itemLayout);

                    // Every tag gets the same fixed width from computeColumnWidth, so six tags
                    // plus their margins fill the screen width.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // the first tag of each row of six has no left margin
                    layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.margin_half));
                    if (selectCount % 6 != 0) {
                        layoutParams.setMargins((int) getResources().getDimension(R.dimen.margin_half), 0, 0, (int) getResources().getDimension(R.dimen.margin_half));
                    }

                    itemLayout.setLayoutParams(layoutParams);
                    nameText.setText(item.getString("name"));

                    // The item captured here is the shared student object. Clearing its flag and
                    // then calling notifyDataSetChanged unticks the matching list checkbox, and
                    // the rebuild drops this tag.
                    delIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                item.put("selected", false);
                                awardAdapter.notifyDataSetChanged();
                                refreshSelectedTags();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Inserting at the current flex item count appends, so tag order matches the
                    // list order.
                    selectedTagLayout.addView(tag_item, selectedTagLayout.getFlexItemCount());

                    selectCount++;
                }
            }

            // The count shown is the number of tags built in this pass, so it is zero when nothing
            // is ticked.
            String selectCountStr = String.format("已選擇%s位", selectCount);
            selectCountText.setText(selectCountStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the apply button a blue colour pair and rounded corners. The padding uses the dp
     * margins read in setupPage.
     */
    private void styleApplyButton() {
        viewStyleHelper.clear()
                .colorPairHex("#1c7db9", "#0c5d99")
                .cornerRadiusPx(50)
                .padding(marginHalf, marginHalf, marginDouble, marginDouble)
                .applyTo(applyButton);
    }

    // 計算螢幕的寬度給itemStyle使用
    private void computeColumnWidth(int columnCount, int rightMarginPixel, int weightMarginPixel) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        // Worked example: a 1080 px display with a 32 px right margin and 8 px between columns
        // gives 32 + 8 × 5 = 72 px of margins, so each column is (1080 − 72) / 6 = 168 px. Integer
        // division drops any remainder.
        int totalMargins = rightMarginPixel + weightMarginPixel * (columnCount - 1);
        columnWidth = (displayWidth - totalMargins) / columnCount;
    }

    /**
     * Binds one row per entry in classStudents. It has no list of its own, so callers must call
     * notifyDataSetChanged after changing that list or its flags.
     */
    class AwardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context; //一開始被config

        private final LayoutInflater inflater;

        public AwardListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return classStudents.size();
        }

        /**
         * Runs on every bind, so recycled rows always keep the underlined count text.
         */
        private void styleCountText(AwardListViewHolder holder) {
            holder.awardCountText.getPaint().setUnderlineText(true);
            holder.awardCountText.getPaint().setAntiAlias(true); //抗鋸齒
            holder.awardCountText.getPaint().setDither(true); //防抖動
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final AwardListViewHolder holder = (AwardListViewHolder) viewHolder;
            styleCountText(holder);

            // Every field is read with optString, so a missing key yields an empty string rather
            // than an exception.
            final JSONObject item = (JSONObject) classStudents.get(position);
            try {
                final String uuid = item.optString("uuid");
                final String classname = item.optString("classname_display2");
                // Trims the seat number and strips leading zeros, so " 007" shows as "7". An
                // all-zero value such as "00" becomes empty.
                final String seatNo = item.optString("no").trim().replaceAll("^0+", "");
                final String name = item.optString("name");
                // Removes the 次 suffix from the count, so "3次" shows as "3". An empty result falls
                // back to "0".
                final String countStr = item.optString("count").replace("次", "");
                final String count = "".equals(countStr) ? "0" : countStr;
                final String totStr = item.optString("tot");
                final String tot = "".equals(totStr) ? "0" : totStr;
                // Formats the total with the default locale's grouping, so 12345 shows as "12,345"
                // under an English locale. A total that is not an integer throws
                // NumberFormatException here, which the catch below swallows before any text or
                // listener is set for this row.
                final String money = NumberFormat.getNumberInstance().format(Integer.parseInt(tot));

                holder.classCheckBox.setText(classname);
                holder.seatNumText.setText(seatNo);
                holder.nameText.setText(name);
                holder.awardCountText.setText(count);
                holder.awardMoneyText.setText(money);

                // setChecked does not fire the click listener set below, so binding a row never
                // writes to the data.
                if (item.optBoolean("selected", false)) {
                    holder.classCheckBox.setChecked(true);
                } else {
                    holder.classCheckBox.setChecked(false);
                }

                // In an OnClickListener, isChecked already reflects the new state after the tap.
                // That state is copied into the shared object and the tag row is rebuilt.
                holder.classCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (holder.classCheckBox.isChecked()) {
                                item.put("selected", true);
                            } else {
                                item.put("selected", false);
                            }
                            refreshSelectedTags();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // 當使用者按下班級學生，就呼叫該學生的獎學金紀錄
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped student is remembered before the request is sent, because the
                        // history response carries no reference back to the row.
                        currentStudent = item;
                        loadStudentAwardRecords(uuid);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.activity_awardmgt_recommend_award_items, parent, false);
            return new AwardListViewHolder(itemView);
        }

        /**
         * Holds the views of one student row. The row's layout is the tap target that opens the
         * award history.
         */
        class AwardListViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, awardListLayout;
            CheckBox classCheckBox;
            AlleTextView seatNumText, nameText, awardCountText, awardMoneyText;

            AwardListViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                awardListLayout = (LinearLayout) itemView.findViewById(R.id.awardListLayout);
                classCheckBox = (CheckBox) itemView.findViewById(R.id.classCheckBox);
                seatNumText = (AlleTextView) itemView.findViewById(R.id.seatNumText);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                awardCountText = (AlleTextView) itemView.findViewById(R.id.awardCountText);
                awardMoneyText = (AlleTextView) itemView.findViewById(R.id.awardMoneyText);
            }
        }
    }

    /**
     * Builds and shows the history dialog from dialog_awardmgt_main. Only the "awardsRecord" type
     * fills in content; any other type shows the dialog with just its close button wired.
     */
    private void showAwardRecordDialog(final JSONObject student, final String dialogType) {
        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View dialogView = dialogInflater.inflate(R.layout.dialog_awardmgt_main, null);

        // The dialog is shown before its views are looked up and before its width is set.
        // setLayout on a shown dialog's window takes effect, so the 90% width applies.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int marginTop = (int) DisplayUtils.dpToPx(50, this);
        // Leaves 50 dp, converted to pixels, above and below the dialog content.
        dialog.setView(dialogView, 0, marginTop, 0, marginTop);
        dialog.show();

        RelativeLayout topTitleLayout = (RelativeLayout) dialogView.findViewById(R.id.topTitleLayout);
        AlleTextView titleText = (AlleTextView) dialogView.findViewById(R.id.titleText);
        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.closeBtn);

        String title = "";

        switch (dialogType) {
            case "awardsRecord": // 我的獎學金紀錄
                // 設定視窗寬度
                dialog.getWindow().setLayout((int) (schoolApp.getScreenWidth() * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

                NestedScrollView dialogAwardsRecordLayout = (NestedScrollView) dialogView.findViewById(R.id.dialogAwardsRecordLayout);
                AlleTextView dialogAwardsCountText = (AlleTextView) dialogView.findViewById(R.id.dialogAwardsCountText);
                AlleTextView dialogAwardMoneyText = (AlleTextView) dialogView.findViewById(R.id.dialogAwardMoneyText);
                LinearLayout dialogRecordListTitleLayout = (LinearLayout) dialogView.findViewById(R.id.dialogRecordListTitleLayout);
                AlleTextView dialogSchoolYearTitleText = (AlleTextView) dialogView.findViewById(R.id.dialogSchoolYearTitleText);
                AlleTextView dialogScholarshipNameTitleText = (AlleTextView) dialogView.findViewById(R.id.dialogScholarshipNameTitleText);
                AlleTextView dialogAwardMoneyTitleText = (AlleTextView) dialogView.findViewById(R.id.dialogAwardMoneyTitleText);
                RecyclerView dialogAwardsRecordRecyclerView = (RecyclerView) dialogView.findViewById(R.id.dialogAwardsRecordRecyclerView);
                AlleTextView dialogAwardsRecordCancelBtn = (AlleTextView) dialogView.findViewById(R.id.dialogAwardsRecordCancelBtn);

                dialogAwardsRecordLayout.setVisibility(View.VISIBLE);

                final String name = student.optString("name");
                // The class name comes from the signed-in user's info rather than from the student
                // row. The student's own seat number and name complete the title.
                final String classname = classInfo.getClassName();
                final String seatNo = student.optString("no").trim().replaceAll("^0+", "");
                final String countStr = student.optString("count", "0").replace("次", "");
                final String count = "".equals(countStr) ? "0" : countStr;
                // Unlike the list row, an empty total is not mapped to "0" here; the default
                // applies only when the key is missing.
                final String tot = student.optString("tot", "0");
                final String money = NumberFormat.getNumberInstance().format(Integer.parseInt(tot));

                title = classname + " " + seatNo + "號 " + name + " 獲獎紀錄";

                titleText.setText(title);
                dialogAwardsCountText.setText(count);
                dialogAwardMoneyText.setText(money);

                viewStyleHelper
                        .clear()
                        .colorPairHex("#adadad", "#8d8d8d")
                        .cornerRadiusPx(50)
                        .padding(marginHalf, marginHalf, 0, 0)
                        .applyTo(dialogAwardsRecordCancelBtn);

                // A new adapter is attached every time the dialog opens. It reads awardRecords,
                // which handleApiResult fills just before this call.
                AwardRecordAdapter adapter = new AwardRecordAdapter(this);
                dialogAwardsRecordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                dialogAwardsRecordRecyclerView.setAdapter(adapter);

                dialogAwardsRecordCancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
        }

        // The close icon and the cancel button both just dismiss the dialog.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Lists one line per entry in awardRecords, showing the semester, award name and grouped cash
     * amount.
     */
    class AwardRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context; //一開始被config

        private final LayoutInflater inflater;

        public AwardRecordAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return awardRecords.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final AwardRecordViewHolder holder = (AwardRecordViewHolder) viewHolder;
            final JSONObject item = awardRecords.get(position);
            final String schoolYear = item.optString("seyearsem_display2", "");
            final String name = item.optString("name_display", "");
            final String cash = item.optString("cash", "0");
            final String moneyStr = NumberFormat.getNumberInstance().format(Integer.parseInt(cash));

            holder.schoolYearText.setText(schoolYear);
            holder.scholarshipNameText.setText(name);
            holder.awardMoneyText.setText(moneyStr);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.activity_awardmgt_main_award_record_items, parent, false);
            return new AwardRecordViewHolder(itemView);
        }

        /**
         * The item layout holds both a list variant and a dialog variant. This holder hides the
         * list part and shows the dialog part, and it binds the money text from the dialog
         * variant's id.
         */
        class AwardRecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, awardRecordListLayout, dialogRecordListLayout;
            AlleTextView schoolYearText, scholarshipNameText, awardMoneyText;

            AwardRecordViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);

                awardRecordListLayout = (LinearLayout) itemView.findViewById(R.id.awardRecordListLayout);
                awardRecordListLayout.setVisibility(View.GONE);
                dialogRecordListLayout = (LinearLayout) itemView.findViewById(R.id.dialogAwardRecordListLayout);
                dialogRecordListLayout.setVisibility(View.VISIBLE);

                schoolYearText = (AlleTextView) itemView.findViewById(R.id.schoolYearText);
                scholarshipNameText = (AlleTextView) itemView.findViewById(R.id.scholarshipNameText);
                awardMoneyText = (AlleTextView) itemView.findViewById(R.id.dialogAwardMoneyText);
            }
        }
    }

    // region ******************** 發送 API 請求　******************** //
    private void loadClassAwardRecords() {
        // Every request first shows the shared progress dialog, made non-cancelable, unless it is
        // already up. onSuccess and onFail dismiss it.
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false); //防止跳出loading的同時誤觸彈框
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject params = new JSONObject();

        try {
            // The parameters are encoded by ParamEncoder and appended after operator=_b_ in a
            // GET-style URL, with an empty body.
            params.put("selcls", classUuid);

            String encryptedParams = ParamEncoder.encode(params.toString());
            String urlStr = "web-awardmgt/res/oauth_data/gen/stat/getstats?operator=_b_" + encryptedParams;
            JSONObject postData = new JSONObject(); //沒有要丟給伺服器的資料
            new AuthApi(this).getRequestFull("getClassAwardRecordList", schoolApp.getTargetUrlBase(),
                    urlStr, postData, schoolApp.getAuthCode(), "ClassAwardRecordList", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only after the class list has been stored, because its response is matched against
     * classStudents to pre-tick students.
     */
    private void loadAppliedStudents() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false); //防止跳出loading的同時誤觸彈框
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject params = new JSONObject();

        try {
            // The query is scoped to the current award pack's semester and this class.
            params.put("seyearsem", schoolYearSem);
            params.put("selcls", classUuid);

            String encryptedParams = ParamEncoder.encode(params.toString());
            String urlStr = "web-awardmgt/res/oauth_data/gen/apply/getapplys?operator=_b_" + encryptedParams;
            JSONObject postData = new JSONObject(); //沒有要丟給伺服器的資料
            new AuthApi(this).getRequestFull("getStdApplyedList", schoolApp.getTargetUrlBase(),
                    urlStr, postData, schoolApp.getAuthCode(), "StdApplyedList", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one student's records. The student uuid goes into the URL path, and the encoded
     * parameters go in the query string.
     */
    private void loadStudentAwardRecords(String stdUuid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false); //防止跳出loading的同時誤觸彈框
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject params = new JSONObject();

        try {
            // Sent as this fixed value, with no other parameters.
            params.put("receive", "10");

            String encryptedParams = ParamEncoder.encode(params.toString());
            String urlStr = "web-awardmgt/res/oauth_data/gen/apply/getstdapplys/std_uuid/" + stdUuid + "?operator=_b_" + encryptedParams;
            JSONObject postData = new JSONObject(); //沒有要丟給伺服器的資料
            new AuthApi(this).getRequestFull("getStdAwardRecord", schoolApp.getTargetUrlBase(),
                    urlStr, postData, schoolApp.getAuthCode(), "StdAwardRecord", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the built recommendation object as the request body. It passes 2 as the last argument
     * where the loaders pass 0.
     */
    private void postRecommendApply(JSONObject postData) {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false); //防止跳出loading的同時誤觸彈框
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            String urlStr = "web-awardmgt/res/oauth_data/gen/apply/apply_modify/table";
            new AuthApi(this).getRequestFull("sendRecommendApply", schoolApp.getTargetUrlBase(),
                    urlStr, postData, schoolApp.getAuthCode(), "RecommendApply", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion ******************** 發送 API 請求　******************** //

    // region ******************** 提交申請　******************** //
    private void submitRecommend() {
        // Collects one record per ticked student, pairing the student's uuid with awardUuid. A
        // student with no uuid is sent with an empty std_uuid.
        try {
            recommendList.clear();
            for (int i = 0; i < classStudents.size(); i++) {
                JSONObject tempJsonObj = classStudents.get(i);

                Boolean selected = tempJsonObj.optBoolean("selected", false);
                String uuid = tempJsonObj.optString("uuid", "");

                if (selected) {
                    JSONObject applyObj = new JSONObject();
                    applyObj.put("std_uuid", uuid);
                    applyObj.put("award_uuid", awardUuid);

                    recommendList.add(applyObj);
                }
            }

            // When nothing is ticked, only a toast is shown and no request is made. Otherwise the
            // records are wrapped as {"dm_datas": [...]}.
            if (recommendList.size() > 0) {
                JSONArray recommendArr = new JSONArray(recommendList);
                JSONObject recommendObj = new JSONObject();
                recommendObj.put("dm_datas", recommendArr);

                Logger.debug(logTag, "here_test = " + recommendObj);
                postRecommendApply(recommendObj);
            } else {
                Toast.makeText(this, "未勾選推薦學生", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion ******************** 提交申請　******************** //

    // region ******************** 必要的生命週期　******************** //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupPage needs the content view to be set first, because it binds views and starts the
        // first request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awardmgt_recommend);
        setupPage();
    }

    public void close() {
        finish();
    }
    // endregion ******************** 必要的生命週期　******************** //

    private void handleApiResult(JSONArray data, String apiName) {
        // The switch matches the labels given as the sixth argument to getRequestFull
        // ("ClassAwardRecordList", "StdApplyedList", "StdAwardRecord"). onSuccess passes its
        // returnCode in as apiName.
        try {
            switch (apiName) {
                case "ClassAwardRecordList":
                    classStudents.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject tempJsonObj = data.getJSONObject(i);
                        classStudents.add(tempJsonObj);
                    }
                    // A fresh adapter and layout manager are attached each time the class list
                    // arrives. The applied-list request is chained next, because it needs
                    // classStudents filled.
                    awardAdapter = new AwardListAdapter(this);
                    awardRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                    awardRecyclerView.setAdapter(awardAdapter);
                    loadAppliedStudents();
                    break;
                // Only ever sets flags to true and never clears them, so existing ticks survive. A
                // student is ticked when an application row has the same student uuid and this
                // award's uuid.
                case "StdApplyedList": // 已申請紀錄
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject tempJsonObj = data.getJSONObject(i);
                        String currentAwardUuid = tempJsonObj.optString("award_uuid");
                        String currentStdUuid = tempJsonObj.optString("std_uuid");

                        for (int j = 0; j < classStudents.size(); j++) {
                            JSONObject student = classStudents.get(j);
                            String studentUuid = student.optString("uuid");
                            if (awardUuid.equals(currentAwardUuid) && studentUuid.equals(currentStdUuid)) {
                                student.put("selected", true);
                            }
                        }
                    }
                    // Both calls are needed: the first refreshes the checkboxes, and the second
                    // rebuilds the tags and the count.
                    awardAdapter.notifyDataSetChanged(); //更新列表勾選紀錄
                    refreshSelectedTags(); //更新上方標籤
                    break;
                case "StdAwardRecord": //獲獎紀錄
                    // Replaced rather than appended, so the dialog shows only the tapped student's
                    // records.
                    awardRecords.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject tempJsonObj = data.getJSONObject(i);
                        awardRecords.add(tempJsonObj);
                    }
                    showAwardRecordDialog(currentStudent, "awardsRecord");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog for any failed request. Only a failed submit shows a message,
     * and the class list is not retried.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        switch (apiName) {
            case "sendRecommendApply":
                Toast.makeText(this, "推薦失敗：" + para, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Loader responses dismiss the progress dialog before handling. The chained applied-list
     * request then shows it again. A successful submit closes the activity.
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        Logger.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        switch (apiName) {
            case "getClassAwardRecordList":
            case "getStdApplyedList":
            case "getStdAwardRecord": // 獲獎紀錄
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                handleApiResult(para, returnCode);
                break;
            case "sendRecommendApply":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(this, "推薦成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }
}
