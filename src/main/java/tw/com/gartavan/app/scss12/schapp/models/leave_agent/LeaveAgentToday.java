package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import base.BaseActivity;

/**
 * The teachers on leave today, opened from the homepage's leave card.
 */
public class LeaveAgentToday extends BaseActivity {
}
