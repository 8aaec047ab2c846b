package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import base.BaseActivity;

/**
 * The students of one attendance count (出缺席名單), opened with the card's "data", its "stats_type" and the count's "type" (late, leave ...).
 */
public class APPAbsentStudentFilterActivity extends BaseActivity {
}
