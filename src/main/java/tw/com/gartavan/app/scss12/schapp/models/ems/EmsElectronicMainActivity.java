/*
 * Electricity statistics screen. It reads no eschno extra and sets no layout beyond the
 * BaseActivity setup.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The electricity statistics of the school (extra eschno), opened from the energy dashboard.
 */
public class EmsElectronicMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
