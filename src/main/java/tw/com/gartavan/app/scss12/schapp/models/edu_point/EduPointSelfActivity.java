/*
 * Builds the signed-in user's point summary screen: a top bar, a side drawer, the user's name,
 * role and avatar, current and today's points, a short record list switched by three tabs, up to
 * three active events and the products that can be exchanged. initData wires views and adapters
 * and sends three requests (bonus, products, events). The ApiCallback methods onSuccess and onFail
 * receive each reply and dispatch on the request name to handlers that replace the JSON lists the
 * adapters read directly. The shared loadCount counter keeps the progress dialog up until the
 * first three list replies have arrived. The mode field, set when a tab is picked, decides both
 * which bonus query is sent and which row layout RecordAdapter shows, and onResume repeats that
 * query when the user returns; selectedMonth carries a tapped month into the month dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.ParseException;
import java.util.ArrayList;

import app.session.SessionManager;

import app.core.TabListener;
import app.core.Logger;
import app.core.ModelTabFragment;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.UserInfo;

import app.adapter.DrawerEventAdapter;

import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

/**
 * 我的揪i點
 */

public class EduPointSelfActivity extends AppCompatActivity implements ApiCallback, TabListener {
    /**
     * Simple class name used as the log tag in onSuccess: everything after the last dot of the
     * full name, so a name like a.b.EduPointSelfActivity gives EduPointSelfActivity.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * App-wide object that supplies the screen width, the target URL base and the auth code for
     * every request; assigned in initData before any view setup or request needs it.
     */
    private SchoolApp session;
    /**
     * Signed-in user read from SessionManager in initData; its type code picks the role label and
     * avatar source in bindUserInfo, and its name also fills the trade record dialog.
     */
    private UserInfo user;


    // UI / Layout
    private DrawerLayout drawerLayout;
    /**
     * Drawer panel whose width initViews sets to two fifths of the screen width.
     */
    private NavigationView navigationView;
    /**
     * Close icon inside the drawer; onPause also clicks it programmatically so the drawer is shut
     * whenever the screen is left.
     */
    private ImageView navCloseButton;
    private RecyclerView navRecyclerView;

    /**
     * Tab strip built from buildTagList; a selection comes back through onTabSelect with the
     * position of the tag picked.
     */
    private ModelTabFragment tabFragment;
    private RecyclerView bonusRecyclerView;
    private RecyclerView eventRecyclerView;
    private RecyclerView productRecyclerView;
    private RoundedImageView avatarView;
    /**
     * Adapter for the list inside the month dialog; created once in initData and attached again
     * each time showMonthBonusDialog opens, reading monthList.
     */
    private BonusRecordAdapter bonusRecordAdapter;
    private AlleTextView classText;           // 班級/單位
    private AlleTextView nameText;            // 姓名
    private AlleTextView callText;            // 稱呼
    private AlleTextView nowPointText;        // 目前點數
    private AlleTextView todayPointText;      // 本日新增點數
    /**
     * One of the views that open the product list activity, together with exchangeSingleView,
     * changeButton2 and each card in ProductAdapter.
     */
    private CardView changeButton;
    private CardView diffLayout;
    private TextView diffPointText;
    private TextView diffProductText;
    private TextView eventCountText;
    private TextView recordMoreButton;
    private TextView eventMoreButton;
    /**
     * Card shown in place of the product list when exactly one product comes back;
     * handleProductResponse chooses between this and exchangeMultipleView.
     */
    private CardView exchangeSingleView;
    private CardView exchangeMultipleView;

    /**
     * Views inside exchangeSingleView, filled from the only product in handleProductResponse.
     */
    private ImageView productPhoto;
    private AlleTextView productNameText;
    private AlleTextView productPointsText;
    private CardView changeButton2;

    /**
     * Shown when the bonus preview is empty and hidden otherwise, after each bonus reply.
     */
    private AlleTextView noDataText;
    /**
     * Shown when the event list is empty and hidden otherwise, after each event reply.
     */
    private AlleTextView eventNoDataText;

    // Adapter / Data
    private ProductAdapter productAdapter;
    /**
     * Adapter for the five-row preview; it reads bonusList and mode at bind time, so both must be
     * set before it is notified.
     */
    private RecordAdapter bonusAdapter;
    private EventAdapter eventAdapter;
    /**
     * Drawer list; its selected position comes from the index extra in readIntentIndex on each
     * resume.
     */
    private DrawerEventAdapter menuAdapter;
    /**
     * Progress dialog shared by all loaders. initData creates it, but onTabSelect and
     * loadMonthBonus each store a fresh instance here, so later dismiss calls act on whichever
     * instance was stored last.
     */
    private ProgressDialog progressDialog;
    /**
     * Read again on every resume; a missing extra gives 0.
     */
    private int startIndex = 0;  // 由 index 帶入選項頁籤
    /**
     * Width in pixels for each product card, a quarter of the screen width: a 1080 px screen gives
     * 270. Applied on every bind in ProductAdapter.
     */
    int itemWidth = 0;

    /**
     * These lists are the adapters' data; handlers replace each with a new ArrayList and then
     * notify, which works because the adapters read the field on every call instead of keeping
     * their own reference.
     */
    private ArrayList<JSONObject> productList = new ArrayList<>();
    private ArrayList<JSONObject> bonusList = new ArrayList<>();
    private ArrayList<JSONObject> eventList = new ArrayList<>();
    /**
     * Rows for the month dialog, refilled by showMonthBonusDialog on each open.
     */
    private ArrayList<JSONObject> monthList = new ArrayList<>();

    /**
     * Set by onTabSelect; onResume sends the same string as the method parameter of loadBonus, and
     * RecordAdapter uses it to choose the row layout.
     */
    private String mode = "this_month";  // this_month : 當月 ； month_list : 積點歷程 ； exchange : 兌換紀錄

    /**
     * Count of list replies handled so far (bonus, event and product). It is never reset, so once
     * the first three have arrived it stays at 3 or more and every later bonus reply dismisses the
     * progress dialog at once. Example: bonus reply makes it 1, products 2, events 3, and the
     * third handler dismisses the dialog.
     */
    private int loadCount = 0;
    /**
     * Lets onResume skip a reload on the first resume, since initData has just sent the bonus
     * query.
     */
    private boolean firstResume = true;  // 第一次進入此頁面

    /**
     * Lifecycle
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the app-wide SchoolApp instance.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_edu_point_self);

        // Must follow setContentView, because initData looks up views in this layout.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first, so the drawer highlight always matches the
        // launching intent's index extra.
        readIntentIndex();

        // 第一次進入此頁面
        if (firstResume) {
            firstResume = false;
        }
        // 返回此頁面時重新載入目前頁籤資料
        else{
            // Later resumes re-query the tab in use, so point totals changed while away are
            // refreshed.
            this.loadBonus(mode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Going through the button's listener means the drawer is closed only if it is open.
        navCloseButton.performClick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled and consumed; repeat events from a held key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Initialization
     **/
    private void initData() {
        session = SchoolApp.getInstance();
        user = SessionManager.getInstance(this).getUser();

        // Adapters must exist before initViews, which attaches them to their RecyclerViews.
        bonusAdapter = new RecordAdapter(this);
        productAdapter = new ProductAdapter(this);
        eventAdapter = new EventAdapter(this);
        menuAdapter = new DrawerEventAdapter(this);
        bonusRecordAdapter = new BonusRecordAdapter(this);

        // This first dialog is shown by loadProducts; the product reply dismisses it directly if
        // it is showing, and the bonus and event handlers dismiss it once loadCount reaches 3.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("資料處理中");

        // 商品卡片寬度
        itemWidth = SchoolApp.getInstance().getScreenWidth() / 4;

        // Order matters: setupTabs creates tabFragment, and initViews must run before
        // bindClickListeners and bindUserInfo, which use the views it finds.
        setupTopBar();
        setupTabs();
        initViews();
        bindClickListeners();
        bindUserInfo();

        // 載入資料
        this.loadBonus("this_month");
        // Each reply is handled by its request name in onSuccess, so the three requests can be
        // answered in any order.
        this.loadProducts();
        this.loadEvents();
    }

    /** NavigationBar **/
    private void setupTopBar() {
        // Top bar with a back icon on the left and menu and help icons on the right, all tinted
        // white.
        NavigationBarFragment navBar = NavigationBarFragment.newInstance(this);

        // Size passed with each right-side icon, read from a dimension resource.
        float iconSize = getResources().getDimension(R.dimen.margin_plus_half);

        View.OnClickListener backListener = this::onBackClick;
        View.OnClickListener menuListener = this::onMenuClick;
        View.OnClickListener helpListener = this::onHelpClick;

        ImageView backIcon = navBar.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, backListener);
        ImageView menuIcon = navBar.createImageView(R.drawable.icon_3bar, null, null, Color.WHITE, menuListener);
        ImageView helpIcon = navBar.createImageView(R.drawable.icon_question_w, null, null, Color.WHITE, helpListener);

        navBar.addLeftView(backIcon);
        navBar.addRightView(menuIcon, iconSize);
        navBar.addRightView(helpIcon, iconSize);

        navBar.setTitle("我的揪i點");

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the bar when the container is empty; if a fragment is already there, as after the
        // activity is recreated, it is replaced so two bars never stack.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
            transaction.commit();
        }
    }

    // 返回上頁按鈕（關閉activity顯示上一頁）
    private void onBackClick(View v) {
        exit();
    }

    // 開啟 Menu 側選單
    private void onMenuClick(View v) {
        openDrawer();
    }

    // 點下 Help 圖示時執行對話框開啟
    private void onHelpClick(View v) {
        // The help icon opens the animated reward dialog through showHelpDialog.
        showHelpDialog();
    }

    /** Tabs **/
    private void setupTabs() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The existing-fragment check looks at switchTabLayout, where the tab fragment is placed.
        Fragment mittf = fm.findFragmentById(R.id.switchTabLayout);

        // Three tags; their positions 0, 1 and 2 are the indexes onTabSelect switches on.
        JSONArray para = buildTagList();

        tabFragment = ModelTabFragment.newInstance(para, 0, 5);

        // Tab (若尚未建立則放入)
        if (mittf == null) {
            transaction.add(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        } else {
            // 覆蓋現有的 Fragment
            transaction.replace(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        }
    }

    /**
     * UI init
     **/
    private void initViews() {
        // Drawer / Nav
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // NavigationView 寬度設定
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // The params object is changed in place: a 1080 px screen gives a 432 px drawer.
        ViewGroup.LayoutParams navParams = navigationView.getLayoutParams();
        navParams.width = (session.getScreenWidth() * 2) / 5;

        navCloseButton = (ImageView) findViewById(R.id.nav_closeBtn);
        navRecyclerView = (RecyclerView) findViewById(R.id.nav_RecyclerView);
        // 設定側邊選單
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(this.menuAdapter);

        // Product RecyclerView

        productRecyclerView = (RecyclerView) findViewById(R.id.productRecyclerView);
        // Products scroll sideways; each card's width is set to itemWidth when it is bound.
        productRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        productRecyclerView.setAdapter(this.productAdapter);

        // Bonus RecyclerView
        bonusRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        bonusRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        bonusRecyclerView.setAdapter(this.bonusAdapter);

        // Event RecyclerView
        eventRecyclerView = (RecyclerView) findViewById(R.id.eventRecyclerView);
        eventRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventRecyclerView.setAdapter(this.eventAdapter);

        // User info view
        avatarView = (RoundedImageView) findViewById(R.id.picView);
        classText = (AlleTextView) findViewById(R.id.clsText);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        callText = (AlleTextView) findViewById(R.id.callText);
        nowPointText = (AlleTextView) findViewById(R.id.nowPointText);
        todayPointText = (AlleTextView) findViewById(R.id.todayPointText);
        changeButton = (CardView) findViewById(R.id.changeBtn);

        diffLayout = (CardView) findViewById(R.id.diffLayout);
        diffPointText = (TextView) findViewById(R.id.diffPointText);
        diffProductText = (TextView) findViewById(R.id.diffProductText);
        eventCountText = (TextView) findViewById(R.id.eventCountText);

        // recordMoreButton opens the full record history and eventMoreButton the full event list.
        recordMoreButton = (TextView) findViewById(R.id.recordMoreBtn) ;
        eventMoreButton = (TextView) findViewById(R.id.eventMoreBtn) ;

        // The two product areas; handleProductResponse shows at most one of them.
        exchangeSingleView = (CardView) findViewById(R.id.exchangeSingleView);
        exchangeMultipleView = (CardView) findViewById(R.id.exchangeMultipleView);

        productPhoto = (ImageView) findViewById(R.id.productPhoto);
        productNameText = (AlleTextView) findViewById(R.id.productName);
        productPointsText = (AlleTextView) findViewById(R.id.productPoints);
        changeButton2 = (CardView) findViewById(R.id.changeBtn2);

        noDataText = (AlleTextView) findViewById(R.id.nodata);
        eventNoDataText = (AlleTextView) findViewById(R.id.eventNodata);
    }

    /** Click listeners **/
    private void bindClickListeners() {
        // Nav close
        navCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gravity.END is the same side openDrawer uses, so the button closes the drawer
                // that the menu icon opened.
                if (drawerLayout.isDrawerOpen(Gravity.END))
                    drawerLayout.closeDrawer(Gravity.END);
            }
        });
        // 查看可兌換的商品清單
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener, the two below it and each product card all start
                // EduPointProductActivity.
                startActivity(new Intent(EduPointSelfActivity.this, EduPointProductActivity.class));
            }
        });

        // 查看可兌換的商品清單
        exchangeSingleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointProductActivity.class));
            }
        });

        // 查看可兌換的商品清單
        changeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointProductActivity.class));
            }
        });

        // 查看積點歷程
        recordMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointRecordMoreActivity.class));
            }
        });

        // 查看積點活動
        eventMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(EduPointSelfActivity.this, EduPointEventMoreActivity.class));
            }
        });
    }

    /** Bind / Load user info **/
    private void bindUserInfo() {
        // The name is set for every user type; the other fields depend on the type code below.
        nameText.setText(user.getName());
        // Codes sch and sol both get the teacher label and the personal photo; par uses the
        // child's student id for the photo, std the user's own id; crd hides the class line; any
        // other code leaves class, label and avatar as the layout has them.
        if (user.getUserType().equals("sch") || user.getUserType().equals("sol")) {
            // Teacher
            new AvatarLoader().fetchPersonalPhoto(photoUrl -> loadTeacherPhoto(photoUrl));
            String className = String.format("%s", user.getClassName());
            classText.setText(className);
            callText.setText("老師");
        } else if (user.getUserType().equals("par")) {
            // Parent
            new AvatarLoader().fetchStdPhoto(
                    user.getSchoolCode(), Integer.parseInt(user.getChildStudentId()),
                    (photoUrl)->loadParentPhoto(photoUrl)
            );
            String className = user.getClassName();
            classText.setText(className);
            callText.setText("家長");
        } else if (user.getUserType().equals("std")) {
            // Student
            new AvatarLoader().fetchStdPhoto(
                    user.getSchoolCode(), Integer.parseInt(user.getStudentId()),
                    (photoUrl)->loadStudentPhoto(photoUrl)
            );
            String className = user.getClassName();
            classText.setText(className);
            callText.setText("同學");
        } else if (user.getUserType().equals("crd")) {
            // GONE removes the class line from the layout, so the space it took closes up.
            classText.setVisibility(View.GONE);
            callText.setText("你好");
        }
    }

    private JSONArray buildTagList() {
        // Each tag is an object with one key, tagName, in the order the tabs appear.
        JSONArray para = new JSONArray();
        String[] tagNames = {"當月紀錄", "積點歷程", "兌換紀錄"
        };

        // The catch satisfies the checked exception of put; a non-null string key with a string
        // value does not trigger it.
        for (int i = 0; i < 3; i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("tagName", tagNames[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            para.put(object);
        }

        return para;
    }

    /**
     * A null or blank URL (jsoup's isBlank treats both as blank) shows the bundled default avatar;
     * otherwise Glide loads the URL with the same image as placeholder.
     */
    private void loadTeacherPhoto(String imageUrl) {
        final ImageView img = this.avatarView;
        if (StringUtil.isBlank(imageUrl))
            img.setImageResource(R.drawable.icon_edu_point_default_man);
        else
            Glide.with(img)
                    .load(imageUrl)
                    .placeholder(R.drawable.icon_edu_point_default_man)
                    .into(img);
    }

    /**
     * Same logic as loadTeacherPhoto, applied to the child's photo for a parent.
     */
    private void loadParentPhoto(String imageUrl) {
        final ImageView img = this.avatarView;
        if (StringUtil.isBlank(imageUrl))
            img.setImageResource(R.drawable.icon_edu_point_default_man);
        else
            Glide.with(img)
                    .load(imageUrl)
                    .placeholder(R.drawable.icon_edu_point_default_man)
                    .into(img);
    }

    /**
     * Same logic as loadTeacherPhoto, applied to the student's own photo.
     */
    private void loadStudentPhoto(String imageUrl) {
        final ImageView img = this.avatarView;
        if (StringUtil.isBlank(imageUrl))
            img.setImageResource(R.drawable.icon_edu_point_default_man);
        else
            Glide.with(img)
                    .load(imageUrl)
                    .placeholder(R.drawable.icon_edu_point_default_man)
                    .into(img);
    }

    /**
     * Helpers: intent / drawer / dialogs
     **/
    private void readIntentIndex() {
        // A missing extra gives 0, the first drawer item.
        startIndex = getIntent().getIntExtra("index", 0);
        menuAdapter.setSelectedIndex(startIndex);
    }

    /**
     * The back key and the back icon both end here; finish closes this screen and returns to the
     * one below.
     */
    public void exit() {
        finish();
    }

    /**
     * Network loaders
     **/
    /** 取得積點紀錄 */
    protected void loadBonus(String method) {
        // Sends method (this_month, month_list or exchange) to the bonus select endpoint; the
        // reply is named select_bonus, so every mode shares handleBonusResponse. The catch covers
        // put.
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("method", method);
            AuthApi authApi = new AuthApi(this);
            String urlInfo = "web-edu-point/service/oauth_data/bonus/select";
            authApi.postRequestWithCount(
                    "select_bonus",
                    session.getTargetUrlBase(),
                    urlInfo,
                    jsonParam,
                    session.getAuthCode(),
                    1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a new progress dialog, then asks for one month's records; year_month is copied from
     * the tapped month row (optString gives an empty string if it is absent), and the reply, named
     * assign_month, closes the dialog and opens showMonthBonusDialog.
     */
    protected void loadMonthBonus(JSONObject jsonObject) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("method", "assign_month");
            jsonParam.put("year_month", jsonObject.optString("year_month"));

            AuthApi authApi = new AuthApi(this);
            String urlInfo = "web-edu-point/service/oauth_data/bonus/select";
            authApi.postRequestWithCount(
                    "assign_month",
                    session.getTargetUrlBase(),
                    urlInfo,
                    jsonParam,
                    session.getAuthCode(),
                    1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 取得積點活動清單 */
    protected void loadEvents() {
        // Asks for events with status "1"; the reply, named select_event, goes to
        // handleEventResponse.
        try {
            JSONObject jsonp = new JSONObject();
            jsonp.put("status", "1");

            AuthApi authApi = new AuthApi(this);
            String urlInfo = "web-edu-point/service/oauth_data/event/select";
            authApi.postRequestWithCount(
                    "select_event",
                    session.getTargetUrlBase(),
                    urlInfo,
                    jsonp,
                    session.getAuthCode(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 取得商品清單 */
    protected void loadProducts() {
        // 顯示進度對話框（若尚未顯示）
        if (!this.progressDialog.isShowing())
            this.progressDialog.show();

        // Empty parameters ask for the whole product list; the reply, named select_product, closes
        // the progress dialog if it is showing before handleProductResponse runs.
        JSONObject jsonp = new JSONObject();
        AuthApi authApi = new AuthApi(this);
        String urlInfo = "web-edu-point/service/oauth_data/product/select";
        authApi.postRequestWithCount(
                "select_product",
                session.getTargetUrlBase(),
                urlInfo,
                jsonp,
                session.getAuthCode(),
                1);
    }

    /**
     * Drawer / Dialog actions
     **/
    public void openDrawer() {
        // Opens the drawer on the END side, the same side the close button checks.
        drawerLayout.openDrawer(Gravity.END);
    }

    @Override
    public void onFail(String apiName, String errorMsg, JSONObject errorJoParam) {
        // Any exception while building the error alert, including from a null errorJoParam, is
        // caught and only printed.
        try {
            // 隱藏 ProgressDialog
            if (this.progressDialog.isShowing())
                this.progressDialog.dismiss();

            String errMsg;
            // Falls back to the app's unknown-error string when the error object has no message
            // key.
            if (errorJoParam.has("message")) {
                errMsg = errorJoParam.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon: "E:Not found" becomes "Not found". With
            // no colon indexOf gives -1, and substring(0) keeps the whole message.
            int felIndex = errMsg.indexOf(":");
            errMsg = errMsg.substring(felIndex + 1);

            // The confirm button has no listener, so it only closes the alert.
            new AlertDialog.Builder(this)
                    .setTitle((R.string.error))
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String apiName, String errorMsg, final JSONObject joExtra, final JSONArray joParam) throws JSONException {
        // toString(4) pretty-prints both payloads with a four-space indent for the log.
        Logger.log(this.className, String.format("%s: extra=%s, para=%s", apiName, joExtra.toString(4), joParam.toString(4)));

        // apiName is the first argument each loader passed to postRequestWithCount; names not
        // listed here are ignored.
        switch (apiName) {
            // 查詢積點紀錄
            case "select_bonus":
                handleBonusResponse(joParam, joExtra);
                break;

            // 查詢特定月份積點
            case "assign_month":
                // Dismisses whichever dialog was stored last, normally the one loadMonthBonus
                // showed.
                this.progressDialog.dismiss();
                showMonthBonusDialog(joParam);
                break;

            // 查詢積點活動列表
            case "select_event" :
                handleEventResponse(joParam);
                break;

            case "select_product":
                // The check avoids dismissing a dialog that is not showing, for instance when
                // another reply has already closed it.
                if (this.progressDialog.isShowing())
                    this.progressDialog.dismiss();

                handleProductResponse(joParam);

                break;

            default:
                break;
        }
    }

    private void handleBonusResponse(JSONArray joParam, JSONObject joExtra) throws JSONException {
        // Counts toward the initial-load rule described on loadCount.
        this.loadCount++;

        // 初次載入,等待 loadCount >= 3 拿到結果再關閉 progressDialog
        if (this.loadCount >= 3)
            this.progressDialog.dismiss();

        // 目前點數
        int nowPoint = joExtra.optInt("bonus_total");
        // 本日新增點數
        int todayPoint = joExtra.optInt("bonus_today");

        nowPointText.setText(String.valueOf(nowPoint));
        todayPointText.setText(String.valueOf(todayPoint));

        // 元件切換,更新資料
        bonusList = new ArrayList<>();

        // 取5筆資料
        int data_size = 5;
        // Caps the preview at five rows: 8 rows from the server give 5, 3 give 3, and an empty
        // array gives 0 so the loop is skipped.
        data_size = (data_size > joParam.length() ) ? joParam.length() : data_size;

        for(int i = 0; i < data_size; i++) {
            JSONObject object = joParam.getJSONObject(i);
            bonusList.add(object);
        }
        // The adapter reads bonusList and mode at bind time, so rows are redrawn in the layout of
        // the current mode.
        bonusAdapter.notifyDataSetChanged();

        // An empty list shows the no-data text instead of rows.
        noDataText.setVisibility((bonusList.size() > 0) ? View.GONE : View.VISIBLE);
    }

    private void handleEventResponse(JSONArray joParam) throws JSONException {
        this.loadCount++;

        if (this.loadCount >= 3)
            this.progressDialog.dismiss();

        // The title counts every event returned, while the list below shows at most three: 7
        // events give 積點活動(7) with three rows.
        eventCountText.setText(String.format("積點活動(%d)", joParam.length()) );

        eventList = new ArrayList<>();

        // 最多取3筆
        int count_size = 3;
        // Same capping rule as the bonus preview, with a limit of three.
        count_size = (count_size > joParam.length()) ? joParam.length() : count_size;
        for(int i = 0; i < count_size; i++) {
            JSONObject object = joParam.getJSONObject(i);
            eventList.add(object);
        }
        eventAdapter.notifyDataSetChanged();

        // An empty event list shows its own no-data text.
        eventNoDataText.setVisibility((eventList.size() > 0) ? View.GONE : View.VISIBLE);
    }

    private void handleProductResponse(JSONArray joParam) throws JSONException {
        this.loadCount++;

        // 初次載入,等待 loadCount >= 3 拿到結果再關閉 progressDialog
        if (this.loadCount >= 3)
            this.progressDialog.dismiss();

        // Every product returned is kept; the count then decides which area is shown.
        productList = new ArrayList<>();

        for(int i = 0; i < joParam.length(); i++) {
            JSONObject object = joParam.getJSONObject(i);
            productList.add(object);
        }

        // Zero products hide both areas, exactly one fills the single card, and two or more show
        // the horizontal list.
        if (productList.size() == 0) {
            // 無商品資料
            exchangeMultipleView.setVisibility(View.GONE);
            exchangeSingleView.setVisibility(View.GONE);
        } else if (productList.size() == 1) {
            // 僅1筆資料
            exchangeSingleView.setVisibility(View.VISIBLE);
            exchangeMultipleView.setVisibility(View.GONE);

            JSONObject object = productList.get(0);
            String name = object.optString("name");
            String photo = object.optString("photo");
            int points = object.optInt("points");
            // The image URL is the target URL base followed directly by the photo value, so the
            // photo value is expected as a path under that base.
            String img = session.getTargetUrlBase().concat(photo);

            productNameText.setText(name);
            productPointsText.setText(String.valueOf(points));

            // Glide with the activity ties the load to this screen's lifecycle; a grey camera icon
            // shows until the image arrives.
            Glide.with(this)
                    .load(img)
                    .placeholder(R.drawable.icon_camera_grey)
                    .into(productPhoto);
        } else {
            // 2筆以上
            exchangeSingleView.setVisibility(View.GONE);
            exchangeMultipleView.setVisibility(View.VISIBLE);
            // The adapter reads productList directly, so notifying after the list was replaced is
            // enough.
            productAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabSelect(int index) {
        // Each tab tap creates and shows a new dialog stored in progressDialog;
        // handleBonusResponse dismisses it only once loadCount has reached 3.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();

        // switch tabs
        switch (index) {
            // 當月紀錄
            case 0:
                // mode is assigned right after the request is sent and read when the reply's rows
                // are bound; onResume reuses it to reload the same tab. An index outside 0 to 2
                // shows the dialog but sends nothing.
                loadBonus("this_month");
                mode = "this_month";
                break;
            // 積點歷程
            case 1:
                loadBonus("month_list");
                mode = "month_list";
                break;
            // 兌換紀錄
            case 2:
                loadBonus("exchange");
                mode = "exchange";
                break;
        }
    }


    /**
     *  ProductAdapter
     **/
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Used to inflate the card layout and as the context for Glide loads.
         */
        private final Context context;

        /**
         * One card holds photo, name and point text; the name view is looked up by an id from the
         * com.youth.banner package's R class, not this app's.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder {
            CardView layout;
            ImageView photo;
            TextView nameText;
            TextView pointText;

            ProductViewHolder(View itemView) {
                super(itemView);
                layout = (CardView) itemView.findViewById(R.id.layout);
                photo = (ImageView) itemView.findViewById(R.id.pic);  // 商品圖片
                nameText = (TextView) itemView.findViewById(com.youth.banner.R.id.text);    // 商品名稱
                pointText = (TextView) itemView.findViewById(R.id.pointText);  // 點數
            }
        }

        ProductAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Size follows productList, which handleProductResponse replaces before notifying.
            return productList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // Inflating with the parent and attachToRoot false keeps the item's layout params
            // without attaching the view twice.
            View view = LayoutInflater.from(this.context).inflate(R.layout.models_edu_point_self_product_item, viewGroup, false);
            return new ProductViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            ProductViewHolder holder = (ProductViewHolder) vh;

            JSONObject jData = productList.get(position);
            String name = jData.optString("name");
            String photo = jData.optString("photo");
            int points = jData.optInt("points");

            // Same URL building as the single-product card: target URL base plus the photo value.
            String img = session.getTargetUrlBase().concat(photo);

            // Set on every bind so recycled cards also get a quarter of the screen width.
            holder.layout.getLayoutParams().width = itemWidth;

            holder.nameText.setText(name);

            Glide.with(context)
                    .load(img)
                    .placeholder(R.drawable.icon_camera_grey)
                    .into(holder.photo);

            holder.pointText.setText(String.valueOf(points));

            // Any card opens the same product list activity, not a page for that one product.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(EduPointSelfActivity.this, EduPointProductActivity.class));
                }
            });
        }
    }

    /**
     *  RecordAdapter
     **/
    class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Adapter for the five-row preview; a single row layout holds three sub-layouts, and mode
         * picks the one shown.
         */
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Holds the views of all three sub-layouts in the shared row layout; only those of the
         * current mode are filled.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout recordLayout;
            LinearLayout bonusLayout;
            LinearLayout productLayout;

            // 當月記錄
            TextView recordEventText;
            TextView recordDateText;
            TextView recordPointText;
            // 積點歷程
            TextView bonusDateText;
            TextView bonusTextView;
            TextView bonusPointText;
            // 兌換紀錄
            TextView productDateText;
            TextView productTextView;
            TextView productPointText;

            TextView productMoreButton;
            TextView bonusMoreButton;
            TextView colorText;

            RecordViewHolder(View itemView) {
                super(itemView);

                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                recordLayout = (LinearLayout) itemView.findViewById(R.id.recordLayout) ;
                bonusLayout = (LinearLayout) itemView.findViewById(R.id.bonusLayout) ;
                productLayout = (LinearLayout) itemView.findViewById(R.id.productLayout) ;

                recordEventText = (TextView) itemView.findViewById(R.id.recordEventText) ;
                recordDateText = (TextView) itemView.findViewById(R.id.recordDateText) ;
                recordPointText = (TextView) itemView.findViewById(R.id.recordPointText) ;

                bonusDateText = (TextView) itemView.findViewById(R.id.bonusDateText) ;
                bonusTextView = (TextView) itemView.findViewById(R.id.bonusTextView) ;
                bonusPointText = (TextView) itemView.findViewById(R.id.bonusPointText) ;

                productDateText = (TextView) itemView.findViewById(R.id.productDateText) ;
                productTextView = (TextView) itemView.findViewById(R.id.productTextView) ;
                productPointText = (TextView) itemView.findViewById(R.id.productPointText) ;
                productMoreButton = (TextView) itemView.findViewById(R.id.productMoreBtn) ;
                bonusMoreButton = (TextView) itemView.findViewById(R.id.bonusMoreBtn);
                colorText = (TextView) itemView.findViewById(R.id.colorText) ;
            }
        }

        @Override
        public int getItemCount() {
            // Size follows bonusList, which holds at most five rows.
            return bonusList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            JSONObject jData = bonusList.get(position);

            // All three sub-layouts are hidden first, because a recycled row may still show the
            // layout of the mode it was last bound in.
            viewHolder.recordLayout.setVisibility(View.GONE);
            viewHolder.bonusLayout.setVisibility(View.GONE);
            viewHolder.productLayout.setVisibility(View.GONE);

            // The green gradient is set on every bind, so a recycled exchange row that turned grey
            // is reset before the exchange case decides again.
            DrawableBuilder.getInstance(EduPointSelfActivity.this)
                    .gradientColorsHex(
                            new String[]{"#0d9a43", "#64cc88"},
                            GradientDrawable.Orientation.LEFT_RIGHT
                    )
                    .cornerRadiusPx(20)
                    .padding(4, 4, 8, 8)
                    .applyTo(viewHolder.productMoreButton);

            // A mode other than the three cases leaves every sub-layout hidden.
            switch (mode) {
                // 當月記錄
                case "this_month":
                    String eventName = jData.optString("event_name");
                    String bonusDate = DateUtil.formatDate(jData.optString("bonus_date"), true, "7");
                    String bonusMode = jData.optString("bonus_mode");
                    int points = jData.optInt("points");
                    String eventColor = jData.optString("event_color");

                    // An empty event color falls back to red ff0000; the value is hex without the
                    // leading #, which is added before Color.parseColor.
                    if (eventColor.equals(""))
                        eventColor = "ff0000";

                    viewHolder.recordLayout.setVisibility(View.VISIBLE);
                    viewHolder.recordEventText.setText(eventName);
                    viewHolder.recordDateText.setText(bonusDate);

                    // bonus_mode "0" marks a deduction, shown red with a minus, so 10 points show
                    // "-10"; any other value, including a missing one, shows green "+10".
                    if(bonusMode.equals("0")) {
                        viewHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                        String str = String.format("-%d", points);
                        viewHolder.recordPointText.setText(str);
                    } else {
                        viewHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                        String str = String.format("+%d", points);
                        viewHolder.recordPointText.setText(str);
                    }

                    // Color.parseColor throws IllegalArgumentException for a value it cannot read,
                    // and this method does not catch it.
                    viewHolder.colorText.setTextColor(Color.parseColor("#".concat(eventColor)));
                    break;
                // 積點歷程
                case "month_list":
                    // A month row shows the month and the total points added in it.
                    String strMonth = DateUtil.formatDate(jData.optString("year_month"), true, "21");
                    int totalAdd = jData.optInt("total_add");

                    viewHolder.bonusLayout.setVisibility(View.VISIBLE);
                    viewHolder.bonusDateText.setText(strMonth);

                    String strPoint = String.format("%d", totalAdd);
                    viewHolder.bonusPointText.setText(strPoint);

                    // A new listener replaces the old one on each bind, so a recycled row always
                    // loads the month it now shows.
                    viewHolder.bonusMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedMonth must be set before the request: showMonthBonusDialog
                            // reads it to title the dialog when the reply arrives.
                            selectedMonth = jData;
                            loadMonthBonus(selectedMonth);
                        }
                    });

                    break;
                // 兌換紀錄
                case "exchange":
                    // Exchange rows take the exchange date from bonus_date and the product name
                    // from event_name.
                    String productDate = DateUtil.formatDate(jData.optString("bonus_date"), true, "7");
                    String productName = jData.optString("event_name");
                    int productPoints = jData.optInt("points");

                    viewHolder.productLayout.setVisibility(View.VISIBLE);
                    viewHolder.productDateText.setText(productDate);
                    viewHolder.productTextView.setText(productName);
                    // Exchanges always spend points, so they show red with a minus whatever
                    // bonus_mode holds.
                    viewHolder.productPointText.setTextColor(Color.parseColor("#ff0000"));

                    String productStr = String.format("-%d", productPoints);
                    viewHolder.productPointText.setText(productStr);

                    // optJSONObject gives null when bonus_key is missing or is not a JSON object,
                    // and then the green background set above stays.
                    JSONObject bonusKey = jData.optJSONObject("bonus_key");

                    // Green when the exchange carries a non-blank product_key, grey when it does
                    // not.
                    if (bonusKey != null) {
                        // 依照 product_key 產生不同按鈕樣式
                        if (!StringUtil.isBlank(bonusKey.optString("product_key"))) {
                            DrawableBuilder.getInstance(EduPointSelfActivity.this)
                                    .gradientColorsHex(
                                            new String[]{"#0d9a43", "#64cc88"},
                                            GradientDrawable.Orientation.LEFT_RIGHT
                                    )
                                    .cornerRadiusPx(20)
                                    .padding(4, 4, 8, 8)
                                    .applyTo(viewHolder.productMoreButton);
                        } else {
                            DrawableBuilder.getInstance(EduPointSelfActivity.this)
                                    .gradientColorsHex(
                                            new String[]{"#898989", "#b2b2b2"},
                                            GradientDrawable.Orientation.LEFT_RIGHT
                                    )
                                    .cornerRadiusPx(20)
                                    .padding(4, 4, 8, 8)
                                    .applyTo(viewHolder.productMoreButton);
                        }
                    }

                    // Each tap shows this row's trade details; showTradeRecordDialog ignores rapid
                    // repeat taps.
                    viewHolder.productMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 顯示兌換商品明細
                            showTradeRecordDialog(jData);
                        }
                    });

                    break;
            }
        }
    }

    /**
     *  EventAdapter
     **/
    class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Adapter for the up to three events; rows read eventList at bind time.
         */
        private final LayoutInflater inflater;

        public EventAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return eventList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_event_item, parent, false);
            return new EventViewHolder(view);
        }

        /**
         * The four tag views mark which roles can earn the event's points; point_role decides
         * which are shown.
         */
        class EventViewHolder extends RecyclerView.ViewHolder {
            CardView layout;
            TextView titleText;
            TextView newTagText;
            TextView dateText;
            TextView pointText;
            TextView contentText;
            TextView stdTagText;
            TextView parTagText;
            TextView teaTagText;
            TextView crdTagText;
            CardView goButton;

            EventViewHolder(View itemView) {
                super(itemView);

                layout = (CardView) itemView.findViewById(R.id.layout);
                titleText = (TextView) itemView.findViewById(R.id.titleText) ;
                newTagText = (TextView) itemView.findViewById(R.id.newTagText) ;
                dateText = (TextView) itemView.findViewById(R.id.dateText) ;
                pointText = (TextView) itemView.findViewById(R.id.pointText) ;
                contentText = (TextView) itemView.findViewById(R.id.contentText) ;
                stdTagText = (TextView) itemView.findViewById(R.id.stdTagText) ;
                parTagText = (TextView) itemView.findViewById(R.id.parTagText) ;
                teaTagText = (TextView) itemView.findViewById(R.id.teaTagText) ;
                crdTagText = (TextView) itemView.findViewById(R.id.crdTagText) ;
                goButton = (CardView) itemView.findViewById(R.id.goBtn) ;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EventViewHolder viewHolder = (EventViewHolder) holder;
            JSONObject jData = eventList.get(position);

            String name = jData.optString("name");
            String sdate = jData.optString("sdate");
            String edate = jData.optString("edate");
            // An end date starting with 9999 shows as 無期限 instead of a formatted date; other end
            // dates are formatted like the start date.
            String strEdate = edate.startsWith("9999") ? "無期限"
                    : DateUtil.formatDate(edate, true, "72");
            // Range text is the start, a tilde and the end, for example a formatted start date
            // followed by ~無期限.
            String strDate = String.format("%s~%s", DateUtil.formatDate(sdate, true, "72"), strEdate);
            int points = jData.optInt("points");
            String memo = jData.optString("memo");
            String pointRole = jData.optString("point_role");

            // Each role tag gets a transparent fill, rounded corners and a width-1 stroke in its
            // own color: green for students, orange for parents, blue for teachers, grey for crd.
            DrawableBuilder.getInstance(EduPointSelfActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20)
                    .strokeHex(1, "#3fa362")
                    .padding(0, 0, 8, 8)
                    .applyTo(viewHolder.stdTagText);

            DrawableBuilder.getInstance(EduPointSelfActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20)
                    .strokeHex(1, "#dd7f00")
                    .padding(0, 0, 8, 8)
                    .applyTo(viewHolder.parTagText);

            DrawableBuilder.getInstance(EduPointSelfActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20)
                    .strokeHex(1, "#3283bd")
                    .padding(0, 0, 8, 8)
                    .applyTo(viewHolder.teaTagText);

            DrawableBuilder.getInstance(EduPointSelfActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20)
                    .strokeHex(1, "#707070")
                    .padding(0, 0, 8, 8)
                    .applyTo(viewHolder.crdTagText);
            viewHolder.titleText.setText(name);
            try {
                // The first eight characters of sdate are compared with today's date; the NEW tag
                // shows when the day count is 7 or less and hides when it is above 7.
                String editedStr = jData.optString("sdate").substring(0, 8);
                // Only a ParseException from the date helpers is caught; then the tag keeps
                // whatever visibility the recycled view last had.
                int diffDay = DateUtil.daysBetween(editedStr, DateUtil.getNowDate(8));
                if(diffDay > 7)
                    viewHolder.newTagText.setVisibility(View.GONE);
                else
                    viewHolder.newTagText.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An empty point_role shows all four tags; otherwise each tag shows only if its code
            // appears in the string, with sch mapped to the teacher tag. A value holding std and
            // par shows the student and parent tags and hides the other two.
            if(pointRole.equals("")) {
                viewHolder.parTagText.setVisibility(View.VISIBLE);
                viewHolder.stdTagText.setVisibility(View.VISIBLE);
                viewHolder.teaTagText.setVisibility(View.VISIBLE);
                viewHolder.crdTagText.setVisibility(View.VISIBLE);
            } else {
                // contains matches substrings, so a code only needs to appear somewhere in the
                // value, whatever separators it uses.
                if(pointRole.contains("par")) {
                    viewHolder.parTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.parTagText.setVisibility(View.GONE);
                }
                if(pointRole.contains("std")) {
                    viewHolder.stdTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.stdTagText.setVisibility(View.GONE);
                }
                if(pointRole.contains("sch")) {
                    viewHolder.teaTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.teaTagText.setVisibility(View.GONE);
                }
                if(pointRole.contains("crd")) {
                    viewHolder.crdTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.crdTagText.setVisibility(View.GONE);
                }
            }
            viewHolder.dateText.setText(strDate);
            String pointStr = String.valueOf(points);
            viewHolder.pointText.setText(pointStr);
            viewHolder.contentText.setText(memo);

            // The go button opens the event's detail, which reads the event handed over in SchoolApp.
            viewHolder.goButton.setOnClickListener(v -> {
                SchoolApp.getInstance().setUserInfo(jData);
                startActivity(new Intent(EduPointSelfActivity.this, EduPointEventDetailActivity.class));
            });
        }
    }


    // 目前選取的積點歷程月份
    private JSONObject selectedMonth;

    /**
     * 顯示指定月份的所有積點紀錄資訊
     */
    private void showMonthBonusDialog(JSONArray joParam) throws JSONException {
        // Lists every record of the chosen month in a dialog. The list reuses bonusRecordAdapter,
        // whose data is monthList, so monthList is replaced and the adapter notified before the
        // dialog is shown.
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogV = inflater.inflate(R.layout.dialog_edu_point_self_month_bonus, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogV);

        final ImageView closeBtn = (ImageView) dialogV.findViewById(R.id.closeBtn);
        final TextView monthText = (TextView) dialogV.findViewById(R.id.monthText);
        final RecyclerView recyclerView = (RecyclerView) dialogV.findViewById(R.id.recyclerView);

        // 設置 RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Attaching the same adapter again each time is how the dialog's new RecyclerView gets the
        // month's rows.
        recyclerView.setAdapter(bonusRecordAdapter);

        // The title comes from selectedMonth, which the month row's tap must already have set.
        String strMonth = DateUtil.formatDate(selectedMonth.optString("year_month"), true, "21");
        monthText.setText(strMonth);

        // A new list each time, so rows from the previously opened month never carry over.
        monthList = new ArrayList<>();

        for(int i = 0; i < joParam.length(); i++) {
            JSONObject obj = joParam.getJSONObject(i);
            monthList.add(obj);
        }
        bonusRecordAdapter.notifyDataSetChanged();

        AlertDialog dialog = builder.create();
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 24 dp converted to pixels, used as the left and right spacing.
        int side30dp = (int)DisplayUtils.dpToPx(24, this);
        // Setting the view again on the built dialog applies those side spacings; top and bottom
        // stay 0.
        dialog.setView(dialogV, side30dp, 0, side30dp, 0);
        /**
         * 監聽事件
         */
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * BonusRecordAdapter (for dialog)
     **/
    class BonusRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Adapter for the month dialog; every row uses the this_month layout, showing event, date,
         * signed points and event color.
         */
        private final LayoutInflater inflater;

        public BonusRecordAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        class BonusRecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            LinearLayout recordLayout;
            LinearLayout bonusLayout;
            LinearLayout productLayout;

            // 當月記錄
            TextView recordEventText;
            TextView recordDateText;
            TextView recordPointText;
            // 積點歷程
            TextView bonusDateText;
            TextView bonusTextView;
            TextView bonusPointText;
            // 兌換紀錄
            TextView productDateText;
            TextView productTextView;
            TextView productPointText;

            TextView productMoreButton;
            TextView bonusMoreButton;
            TextView colorText;

            BonusRecordViewHolder(View itemView) {
                super(itemView);

                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                recordLayout = (LinearLayout) itemView.findViewById(R.id.recordLayout) ;
                bonusLayout = (LinearLayout) itemView.findViewById(R.id.bonusLayout) ;
                productLayout = (LinearLayout) itemView.findViewById(R.id.productLayout) ;

                recordEventText = (TextView) itemView.findViewById(R.id.recordEventText) ;
                recordDateText = (TextView) itemView.findViewById(R.id.recordDateText) ;
                recordPointText = (TextView) itemView.findViewById(R.id.recordPointText) ;

                bonusDateText = (TextView) itemView.findViewById(R.id.bonusDateText) ;
                bonusTextView = (TextView) itemView.findViewById(R.id.bonusTextView) ;
                bonusPointText = (TextView) itemView.findViewById(R.id.bonusPointText) ;

                productDateText = (TextView) itemView.findViewById(R.id.productDateText) ;
                productTextView = (TextView) itemView.findViewById(R.id.productTextView) ;
                productPointText = (TextView) itemView.findViewById(R.id.productPointText) ;
                productMoreButton = (TextView) itemView.findViewById(R.id.productMoreBtn) ;
                bonusMoreButton = (TextView) itemView.findViewById(R.id.bonusMoreBtn);
                colorText = (TextView) itemView.findViewById(R.id.colorText) ;
            }
        }

        @Override
        public int getItemCount() {
            // Size follows monthList, refilled each time the month dialog opens.
            return monthList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_edu_point_self_record_item, parent, false);
            return new BonusRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BonusRecordViewHolder viewHolder = (BonusRecordViewHolder) holder;
            JSONObject jData = monthList.get(position);

            DrawableBuilder.getInstance(EduPointSelfActivity.this)
                    .gradientColorsHex(
                            new String[]{"#0d9a43", "#64cc88"},
                            GradientDrawable.Orientation.LEFT_RIGHT
                    )
                    .cornerRadiusPx(20)
                    .padding(4, 4, 8, 8)
                    .applyTo(viewHolder.productMoreButton);

            // recordLayout is always made visible below, so only the other two sub-layouts need
            // hiding.
            viewHolder.bonusLayout.setVisibility(View.GONE);
            viewHolder.productLayout.setVisibility(View.GONE);

            String eventName = jData.optString("event_name");
            String bonusDate = DateUtil.formatDate(jData.optString("bonus_date"), true, "7");
            String bonusMode = jData.optString("bonus_mode");
            int points = jData.optInt("points");
            String eventColor = jData.optString("event_color");

            // Same empty-color fallback and # prefix as RecordAdapter.
            if (eventColor.equals(""))
                eventColor = "ff0000";

            viewHolder.recordLayout.setVisibility(View.VISIBLE);
            viewHolder.recordEventText.setText(eventName);
            viewHolder.recordDateText.setText(bonusDate);

            // Same sign rule as the preview: "0" is a deduction in red, anything else an addition
            // in green.
            if(bonusMode.equals("0")) {
                viewHolder.recordPointText.setTextColor(Color.parseColor("#ff0000"));
                String str = String.format("-%d", points);
                viewHolder.recordPointText.setText(str);
            } else {
                viewHolder.recordPointText.setTextColor(Color.parseColor("#41a582"));
                String str = String.format("+%d", points);
                viewHolder.recordPointText.setText(str);
            }

            viewHolder.colorText.setTextColor(Color.parseColor("#".concat(eventColor)));
        }
    }

    /**
     * Builds the animation dialog opened by the help icon, with an orange gradient go button and
     * 24 dp spacing on all four sides.
     */
    private void showRewardDialog() {
        ////////////// 建立view與dialog //////////////
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogV = inflater.inflate(R.layout.dialog_edu_point_animation, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TextView goBtn = (TextView) dialogV.findViewById(R.id.goBtn);
        final LottieAnimationView animationView = (LottieAnimationView) dialogV.findViewById(R.id.animation_view);

        DrawableBuilder.getInstance(this)
                .gradientColorsHex(
                        new String[]{"#ff7600", "#ffae14"},
                        GradientDrawable.Orientation.LEFT_RIGHT
                )
                .cornerRadiusPx(20)
                .padding(4, 4, 8, 8)
                .applyTo(goBtn);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int side = (int) DisplayUtils.dpToPx(24,this);
        // The view is set on the built dialog so the spacing applies; the builder itself never
        // receives the view.
        dialog.setView(dialogV,side,side,side,side);

        /** 監聽事件 **/
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the dialog shows the progress dialog again while fewer than three list
                // replies have come back, so the initial load stays covered.
                if(loadCount < 3)
                    progressDialog.show();

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showTradeRecordDialog(JSONObject jsonObject) {
        // A rapid repeat tap, as judged by SchoolApp.isRapidClick, returns before anything is
        // built.
        if (SchoolApp.getInstance().isRapidClick())
            return;

        // Shows one exchange's details: who, when, which product, how many and the points spent,
        // then either the pickup place or a copyable serial.
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogV = inflater.inflate(R.layout.dialog_edu_point_self_trade_record, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogV);

        AlleTextView nameText;
        ImageView closeBtn;

        TextView dateText;
        TextView productText;
        TextView countText;
        TextView pointText;

        TextView placeTitleText;
        TextView placeText;
        TextView memberMobileTitleText;
        TextView memberMobileText;
        TextView SNTitleText;
        TextView SNText;
        RelativeLayout SNLayout;
        CardView copyBtn;
        TextView goBtn;

        nameText = (AlleTextView)dialogV.findViewById(R.id.nameText);
        closeBtn = (ImageView)dialogV.findViewById(R.id.closeBtn);

        dateText = (TextView)dialogV.findViewById(R.id.dateText);
        productText = (TextView)dialogV.findViewById(R.id.productText);
        countText = (TextView)dialogV.findViewById(R.id.countText);
        pointText = (TextView)dialogV.findViewById(R.id.pointText);

        placeTitleText = (TextView)dialogV.findViewById(R.id.placeTitleText);
        placeText = (TextView)dialogV.findViewById(R.id.placeText);
        memberMobileTitleText = (TextView)dialogV.findViewById(R.id.memberMobileTitleText);
        memberMobileText = (TextView)dialogV.findViewById(R.id.memberMobileText);
        SNTitleText = (TextView)dialogV.findViewById(R.id.SNTitleText);
        SNText = (TextView)dialogV.findViewById(R.id.SNText);
        SNLayout = (RelativeLayout)dialogV.findViewById(R.id.SNLayout);

        copyBtn = (CardView)dialogV.findViewById(R.id.copyBtn);
        goBtn = (TextView)dialogV.findViewById(R.id.goBtn);

        DrawableBuilder.getInstance(this)
                .gradientColorsHex(
                        new String[]{"#ff7600", "#ffae14"},
                        GradientDrawable.Orientation.LEFT_RIGHT
                )
                .cornerRadiusPx(20)
                .padding(4, 4, 8, 8)
                .applyTo(goBtn);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int side30dp = (int) DisplayUtils.dpToPx(24, this);
        // Same side spacing as the month dialog, applied after create.
        dialog.setView(dialogV, side30dp, 0, side30dp, 0);
        JSONObject obj = jsonObject;

        // points is the total spent and product_amount the quantity; both come from the exchange
        // row itself.
        String date = DateUtil.formatDate(obj.optString("con_time"), true, "8");
        int pointTotal = obj.optInt("points");
        // Here bonus_key is read as a string and parsed; if it is missing or not valid JSON the
        // parse fails, is printed, and obj2 stays an empty object so every field read from it
        // below is an empty string.
        String bonusKey = obj.optString("bonus_key");
        String productAmount = obj.optString("product_amount");

        JSONObject obj2 = new JSONObject();
        try {
            obj2 = new JSONObject(bonusKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        nameText.setText(user.getName());
        dateText.setText(date);
        productText.setText(obj2.optString("product_name"));
        // The quantity is the raw string plus 個, so "2" gives "2個" and a missing amount gives just
        // 個.
        countText.setText(productAmount.concat("個"));
        pointText.setText(String.valueOf(pointTotal));

        // 判斷是否有提供手機號碼
        String strMobile = obj2.optString("mobile");
        // The mobile title and value show only for a non-blank number and hide together otherwise.
        if (!StringUtil.isBlank(strMobile)) {
            memberMobileTitleText.setVisibility(View.VISIBLE);
            memberMobileText.setVisibility(View.VISIBLE);

            memberMobileText.setText(strMobile);
        } else {
            memberMobileTitleText.setVisibility(View.GONE);
            memberMobileText.setVisibility(View.GONE);
        }

        // A blank product_key means a physical item with a pickup place; a non-blank key is a
        // serial number, shown with a copy button.
        String strKey = obj2.optString("product_key");
        // 依照產品Key產生實體商品,還是序號商品
        if (strKey.equals("")) {
            SNTitleText.setVisibility(View.GONE);
            SNLayout.setVisibility(View.GONE);

            placeTitleText.setVisibility(View.VISIBLE);
            placeText.setVisibility(View.VISIBLE);

            String strPlace = obj2.optString("product_place");
            placeText.setText(strPlace);
        } else {
            SNTitleText.setVisibility(View.VISIBLE);
            SNLayout.setVisibility(View.VISIBLE);

            placeTitleText.setVisibility(View.GONE);
            placeText.setVisibility(View.GONE);

            // The serial shown here is the text the copy button reads back.
            SNText.setText(strKey);

            // copy SNText to clipboard
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the displayed serial under the label alle and confirms with a long
                    // toast; this listener is set only in the serial branch.
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData imitation = ClipData.newPlainText("alle", SNText.getText().toString());
                    cmb.setPrimaryClip(imitation);
                    Toast.makeText(EduPointSelfActivity.this, "複製成功", Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * 監聽事件
         */
        goBtn.setOnClickListener(new View.OnClickListener() {
            // Both the go button and the close icon only dismiss the dialog.
            @Override
            public void onClick(View view) {
                // 商品序號/領取完成
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showHelpDialog() {
        // The help action shows the reward animation dialog.
        showRewardDialog();
    }
}
