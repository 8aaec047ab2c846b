package tw.com.gartavan.app.scss12.schapp.models.c_lesson;

import base.BaseActivity;

/**
 * The sign-in list of a study course (研習簽到), opened with the course's "id" and the module's "types".
 */
public class C_lesson_SigninActivity extends BaseActivity {
}
