package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import base.BaseActivity;

/**
 * The course module's main screen.
 */
public class C_lessonMainActivity extends BaseActivity {
}
