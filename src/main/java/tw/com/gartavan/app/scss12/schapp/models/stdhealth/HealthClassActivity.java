package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import base.BaseActivity;

/**
 * The health page of one class (the health module), opened from the class grid with the class's
 * "classid"; "showBar" is set when the user also holds the health room.
 */
public class HealthClassActivity extends BaseActivity {
}
