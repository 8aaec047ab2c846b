/*
 * Shows the screen saver layout; the first tap on its root layout returns RESULT_OK to the caller
 * and closes it. Leaving with back instead gives the caller the default RESULT_CANCELED.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.core.SchoolApp;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The screen saver, shown at start-up while it is switched on (MainActivity, request 1105). A
 * touch unlocks it; MainActivity then goes on to the login step.
 */
public class ScreenSaveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_save);
        SchoolApp.getInstance().addActivity(this);

        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult must come before finish for the result to reach the caller.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
