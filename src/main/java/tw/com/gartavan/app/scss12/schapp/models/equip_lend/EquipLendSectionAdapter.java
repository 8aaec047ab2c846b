/*
 * RecyclerView adapter that draws each section object as a title followed by its equipment rows.
 * onBindViewHolder rebuilds a section's rows from scratch on every bind and names each row through
 * the shared EquipLendState.libMap, so the catalogue has to be loaded before binding to show
 * names. Whether rows are capped and a more button is offered depends only on whether the host
 * context is an EquipLendMainActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.core.SchoolApp;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The sections of the equipment-lending screens ({title, datas, datas_type}): the section title
 * and one line per record, naming its equipment from the catalogue (EquipLendState.libMap). On
 * the main screen a section shows its first MAIN_ROW_COUNT records and a "more" button that
 * hands the section to EquipLendMainMoreActivity (through SchoolApp.setUserInfo), which lists
 * them all.
 */
public class EquipLendSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the row cap on the main screen: a section with 5 records shows 3 rows plus the more
     * button.
     */
    private static final int MAIN_ROW_COUNT = 3;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The list is kept as given rather than copied, so it must not be null, because getItemCount
     * reads its size.
     */
    private ArrayList<JSONObject> items;

    public EquipLendSectionAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Replaces the whole list and rebinds every section; there is no diffing.
     */
    public void setData(ArrayList<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.models_equip_lend_section_item, parent, false);
        return new SectionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final JSONObject section = items.get(position);
        SectionViewHolder sholder = (SectionViewHolder) holder;
        // A section without a datas array binds as a title with no rows and no more button.
        JSONArray datas = section.optJSONArray("datas");
        if (datas == null) {
            datas = new JSONArray();
        }
        // The cap depends on the host's class. Any other host, such as EquipLendMainMoreActivity,
        // lists every record.
        boolean limited = context instanceof EquipLendMainActivity;
        // For example, 5 records on the main screen give 3, 2 records give 2, and elsewhere 5
        // records give 5.
        int count = limited ? Math.min(datas.length(), MAIN_ROW_COUNT) : datas.length();

        sholder.titleText.setText(section.optString("title"));
        // Holders are recycled, so rows left from the previously bound section must be cleared
        // first.
        sholder.dataLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            JSONObject data = datas.optJSONObject(i);
            // Entries that are not objects are skipped but still count toward the cap, so fewer
            // rows than count can appear.
            if (data == null) continue;
            View row = inflater.inflate(R.layout.models_equip_lend_data_item, sholder.dataLayout, false);
            AlleTextView nameText = row.findViewById(R.id.equipNameText);
            // A lib_uuid missing from libMap, for example before the catalogue loads, gives a
            // blank name rather than a failure.
            JSONObject lib = EquipLendState.libMap.get(data.optString("lib_uuid"));
            nameText.setText(lib != null ? lib.optString("name") : "");
            sholder.dataLayout.addView(row);
        }

        // The button shows only when records were actually cut: exactly 3 records show all three
        // and no button.
        if (limited && datas.length() > MAIN_ROW_COUNT) {
            sholder.moreText.setVisibility(View.VISIBLE);
            sholder.moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped section goes through SchoolApp's shared slot before the start, so
                    // the next screen reads the section tapped last.
                    SchoolApp.getInstance().setUserInfo(section);
                    context.startActivity(new Intent(context, EquipLendMainMoreActivity.class));
                }
            });
        } else {
            // The button is hidden explicitly because a recycled holder may still show it from a
            // longer section.
            sholder.moreText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // One item per section; the rows inside a section do not count.
        return items.size();
    }

    /**
     * Caches the title, more button and row container so each bind skips the lookups.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        AlleTextView titleText, moreText;
        LinearLayout dataLayout;

        SectionViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.titleText);
            moreText = itemView.findViewById(R.id.moreText);
            dataLayout = itemView.findViewById(R.id.dataLayout);
        }
    }
}
