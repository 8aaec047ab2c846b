package tw.com.gartavan.app.scss12.schapp.models.dailymgt;

import base.BaseActivity;

/**
 * The school calendar, opened from the homepage's calendar card; a tapped entry passes its int
 * extra "id".
 */
public class DailymgtNewActivity extends BaseActivity {
}
