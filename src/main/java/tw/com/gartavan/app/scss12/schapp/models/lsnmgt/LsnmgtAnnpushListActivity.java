package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import base.BaseActivity;

/**
 * The club announcements of the lesson module.
 */
public class LsnmgtAnnpushListActivity extends BaseActivity {
}
