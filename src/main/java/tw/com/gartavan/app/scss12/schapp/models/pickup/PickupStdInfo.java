package tw.com.gartavan.app.scss12.schapp.models.pickup;

import base.BaseActivity;

/**
 * The pick-up information screen of a parent's child (接送資訊).
 */
public class PickupStdInfo extends BaseActivity {
}
