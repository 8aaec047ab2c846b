package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import base.BaseActivity;

/**
 * The new staff leave and attendance module's main screen.
 */
public class NewLeaveAgentActivity extends BaseActivity {
}
