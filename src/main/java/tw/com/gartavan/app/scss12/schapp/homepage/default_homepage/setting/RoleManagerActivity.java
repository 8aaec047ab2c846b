package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import base.BaseActivity;

/**
 * The list of the account's roles to switch between (切換身分), opened from the settings list.
 */
public class RoleManagerActivity extends BaseActivity {
}
