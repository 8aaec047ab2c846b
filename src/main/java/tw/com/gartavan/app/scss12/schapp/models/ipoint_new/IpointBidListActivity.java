package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The bids on one prize of an IPoint activity (extras data, object).
 */
public class IpointBidListActivity extends BaseActivity {
}
