/*
 * Registers the screen with the app-wide activity list on create; nothing else is set up here, not
 * even a content view.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.os.Bundle;

import app.core.SchoolApp;
import base.BaseActivity;

/**
 * The home screen of the library app (app id 150), opened by MainActivity and ChangeRoleActivity
 * in place of a homepage, with the homepage's extras.
 */
public class National_libActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
    }
}
