package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import base.BaseActivity;

/**
 * The class management list.
 */
public class ClassmgtNewActivity extends BaseActivity {
}
