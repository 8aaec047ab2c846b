package tw.com.gartavan.app.scss12.schapp.models.lunchmgt;

import base.BaseActivity;

/**
 * The lunch management list.
 */
public class LunchmgtNewActivity extends BaseActivity {
}
