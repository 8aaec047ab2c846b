package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import base.BaseActivity;

/**
 * One item of the education PMP module, opened with its "uuid".
 */
public class EduPmpItemDetailActivity extends BaseActivity {
}
