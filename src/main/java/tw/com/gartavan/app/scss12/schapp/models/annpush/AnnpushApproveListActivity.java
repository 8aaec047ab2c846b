package tw.com.gartavan.app.scss12.schapp.models.annpush;

import base.BaseActivity;

/**
 * The announcements awaiting approval.
 */
public class AnnpushApproveListActivity extends BaseActivity {
}
