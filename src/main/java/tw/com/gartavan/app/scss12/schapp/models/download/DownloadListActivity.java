/*
 * Only passes creation on to BaseActivity. It sets no layout of its own and reads no extras here.
 */
package tw.com.gartavan.app.scss12.schapp.models.download;

import android.os.Bundle;

import base.BaseActivity;

/**
 * The download area of a program's files (extra program_name, the program's English name),
 * opened from the contact book's top bar.
 */
public class DownloadListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
