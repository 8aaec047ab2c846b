package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The point list of the ipoint module.
 */
public class IpointListActivity extends BaseActivity {
}
