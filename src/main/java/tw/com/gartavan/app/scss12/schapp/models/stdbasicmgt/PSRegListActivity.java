package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import base.BaseActivity;

/**
 * The student search list (學生查詢).
 */
public class PSRegListActivity extends BaseActivity {
}
