/*
 * Screen for the air-conditioners' stored-value records. Its onCreate adds nothing beyond the
 * BaseActivity setup and sets no layout.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The stored-value (add value) records of the air-conditioners, opened from the energy dashboard.
 */
public class EmsAddValueMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
