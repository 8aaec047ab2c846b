/*
 * Lists the reasons of an IPoint activity through IpointRowsActivity. onCreate sets the title and
 * asks reason/select for the rows, and bindRow fills each row once the reply arrives. The function
 * extra decides both the title and whether rows can be tapped. In give mode a tap passes the
 * activity and the tapped reason on as JSON text.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The reasons of an IPoint activity (extras data, function "give" or "reason"), as the server
 * lists them (reason/select); for "give" a reason opens 給點 (IpointGiveActivity) with it.
 */
public class IpointReasonActivity extends IpointRowsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTopBar(getString(isGive() ? R.string.ipoint_give : R.string.ipoint_reason_search), 4);
        try {
            // requestRows adds the activity uuid to this parameter before posting, and the reply
            // reaches the base class's onSuccess.
            requestRows("getReason", "reason/select", new JSONObject().put("method", "getReason"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isGive() {
        return "give".equals(getIntent().getStringExtra("function"));
    }

    /** A reason: its type tag in the type's colour, the reason and its points. */
    @Override
    protected void bindRow(View view, final JSONObject reason) {
        String typeId = reason.optString("type_id");
        CardView typeCard = view.findViewById(R.id.card_type);
        // A reason without a type_id hides its tag card, while the reason text and points are
        // still shown.
        typeCard.setVisibility(typeId.isEmpty() ? View.GONE : View.VISIBLE);
        typeCard.setCardBackgroundColor(Color.parseColor(IpointHelper.getReasonTypeColor(typeId)));
        ((TextView) view.findViewById(R.id.tv_type)).setText(IpointHelper.reasonTypeNames.get(typeId));
        ((TextView) view.findViewById(R.id.tv_reason)).setText(String.format("%s (%s點)",
                reason.optString("reason"), reason.optString("point")));
        // Only give mode sets a click listener; in reason mode the rows are read-only.
        if (isGive()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IpointReasonActivity.this, IpointGiveActivity.class);
                    // Both the activity and the reason travel as JSON text, since they are put
                    // into the Intent as strings.
                    intent.putExtra("data", activityData.toString());
                    intent.putExtra("reason", reason.toString());
                    startActivity(intent);
                }
            });
        }
    }
}
