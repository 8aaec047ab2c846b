/*
 * Air-conditioner schedule screen. Its onCreate only runs the BaseActivity setup and loads no
 * schedule.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The air-conditioner schedules, opened from the energy dashboard.
 */
public class EmsScheduleMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
