package tw.com.gartavan.app.scss12.schapp.models.absent;

import base.BaseActivity;

/**
 * The parent's signature password for leave applications (家長簽章密碼), opened from the settings list.
 */
public class StdLeaveSettingActivity extends BaseActivity {
}
