package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The announcements of an IPoint activity (extras data, function "announce").
 */
public class IpointAnnActivity extends BaseActivity {
}
