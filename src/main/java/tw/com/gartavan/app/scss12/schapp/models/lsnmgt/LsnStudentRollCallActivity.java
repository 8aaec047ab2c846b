package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import base.BaseActivity;

/**
 * The roll call of one lesson.
 */
public class LsnStudentRollCallActivity extends BaseActivity {
}
