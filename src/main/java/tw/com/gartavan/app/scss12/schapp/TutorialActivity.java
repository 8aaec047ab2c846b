/*
 * Shows the tutorial layout. On the start button, it records that the tutorial was seen and
 * returns RESULT_OK to its caller.
 */
package tw.com.gartavan.app.scss12.schapp;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import app.core.SchoolApp;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The start-up tutorial, opened by MainActivity (request 1) with the tutorial settings of the
 * initial data as the "data" extra. Finishing it sets the "TutorialActivityCheck" preference to
 * "1", so that it is shown once; MainActivity goes on whatever the result.
 */
public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        SchoolApp.getInstance().addActivity(this);

        findViewById(R.id.startBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes to disk in the background, but the value can be read from the
                // preferences at once, before finish.
                PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this).edit()
                        .putString("TutorialActivityCheck", "1")
                        .apply();
                // Set before finish so the result reaches the caller's onActivityResult.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
