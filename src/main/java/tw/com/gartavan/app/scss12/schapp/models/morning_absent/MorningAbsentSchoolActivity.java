package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import base.BaseActivity;

/**
 * The morning roll call of the whole school (上課YO).
 */
public class MorningAbsentSchoolActivity extends BaseActivity {
}
