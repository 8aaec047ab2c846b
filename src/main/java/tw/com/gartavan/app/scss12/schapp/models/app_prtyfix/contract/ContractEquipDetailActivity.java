/*
 * Shows the equipment rows of one contract category and lets the user edit the category, delete an
 * item, or add equipment. Contract identifiers come from the launching Intent. onCreate installs
 * the toolbar, then initialize binds views, wires the buttons and requests the list. Every network
 * reply comes back through the ApiCallback methods and is dispatched on the tag string handed to
 * AuthApi, so the tags in requestEquipList and sendDeleteRequest must match the switch cases. A
 * loaded list replaces both equipData and items: the adapter draws rows from items, while the
 * edit, delete and new-equipment actions read equipData.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.core.ToolbarTag;

import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;

import app.net.AuthApi;

import app.session.SessionManager;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class ContractEquipDetailActivity extends AppCompatActivity implements ApiCallback, UploadResultHandler {
    private SchoolApp session;
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    /**
     * Backing list for EquipGroupAdapter, one JSONObject per row. It is replaced, not mutated, by
     * showEquipList, so getItemCount always reflects the latest load.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    private TextView contractNameText;
    private ImageView deleteButton, editButton;
    /**
     * Only itemParams is applied in this class, to each assignment view built by
     * createChildItemView. It must be set in initialize before any row is bound.
     */
    private LinearLayout.LayoutParams groupParams, childParams, itemParams;
    private String contractUuid;
    /**
     * Extras copied from the Intent. A missing extra stays null. contractUuid and mobile are
     * concatenated into both request URLs, and mlibNo identifies the item removed by the delete
     * request.
     */
    private String mobile, cntName, cntNo, cntStatus, mlibNo;
    /**
     * Starts as an empty object, so before the first successful load the editor receives "{}" and
     * the delete button finds no "list" and does nothing. After a load it holds {"list":
     * [...rows...]}.
     */
    private JSONObject equipData = new JSONObject();

    /**
     * Must run before showTitle and the request methods, which read these fields.
     */
    private void readIntentExtras() {
        cntName = getIntent().getStringExtra("cnt_name");
        cntNo = getIntent().getStringExtra("cnt_no");
        mlibNo = getIntent().getStringExtra("mlibno");
        cntStatus = getIntent().getStringExtra("cnt_status");
        contractUuid = getIntent().getStringExtra("contract_uuid");
        mobile = getIntent().getStringExtra("mobile");
    }

    /**
     * Opens the category editor with the current equipData under the key "eqipData". The request
     * code is 1, but onActivityResult reloads on RESULT_OK without checking the code.
     */
    private void openEditor() {
        Intent intent = new Intent(this, ContractConlibNewActivity.class);
        intent.putExtra("cnt_no", cntNo);
        intent.putExtra("isUpdate", true);
        intent.putExtra("eqipData", equipData.toString());
        startActivityForResult(intent, 1);
    }

    /**
     * Every row's new-equipment button ends here and passes the whole category, not the row that
     * was tapped.
     */
    private void openNewEquip() {
        Intent intent = new Intent(this, ContractEquipNewActivity.class);
        intent.putExtra("conlibData", equipData.toString());
        startActivityForResult(intent, 1);
    }

    /**
     * Order matters: the Intent extras and the bound views must exist before showTitle, the click
     * listeners and requestEquipList use them. The list request is asynchronous, so the
     * RecyclerView stays empty until onSuccess arrives.
     */
    private void initialize() {
        session = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        inflater = LayoutInflater.from(this);

        // dp values are converted to pixels for this screen's density, then truncated to int. For
        // example, 8 dp on a 2.0 density screen gives 16 px.
        int paddingSmall = (int) DisplayUtils.dpToPx(4.0f, this);
        int paddingMiddle = (int) DisplayUtils.dpToPx(8.0f, this);
        int paddingLarge = (int) DisplayUtils.dpToPx(16.0f, this);

        //dynamic layoutParam config
        groupParams = new LinearLayout.LayoutParams(-1, -2);
        groupParams.setMargins(0, paddingMiddle, 0, 0);

        childParams = new LinearLayout.LayoutParams(-1, -2);
        childParams.setMargins(paddingMiddle, paddingSmall, 0, 0);

        itemParams = new LinearLayout.LayoutParams(-1, -2);
        itemParams.setMargins(paddingMiddle, paddingSmall, 0, paddingSmall);

        readIntentExtras();

        bindViews();
        showTitle();
        setClickListeners();
        requestEquipList();
    }

    private void onNavigationClick(View view) {
        this.closePage();
    }

    private void showTitle() {
        // Produces the name followed by the number in full-width brackets, for example
        // "Pumps【C01】" for name "Pumps" and number "C01".
        contractNameText.setText(String.format("%s【%s】", cntName, cntNo));
    }

    private void bindViews() {
        deleteButton = findViewById(R.id.delBtn);
        editButton = findViewById(R.id.editBtn);
        contractNameText = findViewById(R.id.contNameText);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setClickListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONArray jarr = new JSONArray();
                    // Before any load, or if a load never completed, equipData has no "list". jarr
                    // then stays empty and the tap does nothing.
                    if (equipData.has("list")) {
                        jarr = equipData.getJSONArray("list");
                    }

                    if (jarr.length() > 0) {
                        // The confirmation names only the first row's mlibname, while the delete
                        // request sends mlibNo from the Intent extras.
                        String mlibName = jarr.getJSONObject(0).optString("mlibname");
                        String message = String.format("是否刪除 %s 品項", mlibName);
                        new AlertDialog.Builder(ContractEquipDetailActivity.this)
                                .setTitle(R.string.notice)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The deletion is sent only after the user confirms. The
                                        // neutral Cancel button dismisses without a request.
                                        sendDeleteRequest();
                                    }
                                })
                                .setNeutralButton(R.string.cancel, null)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showEquipList(JSONArray eqArray) {
        // An empty result shows a dialog that cannot be cancelled, and its only button finishes
        // the page. Because deleteeqip triggers a reload, deleting the last item also closes the
        // screen here.
        if (eqArray.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到專案品項資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        // A fresh list and a fresh adapter are built on every load. A reload after an edit
        // therefore replaces the rows instead of adding to them.
        // The rows are the category joined with its equipment: edit, delete and new equipment read it.
        equipData = new JSONObject(java.util.Collections.singletonMap("list", eqArray));
        items = new ArrayList<>();
        for (int i = 0; i < eqArray.length(); i++) {
            try {
                // A non-object element is logged and skipped, so items can be shorter than
                // eqArray.
                items.add(eqArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        System.out.println("mineList = " + items);
        EquipGroupAdapter adapter = new EquipGroupAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    private void requestEquipList() {
        String tagName = "getContractEqips";
        // The tag "getContractEqips" is how onSuccess knows to route the reply to showEquipList.
        // The para object is empty; the contract id and mobile travel in the URL path and query.
        String urlExt = "web-maintain/res/oauth_data/prty_api/getContractEqips/" + contractUuid + "?mobile=" + mobile;
        JSONObject para = new JSONObject();

        AuthApi auth = new AuthApi(this);
        auth.getRequestWithParam(tagName, session.getTargetUrlBase(), urlExt, para, session.getAuthCode(), 0);
    }

    private void sendDeleteRequest() {
        String tagName = "deleteeqip";
        // Posts {"method":"remove","mlibno":mlibNo} under the tag "deleteeqip". On success the
        // callbacks call requestEquipList to redraw from the server's current state.
        String urlExt = "web-prtyfix/service/oauth_data/conlib/update/" + contractUuid + "?mobile=" + mobile;
        JSONObject para = new JSONObject();
        try {
            para.put("method", "remove");
            para.put("mlibno", mlibNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AuthApi auth = new AuthApi(this);
        auth.postRequestWithParam(tagName, session.getTargetUrlBase(), urlExt, para, session.getAuthCode());
    }

    private View createChildItemView(JSONObject obj, String unit) {
        // Inflated without a parent, so the layout file's root parameters are not applied. The
        // explicit setLayoutParams with itemParams supplies width, height and margins instead.
        View child_item_view = inflater.inflate(R.layout.activity_contract_detail_child_item_sch, null);
        child_item_view.setLayoutParams(itemParams);

        LinearLayout layout = child_item_view.findViewById(R.id.layout);
        TextView titleText = child_item_view.findViewById(R.id.titleText);
        TextView countText = child_item_view.findViewById(R.id.countText);

        // Gives each assignment chip a rounded two-colour background with 5-unit padding on every
        // side.
        DrawableBuilder.getInstance(this)
                .colorPairHex("#0ac4a0", "#439688")
                .cornerRadiusPx(2.0f)
                .padding(5.0f, 5.0f, 5.0f, 5.0f)
                .applyTo(layout);

        String getschname = "";
        int amount = 0;

        // Missing keys keep the defaults "" and 0. If a read throws, both setText calls are
        // skipped and the views keep their layout text.
        try {
            if (obj.has("getschname")) {
                getschname = obj.getString("getschname");
            }
            if (obj.has("amount")) {
                amount = obj.getInt("amount");
            }

            titleText.setText(getschname);
            // Count and unit are separated by a space, for example amount 3 and unit "台" give "3
            // 台". The group row joins them without a space.
            countText.setText(String.format("%d %s", amount, unit));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return child_item_view;
    }

    //region ApiCallback
    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        Logger.log("ContractEquipDetailActivity", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        // Both onSuccess overloads dispatch the same three tags in the same way, so a tag added to
        // one must be added to the other. Unknown tags are ignored.
        switch (apiName) {
            case "getContractEqips":
                Log.d("ContractEquipDetailActivity", "here_para = " + para);
                Log.d("ContractEquipDetailActivity", "here_extra = " + extra);
                showEquipList(para);

                break;

            case "updateconlib":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                // Tells the launching screen the save succeeded before this page closes.
                setResult(Activity.RESULT_OK);
                finish();
                break;

            case "deleteeqip":
                // Reloading after a delete, rather than removing the row locally, keeps equipData
                // and items consistent with the server.
                requestEquipList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log("ContractEquipDetailActivity", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            // Falls back to the unknown-error string when the reply has no "message".
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);

            // Keeps only the text after the first colon: "E01:Not found" becomes "Not found". With
            // no colon, indexOf returns -1 and substring(0) keeps the whole message.
            message = message.substring(message.indexOf(":") + 1);
            System.out.println("message = " + message);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject t, String apiName) {
        // Transport-level failures take the same message trimming and dialog path as onFail.
        Log.e("ContractEquipDetailActivity", "ApiName = " + apiName + " para = " + t);
        try {
            String message = t.has("message") ? t.getString("message") : getString(R.string.unkoown_error);

            message = message.substring(message.indexOf(":") + 1);
            System.out.println("message = " + message);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray t, String apiName, JSONObject u) {
        Log.i("ContractEquipDetailActivity", "ApiName = " + apiName + " para = " + t);
        switch (apiName) {
            case "getContractEqips":
                Log.d("ContractEquipDetailActivity", "here_para = " + t);
                Log.d("ContractEquipDetailActivity", "here_extra = " + u);
                showEquipList(t);

                break;

            case "updateconlib":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_OK);
                finish();
                break;

            case "deleteeqip":
                requestEquipList();
                break;
            default:
                break;
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both editor screens return here. Any RESULT_OK, whatever the request code, triggers a
        // full reload through requestEquipList and showEquipList.
        if (resultCode == Activity.RESULT_OK) {
            requestEquipList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contract_equip_detail);
        // Registers this screen with the application object, which keeps a reference to it.
        SchoolApp.getInstance().addActivity(this);

        // The toolbar is installed before initialize, which needs the content view set by
        // setContentView for findViewById.
        setupToolbar();

        this.initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press finishes the page. Auto-repeated key events, with a repeat
        // count above zero, fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rows are drawn directly from the enclosing activity's items and inflater, so the adapter
     * sees whatever list showEquipList installed. The Context argument is not stored.
     */
    public class EquipGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private String[] colors = new String[]{"#dd5353", "#0088b1", "#0ac4a0"};

        public EquipGroupAdapter(Context context) {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_contract_equip_detail_group_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            getItemViewType(position);
            JSONObject obj = items.get(position);
            GroupViewHolder gr_holder = (GroupViewHolder) holder;

            try {
                String eqipname = obj.has("eqipname") ? obj.getString("eqipname") : "";
                String eqipspec = obj.has("eqipspec") ? obj.getString("eqipspec") : "";
                String sdate = obj.has("sdate") ? obj.getString("sdate") : "";
                String edate = obj.has("edate") ? obj.getString("edate") : "";
                // Both dates go through DateUtil.formatDate with the same arguments and are joined
                // by "至", so one missing date still yields a string of the form "X 至 ".
                String dur_date = String.format("%s 至 %s", DateUtil.formatDate(sdate, true, "72"), DateUtil.formatDate(edate, true, "72"));
                String amount = obj.has("amount") ? obj.getString("amount") : "";
                String unit = obj.has("unit") ? obj.getString("unit") : "";

                String fixtype = obj.has("fixtype") ? obj.getString("fixtype") : "";
                // optInt returns 0 when "fixday" is absent or not a number, so a fixtype without a
                // day count shows "0個工作天" or "0個日曆天".
                int fixday = obj.optInt("fixday");

                String fixtype_str = "";
                // fixtype "1" counts working days and "2" calendar days: fixtype "1" with fixday 5
                // gives "5個工作天". Any other value leaves the text empty.
                if (fixtype.equals("1")) {
                    fixtype_str = String.format("%d個工作天", fixday);
                } else if (fixtype.equals("2")) {
                    fixtype_str = String.format("%d個日曆天", fixday);
                }

                gr_holder.libNameText.setText(String.format("%s【%s】", eqipname, eqipspec));
                gr_holder.amountText.setText(amount + unit);
                gr_holder.durDateText.setText(dur_date);
                gr_holder.fixTypeText.setText(fixtype_str);

                JSONArray assigns = obj.has("assigns") ? obj.getJSONArray("assigns") : new JSONArray();
                // Holders are recycled between positions, so the previous row's assignment views
                // must be cleared before this row's are added, or they would pile up.
                gr_holder.equipLayout.removeAllViews();
                for (int i = 0; i < assigns.length(); i++) {
                    JSONObject child_obj = assigns.getJSONObject(i);
                    // Each assignment reuses the group's unit, so its count reads in the same unit
                    // as the group total.
                    gr_holder.equipLayout.addView(createChildItemView(child_obj, unit));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        class GroupViewHolder extends RecyclerView.ViewHolder {
            TextView libNameText, durDateText, amountText, fixTypeText;
            LinearLayout equipNewButton;
            LinearLayout equipLayout, layout;

            GroupViewHolder(View view) {
                super(view);

                libNameText = view.findViewById(R.id.libNameText);
                durDateText = view.findViewById(R.id.durDateText);
                amountText = view.findViewById(R.id.amountText);
                fixTypeText = view.findViewById(R.id.fixTypeText);

                equipLayout = view.findViewById(R.id.equipLayout);
                layout = view.findViewById(R.id.layout);
                equipNewButton = view.findViewById(R.id.equipNewBtn);

                // The listener is set once per holder, not per bind, because it does not depend on
                // the row position.
                equipNewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNewEquip();
                    }
                });
            }
        }
    }

    //region Toolbar
    public void setupToolbar() {
        NavigationBarFragment navVC = NavigationBarFragment.newInstance(this);
        navVC.addLeftView(navVC.createImageView(R.drawable.icon_chevron_left, null, null, -1, this::onNavigationClick));
        navVC.setTitle("專案類別詳情");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // The first install adds the bar to the empty container. If a fragment is already there it
        // is replaced, and the change goes onto the back stack under the ToolbarTag name.
        // commitAllowingStateLoss lets this run even after the activity's state has been saved.
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, navVC);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navVC);
            transaction.addToBackStack(ToolbarTag.class.getSimpleName());
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The toolbar's back arrow calls this through onNavigationClick and finishes without setting a
     * result.
     */
    public void closePage() {
        finish();
    }
    //endregion
}
