/*
 * Parents' message list. Its onCreate only runs the BaseActivity setup and reads neither the
 * extras nor the stored group.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The parents' messages of one class on a date (extras nowDate, classid; the parmsg group
 * through SchoolApp.setUserInfo).
 */
public class HMBookReplyListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
