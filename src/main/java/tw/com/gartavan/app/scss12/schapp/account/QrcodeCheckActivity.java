package tw.com.gartavan.app.scss12.schapp.account;

import base.BaseActivity;

/**
 * QR code scanner (QRCode驗證), opened from the homepages and the settings list once the camera permission is granted.
 */
public class QrcodeCheckActivity extends BaseActivity {
}
