package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The record search of an IPoint activity (extras data, function, sdate).
 */
public class IpointSearchActivity extends BaseActivity {
}
