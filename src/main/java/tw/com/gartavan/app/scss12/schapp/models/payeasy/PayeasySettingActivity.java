package tw.com.gartavan.app.scss12.schapp.models.payeasy;

import base.BaseActivity;

/**
 * The parent's mobile barcode carrier setting (手機條碼載具), opened from the settings list.
 */
public class PayeasySettingActivity extends BaseActivity {
}
