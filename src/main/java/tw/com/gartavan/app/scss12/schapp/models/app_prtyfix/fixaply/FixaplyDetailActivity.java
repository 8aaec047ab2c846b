package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply;

import base.BaseActivity;

/**
 * One repair case, opened from FixaplyStatisticListActivity with the case "id" (int). The opener
 * reloads its list when this screen returns RESULT_OK.
 */
public class FixaplyDetailActivity extends BaseActivity {
}
