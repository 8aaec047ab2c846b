/*
 * Binds a fixed two-entry menu in which TITLES and SCREENS are read at the same position, so entry
 * i shows TITLES[i] and opens SCREENS[i]. selectedIndex is the only state that changes.
 * setSelectedIndex updates it and rebinds every row so the mark follows. Each row's click listener
 * looks up its live position, ignores the current entry and starts the chosen activity from the
 * stored context.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.gartavan.app.scss12.schapp.models.edu_point.EduPointSelfActivity;
import tw.com.gartavan.app.scss12.schapp.models.edu_point.EduPointStatEventActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The side menu of the point (揪i點) screens: my points, then the event statistics. The entry of
 * the screen shown is marked (setSelectedIndex, from the screen's "index" extra); a tap on
 * another entry opens its screen with that entry's index as "index".
 */
public class DrawerEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemCount counts TITLES, so SCREENS must have an entry for every title position that a
     * tap can reach.
     */
    private static final int[] TITLES = {R.string.edu_point_menu_self, R.string.edu_point_menu_stat_event};
    private static final Class<?>[] SCREENS = {EduPointSelfActivity.class, EduPointStatEventActivity.class};

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Starts at 0, the first entry, until the screen calls setSelectedIndex.
     */
    private int selectedIndex = 0;

    public DrawerEventAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        // Rebinding every row is what clears the mark on the previously selected entry.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return TITLES.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_drawer_event, parent, false);
        return new EntryHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EntryHolder entry = (EntryHolder) holder;
        entry.titleText.setText(TITLES[position]);
        entry.titleText.setSelected(position == selectedIndex);
        entry.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the holder may have been rebound since
                // onBindViewHolder. A negative result means the holder is no longer bound, and the
                // check below ignores it.
                int index = entry.getAdapterPosition();
                if (index < 0 || index == selectedIndex) {
                    return;
                }
                Intent intent = new Intent(context, SCREENS[index]);
                intent.putExtra("index", index);
                context.startActivity(intent);
            }
        });
    }

    class EntryHolder extends RecyclerView.ViewHolder {
        AlleTextView titleText;

        EntryHolder(View itemView) {
            super(itemView);
            // The cast requires drawerTitleText in item_drawer_event to be an AlleTextView.
            titleText = (AlleTextView) itemView.findViewById(R.id.drawerTitleText);
        }
    }
}
