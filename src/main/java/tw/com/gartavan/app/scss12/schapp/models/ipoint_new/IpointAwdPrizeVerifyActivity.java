package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The prize exchanges of an IPoint activity waiting for review (extra data).
 */
public class IpointAwdPrizeVerifyActivity extends BaseActivity {
}
