/*
 * Shows the phone number it was opened with; the screen reads no input and returns no result.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.os.Bundle;

import app.core.SchoolApp;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Binds this device to a registered parent's phone by SMS; AccountLoginActivity opens it with the
 * "phone" extra.
 */
public class AccountAddDeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_add_device);
        SchoolApp.getInstance().addActivity(this);

        AlleTextView phoneText = findViewById(R.id.phoneText);
        // The extra is shown as passed, with no formatting.
        phoneText.setText(getIntent().getStringExtra("phone"));
    }
}
