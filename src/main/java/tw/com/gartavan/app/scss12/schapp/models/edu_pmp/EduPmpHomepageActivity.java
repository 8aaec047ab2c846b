/*
 * Shows the project-management home screen with case counts by status and by personal filter, plus
 * a two-column grid of categories that each open a filtered EduPmpItemListActivity. onCreate binds
 * the views and sends two requests through ApiClient, and the replies come back through onSuccess
 * or onFailure keyed by api name ("getItem" for statistics, "getPerson" for the user's record).
 * The statistics reply fills the count labels, the shared items list read by CategoryAdapter, and
 * sublist. The person reply sets person, createAuth and TypeRegistry.types and rebuilds the top
 * bar. List screens start with request code 112 and the new-item screen with 101, and any
 * returning result triggers a fresh statistics request.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.FollowManager;
import data.PreferenceHelper;
import data.SchoolCache;
import app.session.SessionManager;

import java.util.ArrayList;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.UserInfo;

import tw.com.gartavan.app.scss12.schapp.models.edu_pmp.TypeRegistry;

import base.BaseActivity;

import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

import app.net.ApiClient;

/**
 * The activity is its own result handler: each ApiClient built in the request methods is given
 * this activity, and replies arrive in onSuccess or onFailure.
 */
public class EduPmpHomepageActivity extends BaseActivity implements UploadResultHandler {

    /**
     * Simple class name used as the log tag; for a name with no dot, lastIndexOf gives -1 and
     * substring(0) keeps the whole name.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private CategoryAdapter adapter;
    private RecyclerView recycler;

    private UserInfo userInfo;

    private ProgressDialog progressDialog;

    private LinearLayout totalLayout, inprogressLayout, overdueLayout, finishLayout; // 案件數量區塊
    private ConstraintLayout assignLayout, handleLayout, followLayout; // 個人篩選區塊
    private AlleTextView assignTextView, handleTextView, followTextView, totalTextView, inprogressTextView, overdueTextView, finishTextView;

    /**
     * Category rows from the latest statistics reply. Each reply replaces the list instead of
     * clearing it, and both the adapter and its click handler read it by position.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    /**
     * Filled by loadAuth from the program named in the launching intent and forwarded to every
     * list screen; stays empty if that lookup throws.
     */
    private String auth = "";
    /**
     * Set from the person reply's create_auth; together with auth it decides whether the top bar
     * shows the add button.
     */
    private String createAuth = "";

    /**
     * The user's record from the person reply, passed to list screens as a JSON string; an empty
     * object until that reply arrives.
     */
    private JSONObject person = new JSONObject();
    /**
     * Data array from the statistics reply, handed to the status, filter and search lists;
     * category taps pass that category's own sublist instead.
     */
    private JSONArray sublist = new JSONArray();

    private SchoolApp session;

    /**
     * Order matters: the adapter must exist before bindViews attaches it, and views must be bound
     * before listeners are set. setupTopBar runs before loadAuth, so on this first pass auth and
     * createAuth are both empty and the add button is left out until the bar is rebuilt after the
     * person request.
     */
    private void initComponents() {
        userInfo = SessionManager.get(this).getUserInfo();

        adapter = new CategoryAdapter(this);

        setupTopBar();

        loadAuth();

        bindViews();

        bindClickListeners();

        requestStatistics();

        requestPersonInfo();
    }

    private void onBackClicked(View v) {
        goBack();
    };

    private void onSearchClicked(View v) {
        openSearchDialog();
    }

    private void onAddClicked(View v) {
        openNewItem();
    }

    // 開啟項目列表
    private void openItemList(String key) {
        // Returns early when session.isRapidClick() reports true, so no list screen is started for
        // that tap.
        if (session.isRapidClick())
            return;

        Intent itemIntent = new Intent(this, EduPmpItemListActivity.class);

        // The filter kind goes as key "type" and the chosen block as value; for example, tapping
        // the overdue block sends value "overdue".
        itemIntent.putExtra("key", "type");
        itemIntent.putExtra("value", key);
        itemIntent.putExtra("auth", auth);
        itemIntent.putExtra("person", person.toString());
        itemIntent.putExtra("sublist", sublist.toString());
        // Request code 112 marks a list screen, but onActivityResult ignores the code and
        // refreshes statistics for any result.
        startActivityForResult(itemIntent, 112);
    }

    private void loadAuth() {
        // Any failure is caught and printed, leaving auth empty. This includes a missing extra or
        // findProgram returning null, which would throw on getAuth.
        try {
            String bundleKey = getIntent().getStringExtra("prog_name_en");

            PreferenceHelper preferenceHelper = PreferenceHelper.get(this);
            auth = preferenceHelper.findProgram(bundleKey).getAuth();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        assignLayout = findViewById(R.id.assignBtn);
        handleLayout = findViewById(R.id.handleBtn);
        followLayout = findViewById(R.id.followBtn);
        totalLayout = findViewById(R.id.totalBtn);
        inprogressLayout = findViewById(R.id.inprogressBtn);
        overdueLayout = findViewById(R.id.overdueBtn);
        finishLayout = findViewById(R.id.finishBtn);

        assignTextView = findViewById(R.id.assignText);
        handleTextView = findViewById(R.id.handleText);
        followTextView = findViewById(R.id.followText);
        totalTextView = findViewById(R.id.totalText);
        inprogressTextView = findViewById(R.id.inprogressText);
        overdueTextView = findViewById(R.id.overdueText);
        finishTextView = findViewById(R.id.finishText);

        recycler = findViewById(R.id.recyclerView);
        // Two columns, so categories fill the grid in rows of two.
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
        recycler.setAdapter(adapter);
    }

    /**
     * rows is the reply's data array and containers the whole reply, so a missing count reads as 0
     * through optInt. The follow count comes from FollowManager rather than the reply. If a row is
     * not an object, getJSONObject throws after items has been replaced, leaving it partly filled
     * and the adapter not notified.
     */
    private void showStatistics(JSONArray rows, JSONObject containers) throws JSONException {
        // 依案件狀態及個人篩選顯示案件數量
        int total = containers.optInt("totalcount");
        int inprogress = containers.optInt("inprogresscount");
        int overdue = containers.optInt("overduecount");
        int finish = containers.optInt("finishcount");
        int assign = containers.optInt("assigncount");
        int handle = containers.optInt("handlecount");
        int follow = FollowManager.get(this).count();

        // Each label shows the number followed by the 件 counter, for example 3 becomes "3件".
        totalTextView.setText(String.format("%d件", total));
        inprogressTextView.setText(String.format("%d件", inprogress));
        overdueTextView.setText(String.format("%d件", overdue));
        finishTextView.setText(String.format("%d件", finish));
        assignTextView.setText(String.format("尚未指派承辦人員的案件 %d件", assign));
        handleTextView.setText(String.format("承辦的案件 %d件", handle));
        followTextView.setText(String.format("我所關注的案件 %d件", follow));

        items = new ArrayList<>();
        for (int i = 0; i < rows.length(); ++i) {
            items.add(rows.getJSONObject(i));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * These seven keys are the only type values this screen passes to openItemList.
     */
    private void bindClickListeners() {
        totalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemList("total");
            }
        });
        inprogressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemList("inprogress");
            }
        });
        overdueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemList("overdue");
            }
        });
        finishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemList("finish");
            }
        });
        assignLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemList("assign");
            }
        });
        handleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemList("handle");
            }
        });
        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemList("follow");
            }
        });
    }

    /**
     * A new fragment is built on every call, so calling it again after auth or createAuth change
     * redraws the bar with or without the add button.
     */
    private void setupTopBar() {
        NavigationBarFragment barFragment = NavigationBarFragment.newInstance(this);

        // 頂端 功能按鈕
        View.OnClickListener backListener = v -> EduPmpHomepageActivity.this.onBackClicked(v);
        View.OnClickListener searchListener = v -> EduPmpHomepageActivity.this.onSearchClicked(v);
        View.OnClickListener addListener = v -> EduPmpHomepageActivity.this.onAddClicked(v);

        float iconSize = getResources().getDimension(R.dimen.pic_size);
        float halfMargin = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView backButton = barFragment.createImageView(R.drawable.icon_chevron_left, null, null,
                Color.WHITE, backListener);
        ImageView searchButton = barFragment.createImageView(R.drawable.icon_search1, iconSize, iconSize,
                Color.WHITE, searchListener);
        ImageView addButton = barFragment.createImageView(R.drawable.icon_plus, iconSize, iconSize,
                Color.WHITE, addListener);

        barFragment.addLeftView(backButton);
        // The add button appears when create_auth is "1" or the program auth is "4", and it is
        // added to the right side before the search button.
        if (createAuth.equals("1") || this.auth.equals("4")) {
            barFragment.addRightView(addButton, halfMargin);
        }
        barFragment.addRightView(searchButton, halfMargin);
        barFragment.setTitle("專案管理");

        // 取代fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The bar is added on the first call and replaced on later ones, so repeated calls keep a
        // single bar in the container.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, barFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, barFragment);
            fragmentTransaction.commit();
        }
    }

    private void showSearchDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.dialog_edu_pmp_search, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        EditText keywordEditText = dialogView.findViewById(R.id.keywordEdit);
        ConstraintLayout searchButton = dialogView.findViewById(R.id.searchBtn);
        ConstraintLayout cancelButton = dialogView.findViewById(R.id.cancelBtn);

        AlertDialog dialog = builder.create();
        // A transparent window background means only the inflated layout draws a background behind
        // the dialog content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick())
                    return;

                Intent itemIntent = new Intent(EduPmpHomepageActivity.this, EduPmpItemListActivity.class);

                // A search passes key "search" with the raw keyword text, which may be empty.
                itemIntent.putExtra("key", "search");
                itemIntent.putExtra("keyword", keywordEditText.getText().toString());
                itemIntent.putExtra("auth", auth);
                itemIntent.putExtra("person", person.toString());
                itemIntent.putExtra("sublist", sublist.toString());

                startActivityForResult(itemIntent, 112);
                // The dialog is dismissed only after the list screen starts; when the tap is
                // ignored as rapid, it stays open.
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        keywordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers the search. Returning false lets the editor go on
                // with its default handling for that action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchButton.performClick(); // 模擬點擊查詢按鈕
                }
                return false;
            }
        });

        dialog.show();
    }

    public void goBack() {
        finish();
    }

    public void openNewItem() {
        Intent itemIntent = new Intent(this, EduPmpItemNewActivity.class);

        startActivityForResult(itemIntent, 101);
    }

    public void openSearchDialog() {
        showSearchDialog();
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        String errorMessage;

        try {
            // For getItem, this closes the progress dialog opened by requestStatistics. For
            // getPerson, it rebuilds the top bar so the auth set by loadAuth still takes effect
            // even though no person data came.
            if (apiName.equals("getItem") && progressDialog != null)
                progressDialog.dismiss();

            if (apiName.equals("getPerson"))
                setupTopBar();

            // Without a message the unknown-error string is shown. Below, everything after the
            // first colon is kept, so "E01:timeout" shows "timeout"; with no colon, indexOf gives
            // -1 and the whole text stays. A null response or apiName throws and is only printed,
            // so no dialog appears.
            if (response.has("message"))
                errorMessage = response.getString("message");
            else
                errorMessage = getString(R.string.unkoown_error);

            // 去除錯誤代碼
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // This runs for every returning screen and result code, including cancelled ones, and each
        // call opens a new progress dialog.
        super.onActivityResult(requestCode, responseCode, data);
        requestStatistics();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // session must be set before initComponents, because the click guards and both requests
        // read it.
        session = SchoolApp.getInstance();
        session.addActivity(this);

        setContentView(R.layout.models_edu_pmp_homepage);

        initComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a held back key finishes the screen; repeats fall through
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray successJsonArray, String apiName, JSONObject completeJson) throws JSONException {
        Logger.log(className,"ApiName = "+apiName+" para = "+ successJsonArray);
        // Any other api name is only logged.
        switch (apiName) {
            case "getItem":
                // The dialog shown by requestStatistics is closed here, or in onFailure when the
                // request fails.
                progressDialog.dismiss();
                sublist = successJsonArray;

                showStatistics(successJsonArray, completeJson);

                break;
            case "getPerson":
                // With an empty data array, person and createAuth keep their previous values and
                // the assign block keeps its layout visibility.
                if (successJsonArray.length() > 0) {
                    person = successJsonArray.getJSONObject(0);
                    String scheduleAuth = person.optString("schdept_receive_auth");
                    createAuth = person.optString("create_auth");

                    // 有接收權限才顯示尚未指派承辦人員的案件
                    if (scheduleAuth.equals("1"))
                        assignLayout.setVisibility(View.VISIBLE);
                }

                // getJSONArray throws when "types" is missing; the exception leaves onSuccess, and
                // the top bar is not rebuilt.
                TypeRegistry.types = completeJson.getJSONArray("types");

                // Rebuilding here applies create_auth and the auth loaded earlier to the add
                // button.
                setupTopBar();

                break;
        }
    }

    /**
     * The adapter reads the activity's items field directly, so it shows whatever the latest
     * statistics reply stored once notifyDataSetChanged runs.
     */
    class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            CardView cardLayout;
            AlleTextView titleTextView;
            AlleTextView countTextView;
            ImageView iconView;

            CategoryViewHolder(View itemView) {
                super(itemView);
                this.cardLayout = itemView.findViewById(R.id.layout);
                this.titleTextView = itemView.findViewById(R.id.titleText);
                this.countTextView = itemView.findViewById(R.id.countText);
                this.iconView = (ImageView) itemView.findViewById(com.youth.banner.R.id.icon);

                this.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (session.isRapidClick())
                            return;

                        // getAdapterPosition returns a negative value while the holder has no
                        // position, for example during removal, so such taps are dropped.
                        if (getAdapterPosition() < 0)
                            return;

                        JSONObject item = items.get(getAdapterPosition());

                        Intent itemIntent = new Intent(EduPmpHomepageActivity.this, EduPmpItemListActivity.class);

                        itemIntent.putExtra("key", "lib_uuid");
                        itemIntent.putExtra("value", item.optString("uuid"));
                        itemIntent.putExtra("auth", auth);
                        itemIntent.putExtra("person", person.toString());
                        try {
                            // A category without its own sublist sends an empty array. If sublist
                            // is present but not an array, the exception is printed and the extra
                            // is left out.
                            itemIntent.putExtra("sublist", (item.has("sublist") ? item.getJSONArray("sublist")
                                    : new JSONArray()).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        startActivityForResult(itemIntent, 112);
                    }
                });
            }
        }

        public CategoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder itemHolder = (CategoryViewHolder) holder;
            JSONObject item = items.get(position);
            String title = item.optString("libname");
            // A missing count reads as 0 and shows "0件".
            String count = String.format("%d件", item.optInt("count"));

            itemHolder.titleTextView.setText(title);
            itemHolder.countTextView.setText(count);

            DrawableBuilder drawableBuilder = DrawableBuilder.getInstance(EduPmpHomepageActivity.this).shape(1);

            // Icon colours repeat every eight positions; for example, position 10 gets the same
            // colour as position 2.
            switch (position % 8) {
                case 0: drawableBuilder.solidColorHex("#8c9d30").applyTo(itemHolder.iconView); break;
                case 1: drawableBuilder.solidColorHex("#4456a0").applyTo(itemHolder.iconView); break;
                case 2: drawableBuilder.solidColorHex("#ac79bf").applyTo(itemHolder.iconView); break;
                case 3: drawableBuilder.solidColorHex("#e39a50").applyTo(itemHolder.iconView); break;
                case 4: drawableBuilder.solidColorHex("#f25c41").applyTo(itemHolder.iconView); break;
                case 5: drawableBuilder.solidColorHex("#00aec4").applyTo(itemHolder.iconView); break;
                case 6: drawableBuilder.solidColorHex("#0a9f5a").applyTo(itemHolder.iconView); break;
                case 7: drawableBuilder.solidColorHex("#c31b6f").applyTo(itemHolder.iconView); break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            View itemView = inflater.inflate(R.layout.models_edu_pmp_homepage_list_item, parent, false);
            return new CategoryViewHolder(itemView);
        }
    }

    // Server

    protected void requestStatistics() {
        // 執行dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        // 傳送
        try {
            JSONObject connectInfo = new JSONObject();
            connectInfo.put("method", "statistic");

            ApiClient apiClient = new ApiClient(this);
            // The request is tagged only by its "statistic" method. The reply is handled under api
            // name "getItem", as onSuccess and onFailure show.
            apiClient.sendStatistic(session.getTargetUrlBase(), connectInfo, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestPersonInfo() {
        try {
            JSONObject connectInfo = new JSONObject();
            // A non-numeric teaId makes parseInt throw, as does a null userInfo. Either is caught
            // and printed before sending, so no getPerson reply arrives and the top bar stays as
            // first built.
            connectInfo.put("schdept", SchoolCache.get(this).lookup(userInfo.getSchdept()));
            connectInfo.put("teaid", Integer.parseInt(userInfo.getTeaId()));

            ApiClient apiClient = new ApiClient(this);
            apiClient.sendPersonInfo(session.getTargetUrlBase(), connectInfo, session.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
