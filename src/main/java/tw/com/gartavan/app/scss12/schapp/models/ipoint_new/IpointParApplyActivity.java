package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The parents' point gifts waiting for review (extras data, function "parApply", applyList).
 */
public class IpointParApplyActivity extends BaseActivity {
}
