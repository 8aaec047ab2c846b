/*
 * Medicine request form. Its onCreate reads neither data nor isEdit, so both the new and the edit
 * requests open the same bare screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * A parent's new medicine request (request 1006), or an edit of one (extras data, isEdit;
 * request 233). Its form is in no file here, so it sends nothing and reports no result: the
 * contact book, which reloads on RESULT_OK, stays as it was.
 */
public class MedicineNewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
