package tw.com.gartavan.app.scss12.schapp.models.qualatro;

import base.BaseActivity;

/**
 * The message list (訊息通知), the screen a notification opens when no module screen is chosen.
 */
public class QualaTroActivity extends BaseActivity {
}
