package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

import base.BaseActivity;

/**
 * The rewards and punishments of one student (extra stdid).
 */
public class RewPunMainActivity extends BaseActivity {
}
