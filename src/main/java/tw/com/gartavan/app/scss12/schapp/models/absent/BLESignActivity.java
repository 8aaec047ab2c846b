package tw.com.gartavan.app.scss12.schapp.models.absent;

import base.BaseActivity;

/**
 * The iBeacon sign-in screen (iBeacon簽到); the home cards pass the nearest beacon as "maxBeacon".
 */
public class BLESignActivity extends BaseActivity {
}
