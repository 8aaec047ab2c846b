package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The school's air-conditioners (the states cached in WidgetCache), opened from the energy
 * dashboard.
 */
public class EmsAirListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
