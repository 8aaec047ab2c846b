package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import base.BaseActivity;

/**
 * One payment of a student, opened with the notification as the JSON string extra "data".
 */
public class PayeasyStdDetailActivity extends BaseActivity {
}
