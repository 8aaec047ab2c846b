/*
 * Lists the teacher's comp-time records and keeps the choice as a set of ids plus a running hour
 * total. The set is seeded from the data extra, onSuccess adds the hours of records that are
 * already chosen, and each tap adds or subtracts one record's hours. The confirm row comes after
 * the records and returns the joined ids and the total.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import app.callback.UploadResultHandler;
import app.core.ApiResultHandler;
import app.core.SchoolApp;
import app.net.ApiClient;
import app.session.SessionManager;
import base.ModuleRowsActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The choice of compensatory-leave slips (補休單) for a leave form, opened by NewLeaveAgentApply2
 * for result 101 with the extras "data" (the slips chosen so far, req_memo), "total" (the hours
 * the leave needs) and "reqclassify_no". The teacher's comp-time records are listed; a tap
 * checks or unchecks one, and 確定 gives the form a positive result code with the extras
 * "req_memo" (the chosen records' ids, comma-separated) and "total_need" (their hours).
 */
public class NewLeaveAgentApplyComp extends ModuleRowsActivity implements UploadResultHandler {
    /**
     * LinkedHashSet keeps each id once, in the order it was added, so req_memo lists seeded ids
     * first and a repeated id in the extra counts once.
     */
    private final Set<String> chosen = new LinkedHashSet<>();
    /**
     * Sum of the hours of chosen ids that appear in the reply; an id seeded from the extra but
     * missing from the reply adds nothing.
     */
    private int chosenHours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRows("選擇補休單");
        String data = getIntent().getStringExtra("data");
        if (!TextUtils.isEmpty(data)) {
            // Ids are split on commas with no trimming, so they must match the records' ids
            // exactly: "3,5" seeds "3" and "5".
            for (String id : data.split(",")) chosen.add(id);
        }
        try {
            JSONObject para = new JSONObject();
            // The teacher id is sent as a number. A non-numeric id throws NumberFormatException,
            // which the catch below takes, and no request is made.
            para.put("teaid", Integer.parseInt(SessionManager.getInstance(this).getUserInfo().getTeacherId()));
            para.put("reqclassify_no", getIntent().getStringExtra("reqclassify_no"));
            para.put("angular", "1");
            new ApiClient(this).getCpsleave(SchoolApp.getInstance().getTargetUrlBase(), para, SchoolApp.getInstance().getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray rows, String from, JSONObject result) {
        // An empty reply still gets a no-data row with no listener, and the confirm row follows
        // it.
        if (rows.length() == 0) addRow(getString(R.string.no_data), (View.OnClickListener) null);
        for (int i = 0; i < rows.length(); i++) {
            final JSONObject record = rows.optJSONObject(i);
            final String id = record.optString("id");
            // hours is read as an int, so a record without it shows and counts as 0.
            final String label = String.format("%s %s %s小時", record.optString("date"), record.optString("reason"), record.optInt("hours"));
            // Pre-chosen records count toward the total here. For example, seeded ids 3 and 5 with
            // 2 and 4 hours start the total at 6.
            if (chosen.contains(id)) chosenHours += record.optInt("hours");
            addRow((chosen.contains(id) ? "✔ " : "") + label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns true only when the id was chosen, so a single call both tests
                    // and unchecks it; the row text then toggles its tick.
                    if (chosen.remove(id)) {
                        chosenHours -= record.optInt("hours");
                        ((TextView) v).setText(label);
                    } else {
                        chosen.add(id);
                        chosenHours += record.optInt("hours");
                        ((TextView) v).setText("✔ " + label);
                    }
                }
            });
        }
        addRow(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing chosen, req_memo is an empty string and total_need is 0.
                setResult(RESULT_FIRST_USER, new Intent().putExtra("req_memo", TextUtils.join(",", chosen))
                        .putExtra("total_need", chosenHours));
                finish();
            }
        });
    }

    @Override
    public void onFailure(JSONObject item, String failFrom) {
        new ApiResultHandler(this).handleError(item);
    }
}
