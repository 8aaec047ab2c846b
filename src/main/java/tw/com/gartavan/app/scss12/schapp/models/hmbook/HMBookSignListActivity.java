/*
 * Signature list screen. Its onCreate reads neither nowDate, classid nor the signback group from
 * either source.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The parents' signatures of one class on a date (extras nowDate, classid; the signback group as
 * extra data or through SchoolApp.setUserInfo).
 */
public class HMBookSignListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
