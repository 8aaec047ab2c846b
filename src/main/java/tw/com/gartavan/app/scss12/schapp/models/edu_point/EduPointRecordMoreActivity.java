package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import base.BaseActivity;

/**
 * The whole point history (積點歷程).
 */
public class EduPointRecordMoreActivity extends BaseActivity {
}
