/*
 * Temperature overview of all classes. Its onCreate only runs the BaseActivity setup and reads no
 * nowDate.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The temperature readings of every class on a date (extra nowDate), opened from the school list.
 */
public class TempGroupListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
