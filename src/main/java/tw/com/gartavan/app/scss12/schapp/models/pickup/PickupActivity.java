/*
 * Shows a one-row list under the title 接送管理, whose only row opens PickupSettingOnDuty.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.content.Intent;
import android.os.Bundle;

import base.ModuleRowsActivity;

/**
 * The child pick-up screen (幼兒接送): the duty teachers of the pick-up places.
 */
public class PickupActivity extends ModuleRowsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRows("接送管理");
        addRow("設定值班老師", new Intent(this, PickupSettingOnDuty.class));
    }
}
