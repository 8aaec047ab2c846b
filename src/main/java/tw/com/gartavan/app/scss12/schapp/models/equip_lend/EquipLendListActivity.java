/*
 * Equipment list screen. Its onCreate reads neither manage_mode nor equip_role and sets no result
 * for the waiting main screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The equipment list: reserving (extra manage_mode "0") or managing (manage_mode "1", with the
 * user's equip_role). Opened from EquipLendMainActivity, which waits for its result.
 */
public class EquipLendListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
