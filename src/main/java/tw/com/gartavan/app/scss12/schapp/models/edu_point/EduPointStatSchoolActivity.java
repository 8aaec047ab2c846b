package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import base.BaseActivity;

/**
 * The schools' statistics of the point event the statistics screen handed over (SchoolApp.setSelectedEvent); "index" is the side menu entry to mark.
 */
public class EduPointStatSchoolActivity extends BaseActivity {
}
