/*
 * Shows a teacher's, parent's or student's message list in two boxes (received and sent), fetched
 * from a server and grouped under date headers. onCreate calls initialize, which sets the role,
 * reads the launch extras, adds the top bar (and the tab bar when allowed) and binds the list
 * views. onResume and every tab switch call fetchAnnpushList, which posts the request; the
 * "getHomeBook" success callback stores the response extra and passes the rows to showItems.
 * showItems rebuilds the shared items list, which the inner adapter reads on each bind. Tapping a
 * message row opens its detail screen with the current box type.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.session.SessionManager;

import app.core.TabListener;
import app.core.Logger;
import app.core.ModelTabFragment;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;

import app.net.AuthApi;

public class AnnpushListActivity extends BaseActivity implements ApiCallback, UploadResultHandler, TabListener {

    /**
     * Keeps only the simple class name for log tags: the text after the last dot of the full class
     * name.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp apiManager;
    private LayoutInflater inflater;
    private ProgressDialog pDialog;
    /**
     * Flat list of display rows shared with the adapter: date header objects, message objects and
     * one trailing end marker.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private AnnpushListAdapter adapter;
    /**
     * Either "recv" or "send"; it is sent with each fetch and read by the adapter and openItem, so
     * it must match the tab that was last selected.
     */
    private String boxType = "recv";
    /**
     * Stays "3" unless checkRole finds a teacher session, in which case it becomes "4". Only "4"
     * enables the pending-review banner and the unread count in the tab label.
     */
    private String role = "3";
    private boolean isFromMsg = false;
    private int msgId = 0;
    /**
     * Text for the end-of-list row. showItems replaces it with the server's "nodata" value when
     * the response has one.
     */
    private String noMoreMessage = "沒有更多訊息了";
    private UserInfo accountData;
    private AlleTextView nodataText;
    private ModelTabFragment tabFragment;
    private LinearLayout reviewLayout;
    private AlleTextView reviewText;
    /**
     * Extra object from the last successful list response. It is null until the first response
     * arrives.
     */
    private JSONObject homeBookExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiManager = SchoolApp.getInstance();
        apiManager.addActivity(this);
        setContentView(R.layout.models_annpush_list);
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event finishes the screen and is consumed. Auto-repeat events go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            goBack();
            return true;
        }
        return (super.onKeyDown(keyCode, event));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is refetched every time the screen comes back into view, including on return
        // from the editor, the approval list or a detail screen. This takes the place of any
        // result handling.
        fetchAnnpushList();
    }

    private void initialize() {
        accountData = SessionManager.getInstance(this).getUserInfo();
        Logger.log(tag, "accountData = " + accountData);
        inflater = LayoutInflater.from(this);
        adapter = new AnnpushListAdapter(this);
        // checkRole must run before the role test below, or a teacher would be treated as role "3"
        // there.
        checkRole();
        readIntentExtras();
        // The tab bar is created only for role "4" or a logged-in session. showItems touches
        // tabFragment only for role "4", so it is never reached without a tab fragment.
        if(role.equals("4") || SessionManager.getInstance(this).isLoggedIn()) {
            showTabFragment();
            showTopBar(true);
        } else {
            showTopBar(false);
        }
        // Views are bound after the fragments are queued but before onResume's fetch, so
        // reviewLayout and the RecyclerView exist when the response arrives.
        bindViews();
        setReviewClick();
    }

    private void readIntentExtras() {
        isFromMsg = getIntent().getBooleanExtra("isFromMsg", false);
        if(isFromMsg) {
            // Read as an int with default 0. The same key is also read as a String only so both
            // forms appear in the log.
            msgId = getIntent().getIntExtra("id", 0);
            Logger.log(tag, "msgId = " + msgId);
            String str = getIntent().getStringExtra("id");
            Logger.log(tag, "msgId2 = " + str);
        }
    }

    private void checkRole() {
        if(SessionManager.getInstance(this).isTeacher()) {
            role = "4";
        }
    }

    /**
     * Rebuilds items from scratch, adding a header each time the date changes from the previous
     * row. For example, dates A, A, B give header A, row, row, header B, row, then the end marker.
     * Rows without a date use "", which matches the initial tmpDate, so leading undated rows get
     * no header.
     */
    private void showItems(JSONArray s, JSONObject extra) throws JSONException {
        // A new list is assigned rather than cleared. The adapter reads the outer field on every
        // call, so it sees the new list once it is notified.
        this.items = new ArrayList<>();
        // Missing unapprove_count yields 0, which hides the review banner.
        int unapproveCount = extra.optInt("unapprove_count");
        if (unapproveCount > 0 && role.equals("4")) {
            reviewText.setText(String.format("您有%d筆預約待審核", unapproveCount));
            reviewLayout.setVisibility(View.VISIBLE);
        } else {
            reviewLayout.setVisibility(View.GONE);
        }
        noMoreMessage = extra.has("nodata") ? extra.optString("nodata") : "沒有更多訊息了";
        String tmpDate = "";
        int unreadCount = 0;
        for (int i = 0; i < s.length(); i++) {
            JSONObject obj = s.getJSONObject(i);
            String date = obj.has("date") ? obj.getString("date") : "";
            String readTime = obj.has("readtime") ? obj.getString("readtime") : "";
            if (!tmpDate.equals(date)) {
                JSONObject group = new JSONObject();
                group.put("isHeader", true);
                group.put("date", date);
                items.add(group);
                tmpDate = date;
            }
            // A message with a missing or empty readtime counts as unread.
            if (readTime.equals("")) {
                unreadCount++;
            }
            items.add(obj);
        }
        JSONObject last = new JSONObject();
        last.put("isLast", true);
        items.add(last);
        adapter.notifyDataSetChanged();
        // Only a teacher viewing the received box gets a tab label update. The unread count is
        // written into the first tab's label, for example 3 unread puts 3 in the brackets, and 0
        // falls back to the plain label.
        if(boxType.equals("recv") && role.equals("4")) {
            String text = String.format("收件匣(%d未讀)", unreadCount);
            if(unreadCount == 0) text = "收件匣";
            tabFragment.resetState(0, text);
        }
    }

    private void bindViews() {
        nodataText = (AlleTextView) findViewById(R.id.nodata);
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);
        reviewLayout = (LinearLayout) findViewById(R.id.review_layout);
        reviewText = (AlleTextView) findViewById(R.id.review_text);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void setReviewClick() {
        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnnpushListActivity.this, AnnpushApproveListActivity.class);
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Either adds the tab fragment or replaces an existing one. In both cases a new fragment is
     * built with the first tab (received) selected, and tabFragment points to it.
     */
    private void showTabFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        Fragment fragContainer = fm.findFragmentById(R.id.modeltabLayout);
        if (fragContainer == null) {
            tabFragment = ModelTabFragment.newInstance(buildTabTags(), 0);
            tran.add(R.id.modeltabLayout, tabFragment);
            tran.commit();
        } else {
            tabFragment = ModelTabFragment.newInstance(buildTabTags(), 0);
            tran.replace(R.id.modeltabLayout, tabFragment);
            tran.commit();
        }
    }

    /**
     * Builds a fresh navigation bar with a back arrow. The add button on the right is attached
     * only when isLogin is true. The bar is added or replaces the existing one in the top
     * container.
     */
    private void showTopBar(boolean isLogin) {
        NavigationBarFragment topBarFragment = NavigationBarFragment.newInstance(AnnpushListActivity.this);
        View.OnClickListener onBackClick = (v) -> onBackClick(v);
        View.OnClickListener onAddClick = (v) -> onAddClick(v);
        float titleSize = getResources().getDimension(R.dimen.text_size_title);
        float picSize = getResources().getDimension(R.dimen.pic_size);
        ImageView leftImage = topBarFragment.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClick);
        LinearLayout rightLayout = topBarFragment.createItemLayout(R.drawable.icon_plus, picSize, picSize, Color.WHITE, "新增", titleSize, Color.WHITE, onAddClick);
        topBarFragment.setTitle("公告推播");
        topBarFragment.addLeftView(leftImage);
        if(isLogin) {
            topBarFragment.addRightView(rightLayout);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        Fragment fragContainer = fm.findFragmentById(R.id.modeltopLayout);
        if (fragContainer == null) {
            tran.add(R.id.modeltopLayout, topBarFragment);
            tran.commit();
        } else {
            tran.replace(R.id.modeltopLayout, topBarFragment);
            tran.commit();
        }
    }

    /**
     * Produces two tab descriptors, each holding only a tagName. Index 0 is received and index 1
     * is sent, matching the cases in onTabSelect.
     */
    private JSONArray buildTabTags() {
        JSONArray tags = new JSONArray();
        String[] names = new String[]{"收件匣", "寄件匣"};
        for(int i = 0; i < 2; i++) {
            String name = names[i];
            JSONObject json = new JSONObject();
            try {
                json.put("tagName", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tags.put(json);
        }
        return tags;
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onAddClick(View view) {
        // The last list response extra is passed to SchoolApp before the editor opens. It is still
        // null if no response has arrived yet.
        SchoolApp.getInstance().setUserInfo(homeBookExtra);
        Intent intent = new Intent(AnnpushListActivity.this, AnnpushEditActivity.class);
        intent.putExtra("isNew", true);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onTabSelect(int index) {
        // Indexes other than 0 and 1 leave boxType unchanged but still trigger a refetch.
        switch (index) {
            case 0:
                boxType = "recv";
                break;
            case 1:
                boxType = "send";
                break;
        }
        fetchAnnpushList();
    }

    public void goBack() {
        finish();
    }

    protected void fetchAnnpushList() {
        // Any dialog left from an earlier fetch is dismissed first, so overlapping fetches do not
        // stack spinners.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("資料處理中");
        pDialog.show();
        String methodName = "getAnnpushList";
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("method", methodName);
            // The request fields depend on the account type. "sch" sends the user id parsed as an
            // int. "par" sends class number, student id and user id. "std" sends its own id as
            // both stdid and teaid. Any other type sends only method and type.
            if(accountData.getUserType().equals("sch")) {
                jsonParam.put("teaid", Integer.parseInt(accountData.getUserId()));
            } else if(accountData.getUserType().equals("par")) {
                jsonParam.put("clsno", accountData.getClassNo());
                jsonParam.put("stdid", accountData.getStudentId());
                jsonParam.put("teaid", accountData.getUserId());
            } else if(accountData.getUserType().equals("std")) {
                jsonParam.put("clsno", accountData.getClassNo());
                jsonParam.put("stdid", accountData.getUserId());
                jsonParam.put("teaid", accountData.getUserId());
            }
            jsonParam.put("type", boxType);

            AuthApi authhApi = new AuthApi(this);
            // The name "getHomeBook" is handed back to the callbacks, and onSuccess matches on it
            // to route the response to showItems.
            authhApi.postRequestWithParam("getHomeBook", apiManager.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", jsonParam, apiManager.getAuthCode());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extraRsp, JSONArray s) throws JSONException {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + s + " extra = " + extraRsp);
        switch (apiName) {
            case "getHomeBook":
                // The progress dialog is closed before rendering, so it is gone even if showItems
                // throws a JSONException.
                pDialog.dismiss();
                homeBookExtra = extraRsp;
                showItems(s, extraRsp);
                break;
        }
    }

    @Override
    public void onSuccess(JSONArray s, String apiName, JSONObject extraRsp) {
        Logger.log(tag, "ApiName = " + apiName + " para = " + s);
        Logger.log(tag, "ApiName = " + apiName + " extra = " + extraRsp);
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject errorMsg) {
        Logger.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + errorMsg);
        try {
            // Falls back to the localized unknown-error string when the error object has no
            // message.
            String message = errorMsg.has("message") ? errorMsg.getString("message") : this.getString(R.string.unkoown_error);
            // Keeps the text after the first colon. "E01:Timeout" becomes "Timeout", and a message
            // without a colon stays whole because indexOf gives -1 and the start becomes 0.
            message = message.substring(message.indexOf(":")+1);
            // The dialog cannot be dismissed by tapping outside it, and confirming it finishes the
            // activity.
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setCancelable(false).setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    }) .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject s, String apiName) {
    }
    
    /**
     * Inner adapter that reads the activity's items, boxType, accountData and noMoreMessage
     * directly, so those fields must be set before notifyDataSetChanged runs.
     */
    class AnnpushListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;
        private final LayoutInflater inflater;

        public AnnpushListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Maps each row to a view type: 1 for a date header, 2 for the end marker, 0 for a
         * message. A row flagged as both is treated as a header, and a JSON error falls back to a
         * message row.
         */
        @Override
        public int getItemViewType(int position) {
            boolean isHeader = false, isLast = false;
            try {
                JSONObject obj = items.get(position);
                isHeader = obj.has("isHeader") && obj.getBoolean("isHeader");
                isLast = obj.has("isLast") && obj.getBoolean("isLast");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            if(isHeader) return 1;
            if(isLast) return 2;
            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            JSONObject item = items.get(position);
            if(type == 1) {
                // header
                DateViewHolder viewHolder = (DateViewHolder)holder;
                try {
                    String date = item.has("date") ? item.getString("date") : "";
                    // The header text joins the formatted date with the raw date string after "星期"
                    // is removed by DateUtil.replaceText.
                    date = String.format("%s %s", DateUtil.formatDate(date, false, "32"), DateUtil.replaceText(date, "星期", ""));
                    viewHolder.dateText.setText(date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(type == 2) {
                // last
                DateViewHolder viewHolder = (DateViewHolder)holder;
                viewHolder.dateText.setText(noMoreMessage);
                // The end marker is drawn in the group layout with grey text.
                viewHolder.dateText.setTextColor(Color.parseColor("#818181"));
            } else {
                // message
                MessageViewHolder viewHolder = (MessageViewHolder)holder;
                try {
                    String status = item.optString("status");
                    String msglib = item.optString("msglib");
                    String content = item.has("content") ? item.getString("content") : "";
                    String appTime = item.has("apptime") ? item.getString("apptime") : "";
                    String appName = item.has("appname") ? item.getString("appname") : "";
                    String readTime = item.has("readtime") ? item.getString("readtime") : "";
                    Logger.log(tag, "readtime = " + readTime);
                    String timeText = String.format("%s %s", appName, DateUtil.formatDate(appTime, false, "4"));
                    // The status label appears only for status "0".
                    if(status.equals("0")) {
                        viewHolder.statusText.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.statusText.setVisibility(View.GONE);
                    }
                    viewHolder.titleText.setText(content);
                    viewHolder.timeText.setText(timeText);
                    // The unread icon appears only for rows with no read time, and only in the
                    // received box; sent rows never show it.
                    if(readTime.equals("") && boxType.equals("recv")) {
                        viewHolder.readIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.readIcon.setVisibility(View.GONE);
                    }
                    // The approval line appears only for msglib "02" on a "sch" account with
                    // status "1" or "3". It shows the approver name, the approval time and a fixed
                    // suffix. In all other cases it is hidden.
                    if(msglib.equals("02") && accountData.getUserType().equals("sch")) {
                        if(status.equals("1") || status.equals("3")) {
                            viewHolder.approveText.setVisibility(View.VISIBLE);
                            String approveText = String.format("%s %s 審核", item.optString("approvename"), DateUtil.formatDate(item.optString("approvetime"), false, "6"));
                            viewHolder.approveText.setText(approveText);
                        } else {
                            viewHolder.approveText.setText("");
                            viewHolder.approveText.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.approveText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Headers and the end marker share the group layout and DateViewHolder. Messages use
            // the child layout.
            if(viewType == 1) {
                View view = inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                return new DateViewHolder(view);
            } else if(viewType == 2) {
                View view = inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                return new DateViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.models_annpush_list_child_item, parent, false);
                return new MessageViewHolder(view);
            }
        }

        class DateViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;

            DateViewHolder(@NonNull View itemView) {
                super(itemView);
                this.dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
            }
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleText;
            AlleTextView timeText;
            CardView cardView;
            ImageView readIcon;
            AlleTextView statusText;
            AlleTextView approveText;

            MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                this.titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                this.timeText = (AlleTextView) itemView.findViewById(R.id.timeText);
                this.cardView = (CardView) itemView.findViewById(R.id.cardview);
                this.readIcon = (ImageView) itemView.findViewById(R.id.readIcon);
                this.statusText = (AlleTextView) itemView.findViewById(R.id.statusText);
                this.approveText = (AlleTextView) itemView.findViewById(R.id.approveText);
                // The click uses the holder's current adapter position, so it follows rows after
                // the list is rebuilt.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openItem(MessageViewHolder.this.getAdapterPosition());
                    }
                });
            }

        }

    }

    private void openItem(int position) {
        // Ignores taps that SchoolApp reports as too fast in a row.
        if (apiManager.isRapidClick()) {
            return;
        }
        JSONObject item = items.get(position);
        try {
            boolean isHeader = item.has("isHeader") && item.getBoolean("isHeader");
            boolean isLast = item.has("isLast") && item.getBoolean("isLast");
            // Header and end-marker rows open nothing. If the flags cannot be read, the row is
            // still treated as a message.
            if(isHeader || isLast) return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(AnnpushListActivity.this, AnnpushDetailActivity.class);
        // The detail screen gets the message id (0 when missing) and the current box type.
        intent.putExtra("id", item.optInt("id"));
        intent.putExtra("type", boxType);
        startActivity(intent);
    }
}
