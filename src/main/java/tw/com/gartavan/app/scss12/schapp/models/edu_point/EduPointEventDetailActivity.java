/*
 * Shows the details of one points event inside a screen with a navigation bar and a right-side
 * drawer. During onCreate, initialize takes a JSON object from the SchoolApp singleton's
 * getUserInfo and builds the bar and views. bindEventInfo then turns that object's fields into
 * display text for roles, points per time, repeat rule, limit and deadline. The ApiCallback
 * methods log results, and onFail also shows the server message in a dialog. Each onResume applies
 * the "index" intent extra again as the drawer's selected row.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Objects;

import app.adapter.DrawerEventAdapter;

import app.callback.ApiCallback;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.ProgressCallback;
import app.core.SchoolApp;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import app.session.SessionManager;

import tw.com.gartavan.app.scss12.schteaapp.R;

import app.util.DateUtil;

public class EduPointEventDetailActivity extends AppCompatActivity implements ApiCallback, ProgressCallback {

    /**
     * Log tag made of the text after the last dot of the full class name, so
     * a.b.EduPointEventDetailActivity gives EduPointEventDetailActivity.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // Core
    private SchoolApp schoolApp;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    private DrawerEventAdapter drawerAdapter;

    // UI
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView closeButton;
    private RecyclerView navRecyclerView;
    private TextView codeNameText;
    private TextView eventNameText;
    private TextView eventMemoText;
    private TextView eventDateText;
    private TextView roleText;
    private TextView pointText;
    private TextView multiText;
    private TextView freqText;
    private TextView limitText;
    private TextView deadlineText;

    // Data
    private final ArrayList<JSONObject> events = new ArrayList<>();
    private int index = 0;

    /**
     * Starts as an empty object so that opt reads have something to read; loadEventInfo replaces
     * it before bindEventInfo runs.
     */
    private JSONObject eventInfo = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_edu_point_event_detail);
        initialize();
    }

    private void loadEventInfo() {
        // Every field bindEventInfo shows comes from this object, which is taken from SchoolApp's
        // getUserInfo and not from the intent.
        eventInfo = SchoolApp.getInstance().getUserInfo();
    }

    /**
     * The order matters. drawerAdapter must exist before findViews attaches it. findViews must run
     * before setupDrawerClose and bindEventInfo use the views. loadEventInfo must fill eventInfo
     * before it is bound.
     */
    private void initialize() {
        schoolApp = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        drawerAdapter = new DrawerEventAdapter(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        loadEventInfo();
        setupToolbar();
        findViews();
        setupDrawerClose();
        bindEventInfo();
    }

    // ---------------- Lifecycle ----------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, closes the screen. Auto-repeated events
        // and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the drawer's highlighted row is set again each time the screen
        // comes back into view.
        readIndexFromIntent();
    }

    public void goBack() {
        finish();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    private void onBackClicked(View v) {
        goBack();
    }

    private void onMenuClicked(View v) {
        openDrawer();
    }

    private void readIndexFromIntent() {
        // A missing extra gives 0, the first row.
        index = getIntent().getIntExtra("index", 0);
        drawerAdapter.setSelectedIndex(index);
    }

    /**
     * Every field is read with opt calls, so a missing key yields an empty string or 0 instead of
     * throwing. The results fill the ten text views.
     */
    private void bindEventInfo() {
        String codeMemo = eventInfo.optString("code_memo");
        String name = eventInfo.optString("name");
        String memo = eventInfo.optString("memo");
        String sdate = eventInfo.optString("sdate");
        String edate = eventInfo.optString("edate");
        // sdate and edate each go through DateUtil.formatDate with true and "72". They are then
        // placed on two lines around 起 and 止.
        String dateRange = String.format("%s 起，\n至 %s止",
                DateUtil.formatDate(sdate,true, "72"),
                DateUtil.formatDate(edate,true, "72"));
        String pointRole = eventInfo.optString("point_role");
        // point_role is a comma list of codes. Each known code appends "、" plus its label, and
        // unknown codes are skipped. For "std,par" this builds "、學生、家長", which the next check
        // trims to "學生、家長".
        String[] splitRole = pointRole.split(",");
        String role = "";

        for (String r : splitRole) {
            switch (r) {
                case "std":
                    role = role.concat("、").concat("學生");
                    break;
                case "par":
                    role = role.concat("、").concat("家長");
                    break;
                case "sch":
                    role = role.concat("、").concat("教師");
                    break;
                case "crd":
                    role = role.concat("、").concat("民眾");
                    break;
            }
        }

        if (role.startsWith("、")) {
            role = role.replaceFirst("、", "");
        }

        // An empty point_role splits into one empty string that matches no case, so role stays
        // empty. Here it is then shown as all four groups.
        if (pointRole.equals("")) {
            role = "學生、家長、教師、民眾";
        }

        // optInt gives 0 when points is missing, which shows as "0點/次".
        String point = String.format("%d點/次", eventInfo.optInt("points"));
        String isMulti = eventInfo.optString("is_multi");
        String multi = isMulti.equals("1") ? "是" : "否";
        String multiFreq = eventInfo.optString("multi_freq");
        String freq = "";

        // multi_freq is read as days then count, so "3,2" becomes "3天2次".
        if (isMulti.equals("1")) {
            String[] splitFreq = multiFreq.split(",");
            freq = String.format("%s天%s次", splitFreq[0], splitFreq[1]);
        } else {
            freq = "不可重複";
        }
        int lp = eventInfo.optInt("point_limited");
        String limit =  String.format("%d點", lp);

        // A point_limited of 0 replaces the text with no cap. optInt also returns 0 when the key
        // is missing.
        if (lp == 0) {
            limit = "不限名額";
        }

        // The deadline uses format code "7", unlike the "72" used for the event dates.
        String deadline =DateUtil.formatDate(eventInfo.optString("point_deadline"), true, "7");

        codeNameText.setText(codeMemo);
        eventNameText.setText(name);
        eventMemoText.setText(memo);
        eventDateText.setText(dateRange);
        roleText.setText(role);
        pointText.setText(point);
        multiText.setText(multi);
        freqText.setText(freq);
        limitText.setText(limit);
        deadlineText.setText(deadline);
    }

    // ---------------- ApiCallback ----------------

    @Override
    public void onProgress(int totalBytes) {
        // Not used
    }

    /**
     * Closes the progress dialog and shows the server's message in an alert. Any exception while
     * reading the message or building the dialog is caught and printed.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject obj) {
        Logger.log(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + obj);
        try {
            progressDialog.dismiss();
            String errMsg = obj.has("message") ? obj.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Token expired" becomes "Token
            // expired". With no colon, indexOf returns -1 and the whole text stays.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1); // substringAfter(":")

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject jsonObject, JSONArray jsonArray) {
        Logger.log(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jsonArray + " extra = " + jsonObject);
        // Only logs the result, and throws NullPointerException when apiName is null.
        Objects.requireNonNull(apiName);
    }

    // ---------------- UI ----------------

    private void findViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // The drawer width is set to two fifths of getScreenWidth(); for 1000 that is 400.
        navigationView.getLayoutParams().width = schoolApp.getScreenWidth() * 2 / 5;

        closeButton = (ImageView) findViewById(R.id.nav_closeBtn);
        navRecyclerView = (RecyclerView) findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(drawerAdapter);

        codeNameText = (TextView) findViewById(R.id.codeNameText);
        eventNameText = (TextView) findViewById(R.id.eventNameText);
        eventMemoText = (TextView) findViewById(R.id.eventMemoText);
        eventDateText = (TextView) findViewById(R.id.eventDateText);
        roleText = (TextView) findViewById(R.id.roleText);
        pointText = (TextView) findViewById(R.id.pointText);
        multiText = (TextView) findViewById(R.id.multiText);
        freqText = (TextView) findViewById(R.id.freqText);
        limitText = (TextView) findViewById(R.id.limitText);
        deadlineText = (TextView) findViewById(R.id.deadlineText);
    }

    /**
     * The listener acts only when the end drawer is open, so a click on a closed drawer does
     * nothing.
     */
    private void setupDrawerClose() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });
    }

    /**
     * Builds a back button on the left that finishes the screen. It also builds a menu button on
     * the right, with a margin, that opens the end drawer.
     */
    private void setupToolbar() {
        NavigationBarFragment navigationBarFragment = NavigationBarFragment.newInstance(this);
        ImageView backBtn = navigationBarFragment.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClicked);
        ImageView menuBtn = navigationBarFragment.createImageView(R.drawable.icon_3bar, null, null, Color.WHITE, this::onMenuClicked);

        float buttonMargin = getResources().getDimension(R.dimen.margin_plus_half);

        // backBtn 在左側不需要右側 margin，menuBtn 則需要右側 margin
        navigationBarFragment.addLeftView(backBtn);      // 左側不需要 margin
        navigationBarFragment.addRightView(menuBtn, buttonMargin); // 右側需要 margin

        // 設置標題
        navigationBarFragment.setTitle("活動積點統計");

        // 嵌入 NavigationBarFragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // Adds the bar when the container is empty. Otherwise it replaces the fragment already
        // there, such as one restored after the activity is recreated, so modeltopLayout holds one
        // bar.
        if (existingFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBarFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBarFragment);
            transaction.commit();
        }
    }
}
