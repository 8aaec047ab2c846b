package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import base.BaseActivity;

/**
 * The payments of a student.
 */
public class PayeasyStdListActivity extends BaseActivity {
}
