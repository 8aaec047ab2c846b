/*
 * Shows the property repair home as two lists that load() asks for with two requests sent
 * together. Each reply comes back to onSuccess under its api name and rebuilds only its own
 * layout. Every row is a TextView whose click starts another screen for a result with request code
 * 1. onActivityResult then calls load() again on RESULT_OK whatever the request code, so both
 * lists are rebuilt after any change. Failures go to onFail, which hands the reply to
 * ApiResultHandler.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.ApiCallback;
import app.core.ApiResultHandler;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.net.AuthApi;
import app.util.DateUtil;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractCompEditActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractEquipDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.fixaply.FixaplyStatisticListActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The property repair module's home, opened from the apps grid (app-prtyfix): the school's
 * contracts, each opening its company contact and each of its categories opening the category's
 * equipment, and this month's repair statistics, each opening its cases. A screen that returns
 * RESULT_OK (a saved contact, a changed case) has both lists asked for again.
 */
public class PrtyfixMainActivity extends AppCompatActivity implements ApiCallback {
    /**
     * Path prefix shared by both requests: the contract list appends contract/select and the
     * statistics append statistic/select, both against the school's target URL base.
     */
    private static final String PF = "web-prtyfix/service/oauth_data/";
    private LinearLayout contractLayout, statisticLayout;
    /**
     * The statistics range is fixed once, when the activity is built: sdate is
     * DateUtil.currentDate(6) with "01" appended and edate is DateUtil.currentDate(8). Every
     * reload and every statistics row's intent reuse these same two values, so the list screen is
     * opened with the range this screen asked for, even if the screen stays open across a day
     * change.
     */
    private final String sdate = DateUtil.currentDate(6) + "01";
    private final String edate = DateUtil.currentDate(8);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prtyfix_main);
        SchoolApp.getInstance().addActivity(this);

        NavigationBarFragment navigationBar = NavigationBarFragment.newInstance(this);
        navigationBar.addLeftView(navigationBar.createImageView(R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("財產報修");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The top bar goes into modeltopLayout by add when the slot is empty and by replace when a
        // fragment is already there, as after a recreation. commitAllowingStateLoss lets the
        // commit go through even after the state was saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        transaction.commitAllowingStateLoss();

        contractLayout = findViewById(R.id.contractLayout);
        statisticLayout = findViewById(R.id.statisticLayout);
        // Both layouts must be found before load(), since the replies write straight into them.
        load();
    }

    /** The contracts, and the statistics of this month's repair cases. */
    private void load() {
        SchoolApp app = SchoolApp.getInstance();
        // Both requests share this activity as callback and are told apart only by the first
        // argument, which comes back as apiName. The contract request sends an empty body.
        new AuthApi(this).postRequestWithParam("selectcontract", app.getTargetUrlBase(), PF + "contract/select",
                new JSONObject(), app.getAuthCode());
        JSONObject para = new JSONObject();
        // Only String values are put, so the catch just prints. The request is sent with whatever
        // was put.
        try {
            para.put("sdate", sdate);
            para.put("edate", edate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AuthApi(this).postRequestWithParam("getstatistic", app.getTargetUrlBase(), PF + "statistic/select",
                para, app.getAuthCode());
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray rows) {
        Logger.log("PrtyfixMainActivity", "ApiName = " + apiName + " para = " + rows);
        switch (apiName) {
            case "selectcontract":
                // Cleared first, so a reload after RESULT_OK replaces the rows instead of adding
                // to them.
                contractLayout.removeAllViews();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    JSONObject contract = row.has("contract") ? row.optJSONObject("contract") : new JSONObject();
                    String cntName = contract.optString("cnt_name");
                    String cntNo = contract.optString("cnt_no");
                    addRow(contractLayout, String.format("%s【%s】", cntName, cntNo),
                            new Intent(this, ContractCompEditActivity.class)
                                    .putExtra("id", contract.optInt("id")).putExtra("isUpdate", true));
                    // A missing conlib gives no category rows. Each category row carries the
                    // contract's name, number, uuid and school mobile along with the category's
                    // own mlibno, so the equipment screen receives the contract's details in its
                    // extras.
                    JSONArray conlibs = row.has("conlib") ? row.optJSONArray("conlib") : new JSONArray();
                    for (int j = 0; j < conlibs.length(); j++) {
                        JSONObject conlib = conlibs.optJSONObject(j);
                        addRow(contractLayout, "　" + conlib.optString("mlibname"),
                                new Intent(this, ContractEquipDetailActivity.class)
                                        .putExtra("cnt_name", cntName).putExtra("cnt_no", cntNo)
                                        .putExtra("mlibno", conlib.optString("mlibno"))
                                        .putExtra("contract_uuid", contract.optString("uuid"))
                                        .putExtra("mobile", contract.optString("sch_mobile")));
                    }
                }
                break;

            case "getstatistic":
                // A row such as {title:"T", counts:4, type, key} becomes "T 4件", and a missing
                // count shows as 0. The list screen is opened with the same sdate and edate this
                // request used, plus the row's type, key and title.
                statisticLayout.removeAllViews();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject statistic = rows.optJSONObject(i);
                    addRow(statisticLayout, String.format("%s %d件", statistic.optString("title"), statistic.optInt("counts")),
                            new Intent(this, FixaplyStatisticListActivity.class)
                                    .putExtra("sdate", sdate).putExtra("edate", edate)
                                    .putExtra("type", statistic.optString("type")).putExtra("key", statistic.optString("key"))
                                    .putExtra("title", statistic.optString("title")));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds one clickable text row in the given layout. getDimension already returns pixels,
     * hence COMPLEX_UNIT_PX, so the size is not scaled a second time.
     */
    private void addRow(LinearLayout layout, String text, Intent intent) {
        TextView row = new TextView(this);
        int padding = (int) getResources().getDimension(R.dimen.margin_half);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_content));
        row.setText(text);
        // Every row uses request code 1. The intent is built when the row is made, so a click
        // opens the row's values from the last reply.
        row.setOnClickListener(v -> startActivityForResult(intent, 1));
        layout.addView(row);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or plain back return leaves both lists as they are.
        if (resultCode == RESULT_OK) {
            load();
        }
    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log("PrtyfixMainActivity", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        // Only the text after the first colon is shown, as the module's other screens do.
        new ApiResultHandler(this).handleError(para);
    }
}
