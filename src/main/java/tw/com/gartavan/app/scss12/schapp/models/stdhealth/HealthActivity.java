/*
 * Acts as the entry screen of the health module. On create it adds the top bar fragment, then
 * either shows a grid of classes or forwards to another health screen and closes itself. The
 * choice depends on an intent flag, the health_new_version module, a class id from HealthUtils and
 * the user's two permission levels. Classes come from ClassRepository and are padded so each year
 * starts a new grid row; tapping a card opens HealthClassActivity for that class. Replies arrive
 * through two callback interfaces: one caches two notification position names in HealthUtils
 * statics, the other writes a total count into the number text.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;
import app.callback.ApiCallback;
import app.callback.UploadResultHandler;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;
import data.ClassRepository;
import app.session.SessionManager;
import app.util.HealthUtils;
import model.ClassInfo;
import model.UserInfo;
import app.net.AppListApi;
import app.net.AuthApi;
import app.util.DateUtil;
import app.util.DisplayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class HealthActivity extends BaseActivity implements UploadResultHandler, ApiCallback, ApiCallback4 {
    /**
     * Keeps the text after the last dot of the class name, so "...stdhealth.HealthActivity"
     * becomes "HealthActivity"; it is used only as the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp sessionManager;
    private UserInfo userInfo;


    private ProgressDialog progressDialog;
    private AlleTextView numberText, noDataText;
    private LinearLayout switchLayout;
    private RecyclerView recyclerView;


    /**
     * Set only in routeByAuth's branch where both levels are 4 and the job title matches none of
     * the three terms. Because onResume runs after onCreate, the first display already triggers
     * fetchAppList.
     */
    private boolean needsRefresh = false;

    /**
     * 实例化组件
     * **/
    private void findViews() {
        switchLayout = findViewById(R.id.linear_switch);
        numberText = findViewById(R.id.tv_number);
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
    }

    /**
     * 界面初始化
     * **/
    private void setUp() {
        sessionManager = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);


        // Views must be looked up before setListeners and the routing below, since both touch
        // switchLayout and recyclerView.
        findViews();

        setListeners();

        loadTopFragment();

        // routeByAuth puts this flag when it forwards a user whose title matches a nursing term.
        // With the flag the switch is hidden and the grid is shown without any permission checks.
        if (getIntent().getBooleanExtra("has_web-health_auth_is_nurse",false)){
            switchLayout.setVisibility(View.GONE);

            loadClassList();

        }else {

            routeByAuth();

        }

        // The names live in static HealthUtils fields, so the request repeats on each launch until
        // both are non-blank within the process; onSuccess fills them.
        if (StringUtil.isBlank(HealthUtils.firstPosName) || StringUtil.isBlank(HealthUtils.secondPosName)){
            fetchNotiPosname();
        }

    }

    /**
     * 根据权限弹出不同界面
     * **/
    private void routeByAuth() {
        // Read before the module check, but used only once that check passes.
        String send_classid = HealthUtils.getSendClassId(this);
        // A school without health_new_version keeps the old health room, as QualaTroUtil chooses.
        if (!SchoolApp.getInstance().getModuleMap().containsKey("health_new_version")) {
            startActivity(new Intent(this, tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdHealthActivity.class));
            finish();
            return;
        }

        // The third argument tells getAuthLevel whether the role is "par". The branches below test
        // both levels against 0 and against 4.
        int std_health_auth = HealthUtils.getAuthLevel(this, "stdhealth",userInfo.getRole().equals("par"));
        int web_health_auth = HealthUtils.getAuthLevel(this, "web-health",userInfo.getRole().equals("par"));
        Logger.log(tag,"std_health_auth = " + std_health_auth);
        Logger.log(tag,"web_health_auth = " + web_health_auth);

        // Traced cases: std=4, web=0 opens StdHealthClassActivity; std=2, web=3 opens
        // HealthClassActivity with showBar; std=0, web=1 opens HealthClassActivity without it.
        // Each branch finishes this activity, so back skips this screen.
        if (!StringUtil.isBlank(send_classid)) {
            //有指定班級，直接開啟班級頁
            Intent intent = new Intent();
            intent.putExtra("classid",send_classid);
            if (std_health_auth > 0 && web_health_auth > 0){
                intent.setClass(HealthActivity.this, HealthClassActivity.class);
                intent.putExtra("showBar",true);
            }else if (web_health_auth > 0){
                intent.setClass(HealthActivity.this,HealthClassActivity.class);
            }else {
                intent.setClass(HealthActivity.this, StdHealthClassActivity.class);
            }
            startActivity(intent);
            finish();
        } else if (std_health_auth == 4 && web_health_auth == 4) {
            //非護理職稱可切換頁面，護理職稱直接轉至學生健康頁
            if (!userInfo.getJobTitle().contains("校護") && !userInfo.getJobTitle().contains("護理") && !userInfo.getJobTitle().contains("護士") ){
                // The switch leads to StdHealthActivity while this screen keeps listing classes.
                switchLayout.setVisibility(View.VISIBLE);
                loadClassList();
                needsRefresh = true;
            }else {
                // A matching job title passes the nurse flag on and closes this screen instead of
                // offering the switch.
                Intent intent = new Intent(this, StdHealthActivity.class);
                intent.putExtra("has_web-health_auth_is_nurse",true);
                startActivity(intent);
                finish();
            }

        } else if (std_health_auth == 4) {
            Intent intent = new Intent(HealthActivity.this, StdHealthActivity.class);
            startActivity(intent);
            finish();

        } else if (web_health_auth == 4) {
            // With only web level 4, classes are listed. switchLayout keeps the visibility the
            // layout gives it, and needsRefresh stays false.
            loadClassList();

        }else {
            // Any other combination lands here, e.g. std=2, web=0 with no class id. The dialog
            // cannot be cancelled, so confirming is the only way out and it finishes the activity.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("權限不足。")
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }


    /**
     * 顯示班級列表
     * **/
    private void loadClassList() {
        // Rows break whenever the year differs from the previous item, so classes of one year are
        // expected to be adjacent in this list.
        List<ClassInfo> dataList = ClassRepository.getInstance(this).getAllClasses();

        List<JSONObject> parsed = new ArrayList<>();

        // Inflates the same item_class layout the grid uses, off-screen with a sample class name,
        // to measure one cell's width.
        View headerView = LayoutInflater.from(this).inflate(R.layout.item_class, null, false);
        AlleTextView headerTextView = headerView.findViewById(R.id.nameText);
        // The screen width divided by the measured cell width gives the column count. For example,
        // 1080 px / 250 px gives 4 with integer division.
        headerTextView.setText(" 一年一班 ");

        //針對不同尺寸的螢幕計算需要的排版欄數
        int columns = sessionManager.getScreenWidth() / DisplayUtils.measureWidth(this, headerView);
        String currentYear="";
        JSONObject data = null;
        for (ClassInfo item : dataList) {
            String currentYear_compare = item.getYear();
            String classid = item.getClassId();
            String compare_classname = item.getClassName();

            //不同年級從新的一行開始，不足的欄位補空白
            if (!currentYear_compare.equals(currentYear)){
                // Pads with empty objects up to the next multiple of columns. With 4 columns and 6
                // entries, two blanks are added, giving 8. On the first item parsed is empty, so
                // nothing is added.
                int remainder = parsed.size() % columns;
                while (remainder > 0) {
                    parsed.add(new JSONObject());
                    remainder = parsed.size() % columns;
                }
                // Updated only at a change, so later classes of the same year skip padding.
                currentYear = currentYear_compare;
            }

            try {
                // Each real entry holds year, classid and className. Padding entries are empty
                // objects, which the adapter spots by their blank className.
                data = new JSONObject();
                data.put("year",currentYear_compare);
                data.put("classid",classid);
                data.put("className",compare_classname);
                parsed.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ClassAdapter classAdapter = new ClassAdapter(this, parsed);
        // The span count is the same columns value used for padding, which keeps each year aligned
        // to a row start.
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        recyclerView.setAdapter(classAdapter);
    }

    /**
     * 设置事件
     * **/
    private void setListeners() {
        // Opens the student health screen without finishing, so back returns to this grid.
        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HealthActivity.this, StdHealthActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadTopFragment() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // After recreation the fragment manager restores the earlier top bar into the
            // container, so replace is used then to avoid stacking a second one.
            Fragment oldFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
            String title = HealthUtils.getInstance().getTitle(this,false);

            if (oldFragment == null) {
                fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 423));
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 423));
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog(String title, String message) {
        // This dialog is cancelable, and its single confirm button has no listener, so it only
        // closes the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * Top bar actions: the main action opens StdListActivity, the secondary opens
     * HealthQAActivity, and back finishes.
     */
    @Override
    public void onTopBarAction() {
        startActivity(new Intent(this, StdListActivity.class));
    }

    /**
     * 获取通知用的职称名称
     * **/
    private void fetchNotiPosname() {
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("method", "getNotiPosname");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AuthApi authApi = new AuthApi(this);
        // The first argument matches the case label in onSuccess that reads this reply.
        authApi.postRequestWithParam("getNotiPosname", sessionManager.getTargetUrlBase(), "web-stdhealth/service/oauth_data/health_acc/select", postdata, sessionManager.getAuthCode());
    }

    /**
     * 获取有无通知
     * **/
    private void fetchAppList() {
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("method","getAppList");
            // Start and end use the same DateUtil call, so the request asks for a single date.
            postdata.put("sdate", DateUtil.getCurrentDate(8));
            postdata.put("edate", DateUtil.getCurrentDate(8));
            postdata.put("noti_readtime", "1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppListApi api= new AppListApi(this);
        api.getAppList(sessionManager.getTargetUrlBase(), postdata,sessionManager.getAuthCode());
    }

    /**
     * Failures from this interface are only logged; no dialog is shown.
     */
    @Override
    public void onFail(String apiName, String returnCode, JSONObject para) {
        Logger.log(tag,"ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
    }

    @Override
    public void onTopBarSecondaryAction() {
        startActivity(new Intent(this, HealthQAActivity.class));
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject para, JSONArray response) throws JSONException {
        Logger.log(tag,"ApiName = " + apiName + " returnCode = " + returnCode + " para = " + response + " extra = " + para);
        switch (apiName) {
            case "getNotiPosname":
                // Only the first and second elements are read, into the first and second name;
                // extra elements are ignored. A missing pos_name stores an empty string, which
                // makes setUp request again next time.
                if (response.length() > 0) {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.getJSONObject(i);
                        if (i == 0) {
                            HealthUtils.firstPosName =jsonObject.optString("pos_name","");
                        }
                        if (i == 1) {
                            HealthUtils.secondPosName = jsonObject.optString("pos_name","");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, String api) {
        try {
            progressDialog.dismiss();

            String message;

            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }else {
                message = getString(R.string.unkoown_error);
            }

            // Keeps the text after the first colon: "E01:Timeout" becomes "Timeout". Without a
            // colon, indexOf gives -1, so the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            showDialog(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        SchoolApp.getInstance().addActivity(this);

        // setUp must follow setContentView, because findViews needs the inflated layout.
        setUp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            fetchAppList();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        Logger.log(tag,"ApiName = " + apiName + " para = " + para);
        switch (apiName) {
            case "get_health_acc":
                // optInt yields 0 when totalcount is absent.
                int totalcount = extra.optInt("totalcount");
                numberText.setText(String.valueOf(totalcount));
                break;
        }
    }

    /**
     * An inner class, so it can toggle recyclerView and noDataText and start activities from this
     * screen.
     */
    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private List<JSONObject> items;

        public ClassAdapter(Context context, List<JSONObject> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;

            // An empty list hides the grid and shows the no-data text. This happens only when the
            // repository returned no classes, because padding is only added between real items.
            if (this.items.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
            }else {
                recyclerView.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.GONE);
            }


        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder myViewHolder = (ClassViewHolder) holder;
            JSONObject data = items.get(position);
            // Year letters a, b and c map to 1 to 3, case-insensitively; other values pass
            // through, and a missing year becomes "0".
            String year = data.optString("year","0").toLowerCase(Locale.ROOT);
            switch (year) {
                case "a":
                    year = "1";
                    break;
                case "b":
                    year = "2";
                    break;
                case "c":
                    year = "3";
                    break;
            }
            String classid = data.optString("classid");
            String className = data.optString("className");

            if (StringUtil.isBlank(className)){
                //空欄位
                myViewHolder.cardView.setVisibility(View.INVISIBLE);
            }else {
                //塞入资料
                myViewHolder.cardView.setVisibility(View.VISIBLE);

                // Colour is picked by year. For example, "B" becomes "b", then "2", so
                // cardColors[2 % length] is used and every class of one year shares a colour.
                myViewHolder.cardView.setCardBackgroundColor(Color.parseColor(HealthUtils.cardColors[Integer.parseInt(year) % HealthUtils.cardColors.length]));
                myViewHolder.nameText.setText(className);

                // The listener is set on each bind with that position's classid, since holders are
                // reused across positions.
                myViewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(HealthActivity.this, HealthClassActivity.class);
                        intent.putExtra("classid",classid);
                        startActivity(intent);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_class, parent, false);
            return new ClassViewHolder(view);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            AlleTextView nameText;

            ClassViewHolder(View v) {
                super(v);
                cardView = v.findViewById(R.id.cardview);
                nameText = v.findViewById(R.id.nameText);
            }
        }
    }

}
