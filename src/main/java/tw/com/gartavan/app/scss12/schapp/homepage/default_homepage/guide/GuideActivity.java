package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide;

import base.BaseActivity;

/**
 * The app's operating guide (操作說明), opened from the homepage drawer and the settings list.
 */
public class GuideActivity extends BaseActivity {
}
