/*
 * Shows a teacher's equipment-lending screen: a greeting, a list of three sections built from
 * lendingDatas, reserveDatas and lendedDatas, a reserve button and top-bar actions for scanning
 * and management. onCreate builds the views and sends three setup requests (role, libs, storage
 * units), and onResume sends the user-equipment request every time the screen comes back to the
 * front. Every response arrives through onSuccess, keyed by funcKey, and is applied on the UI
 * thread. Role, lib and unit results go into static fields of EquipLendState, while equipment data
 * becomes the adapter's section list. Other screens are started through scanLauncher, whose result
 * handler only logs.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.net.AuthApi;

import app.callback.ApiCallback;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class EquipLendMainActivity extends AppCompatActivity
        implements ApiCallback, ApiCallback4 {
    /**
     * Keeps the simple class name of the runtime class for log tags, e.g.
     * "a.b.EquipLendMainActivity" becomes "EquipLendMainActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private UserInfo teacher;
    /**
     * Starts empty and is replaced by a new list in buildSections, so the adapter only sees new
     * data through setData, not through this first reference.
     */
    private ArrayList<JSONObject> sectionList = new ArrayList<>();
    private EquipLendSectionAdapter adapter;
    private RecyclerView recyclerView;
    private CardView reserveBtn;
    private AlleTextView nameText;
    private ProgressDialog progressDialog;
    /**
     * Holds "0" until a getEquipRole response sets it; it is sent to the management list in
     * onTopBarSecondaryAction.
     */
    private String equipRole = "0";
    /**
     * Shared by the scan screen, the reserve button and the management button; on return it only
     * logs and checks RESULT_OK, and the returned Intent is not used.
     */
    ActivityResultLauncher<Intent> scanLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onScanResult(result)
    );
    /**
     * Registered as a field initializer so it exists before the activity starts, which the result
     * API requires; the callback gets the user's grant decision.
     */
    ActivityResultLauncher<String> cameraPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> onCameraPermissionResult(granted)
    );

    /**
     * Called from onCreate after setContentView, so findViewById in bindViews can find the
     * layout's views. The adapter must exist before bindViews attaches it, and bindViews must run
     * before setupReserveButton and showGreeting use the views.
     */
    private void initialize() {
        schoolApp = SchoolApp.getInstance();
        teacher = SessionManager.from(this).getCurrentUser();
        adapter = new EquipLendSectionAdapter(this, sectionList);
        showTopFragment(601);
        bindViews();
        setupReserveButton();
        showGreeting();
        fetchEquipRole();
        fetchLibs();
        fetchUnits();
    }

    private void onScanResult(ActivityResult result) {
        Logger.log(tag, "EquipLendMainActivity");
        if (result.getResultCode() == Activity.RESULT_OK) {
            result.getData();
        }
    }

    /**
     * A grant opens EquipLendScanActivity through scanLauncher; a denial shows a dialog telling
     * the user to enable the camera permission in settings.
     */
    private void onCameraPermissionResult(Boolean granted) {
        if (granted) {
            Intent intent = new Intent(this, EquipLendScanActivity.class);
            scanLauncher.launch(intent);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice).setMessage("需要相機權限才能開啟掃描功能，請前往設定畫面，替校務系統開啟相機權限")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }


    /**
     * Top-bar action: asks for the camera permission first, and onCameraPermissionResult opens the
     * scanner only once it is granted.
     */
    @Override
    public void onTopBarAction() { cameraPermissionLauncher.launch(Manifest.permission.CAMERA);}

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * Only the first element of the response array is read. An empty array resets the role to "0"
     * and leaves EquipLendState unchanged.
     */
    private void applyEquipRole(JSONArray para) throws JSONException {
        if (para.length() > 0) {
            JSONObject rem = para.getJSONObject(0);
            this.equipRole = rem.optString("equip_role");
            String progAuth = rem.optString("prog_auth");
            // A missing "units" key gives an empty array, so the loop below adds nothing.
            JSONArray units = rem.has("units") ? rem.optJSONArray("units") : new JSONArray();
            // The raw role is stored before the blank-to-"0" step below, so an empty role stays ""
            // in EquipLendState while this field becomes "0".
            EquipLendState.equipRole = this.equipRole;
            EquipLendState.progAuth = progAuth;
            EquipLendState.units = units;
            // Maps each unit string to itself, so the map acts as a membership set; duplicate
            // units collapse into one entry.
            HashMap<String, String> unitMap = new HashMap<>();
            for (int i = 0; i < units.length(); ++i) {
                String unit = units.getString(i);
                unitMap.put(unit, unit);
            }
            EquipLendState.unitMap = unitMap;
            if (this.equipRole.isEmpty()) {
                this.equipRole = "0";
            }
            // Roles "1" and "2" swap the top bar for the variant built with 603 in place of the
            // 601 one set in initialize; any other role keeps the first bar.
            if (this.equipRole.equals("1") || this.equipRole.equals("2")) {
                this.showTopFragment(603);
            }
        } else {
            this.equipRole = "0";
        }
    }

    private void showGreeting() {
        String greetMsg = String.format("%s 老師 您好！", teacher.getName());
        nameText.setText(greetMsg);
    }

    /**
     * Turns the first response object into exactly three section objects in a fixed order, each
     * with a title, its array as "datas" and the key it came from as "datas_type".
     */
    private void buildSections(JSONArray para) throws JSONException {
        // Dismisses the dialog opened in fetchUserEquips before any other step, so it also closes
        // when the response is empty.
        progressDialog.dismiss();
        // An empty response keeps the previously shown sections.
        if (para.length() < 1) {
            return;
        }
        JSONObject f = para.getJSONObject(0);
        JSONArray lendingDatas = f.has("lendingDatas") ? f.optJSONArray("lendingDatas") : new JSONArray();
        JSONArray reserveDatas = f.has("reserveDatas") ? f.optJSONArray("reserveDatas") : new JSONArray();
        JSONArray lendedDatas = f.has("lendedDatas") ? f.optJSONArray("lendedDatas") : new JSONArray();
        this.sectionList = new ArrayList<>();
        JSONObject t1 = new JSONObject();
        // Title counts come from the array lengths; e.g. 2 lending, 0 reserve and 5 past entries
        // give counts 2, 0 and 5, and a missing key counts as 0.
        t1.put("title", String.format("目前借用%d筆", lendingDatas.length()));
        t1.put("datas", lendingDatas);
        t1.put("datas_type", "lendingDatas");
        this.sectionList.add(t1);
        JSONObject t2 = new JSONObject();
        t2.put("title", String.format("預約清單%d筆", reserveDatas.length()));
        t2.put("datas", reserveDatas);
        t2.put("datas_type", "reserveDatas");
        this.sectionList.add(t2);
        JSONObject t3 = new JSONObject();
        t3.put("title", String.format("歷次借用%d筆", lendedDatas.length()));
        t3.put("datas", lendedDatas);
        t3.put("datas_type", "lendedDatas");
        this.sectionList.add(t3);
        adapter.setData(sectionList);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        reserveBtn = findViewById(R.id.reserveBtn);
        nameText = findViewById(R.id.nameText);
    }

    /**
     * Stores the lib array and a lookup keyed by each lib's "uuid"; a later entry with the same
     * uuid overwrites the earlier one.
     */
    private void applyLibs(JSONArray para) throws JSONException {
        EquipLendState.libs = para;
        HashMap<String, JSONObject> libMap = new HashMap<>();
        for (int i = 0; i < para.length(); ++i) {
            JSONObject t = para.getJSONObject(i);
            libMap.put(t.optString("uuid"), t);
        }
        EquipLendState.libMap = libMap;
        // Passes the current sections to the adapter again once the lib lookup is stored, so the
        // rows are refreshed.
        adapter.setData(sectionList);
    }

    private void setupReserveButton() {
        reserveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EquipLendMainActivity.this, EquipLendListActivity.class);
                // Opens the list screen with manage_mode "0" and no role extra, unlike the
                // secondary top-bar action.
                intent.putExtra("manage_mode", "0");
                scanLauncher.launch(intent);
            }
        });
    }

    /**
     * The count argument is passed to FragmentFactory along with a fixed title. The first call
     * adds the fragment to an empty container, and later calls replace it.
     */
    private void showTopFragment(int count) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, FragmentFactory.newInstance("設備借用管理", count));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, FragmentFactory.newInstance("設備借用管理", count));
            ft.commit();
        }
    }

    /**
     * Builds a uuid-keyed lookup of storage units, kept apart from EquipLendState.unitMap, which
     * holds the role's unit strings.
     */
    private void applyUnits(JSONArray para) throws JSONException {
        HashMap<String, JSONObject> unitMap = new HashMap<>();
        for (int i = 0; i < para.length(); ++i) {
            JSONObject t = para.getJSONObject(i);
            unitMap.put(t.optString("uuid"), t);
        }
        EquipLendState.storageUnitMap = unitMap;
    }

    /**
     * The first argument is the key that onSuccess switches on, so it must match a case there or
     * the response is ignored.
     */
    private void fetchEquipRole() {
        JSONObject extra = new JSONObject();
        new AuthApi(this).postRequestWithCount("getEquipRole", schoolApp.getTargetUrlBase(), "web-equip-lend/res/oauth_data/api/getEquipRole", extra, schoolApp.getAuthCode(), 0);
    }

    private void fetchLibs() {
        JSONObject extra = new JSONObject();
        new AuthApi(this).postRequestWithCount("getLibs", schoolApp.getTargetUrlBase(), "web-equip-lend/res/oauth_data/equip_lib/getLibs", extra, schoolApp.getAuthCode(), 0);
    }

    private void fetchUnits() {
        JSONObject extra = new JSONObject();
        new AuthApi(this).postRequestWithCount("getUnit", schoolApp.getTargetUrlBase(), "web-equip-lend/res/oauth_data/equip_storage_unit/gets", extra, schoolApp.getAuthCode(), 0);
    }

    /**
     * A new progress dialog is made on every call; it is closed in buildSections or onFail.
     */
    private void fetchUserEquips() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject extra = new JSONObject();
        new AuthApi(this).postRequestWithCount("getUserEquips", schoolApp.getTargetUrlBase(), "web-equip-lend/res/oauth_data/equip_bas/getUserEquips", extra, schoolApp.getAuthCode(), 1);
    }

    @Override
    public void onTopBarSecondaryAction() {
        Intent intent = new Intent(this, EquipLendListActivity.class);
        intent.putExtra("manage_mode", "1");
        // Passes the current role, which is still "0" if getEquipRole has not answered yet.
        intent.putExtra("equip_role", this.equipRole);
        scanLauncher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with SchoolApp before the layout is set and the screen is
        // initialised.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_equip_lend_main);
        initialize();
    }

    /**
     * Only the first press of the back key (repeat count 0) goes to onTopBarBack and finishes the
     * activity; repeats fall through to the default handling.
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
     * Runs after onCreate and whenever the screen returns from another activity, so sections are
     * reloaded after lending or reserving elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fetchUserEquips();
    }

    /**
     * Handles a failure from any request. On the UI thread it dismisses the progress dialog and
     * shows the "message" text, or a stock error string; any exception inside is only printed.
     */
    @Override
    public void onFail(String funcKey, String extra, JSONObject result) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    EquipLendMainActivity.this.progressDialog.dismiss();
                    String text;
                    if (result.has("message")) {
                        text = result.getString("message");
                    } else {
                        text = getString(R.string.unkoown_error);
                    }
                    // Keeps the text after the first colon, e.g. "code:Not found" becomes "Not
                    // found"; with no colon, indexOf gives -1 and the whole text is kept.
                    String msg = text.substring(text.indexOf(":") + 1);
                    new AlertDialog.Builder(EquipLendMainActivity.this)
                            .setTitle(R.string.error).setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Both JSON values are pretty-printed into the log before dispatch.
     */
    @Override
    public void onSuccess(String funcKey, String extra, JSONObject para, JSONArray datas) throws JSONException {
        Logger.log(tag, String.format("%s: extra=%s, para=%s", funcKey, para.toString(4), datas.toString(4)));
        // Each case hands the datas array to its apply method on the UI thread. A JSONException is
        // only printed, and unknown keys are ignored.
        switch (funcKey) {
            case "getEquipRole":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EquipLendMainActivity.this.applyEquipRole(datas);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "getUserEquips":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EquipLendMainActivity.this.buildSections(datas);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "getLibs":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EquipLendMainActivity.this.applyLibs(datas);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "getUnit":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EquipLendMainActivity.this.applyUnits(datas);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }
}
