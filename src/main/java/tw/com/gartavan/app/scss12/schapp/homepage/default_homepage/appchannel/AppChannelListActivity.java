package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import base.BaseActivity;

/**
 * The posts of one channel or issue of the education broadcast, opened with the JSON string extra "data" (uuid, type and name).
 */
public class AppChannelListActivity extends BaseActivity {
}
