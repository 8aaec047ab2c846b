package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import base.BaseActivity;

/**
 * The products the points can be exchanged for (兌換商品).
 */
public class EduPointProductActivity extends BaseActivity {
}
