package tw.com.gartavan.app.scss12.schapp.models.counseling;

import base.BaseActivity;

/**
 * One counseling work record, opened with its "uuid"; an empty uuid starts a new record.
 */
public class CounselingRecordActivity extends BaseActivity {
}
