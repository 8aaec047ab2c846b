/*
 * Builds the homepage as a RecyclerView of cards, one per JSON item, whose prog_name_en picks the
 * card's title, icon and the screens its taps open. onBindViewHolder fills a CardViewHolder. When
 * the item's dataList has rows, it hands that array to an AnnounceListAdapter inside a nested
 * ListView and calls fixListViewHeight so the nested list grows to show every row instead of
 * scrolling. Each row switches again on its own prog_name_en to show the calendar, lesson or
 * message section of a shared row layout and to route its click. Taps on the more button, the card
 * and each row start activities and then report the opened module to ModuleLogger. The message
 * card's read button posts a mark-all-read request through AuthApi, with the callback given at
 * construction.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import data.PreferenceHelper;
import app.session.SessionManager;

import java.util.List;

import app.core.Logger;
import app.core.SchoolApp;

import app.util.DateUtil;
import app.util.ModuleLogger;

import app.homepage.HomepageCardsFragmentBase;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.dailymgt.DailymgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApprove;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentToday;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtListNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroDetailActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

public class HomepageCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Card data, one JSONObject per card, each expected to hold prog_name_en, dataList and
     * list_size. setItems changes this same list in place, so the list passed to the constructor
     * is the one that changes.
     */
    private final List<JSONObject> items;
    private final Context context;
    /**
     * Taken once from the session when the adapter is built, not on each bind. Used for the school
     * number in the staff-attendance checks and for the identity check that shows the roll-call
     * area.
     */
    private final UserInfo userInfo;
    private final SchoolApp appData;
    /**
     * Receives the result of the request sent by markAllRead; no other method here uses it.
     */
    private ApiCallback callback;

    /**
     * Package-private, so only code in this package can create the adapter. The SchoolApp instance
     * and the UserInfo reference are captured here and reused by every card and nested row.
     */
    HomepageCardsAdapter(Context context, List<JSONObject> items, ApiCallback callback) {
        this.context = context;
        this.items = items;
        this.userInfo = SessionManager.getInstance(context).getUserInfo();
        this.appData = SchoolApp.getInstance();
        this.callback = callback;
    }

    /**
     * Sets a ListView's height to the sum of its rows so it can sit inside a card without
     * scrolling on its own. Each row is built through getView and measured with measure(0, 0),
     * which leaves both dimensions unspecified, so each row reports its natural height. Dividers
     * fall only between rows, hence count minus one: three rows of 40px with a 2px divider give
     * 120 + 4 = 124px. Does nothing when no adapter is set.
     */
    public static void fixListViewHeight(ListView listView) {
        Adapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A null convert view makes getView inflate a new row for each measurement instead of
            // reusing one.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // In this file the method is only reached after dataList was found non-empty, so the
        // divider term is never negative here.
        params.height = (totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)));
        listView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            JSONObject item = items.get(position);
            String progName = item.getString("prog_name_en");
            JSONArray dataList = item.getJSONArray("dataList");
            // The count shown in the title comes from list_size, not from the number of rows in
            // dataList.
            int newMsgNum = item.getInt("list_size");
            String title = "";

            CardViewHolder cardViewHolder = (CardViewHolder) holder;

            // Card views are recycled, so the read button is hidden first; only the message-hub
            // case turns it back on.
            cardViewHolder.readButton.setVisibility(View.GONE);

            // Maps the program name to a local layout code. Any other name keeps -1 and matches no
            // case below, which leaves the title empty and the icon as the recycled view had it.
            int layoutType = -1;
            switch (progName) {
                case "web-msg_hub":
                    layoutType = 0;
                    break;
                case "dailymgt":
                    layoutType = 1;
                    break;
                case "web-lsnmgt":
                    layoutType = 2;
                    break;
                case "web-leave_agent":
                    layoutType = 3;
                    break;
                case "web-leave_agent2":
                    layoutType = 4;
                    break;
            }

            switch (layoutType) {
                case 0:
                    title = context.getString(R.string.homepage_qualatro_title);
                    ((CardViewHolder) holder).iconView.setImageResource(R.drawable.icon_hotkey_msg);
                    cardViewHolder.readButton.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    title = context.getString(R.string.homepage_calendar);
                    ((CardViewHolder) holder).iconView.setImageResource(R.drawable.icon_calendar_grey2);
                    // Only the calendar card sets a tint on its icon.
                    cardViewHolder.iconView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#408ddd")));
                    break;
                case 2:
                    title = context.getString(R.string.homepage_today_lsn);
                    ((CardViewHolder) holder).iconView.setImageResource(R.drawable.icon_hotkey_today_lsn);

                    // A lesson list with exactly one row whose status is "2" and whose
                    // lesson_desc, lesson_time and room_desc are all empty counts as no lessons.
                    // dataList is then replaced by an empty array, so the check below hides the
                    // list and its separator.
                    if (dataList.length() == 1) {
                        JSONObject data = dataList.optJSONObject(0);

                        String status = data.optString("status");
                        String lessonDesc = data.optString("lesson_desc");
                        String lessonTime = data.optString("lesson_time");
                        String roomDesc = data.optString("room_desc");

                        if ("2".equals(status) && "".equals(lessonDesc) && "".equals(lessonTime) && "".equals(roomDesc)) {
                            dataList = new JSONArray();
                        }
                    }
                    break;
                case 3:
                    title = context.getString(R.string.homepage_leave_approve);
                    ((CardViewHolder) holder).iconView.setImageResource(R.drawable.icon_hotkey_pen);
                    break;
                case 4:
                    title = context.getString(R.string.homepage_leave_list2);
                    ((CardViewHolder) holder).iconView.setImageResource(R.drawable.icon_card_account_v1);
                    break;
            }

            // Only the leave-approval and message cards append the count; for example, list_size 5
            // turns the title into title(5).
            if (progName.equals("web-leave_agent") || progName.equals("web-msg_hub")) {
                title += "(" + newMsgNum + ")";
            }

            cardViewHolder.titleText.setText(title);

            // An empty list hides both the separator and the ListView. Otherwise a new
            // AnnounceListAdapter is built over this card's array on every bind, and the list is
            // resized to fit its rows.
            if (dataList.length() == 0) {
                cardViewHolder.baseLine.setVisibility(View.GONE);
                cardViewHolder.listView.setVisibility(View.GONE);
            } else {
                cardViewHolder.baseLine.setVisibility(View.VISIBLE);
                cardViewHolder.listView.setVisibility(View.VISIBLE);
                cardViewHolder.listView.setAdapter(new AnnounceListAdapter(context, dataList));
                // Must come after setAdapter, because the height is computed from the adapter's
                // rows.
                fixListViewHeight(cardViewHolder.listView);
            }

            // Opens the full screen for the card's program and then logs it. appName starts as the
            // program name and, in the leave cases, is replaced by the name of the module actually
            // opened. An unknown program opens nothing but is still logged, with an empty module
            // name.
            cardViewHolder.moreButton.setOnClickListener(view -> {
                String appName = progName;//取得反應登入對象
                String moduleName = "";//功能代號對應的功能名稱
                Intent intent;

                switch (progName) {
                    case "dailymgt":
                        moduleName = "行事曆";
                        intent = new Intent(context, DailymgtNewActivity.class);
                        context.startActivity(intent);
                        break;
                    case "web-lsnmgt":
                        moduleName = "教學課表";
                        intent = new Intent(context, LsnmgtListNewActivity.class);
                        context.startActivity(intent);
                        break;
                    case "web-leave_agent":
                        moduleName = "教師請假";
                        intent = new Intent();
                        intent.putExtra("action", "approve");

                        // Schools with staff attendance get NewLeaveAgentActivity, the others
                        // LeaveAgentApprove. Both receive action=approve, which is put on the
                        // intent before the class is chosen.
                        if (appData.hasStaffAttendance(context, userInfo.getSchoolNo())) {
                            appName = "app-staff-attendance";
                            intent.setClass(context, NewLeaveAgentActivity.class);
                        } else {
                            appName = "web-leave_agent";
                            intent.setClass(context, LeaveAgentApprove.class);
                        }

                        context.startActivity(intent);
                        break;
                    case "web-leave_agent2":
                        moduleName = "教師請假";
                        intent = new Intent();
                        // Here only the staff-attendance branch adds action=today; LeaveAgentToday
                        // is opened with no extra.
                        if (appData.hasStaffAttendance(context, userInfo.getSchoolNo())) {
                            appName = "app-staff-attendance";
                            intent.putExtra("action", "today");
                            intent.setClass(context, NewLeaveAgentActivity.class);
                        } else {
                            appName = "web-leave_agent";
                            intent.setClass(context, LeaveAgentToday.class);
                        }

                        context.startActivity(intent);
                        break;
                    case "web-msg_hub":
                        moduleName = "訊息通知";
                        intent = new Intent(context, QualaTroActivity.class);
                        context.startActivity(intent);
                        break;
                }

                ModuleLogger.getInstance().logModule(appName, moduleName);
            });
            // Asks for confirmation before marking every message read. The dialog has only a
            // positive button, so closing it any other way sends nothing.
            cardViewHolder.readButton.setOnClickListener(view -> {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage("是否全部已讀？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                markAllRead();
                            }
                        })
                        .show();
            });

            // A tap anywhere on the card acts like a tap on the more button and reuses its routing
            // and logging.
            cardViewHolder.cardView.setOnClickListener(view -> cardViewHolder.moreButton.performClick());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.cell_listview_in_cardview_v1, parent, false);
        return new CardViewHolder(itemView);
    }

    /**
     * Replaces the contents of the list given to the constructor rather than the reference, then
     * redraws every card.
     */
    public void setItems(List<JSONObject> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Posts the app id and the method name setMessageAllReaded to the message-hub update service,
     * authorised with the app's auth code. The response goes to the callback passed to the
     * constructor. An exception while building or sending the request is printed and not rethrown.
     */
    public void markAllRead() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("appid", this.appData.getAppId());
            obj.put("method", "setMessageAllReaded");

            AuthApi authApi = new AuthApi(callback);
            authApi.postRequestWithParam(
                    "updateappmessage",
                    appData.getTargetUrlBase(),
                    "web-msg_hub/service/oauth_data/appmessage/update",
                    obj,
                    appData.getAuthCode()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the views of one card layout. They are looked up once, when the holder is created, so
     * later binds do not search the view tree again.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView moreButton;
        AlleTextView readButton;
        AlleTextView titleText;
        ListView listView;
        CardView cardView;
        View baseLine;

        CardViewHolder(View itemView) {
            super(itemView);

            this.iconView = itemView.findViewById(com.youth.banner.R.id.icon);
            this.moreButton = itemView.findViewById(R.id.moreBtn);
            this.readButton = itemView.findViewById(R.id.readBtn);
            this.titleText = itemView.findViewById(com.youth.banner.R.id.title);
            this.listView = itemView.findViewById(R.id.listview);
            this.cardView = itemView.findViewById(R.id.cardview);
            this.baseLine = itemView.findViewById(R.id.baseLine);
        }
    }

    /**
     * Supplies the rows of one card's nested ListView from a JSON array. The row layout holds
     * calendar, lesson and message sections, and each row shows at most one of them, chosen by the
     * row's own prog_name_en, along with its own click routing. It reads context and userInfo from
     * the enclosing adapter.
     */
    class AnnounceListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final JSONArray items;
        /**
         * Hides the outer adapter's appData field; both come from SchoolApp.getInstance().
         */
        private final SchoolApp appData = SchoolApp.getInstance();

        public AnnounceListAdapter(Context context, JSONArray items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length();
        }

        /**
         * Returns null; getView reads rows from the array by position instead.
         */
        @Override
        public Object getItem(int location) {
            return null;
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View listItem, ViewGroup parent) {
            try {
                JSONObject item = items.getJSONObject(position);
                AnnounceViewHolder holder;

                // Reuse relies on every row from this adapter having had its holder stored with
                // setTag below.
                if (listItem != null)
                    holder = (AnnounceViewHolder) listItem.getTag();
                else {
                    holder = new AnnounceViewHolder();
                    listItem = inflater.inflate(R.layout.homepage_announcechild_v1, parent, false);
                    holder.messageLayout = listItem.findViewById(R.id.messageLayout);
                    holder.messageIcon = listItem.findViewById(R.id.messageIcon);
                    holder.messagePoint = listItem.findViewById(R.id.messagePoint);
                    holder.messageContentLayout = listItem.findViewById(R.id.messageContentLayout);
                    holder.messageTitleText = listItem.findViewById(R.id.messageContentTitleText);
                    holder.messageContentText = listItem.findViewById(R.id.messageContentText);

                    holder.lessonLayout = listItem.findViewById(R.id.lessonLayout);
                    holder.lessonTimeLayout = listItem.findViewById(R.id.lessonTimeLayout);
                    holder.lessonNumText = listItem.findViewById(R.id.lessonNumText);
                    holder.lessonTimeText = listItem.findViewById(R.id.lessonTimeText);
                    holder.divider = listItem.findViewById(R.id.divider);
                    holder.lessonNameText = listItem.findViewById(R.id.lessonNameText);
                    holder.lessonPlaceIcon = listItem.findViewById(R.id.lessonPlaceIcon);
                    holder.lessonPlaceText = listItem.findViewById(R.id.lessonPlaceText);
                    holder.rollCallLayout = listItem.findViewById(R.id.rollCallLayout);
                    holder.rollCallText = listItem.findViewById(R.id.rollCallText);
                    holder.rollCallIcon = listItem.findViewById(R.id.rollCallIcon);

                    holder.calendarLayout = listItem.findViewById(R.id.calendarLayout);
                    holder.calendarDateText = listItem.findViewById(R.id.calendarDateText);
                    holder.calendarTitleText = listItem.findViewById(R.id.calendarTitleText);
                    holder.calendarContentText = listItem.findViewById(R.id.calendarContentText);

                    listItem.setTag(holder);
                }

                String title = item.getString("title");
                String content = item.getString("content");
                String type = "";
                String progName = "";
                int layoutType = -1;

                if (item.has("type")) {
                    type = item.getString("type");
                }

                if (item.has("prog_name_en")) {
                    progName = item.getString("prog_name_en");
                }

                {//adapter layout param start
                    // All three sections are hidden first because a recycled row may still show a
                    // section of another kind; the switch below reopens only one. A row with a
                    // missing or unknown prog_name_en stays blank.
                    holder.messageLayout.setVisibility(View.GONE);
                    holder.lessonLayout.setVisibility(View.GONE);
                    holder.calendarLayout.setVisibility(View.GONE);
                }//adapter layout param end

                // These codes differ from the outer adapter's: here 0 is the calendar and 3 is the
                // message hub.
                switch (progName) {
                    case "dailymgt":
                        layoutType = 0;
                        break;
                    case "web-lsnmgt":
                        layoutType = 1;
                        break;
                    case "web-leave_agent":
                        layoutType = 2;
                        break;
                    case "web-msg_hub":
                        layoutType = 3;
                        break;
                    case "web-leave_agent2":
                        layoutType = 4;
                        break;
                }

                switch (layoutType) {
                    case 0:
                        holder.calendarLayout.setVisibility(View.VISIBLE);
                        holder.calendarTitleText.setVisibility(View.VISIBLE);
                        holder.calendarContentText.setVisibility(View.VISIBLE);

                        // A blank title or content hides only that text; the date line stays.
                        if (title.equals(""))
                            holder.calendarTitleText.setVisibility(View.GONE);

                        if (content.equals(""))
                            holder.calendarContentText.setVisibility(View.GONE);

                        // Calendar rows must have scheduledate; without it the JSONException stops
                        // binding for this row.
                        String scheduleDateStr = item.getString("scheduledate");
                        scheduleDateStr = DateUtil.formatDate(scheduleDateStr, false, "3");
                        holder.calendarDateText.setText(scheduleDateStr);
                        holder.calendarTitleText.setText(title);
                        holder.calendarContentText.setText(content);
                        break;
                    case 1:
                        // Lesson rows reset every visibility and style they use before applying
                        // the status, because a recycled row may still carry the highlighted look
                        // of an earlier position.
                        holder.lessonLayout.setVisibility(View.VISIBLE);
                        holder.rollCallLayout.setVisibility(View.GONE);
                        holder.rollCallIcon.setVisibility(View.GONE);
                        holder.lessonNameText.setVisibility(View.VISIBLE);
                        holder.lessonPlaceText.setVisibility(View.VISIBLE);

                        if (title.equals("")) {
                            holder.lessonNameText.setVisibility(View.GONE);
                        }

                        if (content.equals("")) {
                            holder.lessonPlaceText.setVisibility(View.GONE);
                        }

                        // The roll-call area starts hidden and is shown only to users whose
                        // identity is "sch".
                        if (userInfo.getIdentity().equals("sch")) {
                            holder.rollCallLayout.setVisibility(View.VISIBLE);
                        }

                        String status = item.getString("status");

                        String lessonDesc = item.optString("lesson_desc");
                        String roomDesc = item.optString("room_desc");
                        String lessonTime = item.optString("lesson_time");
                        // The nested data object is required. The roll-call listener also captures
                        // it and changes it.
                        JSONObject obj = item.getJSONObject("data");
                        String rollCallNeeded = obj.optString("rollcall");

                        holder.lessonNameText.setText(title);
                        holder.lessonPlaceText.setText(roomDesc);

                        if ("".equals(lessonDesc) && "".equals(lessonTime) && "".equals(roomDesc)) {//hide the lesson row if all data is empty
                            holder.lessonLayout.setVisibility(View.GONE);
                        }

                        // Default look for a lesson row; status "1" below replaces it with the
                        // highlighted look and marks the layout selected.
                        holder.lessonLayout.setSelected(false);
                        holder.lessonNumText.setTypeface(holder.lessonNumText.getTypeface(), Typeface.NORMAL);
                        holder.lessonTimeText.setTypeface(holder.lessonNumText.getTypeface(), Typeface.NORMAL);
                        holder.lessonTimeText.setTextColor(Color.parseColor("#9d9d9d"));
                        holder.lessonNameText.setTextColor(Color.parseColor("#000000"));
                        holder.lessonPlaceText.setTextColor(Color.parseColor("#9d9d9d"));
                        holder.lessonPlaceIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#9d9d9d")));

                        // The status sets the lesson number colour and picks which static flag of
                        // HomepageCardsFragmentBase chooses between the two roll-call labels: "0"
                        // reads permissionGrantedFlag, "1" reads scanningFlag and "2" reads
                        // connectedFlag.
                        switch (status) {
                            case "0":
                                holder.lessonNumText.setTextColor(Color.parseColor("#9d9d9d"));
                                if (HomepageCardsFragmentBase.permissionGrantedFlag) {
                                    holder.rollCallText.setText("完成點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#4ab557"));
                                } else {
                                    holder.rollCallText.setText("尚未點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#ed5858"));
                                }
                                break;
                            case "1":
                                holder.lessonNumText.setTextColor(Color.parseColor("#408ddd"));
                                if (HomepageCardsFragmentBase.scanningFlag) {
                                    holder.rollCallText.setText("完成點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#4ab557"));
                                } else {
                                    holder.rollCallText.setText("尚未點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#ed5858"));
                                }
                                //update color and typeface start
                                holder.lessonLayout.setSelected(true);
                                holder.lessonNumText.setTypeface(holder.lessonNumText.getTypeface(), Typeface.BOLD);
                                holder.lessonTimeText.setTypeface(holder.lessonNumText.getTypeface(), Typeface.BOLD);
                                holder.lessonTimeText.setTextColor(Color.parseColor("#408ddd"));
                                holder.lessonNameText.setTextColor(Color.parseColor("#408ddd"));
                                holder.lessonPlaceText.setTextColor(Color.parseColor("#408ddd"));
                                holder.lessonPlaceIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#408ddd")));
                                //update color and typeface end
                                break;
                            case "2":
                                holder.lessonNumText.setTextColor(Color.parseColor("#9d9d9d"));
                                if (HomepageCardsFragmentBase.connectedFlag) {
                                    holder.rollCallText.setText("完成點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#4ab557"));
                                } else {
                                    holder.rollCallText.setText("尚未點名");
                                    holder.rollCallText.setTextColor(Color.parseColor("#ed5858"));
                                }

                                // A status "2" row with a blank title also hides the roll-call
                                // area.
                                if (title.equals("")) {
                                    holder.rollCallLayout.setVisibility(View.GONE);
                                }

                                break;
                        }

                        // Checked after the status switch, so a lesson with rollcall "0" shows the
                        // no-roll-call label whatever the flags say.
                        if (rollCallNeeded.equals("0")) {
                            holder.rollCallText.setText("不需點名");
                            holder.rollCallText.setTextColor(Color.parseColor("#9d9d9d"));
                        }

                        holder.lessonNumText.setText(lessonDesc);
                        holder.lessonTimeText.setText(lessonTime);

                        // Only rollcall "1" acts on a tap; any other value leaves the area inert.
                        holder.rollCallLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (rollCallNeeded.equals("1")) {
                                    try {
                                        // Copies the subname value into the name key of the shared
                                        // data object before it is handed to SchoolApp.
                                        obj.put("name", obj.optString("subname"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // The object is stored before the lesson number is checked, so
                                    // it is stored even when the toast below stops navigation.
                                    SchoolApp.getInstance().setSubmitData(obj);
                                    String lessonid = obj.optString("lesson");

                                    // lesson must parse as a non-negative integer. "3" gives
                                    // absorder 3, while "" or "3a" fails to parse, leaves -1 and
                                    // shows the error toast instead of opening the roll-call
                                    // screen.
                                    int absorder = -1;
                                    try {
                                        absorder = Integer.parseInt(lessonid);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (absorder < 0) {
                                        Toast.makeText(context, "節次資料異常", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Opens the roll-call screen with the date from
                                        // DateUtil.getNowDate(8), the class number from clsno, the
                                        // stored web-absent authority, roll-call type "2" and the
                                        // lesson number.
                                        String auth = PreferenceHelper.getInstance(context).getProgramAuth("web-absent");
                                        String date = DateUtil.getNowDate(8);
                                        String classid;

                                        Intent intent = new Intent(context, MorningAbsentClassActivity.class);
                                        intent.putExtra("nowDate", date);
                                        classid = obj.optString("clsno");
                                        intent.putExtra("classid", classid);
                                        intent.putExtra("auth", auth);
                                        intent.putExtra("rollcall_type", "2");
                                        intent.putExtra("absorder", absorder);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });
                        break;
                    case 2:
                        // Leave-approval rows show title and content, with neither the icon nor
                        // the coloured point.
                        holder.messageLayout.setVisibility(View.VISIBLE);
                        holder.messageIcon.setVisibility(View.GONE);
                        holder.messagePoint.setVisibility(View.GONE);
                        holder.messageTitleText.setVisibility(View.VISIBLE);
                        holder.messageContentText.setVisibility(View.VISIBLE);

                        if (title.equals(""))
                            holder.messageTitleText.setVisibility(View.GONE);

                        if (content.equals(""))
                            holder.messageContentText.setVisibility(View.GONE);
                        holder.messageTitleText.setText(title);
                        holder.messageContentText.setText(content);
                        break;
                    case 3:
                        holder.messageLayout.setVisibility(View.VISIBLE);
                        holder.messageIcon.setVisibility(View.VISIBLE);
                        holder.messagePoint.setVisibility(View.GONE);
                        holder.messageTitleText.setVisibility(View.VISIBLE);
                        holder.messageContentText.setVisibility(View.VISIBLE);

                        if (title.equals(""))
                            holder.messageTitleText.setVisibility(View.GONE);

                        if (content.equals(""))
                            holder.messageContentText.setVisibility(View.GONE);
                        // Message rows put the formatted time in the second line instead of
                        // content; content only decides whether that line is hidden.
                        String datetimeStr = item.optString("time");
                        datetimeStr = DateUtil.formatDate(datetimeStr, false, "8");
                        holder.messageTitleText.setText(title);
                        holder.messageContentText.setText(datetimeStr);
                        break;
                    case 4:
                        holder.messageLayout.setVisibility(View.VISIBLE);
                        holder.messageIcon.setVisibility(View.GONE);
                        holder.messagePoint.setVisibility(View.VISIBLE);
                        holder.messageTitleText.setVisibility(View.VISIBLE);
                        holder.messageContentText.setVisibility(View.VISIBLE);

                        if (title.equals(""))
                            holder.messageTitleText.setVisibility(View.GONE);

                        if (content.equals(""))
                            holder.messageContentText.setVisibility(View.GONE);

                        // title is expected in name:count form with at least one colon, so "A:3"
                        // shows as "A  3人". Only the first two parts are used, so "A:3:x" shows
                        // the same.
                        String[] contentArr = title.split(":");
                        String name = contentArr[0];
                        String numberOfDayOff = contentArr[1];
                        holder.messageTitleText.setText(String.format("%s  %s人", name, numberOfDayOff));
                        holder.messageContentText.setText(content);

                        // The point colour cycles with row position: rows 0, 3 and 6 get the first
                        // colour, 1, 4 and 7 the second, and 2, 5 and 8 the third.
                        String color = "";
                        if (position % 3 == 0) {
                            color = "#f49797";
                        } else if (position % 3 == 1) {
                            color = "#ffd167";
                        } else {
                            color = "#91d39b";
                        }

                        holder.messagePoint.setCardBackgroundColor(Color.parseColor(color));
                        break;
                }

                // type and progName are reassigned after they are declared, so they are not
                // effectively final; final copies are needed to use them inside the click
                // listener.
                String finalType = type;
                String finalProgName = progName;
                JSONObject finalItem = item;
                // A row tap opens the detail for the row's own program and then logs it. A row
                // without a known prog_name_en opens nothing but is still logged, with empty
                // names.
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String appName = finalProgName;
                        String moduleName = "";
                        Intent intent = new Intent();
                        switch (finalProgName) {
                            case "dailymgt":
                                moduleName = "行事曆";
                                intent.setClass(context, DailymgtNewActivity.class);
                                Bundle bundle = new Bundle();

                                try {
                                    // A missing id is printed, and the calendar still opens
                                    // without it.
                                    bundle.putInt("id", finalItem.getInt("id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                break;
                            case "web-lsnmgt":
                                moduleName = "教學課表";
                                // Lesson rows with a blank title do nothing on tap and are not
                                // logged, because this return skips the logging at the end.
                                if (title.equals(""))
                                    return;

                                intent.setClass(context, LsnmgtListNewActivity.class);
                                bundle = new Bundle();

                                try {
                                    // The lesson's data object is passed as a JSON string in a
                                    // nested bundle under the bundle extra, together with
                                    // fromHome. If data is missing, no activity starts.
                                    JSONObject obj = finalItem.getJSONObject("data");
                                    Logger.debug("HomepageCardsAdapter", "object = " + obj);
                                    bundle.putString("object", obj.toString());
                                    bundle.putBoolean("fromHome", true);
                                    intent.putExtra("bundle", bundle);
                                    context.startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "web-leave_agent":
                                moduleName = "教師請假";
                                intent.putExtra("action", "approve");

                                if (appData.hasStaffAttendance(context, userInfo.getSchoolNo())) {
                                    appName = "app-staff-attendance";
                                    intent.setClass(context, NewLeaveAgentActivity.class);
                                } else {
                                    appName = "web-leave_agent";
                                    intent.setClass(context, LeaveAgentApprove.class);
                                }

                                context.startActivity(intent);
                                break;
                            case "web-leave_agent2":
                                moduleName = "教師請假";
                                // Rows of type record open the record list, and appName stays the
                                // program name. Other rows follow the same staff-attendance choice
                                // as the card's more button.
                                if (finalType.equals("record")) {
                                    intent.setClass(context, LeaveAgentRecordActivity.class);
                                    context.startActivity(intent);
                                } else {
                                    if (appData.hasStaffAttendance(context, userInfo.getSchoolNo())) {
                                        appName = "app-staff-attendance";
                                        intent.putExtra("action", "today");
                                        intent.setClass(context, NewLeaveAgentActivity.class);
                                    } else {
                                        // In this branch appName keeps the row's program name.
                                        intent.setClass(context, LeaveAgentToday.class);
                                    }

                                    context.startActivity(intent);
                                }
                                break;
                            case "web-msg_hub":
                                moduleName = "訊息通知";
                                // optInt gives 0 when id is missing, so the detail screen then
                                // receives messageid "0".
                                int id = finalItem.optInt("id");

                                intent.setClass(context, QualaTroDetailActivity.class);
                                bundle = new Bundle();
                                bundle.putString("messageid", String.valueOf(id));
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                break;
                        }

                        ModuleLogger.getInstance().logModule(appName, moduleName);
                    }
                });
            } catch (JSONException e) {
                // An error raised after the row view is ready leaves it partly bound, but it is
                // still returned.
                e.printStackTrace();
            }

            return listItem;
        }

        /**
         * Caches the views of one row layout. It is kept in the row's tag so recycled rows skip
         * the lookups.
         */
        class AnnounceViewHolder {
            LinearLayout messageLayout;
            LinearLayout messageContentLayout;
            ImageView messageIcon;
            CardView messagePoint;
            AlleTextView messageTitleText;
            AlleTextView messageContentText;

            LinearLayout lessonLayout;
            LinearLayout lessonTimeLayout;
            LinearLayout rollCallLayout;
            AlleTextView lessonNumText;
            AlleTextView lessonTimeText;
            AlleTextView lessonNameText;
            AlleTextView lessonPlaceText;
            AlleTextView rollCallText;
            View divider;
            ImageView lessonPlaceIcon;
            ImageView rollCallIcon;

            LinearLayout calendarLayout;
            AlleTextView calendarDateText;
            AlleTextView calendarTitleText;
            AlleTextView calendarContentText;
        }
    }

}
