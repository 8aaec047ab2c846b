/*
 * Contact-book settings screen. Its onCreate only runs the BaseActivity setup and sets no result
 * for the school list.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The school's contact-book settings, opened from the school list, which reloads its list and
 * settings when it returns (request 1002).
 */
public class HMBookSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
