/*
 * Classroom energy screen. Its onCreate only runs the BaseActivity setup and does not read the
 * room from SchoolApp.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The energy screen of one classroom or of a user without school-level management; from the
 * air-conditioner list it shows the room handed over through SchoolApp.setUserInfo.
 */
public class EmsClsMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
