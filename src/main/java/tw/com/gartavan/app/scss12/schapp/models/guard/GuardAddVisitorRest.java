package tw.com.gartavan.app.scss12.schapp.models.guard;

import base.BaseActivity;

/**
 * The visitor registration screen opened from a guard link; the link comes as "webGuardUri".
 */
public class GuardAddVisitorRest extends BaseActivity {
}
