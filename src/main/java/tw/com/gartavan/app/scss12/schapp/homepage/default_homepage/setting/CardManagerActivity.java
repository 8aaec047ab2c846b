package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import base.BaseActivity;

/**
 * Choice of the cards shown on the home page (自訂首頁卡片), opened from the settings list with request 912.
 */
public class CardManagerActivity extends BaseActivity {
}
