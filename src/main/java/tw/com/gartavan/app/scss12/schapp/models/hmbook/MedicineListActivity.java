/*
 * Medicine request list. Its onCreate reads none of nowDate, classid or isCls, and sets no result
 * for the contact book.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The medicine requests of a date (extra nowDate), of one class when opened from its contact
 * book (extras classid, isCls); the contact book reloads when it returns (request 1006).
 */
public class MedicineListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
