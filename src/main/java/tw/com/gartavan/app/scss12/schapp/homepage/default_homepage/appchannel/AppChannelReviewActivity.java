/*
 * Shows a list of announcements fetched with method approve_list and opens one in a manage view
 * when it is tapped. setup builds the top bar and recycler, then sends two requests: one for
 * option data and one for the approve list. onSuccess sends each reply by apiName:
 * post_getEduAnnpush replaces reviews, and getOption fills schoolMap from the extra object. The
 * adapter reads reviews directly. Returning from any opened screen fetches the list again, and
 * request failures appear in an error dialog.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import model.UserInfo;
import app.net.AnnpushApi;
import app.session.SessionManager;
import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class AppChannelReviewActivity extends BaseActivity implements UploadResultHandler {
    // ==================== 常數與變數宣告 ====================
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserInfo presenter;
    private SchoolApp session;
    private ReviewAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Holds the rows the adapter shows. applyReviews replaces the whole list on each reply.
     */
    private ArrayList<JSONObject> reviews = new ArrayList<>();
    private final String[] colors = { "#442e81", "#e79d50", "#15bc89", "#831e98", "#268bd5" };
    /**
     * Maps each school entry by its "value" field. A repeated value overwrites the earlier entry.
     */
    private final HashMap<String, JSONObject> schoolMap = new HashMap<>();
    // ==================== Activity 生命週期方法 ====================
    /**
     * Activity 建立時的初始化
     * 設定畫面、初始化元件、載入資料
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.addActivity(this);
        setContentView(R.layout.models_app_channel_apply);
        setup();
    }
    /**
     * 處理 Activity 結果
     * 從其他畫面返回時重新整理列表
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fetches again whatever the request or result code, unlike a check on RESULT_OK.
        fetchApproveList();
    }

    // ==================== UI 初始化方法 ====================
    /**
     * 初始化主要元件
     * 設定使用者資訊、適配器、頂部導航列和資料載入
     */
    private void setup() {
        presenter = SessionManager.getInstance(this).getUserInfo();
        adapter = new ReviewAdapter(this);
        initTopBar();
        initRecycler();
        initEmpty();
        // Both requests are sent back to back, and their replies are handled separately in
        // onSuccess, in whatever order they arrive.
        fetchOptions();
        fetchApproveList();
    }

    /**
     * 初始化 RecyclerView
     * 設定佈局管理器和適配器
     */
    private void initRecycler() {
        recyclerView = findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 空狀態顯示的初始化（目前沒有內容）
     */
    private void initEmpty() {
    }

    /**
     * 解析學校資料
     * 將學校資訊存入對照表
     */
    private void parseSchools(JSONObject res) throws JSONException {
        // Reads school_list from the extra object of the getOption reply. If it is missing, no
        // entries are added but the adapter is still refreshed.
        JSONArray schoolArray = res.optJSONArray("school_list");
        if (schoolArray != null) {
            for (int i = 0; i < schoolArray.length(); i++) {
                JSONObject item = schoolArray.getJSONObject(i);
                String value = item.optString("value");
                schoolMap.put(value, item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 初始化頂部導航列
     * 設定返回按鈕和標題
     */
    private void initTopBar() {
        NavigationBarFragment barView = NavigationBarFragment.newInstance(this);
        View.OnClickListener onBackBtnClickListener = v -> this.onBackClick(v);

        // Passes null sizes, as for the back icon in other bars. This bar has no right-side view.
        ImageView backBarIcon = barView.createImageView(R.drawable.icon_chevron_left,
                null, null, Color.WHITE, onBackBtnClickListener);

        barView.setTitle("訊息審核");
        barView.addLeftView(backBarIcon);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment findFragment = manager.findFragmentById(R.id.modeltopLayout);
        // Uses add on the first creation and replace otherwise, so modeltopLayout holds a single
        // bar.
        if (findFragment == null) {
            transaction.add(R.id.modeltopLayout, barView);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, barView);
            transaction.commit();
        }
    }
    // ==================== 資料獲取方法 ====================
    /**
     * 獲取審核列表
     */
    protected void fetchApproveList() {
        JSONObject para = new JSONObject();
        try {
            // The reply to this request is handled under the name post_getEduAnnpush in onSuccess.
            para.put("method", "approve_list");
            new AnnpushApi(this).loadEduAnnpush(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 獲取選項資料
     */
    protected void fetchOptions(){
        JSONObject body = new JSONObject();
        try {
            // Each option category is requested with the same value, and return_type asks for the
            // webapi form.
            body.put("area", "1");
            body.put("city", "1");
            body.put("role", "1");
            body.put("relation", "1");
            body.put("schtype", "1");
            body.put("school", "1");
            body.put("grade", "1");
            body.put("schpos", "1");
            body.put("return_type", "webapi");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This call is outside the try, so it runs even if building the body failed partway
        // through.
        new AnnpushApi(this).loadOption(SchoolApp.getInstance().getTargetUrlBase(), body, SchoolApp.getInstance().getAuthCode());
    }

    // ==================== 事件處理方法 ====================
    /**
     * 處理返回按鈕點擊事件
     */
    private void onBackClick(View view) {
        goBack();
    }

    /**
     * 開啟審核管理頁面
     * 啟動詳情頁面進行審核操作
     */
    private void openManageView(int position){
        // Drops the tap when SchoolApp reports a rapid click.
        if(session.isRapidClick()){
            return;
        }
        // Assumes a valid position; the click listener skips a getAdapterPosition of -1 before
        // calling.
        JSONObject obj = reviews.get(position);
        JSONObject extras = new JSONObject();
        try {
            // Passes the row as a JSON string under "data", together with the showManageView flag.
            // The last two arguments are forwarded to AppChannelPushUtils.open as they are.
            extras.put("data", obj.toString());
            extras.put("showManageView", true);
            AppChannelPushUtils.open(this, extras, false, 228);
        } catch (JSONException e) {
            // Turns a JSON error into an unchecked exception instead of opening the screen with
            // partial extras.
            throw new RuntimeException(e);
        }
    }
    // ==================== 輔助功能方法 ====================
    /**
     * 返回上一頁
     */
    public void goBack() {
        finish();
    }

    /**
     * 套用審核列表資料
     * 以回傳結果取代目前列表並重新整理
     */
    public void applyReviews(JSONArray res, JSONObject extras) throws JSONException {
        // Builds a new list so no rows from the previous reply are kept. An empty array gives an
        // empty list.
        reviews = new ArrayList<>();
        for (int i = 0; i < res.length(); i++) {
            JSONObject obj = res.getJSONObject(i);
            reviews.add(obj);
        }
        adapter.notifyDataSetChanged();
    }
    // ==================== API 回調處理方法 ====================
    /**
     * API 請求失敗回調
     * 顯示錯誤訊息對話框
     */
    @Override
    public void onFailure(JSONObject errorResponse, String apiName) {
        try {
            String errormsg = "";
            if(errorResponse.has("message")){
                errormsg = errorResponse.getString("message");
            }else{
                errormsg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon: "E01:Not found" becomes "Not found". Without a
            // colon the whole message is kept.
            String msg = errormsg.substring(errormsg.indexOf(":")+1);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = builder
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * API 請求成功回調
     * 根據 API 名稱處理不同類型的回應
     */
    @Override
    public void onSuccess(JSONArray result, String apiName, JSONObject extra) throws JSONException {
        Logger.log(tag, "ApiName = "+apiName+" para = "+result);
        Logger.log(tag, "ApiName = "+apiName+" extra = "+extra);
        // Any other apiName is only logged.
        switch (apiName){
            case "post_getEduAnnpush":
                applyReviews(result, extra);
                break;
            case "getOption":
                parseSchools(extra);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if((keyCode == KeyEvent.KEYCODE_BACK)&&event.getRepeatCount()==0){
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the outer reviews list for its count and rows, so any change to reviews must be
     * followed by a notify call.
     */
    class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {
        private final LayoutInflater inflater;
        private final Context context;

        public ReviewAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return reviews.size();
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            JSONObject item = reviews.get(position);

            String title = item.optString("title");
            String coverImage = item.optString("cover");

            String coverUrl = SchoolApp.getInstance().getTargetUrlBase().concat(coverImage);

            String date = item.optString("sdate");
            date = DateUtil.formatDate(date);

            String channelName = item.optString("channel_name");
            String issueName = item.optString("issue_name");

            // Hides the channel card on every bind and shows channel_name in schoolText instead.
            holder.channelCard.setVisibility(View.GONE);
            holder.schoolText.setText(channelName);
            holder.dateText.setText(date);
            holder.issueText.setText(issueName);

            // Falls back to channel_logo, resolved against the same base URL, when the row has no
            // cover.
            if(coverImage.isEmpty()){
                String channelLogo = item.optString("channel_logo");
                channelLogo = SchoolApp.getInstance().getTargetUrlBase().concat(channelLogo);
                Glide.with(context).load(channelLogo).into(holder.picView);
            }else{
                Glide.with(context).load(coverUrl).into(holder.picView);
            }

            // Holders are reused across rows, so the title style is set to normal on each bind.
            holder.titleText.setTypeface(holder.titleText.getTypeface(), Typeface.NORMAL);
            holder.titleText.setText(title);
        }

        @Override
        public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_app_channel_list_item, parent, false);
            return new ReviewViewHolder(view);
        }

        class ReviewViewHolder extends RecyclerView.ViewHolder {
            AlleTextView channelText;
            AlleTextView titleText;
            AlleTextView dateText;
            AlleTextView issueText;
            ImageView picView;
            ConstraintLayout cardLayout;
            LinearLayout channelLayout;
            CardView channelCard;
            AlleTextView schoolText;

            ReviewViewHolder(View itemView) {
                super(itemView);
                channelText = itemView.findViewById(R.id.channelText);
                titleText = itemView.findViewById(R.id.titleText);
                dateText = itemView.findViewById(R.id.dateText);
                issueText = itemView.findViewById(R.id.issueText);
                picView = itemView.findViewById(R.id.picView);
                cardLayout = itemView.findViewById(R.id.layout);
                channelLayout = itemView.findViewById(R.id.channelLayout);
                channelCard = itemView.findViewById(R.id.channelCardView);
                schoolText = itemView.findViewById(R.id.schText);

                cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ignores the tap while the row is changing and its adapter position is
                        // -1.
                        int position = ReviewViewHolder.this.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        AppChannelReviewActivity.this.openManageView(position);
                    }
                });
            }
        }
    }
}
