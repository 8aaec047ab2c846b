package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import base.BaseActivity;

/**
 * The education job list (教育104).
 */
public class EduHRListActivity extends BaseActivity {
}
