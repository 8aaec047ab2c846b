package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import base.BaseActivity;

/**
 * The morning roll call of one class (上課YO).
 */
public class MorningAbsentClassActivity extends BaseActivity {
}
