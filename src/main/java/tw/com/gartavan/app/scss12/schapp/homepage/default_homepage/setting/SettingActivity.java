/*
 * Copies two string extras of the launching intent into a bundle, posts it as the fragment result
 * "result", then adds SettingFragment to the container.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.setting.SettingFragment;
import base.BaseActivity;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The settings list of the default homepage: hosts SettingFragment, and hands it the version
 * text the homepage sends as the extras "versionTitle" and "versionContent", for its About dialog.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_host);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // SettingFragment listens for "result" on this manager; a result set before it registers
        // is kept and delivered then.
        Bundle bundle = new Bundle();
        bundle.putString("versionTitle", getIntent().getStringExtra("versionTitle"));
        bundle.putString("versionContent", getIntent().getStringExtra("versionContent"));
        fragmentManager.setFragmentResult("result", bundle);

        // After a recreation, the fragment manager restores the fragment already in the container,
        // and adding another would stack a second copy. The result above is still posted again on
        // every onCreate.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            fragmentManager.beginTransaction().add(R.id.container, SettingFragment.newInstance()).commit();
        }
    }
}
