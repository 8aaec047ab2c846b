package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import base.BaseActivity;

/**
 * New equipment of a contract category, opened from ContractEquipDetailActivity with the category
 * as "conlibData" (JSON text). The opener reloads its list when this screen returns RESULT_OK.
 */
public class ContractEquipNewActivity extends BaseActivity {
}
