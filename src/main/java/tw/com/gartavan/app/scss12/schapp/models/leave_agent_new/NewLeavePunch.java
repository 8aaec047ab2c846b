package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import base.BaseActivity;

/**
 * The online punch-in screen (線上打卡).
 */
public class NewLeavePunch extends BaseActivity {
}
