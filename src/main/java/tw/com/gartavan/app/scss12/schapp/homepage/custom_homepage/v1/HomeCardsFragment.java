/*
 * Builds a homepage with three parts: a vertical list of program cards, a horizontal row of
 * shortcut modules, and a beacon sign-in card. reloadData drives a refresh. It shows a blocking
 * progress dialog, runs the base-class steps loadCardList, refreshCards and requestPunchCard, then
 * decides whether to show the beacon card and request advertisements. The overridden hooks
 * refreshCardContent and refreshPunchCardView rebuild the card list and the shortcut list.
 * refreshPunchCardView also dismisses the dialog that reloadData opened. onViewCreated must run
 * before any refresh because it creates the dialog, both adapters' dependencies and the margin
 * values.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import model.ProgramItem;

import app.beacon.BeaconMonitor;
import app.core.Logger;
import app.homepage.HomepageCardsFragmentBase;
import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;
import app.util.ModuleLogger;
import app.variant.AppVariant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.absent.BLESignActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSelectClsStdActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApply;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeavePunch;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class HomeCardsFragment extends HomepageCardsFragmentBase {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.HomeCardsFragment" gives
     * "HomeCardsFragment" as the log tag.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    private LinearLayout cardContainer3;
    private HomepageCardsAdapter cardsAdapter;
    private HotKeyAdapter hotKeyAdapter = null;
    private RecyclerView cardsRecyclerView;
    private AlleTextView noDataText;

    private RecyclerView hotKeyRecyclerView;
    /**
     * Shared between refreshPunchCardView, which filters it, and HotKeyAdapter, which reads it by
     * position on every bind and count, so the adapter always reflects the current list object.
     */
    private List<JSONObject> moduleList = new ArrayList<>();

    /**
     * Margin values in dp, read from dimension resources in onViewCreated and converted to pixels
     * only when a shortcut item is bound.
     */
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;

    private DrawableBuilder dimenHelper;

    /**
     * Parent layout whose top margin adjustTopMargin changes; its layout params must be
     * ConstraintLayout.LayoutParams or the cast in adjustTopMargin fails.
     */
    private View rootView;


    HomeCardsFragment(View rootView) {
        this.rootView = rootView;
    }

    /**
     * Replaced with a new list on every refreshCardContent; the adapter is built around the
     * initial empty list and receives each new one through setItems.
     */
    private ArrayList<JSONObject> homeCards = new ArrayList<>();


    public static HomepageCardsFragmentBase newInstance(View parentLayout) {

        return new HomeCardsFragment(parentLayout);
    }


    /**
     * Measures the view with no size limits, then sets the parent's top margin to minus half that
     * height so the view overlaps the area above it. For example, a measured height of 120 gives a
     * top margin of -60. A measured height of 0 leaves the margin unchanged.
     */
    private void adjustTopMargin(View targetView) {
        targetView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Logger.log(tag, "view_Name = " + targetView.getClass().getSimpleName());
        Logger.log(tag, "view_Height = " + targetView.getMeasuredHeight());
        ConstraintLayout.LayoutParams frameLayout = (ConstraintLayout.LayoutParams) rootView.getLayoutParams();
        int negMargin = -(targetView.getMeasuredHeight() / 2);

        if (targetView.getMeasuredHeight() != 0) {
            Logger.log(tag, "frameLayout.topMargin_before = " + frameLayout.topMargin);
            frameLayout.topMargin = negMargin;
            Logger.log(tag, "frameLayout.topMargin_after = " + frameLayout.topMargin);
        }

    }

    /**
     * Several targets here (banner, topCard, bottomCard, cardContainer, headerImage, loadingGif,
     * locationText) are fields not declared in this class, so they must be bound before the base
     * class or the beacon logic touches them.
     */
    private void bindViews(View view) {
        //bindCardViews
        cardContainer3 = view.findViewById(R.id.cardContainerView);
        banner = view.findViewById(R.id.adBanner);
        cardsRecyclerView = view.findViewById(R.id.cardsRecyclerView);
        noDataText = view.findViewById(R.id.nodata);
        //bind ibeacon views
        topCard = view.findViewById(R.id.ibeaconCardview);
        bottomCard = view.findViewById(R.id.ibeaconBtnCardview);
        cardContainer = view.findViewById(R.id.ibeaconConstrainLayout);
        headerImage = view.findViewById(R.id.ibeaconTitleImage);
        loadingGif = view.findViewById(R.id.ibeaconGif);
        locationText = view.findViewById(R.id.ibeaconLocationText);

        hotKeyRecyclerView = view.findViewById(R.id.hotKeyRecyclerView);

    }

    /**
     * Passes the latest beacon location as a string extra under "maxBeacon" only when one has been
     * recorded; otherwise the sign-in screen opens without it.
     */
    private void onIbeaconClick(View view) {
        Intent intent = new Intent(context, BLESignActivity.class);
        if (beaconLocationData != null) {
            intent.putExtra("maxBeacon", beaconLocationData.toString());
        }
        startActivity(intent);
    }

    /**
     * The "std" role gets its own tint and background, and every other role shares the second set;
     * the header image and click animation are the same in both branches.
     */
    private void applyIbeaconStyle() {
        if (userSession.getRole().equals("std")) {
            headerImage.setImageResource(R.drawable.c_lesson_map);
            headerImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#468e40")));
            cardContainer.setBackgroundResource(R.drawable.icon_newtaipei_ibeacon_background_std);
            loadingGif.setImageResource(R.drawable.homepage_animation_click_white);


        } else {
            headerImage.setImageResource(R.drawable.c_lesson_map);
            headerImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#408ddd")));
            cardContainer.setBackgroundResource(R.drawable.icon_newtaipei_ibeacon_background);
            loadingGif.setImageResource(R.drawable.homepage_animation_click_white);


        }
    }

    /**
     * Only the top card opens the sign-in screen; the bottom card has no listener set here.
     */
    private void bindIbeaconClick() {

        topCard.setOnClickListener(view -> onIbeaconClick(view));
    }

    /**
     * Turns each entry of cardDataByName into one card object holding the program key, an item
     * count, a preview list and a sort order. The list is then sorted ascending by order and
     * handed to the adapter. A JSONException from the data propagates to the caller.
     */
    @Override
    protected void refreshCardContent() throws JSONException {
        homeCards = new ArrayList<>();

        for (Map.Entry<String, JSONArray> entry : cardDataByName.entrySet()) {
            JSONObject data = new JSONObject();
            String key = entry.getKey();
            JSONArray mData = entry.getValue();
            data.put("prog_name_en", key);
            data.put("list_size", mData.length());
            JSONArray cardData = new JSONArray();
            // Most cards preview at most three items. For example, 5 items give a dataList of 3
            // and a list_size of 5, while "web-leave_agent2" keeps every item.
            int datasize = 3;
            if (key.equals("web-leave_agent2")) {
                datasize = mData.length();
            } else if (key.equals("web-msg_hub")) {
                if (mData.length() > 0) {

                    // For the message hub, the count shown is the first item's role_unread_count
                    // instead of the list length; a missing field throws.
                    data.put("list_size", mData.getJSONObject(0).getInt("role_unread_count"));
                }
            }
            // The length check keeps short lists safe, so 2 items with datasize 3 add just those
            // 2.
            for (int i = 0; i < datasize; i++) {
                if (mData.length() > i) {
                    cardData.put(mData.getJSONObject(i));
                }
            }


            data.put("dataList", cardData);
            // Programs absent from cardsByName sort with order 1; a present program without an
            // "order" field gets 0 from optInt.
            JSONObject programData = cardsByName.get(key);
            if (programData != null) {
                data.put("order", programData.optInt("order"));
            } else {
                data.put("order", 1);
            }


            homeCards.add(data);
        }


        // Collections.sort is stable, so cards with equal order keep the iteration order of
        // cardDataByName.
        Collections.sort(homeCards, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("order") - b.optInt("order");
            }
        });

        // The empty message depends on the source map, not the built list; both have the same size
        // here.
        if (cardDataByName.size() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        cardsAdapter.setItems(homeCards);
    }

    @Override
    protected void refreshPunchCardView() {
        appSettings.refreshHomeItems();
        moduleList.clear();
        // moduleList is replaced by the store's list, and items are later removed from it. That
        // changes the store's own list whenever getHomeItems returns it directly. onBindViewHolder
        // and getItemCount read this field, so it must hold the filtered result.
        moduleList = appSettings.getHomeItems();
        List<JSONObject> notInColletList = new ArrayList<>();

        try {

            // Walks backwards so removing index i never shifts the entries still to be visited.
            for (int i = moduleList.size() - 1; i >= 0; i--) {
                JSONObject data = moduleList.get(i);
                // an entry without a model name stops the scan
                data.getString("modelName");
                String progName = data.getString("prog_name_en");
                String roleString = data.getString("role");
                // Role matching is a substring test on the module's role string, so a role string
                // listing several roles keeps the module for each of them.
                if (!roleString.contains(userSession.getRole())) {
                    moduleList.remove(i);
                } else {
                    // The leave shortcut stays if either the leave program or the staff attendance
                    // program exists; every other module needs its own program.
                    if ((progName.equals("web-leave_agent"))) {
                        ProgramItem jaProgram = PreferenceHelper.getInstance().getProgram("web-leave_agent");
                        ProgramItem staffAttendanceProgram = PreferenceHelper.getInstance().getProgram("app-staff-attendance");
                        if ((jaProgram == null) && (staffAttendanceProgram == null)) {
                            moduleList.remove(i);
                            continue;
                        }

                    } else if (PreferenceHelper.getInstance().getProgram(progName) == null) {
                        moduleList.remove(i);
                        continue;
                    }
                    // The adapter is created once and reused on later refreshes, where it is
                    // notified instead. The layout manager and adapter are set again for each kept
                    // module.
                    if (hotKeyAdapter == null) {
                        hotKeyAdapter = new HotKeyAdapter(context);
                    } else {
                        hotKeyAdapter.notifyDataSetChanged();
                    }
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                    linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
                    hotKeyRecyclerView.setLayoutManager(linearLayoutManager);
                    hotKeyRecyclerView.setAdapter(hotKeyAdapter);
                }

            }
            // With the beacon card hidden, the shortcut row's height decides how far the parent
            // overlaps the area above.
            if (topCard.getVisibility() == View.GONE) {
                adjustTopMargin(hotKeyRecyclerView);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            // Runs even after a JSONException, closing the dialog that reloadData opened.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.log(tag, "onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_homepage_cards_v1, container, false);
        Logger.log(tag, "onCreateView");
        return v;
    }


    /**
     * Only the message-update action is handled, and its failure is only logged.
     */
    @Override
    public void onFail(String action, String api, JSONObject jsonObject) {
        super.onFail(action, api, jsonObject);
        switch (action) {
            case "updateappmessage":
                Logger.log(tag, "error_msg = " + jsonObject);
                break;
        }
    }

    /**
     * A successful message update triggers a full reload, including the progress dialog and the
     * beacon and advertisement checks.
     */
    @Override
    public void onSuccess(String action, String api, JSONObject results,
                          JSONArray jsonArray) throws JSONException {
        super.onSuccess(action, api, results, jsonArray);
        switch (action) {
            case "updateappmessage":
                reloadData();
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
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.log(tag, "onViewCreated");
        // Views are bound before super.onViewCreated, so the view fields are already set when the
        // base class's onViewCreated runs.
        bindViews(view);

        super.onViewCreated(view, savedInstanceState);
        progressDialog = new ProgressDialog(context);

        // One specific package gets a transparent container and every other build gets a solid
        // background.
        if (context.getPackageName().equals("tw.com.ischool.ntpc")) {
            cardContainer3.setBackgroundColor(Color.TRANSPARENT);
        } else {
            cardContainer3.setBackgroundColor(Color.parseColor("#0B2767"));
        }

        dimenHelper = DrawableBuilder.getInstance(context);
        marginQuarter = dimenHelper.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = dimenHelper.getDimensionDp(R.dimen.margin_half);
        margin = dimenHelper.getDimensionDp(R.dimen.margin);
        marginPlusHalf = dimenHelper.getDimensionDp(R.dimen.margin_plus_half);
        marginDouble = dimenHelper.getDimensionDp(R.dimen.margin_double);

        // The adapter starts with the current homeCards list, which is empty until the first
        // refreshCardContent.
        cardsAdapter = new HomepageCardsAdapter(context, homeCards, this);
        cardsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        cardsRecyclerView.setAdapter(cardsAdapter);

        //設定iBeacon卡片
        banner.setVisibility(View.GONE);
        topCard.setVisibility(View.GONE);

        bindIbeaconClick();
        applyIbeaconStyle();

        // On every layout pass, sets the card's corner radius to half its measured height for
        // fully rounded ends. For example, a height of 80 gives a radius of 40. The listener is
        // never removed.
        topCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                topCard.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                int halfHeight = topCard.getMeasuredHeight() / 2;
                topCard.setRadius(halfHeight);

            }
        });


        // Same rounding rule as the top card, applied to the bottom card.
        bottomCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomCard.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                int halfHeight = bottomCard.getMeasuredHeight() / 2;
                bottomCard.setRadius(halfHeight);

            }
        });


    }


    @Override
    protected void reloadData() {
        Log.d(tag, "onModuleDataLoaded");
        // Skips the whole reload while detached, so no dialog is shown and no requests are made.
        if (!attached) {
            Log.d(tag, "CardsFragment not attached");
            return;
        }


        progressDialog.setMessage(getString(R.string.loading));
        // The dialog cannot be dismissed by the user and is shown only once even if reloads
        // overlap; refreshPunchCardView closes it.
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        loadCardList();


        refreshCards();

        requestPunchCard();
        // Sets the overlap from the beacon card's measured height first; refreshPunchCardView may
        // later replace it with the shortcut row's height.
        adjustTopMargin(topCard);
        // The beacon, advertisement and popup checks all run only when
        // AppVariant.matchesAnyVariant(3) returns false.
        if (!AppVariant.matchesAnyVariant(3)) {
            //判斷是否啟動 iBeacon 打卡功能，非 null 且不為 "-1" 即開啟
            String configStr = (String) appSettings.getSettings().get("ibeacon_punchin");
            if (configStr != null && !"-1".equals(configStr)) {
                if (userSession.getRole().equals("sch") || userSession.getRole().equals("std")) {
                    topCard.setVisibility(View.VISIBLE);
                    beaconScanner = BeaconMonitor.getInstance(this);
                    beaconScanner.configure3();
                }

            }

            //判斷是否有廣告
            if (appSettings.getSettings().containsKey("advertisement")) {
                // A plain advertisement request passes null, while the popup request below passes
                // "1".
                requestAdvertisement(null);
            }
            //判斷是否有彈跳視窗廣告
            if (appSettings.getSettings().containsKey("popup_banner")) {
                SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing "popup_date" reads as empty. The popup is requested unless the stored
                // date equals today's string from DateUtil.getTodayString(8).
                String someDate = spf.getString("popup_date", "");
                String toDay = DateUtil.getTodayString(8);
                if (someDate.equals(toDay)) {
                    Logger.log(tag, "今日不再顯示");
                } else {
                    requestAdvertisement("1");
                }

            }
        }
    }


    /**
     * Maps a module title to its screen, records the use with ModuleLogger and starts it. An
     * unknown title returns before logging or starting anything.
     */
    private void openModuleIntent(String moduleName, String progName) {
        Intent intent = new Intent();

        switch (moduleName) {
            case "線上打卡":
                intent.setClass(context, NewLeavePunch.class);
                break;
            case "教師請假":
                // Users allowed by canApplyLeave open the newer leave screen with action "apply";
                // everyone else gets the older apply screen.
                if (appSettings.canApplyLeave(context, userSession.getUserId())) {
                    intent.putExtra("action", "apply");
                    intent.setClass(context, NewLeaveAgentActivity.class);
                } else {
                    intent.setClass(context, LeaveAgentApply.class);

                }

                break;
            case "學生請假":
                // Parents open the apply screen directly and "sch" users first pick a class
                // student; no other role gets a target class.
                if (userSession.getRole().equals("par")) {
                    intent.setClass(context, StdLeaveApplyActivity.class);
                } else if (userSession.getRole().equals("sch")) {
                    intent.setClass(context, StdLeaveSelectClsStdActivity.class);
                }
                break;
            case "設備報修":
                intent.setClass(context, MaintainActivity.class);
                intent.putExtra("model", "add");
                break;
            default:
                return;
        }
        ModuleLogger.getInstance().logModule(progName, moduleName);
        startActivity(intent);
    }

    /**
     * Inner adapter for the shortcut row. It reads the enclosing fragment's moduleList, margin
     * values and shared DrawableBuilder rather than holding its own data.
     */
    public class HotKeyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public HotKeyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_homepage_item_v1, parent, false);
            return new HotKeyViewHolder(view);
        }

        class HotKeyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView title;

            ImageView icon;

            HotKeyViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                // The title view id is taken from the banner library's R class, not the app's.
                title = itemView.findViewById(com.youth.banner.R.id.text);

                icon = itemView.findViewById(R.id.pic);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject item = moduleList.get(position);

            HotKeyViewHolder hotKeyViewHolder = (HotKeyViewHolder) holder;

            String modelName = item.optString("modelName");
            String progName = item.optString("prog_name_en");
            int imageSrc = ModuleIconHelper.getHotKeyIcon(modelName);


            // When the staff attendance program exists, the leave shortcut is logged under
            // "app-staff-attendance"; the title and icon still come from the module name.
            if (progName.equals("web-leave_agent")
                    && PreferenceHelper.getInstance().getProgram("app-staff-attendance") != null) {
                progName = "app-staff-attendance";
            }


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            int topMargin = Math.round(DisplayUtils.dpToPx(marginQuarter, context)); // 上方 margin
            int bottomMargin = Math.round(DisplayUtils.dpToPx(marginHalf, context)); // 下方 margin
            int leftMargin = 0;
            int rightMargin = 0;

            // Gives the row wider outer edges. With 3 items: position 0 gets double left margin,
            // position 1 a normal left margin, and position 2 a normal left and double right
            // margin. A single item gets only the double left margin.
            if (position == 0) {
                // 第一個項目：左邊設為 double，右邊設為 0
                leftMargin = Math.round(DisplayUtils.dpToPx(marginDouble, context));
                rightMargin = 0;
            } else if (position > 0) {
                // 其他項目：左邊設為一般 margin
                leftMargin = Math.round(DisplayUtils.dpToPx(margin, context));

                // 如果是最後一個項目，右邊設為 double
                if (position == moduleList.size() - 1) {
                    rightMargin = Math.round(DisplayUtils.dpToPx(marginDouble, context));
                }
            }

            // 設置 Margin
            params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

            // 應用到 layout 物件
            hotKeyViewHolder.layout.setLayoutParams(params);


            hotKeyViewHolder.title.setText(modelName);
            hotKeyViewHolder.icon.setImageResource(imageSrc);




            String colorHex;
            String boxBgHex = "#ffffff";
            switch (modelName) {
                case "線上打卡":
                    colorHex = "#e29924";
                    break;
                case "教師請假":
                    colorHex = "#3d79bf";
                    break;
                case "學生請假":
                    colorHex = "#509d53";
                    break;
                case "設備報修":
                    colorHex = "#36999f";
                    break;
                // For a title outside the four known ones, binding stops here: no text color,
                // background or click listener is set.
                default:
                    return;
            }

            hotKeyViewHolder.title.setTextColor(Color.parseColor(colorHex));
            // The builder is a single shared instance, so clear() must run first to drop settings
            // left from the previous item.
            dimenHelper.clear()
                    .solidColorHex(boxBgHex)
                    .cornerRadiusPx(50.0F)
                    .padding(6.0F, 6.0F, marginPlusHalf, marginPlusHalf)
                    .applyTo(hotKeyViewHolder.layout);


            // A separate final copy is needed because progName is reassigned above and the
            // anonymous listener can capture only an unchanged local.
            String clickProgName = progName;
            hotKeyViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    openModuleIntent(modelName, clickProgName);
                }
            });
        }

        @Override
        public int getItemCount() {
            return moduleList.size();
        }
    }

}
