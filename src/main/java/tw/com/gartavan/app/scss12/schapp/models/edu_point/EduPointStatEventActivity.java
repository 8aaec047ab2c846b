/*
 * Shows activity-point statistics for events. On creation it installs a toolbar fragment, binds
 * the drawer and list views, and posts a "select_stat" request with status "1". The success
 * callback fills the summary totals, rebuilds the two tabs with their event counts, and replaces
 * the event list. Choosing a tab repeats the request with status index + 1. The search dialog
 * filters only the events already loaded, and tapping a card stores that event on the app
 * singleton and opens the school-level statistics screen, forwarding the drawer index read from
 * the intent.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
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
import app.core.TabListener;
import app.core.SwitchTabFragment;

import model.UserInfo;

import app.adapter.DrawerEventAdapter;

import app.session.SessionManager;

import app.util.DateUtil;
import app.util.DrawableBuilder;
import app.util.DisplayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ApiCallback;

import app.net.AuthApi;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class EduPointStatEventActivity extends AppCompatActivity implements ApiCallback, TabListener {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView navCloseButton;
    private RecyclerView navRecyclerView;
    private DrawerEventAdapter navAdapter;

    private RecyclerView recyclerView;
    private EventAdapter eventAdapter;

    private LinearLayout memberCountView;
    private TextView memberCountText;
    private TextView allPointText;
    private TextView usedPointText;
    private TextView unusedPointText;

    private ProgressDialog loadingDialog;

    private SchoolApp schoolApp;
    private UserInfo userInfo;
    /**
     * Keeps the text after the last dot of the class name, so "a.b.EduPointStatEventActivity"
     * becomes "EduPointStatEventActivity". It is used as the log tag in both API callbacks.
     */
    private final String tag = getClass().getName().
            substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Comes from the intent extra "index" (default 0) on every resume. It marks the highlighted
     * drawer entry and is passed on when an event card opens the next screen.
     */
    private int entryIndex = 0;
    private ArrayList<JSONObject> tabItems;//分頁
    /**
     * Both counts are taken from the latest response and appear only inside the tab labels built
     * by buildTabItems.
     */
    private int nowEventCount;//進行中的活動
    private int endEventCount;//過去的活動
    /**
     * allItems holds every event from the last response, and filteredItems is the list the adapter
     * actually shows. After a non-empty search the two differ; after an empty search filteredItems
     * is the very same list object as allItems.
     */
    private ArrayList<JSONObject> allItems = new ArrayList<>();
    private ArrayList<JSONObject> filteredItems = new ArrayList<>();
    private final ArrayList<JSONObject> unusedItems = new ArrayList<>();
    /**
     * Zero-based index of the current tab; the request status is this value plus one, so tab 0
     * sends "1" and tab 1 sends "2".
     */
    private int selectedTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_edu_point_stat_event);
        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than only in onCreate, so a changed intent index is
        // reapplied to the drawer adapter. navAdapter already exists here because onCreate runs
        // first.
        readIntentIndex();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes a held back key act only once; returning true consumes the
        // event so the default back handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initComponents() {
        // Order matters: schoolApp must be set before bindViews, which reads the screen width, and
        // before loadStat, which reads the URL base and auth code. Both adapters must exist before
        // bindViews attaches them.
        schoolApp = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        eventAdapter = new EventAdapter(this);
        navAdapter = new DrawerEventAdapter(this);
        setupToolbar();
        bindViews();
        setDrawerCloseListener();
        // The first load asks for status "1", matching selectedTab's initial 0, which is the
        // ongoing-events tab.
        loadStat("1");
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onMenuClick(View view) {
        openDrawer();
    }

    private void onSearchClick(View view) {
        showSearch();
    }

    private void readIntentIndex() {
        Intent intent = getIntent();
        entryIndex = intent.getIntExtra("index", 0);
        navAdapter.setSelectedIndex(entryIndex);
    }

    private void bindViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        navigationView = (NavigationView) findViewById(R.id.navigationView);
        ViewGroup.LayoutParams params = navigationView.getLayoutParams();
        // Sets the drawer width to two fifths of the screen on its existing layout params, for
        // example 1080 px wide gives 432 px.
        params.width = schoolApp.getScreenWidth() * 2 / 5;
        navCloseButton = (ImageView) findViewById(R.id.nav_closeBtn);

        navRecyclerView = (RecyclerView) findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(navAdapter);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(eventAdapter);

        memberCountView = findViewById(R.id.memberCountView);
        memberCountText = findViewById(R.id.memberCountText);
        allPointText = findViewById(R.id.allPointText);
        usedPointText = findViewById(R.id.usedPointText);
        unusedPointText = findViewById(R.id.unusedPointText);
    }

    private void setDrawerCloseListener() {
        navCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the END-side drawer only when it is open; openDrawer opens that same
                // side.
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });
    }

    private void setupToolbar() {
        NavigationBarFragment navFrag = NavigationBarFragment.newInstance(this);

        View.OnClickListener onBackClick = view -> onBackClick(view);
        View.OnClickListener onMenuClick = view -> onMenuClick(view);
        View.OnClickListener onSearchClick = view -> onSearchClick(view);

        // Spacing handed to the toolbar fragment for each of the two right-hand icons.
        float padding = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView icon1 = navFrag.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClick);

        ImageView icon2 = navFrag.createImageView(R.drawable.icon_3bar, null, null, Color.WHITE, onMenuClick);

        ImageView icon3 = navFrag.createImageView(R.drawable.icon_search1, null, null, Color.WHITE, onSearchClick);

        navFrag.addLeftView(icon1);
        navFrag.addRightView(icon2, padding);
        navFrag.addRightView(icon3, padding);

        navFrag.setTitle("活動積點統計");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        int modeltopLayoutId = R.id.modeltopLayout;
        Fragment existingFrag = fm.findFragmentById(modeltopLayoutId);

        // Uses add when the frame is empty and replace when a fragment is already there, for
        // example one restored by the fragment manager, so only one toolbar fragment occupies the
        // frame.
        if (existingFrag == null) {
            ft.add(modeltopLayoutId, navFrag);
            ft.commit();
        } else {
            ft.replace(modeltopLayoutId, navFrag);
            ft.commit();
        }
    }

    /**
     * para1 is the event array and para2 is the summary object. The loading dialog opened by
     * loadStat is dismissed first, and the tabs are rebuilt before the totals so the new counts
     * reach the labels.
     */
    private void onStatLoaded(JSONArray para1, JSONObject para2) throws JSONException {
        loadingDialog.dismiss();

        // optInt yields 0 for a missing key, so a missing member_count still shows the member row
        // with "0人"; only a negative value hides it.
        int memCount = para2.optInt("member_count");
        int allPoint = para2.optInt("total_bonus");
        int usedPoint = para2.optInt("used_bonus");
        int unusedPoint = para2.optInt("remain_bonus");

        nowEventCount = para2.optInt("now_event_count");
        endEventCount = para2.optInt("end_event_count");

        showTabs(selectedTab);

        if (memCount >= 0) {
            memberCountView.setVisibility(View.VISIBLE);
        } else {
            memberCountView.setVisibility(View.GONE);
        }
        // %,d groups thousands, so 12345 becomes "12,345人"; the point fields follow the same
        // pattern with "點".
        memberCountText.setText(String.format("%,d人", memCount));
        allPointText.setText(String.format("%,d點", allPoint));
        usedPointText.setText(String.format("%,d點", usedPoint));
        unusedPointText.setText(String.format("%,d點", unusedPoint));

        // Fresh lists on each load drop any earlier search filter. Every event object is placed in
        // both lists, so the full result is shown until the next search.
        allItems = new ArrayList<>();
        filteredItems = new ArrayList<>();
        for (int i = 0; i < para1.length(); i++) {
            JSONObject object = para1.getJSONObject(i);
            allItems.add(object);
            filteredItems.add(object);
        }

        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer filteredItems field on every call, so reassigning that field and then
     * calling notifyDataSetChanged is enough to change which rows are shown.
     */
    class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        class EventViewHolder extends RecyclerView.ViewHolder {
            CardView card;
            TextView titleText;
            TextView stdTagText;
            TextView parTagText;
            TextView teaTagText;
            TextView pointText;
            TextView dateText;
            TextView contentText;
            TextView personCountText;
            TextView pointCountText;
            TextView crdTagText;
            TextView newTagText;

            EventViewHolder(View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.layout);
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

        public EventAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            EventViewHolder evtHolder = (EventViewHolder) holder;
            JSONObject indexObj = filteredItems.get(position);
            String eventName = indexObj.optString("name");
            String sdate = indexObj.optString("sdate");
            String edate = indexObj.optString("edate");
            // The start date is always formatted, while an end date beginning with "9999" is shown
            // as the no-limit text instead, for example "…~無期限".
            String dateRange = String.format("%s~%s", DateUtil.formatDate(sdate, true, "72"), edate.startsWith("9999") ? "無期限" : DateUtil.formatDate(edate, true, "72"));
            int points = indexObj.optInt("points");
            String memo = indexObj.optString("memo");
            String pointRole = indexObj.optString("point_role");
            int eventMember = indexObj.optInt("event_member");
            int eventBonus = indexObj.optInt("event_bonus");

            // The four role tags receive a transparent fill with a rounded one-pixel outline in
            // their own colour. This is reapplied on every bind, including for recycled holders.
            DrawableBuilder.getInstance(EduPointStatEventActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20.0F)
                    .strokeHex(1.0F, "#3fa362")
                    .padding(0.0F, 0.0F, 8.0F, 8.0F)
                    .applyTo(evtHolder.stdTagText);

            DrawableBuilder.getInstance(EduPointStatEventActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20.0F)
                    .strokeHex(1.0F, "#dd7f00")
                    .padding(0.0F, 0.0F, 8.0F, 8.0F)
                    .applyTo(evtHolder.parTagText);

            DrawableBuilder.getInstance(EduPointStatEventActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20.0F)
                    .strokeHex(1.0F, "#3283bd")
                    .padding(0.0F, 0.0F, 8.0F, 8.0F)
                    .applyTo(evtHolder.teaTagText);

            DrawableBuilder.getInstance(EduPointStatEventActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20.0F)
                    .strokeHex(1.0F, "#707070")
                    .padding(0.0F, 0.0F, 8.0F, 8.0F)
                    .applyTo(evtHolder.crdTagText);


            evtHolder.titleText.setText(eventName);
            try {
                // The first eight characters of sdate are compared with today's eight-character
                // date. sdate needs at least eight characters; only ParseException is caught here.
                String sdateCompare = indexObj.optString("sdate").substring(0, 8);
                String dateNow = DateUtil.currentDate(8);
                int result = DateUtil.daysBetween(sdateCompare, dateNow);
                // The new-event tag stays visible while daysBetween returns 7 or less and is
                // hidden above that, so 3 shows it and 8 hides it. After a parse failure the
                // holder keeps whatever visibility it had before.
                if (result > 7) {
                    evtHolder.newTagText.setVisibility(View.GONE);
                } else {
                    evtHolder.newTagText.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An empty point_role shows all four tags. Otherwise each tag is shown only when its
            // code appears anywhere in the string, so "std,par" shows the std and par tags and
            // hides the ones for "sch" and "crd"; "sch" controls teaTagText.
            if (pointRole.equals("")) {
                evtHolder.parTagText.setVisibility(View.VISIBLE);
                evtHolder.stdTagText.setVisibility(View.VISIBLE);
                evtHolder.teaTagText.setVisibility(View.VISIBLE);
                evtHolder.crdTagText.setVisibility(View.VISIBLE);
            } else {
                if(pointRole.contains("par")){
                    evtHolder.parTagText.setVisibility(View.VISIBLE);
                }else {
                    evtHolder.parTagText.setVisibility(View.GONE);
                }
                if(pointRole.contains("std")){
                    evtHolder.stdTagText.setVisibility(View.VISIBLE);
                }else {
                    evtHolder.stdTagText.setVisibility(View.GONE);
                }
                if(pointRole.contains("sch")){
                    evtHolder.teaTagText.setVisibility(View.VISIBLE);
                }else {
                    evtHolder.teaTagText.setVisibility(View.GONE);
                }
                if(pointRole.contains("crd")){
                    evtHolder.crdTagText.setVisibility(View.VISIBLE);
                }else {
                    evtHolder.crdTagText.setVisibility(View.GONE);
                }
            }
            evtHolder.dateText.setText(dateRange);
            evtHolder.pointText.setText(String.valueOf(points));
            evtHolder.contentText.setText(memo);
            evtHolder.personCountText.setText(String.valueOf(eventMember));
            evtHolder.pointCountText.setText(String.valueOf(eventBonus));
            // A new listener is set on each bind and captures this row's JSON object, so a
            // recycled card always opens the event it currently shows.
            evtHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is stored on the app singleton before the next activity starts;
                    // only the drawer index travels in the intent.
                    SchoolApp.getInstance().setSelectedEvent(indexObj);
                    Intent intent = new Intent(EduPointStatEventActivity.this, EduPointStatSchoolActivity.class);
                    intent.putExtra("index", entryIndex);
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = inflater.inflate(R.layout.models_edu_point_stat_event_item, parent, false);
            return new EventViewHolder(view);
        }
    }

    public void goBack() {
        finish();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * Always builds two labels with the current counts, for example nowEventCount 3 gives
     * "進行中的活動(3)". It also refills the tabItems field, which is what showTabs reads; the returned
     * array goes unused there.
     */
    private JSONArray buildTabItems() {
        tabItems = new ArrayList<>();
        JSONArray array = new JSONArray();
        String[] tabs = new String[]{"進行中的活動(" + nowEventCount + ")", "過去的活動(" + endEventCount + ")"};
        for (int i = 0; i < tabs.length; i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", tabs[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabItems.add(object);
            array.put(object);
        }
        return array;
    }

    /**
     * An empty keyword restores the full list. Any other keyword keeps the events whose name or
     * memo contains it as a case-sensitive substring. The adapter is refreshed in both cases.
     */
    private void filterEvents(String keyword) {
        if ("".equals(keyword)) {
            filteredItems = allItems;
        } else {
            filteredItems = new ArrayList<>();
            for (JSONObject jso : allItems) {
                String msgName = jso.optString("name");
                String msgMemo = jso.optString("memo");
                if ((msgName.contains(keyword)) ||
                        (msgMemo.contains(keyword))) {
                    filteredItems.add(jso);
                }
            }
        }
        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the search dialog from a custom layout, styles the input box and the go button, and
     * wires the go and close buttons.
     */
    private void showSearchDialog() {
        View view = LayoutInflater.from(this).
                inflate(R.layout.dialog_edu_point_search_activity, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        TextView customTitle = (TextView) view.findViewById(R.id.customTitle);
        ImageView closeBtn = (ImageView) view.findViewById(R.id.closeBtn);
        EditText contentEdit = (EditText) view.findViewById(R.id.contentEdit);
        TextView goBtn = (TextView) view.findViewById(R.id.goBtn);

        DrawableBuilder
                .getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(3.0F)
                .strokeHex(1.0F, "#BDBDBD")
                .padding(8.0F, 8.0F, 8.0F, 8.0F)
                .applyTo(contentEdit);

        String startColor = "#898989";
        String endColor = "#b2b2b2";

        DrawableBuilder
                .getInstance(this)
                .gradientColorsHex(new String[]{startColor, endColor}, GradientDrawable.Orientation.LEFT_RIGHT)
                .cornerRadiusPx(20.0F)
                .padding(4.0F, 4.0F, 8.0F, 8.0F)
                .applyTo(goBtn);

        customTitle.setText("搜尋活動");
        AlertDialog dialog = builder.create();
        // The transparent window background lets the layout's own rounded design show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Adds 24 dp of space on the left and right, converted to pixels for this device, with
        // none at the top or bottom.
        dialog.setView(view, (int) DisplayUtils.dpToPx(24.0F, this),
                0,
                (int) DisplayUtils.dpToPx(24.0F, this),
                0);

        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, so empty input clears the filter and shows every
                // loaded event again.
                String content = contentEdit.getText().toString();
                filterEvents(content);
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

    @Override
    public void onTabSelect(int index) {
        // Stores the tab before loading, so the reply's showTabs call highlights the same tab.
        // Each tab change sends a new request; the search filter is lost when the new list
        // arrives.
        selectedTab = index;
        loadStat(String.valueOf(selectedTab + 1));
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            loadingDialog.dismiss();

            String errorMessage = "";
            if (para.has("message")) {
                errorMessage = para.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }

            // Drops everything up to the first colon, so "E01:Timeout" shows "Timeout". With no
            // colon, indexOf gives -1 and substring(0) keeps the whole message.
            int startIndex = errorMessage.indexOf(":");
            errorMessage = errorMessage.substring(startIndex + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).
                    setMessage(errorMessage).
                    setPositiveButton(R.string.confirm, null).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        Logger.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        // Only "select_stat" replies are handled; replies with any other API name are logged and
        // ignored.
        switch (apiName) {
            case "select_stat":
                onStatLoaded(para, extra);
                break;
        }
    }

    public void showTabs(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        int frameId = R.id.switchTabLayout;
        Fragment existingFrag = fm.findFragmentById(frameId);
        // Rebuilds tabItems with the current counts, then passes each tab object to
        // SwitchTabFragment as its JSON string form.
        buildTabItems();
        String[] tabItemsStringArray = new String[tabItems.size()];
        for (int i = 0; i < tabItems.size(); i++) {
            tabItemsStringArray[i] = tabItems.get(i).toString();
        }

        // The visible tab count is capped at four; with the two tabs built here it is 2. index
        // marks the initially selected tab.
        SwitchTabFragment switchTabFragment = SwitchTabFragment.newInstance(tabItemsStringArray, index, tabItemsStringArray.length >= 4 ? 4 : tabItemsStringArray.length, 18);

        if (existingFrag == null) {
            ft.add(frameId, switchTabFragment);
            ft.commit();
        } else {
            ft.replace(frameId, switchTabFragment);
            ft.commit();
        }
    }

    public void showSearch() {
        showSearchDialog();
    }

    /**
     * A new progress dialog is created and shown on each call; onStatLoaded or onFail dismisses
     * it. The request body carries method "event" and the given status, and the reply arrives in
     * onSuccess or onFail under the name "select_stat".
     */
    protected void loadStat(String status) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();
        try {
            JSONObject top = new JSONObject();
            top.put("method", "event");
            top.put("status", status);
            new AuthApi(this).postRequestWithParam("select_stat",
                    schoolApp.getTargetUrlBase(),
                    "web-edu-point/service/oauth_data/stat/select",
                    top,
                    schoolApp.getAuthCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
