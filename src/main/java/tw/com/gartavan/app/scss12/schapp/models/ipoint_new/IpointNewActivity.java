package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The settings of an IPoint activity (extras data, function "setting"; opened for request 101).
 */
public class IpointNewActivity extends BaseActivity {
}
