/*
 * Contact-book editor. Its onCreate reads neither nowDate, array nor method, and it sets no result
 * for the caller.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * Writes the day's contact book (extras nowDate and array, the groups to edit; request 1005), or
 * a parent's private reply to the teacher (extras nowDate, method "replyToTea"; request 1991).
 * The contact book reloads when it returns.
 */
public class HMBookEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
