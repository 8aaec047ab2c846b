/*
 * Shows the homepage cards in a RecyclerView. onBindViewHolder picks each card's title and icon
 * from its program name, fills a nested ListView with the card's rows through RowAdapter, and
 * fixes that ListView's height so every row shows inside the card. Tapping the card or its more
 * button goes through openProgram, which logs the module use and opens the program's screen.
 * setData swaps in a copy of a new card list and redraws everything. The signed-in UserInfo is
 * read once, at construction.
 */
package app.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.SchoolApp;
import app.session.SessionManager;
import app.util.ModuleLogger;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.dailymgt.DailymgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentApprove;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentToday;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtListNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The cards of the default homepage's "cards" tab. Each card is a JSONObject with "prog_name_en"
 * (which program it belongs to), "list_size" (the count shown in its title) and "dataList" (the
 * rows built by NoticeBuilder, each with "title" and "content"). Tapping a card opens its program.
 */
public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    private final UserInfo userInfo;
    /**
     * Not final because setData replaces it. The constructor keeps the caller's own list, while
     * setData stores a copy, so later changes to a list passed to setData are not seen.
     */
    private List<JSONObject> cards;

    public CardsAdapter(Context context, List<JSONObject> cards) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Read once here, so openProgram uses this user's school number for the adapter's whole
        // life.
        this.userInfo = SessionManager.getInstance(context).getUserInfo();
        this.cards = cards;
    }

    public void setData(List<JSONObject> cards) {
        this.cards = new ArrayList<>(cards);
        // Every card is rebound, because no per-item change is worked out.
        notifyDataSetChanged();
    }

    /**
     * A ListView inside a scrolling card does not size itself to its rows: this measures every row
     * and fixes the height to their sum plus the dividers. It must run after setAdapter.
     */
    public static void setListViewHeight(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        // Without an adapter the height is left untouched, which is why setAdapter must come
        // first.
        if (listAdapter == null) return;

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // A measure spec of 0 is UNSPECIFIED with size 0 on both axes, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one, floored at 0. Three rows of 40px
        // with a 2px divider give 120 + 4 = 124.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(inflater.inflate(R.layout.item_homepage_card, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        JSONObject card = cards.get(position);
        String progName = card.optString("prog_name_en");
        JSONArray dataList = card.optJSONArray("dataList");
        // A missing or non-array dataList is treated as no rows, so the list is hidden below
        // instead of failing.
        if (dataList == null) dataList = new JSONArray();

        String title;
        int icon;
        // An unknown program shows its raw name as the title with the message icon; tapping it
        // does nothing, because openProgram returns early.
        switch (progName) {
            case "web-msg_hub":
                title = context.getString(R.string.homepage_qualatro_title);
                icon = R.drawable.icon_hotkey_msg;
                break;
            case "dailymgt":
                title = context.getString(R.string.homepage_calendar);
                icon = R.drawable.icon_calendar_grey2;
                break;
            case "web-lsnmgt":
                title = context.getString(R.string.homepage_today_lsn);
                icon = R.drawable.icon_hotkey_today_lsn;
                break;
            case "web-leave_agent":
                title = context.getString(R.string.homepage_leave_approve);
                icon = R.drawable.icon_hotkey_pen;
                break;
            case "web-leave_agent2":
                title = context.getString(R.string.homepage_leave_list2);
                icon = R.drawable.icon_card_account_v1;
                break;
            default:
                title = progName;
                icon = R.drawable.icon_hotkey_msg;
                break;
        }
        // Only the message and leave-approval cards count their entries in the title.
        if (progName.equals("web-msg_hub") || progName.equals("web-leave_agent")) {
            // The count comes from list_size, not from dataList.length(), so it can differ from
            // the rows shown. A missing list_size shows (0).
            title += "(" + card.optInt("list_size") + ")";
        }
        holder.titleText.setText(title);
        holder.iconView.setImageResource(icon);

        if (dataList.length() == 0) {
            // GONE also frees the space. A recycled holder keeps its earlier adapter set but
            // hidden.
            holder.listView.setVisibility(View.GONE);
        } else {
            holder.listView.setVisibility(View.VISIBLE);
            // A fresh RowAdapter and height on each bind, because the holder may have been
            // recycled from another card.
            holder.listView.setAdapter(new RowAdapter(dataList));
            setListViewHeight(holder.listView);
        }

        // Both listeners are replaced on every bind, so a recycled holder never keeps an earlier
        // card's program.
        holder.moreButton.setOnClickListener(view -> openProgram(progName));
        holder.cardView.setOnClickListener(view -> openProgram(progName));
    }

    /**
     * Opens the screen of a card's program. Schools with staff attendance open the new leave
     * screen for both leave cards.
     */
    private void openProgram(String progName) {
        String appName = progName;
        String moduleName;
        Intent intent = new Intent();
        // Checked on every tap, for the school number of the UserInfo read at construction.
        boolean staffAttendance = SchoolApp.getInstance().hasStaffAttendance(context, userInfo.getSchoolNo());
        switch (progName) {
            case "dailymgt":
                moduleName = "行事曆";
                intent.setClass(context, DailymgtNewActivity.class);
                break;
            case "web-lsnmgt":
                moduleName = "教學課表";
                intent.setClass(context, LsnmgtListNewActivity.class);
                break;
            case "web-leave_agent":
                moduleName = "教師請假";
                if (staffAttendance) {
                    // With staff attendance, both leave cards log as app-staff-attendance and open
                    // the same screen; the action extra tells it what to show.
                    appName = "app-staff-attendance";
                    intent.putExtra("action", "approve");
                    intent.setClass(context, NewLeaveAgentActivity.class);
                } else {
                    intent.setClass(context, LeaveAgentApprove.class);
                }
                break;
            case "web-leave_agent2":
                moduleName = "教師請假";
                if (staffAttendance) {
                    appName = "app-staff-attendance";
                    intent.putExtra("action", "today");
                    intent.setClass(context, NewLeaveAgentActivity.class);
                } else {
                    // Without staff attendance, this card logs under web-leave_agent, the same as
                    // the approval card, though it opens the today list.
                    appName = "web-leave_agent";
                    intent.setClass(context, LeaveAgentToday.class);
                }
                break;
            case "web-msg_hub":
                moduleName = "訊息通知";
                intent.setClass(context, QualaTroActivity.class);
                break;
            default:
                // Returns before logging or starting anything, so an unknown card neither logs nor
                // navigates.
                return;
        }
        // The log entry is written before the screen starts, for every card that gets this far.
        ModuleLogger.getInstance().logModule(appName, moduleName);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // The size of the list last given, by the constructor or by setData.
        return cards.size();
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final ImageView iconView;
        final AlleTextView titleText;
        final ImageView moreButton;
        final ListView listView;

        CardViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardview);
            iconView = (ImageView) itemView.findViewById(R.id.cardIcon);
            titleText = (AlleTextView) itemView.findViewById(R.id.cardTitle);
            moreButton = (ImageView) itemView.findViewById(R.id.moreBtn);
            listView = (ListView) itemView.findViewById(R.id.listview);
        }
    }

    /**
     * The rows of one card: a title and a line of content each.
     */
    class RowAdapter extends BaseAdapter {
        /**
         * RowAdapter is a non-static inner class, so it can use the outer adapter's inflater.
         */
        private final JSONArray rows;

        RowAdapter(JSONArray rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.length();
        }

        @Override
        public Object getItem(int position) {
            return rows.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one; setListViewHeight passes null,
            // so there every row is newly inflated.
            View row = convertView != null ? convertView : inflater.inflate(R.layout.item_homepage_card_row, parent, false);
            // A position that holds no JSONObject shows an empty title and content instead of
            // failing.
            JSONObject item = rows.optJSONObject(position);
            ((AlleTextView) row.findViewById(R.id.rowTitle)).setText(item == null ? "" : item.optString("title"));
            ((AlleTextView) row.findViewById(R.id.rowContent)).setText(item == null ? "" : item.optString("content"));
            return row;
        }
    }
}
