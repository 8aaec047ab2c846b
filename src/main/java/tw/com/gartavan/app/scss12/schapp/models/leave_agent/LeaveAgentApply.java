package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import base.BaseActivity;

/**
 * The teacher leave application screen (教師請假) of the older leave module.
 */
public class LeaveAgentApply extends BaseActivity {
}
