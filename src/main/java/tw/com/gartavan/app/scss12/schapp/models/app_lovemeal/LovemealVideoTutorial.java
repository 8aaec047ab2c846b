/*
 * Shows a county-specific meal-voucher guide. Every onResume sends an authenticated request for
 * store data behind a progress dialog. onSuccess hides the dialog and either shows the no-data
 * text or passes the array to showTutorialData. showTutorialData takes the first county record,
 * rebuilds the title fragment with the county name, fills the texts, stores three links in fields
 * and sets a new store grid adapter. The click listeners read those link fields only when tapped,
 * so taps before any data arrives show a toast. onFail shows the server message in a dialog, and
 * the grid cells open per-store links the same way.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.callback.ApiCallback;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.net.AuthApi;

import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 餐食券影音教學頁面 - Video tutorial page for meal vouchers
 */
public class LovemealVideoTutorial extends AppCompatActivity implements ApiCallback4, ApiCallback {

    private final String logTag = "LovemealVideoTutorial";

    /**
     * One builder instance is shared by every styling chain in this screen, including the adapter.
     * Each chain starts with clear() so settings from the previous chain don't carry over.
     */
    private DrawableBuilder styler;
    /**
     * These dimension values are read once in initialize and reused as corner radii and padding
     * for the cards and grid cells.
     */
    float margin, marginHalf, marginQuarter, marginPlusHalf, doubleMargin;

    private FragmentFactory fragmentFactory;
    private SchoolApp presenter;
    private ProgressDialog progressDialog;
    /**
     * The county stays empty until the first response arrives, so the first title built by
     * setupFragment is the generic one without a county prefix.
     */
    private String county = "";

    // UI Components - Top section (Tutorial guide)
    private LinearLayout tutorialLayout;
    private AlleTextView tutorialText;
    
    // UI Components - Video button section
    private LinearLayout gotoVideoButton;
    private AlleTextView videoTitle;
    
    // UI Components - Tutorial section
    private LinearLayout gotoTutorialButton;
    private AlleTextView tutorialTitle;
    
    // UI Components - Store list section
    private GridView storeGrid;
    private AlleTextView customServiceText;
    
    // UI Components - No data
    private AlleTextView noDataText;

    // Links
    private String videoLink = "";
    /**
     * These links are filled from the response and read at click time. Until then they are empty,
     * and a tap falls through to the error toast.
     */
    private String normalLink = "";
    private String tutorialLink = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_video_tutorial);

        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including right after onCreate, so the data is
        // fetched again each time.
        requestStoreData();
    }

    private void initialize() {
        this.presenter = SchoolApp.getInstance();
        this.progressDialog = new ProgressDialog(this);
        this.styler = DrawableBuilder.getInstance(this);
        margin = styler.getDimensionDp(R.dimen.margin);
        marginHalf = styler.getDimensionDp(R.dimen.margin_half);
        marginQuarter = styler.getDimensionDp(R.dimen.margin_quarter);
        marginPlusHalf = styler.getDimensionDp(R.dimen.margin_plus_half);
        // The dimensions must be loaded before styleCards, which uses them for radii and padding.
        doubleMargin = styler.getDimensionDp(R.dimen.margin_double);
        
        // setupFragment runs first with an empty county, and bindViews must precede styleCards and
        // setupClickListeners, which dereference the view fields.
        setupFragment();
        bindViews();
        styleCards();
        setupClickListeners();
    }

    /**
     * Styles the top tutorial card and the video button.
     */
    private void styleCards() {
        // Top tutorial card - white background with rounded corners
        styler.clear()
                .solidColorHex("#ffffff")
                .cornerRadiusPx(margin)
                .padding(marginPlusHalf, marginPlusHalf, marginPlusHalf, marginPlusHalf)
                .applyTo(tutorialLayout);
        
        // Video button - colored background
        styler.clear()
                .colorPairHex("#fff6dd", "#dfd6bd")
                .cornerRadiusPx(margin)
                .padding(margin, margin, margin, margin)
                .applyTo(gotoVideoButton);
        
        // Remove grid selector
        storeGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindViews() {
        // Top section
        tutorialLayout = findViewById(R.id.tutorialLayout);
        tutorialText = findViewById(R.id.tv_tutorial);
        
        // Video button section
        gotoVideoButton = findViewById(R.id.goto_video_btn);
        videoTitle = findViewById(R.id.tv_video_title);
        
        // Tutorial button section
        gotoTutorialButton = findViewById(R.id.goto_tutorial_btn);
        tutorialTitle = findViewById(R.id.tv_tutorial_title);
        
        // Store list
        storeGrid = findViewById(R.id.gridView);
        customServiceText = findViewById(R.id.tv_custom_service);
        
        // No data
        noDataText = findViewById(R.id.nodata);
    }

    private void setupClickListeners() {
        // Video button click
        gotoVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the presenter reports a rapid click, the tap is dropped.
                if(presenter.isRapidClick()){
                    return;
                }
                // The video button prefers yt_link and falls back to normal_link. For example,
                // with yt_link "" and normal_link set, the normal link opens. With both blank, a
                // toast appears instead.
                if (!StringUtil.isBlank(videoLink)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink));
                    startActivity(intent);
                } else if (!StringUtil.isBlank(normalLink)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalLink));
                    startActivity(intent);
                } else {
                    Toast.makeText(LovemealVideoTutorial.this, "影音連結異常", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Tutorial button click
        gotoTutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(presenter.isRapidClick()){
                    return;
                }
                // Only tutorial_link is tried here, with no fallback.
                if (!StringUtil.isBlank(tutorialLink)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tutorialLink));
                    startActivity(intent);
                } else {
                    Toast.makeText(LovemealVideoTutorial.this, "教學連結異常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment exist = fm.findFragmentById(R.id.modeltopLayout);
        // With county "" the title is the bare phrase. Once data has set a county, that name is
        // prefixed to the phrase.
        String title = StringUtil.isBlank(county)
                ? "多元領餐方式"
                : county + "多元領餐方式";
        fragmentFactory = FragmentFactory.newInstance(title, 1);
        // On a later call, after data arrives, the container already holds a fragment, so it is
        // replaced in place; the title bar adds no back stack entry, so Back leaves the screen.
        if (exist == null) {
            ft.add(R.id.modeltopLayout, fragmentFactory);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, fragmentFactory);
            ft.commitAllowingStateLoss();
        }
    }

    private void requestStoreData() {
        // The dialog is shown only when it isn't already visible, so repeated resumes don't stack
        // dialogs. It is dismissed in onSuccess or onFail.
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        AuthApi api = new AuthApi(this);
        JSONObject param = new JSONObject();
        // The request name "getCountryTutorial" comes back as apiName in onSuccess and onFail,
        // which is how the response is routed.
        api.getRequestWithParam("getCountryTutorial",
                presenter.getTargetUrlBase(),
                "web-lovemeal/res/oauth_data/store/get_store_data",
                param,
                presenter.getAuthCode(),
                0);
    }

    // ApiCallback methods
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extraParam, JSONArray jsonArray) {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jsonArray + " extra = " + extraParam);

        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        // Only "getCountryTutorial" is handled, and responses under any other name are logged and
        // ignored.
        switch(apiName){
            case "getCountryTutorial"://取得教學頁面資料
                // An empty array shows the no-data text and leaves the earlier texts, links and
                // grid as they were.
                if(jsonArray.length() > 0){
                    noDataText.setVisibility(View.GONE);
                    showTutorialData(jsonArray);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void showTutorialData(JSONArray jsonArray) {
        // This returns early on an empty array even if called from elsewhere, which keeps the
        // optJSONObject(0) below from being read out of range.
        if(jsonArray.length() == 0){
            return;
        }
        //只使用第一筆縣市資料
        JSONObject countryData = jsonArray.optJSONObject(0);
        // optString returns "" when the key is missing, and the title then falls back to the
        // generic phrase.
        county = countryData.optString("county");
        
        // Update fragment title with county name
        setupFragment();
        
        String memo = countryData.optString("memo");
        String tel = countryData.optString("tel");
        // These fields are the ones read by the two top button listeners.
        videoLink = countryData.optString("yt_link");
        normalLink = countryData.optString("normal_link");
        tutorialLink = countryData.optString("tutorial_link");
        
        tutorialText.setText(memo);
        // The county, which may be empty, is prefixed to each title, and the phone number is
        // placed on the second line of the service text.
        tutorialTitle.setText(String.format("%s餐食卷兌換教學手冊", county));
        videoTitle.setText(String.format("%s餐食券完整影音說明", county));
        customServiceText.setText(String.format("若無法領餐，請與學校老師反映或來電客服\n%s為您查詢。", tel));
        
        JSONArray storeArray = countryData.optJSONArray("storelist");
        // Without a storelist array, the grid keeps whatever adapter it had before.
        if(storeArray != null){
            List<JSONObject> storeList = new ArrayList<>();
            // Copies the array into a list one element at a time, and optJSONObject yields null
            // for any element that isn't an object.
            for(int i=0; storeArray.length()>i; i++){
                JSONObject store = storeArray.optJSONObject(i);
                storeList.add(store);
            }
            // A fresh adapter is set on each successful response, so the grid always reflects the
            // latest store list.
            VideoStoreAdapter adapter = new VideoStoreAdapter(this, storeList);
            storeGrid.setAdapter(adapter);
        }
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject extraParam) {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extraParam);
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        try {
            // Uses the server's "message" if present, otherwise the generic unknown-error string.
            String errMsg = extraParam.has("message")
                    ? extraParam.getString("message")
                    : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon. "E01:Timeout" becomes "Timeout", and a
            // message with no colon gives index -1, so substring(0) keeps it whole.
            int colonIndex = errMsg.indexOf(":");
            errMsg = errMsg.substring(colonIndex + 1);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.error).setMessage(errMsg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onTopBarBack() {
        this.finish();
    }

    /**
     * 影音教學商店列表Adapter
     */
    public class VideoStoreAdapter extends BaseAdapter {
        private List<JSONObject> storeList;
        private final LayoutInflater inflater;
        
        public VideoStoreAdapter(Context context, List<JSONObject> storeList){
            this.inflater = LayoutInflater.from(context);
            this.storeList = storeList;
        }

        @Override
        public int getCount() {
            // The cell count is the size of the list passed in, which may include null entries.
            return storeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoStoreViewHolder holder;
            JSONObject storeData = storeList.get(position);

            // Backgrounds are applied only when a cell is first inflated. Recycled cells keep
            // them, and everything else is rebound on every call.
            if(convertView == null){
                holder = new VideoStoreViewHolder();
                convertView = inflater.inflate(R.layout.activity_lovemeal_video_tutorial_items, parent, false);
                holder.layout = convertView.findViewById(R.id.layout);
                holder.storeText = convertView.findViewById(R.id.storeText);
                holder.storePic = convertView.findViewById(R.id.storePic);
                holder.videoButton = convertView.findViewById(R.id.videoButton);
                holder.mealButton = convertView.findViewById(R.id.mealButton);
                holder.buttonView = convertView.findViewById(R.id.buttonView);
                
                // Style the layout
                styler.clear()
                        .solidColorHex("#ffffff")
                        .cornerRadiusPx(margin)
                        .applyTo(holder.layout);
                
                // The two buttons get mirrored single corner radii, so together they round the
                // bottom of the cell.
                styler.clear()
                        .colorPairHex("#446f9a", "#335e89")
                        .cornerRadii(0, 0, margin, 0)
                        .applyTo(holder.mealButton);

                styler.clear()
                        .colorPairHex("#53a2bf", "#4291ae")
                        .cornerRadii(0, 0, 0, margin)
                        .applyTo(holder.videoButton);

                convertView.setTag(holder);
            }else{
                holder = (VideoStoreViewHolder) convertView.getTag();
            }

            // Get store data
            String storeName = storeData.optString("name");
            String storeType = storeData.optString("type");
            String ytLink = storeData.optString("yt_link");
            String videoLinkLocal = storeData.optString("normal_link");
            String mealLinkLocal = storeData.optString("meal_link");
            
            holder.storeText.setText(storeName);
            

            // Set store logo based on type
            switch(storeType){
                case "seven_eleven":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_seven_eleven);
                    break;
                case "family_mart":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_family_mart);
                    break;
                case "hi_life":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_hi_life);
                    break;
                case "ok_mart":
                    holder.storePic.setImageResource(R.drawable.icon_lovemeal_tutorial_store_ok_mart);
                    break;
            }

            // The listeners are replaced on every bind, so a recycled cell opens the links of the
            // store now at its position rather than the one it showed before.
            holder.mealButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(presenter.isRapidClick()){
                        return;
                    }
                    if (!StringUtil.isBlank(mealLinkLocal)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mealLinkLocal));
                        startActivity(intent);
                    } else {
                        Toast.makeText(LovemealVideoTutorial.this, "套餐DM連結異常", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Video button click
            holder.videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(presenter.isRapidClick()){
                        return;
                    }
                    // Uses the same order as the top video button: the per-store yt_link first,
                    // then normal_link, then a toast.
                    if (!StringUtil.isBlank(ytLink)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ytLink));
                        startActivity(intent);
                    } else if (!StringUtil.isBlank(videoLinkLocal)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLinkLocal));
                        startActivity(intent);
                    } else {
                        Toast.makeText(LovemealVideoTutorial.this, "影音連結異常", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return convertView;
        }

        class VideoStoreViewHolder{
            LinearLayout layout;
            TextView storeText;
            ImageView storePic;
            LinearLayout buttonView;
            LinearLayout videoButton;
            LinearLayout mealButton;
        }
    }

}
