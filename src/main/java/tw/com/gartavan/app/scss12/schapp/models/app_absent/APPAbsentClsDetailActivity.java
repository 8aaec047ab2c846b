package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import base.BaseActivity;

/**
 * One class's attendance of the day (班級出缺席), opened from the roll-call dashboard's card.
 */
public class APPAbsentClsDetailActivity extends BaseActivity {
}
