package tw.com.gartavan.app.scss12.schapp.models.counseling;

import base.BaseActivity;

/**
 * The counseling staff list (人員列表), offered to supervisors.
 */
public class CounselingPeoListActivity extends BaseActivity {
}
