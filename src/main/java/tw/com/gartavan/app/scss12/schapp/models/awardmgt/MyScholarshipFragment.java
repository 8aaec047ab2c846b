/*
 * Shows a student's scholarship applications as a list of styled cards, for either a parent
 * account or a student account. When the view is created, the fragment reads the signed-in user,
 * looks up the student record and class name, and binds the views. It then asks the server for the
 * child's or the student's own record. The uuid in the first record starts the scholarship-list
 * request. That response fills the shared scholarships list, writes the header line and installs a
 * new adapter. The adapter reads that same list, and tapping a card hands its item to
 * AwardmgtUtils before it opens the detail screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.core.Logger;
import app.core.SchoolApp;
import app.callback.ApiCallback;
import codec.ParamEncoder;
import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;
import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;
import app.net.AuthApi;
import app.util.DateUtil;
import app.util.DrawableBuilder;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * An inner adapter reads several fields declared here: scholarships, displayUtil and the margin
 * values.
 */
public class MyScholarshipFragment extends Fragment implements ApiCallback { // 我的獎學金
    private final String tag = "MyScholarshipFragment";
    /**
     * Set in onAttach and used for the dialogs, repositories and adapter, so the fragment must be
     * attached before onViewCreated runs.
     */
    private Context context;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    private DrawableBuilder displayUtil;
    /**
     * Provides the base URL and auth code sent with each request.
     */
    private SchoolApp apiHelper = SchoolApp.getInstance();
    /**
     * Pixel values read from dimension resources in onViewCreated; the adapter uses them for
     * padding, so they must be set before any card is bound.
     */
    private float quarterMargin, halfMargin, margin, doubleMargin;

    // 頂部學生資訊
    private ArrayList<JSONObject> scholarships = new ArrayList<>();
    /**
     * stdName holds the class name from loadStudentData and stays empty if no class is found;
     * stdUuid holds the uuid from the first record of the child or student response.
     */
    private String stdName = "", stdUuid = "";
    /**
     * Null when StudentRepository finds no matching student.
     */
    private StudentInfo stdInfo;
    private RelativeLayout scholarshipLayout;
    private LinearLayout stdInfoLayout;
    private RoundedImageView stdPhoto;
    private AlleTextView stdInfoText;

    // recyclerView
    private RecyclerView scholarshipRecycler;
    /**
     * Replaced with a new instance on each scholarship-list response.
     */
    private ScholarshipAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(tag, "onAttach");
        this.context = context;
    }

    public static MyScholarshipFragment newInstance() {
        return new MyScholarshipFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_awardmgt_myscholarship, container, false);
        Logger.log(tag, "onCreateView");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log(tag, "onViewCreated");

        // Created here because it needs the attached context; each fetch method shows it and
        // onSuccess or onFail dismisses it.
        progressDialog = new ProgressDialog(context);
        displayUtil = DrawableBuilder.getInstance(context);
        quarterMargin = displayUtil.getDimensionDp(R.dimen.margin_quarter);
        halfMargin = displayUtil.getDimensionDp(R.dimen.margin_half);
        margin = displayUtil.getDimensionDp(R.dimen.margin);
        doubleMargin = displayUtil.getDimensionDp(R.dimen.margin_double);

        // Runs before any request so that stdName and stdInfo are ready when the list response
        // writes the header; bindViews must also run first because the callbacks write into the
        // bound views.
        loadStudentData();
        bindViews(view);

        // An account that is neither parent nor student sends no request, so the list stays empty.
        if (AwardmgtUtils.isParent()) {
            fetchChildInfo(); // 家長身分先取得學生資料，取出 uuid 再取得 獎學金清單
        } else if (AwardmgtUtils.isStudent()) {
            fetchStudentInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(tag, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause");
    }


    /**
     * 顯示 ProgressDialog，請求家長學生列表
     */
    private void fetchChildInfo() {
        // Shows the dialog only if it is not already showing, so back-to-back requests do not open
        // it twice.
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            AuthApi req = new AuthApi(this);
            // The name "getPar_StdUuid" is what onSuccess matches. The label "ParStdUuid" is the
            // returnCode value that handleApiData switches on. The request body is an empty JSON
            // object.
            req.getRequestFull("getPar_StdUuid", apiHelper.getTargetUrlBase(), "web-awardmgt/res/oauth_data/gen/parent/getchildinfo", new JSONObject(),
                    apiHelper.getAuthCode(), "ParStdUuid", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示 ProgressDialog，請求此學生的獎學金清單
     */
    private void fetchScholarshipList(String stdUuid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject param = new JSONObject();
        try {
            // The uuid goes into the path and an encoded empty JSON object goes into the operator
            // query. For uuid "abc", the path ends with "std_uuid/abc?operator=_b_" followed by
            // the encoded "{}".
            String apiUrl = "web-awardmgt/res/oauth_data/gen/apply/getstdapplys/std_uuid/" + stdUuid + "?operator=_b_" + ParamEncoder.encode(param.toString());
            AuthApi req = new AuthApi(this);
            req.getRequestFull("getStdScholarshipList", apiHelper.getTargetUrlBase(), apiUrl, new JSONObject(),
                    apiHelper.getAuthCode(), "StdScholarshipList", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 顯示 ProgressDialog，學生帳號請求本人資料
     */
    private void fetchStudentInfo() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            AuthApi req = new AuthApi(this);
            // Same pattern as the parent request. onSuccess matches "getStdUuid", and the
            // "StdUuid" label reaches handleApiData.
            req.getRequestFull("getStdUuid", apiHelper.getTargetUrlBase(), "web-awardmgt/res/oauth_data/gen/student/getstdinfo", new JSONObject(),
                    apiHelper.getAuthCode(), "StdUuid", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 處理 Api 回傳的資料
     */
    private void handleApiData(JSONArray para, String tag) {
        // Any exception here is printed and ignored, so the work done before the failing step
        // stays in place.
        try {
            switch (tag) {
                case "StdScholarshipList": // 獲獎清單
                    // The list is cleared before it is refilled, so a repeated response does not
                    // add duplicate cards.
                    scholarships.clear();
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject item = para.getJSONObject(i);
                        scholarships.add(item);
                    }

                    // 顯示學生資訊，並建立 Adapter 顯示獎學金列表，刷新畫面
                    AvatarLoader.showStdPhoto(stdPhoto, userInfo.getIdno(), Integer.valueOf(userInfo.getUserId()));
                    // The header joins the class name, the seat number and the student name. For
                    // example, class "X", number "7" and name "Y" give "X 7號 Y".
                    stdInfoText.setText(stdName + " " +
                            stdInfo.getStudentNo() + "號 " +
                            stdInfo.getStudentName());

                    // A new adapter reads the scholarships field directly, so the rows always
                    // reflect the list as it was just refilled.
                    adapter = new ScholarshipAdapter(context);

                    scholarshipRecycler.setLayoutManager(new LinearLayoutManager(context));
                    scholarshipRecycler.setAdapter(adapter);

                    break;
                case "ParStdUuid": // 家長帳號取得 uuid
                case "StdUuid": // 學生帳號取得 uuid
                    // 無資料時不請求清單
                    if (para.length() > 0) {
                        // Only the first record is used. A missing uuid becomes "", and the
                        // request then has an empty path segment.
                        JSONObject std = para.getJSONObject(0);
                        stdUuid = std.optString("uuid", "");
                        fetchScholarshipList(stdUuid);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so it reads the fragment's list, builder and margins without a
     * copy.
     */
    class ScholarshipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        private final LayoutInflater inflater;

        public ScholarshipAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        // 設定背景格式
        private void applyCardStyles(ScholarshipViewHolder holder) {
            // 標題文字
            holder.titleText.getPaint().setUnderlineText(true);
            // applyCardStyles runs on every bind and redraws the plain card background first. A
            // recycled card that last showed the recommendation stroke is therefore reset, and it
            // gets the stroke back only when the new item is recommended.
            holder.titleText.getPaint().setAntiAlias(true);
            holder.titleText.getPaint().setDither(true);

            // 外層卡片背景
            displayUtil.clear()
                    .solidColorHex("#ffffff")
                    .cornerRadiusPx(30f)
                    .applyTo(holder.itemLayout);

            // 圖示背景、padding
            displayUtil.clear()
                    .solidColorHex("#fff4c9")
                    .shape(GradientDrawable.OVAL)
                    .padding(margin, margin, margin, margin)
                    .applyTo(holder.statusIcon);

            // 推薦背景
            displayUtil.clear()
                    .solidColorHex("#ffae40")
                    .cornerRadiusPx(halfMargin)
                    .padding(quarterMargin, quarterMargin, halfMargin, halfMargin)
                    .applyTo(holder.recommendTagLayout);
        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so it is zero until the list response arrives.
            return scholarships.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever returns ScholarshipViewHolder.
            ScholarshipViewHolder h = (ScholarshipViewHolder) holder;
            applyCardStyles(h); // 設定背景

            // The position is always within range because getItemCount returns the size of this
            // same list.
            JSONObject item = scholarships.get(position);

            try {
                String title = item.optString("name_display", ""); // 獎學金名稱
                String date = DateUtil.formatDate(item.optString("date1"), true, "7"); // 申請時間
                String applyValue = item.optString("apply", ""); // 是否推薦
                String applyDisplay = item.optString("apply_display", "");
                String receiveValue = item.optString("receive", ""); // 是否有領取
                String statusValue = item.optString("status", "");
                String statusDisplay = item.optString("status_display", "");
                // Defaults to "0" when the field is absent.
                String cash = item.optString("cash", "0");
                // Formats cash with the device's default locale grouping, e.g. "12000" becomes
                // "12,000". A value that is not a number is shown as it is.
                try {
                    cash = NumberFormat.getNumberInstance().format(Double.parseDouble(cash));
                } catch (NumberFormatException ignored) {
                }


                h.titleText.setText(title);
                h.dateText.setText(date);

                // 推薦提示
                if (AwardmgtUtils.isRecommended(applyDisplay)) {
                    // Recommended items show the tag and have their card background drawn again
                    // with a double stroke, on top of the base style from applyCardStyles.
                    h.recommendTagLayout.setVisibility(View.VISIBLE);
                    displayUtil.clear()
                            .solidColorHex("#ffffff")
                            .cornerRadiusPx(30f)
                            .strokeHex(2f, "#ffae40")
                            .secondaryStrokeHex(2f, "#ffae40")
                            .applyTo(h.itemLayout);
                } else {
                    h.recommendTagLayout.setVisibility(View.GONE);
                }

                // When the status text contains the awarded marker, the formatted amount is
                // appended. For example, cash "12000" gives the status text plus " $12,000".
                if (statusDisplay.contains("已獲獎"))
                    h.statusText.setText(statusDisplay + " $" + cash);
                else
                    h.statusText.setText(statusDisplay);

                // 取得狀態顏色與圖片
                JSONObject statusStyle = AwardmgtUtils.getStatusStyle(statusDisplay);
                // The style comes from AwardmgtUtils: textColor is a colour string passed to
                // Color.parseColor, and picName is read as an int drawable resource id.
                String color = statusStyle.optString("textColor");
                int picId = statusStyle.optInt("picName");
                h.statusText.setTextColor(Color.parseColor(color));
                h.statusIcon.setImageResource(picId);

                // The listener is set again on each bind, so a recycled card always opens the item
                // it currently shows.
                h.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is stored through AwardmgtUtils before the detail activity
                        // starts, and the activity receives "isRead" as its requestCode extra.
                        AwardmgtUtils.setAwardPack(item);
                        Intent goScholarshipDetail = new Intent(context, AwardmgtDetailActivity.class);
                        goScholarshipDetail.putExtra("requestCode", "isRead");
                        startActivity(goScholarshipDetail);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated against the parent with attachToRoot set to false, because
            // RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.activity_awardmgt_main_myscholarship_items, parent, false);
            return new ScholarshipViewHolder(view);
        }

        class ScholarshipViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            AlleTextView statusText, titleText, dateText, recommendText;
            ImageView statusIcon, recommendIcon;
            LinearLayout recommendTagLayout;


            /**
             * Each view is looked up once per holder rather than on every bind.
             */
            ScholarshipViewHolder(@NonNull View view) {
                super(view);

                itemLayout = view.findViewById(R.id.layout); // 外層卡片
                statusText = view.findViewById(R.id.statusText); // 狀態文字
                statusIcon = view.findViewById(R.id.statusPic); // 圓形圖標
                titleText = view.findViewById(R.id.myScholarshipTitleText); // 上方獎學金名稱
                dateText = view.findViewById(R.id.dateTimeText); // 給予日期
                recommendTagLayout = view.findViewById(R.id.recommendTagLayout); // 推薦提示
                recommendIcon = view.findViewById(R.id.recommendPic); // 推薦圖示
                recommendText = view.findViewById(R.id.recommendText); // 推薦文字
            }
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        // The dialog is dismissed before routing, so a follow-up fetch started in handleApiData
        // can show it again.
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        // Only these three request names are handled; any other name is logged and ignored.
        switch (apiName) {
            case "getPar_StdUuid":
            case "getStdScholarshipList":
            case "getStdUuid":
                // Routing inside handleApiData uses returnCode, not apiName.
                handleApiData(para, returnCode);
                break;
        }
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        // A failure only logs and dismisses the dialog; nothing is retried and the list is left
        // unchanged.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * 綁定View
     */
    private void bindViews(View view) {
        // Each reference is stored in a field so that the later API callbacks can update these
        // views.
        scholarshipLayout = view.findViewById(R.id.myScholarshipLayout);

        // 學生資訊
        stdInfoLayout = view.findViewById(R.id.stdInformationLayout);
        stdPhoto = view.findViewById(R.id.stdPic);
        stdInfoText = view.findViewById(R.id.stdInformationText);

        // recyclerView
        scholarshipRecycler = view.findViewById(R.id.myScholarshipRecyclerView);
    }

    // 儲存學生資訊
    private void loadStudentData() {
        // The user is read from SessionManager; loadStudentData and the avatar call both depend on
        // it.
        userInfo = SessionManager.getInstance(context).getUserInfo();
        // The lookup key depends on the role: a parent uses getUserId, a student uses getStdUuid,
        // and any other role uses "".
        String stdid = AwardmgtUtils.isParent() ? userInfo.getUserId() : (AwardmgtUtils.isStudent() ? userInfo.getStdUuid() : "");
        stdInfo = StudentRepository.getInstance(context).findStudent(stdid); // 取得學生資訊

        // If no student is found, an alert appears whose confirm button only closes it; stdInfo
        // stays null and onViewCreated still sends the role's request.
        if (stdInfo == null) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.notice)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        } else {
            String classCode = stdInfo.getClassCode();
            String schoolId = stdInfo.getSchoolCode();
            // The class key joins the school code and the class code, so school "S1" with class
            // "101" looks up "S1101".
            ClassInfo classInfo = ClassRepository.getInstance(context).findClass(schoolId.concat(classCode));
            // If the class is not found, stdName stays "" and the header starts with a space.
            if (classInfo != null)
                stdName = classInfo.getClassName();
        }
    }
}
