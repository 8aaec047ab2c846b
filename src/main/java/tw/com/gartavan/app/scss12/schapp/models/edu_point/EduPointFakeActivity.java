/*
 * Shows activity point statistics: a side drawer, a top bar with back and menu buttons, four
 * summary totals and a two-tab event list. When a "select_stat" response reaches onSuccess,
 * showStats reads the totals and the ongoing and past event counts from the extra object, rebuilds
 * the tab labels from those counts, and replaces the events list that EventAdapter reads by
 * position. onTabSelect stores the chosen tab in tabIndex, and the next showStats call reuses it.
 * Each resume reapplies the intent's "index" extra to the drawer. A failed call dismisses any
 * progress dialog and shows the response's message in an alert.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.util.ArrayList;

import app.core.SchoolApp;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SwitchTabFragment;
import app.core.TabListener;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;

import app.session.SessionManager;
import model.UserInfo;
import app.adapter.DrawerEventAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 活動積點統計假資料
 */
public class EduPointFakeActivity extends AppCompatActivity implements ApiCallback, UploadResultHandler, TabListener {
    /**
     * Keeps the text after the last dot of the class name, so "a.b.EduPointFakeActivity" gives
     * "EduPointFakeActivity". With no dot, lastIndexOf returns -1, and -1 + 1 = 0 keeps the whole
     * name.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private SchoolApp schoolApp;
    private UserInfo presenter;
    private DrawerLayout drawerLayout;
    private ImageView closeButton;
    private RecyclerView navRecyclerView;
    private DrawerEventAdapter navAdapter;
    /**
     * The drawer row to select. applyIntentIndex overwrites it on every resume.
     */
    private int startIndex = 0;
    private EventAdapter adapter;
    private NavigationView navigationView;
    private ProgressDialog progressDialog;
    private final ArrayList<JSONObject> allEvents = new ArrayList<>();
    /**
     * showStats replaces this list rather than refilling it. EventAdapter reads the field on every
     * call, so it sees the new list once notified.
     */
    private ArrayList<JSONObject> events = new ArrayList<>();
    private TextView memberCountText;
    private TextView totalBonusText;
    private TextView usedBonusText;
    private TextView remainBonusText;
    /**
     * Null until showTabs first runs buildEventTitles. It is rebuilt from scratch on each call.
     */
    private ArrayList<JSONObject> eventTitles;
    /**
     * Both counts stay 0 until showStats reads them, so earlier tab labels would read "(0)".
     */
    private int nowEventCount;
    private int endEventCount;
    /**
     * The last tab reported by onTabSelect. It starts at the first tab.
     */
    private int tabIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_edu_point_fake);
        // Must follow setContentView, because bindViews looks up views in that layout.
        initFields();
    }

    private void initFields() {
        this.schoolApp = SchoolApp.getInstance();
        this.presenter = SessionManager.getInstance(this).getUserInfo();
        // The adapters are created before bindViews, because bindViews attaches navAdapter to the
        // drawer list.
        this.adapter = new EventAdapter(this);
        this.navAdapter = new DrawerEventAdapter(this);
        setupTopBar();
        bindViews();
        // Runs after bindViews; before it, closeButton is still null.
        setCloseListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, since held-key repeats have a nonzero count and go to
        // super. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the drawer selection is reset to the
        // intent's value whenever the page returns.
        applyIntentIndex();
    }

    // -------- Setup / UI --------
    /** 開啟側邊欄。 */
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.END);
    }

    /** 關閉此頁。 */
    public void closeActivity() {
        finish();
    }

    /**
     * 讀取 Intent 提供的索引並套用至左側選單。
     */
    private void applyIntentIndex() {
        int idx = getIntent().getIntExtra("index", 0); // 沒帶參數時預設 0
        startIndex = idx;
        navAdapter.setSelectedIndex(startIndex);
    }

    /**
     * 連接版面中的各個控制項。
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigationView);
        // Sets the drawer to two fifths of the screen width using integer math. For example, 1080
        // * 2 / 5 = 432. Multiplying first matters, because 2 / 5 alone would truncate to 0.
        navigationView.getLayoutParams().width = schoolApp.getScreenWidth() * 2 / 5;
        closeButton = findViewById(R.id.nav_closeBtn);
        navRecyclerView = findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(navAdapter);
        memberCountText = findViewById(R.id.memberCountText);
        totalBonusText = findViewById(R.id.allPointText);
        usedBonusText = findViewById(R.id.usedPointText);
        remainBonusText = findViewById(R.id.unusedPointText);
    }

    /**
     * 設定關閉鈕，收合側邊欄。
     */
    private void setCloseListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only when the end-side drawer is actually open.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                }
            }
        });
    }

    /** 建立頂部導覽列（返回 + 選單）。 */
    private void setupTopBar() {
        NavigationBarFragment fragment = NavigationBarFragment.newInstance(this);
        View.OnClickListener backListener = this::onBackClick;
        View.OnClickListener menuListener = this::onMenuClick;
        // getDimension returns the resource value in pixels as a float. It spaces the menu button
        // on the right.
        float margin = getResources().getDimension(R.dimen.margin_plus_half);
        ImageView backBtn = fragment.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, backListener);
        ImageView menuBtn = fragment.createImageView(R.drawable.icon_3bar, null, null, Color.WHITE, menuListener);
        fragment.addLeftView(backBtn);
        fragment.addRightView(menuBtn, margin);
        fragment.setTitle("活動積點統計");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existing = fm.findFragmentById(R.id.modeltopLayout);
        // Adds the bar when the container is empty and replaces it otherwise. This keeps a
        // restored fragment, such as one left after the activity is recreated, from being stacked
        // under a second bar.
        if (existing == null) {
            ft.add(R.id.modeltopLayout, fragment).commit();
        } else {
            ft.replace(R.id.modeltopLayout, fragment).commit();
        }
    }

    /** 返回按鈕：關閉此頁。 */
    private void onBackClick(View view) {
        closeActivity();
    }

    /** 選單按鈕：開啟側邊欄。 */
    private void onMenuClick(View view) {
        openDrawer();
    }

    /** 處理 API 回傳的活動積點統計內容。 */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        // Only "select_stat" is acted on. Other API names are just logged above.
        switch (apiName) {
            case "select_stat": {
                showStats(para, extra);
            }break;
        }
    }
    @Override
    public void onSuccess(JSONArray responses, String returnCode, JSONObject parameters) {
        // This overload only logs. It shows nothing on screen.
        Logger.log(logTag, "ApiName = " + returnCode + " para = " + responses);
    }

    public void showTabs(int tabIndex) {
        FragmentManager fm = getSupportFragmentManager(); // 建立 FragmentManager
        FragmentTransaction tx = fm.beginTransaction(); // 建立交易
        // Checked before building, to choose add or replace when committing below.
        Fragment switchTabLayout = fm.findFragmentById(R.id.switchTabLayout);

        // Rebuilds the labels from nowEventCount and endEventCount, so callers must set those
        // first. The returned array is not used here.
        buildEventTitles();

        String[] tabs = new String[eventTitles.size()];
        for (int i = 0; i < eventTitles.size(); i++) {
            // Each label is the object's "name" value, e.g. "進行中的活動(3)".
            tabs[i] = eventTitles.get(i).optString("name");
        }

        final int TEXT_SIZE = 18;
        // Caps the visible tabs at four. buildEventTitles always makes two, so this currently
        // gives 2.
        int visibleCount = tabs.length >= 4 ? 4 : tabs.length;

        SwitchTabFragment switchTabFragment = SwitchTabFragment.newInstance(tabs, tabIndex, visibleCount, TEXT_SIZE);

        if (switchTabLayout == null) {
            tx.add(R.id.switchTabLayout, switchTabFragment)
                    .commit();
        } else {
            tx.replace(R.id.switchTabLayout, switchTabFragment)
                    .commit();
        }
    }



    @Override
    public void onFailure(JSONObject respose, String returnCode) {

    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            // Dismissed first, so the dialog does not remain behind the error alert.
            if (progressDialog != null) progressDialog.dismiss();
            // If para is null, has throws a NullPointerException, which the catch below logs.
            String errMsg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to and including the first colon, so "E01:Timeout" becomes
            // "Timeout". Without a colon, indexOf is -1, and -1 + 1 = 0 keeps the whole text.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the activity's events field directly, so it always follows the latest list set by
     * showStats.
     */
    class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public EventAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
            // only for layout params.
            View view = inflater.inflate(R.layout.models_edu_point_stat_event_item, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder creates only EventViewHolder.
            EventViewHolder h = (EventViewHolder) holder;

            JSONObject data = events.get(position);

            // The opt getters never throw. A missing key yields "" for strings and 0 for ints.
            String title = data.optString("name");
            String sdate = data.optString("sdate");
            String edate = data.optString("edate");
            // Joins the formatted start and end dates with "~".
            String editTime = String.format("%s~%s", DateUtil.formatDate(sdate, true, "72"), DateUtil.formatDate(edate, true, "72"));
            int point = data.optInt("points");
            String content = data.optString("memo");
            String tag = data.optString("point_role");
            int eventPerson = data.optInt("event_member");
            int eventPoint = data.optInt("event_bonus");

            // Each of the four role tags gets a transparent fill and a rounded outline in its own
            // color. The backgrounds are rebuilt on every bind.
            DrawableBuilder.getInstance(EduPointFakeActivity.this).solidColorHex("#00000000").cornerRadiusPx(20.0F).strokeHex(1.0F, "#3fa362").padding(0.0F, 0.0F, 8.0F, 8.0F).applyTo(h.stdTagText);
            DrawableBuilder.getInstance(EduPointFakeActivity.this).solidColorHex("#00000000").cornerRadiusPx(20.0F).strokeHex(1.0F, "#dd7f00").padding(0.0F, 0.0F, 8.0F, 8.0F).applyTo(h.parTagText);
            DrawableBuilder.getInstance(EduPointFakeActivity.this).solidColorHex("#00000000").cornerRadiusPx(20.0F).strokeHex(1.0F, "#3283bd").padding(0.0F, 0.0F, 8.0F, 8.0F).applyTo(h.teaTagText);
            DrawableBuilder.getInstance(EduPointFakeActivity.this).solidColorHex("#00000000").cornerRadiusPx(20.0F).strokeHex(1.0F, "#707070").padding(0.0F, 0.0F, 8.0F, 8.0F).applyTo(h.crdTagText);

            h.titleText.setText(title);

            try {
                // 開始日期距今超過 7 天就不顯示「新」標籤
                if (DateUtil.daysBetween(sdate.substring(0, 8), DateUtil.currentDate(8)) > 7) {
                    h.newTagText.setVisibility(View.GONE);
                } else {
                    h.newTagText.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An empty point_role shows all four tags. Otherwise each tag follows a substring
            // match: "std,par" shows the student and parent tags and hides the other two. Every
            // branch sets visibility explicitly, so a recycled row never keeps the previous row's
            // tags.
            if (tag.equals("")) {
                h.parTagText.setVisibility(View.VISIBLE);
                h.stdTagText.setVisibility(View.VISIBLE);
                h.teaTagText.setVisibility(View.VISIBLE);
                h.crdTagText.setVisibility(View.VISIBLE);
            } else {
                if (tag.contains("par")) {
                    h.parTagText.setVisibility(View.VISIBLE);
                } else {
                    h.parTagText.setVisibility(View.GONE);
                }
                if (tag.contains("std")) {
                    h.stdTagText.setVisibility(View.VISIBLE);
                } else {
                    h.stdTagText.setVisibility(View.GONE);
                }
                // The "sch" code controls teaTagText.
                if (tag.contains("sch")) {
                    h.teaTagText.setVisibility(View.VISIBLE);
                } else {
                    h.teaTagText.setVisibility(View.GONE);
                }
                if (tag.contains("crd")) {
                    h.crdTagText.setVisibility(View.VISIBLE);
                } else {
                    h.crdTagText.setVisibility(View.GONE);
                }
            }
            h.dateText.setText(editTime);
            h.pointText.setText(String.valueOf(point));
            h.contentText.setText(content);
            h.personCountText.setText(String.valueOf(eventPerson));
            h.pointCountText.setText(String.valueOf(eventPoint));
            h.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        /**
         * Looks up each child view once per inflated row, so binding does no repeated searches.
         */
        class EventViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            TextView titleText;
            TextView stdTagText;
            TextView parTagText;
            TextView teaTagText;
            TextView crdTagText;
            TextView pointText;
            TextView dateText;
            TextView contentText;
            TextView personCountText;
            TextView pointCountText;
            TextView newTagText;

            EventViewHolder(final View itemView) {
                super(itemView);
                // The clickable card is the view with id layout.
                cardView = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                stdTagText = itemView.findViewById(R.id.stdTagText);
                parTagText = itemView.findViewById(R.id.parTagText);
                teaTagText = itemView.findViewById(R.id.teaTagText);
                crdTagText = itemView.findViewById(R.id.crdTagText);
                pointText = itemView.findViewById(R.id.pointText);
                dateText = itemView.findViewById(R.id.dateText);
                contentText = itemView.findViewById(R.id.contentText);
                personCountText = itemView.findViewById(R.id.personCountText);
                pointCountText = itemView.findViewById(R.id.pointCountText);
                newTagText = itemView.findViewById(R.id.newTagText);
            }

        }
    }

    /**
     * Fields the "select_stat" response. extra supplies the totals and counts, and jsonArray
     * supplies one object per event.
     */
    private void showStats(JSONArray jsonArray, JSONObject extra) throws JSONException {
        if (progressDialog != null) progressDialog.dismiss();
        int memberCount = extra.optInt("member_count");
        int totalBonus = extra.optInt("total_bonus");
        int usedBonus = extra.optInt("used_bonus");
        int remainBonus = extra.optInt("remain_bonus");
        nowEventCount = extra.optInt("now_event_count");
        endEventCount = extra.optInt("end_event_count");

        // Uses the tabIndex last stored by onTabSelect, so the chosen tab survives a reload.
        showTabs(tabIndex);

        // %,d groups digits in the default locale, so 12345 becomes "12,345人".
        memberCountText.setText(String.format("%,d人", memberCount));
        totalBonusText.setText(String.format("%,d點", totalBonus));
        usedBonusText.setText(String.format("%,d點", usedBonus));
        remainBonusText.setText(String.format("%,d點", remainBonus));

        // A fresh list is built and then fully rebound by notifyDataSetChanged, so no stale rows
        // remain from an earlier response.
        events = new ArrayList<>();
        JSONObject obj;
        for (int i = 0; i < jsonArray.length(); i++) {
            // Throws JSONException if an element is not an object. The exception propagates out of
            // onSuccess, leaving the old list in place.
            obj = jsonArray.getJSONObject(i);
            events.add(obj);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds two tab objects, each with only a "name" key. The same objects go into both
     * eventTitles and the returned array.
     */
    private JSONArray buildEventTitles() {
        eventTitles = new ArrayList<>();
        String[] tabs = new String[] {
                "進行中的活動(" + nowEventCount + ")",
                "過去的活動(" + endEventCount + ")"
        };

        JSONArray allTab = new JSONArray();
        JSONObject oneTab;

        for (int i = 0; i < tabs.length; i++) {
            oneTab = new JSONObject();
            try {
                oneTab.put("name", tabs[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            eventTitles.add(oneTab);
            allTab.put(oneTab);
        }
        return allTab;
    }

    @Override
    public void onTabSelect(int i) {
        // Only records the index for the next showTabs call. Neither the list nor the tabs are
        // redrawn here.
        this.tabIndex = i;
    }
}
