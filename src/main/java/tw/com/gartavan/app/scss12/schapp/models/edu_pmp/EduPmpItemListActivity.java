package tw.com.gartavan.app.scss12.schapp.models.edu_pmp;

import base.BaseActivity;

/**
 * The cases of the project management module, filtered as the extras say: "key" (type, lib_uuid or search) with "value" or "keyword", and "auth", "person", "sublist".
 */
public class EduPmpItemListActivity extends BaseActivity {
}
