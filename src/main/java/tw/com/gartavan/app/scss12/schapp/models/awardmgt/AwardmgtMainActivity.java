/*
 * Runs the scholarship-management screen. On create it checks the user's role and finishes behind
 * a notice if no role applies. Otherwise it builds a top bar, a role-dependent tab strip and one
 * fragment per tab, then shows the selected tab's fragment in the container. School users also
 * request the application list from the server, and onSuccess counts entries still pending
 * documents. That count goes into pendingCount and is rebuilt into the tab data. tabList,
 * tabIndex, pendingCount and the four content fragments are shared state: setup and buildTabs
 * write them, and onTabSelect reads them.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import awardrecord.AwardRecordFragment;
import app.callback.ApiCallback;
import codec.ParamEncoder;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.TabListener;
import app.core.SchoolApp;
import app.core.SwitchTabFragment;
import app.net.AuthApi;
import app.session.SessionManager;
import model.UserInfo;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class AwardmgtMainActivity extends AppCompatActivity implements TabListener, ApiCallback {

    private final String TAG = AwardmgtMainActivity.class.getSimpleName();

    private FrameLayout containerLayout;

    private SwitchTabFragment switchTabFragment;
    private ScholarshipListFragment scholarshipListFragment;
    private MyScholarshipFragment myScholarshipFragment;
    private ApplicationSituationFragment applicationSituationFragment;
    private AwardRecordFragment awardRecordFragment;


    /**
     * Index into tabList of the shown tab; starting at 0 means the first tab opens by default.
     */
    private int tabIndex = 0;
    private ArrayList<JSONObject> tabList;
    /**
     * Pending-document count from the latest non-empty list response; it stays 0 until one arrives
     * and only the applications tab copies it.
     */
    private int pendingCount = 0;

    private UserInfo userInfo;
    private SchoolApp schoolApp;
    private String account;

    private ProgressDialog progressDialog;

    private DrawableBuilder drawableBuilder;
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginDouble;


    private void setup() {
        schoolApp = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        account = userInfo.getAccount();


        progressDialog = new ProgressDialog(this);

        drawableBuilder = DrawableBuilder.getInstance(this);
        marginQuarter = drawableBuilder.getDimensionDp(R.dimen.margin_quarter);
        marginHalf = drawableBuilder.getDimensionDp(R.dimen.margin_half);
        margin = drawableBuilder.getDimensionDp(R.dimen.margin);
        marginDouble = drawableBuilder.getDimensionDp(R.dimen.margin_double);

        // The dialog cannot be cancelled, and dismissing it finishes the activity. The early
        // return skips tabs and fragments, so onTabSelect never runs for a user without a role.
        if (!AwardmgtUtils.initRole()){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("本功能開放對象：「獎學金管理」之編輯權班級導師、家長、學生，謝謝。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {

                    }).setOnDismissListener(dialog -> {
                        onDismissed(dialog);
                    })
                    .show();
            return;
        }

        // The top bar and tab strip come first; setupTabs is what fills tabList.
        setupTopBar();
        setupTabs(tabIndex);

        bindViews();


        scholarshipListFragment = ScholarshipListFragment.newInstance();
        myScholarshipFragment = MyScholarshipFragment.newInstance();
        applicationSituationFragment = ApplicationSituationFragment.newInstance();
        awardRecordFragment = AwardRecordFragment.newInstance();

        // Must come after setupTabs, which fills tabList, and after the fragments above are
        // created, because onTabSelect reads both. Calling it earlier would look up an empty or
        // null list or attach null fragments.
        onTabSelect(tabIndex);

        // Only school users load data on open; parents and students get no request here.
        if (AwardmgtUtils.isSchool()){
            loadScholarshipList();
        }


    }

    private void onDismissed(DialogInterface dialog) {
        finish();
    }

    private void bindViews() {
        containerLayout = findViewById(R.id.container);
    }

    /**
     * Tab names depend on the role. On the finish branch tabList has already been reset to an
     * empty list, while the method returns null.
     */
    private List<JSONObject> buildTabs() {
        tabList = new ArrayList<>();
        String[] tabNames;
            if (AwardmgtUtils.isSchool()){
                tabNames = new String[]{"獎學金列表", "申請情形", "獲獎紀錄"};
            } else if (AwardmgtUtils.isParent() || AwardmgtUtils.isStudent()){
                tabNames = new String[]{"獎學金列表", "我的獎學金"};
            } else {
                finish();
                return null;
            }


        for (int i = 0; i < tabNames.length; i++){
            JSONObject tab = new JSONObject();
            try {
                tab.put("name", tabNames[i]);
                // Only the applications tab carries the count. For example, pendingCount 3 gives
                // that tab {"name":…, "needAddDocumentCount":3}.
                if ("申請情形".equals(tabNames[i])) {
                    tab.put("needAddDocumentCount", pendingCount);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tabList.add(tab);
        }
        return tabList;
    }

    private void setupTopBar() {
        NavigationBarFragment nav = NavigationBarFragment.newInstance(this);
        ImageView btBack = nav.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClicked);
        nav.setTitle("獎學金管理");
        nav.addLeftView(btBack);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The nav bar is added the first time and replaces any fragment already in the slot.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        Fragment fmt = fm.findFragmentById(R.id.modeltopLayout);
        if (fmt == null) {
            ft.add(R.id.modeltopLayout, nav);
            ft.commitAllowingStateLoss();
        }else{
            ft.replace(R.id.modeltopLayout, nav);
            ft.commitAllowingStateLoss();
        }
    }

    private void loadScholarshipList(){
        // A dialog that is already showing is reused, so loads from setup and from tab selection
        // don't show it twice.
        if (!progressDialog.isShowing()){
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();

        }

        JSONObject _b_ = new JSONObject();
        try {
            // The selected class is read before the profile and permissions are reloaded, and it
            // is sent as selcls.
            String userCls = userInfo.getSelectedClass();
            userInfo.loadProfile();
            userInfo.loadPermissions();
            _b_.put("is_get_all", "1");
            _b_.put("selcls", userCls);
            // The payload {"is_get_all":"1","selcls":<class>} is encoded and appended after
            // operator=_b_. The reply comes back through onSuccess or onFail under the name
            // getStdScholarshipList.
            String param = ParamEncoder.encode(_b_.toString());
            String url = "web-awardmgt/res/oauth_data/gen/apply/getapplys?operator=_b_" + param;
            AuthApi authApi = new AuthApi(this);
            authApi.getRequestFull("getStdScholarshipList", schoolApp.getTargetUrlBase(), url, new JSONObject(), schoolApp.getAuthCode(), "StdScholarshipList", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void closeActivity() {
        this.finish();
    }

    @Override
    public void onTabSelect(int position) {
        this.tabIndex = position;
        // position must be within tabList's bounds, since get throws otherwise.
        JSONObject obj = tabList.get(tabIndex);
        String name = obj.optString("name");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment containerFragment = fm.findFragmentById(R.id.container);
        // A blank Fragment is the fallback when the tab name matches no case below.
        Fragment targetFragment = new Fragment();

        switch (name) {
            case "獎學金列表":
                targetFragment = scholarshipListFragment;
                break;
            case "我的獎學金":
                targetFragment = myScholarshipFragment;
                break;
            // For school users, each visit to this tab reloads the list, so the pending count on
            // the tab is refreshed.
            case "申請情形":
                targetFragment = applicationSituationFragment;
                if (AwardmgtUtils.isSchool()){
                    loadScholarshipList();
                }
                break;
            case "獲獎紀錄":
                targetFragment = awardRecordFragment;
                break;
        }

        // The first selection adds the fragment; later selections replace whatever is in the
        // container.
        if (containerFragment == null) {
            ft.add(R.id.container, targetFragment);
            ft.commit();
        }else{
            ft.replace(R.id.container, targetFragment);
            ft.commit();
        }

    }

    /**
     * The tab list is pushed to the tab strip only if it exists. Before setupTabs runs, just the
     * field changes, and buildTabs picks it up later.
     */
    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
        if (switchTabFragment != null) {
            switchTabFragment.setData(buildTabs());
        }
    }

    public void setupTabs(int tabIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fmt = fm.findFragmentById(R.id.switchTabLayout);

        // buildTabs fills tabList; each tab is then passed as its JSON text, such as {"name":…}.
        buildTabs();
        String[] tabs = new String[tabList.size()];
        for (int i = 0; i < tabList.size(); i++) {
            tabs[i] = tabList.get(i).toString();
        }
        int x_type = 21;
        int size = tabList.size();
        // tabIndex picks the initially highlighted tab, and size passes the tab count.
        switchTabFragment = SwitchTabFragment.newInstance(tabs, tabIndex, size, x_type);
        if (fmt == null) {
            ft.add(R.id.switchTabLayout, switchTabFragment);
            ft.commit();
        }else{
            ft.replace(R.id.switchTabLayout, switchTabFragment);
            ft.commit();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setup, because setup's transactions target container ids
        // in it.
        setContentView(R.layout.activity_awardmgt_main);
        setup();
    }

    @Override
    public void onFail(String apiName, String resultMessage, JSONObject jsonObject) {
        Logger.log(TAG, "ApiName = " + apiName + " returnCode = " + resultMessage + " para = " + jsonObject);
        // A failure only logs and closes the dialog; pendingCount keeps its previous value.
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        Logger.log(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        switch (apiName){
            case "getStdScholarshipList":
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                // An empty response leaves the previous count as it was instead of resetting it.
                // For example, five entries with two pending statuses lead to setPendingCount(2).
                if (para.length() > 0){
                    // Count applications still waiting for documents; shown on the tab
                    int count = 0;
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject obj = para.getJSONObject(i);
                        String status = obj.optString("status_display");
                        if(AwardmgtUtils.isPendingDocument(status)){
                            count++;
                        }
                    }
                    setPendingCount(count);
                }
                break;
        }
    }

    /**
     * The top bar's back icon finishes the activity through closeActivity.
     */
    private void onBackClicked(View view) {
        closeActivity();
    }

}
