package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import base.BaseActivity;

/**
 * The leave records, opened from a "record" row of the homepage's leave card.
 */
public class LeaveAgentRecordActivity extends BaseActivity {
}
