package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import base.BaseActivity;

/**
 * A new case of the project management module.
 */
public class EduPmpItemNewActivity extends BaseActivity {
}
