package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import base.BaseActivity;

/**
 * The health page of one class (the student-health module), opened with the class's "classid";
 * the old module also passes its page "title" and, from the class grid, "showHealthData".
 */
public class StdHealthClassActivity extends BaseActivity {
}
