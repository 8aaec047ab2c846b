package tw.com.gartavan.app.scss12.schapp.models.counseling;

import base.BaseActivity;

/**
 * The counseling work records (工作記錄) of the person data passed as "peo".
 */
public class CounselingRecordListActivity extends BaseActivity {
}
