package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The point management of an IPoint activity (extras data, function "pointMgt").
 */
public class IpointPointMgtActivity extends BaseActivity {
}
