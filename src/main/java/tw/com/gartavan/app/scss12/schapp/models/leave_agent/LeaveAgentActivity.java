/*
 * Shows a one-row menu under the leave title; its only row opens LeaveAgentSignLog through
 * ModuleRowsActivity's row helpers.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.content.Intent;
import android.os.Bundle;

import base.ModuleRowsActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The staff leave module's main screen: the sign-in log, which opens the leave application.
 */
public class LeaveAgentActivity extends ModuleRowsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRows(getString(R.string.leave_agent_title));
        addRow("出勤紀錄", new Intent(this, LeaveAgentSignLog.class));
    }
}
