package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The temperature replies of one class on a date (extras nowDate, classid; request 1003). The
 * contact book reloads when it returns RESULT_OK.
 */
public class TempReplyListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contact book reloads on RESULT_OK when this screen closes.
        setResult(RESULT_OK);
    }
}
