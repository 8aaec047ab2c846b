/*
 * Builds the counseling home screen: a two-column grid of menu cards and a layout of count views,
 * both filled from two server requests sent at startup. The grid starts with one card. The
 * getPeoData reply stores the person record in CounselingHelper.peoData and adds more cards, one
 * of which appears only when serv_desc contains a given word. The getCslCount reply rebuilds the
 * count views. The activity and CounselingMenuAdapter share the menuItems list; the adapter sorts
 * it in place by each item's sort value, and a tap opens a different activity for each card name.
 * Failures show the server's message in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.counseling;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.models.counseling.CounselingHelper;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

import app.net.CounselingApi;

/**
 * Replies from CounselingApi arrive in onSuccess and onFailure, keyed by the same request name
 * that was passed when the request was made.
 */
public class CounselingActivity extends BaseActivity
        implements UploadResultHandler {
    /**
     * Log tag is the simple class name, the part after the last dot.
     */
    private final String tag =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp userSession;
    private UserInfo apiHelper;
    private ProgressDialog loadingDialog;

    private AlleTextView titleText;
    private LinearLayout menuLayout;

    private RecyclerView menuRecyclerView;
    private CounselingMenuAdapter menuAdapter;
    /**
     * Each menu entry is a JSON object with name, icon (a drawable resource id) and sort. The
     * adapter holds this same list object, so sorting it there reorders it here.
     */
    private List<JSONObject> menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counseling);
        SchoolApp.getInstance().addActivity(this);

        setupViews();
    }

    private void setupViews() {
        userSession = SchoolApp.getInstance();
        apiHelper = SessionManager.getInstance(this).getUserInfo();
        loadingDialog = new ProgressDialog(this);

        bindViews();
        prepareLayout();
        setupTopBar();

        // The adapter must exist before the first addMenuItem call, because addMenuItem calls
        // refreshItems on it. menuItems must also be created first.
        menuAdapter = new CounselingMenuAdapter(this);
        menuRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        menuRecyclerView.setAdapter(menuAdapter);
        try {
            menuItems = new ArrayList<>();
            // With sort 1, this card is the only one present before getPeoData answers. It stays
            // first after sorting because the other cards use 2, 4 and 5.
            addMenuItem("個案管理", R.drawable.icon_paper_green, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both requests go out without waiting for each other. Their replies can arrive in either
        // order, because each onSuccess case updates different views.
        loadPeoData();
        loadCaseCount();
    }

    private void onBackClick(android.view.View view) {
        closePage();
    }

    private void bindViews() {
        titleText = (AlleTextView) findViewById(R.id.tv_name);
        menuLayout = (LinearLayout) findViewById(R.id.linear);
        menuRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * Each call appends the item, then re-sorts and redraws the whole grid, so the order on screen
     * comes from sort, not from call order. Names are not checked for duplicates, so adding the
     * same name twice gives two cards.
     */
    private void addMenuItem(String name, int iconRes, int sort) {
        try {
            JSONObject item = new JSONObject();
            item.put("name", name);
            item.put("icon", iconRes);
            item.put("sort", sort);
            menuItems.add(item);
            menuAdapter.refreshItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareLayout() {

    }

    private void setupTopBar() {
        NavigationBarFragment fragment = NavigationBarFragment.newInstance(this);
        // The back icon routes to onBackClick, which finishes the activity through closePage.
        android.view.View.OnClickListener leftBackListener = this::onBackClick;
        fragment.addLeftView(fragment.createImageView(R.drawable.icon_chevron_left,
                null, null, -1, leftBackListener));

        fragment.setTitle("學生輔導工作");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // If the container already holds a fragment, such as one restored after the activity was
        // recreated, it is replaced instead of added, so the bars are not stacked.
        if (existingFragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, fragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, fragment);
            fragmentTransaction.commit();
        }
    }

    private void showAlert(String title, String message) {
        // The dialog cannot be dismissed by touching outside it or by pressing back. The confirm
        // button has no listener, so tapping it just closes the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    public void closePage() {
        finish();
    }

    protected void loadCaseCount() {
        // The request carries the keyword getCslCount plus the school number and id number from
        // UserInfo; the reply returns under the same name.
        JSONObject searchResult = new JSONObject();
        try {
            searchResult.put("keyword", "getCslCount");
            searchResult.put("schno", apiHelper.getSchno());
            searchResult.put("idno", apiHelper.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CounselingApi api = new CounselingApi(this);
        api.requestCslCount("getCslCount", userSession.getTargetUrlBase(),
                searchResult, userSession.getAuthCode());
    }


    protected void loadPeoData() {
        // Only the id number is sent with this request; the reply returns as getPeoData.
        JSONObject searchResult = new JSONObject();
        try {
            searchResult.put("keyword", "getPeoData");
            searchResult.put("idno", apiHelper.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CounselingApi api = new CounselingApi(this);
        api.requestPeoData("getPeoData", userSession.getTargetUrlBase(),
                searchResult, userSession.getAuthCode());
    }

    @Override
    public void onFailure(JSONObject jsonResult, String api) {
        try {
            loadingDialog.dismiss();

            String errMsg;
            // If the reply has no message field, the localized unknown-error string is used
            // instead.
            if (jsonResult.has("message")) {
                errMsg = jsonResult.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon, so "E1:Timeout" becomes "Timeout". With
            // no colon, indexOf gives -1 and the +1 makes it 0, so the whole message is kept.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            showAlert(getString(R.string.error), errMsg);
        } catch (Exception e) {
            // A null jsonResult, or a message that cannot be read as a string, ends up here: the
            // error is printed and no dialog is shown.
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String api, JSONObject extraData) {
        Logger.debug(tag, "ApiName = " + api
                + ", para = " + jsonArray
                + ", extra = " + extraData);
        switch (api) {
            case "getCslCount": {
                // Only a non-empty reply clears and rebuilds the count views; an empty reply
                // leaves the previous views in place. Null entries become empty objects, so
                // createCountView still gets one view for each entry.
                if (jsonArray.length() > 0) {
                    menuLayout.removeAllViews();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject count = jsonArray.optJSONObject(i);
                        if (count == null)
                            count = new JSONObject();
                        View c = CounselingHelper.createCountView(this, count);
                        menuLayout.addView(c);
                    }
                }
                break;
            }
            case "getPeoData": {
                if (jsonArray.length() > 0) {
                    // Only a real object is stored in CounselingHelper.peoData. If the first
                    // element is null, peoData is left as it was and serv_desc reads as empty, so
                    // the conditional card is not added.
                    JSONObject peodata = jsonArray.optJSONObject(0);
                    if (peodata == null)
                        peodata = new JSONObject();
                    else
                        CounselingHelper.peoData = peodata;

                    String servDesc = peodata.optString("serv_desc");
                    // Once all four cards are added, sorting puts them in the order 個案管理 (1), 工作記錄
                    // (2), 人員列表 (4), 新增工作記錄 (5).
                    addMenuItem("工作記錄", R.drawable.icon_paper_pen_green, 2);
                    addMenuItem("新增工作記錄", R.drawable.icon_plus, 5);
                    if (servDesc.contains("督導")) {
                        addMenuItem("人員列表", R.drawable.icon_people_blue, 4);
                    }
                }
                // The title is set even when the reply is empty.
                titleText.setText(CounselingHelper.getDisplayName(this));
                break;
            }
            default:
                break;
        }
    }

    public class CounselingMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final int margin;
        private List<JSONObject> items = new ArrayList<>();

        class MenuViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView iconView;
            AlleTextView titleText;

            MenuViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview);
                iconView = itemView.findViewById(R.id.img_icon);
                titleText = itemView.findViewById(R.id.tv_name);
            }
        }

        public CounselingMenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.margin = (int) context.getResources().getDimension(R.dimen.margin);
        }

        /**
         * Points items at the activity's menuItems list and sorts that list in place by ascending
         * sort. Collections.sort is stable, so items with equal sort values keep their insertion
         * order.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void refreshItems() {
            items = menuItems;
            Collections.sort(items, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    return (o1.optInt("sort") - o2.optInt("sort"));
                }
            });
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_counseling10, parent, false);
            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            MenuViewHolder menuHolder = (MenuViewHolder) holder;
            // Colors are set in both branches because a recycled holder may still carry the
            // previous card's colors.
            JSONObject item = items.get(position);
            String name = item.optString("name");
            int iconRes = item.optInt("icon");

            menuHolder.iconView.setImageResource(iconRes);
            menuHolder.titleText.setText(name);

            // The add-record card is picked by its label text and is drawn with a colored
            // background and white text.
            if ("新增工作記錄".equals(name)) {
                menuHolder.cardView.setCardBackgroundColor(Color.parseColor("#44a095"));
                menuHolder.titleText.setTextColor(Color.WHITE);
            } else {
                menuHolder.cardView.setCardBackgroundColor(Color.WHITE);
                menuHolder.titleText.setTextColor(Color.BLACK);
            }

            // name is this card's label, captured when the row is bound. The switch maps each of
            // the four card names to its activity. The record list receives peoData as a JSON
            // string under "peo", and the new-record screen receives an empty uuid.
            menuHolder.cardView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    switch (name) {
                        case "工作記錄":
                            intent.setClass(CounselingActivity.this, CounselingRecordListActivity.class);
                            intent.putExtra("peo", CounselingHelper.peoData.toString());
                            break;
                        case "新增工作記錄":
                            intent.setClass(CounselingActivity.this, CounselingRecordActivity.class);
                            intent.putExtra("uuid", "");
                            break;
                        case "個案管理":
                            intent.setClass(CounselingActivity.this, CounselingCaseListActivity.class);
                            break;
                        case "人員列表":
                            intent.setClass(CounselingActivity.this, CounselingPeoListActivity.class);
                            break;
                    }
                    startActivity(intent);
                }
            });
        }
    }
}
