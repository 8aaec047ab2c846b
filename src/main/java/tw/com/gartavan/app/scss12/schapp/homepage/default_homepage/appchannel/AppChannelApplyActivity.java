/*
 * Shows the channels returned by an `AnnpushApi` list request, each with its editors and
 * reviewers, and lets the user approve, reject or remove them. `onCreate` builds the views and
 * starts `loadApplyList`. The API calls back through `onSuccess` or `onFailure`: a `getManager`
 * result fills `applyList`, and an `updateManager` result shows a toast and reloads the list.
 * `ChannelAdapter` reads the outer `applyList` field on every call. Each bound row splits a
 * channel's people by status into current members and pending applicants. The row buttons call
 * `updateApplyStatus`, which closes the loop back to the API.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import app.net.AnnpushApi;

import app.session.SessionManager;
import model.UserInfo;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

/**
 * Receives the API results through `UploadResultHandler`, because each `AnnpushApi` call is built
 * with this activity.
 */
public class AppChannelApplyActivity extends BaseActivity implements UploadResultHandler {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.AppChannelApplyActivity"
     * becomes "AppChannelApplyActivity" for log lines.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private SchoolApp schoolApp;
    private UserInfo userInfo;

    /**
     * define widgets
     */
    private RecyclerView recyclerView;
    private EditText searchEdit;

    /**
     * Half-margin dimension passed through `DisplayUtils.pxToDp`; the adapter uses it as padding
     * on all four sides of the member-count badges.
     */
    float margin;
    private ChannelAdapter adapter;
    /**
     * Holds the rows the adapter reads; `showApplyList` swaps in a new list instead of clearing
     * this one, and the adapter always goes through this field, so it sees the swap.
     */
    private ArrayList<JSONObject> applyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        schoolApp = SchoolApp.getInstance();
        schoolApp.addActivity(this);

        setContentView(R.layout.models_app_channel_apply);

        initViews();
    }
    /**
     * init views
     */
    private void initViews() {
        // Must run before any row is bound, because `onBindViewHolder` reads `margin` for the
        // badge padding.
        margin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        userInfo = SessionManager.getInstance(this).getUserInfo();

        // The adapter is created before `initRecyclerView`, which attaches it to the list view.
        adapter = new ChannelAdapter(this);

        initTopBar();
        initRecyclerView();
        initListeners();

        // Called last, so the adapter and views exist before any API callback can reach
        // `showApplyList`.
        loadApplyList();
    }
    /**
     * define on back click
     */
    private void onBackClick (View v){
        goBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key is handled here and consumed by returning true;
        // repeats from a held key (repeat count above 0) and all other keys go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * define init recyclerview
     */
    private void initRecyclerView(){
        recyclerView = findViewById(R.id.listRecycle);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        searchEdit = findViewById(R.id.searchEdit);
    }
    /**
     * define init functions or listeners
     */
    private void initListeners(){

    }
    /**
     * init top bar, left will be back button, and other buttons also
     */
    private void initTopBar(){
        // The back button's listener goes through `onBackClick`, so the toolbar button and the
        // hardware back key both end in `goBack`.
        NavigationBarFragment navigationBarFragment = NavigationBarFragment.newInstance(this);
        // init navigation bar
        View.OnClickListener onBackClick = v -> onBackClick (v);
        ImageView backButton = navigationBarFragment.createImageView(R.drawable.icon_chevron_left, null, null, -1, onBackClick);
        navigationBarFragment.setTitle("教育放送臺");
        navigationBarFragment.addLeftView(backButton);
        // update navigation bar to page
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Check if we can find the existing fragment or noy
        if(fragmentManager.findFragmentById(R.id.modeltopLayout) == null){
            // we haven't add the nav bar to this page, so add it
            fragmentTransaction.add(R.id.modeltopLayout, navigationBarFragment);
            fragmentTransaction.commit();
        }else{
            // we already has nav bar there, so replace it
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBarFragment);
            fragmentTransaction.commit();
        }
    }
    /**
     * go back to previous page
     */
    public void goBack(){
        finish();
    }

    /**
     * show channel list
     */
    public void showApplyList(JSONArray para, JSONObject extra) throws JSONException {
        // A fresh list replaces the old one, so rows from an earlier load never mix with new ones;
        // an empty array leaves the list empty.
        applyList = new ArrayList<>();

        for (int i = 0; i < para.length(); i++){
            // Throws `JSONException` if an element is not an object; the exception leaves this
            // method before `notifyDataSetChanged`, so the adapter still shows the old data.
            JSONObject obj = para.getJSONObject(i);
            applyList.add(obj);
        }

        Logger.log(tag, "list.size() = " + applyList.size());

        // A full refresh, because the whole list was replaced and no item-level change can be
        // reported.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends a request whose only field is `"method": "apply_list"`, together with the app's base
     * URL and auth code. Any exception while building or sending the request is printed and
     * otherwise ignored, so the screen keeps its current list.
     */
    protected void loadApplyList(){
        JSONObject rpt = new JSONObject();
        try {
            rpt.put("method", "apply_list");
            AnnpushApi annpushApi = new AnnpushApi(this);
            annpushApi.loadManager(SchoolApp.getInstance().getTargetUrlBase(), rpt, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one person's `uuid` with a new `status`. The row buttons send "1" to approve, "3" to
     * reject and "0" to remove. A successful `updateManager` reply reloads the whole list.
     */
    protected void updateApplyStatus(String uuid, String status){
        JSONObject rpt = new JSONObject();
        try {
            rpt.put("uuid", uuid);
            rpt.put("status", status);
            AnnpushApi annpushApi = new AnnpushApi(this);
            annpushApi.updateManager(SchoolApp.getInstance().getTargetUrlBase(), rpt, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server's `message` if present, otherwise the stock unknown-error string, in a
     * dialog that needs only a confirm tap.
     */
    @Override
    public void onFailure(JSONObject extra, String apiName) {
        try {
            String error = "";

            if (extra.has("message")) {
                error = extra.getString("message");
            }else {
                error = this.getString(R.string.unkoown_error);
            }

            // Drops everything up to and including the first colon, so "Error: denied" becomes "
            // denied". Without a colon, `indexOf` gives -1 and `substring(0)` keeps the whole
            // text.
            error = error.substring(error.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(error)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs both payloads, then routes by API name; any other name is only logged.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        Logger.log(tag, "ApiName = " + apiName + " para = " + para);
        Logger.log(tag, "ApiName = " + apiName + " extra = " + extra);

        switch (apiName){
            case "getManager":
                showApplyList(para, extra);
                break;
            // An approval, rejection or removal changes the member lists on the server, so the
            // list is requested again to redraw with current counts.
            case "updateManager":
                Toast.makeText(this, "審核完畢", Toast.LENGTH_LONG).show();

                loadApplyList();
                break;
        }
    }

    /**
     * Inner (non-static) class, so it reads the activity's `applyList`, `margin` and
     * `updateApplyStatus` directly.
     */
    class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final Context context;
        private final LayoutInflater inflater;

        public ChannelAdapter(Context context){
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount(){
            // Goes through the outer field on each call, so it returns the current size after
            // `showApplyList` replaces the list.
            return applyList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are recycled, so every view below is reset on each bind: text, image and the
            // four people lists.
            JSONObject obj = applyList.get(position);
            ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;

            try {
                // Gives both count badges a light grey rounded background with `margin` padding on
                // each side.
                DrawableBuilder.getInstance(AppChannelApplyActivity.this)
                        .solidColorHex("#EEEEEE")
                        .cornerRadiusPx(5.0F)
                        .padding(margin, margin, margin, margin)
                        .applyToViews(new View[]{channelViewHolder.editorCountText, channelViewHolder.reviewerCountText});

                String channelName = obj.optString("channel_name");
                // Falls back to 0 when `subscribe_count` is missing, so the text reads "0人 訂閱中".
                String countText = String.format("%d人 訂閱中", obj.optInt("subscribe_count"));

                // Splits editors by `status`: "1" goes to `editorPara` (current members) and "2"
                // goes to `editorExtra` (pending applicants). Any other status is left out of
                // both, including rejected "3" or removed "0". A missing `editor_list` gives two
                // empty arrays.
                JSONArray editor = obj.optJSONArray("editor_list");
                JSONArray editorPara = new JSONArray();
                JSONArray editorExtra = new JSONArray();

                if (editor != null) {
                    for (int j = 0; j < editor.length(); j++) {
                        JSONObject editorObj = editor.getJSONObject(j);
                        String status = editorObj.optString("status");

                        if (status.equals("1")) {
                            editorPara.put(editorObj);
                        }else if (status.equals("2")){
                            editorExtra.put(editorObj);
                        }
                    }
                }

                // Same split for reviewers, into members (`reviewerPara`) and applicants
                // (`reviewerExtra`).
                JSONArray reviewer = obj.optJSONArray("reviewer_list");
                JSONArray reviewerPara = new JSONArray();
                JSONArray reviewerExtra = new JSONArray();

                if (reviewer != null) {
                    for (int j = 0; j < reviewer.length(); j++) {
                        JSONObject reObj = reviewer.getJSONObject(j);
                        String status = reObj.optString("status");

                        if (status.equals("1")) {
                            reviewerPara.put(reObj);
                        }else if (status.equals("2")){
                            reviewerExtra.put(reObj);
                        }
                    }
                }

                String editorSummary = String.format("頻道小編人員 ( 共 %d 人 / %d 人申請中 )", editorPara.length(), editorExtra.length());
                SpannableString editorString = new SpannableString(editorSummary);
                // Colours from just after the slash up to, but not including, the closing " )".
                // For "( 共 3 人 / 2 人申請中 )" only " 2 人申請中" turns orange, which marks the pending
                // count.
                editorString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7600")), editorSummary.indexOf("/") + 1, editorSummary.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                String reviewerSummary = String.format("訊息審核人員 ( 共 %d 人 / %d 人申請中 )", reviewerPara.length(), reviewerExtra.length());
                SpannableString reviewerString = new SpannableString(reviewerSummary);
                reviewerString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7600")), reviewerSummary.indexOf("/") + 1, reviewerSummary.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                String channelLogo = obj.optString("channel_logo");
                // When there is no logo, no Glide load is started. The view is cleared and shows
                // the default icon instead.
                if (!channelLogo.isEmpty()){
                    // `channel_logo` is appended to the base URL, so it is treated as a relative
                    // path. The default icon shows while the image loads.
                    Glide.with(AppChannelApplyActivity.this)
                            .load(SchoolApp.getInstance().getTargetUrlBase().concat(channelLogo))
                            .placeholder(R.drawable.icon_channel_default)
                            .into(channelViewHolder.headPic);
                }else {
                    // Clearing also cancels any request started for this recycled holder by an
                    // earlier bind, so an old logo cannot arrive later and replace the default
                    // icon.
                    Glide.with(AppChannelApplyActivity.this).clear(channelViewHolder.headPic);
                    channelViewHolder.headPic.setImageResource(R.drawable.icon_channel_default);
                }

                channelViewHolder.schnameText.setText(channelName);
                channelViewHolder.countText.setText(countText);
                channelViewHolder.editorCountText.setText(editorString);
                channelViewHolder.reviewerCountText.setText(reviewerString);

                // Emptying each container first keeps rows from a previous bind of this holder
                // from piling up.
                channelViewHolder.editorApplyLayout.removeAllViews();
                for (int j = 0; j < editorExtra.length(); j++){
                    // One row per pending editor. Each row gets approve ("1") and reject ("3")
                    // buttons, and its delete button is hidden.
                    View editorView = inflater.inflate(R.layout.models_app_channel_apply_member_item, null, false);
                    TextView nameText = editorView.findViewById(R.id.nameText);
                    CardView confirmBtn = editorView.findViewById(R.id.confirmBtn);
                    CardView rejectBtn = editorView.findViewById(R.id.rejectBtn);
                    CardView delBtn = editorView.findViewById(R.id.delBtn);

                    JSONObject editorObj = editorExtra.getJSONObject(j);
                    String schname = editorObj.optString("schname");
                    String teaname = editorObj.optString("teaname");
                    // Each row's listeners capture their own `uuid`, so a tap acts on that row's
                    // person even after the loop moves on.
                    String uuid = editorObj.optString("uuid");

                    nameText.setText(String.format("%s %s", schname, teaname));

                    confirmBtn.setVisibility(View.VISIBLE);
                    rejectBtn.setVisibility(View.VISIBLE);
                    delBtn.setVisibility(View.GONE);

                    confirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "1");
                        }
                    });

                    rejectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "3");
                        }
                    });

                    channelViewHolder.editorApplyLayout.addView(editorView);
                }

                // One row per current editor. Each row shows only the delete button, which sends
                // status "0".
                channelViewHolder.editorMemberLayout.removeAllViews();
                for (int j = 0; j < editorPara.length(); j++){
                    View editorView = inflater.inflate(R.layout.models_app_channel_apply_member_item, null, false);
                    TextView nameText = editorView.findViewById(R.id.nameText);
                    CardView confirmBtn = editorView.findViewById(R.id.confirmBtn);
                    CardView rejectBtn = editorView.findViewById(R.id.rejectBtn);
                    CardView delBtn = editorView.findViewById(R.id.delBtn);

                    JSONObject editorObj = editorPara.getJSONObject(j);
                    String schname = editorObj.optString("schname");
                    String teaname = editorObj.optString("teaname");
                    String uuid = editorObj.optString("uuid");

                    nameText.setText(String.format("%s %s", schname, teaname));

                    confirmBtn.setVisibility(View.GONE);
                    rejectBtn.setVisibility(View.GONE);
                    delBtn.setVisibility(View.VISIBLE);

                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "0");
                        }
                    });

                    channelViewHolder.editorMemberLayout.addView(editorView);
                }

                // Pending reviewers get the same approve and reject rows as pending editors.
                channelViewHolder.reviewerApplyLayout.removeAllViews();
                for (int j = 0; j < reviewerExtra.length(); j++){
                    View reviewerView = inflater.inflate(R.layout.models_app_channel_apply_member_item, null, false);
                    TextView nameText = reviewerView.findViewById(R.id.nameText);
                    CardView confirmBtn = reviewerView.findViewById(R.id.confirmBtn);
                    CardView rejectBtn = reviewerView.findViewById(R.id.rejectBtn);
                    CardView delBtn = reviewerView.findViewById(R.id.delBtn);

                    JSONObject reviewerObj = reviewerExtra.getJSONObject(j);
                    String schname = reviewerObj.optString("schname");
                    String teaname = reviewerObj.optString("teaname");
                    String uuid = reviewerObj.optString("uuid");

                    nameText.setText(String.format("%s %s", schname, teaname));

                    confirmBtn.setVisibility(View.VISIBLE);
                    rejectBtn.setVisibility(View.VISIBLE);
                    delBtn.setVisibility(View.GONE);

                    confirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "1");
                        }
                    });

                    rejectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "3");
                        }
                    });

                    channelViewHolder.reviewerApplyLayout.addView(reviewerView);
                }

                // Current reviewers get the same delete-only rows as current editors.
                channelViewHolder.reviewerMemberLayout.removeAllViews();
                for (int j = 0; j < reviewerPara.length(); j++){
                    View reviewerView = inflater.inflate(R.layout.models_app_channel_apply_member_item, null, false);
                    TextView nameText = reviewerView.findViewById(R.id.nameText);
                    CardView confirmBtn = reviewerView.findViewById(R.id.confirmBtn);
                    CardView rejectBtn = reviewerView.findViewById(R.id.rejectBtn);
                    CardView delBtn = reviewerView.findViewById(R.id.delBtn);

                    JSONObject reviewerObj = reviewerPara.getJSONObject(j);
                    String schname = reviewerObj.optString("schname");
                    String teaname = reviewerObj.optString("teaname");
                    String uuid = reviewerObj.optString("uuid");

                    nameText.setText(String.format("%s %s", schname, teaname));

                    confirmBtn.setVisibility(View.GONE);
                    rejectBtn.setVisibility(View.GONE);
                    delBtn.setVisibility(View.VISIBLE);

                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateApplyStatus(uuid, "0");
                        }
                    });

                    channelViewHolder.reviewerMemberLayout.addView(reviewerView);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the row layout's own size settings
            // are kept.
            View bindView = inflater.inflate(R.layout.models_app_channel_apply_list_item, parent, false);
            return new ChannelViewHolder(bindView);
        }

        /**
         * Looks up every widget once per holder, so each bind only sets values on views it already
         * has.
         */
        class ChannelViewHolder extends RecyclerView.ViewHolder{
            ImageView headPic;
            AlleTextView schnameText;
            AlleTextView countText;
            AlleTextView reviewerCountText;
            AlleTextView editorCountText;

            LinearLayout reviewerApplyLayout;
            LinearLayout reviewerMemberLayout;
            LinearLayout editorApplyLayout;
            LinearLayout editorMemberLayout;

            ChannelViewHolder(View itemView){
                super(itemView);
                headPic = itemView.findViewById(R.id.headPic);
                schnameText = itemView.findViewById(R.id.schnameText);
                countText = itemView.findViewById(R.id.countText);
                reviewerCountText = itemView.findViewById(R.id.reviewerCountText);
                editorCountText = itemView.findViewById(R.id.editorCountText);
                reviewerApplyLayout = itemView.findViewById(R.id.reviewerApplyLayout);
                reviewerMemberLayout = itemView.findViewById(R.id.reviewerMemberLayout);
                editorApplyLayout = itemView.findViewById(R.id.editorApplyLayout);
                editorMemberLayout = itemView.findViewById(R.id.editorMemberLayout);
            }
        }
    }
}
