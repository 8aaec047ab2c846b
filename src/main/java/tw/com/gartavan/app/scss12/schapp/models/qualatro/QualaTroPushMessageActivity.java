package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import base.BaseActivity;

/**
 * Sends a push message (推播訊息) to the people of a study course.
 */
public class QualaTroPushMessageActivity extends BaseActivity {
}
