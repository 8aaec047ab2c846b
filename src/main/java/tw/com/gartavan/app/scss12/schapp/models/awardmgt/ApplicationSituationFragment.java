/*
 * Shows a teacher-side list of scholarship applications for the signed-in user's class, plus a
 * dialog with one student's grades. Once the view exists, onViewCreated reads the class from the
 * session, binds views and requests the list. The AuthApi callback onSuccess routes each response
 * by request id: list replies go to showScholarshipList and grade replies to
 * showSemesterGradesDialog. The list lives in scholarshipList, which the inner adapter reads
 * directly. Tapping a student name stores it in studentName and fetches grades; tapping a
 * scholarship name hands the row to AwardmgtUtils and opens a read-only detail screen. A shared
 * ProgressDialog covers each request until a callback dismisses it.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.callback.ApiCallback;
import app.core.Logger;
import app.core.SchoolApp;
import app.net.AuthApi;
import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import app.session.SessionManager;

import model.UserInfo;

import codec.ParamEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 班級學生獎學金申請情形列表
 */
public class ApplicationSituationFragment extends Fragment implements ApiCallback {
    /**
     * Session user, fetched in onViewCreated; its class id and class name feed the list request
     * and the list title.
     */
    private UserInfo userInfo;
    /**
     * Application singleton, taken in the constructor; it supplies the base URL and auth code for
     * every request, and the screen width for the grades dialog.
     */
    private SchoolApp appSession;
    private final String tag = "ApplicationSituationFragment";
    /**
     * Set in onAttach; the inflater, dialogs and adapter here are all built from it, so none of
     * them can be created before attach.
     */
    private Context context;

    // UI
    private LayoutInflater inflater;
    /**
     * Created in onViewCreated and shared by both requests; each load shows it only if it is not
     * already up, and onSuccess or onFail dismisses it.
     */
    private ProgressDialog progressDialog;
    private DrawableBuilder drawableHelper;

    private LinearLayout situationLayout, listTitleLayout;
    private AlleTextView classTitleText, seatNumTitleText, nameTitleText, scholarshipNameTitleText, applicationStatusTitleText;
    private RecyclerView situationRecyclerView;

    /**
     * Rebuilt on every list response; it keeps no data of its own and reads scholarshipList from
     * the fragment.
     */
    private ApplicationSituationAdapter adapter;

    // var
    private String studentName;

    /**
     * Read once in onViewCreated; marginHalf pads the grades dialog's cancel button.
     */
    private float marginQuarter, marginHalf, margin, marginDouble;
    private String classId, className;

    /**
     * Rows of the current class; each list response clears and refills it in place and sorts it by
     * seat number, and the adapter indexes into it by position.
     */
    private ArrayList<JSONObject> scholarshipList = new ArrayList<>();


    /**
     * Takes the application singleton here so it is ready before any lifecycle callback runs.
     */
    public ApplicationSituationFragment() {
        appSession = SchoolApp.getInstance();
    }

    public static ApplicationSituationFragment newInstance() {
        return new ApplicationSituationFragment();
    }

    /**
     * Requests one application's semester grades by its uuid. The request id
     * "getStdSemesterGrades" is what routes the reply in onSuccess to the grades dialog. Called
     * from a row's name click after studentName has been set.
     */
    private void loadSemesterGrades(String uuid) {

        // Shown only if not already up, so a request made while another is running reuses the same
        // dialog; being non-cancelable, it stays until a callback dismisses it.
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            String url = "web-awardmgt/res/oauth_data/gen/apply/uuid/"+ uuid;

            new AuthApi(this).getRequestFull("getStdSemesterGrades",
                    appSession.getTargetUrlBase(),
                    url,
                    new JSONObject(),
                    appSession.getAuthCode(),
                    "StdSemesterGrades",
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param list 指定清單
     * @param layout 要填入的指定layout
     * @param mode 選擇填入的模式
     */
    private void fillTextList(ArrayList<String> list, LinearLayout layout, @NonNull String mode) {
        // Clears the target first, so a second call replaces the rows instead of appending to
        // them. Each string becomes one inflated item with its icon and delete button hidden. Only
        // the "grades" mode restyles the item; any other mode adds it as inflated.
        layout.removeAllViews();

        for (int k = 0; k < list.size(); k ++) {
            try {
                // Entries are trimmed, so a line "  Math 90 " shows as "Math 90".
                String pname = list.get(k).trim();

                View inflate =
                        inflater.inflate(
                                tw.com.gartavan.app.scss12.schteaapp.R.layout.models_annpush_file_item,
                                null);

                LinearLayout llay = (LinearLayout) inflate.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.layout);
                AlleTextView nameText = (AlleTextView) inflate.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.nameText);
                ImageView icon = (ImageView) inflate.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.iconImage);
                ImageView delBtn = (ImageView) inflate.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.delBtn);

                icon.setVisibility(View.GONE);
                delBtn.setVisibility(View.GONE);

                switch (mode) {
                    case "grades":
                        llay.setBackground(null);
                        llay.setPadding(0, 0, 0 ,0);

                        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) nameText.getLayoutParams();
                        nameParams.setMargins(0, 0, 0, 0);
                        // getDimension yields pixels, so the value is turned back into dp before
                        // it is applied with SP units.
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToDp(getResources().getDimension(tw.com.gartavan.app.scss12.schteaapp.R.dimen.text_size_content), context));
                        nameText.setTextColor(Color.parseColor("#5f5f5f"));
                        nameText.setText(pname);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        // The first row gets no top margin and each later row gets a quarter
                        // margin, so spacing appears only between rows.
                        if (k > 0) {
                            params.setMargins(
                                    0,
                                    (int) getResources().getDimension(tw.com.gartavan.app.scss12.schteaapp.R.dimen.margin_quarter),
                                    0,
                                    0);
                        }

                        inflate.setLayoutParams(params);
                        break;
                }

                // addLayout
                layout.addView(inflate);

            } catch (Exception ex) {
                // A row that fails is skipped and the loop goes on with the next entry.
                ex.printStackTrace();
            }


        }
    }

    // 顯示該班級列表
    private void showScholarshipList(JSONArray jRes, String apiName) {
        // Builds the list only when apiName is "StdScholarshipList". onSuccess passes its
        // returnCode as this argument, so any other value leaves the current list and adapter
        // untouched.
        try {
            switch (apiName) {
                case "StdScholarshipList":
                    scholarshipList.clear();

                    for (int i = 0; i < jRes.length(); i ++) {
                        JSONObject jObj = jRes.getJSONObject(i);
                        scholarshipList.add(jObj);
                    }

                    // 用座號排序
                    Collections.sort(scholarshipList, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            // Seat numbers are compared as text, so zero-padded values sort in
                            // numeric order ("05" before "12"), while a missing "no" becomes ""
                            // and sorts first.
                            String LName = lhs.optString("no");
                            String RName = rhs.optString("no");

                            // Maps compareTo to -1, 0 or 1; rows with equal seat numbers keep
                            // their received order because Collections.sort is stable.
                            return (LName.compareTo(RName) > 0) ? 1 : (LName.compareTo(RName) < 0) ? -1 : 0 ;
                        }
                    });

                    // The title shows the class name and the row count; for example, 32 rows gives
                    // "(最近32筆)".
                    classTitleText.setText(className + " 學生獎學金申請情形(最近"+ scholarshipList.size() +"筆)");

                    // A fresh adapter and layout manager are attached on each load, which redraws
                    // the RecyclerView from the newly sorted list.
                    adapter = new ApplicationSituationAdapter(context);
                    situationRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                    situationRecyclerView.setAdapter(adapter);

                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before loadScholarshipList, because the list response writes into classTitleText
     * and situationRecyclerView.
     */
    private void bindViews(View root) {
        situationLayout = root.findViewById(R.id.applicationSituationLayout);
        listTitleLayout = root.findViewById(R.id.listTitleLayout);
        classTitleText = root.findViewById(R.id.classTitleText);
        seatNumTitleText = root.findViewById(R.id.seatNumTitleText);
        nameTitleText = root.findViewById(R.id.nameTitleText);
        scholarshipNameTitleText = root.findViewById(R.id.scholarshipNameTitleText);
        applicationStatusTitleText = root.findViewById(R.id.applicationStatusTitleText);
        situationRecyclerView = root.findViewById(R.id.applicationSituationRecyclerView);
    }

    /**
     * 顯示特定學生申請成績視窗
     * @param jRes 成績資料
     * @param apiName 視窗模式
     */
    private void showSemesterGradesDialog(JSONArray jRes, String apiName) {
        // Only the first element of the response is shown; onSuccess calls this only when the
        // array is non-empty.
        try {
            JSONObject jObj = jRes.getJSONObject(0);

            LayoutInflater singleInflater = LayoutInflater.from(context);
            View dialogContent = singleInflater.inflate(R.layout.dialog_awardmgt_main, null, false);

            // The dialog is shown before its views are filled, so content appears inside the
            // already visible dialog; the transparent window background lets the inflated layout
            // supply its own frame.
            AlertDialog builder = new AlertDialog.Builder(context).create();
            builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            int marginV = (int) DisplayUtils.dpToPx(50, context);
            // Insets the content 50 dp, converted to pixels, above and below, and not at all at
            // the sides.
            builder.setView(dialogContent, 0, marginV, 0, marginV);
            builder.show();

            // init
            RelativeLayout titleLayout = dialogContent.findViewById(R.id.topTitleLayout);
            AlleTextView titleText = dialogContent.findViewById(R.id.titleText);
            ImageView exitBtn = dialogContent.findViewById(R.id.closeBtn);

            // Only "semesterGrades" fills in content; for any other mode the dialog shows just its
            // frame, with a working close button.
            switch (apiName) {
                // 學年期成績
                case "semesterGrades":

                    // The width is taken as 60% of appSession.getScreenWidth(), e.g. a value of
                    // 1000 gives 600 px.
                    builder.getWindow().setLayout((int) (appSession.getScreenWidth() * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT);

                    ScrollView semesterGradesLayout = dialogContent.findViewById(R.id.semesterGradesLayout);
                    AlleTextView semesterText = dialogContent.findViewById(R.id.semesterText);
                    LinearLayout gradesLayout = dialogContent.findViewById(R.id.gradesLayout);
                    AlleTextView absentText = dialogContent.findViewById(R.id.absentText);
                    AlleTextView rewardsAndPunishmentsText = dialogContent.findViewById(R.id.rewardsAndPunishmentsText);
                    AlleTextView memoText = dialogContent.findViewById(R.id.memoText);
                    AlleTextView cancelBtn = dialogContent.findViewById(R.id.gradeCancelBtn);

                    semesterGradesLayout.setVisibility(View.VISIBLE);

                    String seyearsemDisplay, per_score, absents, merits, memo;
                    seyearsemDisplay = jObj.optString("seyearsem_display", "");
                    per_score = jObj.optString("per_score", "");
                    // Score lines are split on newlines so each becomes one row in fillTextList;
                    // an empty per_score splits into a single empty entry, so the list is used
                    // only when per_score is non-empty.
                    ArrayList<String> perScoreList = new ArrayList<>(Arrays.asList(per_score.split("\n"))); // 給fillTextList使用
                    absents = jObj.optString("absents", "");
                    merits = jObj.optString("merits", "");
                    memo = jObj.optString("memo", "");

                    // studentName was set by the row click that started this request.
                    titleText.setText(studentName + " 申請學年期成績");
                    semesterText.setText(seyearsemDisplay);

                    // Each section is made visible only when its field is non-empty; otherwise it
                    // keeps the visibility its layout gives it.
                    if (!"".equals(per_score)) {
                        gradesLayout.setVisibility(View.VISIBLE);

                        fillTextList(perScoreList, gradesLayout, "grades");
                    }
                    if (!"".equals(absents)) {
                        absentText.setVisibility(View.VISIBLE);
                        absentText.setText(absents);
                    }
                    if (!"".equals(merits)) {
                        rewardsAndPunishmentsText.setVisibility(View.VISIBLE);
                        rewardsAndPunishmentsText.setText(merits);
                    }
                    if (!"".equals(memo)) {
                        memoText.setVisibility(View.VISIBLE);
                        memoText.setText(memo);
                    }

                    drawableHelper.clear().colorPairHex("#adadad", "#8d8d8d")
                            .cornerRadiusPx(50)
                            .padding(marginHalf, marginHalf, 0, 0)
                            .applyTo(cancelBtn);

                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                        }
                    });

            }

            // The close icon is wired for every mode, so the dialog can be dismissed even when no
            // content case matched.
            exitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for all applications of the session's class. is_get_all and selcls are packed as JSON,
     * encoded by ParamEncoder and appended after the "_b_" prefix of the operator parameter. The
     * reply comes back under request id "getStdScholarshipList".
     */
    private void loadScholarshipList() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject postPara = new JSONObject();

        try {
            userInfo.init();
            userInfo.clear();
            postPara.put("is_get_all", "1");
            postPara.put("selcls", classId);

            String url = "web-awardmgt/res/oauth_data/gen/apply/getapplys?operator=_b_" + ParamEncoder.encode(postPara.toString());

            new AuthApi(ApplicationSituationFragment.this).getRequestFull(
                    "getStdScholarshipList",
                    appSession.getTargetUrlBase(),
                    url,
                    new JSONObject(),
                    appSession.getAuthCode(),
                    "StdScholarshipList",
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Logger.log(tag, "onAttach");

        // Stored for later lifecycle steps; everything built in onViewCreated depends on it.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(tw.com.gartavan.app.scss12.schteaapp.R.layout.fragment_awardmgt_application_situation, container, false);
        Logger.log(tag, "onCreateView");
        return view;
    }

    @Override
    public void onFail(String apiName, String errString, JSONObject extra) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + errString + " para = " + extra);
        // Only the progress dialog is closed; the list and any open dialog stay as they were, and
        // nothing is retried.
        if (progressDialog.isShowing()) progressDialog.dismiss();

    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray jRes) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jRes + " extra = " + extra);

        switch (apiName) {
            // 獎學金列表
            case "getStdScholarshipList":
                // The progress dialog is dismissed before rendering, so it closes even if building
                // the list then fails.
                if (progressDialog.isShowing()) progressDialog.dismiss();

                showScholarshipList(jRes, returnCode);

                break;

            case "getStdSemesterGrades":
                if (progressDialog.isShowing()) progressDialog.dismiss();

                // An empty grades result opens no dialog.
                if (jRes.length() > 0) showSemesterGradesDialog(jRes, "semesterGrades");

                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(tag, "onResume");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log(tag, "onViewCreated");

        // Setup order matters: the inflater, user fields, progress dialog and dimensions must
        // exist before bindViews and loadScholarshipList use them.
        inflater = LayoutInflater.from(context);
        userInfo = SessionManager.getInstance(context).getUserInfo();
        // The class id selects which class the list request asks for; the class name goes into the
        // list title.
        classId = userInfo.getClassId();
        className = userInfo.getClassName();
        progressDialog = new ProgressDialog(context);
        drawableHelper = DrawableBuilder.getInstance(context);
        marginQuarter = drawableHelper.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = drawableHelper.getDimensionDp(R.dimen.margin_half);
        margin  = drawableHelper.getDimensionDp(R.dimen.margin);
        marginDouble = drawableHelper.getDimensionDp(R.dimen.margin_double);
        // Empty until a row's name is tapped.
        studentName = "";
        bindViews(view);
        loadScholarshipList();
    }


    /**
     * Binds each row of the fragment's scholarshipList; it holds no copy, so any change to that
     * list shows on the next bind.
     */
    class ApplicationSituationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        Context context;

        public ApplicationSituationAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Underlines the name and scholarship texts, the two tappable fields, on every bind.
         */
        private void styleNameTexts(ItemViewHolder holder) {
            holder.nameText.getPaint().setUnderlineText(true);
            holder.nameText.getPaint().setAntiAlias(true);
            holder.nameText.getPaint().setDither(true);
            holder.scholarshipNameText.getPaint().setUnderlineText(true);
            holder.scholarshipNameText.getPaint().setAntiAlias(true);
            holder.scholarshipNameText.getPaint().setDither(true);
        }

        @Override
        public int getItemCount() {
            return scholarshipList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder0, int position) {
            ItemViewHolder holder = (ItemViewHolder) holder0;
            styleNameTexts(holder);

            // Each field is read with getString, which throws when a key is missing; the catch
            // then leaves the row partly filled and without new click listeners.
            JSONObject jObj = scholarshipList.get(position);

            try {
                String submitSeyearSem, name_display, award_uuid, std_uuid, uuid, stdname, classname_display, no, status, status_display;
                submitSeyearSem = DateUtil.formatDate(jObj.getString("date1"), true, "7");
                name_display = jObj.getString("name_display"); // 獎學金名稱
                award_uuid = jObj.getString("award_uuid");
                std_uuid = jObj.getString("std_uuid");
                uuid = jObj.getString("uuid");
                stdname = jObj.getString("stdname");
                classname_display = jObj.getString("classname_display");
                no = jObj.getString("no").trim();
                // The seat number is trimmed and stripped of leading zeros, so " 05" becomes "5";
                // an all-zero value such as "00" becomes empty.
                no = no.replaceAll("^0+", "");
                status = jObj.getString("status");
                status_display = jObj.getString("status_display");

                holder.seatNumText.setText(no);
                holder.nameText.setText(stdname);
                holder.scholarshipNameText.setText(name_display);
                holder.dateTimeText.setText(submitSeyearSem);
                holder.applicationStatusText.setText(status_display);
                // 文字顏色
                String textColor = AwardmgtUtils.getStatusStyle(status_display).optString("textColor");
                holder.applicationStatusText.setTextColor(Color.parseColor(textColor));

                // 取得學生申請資料
                holder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is stored on the fragment before the request so the grades
                        // dialog can use it in its title when the reply arrives; the request uses
                        // the application's uuid, not std_uuid.
                        studentName = stdname;
                        loadSemesterGrades(uuid);
                    }
                });

                // 前往獎學金詳細資料
                holder.scholarshipNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 只能讀取
                        AwardmgtUtils.setAwardPack(jObj);
                        Intent intent = new Intent(ApplicationSituationAdapter.this.context, AwardmgtDetailActivity.class);
                        intent.putExtra("requestCode", "isRead");
                        startActivity(intent);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, since RecyclerView attaches rows
            // itself.
            View view = inflater.inflate(R.layout.activity_awardmgt_main_application_situation_items, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Looks up the row's views once per holder, so binding needs no further lookups.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, scholarshipStatusListLayout;
            AlleTextView seatNumText, nameText, scholarshipNameText, dateTimeText, applicationStatusText;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                scholarshipStatusListLayout = itemView.findViewById(R.id.scholarshipStatusListLayout);
                seatNumText = itemView.findViewById(R.id.seatNumText);
                nameText = itemView.findViewById(R.id.nameText);
                scholarshipNameText = itemView.findViewById(R.id.scholarshipNameText);
                dateTimeText = itemView.findViewById(R.id.dateTimeText);
                applicationStatusText = itemView.findViewById(R.id.applicationStatusText);
            }
        }
    }
}
