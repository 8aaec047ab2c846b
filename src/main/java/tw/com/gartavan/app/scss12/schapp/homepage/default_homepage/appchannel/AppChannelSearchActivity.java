package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import base.BaseActivity;

/**
 * Search of the education broadcast's channels and issues, opened from the broadcast tab (request 732, which refreshes the tab on return).
 */
public class AppChannelSearchActivity extends BaseActivity {
}
