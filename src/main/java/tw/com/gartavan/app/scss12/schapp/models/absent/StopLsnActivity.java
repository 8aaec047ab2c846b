package tw.com.gartavan.app.scss12.schapp.models.absent;

import base.BaseActivity;

/**
 * The survey on suspended in-person lessons (暫停實體課問卷調查).
 */
public class StopLsnActivity extends BaseActivity {
}
