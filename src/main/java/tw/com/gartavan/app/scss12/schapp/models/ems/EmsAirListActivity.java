/*
 * Forwarding screen. It opens EmsGroupListActivity without the isgroup extra, so that screen runs
 * in list mode, and then closes itself.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;

/**
 * The school's air-conditioners, opened from the energy dashboard: the rooms with their units'
 * states in EmsGroupListActivity (list mode), which this opens in its place.
 */
public class EmsAirListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, EmsGroupListActivity.class));
        // Finishing right after the start takes this empty screen off the back stack, so Back from
        // the room list returns to the dashboard.
        finish();
    }
}
