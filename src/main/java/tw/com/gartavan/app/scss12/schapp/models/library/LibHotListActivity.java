package tw.com.gartavan.app.scss12.schapp.models.library;

import base.BaseActivity;

/**
 * The full hot-book list of one grade, opened from LibHotActivity's "看更多" with the extras
 * "no_isbn" and "hot_year".
 */
public class LibHotListActivity extends BaseActivity {
}
