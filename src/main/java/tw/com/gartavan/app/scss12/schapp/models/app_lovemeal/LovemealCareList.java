/*
 * Shows one meal pack's care list and lets the user mark a student row through a server request.
 * onCreate lays out the page, and setupPage reads pack_uuid from the intent, adds the top-bar
 * fragment, binds views, fills the title and date from LovemealRoles.getMealPack(), then calls
 * loadCareList. Every AuthApi request names itself ("getCareList", "doCare"), and onSuccess and
 * onFail branch on that name. A list response refills careList, which a freshly built CareAdapter
 * reads directly. A row's button opens a confirmation dialog whose confirm path reaches
 * doCareRequest, and a successful "doCare" reloads the whole list.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

import codec.ParamEncoder;
import app.session.SessionManager;
import model.UserInfo;

public class LovemealCareList extends AppCompatActivity implements ApiCallback4, ApiCallback {
    /**
     * Set in setupPage; each request takes its base URL and auth code from here, so it must be set
     * before any request is sent.
     */
    private SchoolApp schoolApp;
    /**
     * Holds only the most recently created dialog, because each request overwrites it; the
     * callbacks dismiss whichever one is stored here when they run.
     */
    private ProgressDialog progressDialog;
    private FragmentFactory mealTicketFragment;
    private TextView titleView;
    private TextView dateView;
    private AlleTextView emptyView;
    private RecyclerView careRecycler;
    /**
     * Overwritten by readPackUuid, which can store null when the intent has no "pack_uuid" extra.
     */
    private String packUuid = "";

    private final String TAG = "LovemealCareList";
    /**
     * Written only by showCareList and read in place by CareAdapter, so the adapter's rows are
     * exactly this list's current contents.
     */
    private ArrayList<JSONObject> careList = new ArrayList<>();
    /**
     * Evaluated once when the activity object is constructed, before onCreate; loadCareList reads
     * the school number from it.
     */
    private UserInfo schoolAccount = SessionManager.getInstance(this).getUserInfo();
    private boolean isParentMode = LovemealRoles.isSchoolScope();
    private String userRole = LovemealRoles.getRole();

    /**
     * A new adapter is created on every list load rather than being notified of changes, so it
     * never keeps its own copy of the data.
     */
    class CareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Gives CareItemClickListener a context for its dialog and gives CareConfirmListener the
         * instance passed to submitCare.
         */
        final LovemealCareList activity = LovemealCareList.this;
        private LayoutInflater inflater;

        public CareAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        private void updateEmptyState() {
            emptyView.setVisibility(careList.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * A care value of exactly "1" gets the white card with the green button and white heart
         * icon; any other value, including the empty string for a missing key, gets the grey
         * styling.
         */
        private void applyCareStyle(CareViewHolder holder, String care) {
            if ("1".equals(care)) {
                DrawableBuilder.getInstance(LovemealCareList.this).solidColorHex("#ffffff").cornerRadiusPx(5.0F).applyTo(holder.rootLayout);
                DrawableBuilder.getInstance(LovemealCareList.this).solidColorHex("#79ac29").cornerRadiusPx(5.0F).padding(4.0F, 4.0F, 8.0F, 8.0F).applyTo(holder.caredButton);
                holder.pictureView.setImageResource(R.drawable.icon_heart2);
                holder.pictureView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
                holder.nameText.setTextColor(Color.parseColor("#000000"));
                holder.classText.setTextColor(Color.parseColor("#818181"));
                holder.contentText.setTextColor(Color.parseColor("#ff7f00"));
                holder.careLabel.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                DrawableBuilder.getInstance(LovemealCareList.this).solidColorHex("#f8f8f8").cornerRadiusPx(5.0F).applyTo(holder.rootLayout);
                DrawableBuilder.getInstance(LovemealCareList.this).applyTo(holder.caredButton);
                holder.pictureView.setImageResource(R.drawable.icon_check_circle_blue);
                holder.pictureView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#909090")));
                holder.nameText.setTextColor(Color.parseColor("#909090"));
                holder.classText.setTextColor(Color.parseColor("#818181"));
                holder.contentText.setTextColor(Color.parseColor("#909090"));
                holder.careLabel.setTextColor(Color.parseColor("#909090"));
            }
        }

        @Override
        public int getItemCount() {
            // Runs as a side effect each time RecyclerView asks for the count, so an empty
            // response (size 0) makes the no-data view visible and a non-empty one hides it.
            updateEmptyState();
            return careList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = careList.get(position);
            CareViewHolder vh = (CareViewHolder) holder;
            // optString returns "" for a missing key, so absent fields show as blank text.
            String uuid = item.optString("uuid");
            String care = item.optString("care");
            String care_msg = item.optString("care_msg");
            String std_class_display = item.optString("std_class_display");
            String schname = item.optString("schname");
            String stdname = item.optString("stdname");
            // Only showCareList adds this key, to at most one item; every other row falls back to
            // false.
            boolean showHeader = item.optBoolean("showHeader", false);

            vh.nameText.setText(stdname);
            vh.contentText.setText(care_msg);
            if (LovemealRoles.isBureauManage()) {
                // For the bureau-manage role, loadCareList sends no schno, so rows are prefixed
                // with the school name.
                vh.classText.setText(schname + " " + std_class_display);
            } else {
                vh.classText.setText(std_class_display);
            }
            // Visibility is set in both branches because holders are recycled and would otherwise
            // keep the previous row's state.
            vh.headerText.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            // The button is hidden only when care is "1" and the role is bureau-manage; in every
            // other case it is shown.
            if ("1".equals(care) && LovemealRoles.isBureauManage()) {
                vh.caredButton.setVisibility(View.GONE);
            } else {
                vh.caredButton.setVisibility(View.VISIBLE);
            }

            applyCareStyle(vh, care);
            // A listener is attached only when care is "1". In the other branch, disabling the
            // view is what blocks clicks: a recycled holder may still carry an old listener, but a
            // disabled view delivers no clicks.
            if ("1".equals(care)) {
                vh.caredButton.setEnabled(true);
                vh.caredButton.setOnClickListener(new CareItemClickListener(this, uuid));
            } else {
                vh.caredButton.setEnabled(false);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View layout = inflater.inflate(R.layout.activity_lovemeal_care_list_items, parent, false);
            return new CareViewHolder(layout);
        }

        /**
         * Caches each row's child views so binding does not repeat findViewById lookups.
         */
        class CareViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView classText;
            TextView contentText;
            LinearLayout caredButton;
            RelativeLayout rootLayout;
            ImageView pictureView;
            TextView headerText;
            TextView careLabel;

            public CareViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.layout);
                headerText = itemView.findViewById(R.id.caredHeader);
                nameText = itemView.findViewById(R.id.stdNameText);
                classText = itemView.findViewById(R.id.stdClassText);
                contentText = itemView.findViewById(R.id.contentText);
                caredButton = itemView.findViewById(R.id.caredBtn);
                pictureView = itemView.findViewById(R.id.carePic);
                careLabel = itemView.findViewById(R.id.careText);
            }
        }

    }

    // Entry point for the confirm dialog listener
    static void submitCare(LovemealCareList list, String uuid) {
        // Static so package-level listeners can reach the private doCareRequest on the given
        // activity instance.
        list.doCareRequest(uuid);
    }

    private void readPackUuid() {
        this.packUuid = getIntent().getStringExtra("pack_uuid");
    }

    /**
     * Order matters: readPackUuid must run before loadCareList, which sends packUuid, and
     * bindViews must run before the title and date are set.
     */
    private void setupPage() {
        this.schoolApp = SchoolApp.getInstance();
        readPackUuid();
        setupFragment();
        bindViews();
        JSONObject pack = LovemealRoles.getMealPack();
        String packName = pack.optString("pack_name");
        String bgnDate = pack.optString("bgndate");
        String endDate = pack.optString("enddate");
        // Both ends go through the same DateUtil call with the same arguments and are joined as
        // "begin ~ end".
        String dateBetween = DateUtil.formatDate(bgnDate, false, "7") + " ~ " + DateUtil.formatDate(endDate, false, "7");
        titleView.setText(packName);
        dateView.setText(dateBetween);
        loadCareList();
    }

    /**
     * Rebuilds the data and attaches a new adapter and layout manager on each call, so a reload
     * replaces the whole list. For example, with care values ["1","1","2","2"], only index 2 gets
     * showHeader=true.
     */
    private void showCareList(JSONArray resList) throws JSONException {
        careList.clear();
        // The header test compares against "2", a different value from the "1" that the adapter's
        // styling and button logic check.
        final String CARED = "2";
        boolean hasHeader = false;
        for (int i = 0; i < resList.length(); i++) {
            JSONObject item = resList.optJSONObject(i);
            String care = item.optString("care");
            // Only the first already-cared entry shows the section header
            if (!hasHeader && CARED.equals(care)) {
                // This adds a key to the response object itself, and the adapter later reads it
                // from that same object.
                item.put("showHeader", true);
                hasHeader = true;
            }
            careList.add(item);
        }
        CareAdapter adapter = new CareAdapter(this);
        careRecycler.setLayoutManager(new LinearLayoutManager(this));
        careRecycler.setAdapter(adapter);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.titleText);
        dateView = (TextView) findViewById(R.id.dateText);
        careRecycler = (RecyclerView) findViewById(R.id.careRecyclerView);
        emptyView = (AlleTextView) findViewById(R.id.nodata);
    }

    /**
     * If the container is empty, the fragment is added without a back-stack entry. If one already
     * exists, it is replaced and the transaction is added to the back stack.
     */
    private void setupFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        mealTicketFragment = FragmentFactory.newInstance("餐食券-待關心名單", 1);
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, mealTicketFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, mealTicketFragment);
            fragmentTransaction.addToBackStack(FragmentFactory.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    /**
     * Each call makes a new ProgressDialog. Both the success path and onFail dismiss it.
     */
    private void doCareRequest(String uuid) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject inputParam = new JSONObject();
        // The uuid is appended as the last path segment; the request itself carries an empty JSON
        // object.
        String targetUrl = "web-lovemeal/res/oauth_data/gen/" +
                "fd_stdpak/fd_stdpak_care/uuid/" + uuid;
        // The first argument is the name that onSuccess and onFail receive back, which selects the
        // "doCare" branch.
        new AuthApi(this).getRequestWithParam(
                "doCare",
                schoolApp.getTargetUrlBase(),
                targetUrl,
                inputParam,
                schoolApp.getAuthCode(),
                2
        );
    }

    /**
     * Sends the filter as an encoded JSON "operator" query parameter. A non-bureau role sends
     * {"pack_uuid":…, "schno":…}; bureau-manage sends only pack_uuid.
     */
    private void loadCareList() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        String targetUrl;
        JSONObject inputParam = new JSONObject();
        try {
            inputParam.put("pack_uuid", packUuid);
            if (!LovemealRoles.isBureauManage()) {
                inputParam.put("schno", schoolAccount.getSchoolNo());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log(TAG, "input_para = " + inputParam);
        targetUrl = "web-lovemeal/res/oauth_data/gen/fd_stdpak/fd_stdpak_care" +
                "?operator=" + ParamEncoder.encode(inputParam.toString()) +
                "&sort=";
        // The name "getCareList" is what routes the response to showCareList.
        new AuthApi(this).getRequestWithParam(
                "getCareList",
                schoolApp.getTargetUrlBase(),
                targetUrl,
                new JSONObject(),
                schoolApp.getAuthCode(),
                0
        );
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    /**
     * Shared by every request: it logs, dismisses the latest stored dialog if there is one, and
     * shows the same failure toast whatever apiName failed.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject extra) {
        Logger.log(TAG, "ApiName = " + apiName + " returnCode = " + returnCode
                + " para = " + extra);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(getBaseContext()
                , "操作失敗", Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    /**
     * Branches on the request name; a name not listed here falls through without any action.
     */
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray p) throws JSONException {
        Logger.log(TAG, "ApiName = " + apiName + " returnCode = " + returnCode
                + " para = " + p + " extra = " + extra);
        JSONObject pack;
        switch (apiName) {
            case "getMealEventStatistics":
                // Unlike the other branches, this one leaves progressDialog open and fills the
                // header with placeholder defaults when keys are missing.
                pack = p.getJSONObject(0);
                String packName = pack.optString("pack_name", "–·–");
                String dateBetween = pack.optString("date_between", "–·–");
                titleView.setText(packName);
                dateView.setText(dateBetween);

                break;
            case "getCareList":
                // The dialog is dismissed before showCareList, so it closes even if parsing in
                // showCareList throws.
                progressDialog.dismiss();
                showCareList(p);
                break;
            case "doCare":
                progressDialog.dismiss();
                // Reloading opens a new progress dialog and fetches the list again, so the row
                // that was just marked shows its state from the server.
                loadCareList();
                Toast.makeText(getBaseContext()
                        , "關心完成", Toast.LENGTH_SHORT)
                        .show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because setupPage looks up views and the fragment
        // container inside it.
        setContentView(R.layout.activity_lovemeal_care_list);
        setupPage();


    }
}
