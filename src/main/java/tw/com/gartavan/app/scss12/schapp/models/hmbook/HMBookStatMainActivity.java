/*
 * School-wide statistics screen. Its onCreate reads neither nowDate, type nor nowYear, and sets no
 * layout.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The contact-book statistics of the whole school, opened from the school list with extras
 * nowDate, type ("year") and nowYear.
 */
public class HMBookStatMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
