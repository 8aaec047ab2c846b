package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import base.BaseActivity;

/**
 * One student's basic data, opened from the homepage header photo with the string extras "idno", "classname", "no" (seat number) and "name".
 */
public class StdInfoActivity extends BaseActivity {
}
