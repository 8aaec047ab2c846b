package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * A parent's new medicine request (request 1006), or an edit of one (extras data, isEdit;
 * request 233). The contact book closes the medicine dialog and reloads when it returns
 * RESULT_OK.
 */
public class MedicineNewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contact book reloads on RESULT_OK when this screen closes.
        setResult(RESULT_OK);
    }
}
