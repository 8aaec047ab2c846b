package tw.com.gartavan.app.scss12.schapp.models.scoremgt;

import base.BaseActivity;

/**
 * The score management module's main screen.
 */
public class ScoremgtMainNewActivity extends BaseActivity {
}
