/*
 * Temperature replies of one class. Its onCreate reads neither nowDate nor classid and never calls
 * setResult.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The temperature replies of one class on a date (extras nowDate, classid; request 1003). Its
 * list is in no file here, so it reports no result: the contact book reloads only on RESULT_OK.
 */
public class TempReplyListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
