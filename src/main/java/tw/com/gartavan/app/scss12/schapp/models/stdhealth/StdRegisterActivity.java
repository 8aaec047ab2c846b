package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import base.BaseActivity;

/**
 * Registers a new health-room visit (新增), opened from the health-room list; the old module passes
 * its page "title".
 */
public class StdRegisterActivity extends BaseActivity {
}
