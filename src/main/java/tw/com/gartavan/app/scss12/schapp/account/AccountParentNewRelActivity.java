package tw.com.gartavan.app.scss12.schapp.account;

import base.BaseActivity;

/**
 * Adds a child to a parent account (新增子女), opened from the settings list with the string extras "schno" and "schname" of the current school.
 */
public class AccountParentNewRelActivity extends BaseActivity {
}
