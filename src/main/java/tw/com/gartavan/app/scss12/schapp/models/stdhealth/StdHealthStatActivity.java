package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import base.BaseActivity;

/**
 * The health-room statistics, opened from the top bar of the health-room list.
 */
public class StdHealthStatActivity extends BaseActivity {
}
