package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import base.BaseActivity;

/**
 * The staff leave module's main screen.
 */
public class LeaveAgentActivity extends BaseActivity {
}
