/*
 * Loads the meal pack list for the signed-in user and either jumps straight to one pack or lists
 * all packs. onCreate calls startLoading, which shows a progress dialog, builds the header and
 * checks the role through LovemealRoles.resolveRole. If the role check passes, the list request is
 * sent, and the asynchronous reply reaches onSuccess or onFail. On success, handleResult either
 * opens a single pack's screen (school scope) or fills the shared packs list that PackAdapter
 * renders. LovemealRoles holds the resolved role and the chosen pack, and both the school-scope
 * path and row clicks store the pack there before starting the next screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.core.ApiCallback4;
import app.core.SchoolApp;
import app.core.Logger;
import app.core.ModelTopFragment;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.callback.ApiCallback;

import app.net.AuthApi;

import app.variant.AppVariant;

import app.session.SessionManager;

import model.UserInfo;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * 愛心餐袋卷主畫面Activity
 */
public class LovemealMain extends AppCompatActivity
    implements ApiCallback4, ApiCallback {



    /**
     * Assigned in startLoading and later read by requestMealPackList for the base URL and auth
     * code, so the request must not run before startLoading sets it.
     */
    private SchoolApp schoolApp;
    /**
     * Shown in startLoading. It is dismissed when the role is rejected, when the request fails, or
     * after a successful list result has been handled.
     */
    private ProgressDialog progressDialog;
    /**
     * Header fragment placed in R.id.modeltopLayout. setupTopFragment creates a new instance on
     * every call.
     */
    private ModelTopFragment menuFragment;
    private RecyclerView recyclerView;
    /**
     * Created lazily by the first showPacks call. While it is null, showPacks treats the next
     * result as the first fill rather than a refresh. It reads the outer packs list directly
     * instead of keeping its own copy.
     */
    private PackAdapter adapter;


    /** log */
    private final String logTag = "LovemealMain";

    /** 所有場域均會用到 */
    private ArrayList<JSONObject> packs = new ArrayList<>();
    /**
     * Session user info. Its identity ("par" or "std") is one of the two inputs that pick the row
     * layout in PackAdapter.
     */
    private UserInfo sessionStore = SessionManager.getInstance(this).getUserInfo();


    /** 格式化數字 */
    private String formatCount(String value)
    {
        // Returns an empty string unchanged. Any other value is parsed as an int and grouped by
        // thousands, e.g. "1234567" becomes "1,234,567". Text that is not a whole number, or a
        // value beyond the int range, makes parseInt throw NumberFormatException, and this method
        // does not catch it.
        return "".equals(value) ? value :
           new DecimalFormat(",###").format(Integer.parseInt(value));
    }

    private void startLoading()
    {
        // Fetched first because requestMealPackList reads the target URL base and auth code from
        // it.
        schoolApp = SchoolApp.getInstance();

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.show();

        // The header is attached and the RecyclerView is looked up before the role check, so
        // showPacks can use recyclerView once a result arrives.
        setupTopFragment();
        bindRecycler();

        /** Check whether the current user's role may use this feature. */
        boolean foundRole = LovemealRoles.resolveRole();
        // A rejected role closes the dialog and shows a non-cancelable alert. Only its confirm
        // button closes the activity, and no request is ever sent.
        if (!foundRole) {

            this.progressDialog.dismiss();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setCancelable(false)
                    .setMessage("本功能開放對象：局/校端之管理權、導師、家長、學生，謝謝！")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            return;
        }

        // The request is asynchronous. Its reply comes back through onSuccess or onFail, and the
        // progress dialog stays up until then.
        this.requestMealPackList();
    }


    /**
     * Rebuilds packs from the reply array. Entries that cannot be read as JSON objects are printed
     * and skipped, so packs may end up shorter than data.length().
     */
    private void showPacks(JSONArray data) {

        // Clearing first makes a later result replace the list instead of appending to it.
        this.packs.clear();
        for(int i=0 ; i<data.length(); i++) {

            try {
                JSONObject pack = data.getJSONObject(i);
                packs.add(pack);

            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
        }

        // On the first call, this sets the layout manager and attaches a new adapter. Later calls
        // only notify, because the adapter reads packs directly through getItemCount and
        // onBindViewHolder.
        if(adapter == null) {

            this.adapter = new PackAdapter(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);

        } else {
            this.adapter.notifyDataSetChanged();
        }
    }


    /**
     * Must run before showPacks, which uses recyclerView without a null check.
     */
    private void bindRecycler() {
        this.recyclerView = findViewById(R.id.recyclerView);
    }


    /** header */
    private void setupTopFragment()
    {
        // When the container is empty, the header is added. Otherwise it replaces the existing
        // fragment and is pushed on the back stack, so Back first restores the earlier header.
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved, at the risk of the change not being restored.
        FragmentManager m = this.getSupportFragmentManager();
        FragmentTransaction trans = m.beginTransaction();
        Fragment prev = m.findFragmentById(R.id.modeltopLayout);

        menuFragment = ModelTopFragment.newInstance("餐食券",1);
        if(prev == null) {
            trans.add(R.id.modeltopLayout, menuFragment);
            trans.commitAllowingStateLoss();
        } else {

            trans.replace(R.id.modeltopLayout, menuFragment);
            trans.addToBackStack(ModelTopFragment.class.getSimpleName());
            trans.commitAllowingStateLoss();
        }
    }


    /** Actions that will be invoked whenever pack list completes. */
    private void handleResult(JSONArray data, boolean isSchoolScope)
    {
        // In school scope the list is never shown. Only the first pack is used: an empty array or
        // a blank uuid shows a toast and closes the activity, and any other entries are ignored.
        if(isSchoolScope) {

            if(data.length() == 0) {

                Toast.makeText(this,
                    "目前尚未有任何餐食券活動",
                    Toast.LENGTH_SHORT)
                        .show();

                finish();
                return;
            }

            JSONObject pack = data.optJSONObject(0);
            String packUuid = pack.optString("uuid");
            if(StringUtil.isBlank(packUuid)) {

                Toast.makeText(this,
                    "餐食券活動資料異常",
                        Toast.LENGTH_SHORT)
                    .show();

                finish();
                return;
            }
            // The selected pack is stored in LovemealRoles before the next screen starts, matching
            // what the row click handlers do.
            LovemealRoles.setMealPack(pack);

            String role = LovemealRoles.getRole();
            // Only "std" and "par" go to LovemealStdDetail. Every other role, including all
            // management roles, goes to LovemealStatList. Both screens receive the pack uuid as
            // the "pack_uuid" extra.
            if ("std".equals(role) || "par".equals(role)) {

                Intent intentToLovemealStdDetail = new Intent(this, LovemealStdDetail.class);
                intentToLovemealStdDetail.putExtra("pack_uuid", packUuid);
                startActivity(intentToLovemealStdDetail);

            } else {

                Intent intentToLovemealStatList = new Intent(this, LovemealStatList.class);
                intentToLovemealStatList.putExtra("pack_uuid", packUuid);
                startActivity(intentToLovemealStatList);
            }


            /** 直接關閉頁面 */
            finish();
            return;
        }

        // Outside school scope, the whole reply array becomes the row list.
        showPacks(data);
    }


    /** Request the meal pack list; the result arrives under the alias "getMealPackList". */
    private void requestMealPackList()
    {
        // Sends an empty JSON parameter object with the auth code. The first argument is the alias
        // that onSuccess matches in its switch to route the reply back to handleResult.
        AuthApi api = new AuthApi(this);
        api.getRequestWithParam(
            "getMealPackList",
            schoolApp.getTargetUrlBase(),
            "web-lovemeal/res/oauth_data/gen/fd_pack/fd_pack_list",
            new JSONObject(),
            schoolApp.getAuthCode(), 0);
    }





    /**
     *   --------------- Callback function  ---------------
     */

    /** 返回鍵 */
    @Override
    public void onTopBarBack() {
        // The top bar back action closes this screen without asking for confirmation.
        finish();
    }


    /**
     * The primary and secondary top bar actions have no behavior on this screen.
     */
    @Override
    public void onTopBarAction() {}


    @Override
    public void onFail(String apiName, java.lang.String returnCode, JSONObject para) {

        // The failure is logged, the loading dialog is closed and a message is shown.
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode  + " para = " + para);
        // After a failure, the activity stays open with whatever list it already had, and there is
        // no retry.
        progressDialog.dismiss();
        Toast.makeText(this, "資料讀取失敗，請稍後再試", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onTopBarSecondaryAction() {}

    @Override
    public void onSuccess(String apiName, java.lang.String returnCode, JSONObject extra, JSONArray para) {

        Logger.log(logTag, "ApiName = "
            + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        // Only the "getMealPackList" alias is acted on. Any other alias is just logged.
        switch (apiName) {

            case "getMealPackList":

                handleResult(para, LovemealRoles.isSchoolScope());
                // The dismiss runs after handleResult even when handleResult has called finish(),
                // because finish() only schedules closing and does not stop this method.
                progressDialog.dismiss();
                break;

            default:

                break;
        }
    }



    /**
     *  Lifecycle cycle
     */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before startLoading, which looks up the recycler view and the
        // header container in it.
        setContentView(R.layout.activity_lovemeal_main);

        this.startLoading();
    }


    @Override
    protected void onResume() {
        // Nothing reloads here, so returning from a detail screen shows the list as it was loaded
        // in onCreate.
        super.onResume();
    }





    /**  -- Adapter class and block  : "PackAdapter" --
     *
     *      Configure templates
     *          1. 管理權 layout:
     *          java    ----------->  PackAdapter.AdminViewHolder
     *          xml     ----------->  activity_lovemeal_main_items.xml
     *
     *          2. 家長 & 學生 layout:
     *          java    -----------> PackAdapter.StudentViewHolder
     *          xml     -----------> activity_lovemeal_main_par_items.xml
     *
     */

    private class PackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private LayoutInflater inflater;


        public PackAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }


        @Override
        public int getItemCount() {
            // The count comes from the outer packs list, so every change to packs must be followed
            // by notifyDataSetChanged, which showPacks does.
            return packs.size();
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            JSONObject pack = packs.get(position);

            // The student layout is used only when AppVariant.matchesAnyVariant(3) is true and the
            // session identity is "par" or "std". Every other combination uses the admin layout.
            // onCreateViewHolder uses the same test, so the casts below match the created holder,
            // and changing one test without the other would cause ClassCastException.
            if (!AppVariant.matchesAnyVariant(3) ||
                !("par".equals(sessionStore.getIdentity()) || "std".equals(sessionStore.getIdentity()))) { // Staff view (bureau/sch admin).

                AdminViewHolder holder = (AdminViewHolder) holder1;

                holder.fillData(pack);
            }
            else { // Student view

                StudentViewHolder holder = (StudentViewHolder) holder1;

                holder.fillData(pack);
            }
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            // getItemViewType is not overridden, so every row shares one view type and the whole
            // list uses a single layout chosen by this test.
            if (!AppVariant.matchesAnyVariant(3) ||
                !("par".equals(sessionStore.getIdentity()) || "std".equals(sessionStore.getIdentity()))) { // Staff view (bureau/sch admin).

                view = this.inflater.inflate(R.layout.activity_lovemeal_main_items, parent, false);
                return new AdminViewHolder(view);
            }
            else { // Student view

                view = this.inflater.inflate(R.layout.activity_lovemeal_main_par_items, parent, false);
                return new StudentViewHolder(view);
            }
        }



        /**
         * ViewHolder class for 教職人員.
         */
        class AdminViewHolder extends RecyclerView.ViewHolder {


            ConstraintLayout rootLayout;
            TextView titleText, subTitleText, endTimeText;
            LinearLayout peopleLayout, mealLayout, moneyLayout, unreceivedMealLayout;
            TextView peopleCountText, peopleSideline, mealCountText, moneyText, unreceivedMealCountText;
            TextView countTitleText1, countTitleText2, countTitleText3, countTitleText4;

            LinearLayout careLayout;
            TextView careCountText;



            /**
             * Looks up every view once, when the holder is created. All the ids must exist in
             * activity_lovemeal_main_items.
             */
            public AdminViewHolder(View view) {
                super(view);

                rootLayout = view.findViewById(R.id.layout);

                //Title layout
                titleText = view.findViewById(R.id.titleText);
                subTitleText = view.findViewById(R.id.subTitleText);
                endTimeText  = view.findViewById(R.id.endTimeText);

                //Count layout
                peopleLayout = view.findViewById(R.id.peopleLayout);
                mealLayout = view.findViewById(R.id.mealLayout);
                moneyLayout = view.findViewById(R.id.moneyLayout);
                unreceivedMealLayout = view.findViewById(R.id.unreceivedMealLayout);

                //Count text
                peopleCountText = view.findViewById(R.id.peopleCountText);
                peopleSideline = view.findViewById(R.id.peopleSideline);
                mealCountText = view.findViewById(R.id.mealCountText);
                moneyText = view.findViewById(R.id.moneyText);
                unreceivedMealCountText = view.findViewById(R.id.unreceivedMealCountText);

                //Count title text
                countTitleText1 = view.findViewById(R.id.countTitleText1);
                countTitleText2 = view.findViewById(R.id.countTitleText2);
                countTitleText3 = view.findViewById(R.id.countTitleText3);
                countTitleText4 = view.findViewById(R.id.countTitleText4);


                // Care layout
                careLayout = view.findViewById(R.id.careLayout);
                careCountText = view.findViewById(R.id.careCountText);

            }


            /**
             * The pink border on the care block is applied on every bind. "1" gives a white,
             * raised card with colored counts, while "0" gives a flat gray card and hides the care
             * block. Any other value leaves the colors from the holder's previous binding.
             */
            private void applyStyle(String rowStyle) {

                //Create care layout stroke
                DrawableBuilder.getInstance(LovemealMain.this)
                                .cornerRadiusPx(6f)
                                .strokeHex(1f, "#ee3d83")
                                .secondaryStrokeHex(1f, "#ee3d83")
                                .padding(2f, 2f, 24f, 24f)
                                .applyTo(careLayout);

                switch (rowStyle) {
                    case "1":

                        DrawableBuilder.getInstance(LovemealMain.this)
                                .solidColorHex("#ffffff")
                                .cornerRadiusPx(6f)
                                .applyTo(rootLayout);

                        rootLayout.setElevation(2f);
                        this.titleText.setTextColor(Color.parseColor("#000000"));
                        this.countTitleText1.setTextColor(Color.parseColor("#8e99aa"));
                        this.countTitleText2.setTextColor(Color.parseColor("#8e99aa"));
                        this.countTitleText3.setTextColor(Color.parseColor("#8e99aa"));
                        this.countTitleText4.setTextColor(Color.parseColor("#8e99aa"));

                        this.peopleCountText.setTextColor(Color.parseColor("#265ac9"));
                        this.mealCountText.setTextColor(Color.parseColor("#3e9d21"));
                        this.moneyText.setTextColor(Color.parseColor("#ef7922"));
                        this.unreceivedMealCountText.setTextColor(Color.parseColor("#ef7922"));
                        break;

                    case "0":

                        DrawableBuilder.getInstance(LovemealMain.this)
                                .solidColorHex("#f8f8f8")
                                .cornerRadiusPx(6f)
                                .applyTo(rootLayout);

                        rootLayout.setElevation(0f);
                        this.titleText.setTextColor(Color.parseColor("#888888"));
                        this.countTitleText1.setTextColor(Color.parseColor("#818181"));
                        this.countTitleText2.setTextColor(Color.parseColor("#818181"));
                        this.countTitleText3.setTextColor(Color.parseColor("#818181"));
                        this.countTitleText4.setTextColor(Color.parseColor("#818181"));

                        this.peopleCountText.setTextColor(Color.parseColor("#818181"));
                        this.mealCountText.setTextColor(Color.parseColor("#818181"));
                        this.moneyText.setTextColor(Color.parseColor("#818181"));
                        this.unreceivedMealCountText.setTextColor(Color.parseColor("#818181"));

                        // This overrides the VISIBLE set by applyRoleVisibility. That is why
                        // fillData calls applyRoleVisibility first: an ended pack hides the care
                        // count even for management roles.
                        careLayout.setVisibility(View.GONE);
                        break;
                }
            }


            /**
             * Management roles show people, money, care and end time and hide the unreceived
             * count, while "std" and "par" get the reverse. The role comes from LovemealRoles, not
             * from the session identity, so a student role can still land in this admin layout
             * when the variant test fails. Any other role string leaves the visibility set by an
             * earlier binding.
             */
            private void applyRoleVisibility(String role) {

                switch (role) {
                    case "bureau_manage":
                    case "sch_manage"   :
                    case "sch_edit"     :
                        this.mealLayout.setVisibility(View.VISIBLE);
                        this.unreceivedMealLayout.setVisibility(View.GONE);
                        this.peopleLayout.setVisibility(View.VISIBLE);
                        this.peopleSideline.setVisibility(View.VISIBLE);
                        this.moneyLayout.setVisibility(View.VISIBLE);
                        this.careLayout.setVisibility(View.VISIBLE);
                        this.endTimeText.setVisibility(View.VISIBLE);
                        break;

                    case "std":
                    case "par":
                        this.mealLayout.setVisibility(View.VISIBLE);
                        this.unreceivedMealLayout.setVisibility(View.VISIBLE);
                        this.peopleLayout.setVisibility(View.GONE);
                        this.peopleSideline.setVisibility(View.GONE);
                        this.moneyLayout.setVisibility(View.GONE);
                        this.careLayout.setVisibility(View.GONE);
                        this.endTimeText.setVisibility(View.GONE);
                        break;
                }
            }


            /**
             * Missing counts default to "0". Only the amount and the unreceived count go through
             * formatCount, so for example amount_count "25000" shows as "$25,000", while the
             * people, meal and care counts are shown exactly as received.
             */
            private void fillData(JSONObject data) {

                final String uuid = data.optString("uuid");
                final String packName = data.optString("pack_name", "–·–");
                final String packEndTime = DateUtil.formatDate(DateUtil.now(8));
                final String bgnDate = DateUtil.formatDate(data.optString("bgndate"));
                final String endDate = DateUtil.formatDate(data.optString("enddate"));
                final String fdStdPakAccumulateCount = data.optString("fd_stdpak_accumulate_count", "0");
                final String fdRowCount = data.optString("fd_row_count", "0");
                final String amountCount = data.optString("amount_count", "0");
                final String amountCountForStr = formatCount(amountCount);
                final String careCount = data.optString("care_count", "0");
                final String unFdRowCount = data.optString("un_fd_row_count", "0");
                final String unFdRowCountForStr = formatCount(unFdRowCount);


                // The raw enddate is compared as a string with DateUtil.now(8). Equal or later
                // marks the row active ("1"), and anything earlier marks it ended ("0").
                String rowStyle =
                        data.optString("enddate").compareTo(DateUtil.now(8)) >= 0 ? "1" : "0";

                // The role is applied before the style because applyStyle may hide the care block
                // again for ended rows.
                String role = LovemealRoles.getRole();
                this.applyRoleVisibility(role);
                this.applyStyle(rowStyle);

                this.titleText.setText(packName);

                this.subTitleText.setText("統計期間 " +
                        String.format("%s~%s", bgnDate, endDate));
                this.peopleCountText.setText(fdStdPakAccumulateCount + "人");
                this.mealCountText.setText(fdRowCount + "份");
                this.moneyText.setText("$" + amountCountForStr);
                this.endTimeText.setText("");
                this.careCountText.setText(careCount + "人");
                this.unreceivedMealCountText.setText(unFdRowCountForStr + "份");

                // Only active rows respond to clicks. Ended rows clear the listener so a recycled
                // holder does not keep the click from an earlier active row. A click stores this
                // pack in LovemealRoles and routes by role just as handleResult does, using the
                // uuid captured for this binding.
                if (rowStyle.equals("1")) { // Activity in progress.

                    rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //暫存點選的 pack
                            LovemealRoles.setMealPack(data);

                            String role =
                                LovemealRoles.getRole();
                            if ("std".equals(role) || "par".equals(role)) {

                                Intent intentToLovemealStdDetail = new Intent(LovemealMain.this, LovemealStdDetail.class);
                                intentToLovemealStdDetail.putExtra("pack_uuid", uuid);
                                startActivity(intentToLovemealStdDetail);

                            } else {

                                Intent intentToLovemealStatList = new Intent(LovemealMain.this, LovemealStatList.class);
                                intentToLovemealStatList.putExtra("pack_uuid", uuid);
                                startActivity(intentToLovemealStatList);
                            }
                        }
                    });
                } else {
                    rootLayout.setOnClickListener(null);
                }
            }

        }



        /**
         * ViewHolder class for 家長 & 學生.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {


            ConstraintLayout background;
            TextView titleText, subTitleText;
            LinearLayout canTakeLayout, mealLayout, unreceivedMealLayout;
            TextView canTakeCountText, mealCountText, unreceivedMealCountText;
            TextView mealTitle, unreceivedMealTitle, canTakeTitle;

            LinearLayout memoLayout;
            TextView memoText;


            /**
             * All the ids must exist in activity_lovemeal_main_par_items.
             */
            public StudentViewHolder(View view) {
                super(view);

                this.background = view.findViewById(R.id.bg);

                this.titleText = view.findViewById(R.id.titleText);
                this.subTitleText = view.findViewById(R.id.subTitleText);

                this.canTakeLayout = view.findViewById(R.id.canTakeLayout);
                this.mealLayout = view.findViewById(R.id.mealLayout);
                this.unreceivedMealLayout = view.findViewById(R.id.unreceivedMealLayout);
                this.canTakeCountText = view.findViewById(R.id.canTakeCountText);
                this.mealCountText = view.findViewById(R.id.mealCountText);
                this.unreceivedMealCountText = view.findViewById(R.id.unreceivedMealCountText);

                this.mealTitle = view.findViewById(R.id.mealTitle);
                this.unreceivedMealTitle  = view.findViewById(R.id.unreceivedMealTitle );
                this.canTakeTitle = view.findViewById(R.id.canTakeTitle);

                this.memoLayout = view.findViewById(R.id.memoBg);
                this.memoText = view.findViewById(R.id.memoText);
            }


            /**
             * Both states paint the can-take and memo blocks the same way. They differ only in the
             * card color, elevation and text colors. Any other value leaves the styling from the
             * holder's previous binding.
             */
            private void applyStyle(String rowStyle) {
                switch (rowStyle) {
                    case "1":

                        DrawableBuilder.getInstance(LovemealMain.this)
                            .solidColorHex("#ffffff")
                            .cornerRadiusPx(10f)
                            .applyTo(background);

                        DrawableBuilder.getInstance(LovemealMain.this)
                            .solidColorHex("#fff8e5")
                            .cornerRadiusPx(10f)
                            .applyTo(canTakeLayout);

                        DrawableBuilder.getInstance(LovemealMain.this)
                            .solidColorHex("#edf6ff")
                            .cornerRadii(0f, 0f, 10f, 10f)
                            .applyTo(memoLayout);

                        background.setElevation(2f);
                        this.titleText.setTextColor(Color.parseColor("#000000"));

                        this.canTakeTitle.setTextColor(Color.parseColor("#9b6000"));
                        this.mealTitle.setTextColor(Color.parseColor("#8e99aa"));
                        this.unreceivedMealTitle.setTextColor(Color.parseColor("#8e99aa"));

                        this.canTakeCountText.setTextColor(Color.parseColor("#ff8001"));
                        this.mealCountText.setTextColor(Color.parseColor("#3e9d21"));
                        this.unreceivedMealCountText.setTextColor(Color.parseColor("#ef7922"));
                        break;

                    case "0":

                        DrawableBuilder.getInstance(LovemealMain.this)
                                .solidColorHex("#f8f8f8")
                                .cornerRadiusPx(10f)
                                .applyTo(background);

                        DrawableBuilder.getInstance(LovemealMain.this)
                                .solidColorHex("#fff8e5")
                                .cornerRadiusPx(10f)
                                .applyTo(canTakeLayout);

                        DrawableBuilder.getInstance(LovemealMain.this)
                                .solidColorHex("#edf6ff")
                                .cornerRadii(0f, 0f, 10f, 10f)
                                .applyTo(memoLayout);

                        background.setElevation(0f);
                        this.titleText.setTextColor(Color.parseColor("#888888"));

                        this.canTakeTitle.setTextColor(Color.parseColor("#818181"));
                        this.mealTitle.setTextColor(Color.parseColor("#818181"));
                        this.unreceivedMealTitle.setTextColor(Color.parseColor("#818181"));

                        this.canTakeCountText.setTextColor(Color.parseColor("#818181"));
                        this.mealCountText.setTextColor(Color.parseColor("#818181"));
                        this.unreceivedMealCountText.setTextColor(Color.parseColor("#818181"));
                        break;
                }
            }

            /**
             * Reads different keys than the admin row. The can-take count comes from
             * today_fd_row_count, the meal count from fd_row_count and the unreceived count from
             * un_fd_row_count. Each defaults to "0" and none goes through formatCount.
             */
            private void fillData(JSONObject data) {

                String uuid = data.optString("uuid");
                String packName = data.optString("pack_name", "–·–");
                String bgndate = DateUtil.formatDate(data.optString("bgndate"));
                String enddate = DateUtil.formatDate(data.optString("enddate"));

                String fdRowCount = data.optString("today_fd_row_count", "0");
                String fdStdPakAccumulateCount = data.optString("fd_row_count", "0");
                String unFdStdPakAccumulateCount = data.optString("un_fd_row_count", "0");
                String rowStyle =
                    data.optString("enddate").compareTo(DateUtil.now(8)) >= 0 ? "1" : "0";

                // befnum and expnum default to 0 and are inserted as day counts into the memo. For
                // example, befnum 2 and expnum 1 produce "可提前2天領取，可延後1天領取".
                int doPDays = data.optInt("befnum", 0);
                int doLDays = data.optInt("expnum", 0);


                applyStyle(rowStyle);
                this.titleText.setText(packName);
                this.subTitleText.setText(
                     "統計期間 " + String.format("%s~%s", bgndate, enddate)
                );


                this.canTakeCountText.setText(fdRowCount + "份");
                this.mealCountText.setText(fdStdPakAccumulateCount + "份");
                this.unreceivedMealCountText.setText(unFdStdPakAccumulateCount + "份");

                String memoStr = String.format(
                     "※貴校設定領餐規則：可提前%d天領取，可延後%d天領取。", doPDays, doLDays) +
                     "\n※列印小白單的當日，需將所有印出來的小白單都換完哦！";
                memoText.setText(memoStr);

                // Follows the same active-row rule as the admin row, but a click always opens
                // LovemealStdDetail regardless of role. Ended rows clear any recycled listener.
                if (rowStyle.equals("1")) {
                    background.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Preserve meal pack for reference.
                            LovemealRoles.setMealPack(data);

                            Intent intentToLovemealStdDetail = new Intent(LovemealMain.this, LovemealStdDetail.class);
                            intentToLovemealStdDetail.putExtra("pack_uuid", uuid);
                            startActivity(intentToLovemealStdDetail);
                        }
                    });
                } else {
                    background.setOnClickListener(null);
                }
            }

        }
    }
}
