/*
 * Shows a list of point records, each a JSONObject, in a RecyclerView. The adapter holds a list
 * reference that setItems can swap. onCreateViewHolder inflates one row layout into a
 * PointViewHolder, and onBindViewHolder fills that row from the record's fields, choosing text and
 * colours by the status and type values.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.util.DateUtil;

import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class PointAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * The list passed in is used as is, not copied, and must not be null because getItemCount
     * calls size on it.
     */
    private List<JSONObject> items;

    public PointAdapter(Context ctx, List<JSONObject> list) {
        inflater = LayoutInflater.from(ctx);
        this.items = list;
    }

    public void setItems(List<JSONObject> list) {
        this.items = list;
        // Redraws every row, since no finer change information is passed in.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        JSONObject json = this.items.get(position);
        // The cast holds because onCreateViewHolder only ever builds PointViewHolder instances.
        PointViewHolder holder = (PointViewHolder) viewHolder;

        try {
            String date = json.optString("date");
            String status = json.optString("status");
            String posName = json.optString("manage_posname");
            String name = json.optString("manage_name");
            String type = json.optString("type");
            int point = json.optInt("point");

            // The default case shows the magnitude, so a point of -5 is shown as 5 followed by 點.
            holder.pointsView.setText(String.format("%s點", (point < 0 ? point * -1 : point)));
            // Colours and memo visibility are reset on every bind because rows are recycled, and a
            // row last used for status 8 would otherwise keep that styling.
            holder.iconCard.setCardBackgroundColor(Color.parseColor("#0ec1cc"));
            holder.pointsView.setTextColor(Color.parseColor("#0ec1cc"));
            holder.memoView.setVisibility(View.GONE);

            String reason = "";
            if ("8".equals(status)) { // 收回
                reason = String.format("由%s %s 收回", name, posName);
                holder.iconCard.setCardBackgroundColor(Color.parseColor("#FF7A68"));
                holder.pointsView.setTextColor(Color.parseColor("#FF7A68"));
                // Status 8 replaces the earlier text with the signed value, so -5 stays -5 here.
                holder.pointsView.setText(String.format("%s點", point));

                String memo = json.optString("memo");
                // An absent memo leaves the memo row hidden, since optString returns an empty
                // string for a missing key.
                if (!memo.isEmpty()) {
                    holder.memoView.setVisibility(View.VISIBLE);
                    holder.memoView.setText(String.format("事由：%s", memo));
                }

            } else { // 配發或核准申請
                // Any type other than "1", including a missing one, takes the approval wording.
                if ("1".equals(type)) {
                    reason = String.format("由%s %s 配發", name, posName);
                } else {
                    reason = String.format("由%s %s 核准申請", name, posName);
                }
            }
            holder.reasonView.setText(reason);

            holder.dateView.setText(DateUtil.formatDate(date, true, "yyyy-MM-dd HH:mm"));

        } catch (Exception e) {
            // A failure mid-bind is only logged, so the row keeps whatever was set before the
            // exception.
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_ipoint_mgt, parent, false);
        RecyclerView.ViewHolder holder = new PointViewHolder(view);
        return holder;
    }

    class PointViewHolder extends RecyclerView.ViewHolder {
        AlleTextView pointsView;
        AlleTextView reasonView;
        AlleTextView dateView;
        AlleTextView memoView;
        CardView iconCard;

        PointViewHolder(View itemView) {
            super(itemView);

            pointsView = itemView.findViewById(R.id.tv_point);
            reasonView = itemView.findViewById(R.id.tv_reason);
            dateView = itemView.findViewById(R.id.tv_date);
            memoView = itemView.findViewById(R.id.tv_memo);
            iconCard = itemView.findViewById(R.id.point_icon);
        }
    }
}
