/*
 * Shows the drawer: a title, a subtitle hidden when empty, and a RecyclerView of menu entries.
 * Text and entries can be set at any time; they are kept in fields and written into the views only
 * once onViewCreated has found them, and it then applies what was set earlier. The inner adapter
 * reads the menuItems field on every bind, so replacing the array and notifying the adapter is all
 * a refresh needs. Taps go to the MenuActionListener taken from the constructor's context or,
 * after re-creation, from onAttach.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The homepage's side menu (drawer): a header with a title (the school or the app) and a subtitle
 * (the user's position or child), then the menu entries of SchoolApp.getMenuPrograms(). Each entry
 * is a JSONObject with "type" (the action: tab, prog, setting, guide, about, switch_role, logout
 * ...), "name", an optional "icon" (a drawable id) and "isHeader" for a section title; a tab entry
 * carries its tab index as "position". A tap hands the entry to the host's
 * MenuActionListener.onMenuAction(type, entry, position). Texts set before the view exists are
 * shown once it is made.
 */
public class MenuListFragment extends Fragment {
    /**
     * The simple class name, taken as the text after the last dot of the full name, used as the
     * log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private Context hostContext;
    private SchoolApp appSettings;
    private MenuActionListener listener;

    private String titleText = "";
    private String subtitleText = "";
    private JSONArray menuItems = new JSONArray();

    private AlleTextView titleView;
    private AlleTextView subtitleView;
    private MenuAdapter adapter;

    public MenuListFragment() {
    }

    public MenuListFragment(Context context, SchoolApp appSettings) {
        this.hostContext = context;
        this.appSettings = appSettings;
        if (context instanceof MenuActionListener) listener = (MenuActionListener) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context always replaces the one from the constructor, and the adapter and
        // layout manager are built from it.
        hostContext = context;
        if (appSettings == null) appSettings = SchoolApp.getInstance();
        if (listener == null && context instanceof MenuActionListener) listener = (MenuActionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(tag, "onCreateView");
        return inflater.inflate(R.layout.fragment_menu_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (AlleTextView) view.findViewById(R.id.menuTitle);
        subtitleView = (AlleTextView) view.findViewById(R.id.menuSubtitle);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.menuRecyclerView);

        adapter = new MenuAdapter(LayoutInflater.from(hostContext));
        recyclerView.setLayoutManager(new LinearLayoutManager(hostContext));
        recyclerView.setAdapter(adapter);

        // Applies a title and subtitle that were set before the views existed.
        showTitle();
        showSubtitle();
    }

    /** The title at the top of the menu. */
    public void setHeaderTitle(String title) {
        titleText = title == null ? "" : title;
        showTitle();
    }

    public void setTitleText(String title) {
        setHeaderTitle(title);
    }

    /** The line under the title: the user's position, or the parent's child. */
    public void setSubtitle(String subtitle) {
        subtitleText = subtitle == null ? "" : subtitle;
        showSubtitle();
    }

    public void setPosName(String posName) {
        setSubtitle(posName);
    }

    public void setMenuItems(JSONArray items) {
        menuItems = items == null ? new JSONArray() : items;
        // Before onViewCreated there is no adapter; the new array is picked up when the adapter is
        // created.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void showTitle() {
        if (titleView != null) titleView.setText(titleText);
    }

    private void showSubtitle() {
        if (subtitleView == null) return;
        subtitleView.setText(subtitleText);
        // GONE takes the empty subtitle out of the layout, so no blank line follows the title.
        subtitleView.setVisibility(subtitleText.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
        private final LayoutInflater inflater;

        MenuAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater.inflate(R.layout.item_menu_list, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject item = menuItems.optJSONObject(position);
            // An entry that is missing or not an object is shown as an empty row instead of
            // failing the bind.
            if (item == null) item = new JSONObject();
            boolean isHeader = item.optBoolean("isHeader");
            // Entries with a "name" use it; otherwise the program's "prog_name" is shown, and an
            // empty text when neither exists.
            String name = item.has("name") ? item.optString("name") : item.optString("prog_name");
            holder.nameText.setText(name);

            int icon = item.optInt("icon");
            // Headers never show an icon, and 0, the value when "icon" is missing, hides it too.
            holder.iconView.setVisibility(icon != 0 && !isHeader ? View.VISIBLE : View.GONE);
            if (icon != 0) holder.iconView.setImageResource(icon);

            final JSONObject entry = item;
            // Headers get a null listener, which also clears the listener a recycled holder may
            // still carry from a regular entry.
            holder.itemView.setOnClickListener(isHeader ? null : v -> {
                if (listener == null) return;
                // A tab entry carries its tab index in "position"; other entries fall back to the
                // row's adapter position at the time of the tap, so the fourth row gives 3.
                int index = entry.optInt("position", holder.getAdapterPosition());
                listener.onMenuAction(entry.optString("type"), entry, index);
            });
        }

        @Override
        public int getItemCount() {
            return menuItems.length();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView iconView;
            final AlleTextView nameText;

            ViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.menuIcon);
                nameText = (AlleTextView) itemView.findViewById(R.id.menuName);
            }
        }
    }
}
