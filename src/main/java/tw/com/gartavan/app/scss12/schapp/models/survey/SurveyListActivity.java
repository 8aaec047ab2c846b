package tw.com.gartavan.app.scss12.schapp.models.survey;

import base.BaseActivity;

/**
 * The survey list.
 */
public class SurveyListActivity extends BaseActivity {
}
