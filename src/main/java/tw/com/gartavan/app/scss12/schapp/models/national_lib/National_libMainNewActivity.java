package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import base.BaseActivity;

/**
 * The national library module's main screen.
 */
public class National_libMainNewActivity extends BaseActivity {
}
