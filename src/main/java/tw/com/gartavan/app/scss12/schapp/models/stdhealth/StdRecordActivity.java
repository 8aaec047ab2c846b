package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import base.BaseActivity;

/**
 * A student's health record.
 */
public class StdRecordActivity extends BaseActivity {
}
