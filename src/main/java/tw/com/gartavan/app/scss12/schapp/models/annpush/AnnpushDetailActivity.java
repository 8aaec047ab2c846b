package tw.com.gartavan.app.scss12.schapp.models.annpush;

import base.BaseActivity;

/**
 * One announcement, opened with its "id".
 */
public class AnnpushDetailActivity extends BaseActivity {
}
