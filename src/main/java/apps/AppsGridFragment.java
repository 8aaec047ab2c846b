/*
 * Shows the role's programs as a four-column RecyclerView grid. onModuleTimesLoaded takes
 * appConfig's program list, stamps each entry with its open count from moduleTimes, sorts it and
 * swaps it into appList, which the inner AppsAdapter reads on every bind. A tap goes through the
 * isLoading guard into openProgram, and showSsoLoginDialog clears that guard and redraws the grid.
 * loadData runs only while attached and simply rebuilds the list.
 */
package apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.Logger;
import app.homepage.BaseHomeFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The "apps" tab of the default homepage: every program the signed-in role may open, most used
 * first, as a grid of icons; a tap opens the program (BaseHomeFragment.openProgram).
 */
public class AppsGridFragment extends BaseHomeFragment {
    /**
     * The simple class name, which is everything after the last dot of the full name, so
     * apps.AppsGridFragment gives AppsGridFragment.
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private static final int SPAN_COUNT = 4;

    private RecyclerView appsGridView;
    private AlleTextView noDataText;
    private AppsAdapter adapter;
    private List<JSONObject> appList = new ArrayList<>();

    public static BaseHomeFragment newInstance() {
        return new AppsGridFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These fields must be set before onModuleTimesLoaded runs, because it writes noDataText
        // and notifies adapter.
        appsGridView = (RecyclerView) view.findViewById(R.id.appsGridView);
        noDataText = (AlleTextView) view.findViewById(R.id.nodata);

        super.onViewCreated(view, savedInstanceState);

        // The adapter reads appList, which onModuleTimesLoaded rebuilds before each notify.
        adapter = new AppsAdapter(context);
        appsGridView.setLayoutManager(new GridLayoutManager(context, SPAN_COUNT));
        appsGridView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // Reached from onResume; a detached fragment has no context to draw with.
        if (!attached) {
            Log.d(TAG, "AppsGridFragment not attached");
            return;
        }
        onModuleTimesLoaded();
    }

    /**
     * Rebuilds the grid from the program list, ordered by how often each program was opened
     * (moduleTimes), then by name.
     */
    @Override
    protected void onModuleTimesLoaded() {
        JSONArray programs = appConfig.getPrograms();
        // Visible only when the program array is empty; the count is the raw array length, taken
        // before non-object entries are skipped.
        noDataText.setVisibility(programs.length() < 1 ? View.VISIBLE : View.GONE);

        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < programs.length(); i++) {
            JSONObject item = programs.optJSONObject(i);
            if (item == null) continue;
            // Open counts are keyed by prog_name_en; a program that was never opened has no entry
            // and counts as 0.
            Integer click = moduleTimes.get(item.optString("prog_name_en"));
            try {
                // The count is written into the program object itself, so the comparator below can
                // read it with optInt.
                item.put("click", click == null ? 0 : click);
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(item);
        }
        // Most opened first, and equal counts fall back to prog_name ignoring case. Example: Mail
        // 5, Attendance 5, Grades 9 gives Grades, Attendance, Mail.
        Collections.sort(list, (first, second) -> {
            int firstClick = first.optInt("click");
            int secondClick = second.optInt("click");
            if (firstClick != secondClick) return Integer.compare(secondClick, firstClick);
            return first.optString("prog_name").compareToIgnoreCase(second.optString("prog_name"));
        });
        // The new list is swapped in whole before notifyDataSetChanged, so the adapter never reads
        // a half-built list.
        appList = list;
        Logger.debug(TAG, "programs = " + appList.size());
        adapter.notifyDataSetChanged();
    }

    /**
     * Back from a program: taps are accepted again.
     */
    @Override
    protected void showSsoLoginDialog() {
        // Clearing isLoading re-enables the tap handler set in onBindViewHolder, and the redraw
        // also refreshes the message hub badge; adapter is null until onViewCreated has run.
        isLoading = false;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
        private final LayoutInflater inflater;

        public AppsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.item_apps_grid, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject item = appList.get(position);
            holder.nameText.setText(item.optString("prog_name"));

            // A program_img URL takes precedence over the bundled icon; without one, icon holds a
            // drawable resource id.
            if (item.has("program_img")) {
                Glide.with(holder.iconImage).load(item.optString("program_img")).into(holder.iconImage);
            } else {
                holder.iconImage.setImageResource(item.optInt("icon"));
            }

            // The message hub shows its unread count, kept in "badgenumber", capped at 99.
            int unread = 0;
            if (item.optString("prog_name_en").equals("web-msg_hub")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The count is read from the default preferences on every bind, so a redraw picks
                // up a changed badgenumber; a stored 150 shows as 99.
                unread = Math.min(prefs.getInt("badgenumber", 0), 99);
            }
            if (unread > 0) {
                holder.unreadText.setVisibility(View.VISIBLE);
                holder.unreadText.setText(String.valueOf(unread));
            } else {
                holder.unreadText.setVisibility(View.GONE);
            }

            holder.itemLayout.setOnClickListener(view -> {
                // While appConfig reports busy, the tap is dropped without setting isLoading.
                if (appConfig.isBusy()) return;
                // isLoading blocks a second tap until showSsoLoginDialog clears it.
                if (isLoading) return;
                // Set before openProgram so that a second tap arriving while it runs is refused.
                isLoading = true;
                openProgram(item);
            });
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final LinearLayout itemLayout;
            final ImageView iconImage;
            final AlleTextView nameText;
            final AlleTextView unreadText;

            ViewHolder(View view) {
                super(view);
                itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
                iconImage = (ImageView) view.findViewById(R.id.modelImg);
                nameText = (AlleTextView) view.findViewById(R.id.name);
                unreadText = (AlleTextView) view.findViewById(R.id.unreadText);
            }
        }
    }
}
