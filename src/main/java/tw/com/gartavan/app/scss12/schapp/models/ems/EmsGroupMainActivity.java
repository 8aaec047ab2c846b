package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The air-conditioner groups of the school (WidgetCache), opened from the energy dashboard.
 */
public class EmsGroupMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
