package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import base.BaseActivity;

/**
 * Teachers' leave requests awaiting approval, opened with the extra "action" "approve".
 */
public class LeaveAgentApprove extends BaseActivity {
}
