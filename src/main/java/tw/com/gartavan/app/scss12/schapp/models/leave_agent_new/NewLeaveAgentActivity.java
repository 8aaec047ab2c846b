package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.content.Intent;
import android.os.Bundle;

import base.ModuleRowsActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The new staff leave and attendance module's main screen: the sign-in log and the leave
 * statistics, each of which opens the leave form.
 */
public class NewLeaveAgentActivity extends ModuleRowsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRows(getString(R.string.leave_agent_title));
        addRow("出勤紀錄", new Intent(this, NewLeaveAgentSignLog.class));
        addRow("請假統計", new Intent(this, NewLeaveAgentStatistics.class));
    }
}
