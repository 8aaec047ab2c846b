package tw.com.gartavan.app.scss12.schapp.models.pickup;

import base.BaseActivity;

/**
 * The child pick-up screen (幼兒接送).
 */
public class PickupActivity extends BaseActivity {
}
