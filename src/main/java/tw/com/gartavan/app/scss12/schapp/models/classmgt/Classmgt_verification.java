package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import base.BaseActivity;

/**
 * The class management items awaiting approval.
 */
public class Classmgt_verification extends BaseActivity {
}
