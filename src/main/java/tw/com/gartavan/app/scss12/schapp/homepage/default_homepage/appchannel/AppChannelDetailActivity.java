package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import base.BaseActivity;

/**
 * One post of the education broadcast (教育放送臺), opened with its fields as the JSON string extra "data".
 */
public class AppChannelDetailActivity extends BaseActivity {
}
