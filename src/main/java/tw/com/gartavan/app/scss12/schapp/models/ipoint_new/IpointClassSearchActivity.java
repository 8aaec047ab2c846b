package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import base.BaseActivity;

/**
 * The point records of one class, or of a search word (extras data, function, classid or search_word).
 */
public class IpointClassSearchActivity extends BaseActivity {
}
