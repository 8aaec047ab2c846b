/*
 * Lists the repair orders behind one statistic category. The activity reads a date range, list
 * type, key and title from its Intent, builds the navigation bar, and posts those filters to the
 * server through AuthApi. The reply comes back through the ApiCallback methods, and onSuccess
 * routes the getstatistic result into showList. showList rebuilds the shared items list and
 * attaches a new inner adapter, which reads items directly both to count rows and to bind them.
 * Tapping a row opens the detail screen for a result, and an OK result there reloads this list and
 * marks this screen's own result as OK.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callback.ApiCallback;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import model.UserInfo;
import app.net.AuthApi;
import app.session.SessionManager;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 修繕單單一統計資料列表。
 * <p>
 * 所屬模組：APP_PRTYFIX。
 * </p>
 * <p>
 * 這個 Activity 顯示某一個統計分類底下符合條件的修繕單列表，條件以 Intent 傳入：
 * </p>
 *
 * <ul>
 *   <li>sdate：日期起點</li>
 *   <li>edate：日期迄點</li>
 *   <li>type：列表類型</li>
 *   <li>key：該統計分類下的識別值</li>
 *   <li>title：畫面標題</li>
 * </ul>
 *
 * <p>
 * 頁面上方使用 {@link NavigationBarFragment} 顯示標題與返回按鈕；
 * 主體區域使用 {@link RecyclerView} 顯示每一筆修繕單，資料來自伺服器
 * getstatistic API（透過 {@link AuthApi} 呼叫）。
 * </p>
 *
 * <p>
 * 使用者點選清單中的某一筆時，會開啟 {@link FixaplyDetailActivity} 顯示單筆修繕單詳細資料。
 * </p>
 */
public class FixaplyStatisticListActivity extends AppCompatActivity implements ApiCallback {
    /** 對應版面中的 RecyclerView，用來顯示單一統計分類下的修繕單列表。 */
    private RecyclerView recyclerView;
    /** 目前登入者的使用者資料（在此頁未使用）。 */
    private UserInfo userInfo;
    /** 從 Intent 傳入的日期起點。 */
    private String sdate = "";
    /** 從 Intent 傳入的日期迄點。 */
    private String edate = "";
    /** 統計分類類型（API 參數 list_type）。 */
    private String type = "";
    /** 統計分類 key（API 參數 list_key）。 */
    private String key = "";
    /** 顯示在 NavigationBarFragment 上的標題文字。 */
    private String title = "";
    /** 應用程式的單例物件，提供 AuthCode、TargetUrlBase 等資訊。 */
    private SchoolApp schoolApp;
    /**
     * getstatistic 所取得的修繕單 JSON 物件清單。
     * 每當 showList 收到非空陣列時會重新建立。
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews later looks up R.id.recyclerView and setupNavBar uses R.id.modeltopLayout, so
        // this layout must contain both ids.
        setContentView(R.layout.activity_setting_auth);

        SchoolApp.getInstance().addActivity(this);
        initData(); // onCreate 一開始：先讀 Intent + 初始化 UI/資料
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // The request code is not checked, so any child screen returning RESULT_OK triggers a
        // fresh query; setResult then lets this screen's own caller see that something changed.
        if (resultCode == RESULT_OK) {
            loadStatistics();
            setResult(RESULT_OK);
        }
    }

    /**
     * 初始化資料與基本 UI。
     *
     * <ol>
     *   <li>取得 {@link SchoolApp} 與目前登入使用者（{@link UserInfo}）。</li>
     *   <li>呼叫 {@link #readIntentExtras()} 讀取傳入的篩選條件與標題。</li>
     *   <li>設定頂端導覽列 {@link #setupNavBar()}。</li>
     *   <li>呼叫 {@link #findViews()} 取得 RecyclerView 參考。</li>
     *   <li>呼叫 {@link #setupViews()} 做後續調整。</li>
     *   <li>呼叫 {@link #loadStatistics()} 向伺服器取得此分類下的修繕單列表。</li>
     * </ol>
     */
    private void initData() {
        // schoolApp must be assigned before loadStatistics, which reads the target URL base and
        // the auth code from it.
        schoolApp = SchoolApp.getInstance();
        userInfo = SessionManager.get(this).getUserInfo();

        // Extras must be read before setupNavBar, which shows title, and before loadStatistics,
        // which sends the four filter values.
        readIntentExtras();

        setupNavBar();
        // findViews runs before loadStatistics so that recyclerView is already set when a reply
        // reaches showList.
        findViews();
        setupViews();
        loadStatistics();
    }

    /**
     * 讀取透過 Intent 傳入的篩選條件與標題。
     * <p>
     * 包含：
     * <ul>
     *   <li>sdate / edate：日期區間，提供給 API 做條件查詢</li>
     *   <li>type / key：統計分類類型與分類值</li>
     *   <li>title：顯示在 NavigationBar 上的標題文字</li>
     * </ul>
     * </p>
     */
    private void readIntentExtras() {
        // getStringExtra returns null for an absent extra, which replaces the empty-string
        // default; on Android, putting a null value into a JSONObject removes that key, so a
        // missing extra leaves that field out of the request body.
        sdate = getIntent().getStringExtra("sdate");
        edate = getIntent().getStringExtra("edate");
        type = getIntent().getStringExtra("type");
        key = getIntent().getStringExtra("key");
        title = getIntent().getStringExtra("title");
    }


    /**
     * 返回按鈕點擊事件：直接關閉目前 Activity。
     */
    private void onBackClicked(View view) {
        // The clicked view is ignored; this ends the same way as the hardware back key in
        // onKeyDown.
        close();
    }



    /**
     * 關閉 Activity（finish）。
     */
    public void close() {
        finish();
    }

    /**
     * 透過 findViewById 取得 RecyclerView（清單容器）。
     */
    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * 額外的畫面設定；目前為空實作。
     */
    private void setupViews() {

    }

    /**
     * 將從伺服器取得的 JSON 陣列轉換為在 RecyclerView 中顯示的清單。
     * <p>
     * 若陣列長度為 0，會以 Toast 顯示「找不到資料」。否則：
     * <ol>
     *   <li>將 JSON 內的每一個物件加入 {@link #items}。</li>
     *   <li>建立 {@link FixaplyStatisticAdapter} 並設定給 RecyclerView。</li>
     * </ol>
     * </p>
     *
     * @param content 從 getstatistic API 帶回的修繕單資料（可能為空陣列）。
     * @throws JSONException 當解析 JSON 發生錯誤時拋出。
     */
    private void showList(JSONArray content) throws JSONException {
        // An empty reply leaves items and any adapter already set untouched, so after a reload
        // that returns nothing the previous rows stay on screen and only the toast appears.
        if (content.length() < 1) {
            Toast.makeText(this, "找不到資料", Toast.LENGTH_LONG).show();
            return;
        }

        // A new list is assigned rather than cleared in place; the adapter reads the outer items
        // field on every call, so it sees this list. For example, a content array of three objects
        // gives items.size() == 3 and three rows.
        items = new ArrayList<>();
        for (int i = 0; i < content.length(); i++) {
            items.add(content.getJSONObject(i));
        }

        // The adapter receives only a context; its data is the enclosing activity's items field.
        FixaplyStatisticAdapter adapter = new FixaplyStatisticAdapter(
                this
        );

        // The layout manager is set again on every non-empty load, together with the new adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 依照目前 Intent 提供的日期區間與類型（type、key），呼叫遠端 API `getstatistic`
     * 以取得單一統計分類底下的修繕單清單。
     * <p>
     * 呼叫端點：
     * <ul>
     *   <li>{@code <target_url_base>web-prtyfix/service/oauth_data/statistic/select}</li>
     *   <li>request body：{sdate, edate, list_type, list_key}</li>
     * </ul>
     * </p>
     * <p>
     * 回傳的 JSON 陣列由
     * {@link #onSuccess(String, String, JSONObject, JSONArray)} 內再呼叫
     * {@link #showList(JSONArray)} 顯示清單。
     * </p>
     */
    private void loadStatistics() {
        AuthApi fixX = new AuthApi(this);

        // The body keys are sdate, edate, list_type and list_key; a JSONException is only printed,
        // and the request is still posted with whatever keys were added.
        JSONObject para = new JSONObject();
        try {
            para.put("sdate", sdate);
            para.put("edate", edate);
            para.put("list_type", type);
            para.put("list_key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first argument is the name the reply is routed by; it must match the getstatistic
        // case in onSuccess. The activity was passed to AuthApi's constructor, and the reply
        // arrives through onSuccess or onFail.
        fixX.postRequestWithParam(
                "getstatistic",
                schoolApp.getTargetUrlBase(),
                "web-prtyfix/service/oauth_data/statistic/select",
                para,
                schoolApp.getAuthCode()
        );
    }

    /**
     * AuthApi 呼叫失敗時的回呼。
     * <p>
     * 目前會嘗試讀取 JSON 內的 {@code message} 欄位，並去除冒號前綴後印成 stdout。
     * </p>
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log("FixaplyNewActivity", "ApiName = " + apiName + " returnCode = " +
                returnCode + " para = " + para);

        try {
            String message = "";
            // Falls back to the app's unknown-error string resource when the failure payload has
            // no message field.
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon. indexOf returns -1 when there is no
            // colon, so substring(0) keeps the whole text. For example, "E1:timeout" becomes
            // "timeout". The result is only printed to stdout.
            message = message.substring(message.indexOf(":") + 1);
            System.out.println("message = " + message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * AuthApi 呼叫成功後分派給對應的 UI 更新函式。
     * <p>
     * 目前支援：
     * <ul>
     *   <li>getstatistic：呼叫 {@link #showList(JSONArray)} 顯示清單。</li>
     * </ul>
     * </p>
     *
     * @param apiName     API 名稱（例如 getstatistic）。
     * @param returnCode  伺服器回傳代碼。
     * @param extra       附加參數。
     * @param content     伺服器回傳的修繕單 JSON 陣列。
     */
    @Override
    public void onSuccess(String apiName,
                          String returnCode,
                          JSONObject extra,
                          JSONArray content
    ) throws JSONException {
        Logger.log("FixaplyNewActivity", "ApiName = " + apiName + " returnCode = " +
                returnCode + " para = " + content + " extra = " + extra);

        // Only getstatistic is handled; any other API name is logged above and otherwise ignored.
        switch (apiName) {
            case "getstatistic":
                showList(content);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event finishes the screen; repeat events from a held key go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 建立並設定頂端 {@link NavigationBarFragment}。
     * <p>
     * 包含：
     * <ul>
     *   <li>標題：顯示傳入的 {@link #title}。</li>
     *   <li>左側返回按鈕：點擊後關閉此頁。</li>
     *   <li>綁定至布局 id R.id.modeltopLayout。</li>
     * </ul>
     * </p>
     */
    public void setupNavBar() {
        // The bar is built from the title that readIntentExtras stored, so it shows null text if
        // no title extra was passed.
        NavigationBarFragment navigationBarFragment = NavigationBarFragment.newInstance(this);

        View.OnClickListener l = view -> {
            onBackClicked(view);
        };

        // The left chevron icon is wired to l, so a tap calls onBackClicked and then close.
        View v = navigationBarFragment.createImageView(R.drawable.icon_chevron_left, null, null, -1, l);
        navigationBarFragment.addLeftView(v);

        navigationBarFragment.setTitle(title);

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // On first setup the bar is simply added. If a fragment already fills modeltopLayout, it
        // is replaced and the transaction is recorded on the back stack under FragmentFactory's
        // simple class name.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBarFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBarFragment);
            fragmentTransaction.addToBackStack(FragmentFactory.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * 在 RecyclerView 中顯示修繕單清單的 Adapter。
     * <p>
     * 每一列使用版面 R.layout.homepage_mine_list_item，顯示：
     * <ul>
     *   <li>案號 / 地點 / 儀器名稱與數量 / 時間。</li>
     *   <li>依照狀態碼轉換為中文狀態，部分狀態另以不同顏色的標籤顯示。</li>
     *   <li>若為逾期或申訴中，會以不同背景顯示提示文字。</li>
     * </ul>
     * </p>
     */
    public class FixaplyStatisticAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /** 狀態顏色條的顏色清單：逾期處理中(0) / 預設(1) / 已完修(2) / 申訴(3)。 */
        private String[] colors = {
                "#dd5353", "#0088b1", "#0ac4a0", "#b2007b"
        };
        /**
         * Created once in the constructor from the activity context and reused by
         * onCreateViewHolder for every row.
         */
        private LayoutInflater inflater;
        /**
         * StatisticViewHolder：將 item 版面上每一個 TextView / LinearLayout 快取起來。
         */
        class StatisticViewHolder extends RecyclerView.ViewHolder {
            TextView schnameText;
            TextView equiText;
            TextView timeText;
            LinearLayout colorBar;
            TextView overdueText;
            TextView appealText;
            LinearLayout layout;
            TextView addrText;
            TextView statusText;
            TextView memoText;
            TextView casenoText;
            TextView statusTag;

            /**
             * 建構 ViewHolder 時，將佈局中的各個控件依 id 綁定起來。
             * 並幫 layout（整列）加上點擊事件。
             */
            StatisticViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                colorBar = itemView.findViewById(R.id.colorBar);
                timeText = itemView.findViewById(R.id.timeText);
                overdueText = itemView.findViewById(R.id.overdueText);
                schnameText = itemView.findViewById(R.id.schnameText);
                equiText = itemView.findViewById(R.id.equiText);
                addrText = itemView.findViewById(R.id.addrText);
                statusText = itemView.findViewById(R.id.statusText);
                memoText = itemView.findViewById(R.id.memoText);
                appealText = itemView.findViewById(R.id.appealText);
                casenoText = itemView.findViewById(R.id.casenoText);
                statusTag = itemView.findViewById(R.id.statusTag);

                // The listener is attached once per holder, so it must look up the row's data at
                // click time rather than capture it at bind time.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position is read when the click happens, so a recycled
                        // holder maps to the object it currently shows in items.
                        int position = getAdapterPosition();
                        JSONObject json = items.get(position);
                        Intent intent = new Intent(FixaplyStatisticListActivity.this, FixaplyDetailActivity.class);
                        try {
                            // The id is sent as an int extra; if the object has no integer id, the
                            // exception is printed and the detail screen starts without that
                            // extra.
                            intent.putExtra("id", json.getInt("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Request code 1 pairs with onActivityResult, which reloads the list when
                        // the detail screen returns RESULT_OK.
                        startActivityForResult(intent, 1);
                    }
                });
            }

        }

        /**
         * 建立 Adapter 時，由 context 取得 LayoutInflater。
         */
        public FixaplyStatisticAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * RecyclerView 詢問 item 數量時，回傳當前 items 的筆數。
         */
        @Override
        public int getItemCount() {
            // Counts the outer items field, so the count follows whichever list showList last
            // assigned.
            return items.size();
        }

        /**
         * 設定每個 item 的畫面內容：根據 json 資料填滿欄位，並套用狀態、顏色、逾期/申訴提示。
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            getItemViewType(position);
            JSONObject json = items.get(position);
            StatisticViewHolder h = (StatisticViewHolder) holder;

            // The value returned by pxToDp for margin_half is used as both the corner radius and
            // the last two padding values of the three badge backgrounds below.
            float px = DisplayUtils.pxToDp(
                    getResources().getDimension(R.dimen.margin_half),
                    FixaplyStatisticListActivity.this
            );
            try {
                String schnameText = "";
                String timeText = "";
                String statusText = "";
                String addrText = "";
                String equiText = "";
                String caseNo = "";
                String memoText = "";
                String appealText = "";
                int overtot = 0;
                String statusTag = "";
                int count = 0;
                String eqipSpec = "";
                String eqipName = "";

                // Optional fields are read with has/get, so missing keys keep their empty or zero
                // defaults. A present but non-numeric overtot or counts throws and ends the
                // binding at that point.
                if (json.has("schname")) {
                    schnameText = json.getString("schname");
                }
                if (json.has("staff_name")) {
                    json.getString("staff_name");
                }
                // The raw status string drives the status text, the sub-label badge and, for "10",
                // the overdue bar color further down.
                statusTag = json.has("status") ? json.getString("status") : "";


                // Every bind resets the badge backgrounds, sets the bar to the default colors[1]
                // and hides statusTag. Holders are reused, so without this reset a previous row's
                // badge or color would remain.
                DrawableBuilder.getInstance(FixaplyStatisticListActivity.this).solidColorHex("#0088b1").cornerRadiusPx(px).padding(0f,0f,px,px).applyTo(h.statusTag);
                DrawableBuilder.getInstance(FixaplyStatisticListActivity.this).solidColorHex("#dd5353").cornerRadiusPx(px).padding(0f,0f,px,px).applyTo(h.overdueText);
                DrawableBuilder.getInstance(FixaplyStatisticListActivity.this).solidColorHex("#b2007b").cornerRadiusPx(px).padding(0f,0f,px,px).applyTo(h.appealText);
                h.colorBar.setBackgroundColor(Color.parseColor(colors[1]));
                h.statusTag.setVisibility(View.GONE);

                // Codes map as follows: 00 is not accepted, 10, 20 and 30 are in progress, and 80
                // and 90 are completed. Codes 20, 30 and 90 also show statusTag with a sub-label,
                // and 80 switches the bar to colors[2]. Unknown codes leave statusText empty and
                // keep the defaults.
                switch (statusTag) {
                    case "00":
                        statusText = "未受理";
                        break;
                    case "10":
                        statusText = "處理中";
                        break;

                    case "20":
                        statusText = "處理中";
                        h.statusTag.setText("送回原廠");
                        // This replaces the background set earlier with a fixed radius and padding
                        // of 4 instead of px.
                        DrawableBuilder.getInstance(FixaplyStatisticListActivity.this).solidColorHex("#0088b1").cornerRadiusPx(4).padding(0f,0f,4,4).applyTo(h.statusTag);
                        h.statusTag.setVisibility(View.VISIBLE);
                        break;

                    case "30":
                        statusText = "處理中";
                        h.statusTag.setText("待料中");
                        DrawableBuilder.getInstance(FixaplyStatisticListActivity.this).solidColorHex("#0088b1").cornerRadiusPx(4).padding(0f,0f,4,4).applyTo(h.statusTag);
                        h.statusTag.setVisibility(View.VISIBLE);
                        break;

                    case "80":
                        statusText = "已完修";
                        h.colorBar.setBackgroundColor(Color.parseColor(colors[2]));
                        break;

                    case "90":
                        statusText = "已完修";
                        h.statusTag.setText("非本案維修範圍");
                        // Uses the completed green for the out-of-scope badge, unlike the blue
                        // badges shown for codes 20 and 30.
                        DrawableBuilder.getInstance(FixaplyStatisticListActivity.this).solidColorHex("#0ac4a0").cornerRadiusPx(4).padding(0f,0f,4,4).applyTo(h.statusTag);
                        h.statusTag.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }

                String time = json.optString("case_time_format");
                // Example: name "Lee" and case_time_format "10:30" give "Lee 10:30". optString
                // yields empty strings for missing keys, leaving just the single space.
                timeText = String.format("%s %s",
                        json.optString("name"),
                        time);

                if (json.has("place")) {
                    addrText = json.getString("place");
                }
                if (json.has("overtot")) {
                    overtot = json.getInt("overtot");
                }
                if (json.has("memo")) {
                    memoText = json.getString("memo");
                }

                appealText = json.optString("appeal");

                if (json.has("eqipname")) {
                    eqipName = json.getString("eqipname");
                }

                if (json.has("eqipspec")) {
                    eqipSpec = json.getString("eqipspec");
                }

                if (json.has("counts")) {
                    count = json.getInt("counts");
                }

                // Name and spec are joined without a separator. Example: eqipname "Fan", eqipspec
                // "X1" and counts 2 give "FanX1 數量：2".
                equiText = String.format("%s%s 數量：%d",
                        eqipName,
                        eqipSpec,
                        count);

                // A missing caseno gives an empty string from optString, so the row shows just the
                // prefix.
                caseNo = String.format("案號:%s", json.optString("caseno"));

                h.schnameText.setText(schnameText);
                h.statusText.setText(statusText);
                h.equiText.setText(equiText);

                h.timeText.setText(timeText);
                h.addrText.setText(addrText);
                h.casenoText.setText(caseNo);
                // The overdue badge shows whenever overtot is positive, but the bar turns to
                // colors[0] only for status "10". For example, status 80 with overtot 3 shows the
                // badge and keeps the colors[2] bar.
                if (overtot > 0) {
                    h.overdueText.setVisibility(View.VISIBLE);
                    if (statusTag.equals("10"))
                        h.colorBar.setBackgroundColor(Color.parseColor(colors[0]));
                } else {
                    h.overdueText.setVisibility(View.GONE);
                }

                h.memoText.setText(memoText);

                // The appeal check runs last, so an appeal value of "1" overrides any earlier bar
                // color with colors[3].
                if (appealText.equals("1")) {
                    h.appealText.setVisibility(View.VISIBLE);
                    h.colorBar.setBackgroundColor(Color.parseColor(colors[3]));
                } else {
                    h.appealText.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Adapter 需要建立一個 ViewHolder 時，使用 inflater 把 item_layout 展開回來。
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches rows itself; viewType is not
            // used since every row shares one layout.
            View itemView = inflater.inflate(R.layout.homepage_mine_list_item, parent, false);
            return new StatisticViewHolder(itemView);
        }
    }

}
