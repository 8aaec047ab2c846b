package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.core.Logger;
import app.core.SchoolApp;

import app.beacon.BeaconMonitor;

import app.homepage.BaseHomeFragment;

import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import app.variant.AppVariant;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import tw.com.gartavan.app.scss12.schapp.models.absent.BLESignActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Homepage fragment listing the available apps and the user's common apps.
 */
public class AppsFragment extends BaseHomeFragment {
    /**
     * Simple class name, taken as the text after the last dot of the fully qualified name; for a
     * top-level class with no package the whole name is kept.
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private View rootView;
    private DrawableBuilder drawableBuilder;
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;
    private ActivityResultLauncher<Intent> activityResultLauncher;

    private LinearLayout appsLayout;
    private RecyclerView appsGridView;
    private AlleTextView noDataText;

    protected AppsAdapter adapter;

    private LinearLayout commonAppsLayout;
    private ImageView addCommonAppBtn;
    private RecyclerView commonAppsGridView;
    private CommonAppsAdapter commonAdapter;
    SharedPreferences prefs;
    final String prefName = "CommonData";
    final String commonAppsKey = "CommonApps_prog_name_en";

    private List<JSONObject> appList = new ArrayList<>();
    private List<JSONObject> commonApps = new ArrayList<>();
    private HashMap<String, Integer> selectedIndexMap = new HashMap<>();

    AppsFragment(View rootView) {
        this.rootView = rootView;
    }

    public static BaseHomeFragment newInstance(View view) {
        return new AppsFragment(view);
    }

    private void adjustCardMargin(View view) {
        // measure(0, 0) passes UNSPECIFIED specs, so the height is the card's wrap-content size,
        // not its laid-out size.
        view.measure(0, 0);
        Logger.debug(TAG, "view_Name = " + view.getClass().getSimpleName());
        Logger.debug(TAG, "view_Height = " + view.getMeasuredHeight());

        ConstraintLayout.LayoutParams frameLayout = (ConstraintLayout.LayoutParams) rootView.getLayoutParams();
        // Pulls rootView up by half the card's measured height so the card straddles the edge
        // above it. A card 120px tall gives topMargin -60. A zero height leaves the margin
        // unchanged.
        int topMargin = -(view.getMeasuredHeight() / 2);
        if (view.getMeasuredHeight() != 0) {
            Logger.debug(TAG, "frameLayout.topMargin_before = " + frameLayout.topMargin);
            frameLayout.topMargin = topMargin;
            Logger.debug(TAG, "frameLayout.topMargin_after = " + frameLayout.topMargin);
        }
    }

    private void setupBackgrounds() {
        // White rounded background for both app layouts, with margin as padding
        drawableBuilder
                .clear()
                .solidColorHex("#ffffff")
                .cornerRadiusPx(margin)
                .padding(margin, margin, margin, margin)
                .applyToViews(new View[]{commonAppsLayout, appsLayout});
    }

    private void setupCommonApps(int spanCount) {
        commonApps.clear();
        List<JSONObject> others = new ArrayList<>();

        try {
            for (int i = 0; i < appList.size(); i++) {
                JSONObject temp = appList.get(i);
                String progId = temp.optString("prog_name_en");
                if (selectedIndexMap.containsKey(progId)) {
                    // Writes selected_index into the shared JSONObject, so the same object in
                    // appList also carries it; the value is the 1-based position from the saved
                    // preference string.
                    temp.put("selected_index", selectedIndexMap.get(progId));
                    commonApps.add(temp);
                }
                others.add(temp);
            }

            // appList is replaced by a copy that still holds every app, common ones included, so
            // the full grid keeps showing apps that are also pinned as common.
            appList = others;
            // Orders common apps by their saved position, so "b,a" shows b before a no matter how
            // appList was sorted.
            Collections.sort(commonApps, (first, second) -> compareSelectedIndex(first, second));

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);

            commonAppsGridView.setNestedScrollingEnabled(false);
            commonAppsGridView.setLayoutManager(layoutManager);
            commonAdapter = new CommonAppsAdapter(context, spanCount);
            commonAppsGridView.setAdapter(commonAdapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View view) {
        banner = (Banner) view.findViewById(R.id.adBanner);
        shortcutCard = (CardView) view.findViewById(R.id.ibeaconCardview);
        announcementCard = (CardView) view.findViewById(R.id.ibeaconBtnCardview);
        rootLayout = (ConstraintLayout) view.findViewById(R.id.ibeaconConstrainLayout);
        headerImage = (ImageView) view.findViewById(R.id.ibeaconTitleImage);
        loadingGif = (GifImageView) view.findViewById(R.id.ibeaconGif);
        locationText = (AlleTextView) view.findViewById(R.id.ibeaconLocationText);

        appsLayout = (LinearLayout) view.findViewById(R.id.appsLayout);
        appsGridView = (RecyclerView) view.findViewById(R.id.appsGridView);
        noDataText = (AlleTextView) view.findViewById(R.id.nodata);

        commonAppsLayout = (LinearLayout) view.findViewById(R.id.commonAppsLayout);
        addCommonAppBtn = (ImageView) view.findViewById(R.id.addCommonAppBtn);
        commonAppsGridView = (RecyclerView) view.findViewById(R.id.commonAppsGridView);
    }

    private void applyThemeStyle() {
        // update UI based on user type
        if (userInfo.getUserType().equals("std")) {
            // student theme
            headerImage.setImageResource(R.drawable.c_lesson_map);
            headerImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#468e40")));
            rootLayout.setBackgroundResource(R.drawable.icon_newtaipei_ibeacon_background_std);
            loadingGif.setImageResource(R.drawable.homepage_animation_click_white);
        } else {
            // other user types
            headerImage.setImageResource(R.drawable.c_lesson_map);
            headerImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#408ddd")));
            rootLayout.setBackgroundResource(R.drawable.icon_newtaipei_ibeacon_background);
            loadingGif.setImageResource(R.drawable.homepage_animation_click_white);
        }
    }

    private void setupClickListeners() {
        shortcutCard.setOnClickListener(view -> openBleSign(view));

        addCommonAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HomepageCommonAppsSettingActivityV1.class);
                activityResultLauncher.launch(intent);
            }
        });
    }

    private void loadCommonAppKeys() {
        selectedIndexMap.clear();
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // With nothing saved the string "null" is split into one key, "null", which matches only
        // an app whose prog_name_en is literally "null". An empty saved string likewise yields a
        // single empty key.
        String commonAppsStr = prefs.getString(commonAppsKey, "null");
        String[] iter = commonAppsStr.split(",");
        int index = 0;
        // Positions start at 1. A name repeated in the string keeps only its last position,
        // because put overwrites.
        for (String name : iter) {
            index++;
            selectedIndexMap.put(name, index);
        }
    }

    /**
     * Ascending by selected_index; objects without one count as -1 and sort first. Explicit
     * comparisons are used instead of subtraction, though both values are small.
     */
    private static int compareSelectedIndex(JSONObject a, JSONObject b) {
        int natureA = a.optInt("selected_index", -1);
        int natureB = b.optInt("selected_index", -1);

        if (natureA > natureB) {
            return 1;
        } else if (natureA < natureB) {
            return -1;
        } else {
            return 0;
        }
    }

    private void openBleSign(View view) {
        Intent bleIntent = new Intent(context, BLESignActivity.class);
        if (beaconInfo != null)
            bleIntent.putExtra("maxBeacon", beaconInfo.toString());
        startActivity(bleIntent);
    }

    @Override
    public void loadData() {
        Log.d(TAG, "onModuleDataLoaded");
        // Guards against the data callback arriving after detach, when context-dependent calls
        // below would fail.
        if (!attached) {
            Log.d(TAG, "AppsFragment not attached");
            return;
        }

        onModuleTimesLoaded();
        adjustCardMargin(shortcutCard);

        if (AppVariant.matchesAnyVariant(3)) {
            // Beacon
            String iBeacon = (String) appConfig.getSettings().get("ibeacon_punchin");
            // "-1" in ibeacon_punchin means the beacon punch-in is off; the shortcut card then
            // stays hidden as set in onViewCreated.
            if (iBeacon != null && !"-1".equals(iBeacon)) {
                if (userInfo.getUserType().equals("sch") || userInfo.getUserType().equals("std")) {
                    shortcutCard.setVisibility(View.VISIBLE);
                    beaconScanner = BeaconMonitor.getInstance(this);
                    beaconScanner.configure3();
                }
            }

            if (appConfig.getSettings().containsKey("advertisement")) {
                loadAdvertisement(null);
            }

            // popup advertisement
            if (appConfig.getSettings().containsKey("popup_banner")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // If popup_date equals today's date string, the user chose to hide the popup for
                // today. The return ends loadData, so it must remain the last step.
                if (prefs.getString("popup_date", "").equals(DateUtil.getDateString(8))) {
                    // user previously selected not to display this for today
                    Logger.debug(TAG, "今日不再顯示");
                    return;
                }
                loadAdvertisement("1");
            }
        }
    }

    @Override
    protected void onModuleTimesLoaded() {
        JSONArray provider = appConfig.getPrograms();

        if (provider.length() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // Calculate how many columns can fit on screen
        View testView = LayoutInflater.from(context).inflate(R.layout.laucher_item, null, false);
        AlleTextView nameText = (AlleTextView) testView.findViewById(R.id.name);
        nameText.setText("新公告管理");

        int itemWidth = DisplayUtils.measureWidth(context, testView);
        int extraSpacing = (int) DisplayUtils.dpToPx(16.0F, context);
        int screenWidth = SchoolApp.getInstance().getScreenWidth();
        int spanCount = screenWidth / (itemWidth + extraSpacing);
        // appList is rebuilt from scratch on every call, including after the settings screen
        // returns RESULT_OK. This drops the selected_index tags from the previous run.
        appList = new ArrayList<>();

        for (int i = 0; i < provider.length(); i++) {
            JSONObject temp = provider.optJSONObject(i);
            try {
                // Tags each program with its click count from moduleTimes; the put is wrapped in
                // try because JSONObject.put declares JSONException. When moduleTimes has no entry
                // the value is null, and put then removes "click", so optInt later reads it as 0.
                temp.put("click", moduleTimes.get(temp.optString("prog_name_en")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            appList.add(temp);
        }

        Collections.sort(appList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                int click = first.optInt("click");
                int secondClick = second.optInt("click");
                if (click != secondClick) {
                    // Most clicked first; equal counts fall back to prog_name, ignoring case.
                    // Subtraction is fine while click counts stay far from the int limits.
                    return secondClick - click;
                } else {
                    String firstName = first.optString("prog_name");
                    String secondName = second.optString("prog_name");
                    return firstName.compareToIgnoreCase(secondName);
                }
            }
        });

        // Order matters here: keys must be loaded before setupCommonApps reads selectedIndexMap,
        // and appList must already be sorted because others copies its order.
        loadCommonAppKeys();
        setupCommonApps(spanCount);

        appsGridView.setLayoutManager(new GridLayoutManager(context, spanCount));
        appsGridView.setAdapter(adapter);
    }

    @Override
    public void showSsoLoginDialog() {
        isLoading = false;

        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug(TAG, "onAttach");

        // The launcher is registered in onAttach because registerForActivityResult must be called
        // before the fragment is created. RESULT_OK from the common-apps settings screen rebuilds
        // both lists.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Logger.debug(TAG, "ActivityResult = " + result.getResultCode());

                if (result.getResultCode() == Activity.RESULT_OK) {
                    onModuleTimesLoaded();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage_apps_v1, container, false);
        Logger.debug(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.debug(TAG, "onViewCreated");
        // Views are bound before super.onViewCreated, in case the base class uses the shared
        // fields such as banner and shortcutCard.
        bindViews(view);

        super.onViewCreated(view, savedInstanceState);
        this.drawableBuilder = DrawableBuilder.getInstance(context);
        marginQuarter = drawableBuilder.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = drawableBuilder.getDimensionDp(R.dimen.margin_half);
        margin = drawableBuilder.getDimensionDp(R.dimen.margin);
        marginPlusHalf = drawableBuilder.getDimensionDp(R.dimen.margin_plus_half);
        marginDouble = drawableBuilder.getDimensionDp(R.dimen.margin_double);

        // The adapter is created here, before onResume calls notifyDataSetChanged on it. It is
        // bound to the grid only later, in onModuleTimesLoaded.
        adapter = new AppsAdapter(context);

        banner.setVisibility(View.GONE);
        shortcutCard.setVisibility(View.GONE);

        setupClickListeners();
        applyThemeStyle();
        setupBackgrounds();

        // Recomputes the corner radius on every layout pass, so the card stays pill-shaped at half
        // its height. Card height 80px gives radius 40. The listener is never removed.
        shortcutCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                shortcutCard.measure(0, 0);
                int cornerRadius = shortcutCard.getMeasuredHeight() / 2;
                shortcutCard.setRadius(cornerRadius);
            }
        });

        announcementCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                announcementCard.measure(0, 0);
                int cornerRadius = announcementCard.getMeasuredHeight() / 2;
                announcementCard.setRadius(cornerRadius);
            }
        });
    }

    /**
     * Adapter for the grid of all apps.
     */
    public class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public AppsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.laucher_item_v1, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads the fragment's current appList, so replacing that list must be followed by a
            // rebind or notify, or positions can fall out of range.
            JSONObject item = appList.get(position);

            ViewHolder viewHolder = (ViewHolder) holder;
            DrawableBuilder.getInstance(context).shape(GradientDrawable.OVAL).solidColorHex("#ff0000").applyTo(viewHolder.unreadText);

            String name = item.optString("prog_name");

            // The text size is only set on this branch and never reset, so a recycled holder that
            // once showed this long name keeps the smaller size.
            if ("三級輔導轉介與輔導紀錄".equals(name)) {
                viewHolder.nameText.setTextSize(7);
            }

            viewHolder.nameText.setText(name);

            // 使用 program_img
            if (item.has("program_img")) {
                String logoUrl = item.optString("program_img");
                Glide.with(viewHolder.iconImage).load(logoUrl).into(viewHolder.iconImage);
            } else {
                // 使用 icon
                int iconId = ModuleIconHelper.resolveModuleIcon(context, item.optInt("icon"));
                viewHolder.iconImage.setImageResource(iconId);
            }

            // 未讀數量標記
            if (item.optString("prog_name_en").equals("web-msg_hub")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int unread_count = prefs.getInt("badgenumber", 0);
                // The badge is capped at 99 so it fits the small oval; 0 or a missing value hides
                // the badge.
                if (unread_count > 99) {
                    unread_count = 99;
                }

                if (unread_count > 0) {
                    viewHolder.unreadText.setVisibility(View.VISIBLE);
                    viewHolder.unreadText.setText(String.valueOf(unread_count));
                } else {
                    viewHolder.unreadText.setVisibility(View.GONE);
                }
            } else {
                viewHolder.unreadText.setVisibility(View.GONE);
            }


            // 設置點擊事件
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appConfig.isBusy()) {
                        return;
                    }

                    // isLoading blocks double taps until showSsoLoginDialog clears it. Tapping
                    // while appConfig is busy does nothing and does not set the flag.
                    if (isLoading) return;
                    isLoading = true;

                    openProgram(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView unreadText;
            ImageView iconImage;
            ConstraintLayout itemLayout;

            ViewHolder(View view) {
                super(view);
                nameText = (AlleTextView) view.findViewById(R.id.name);
                unreadText = (AlleTextView) view.findViewById(R.id.unreadText);
                iconImage = (ImageView) view.findViewById(R.id.modelImg);
                itemLayout = (ConstraintLayout) view.findViewById(R.id.layout);
            }
        }
    }

    /**
     * Adapter for the horizontal list of common apps.
     */
    public class CommonAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private int spanCount;

        public CommonAppsAdapter(Context context, int spanCount) {
            inflater = LayoutInflater.from(context);
            this.spanCount = spanCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.module_item_v1, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = commonApps.get(position);

            ViewHolder viewHolder = (ViewHolder) holder;
            // Sizes each common-app tile so spanCount of them fill the layout width less twice
            // marginDouble. For example (1000 - 32) / 4 = 242px. A width of 0 before layout gives
            // a minimum of 0 or less, and a spanCount of 0 throws.
            viewHolder.itemLayout.setMinWidth((commonAppsLayout.getWidth() - Math.round(DisplayUtils.dpToPx(marginDouble, context))) / spanCount);
            DrawableBuilder.getInstance(context).shape(GradientDrawable.OVAL).solidColorHex("#ff0000").applyTo(viewHolder.unreadText);

            String name = item.optString("prog_name");

            // Same unreset text-size shrink as in the full grid.
            if ("三級輔導轉介與輔導紀錄".equals(name)) {
                viewHolder.nameText.setTextSize(7);
            }

            viewHolder.nameText.setText(name);

            // 使用 program_img
            if (item.has("program_img")) {
                String logoUrl = item.optString("program_img");
                Glide.with(viewHolder.iconImage).load(logoUrl).into(viewHolder.iconImage);
            } else { // 使用 icon
                int iconId = ModuleIconHelper.resolveModuleIcon(context, item.optInt("icon"));
                viewHolder.iconImage.setImageResource(iconId);
            }

            // 未讀數量標記
            if (item.optString("prog_name_en").equals("web-msg_hub")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int unread_count = prefs.getInt("badgenumber", 0);
                if (unread_count > 99) {
                    unread_count = 99;
                }

                if (unread_count > 0) {
                    viewHolder.unreadText.setVisibility(View.VISIBLE);
                    viewHolder.unreadText.setText(String.valueOf(unread_count));
                } else {
                    viewHolder.unreadText.setVisibility(View.GONE);
                }
            } else {
                viewHolder.unreadText.setVisibility(View.GONE);
            }


            // 設置點擊事件
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appConfig.isBusy()) {
                        return;
                    }

                    // Shares the fragment-wide isLoading flag with the full grid, so a tap in
                    // either list blocks both.
                    if (isLoading) return;
                    isLoading = true;

                    openProgram(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return commonApps.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView unreadText;
            ImageView iconImage;
            ConstraintLayout itemLayout;

            ViewHolder(View view) {
                super(view);
                nameText = (AlleTextView) view.findViewById(R.id.name);
                unreadText = (AlleTextView) view.findViewById(R.id.unreadText);
                iconImage = (ImageView) view.findViewById(R.id.modelImg);
                itemLayout = (ConstraintLayout) view.findViewById(R.id.layout);
            }
        }
    }
}
