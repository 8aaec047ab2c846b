package tw.com.gartavan.app.scss12.schapp.models.absent;

import base.BaseActivity;

/**
 * One leave request (假單明細), opened with the request as "data" and "editable" for a request still
 * being signed.
 */
public class StdLeaveDetailActivity extends BaseActivity {
}
