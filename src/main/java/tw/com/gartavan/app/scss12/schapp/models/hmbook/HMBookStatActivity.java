/*
 * Per-class statistics screen. Its onCreate only runs the BaseActivity setup and reads no extras.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The contact-book statistics of one class (extras nowDate, classid).
 */
public class HMBookStatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
