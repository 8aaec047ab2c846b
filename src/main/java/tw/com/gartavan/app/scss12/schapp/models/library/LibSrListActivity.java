package tw.com.gartavan.app.scss12.schapp.models.library;

import base.BaseActivity;

/**
 * The books of one SR level, opened from a row of LibSrActivity with the extra "obj" (the level's
 * row as JSON text).
 */
public class LibSrListActivity extends BaseActivity {
}
