package tw.com.gartavan.app.scss12.schapp.models.absent;

import base.BaseActivity;

/**
 * One student's attendance (學生出缺席), opened with the extra "stdid".
 */
public class AbsentStdMainActivity extends BaseActivity {
}
