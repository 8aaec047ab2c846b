package tw.com.gartavan.app.scss12.schapp.screen_save;

import base.BaseActivity;

/**
 * The screen saver settings screen (螢幕保護設定).
 */
public class ScreenSaveSettingActivity extends BaseActivity {
}
