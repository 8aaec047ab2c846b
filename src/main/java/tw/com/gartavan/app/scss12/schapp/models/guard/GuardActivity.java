package tw.com.gartavan.app.scss12.schapp.models.guard;

import base.BaseActivity;

/**
 * The visitor management screen (訪客管理).
 */
public class GuardActivity extends BaseActivity {
}
