package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import base.BaseActivity;

/**
 * A student's health record, in the old health module.
 */
public class StdRecordActivity extends BaseActivity {
}
