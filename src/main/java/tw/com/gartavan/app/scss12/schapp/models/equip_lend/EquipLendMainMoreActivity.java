/*
 * Shows one section object from the main equipment-lending screen on its own page. The object is
 * read from SchoolApp.getUserInfo() and its "datas_type" picks the top-bar title. The object is
 * put into a one-item list and shown through EquipLendSectionAdapter. The callbacks for top-bar
 * actions and API results do nothing, except back, which finishes, and failure, which shows an
 * error dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callback.UploadResultHandler;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import app.session.SessionManager;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class EquipLendMainMoreActivity extends AppCompatActivity
        implements UploadResultHandler, ApiCallback4 {

    private final String tag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1
    );

    private SchoolApp schoolApp;
    private UserInfo teacher;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    /**
     * The section object shown here, taken from SchoolApp in loadData.
     */
    private JSONObject currentData;

    private EquipLendSectionAdapter adapter;
    /**
     * Final, so the adapter and loadData always work on this same list instance.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();

    /**
     * Must run after bindViews, because it fills the adapter that is already attached to the
     * RecyclerView.
     */
    private void loadData() {
        this.currentData = SchoolApp.getInstance().getUserInfo();
        String datasType = currentData.optString("datas_type");
        // The three known datas_type values each get their own label, and any other value gives an
        // empty title.
        String title = datasType.equals("lendingDatas") ? "目前借用"
                : datasType.equals("reserveDatas") ? "預約清單"
                : datasType.equals("lendedDatas") ? "歷次借用" : "";
        showTopFragment(title, 600);
        // Only one section object is added, so the list shows a single section.
        items.add(currentData);
        adapter.setData(items);
    }


    /**
     * Adds the top fragment to an empty container, or replaces the one already there.
     */
    private void showTopFragment(String backBtnName, int count) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, FragmentFactory.newInstance(backBtnName, count));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, FragmentFactory.newInstance(backBtnName, count));
            ft.commit();
        }
    }

    /**
     * bindViews must come before loadData, and onSetupComplete runs last and currently does
     * nothing.
     */
    private void initialize() {
        schoolApp = SchoolApp.getInstance();
        teacher = SessionManager.from(this).getCurrentUser();
        adapter = new EquipLendSectionAdapter(this, items);
        bindViews();
        loadData();
        onSetupComplete();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void onSetupComplete() {
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * No top-bar action or secondary action is handled on this screen.
     */
    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_equip_lend_main_more);
        initialize();
    }

    /**
     * Shows the server "message", or a stock error string, in a dialog; any exception is only
     * printed.
     */
    @Override
    public void onFailure(JSONObject result, String extra) {
        try {
            // The guard matters because progressDialog is never assigned in this class.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String text;
            if (result.has("message")) {
                text = result.getString("message");
            } else {
                text = getString(R.string.unkoown_error);
            }
            // Drops everything up to the first colon, e.g. "code:Not found" becomes "Not found";
            // with no colon the whole text is kept.
            String msg = text.substring(text.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error).setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first back press finishes the screen through onTopBarBack; repeats go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onTopBarBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Logs the API name and payload; every known name falls into an empty case, so responses
     * change nothing here.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        Logger.log(tag, "ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "getLibs":
                break;
            case "getUnit":
                break;
            case "getUserEquips":
                break;
            case "getEquipRole":
                break;
        }
    }
}
