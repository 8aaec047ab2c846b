package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import base.BaseActivity;

/**
 * The school's attendance of a day (全校出缺席), opened with the extras "date", "stats_type" and "fromAbsent".
 */
public class APPAbsentListActivity extends BaseActivity {
}
