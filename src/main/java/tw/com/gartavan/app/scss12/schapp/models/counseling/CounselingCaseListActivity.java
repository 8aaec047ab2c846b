package tw.com.gartavan.app.scss12.schapp.models.counseling;

import base.BaseActivity;

/**
 * The counseling cases (個案管理).
 */
public class CounselingCaseListActivity extends BaseActivity {
}
