package tw.com.gartavan.app.scss12.schapp.models.absent;

import base.BaseActivity;

/**
 * The lesson roll calls that student cadres took and that wait for the teacher's approval (課堂點名待核可).
 */
public class AbsentVerifyStdRollcallActivity extends BaseActivity {
}
