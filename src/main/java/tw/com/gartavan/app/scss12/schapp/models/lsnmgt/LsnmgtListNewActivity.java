package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import base.BaseActivity;

/**
 * The teaching timetable, opened from the homepage's lesson card; a tapped lesson passes the
 * Bundle extra "bundle" holding "object" (the lesson's JSON string) and "fromHome" true.
 */
public class LsnmgtListNewActivity extends BaseActivity {
}
