package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import base.BaseActivity;

/**
 * Editor of one saved push group, opened from AppChannelGroupListActivity (request 1): a new group, or with the boolean extra "isedit" the group the list put in SchoolApp.setUserInfo.
 */
public class AppChannelGroupEditActivity extends BaseActivity {
}
