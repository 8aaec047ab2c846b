/*
 * Scanner screen. Its onCreate only runs the BaseActivity setup, so it scans nothing and returns
 * no result.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The equipment code scanner, opened from EquipLendMainActivity once the camera permission is
 * granted; the main screen waits for its result.
 */
public class EquipLendScanActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
