package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import base.BaseActivity;

/**
 * The app installations of one class, opened from the school's totals with the title
 * ("modelName"), the class's "classid" and its "classname".
 */
public class StdInstall2Activity extends BaseActivity {
}
