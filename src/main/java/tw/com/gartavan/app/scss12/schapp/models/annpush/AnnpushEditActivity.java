package tw.com.gartavan.app.scss12.schapp.models.annpush;

import base.BaseActivity;

/**
 * A new announcement (新增公告推播), opened with "isNew".
 */
public class AnnpushEditActivity extends BaseActivity {
}
