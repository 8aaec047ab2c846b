package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The reasons of an IPoint activity (extras data, function "give" or "reason").
 */
public class IpointReasonActivity extends BaseActivity {
}
