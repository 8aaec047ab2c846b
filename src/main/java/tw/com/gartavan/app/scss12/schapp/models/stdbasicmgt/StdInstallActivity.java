/*
 * Shows how many parents of each class have registered with the app, with school-wide totals and a
 * list that can be re-sorted. onCreate runs initPage, which binds the views, shows zero counts and
 * posts one class-list request behind a progress dialog. The reply arrives in onSuccess or onFail;
 * a success fills the totals and builds ClassAdapter over a list that the sort buttons later
 * reorder in place. The static direction flags are shared by the click handlers and
 * ClassComparator, and the dataLoaded flag makes sort taps do nothing until the list exists.
 * Tapping a row opens StdInstall2Activity for that class.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import base.BaseActivity;

import app.callback.ApiCallback;

import app.core.TabListener;
import app.core.ApiCallback4;
import app.core.Logger;
import app.core.ModelTopFragment;
import app.core.SchoolApp;

import model.ClassInfo;
import model.UserInfo;

import app.net.AuthApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.util.DrawableBuilder;

public class StdInstallActivity extends BaseActivity implements ApiCallback, ApiCallback4, TabListener {
    /**
     * Keeps only the text after the last dot of the class name, so "a.b.StdInstallActivity"
     * becomes "StdInstallActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp schoolApp;
    private ProgressDialog progressDialog;
    /**
     * Stays -1 until the first sort tap, and each sort button sets its own mode before sorting.
     */
    private int sortMode = -1;//0=classsorting, 1=insorting, 2=uninsorting
    /**
     * Static because ClassComparator, a static nested class, reads these flags while it compares
     * rows. Each one holds the direction for that column's next tap, not the direction on screen.
     */
    private static boolean classAscending = true;
    private static boolean installAscending = false;
    private static boolean uninstallAscending = false;
    private static boolean dataLoaded;
    private String modelName;
    private String classId;
    private ImageView clsIcon, inIcon, uninIcon;
    /**
     * This is the same list object that the adapter holds, so sorting it in place and notifying
     * the adapter reorders the rows.
     */
    private List<JSONObject> classData;

    //widgets
    private AlleTextView nodata;
    private AlleTextView tv1, tv2, tv3;//top counts
    private RecyclerView rv;
    private ConstraintLayout bg;//layoutcardbg
    private ProgressBar progressBar;
    private TextView tv_down, tv_top;//底下progressBar兩端的文字
    private UserInfo accountData;
    private LayoutInflater inflater;
    private CardView clsBtn, inBtn, uninBtn;
    private ClassAdapter adapter;

    private void loadArguments() {
        Intent intent = getIntent();
        // The apps grid gives no title: the module's own.
        modelName = intent.hasExtra("modelName") ? intent.getStringExtra("modelName") : getString(R.string.stdmgt_title);

        // This replaces whatever initPage took from the session: classId becomes the "classid"
        // extra, or null when there is none.
        if (intent.hasExtra("classid")) {
            classId = intent.getStringExtra("classid");
        } else {
            classId = null;
        }

        Logger.log(logTag, "classid = " + classId);
        // Code 4 is passed to ModelTopFragment as its classification code, together with the
        // title.
        showFragment(modelName, 4);
    }

    private void openInstall2Activity(String classId, String classname) {
        Intent intent = new Intent(this, StdInstall2Activity.class);
        // The next screen's title is the module title with a fixed suffix; the class id and name
        // go along so it can show that one class.
        intent.putExtra("modelName", getString(R.string.stdmgt_title).concat("-APP安裝統計"));
        intent.putExtra("classid", classId);
        intent.putExtra("classname", classname);
        startActivity(intent);
    }

    private void initPage() {


        // Resets the static state, because it outlives the activity and a new visit must not start
        // with old sort directions or a stale loaded flag.
        dataLoaded = false;
        classAscending = true;
        installAscending = false;
        uninstallAscending = false;
        accountData = SessionManager.getInstance(StdInstallActivity.this).getUserInfo();
        Logger.log(logTag, "accountData = " + accountData);
        inflater = LayoutInflater.from(StdInstallActivity.this);

        // Takes the session's class as a first value for classId; loadArguments, called next,
        // overwrites it.
        ClassInfo cinfo = SessionManager.getInstance(this).getClassInfo(this);
        if (cinfo != null) classId = cinfo.getClassId();

        loadArguments();

        // Views must be bound first, since the next three calls write to those fields and
        // loadClassList is started only after the page is ready.
        bindViews();
        setUpViews();
        setSortListeners();
        setDefaultCounts();
        loadClassList();


    }

    private void setDefaultCounts() {
        // Placeholders shown while the request runs, so the totals never show layout text.
        tv1.setText(String.format("%d人", 0));
        tv2.setText(String.format("%d人", 0));
        tv3.setText(String.format("%d%%", 0));
        tv_top.setText(String.format("已註冊APP%d人", 0));
        tv_down.setText(String.format("未註冊%d人", 0));
        progressBar.setProgress(0);
    }

    private void setUpViews() {
        DrawableBuilder b = DrawableBuilder.getInstance(StdInstallActivity.this);

        b.solidColorHex("#f5f5f5")
                .cornerRadiusPx(4f)
                .applyTo(bg);
    }

    private void showClassList(JSONArray data) throws JSONException {
        // An empty reply shows the no-data text and closes the dialog without touching the totals,
        // which keep their zero placeholders.
        if (data.length() < 1) {
            nodata.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            return;
        }
        List<JSONObject> temp = new ArrayList<>();
        int countIn = 0;
        int countUnIn = 0;
        // Sums the two counts over every class to get the school-wide totals; getInt throws if a
        // class lacks either key, and onSuccess passes that on.
        for (int i = 0; i < data.length(); i++) {
            temp.add(data.getJSONObject(i));
            countIn += data.getJSONObject(i).getInt("app_installed");
            countUnIn += data.getJSONObject(i).getInt("app_notinstalled");
        }

        tv1.setText(String.format("%d人", countIn));//top textviews
        tv2.setText(String.format("%d人", countUnIn));

        // Share of registered parents: for example, 30 registered and 10 not gives 0.75, then
        // 75.0, shown as "75.0%".
        double r = ((double) countIn) / (countIn + countUnIn);
        r *= 100;
        tv3.setText(String.format("%.1f%%", r));
        tv_top.setText(String.format("已註冊APP%d人", countIn));//下方progress上方文字
        tv_down.setText(String.format("未註冊%d人", countUnIn));

        // The progress value is the percentage times ten, rounded, so 75.0% becomes 750 and 33.33%
        // becomes 333.
        int per = (int) Math.round(r * 10);//percentage times ten, rounded
        progressBar.setProgress(per);

        if (temp.size() == 0) {
            nodata.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.GONE);
        }

        Logger.log(logTag, "data = " + temp);
        // Kept as a field so the sort handlers can reorder the exact list the adapter shows.
        classData = temp;
        adapter = new ClassAdapter(StdInstallActivity.this, temp);
        rv.setLayoutManager(new GridLayoutManager(StdInstallActivity.this, 1));
        rv.setAdapter(adapter);
        // Set only after the adapter exists, which unlocks the sort buttons.
        dataLoaded = true;

        progressDialog.dismiss();
    }

    private void bindViews() {
        nodata = findViewById(R.id.nodata);
        tv1 = findViewById(R.id.std_appText1);
        tv2 = findViewById(R.id.std_appText2);
        tv3 = findViewById(R.id.std_appText3);
        rv = findViewById(R.id.std_appRecyclerView1);
        bg = findViewById(R.id.std_appLayout1);
        progressBar = findViewById(R.id.progressBar);
        tv_top = findViewById(R.id.barText1);
        tv_down = findViewById(R.id.barText2);

        clsBtn = findViewById(R.id.class_sortBtn);
        inBtn = findViewById(R.id.in_sortBtn);
        uninBtn = findViewById(R.id.uin_sortBtn);
        clsIcon = findViewById(R.id.clsIcon);
        inIcon = findViewById(R.id.inIcon);
        uninIcon = findViewById(R.id.uinIcon);
    }

    private void setSortListeners() {
        // Each sort button shows only its own arrow, resets the other columns' flags, sorts
        // classData in place and then refreshes the list.
        clsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the first successful load are ignored, since classData and adapter
                // are still null then.
                if (!dataLoaded) return;

                // Resetting the other flags makes a later tap on those columns start from their
                // defaults: the count columns descending, the class column ascending.
                installAscending = false;
                uninstallAscending = false;
                sortMode = 0;
                clsIcon.setVisibility(View.VISIBLE);
                inIcon.setVisibility(View.GONE);
                uninIcon.setVisibility(View.GONE);

                // The comparator reads classAscending as it stands, so the first tap sorts
                // ascending and shows the up arrow. The flag then flips, so the next tap sorts
                // descending with the down arrow.
                Collections.sort(classData, new ClassComparator(sortMode));
                if (classAscending) {
                    clsIcon.setImageResource(R.drawable.icon_menu_up_white);
                    classAscending = false;
                } else {
                    clsIcon.setImageResource(R.drawable.icon_menu_down_white);
                    classAscending = true;
                }

                refreshList();
            }
        });

        inBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dataLoaded) return;

                classAscending = true;
                uninstallAscending = false;
                sortMode = 1;
                clsIcon.setVisibility(View.GONE);
                inIcon.setVisibility(View.VISIBLE);
                uninIcon.setVisibility(View.GONE);

                // installAscending starts false, so the first tap sorts by registered count from
                // high to low with the down arrow; the next tap sorts from low to high.
                Collections.sort(classData, new ClassComparator(sortMode));
                if (installAscending) {
                    inIcon.setImageResource(R.drawable.icon_menu_up_white);
                    installAscending = false;
                } else {
                    inIcon.setImageResource(R.drawable.icon_menu_down_white);
                    installAscending = true;
                }

                refreshList();
            }
        });

        uninBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dataLoaded) return;

                classAscending = true;
                installAscending = false;
                sortMode = 2;
                clsIcon.setVisibility(View.GONE);
                inIcon.setVisibility(View.GONE);
                uninIcon.setVisibility(View.VISIBLE);

                // Works like the registered-count button, but on the unregistered count.
                Collections.sort(classData, new ClassComparator(sortMode));
                if (uninstallAscending) {
                    uninIcon.setImageResource(R.drawable.icon_menu_up_white);
                    uninstallAscending = false;
                } else {
                    uninIcon.setImageResource(R.drawable.icon_menu_down_white);
                    uninstallAscending = true;
                }

                refreshList();
            }
        });
    }

    private void refreshList() {
        // A full rebind is needed because a sort can move every row.
        adapter.notifyDataSetChanged();
    }

    private void showFragment(String modelName, int classificationCode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Adds the top bar the first time and swaps it for a new instance after that, so the
        // container never holds two of them.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, ModelTopFragment.newInstance(modelName, classificationCode));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, ModelTopFragment.newInstance(modelName, classificationCode));
            transaction.commit();
        }
    }

    protected void loadClassList() {
        // The dialog opened here is closed by showClassList, by onFail, or by the catch below when
        // the request cannot be started.
        progressDialog = new ProgressDialog(StdInstallActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("app", "true");

            AuthApi ap = new AuthApi(this);
            // "getClassList" is the name that must match the case in onSuccess; any other name
            // would leave the reply unshown and the dialog open.
            ap.postRequestWithParam("getClassList", schoolApp.getTargetUrlBase(),
                    "web-stdbasicmgt/service/oauth_data/clsno/select", para ,schoolApp.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onFail(String ApiName, String returnCode, JSONObject para) {

        Logger.log(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        progressDialog.dismiss();

        // The error text comes from the reply's "message" key, or a generic string when it has
        // none.
        try {
            String message = "";
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, so "code:text" becomes "text"; with no
            // colon indexOf gives -1 and the whole message stays.
            message = message.substring(message.indexOf(":") + 1);

            //alert
            AlertDialog dialog = new AlertDialog.Builder(StdInstallActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarSecondaryAction() {
        // The secondary top-bar action closes the screen, the same as back.
        onTopBarBack();
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        // Only the class-list reply is handled; replies under any other name are logged and
        // dropped.
        switch (apiName) {
            case "getClassList":
                // Hides the no-data text first; showClassList shows it again if the array is
                // empty.
                nodata.setVisibility(View.GONE);
                showClassList(para);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // schoolApp must be set before initPage, because loadClassList reads the base URL and auth
        // code from it.
        schoolApp = SchoolApp.getInstance();
        schoolApp.addActivity(this);
        setContentView(R.layout.activity_std_app);
        initPage();
    }

    @Override
    public void onTabSelect(int pageIndex) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A single back press goes through the same path as the top-bar back button; repeats from
        // a held key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onTopBarBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Shows one row per class from the shared list, and a tap on a row opens the detail screen for
     * that class.
     */
    public class ClassAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<JSONObject> classes;
        private final LayoutInflater inflater;

        public ClassAdapter(Context context, List<JSONObject> data) {
            inflater = LayoutInflater.from(context);
            // Keeps the caller's list, not a copy, so in-place sorts of classData show up after
            // notifyDataSetChanged.
            this.classes = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.activity_std_app_item, parent, false);

            RecyclerView.ViewHolder holder = new ClassViewHolder(itemView);
            return holder;
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ClassViewHolder classViewHolder = (ClassViewHolder) holder;

            try {
                JSONObject jo = classes.get(position);

                String classid = "";
                String classname = "";
                String cls_year = "";
                int countIn = 0;
                int countUNin = 0;
                // Missing keys fall back to an empty string or zero, so a partial record still
                // draws a row rather than failing.
                if (jo.has("classid")) classid = jo.getString("classid");
                if (jo.has("classname")) classname = jo.getString("classname");
                if (jo.has("year")) cls_year = jo.getString("year");
                if (jo.has("app_installed")) countIn = jo.getInt("app_installed");
                if (jo.has("app_notinstalled")) {
                    countUNin = jo.getInt("app_notinstalled");
                }

                Logger.log(logTag, String.format("classname = %s",classname));
                classViewHolder.classNameText.setText(classname);
                classViewHolder.parentInstalledText.setText(String.format("家長已註冊%d人",countIn));
                classViewHolder.parentNotInstalledText.setText(String.format("未註冊%d人",countUNin));

                //設置所有intent參數
                String finalClassid = classid;
                String finalClassname = classname;
                classViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openInstall2Activity(finalClassid, finalClassname);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Caches the three text views and the clickable layout of one row so a rebind does not
         * look them up again.
         */
        class ClassViewHolder extends RecyclerView.ViewHolder {
            AlleTextView classNameText;
            AlleTextView parentInstalledText;
            AlleTextView parentNotInstalledText;
            LinearLayout itemLayout;

            ClassViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.app_itemLayout1);
                classNameText = itemView.findViewById(R.id.app_itemText1);
                parentInstalledText = itemView.findViewById(R.id.app_itemText2);
                parentNotInstalledText = itemView.findViewById(R.id.app_itemText3);
            }

        }
    }

    /**
     * Orders class records for the three sort modes, taking the direction from the static flags
     * when each comparison runs.
     */
    private static class ClassComparator implements Comparator<JSONObject> {
        int sortMode = 0;

        private ClassComparator(int mode) {
            sortMode = mode;
        }

        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            try {
                Integer val1;
                Integer val2;
                // The class id breaks ties between equal counts, so the order among them never
                // depends on where rows started.
                Integer classid1;//一定要負責quantity相同時分班別
                Integer classid2;
                switch (sortMode) {
                    case 0://class
                        // Class ids are read as integers, so "9" sorts before "10", unlike string
                        // order.
                        classid1 = o1.getInt("classid");
                        classid2 = o2.getInt("classid");
                        if (classAscending) {
                            return classid1.compareTo(classid2);
                        } else {
                            return classid2.compareTo(classid1);
                        }
                    case 1://in
                        val1 = o1.getInt("app_installed");
                        val2 = o2.getInt("app_installed");
                        classid1 = o1.getInt("classid");
                        classid2 = o2.getInt("classid");
                        if (installAscending) {
                            // Ties are ordered by ascending class id in both directions. For
                            // example, descending with counts 5, 5 and 3 on classes 102, 101 and
                            // 103 gives 101, 102, 103.
                            if (val1.compareTo(val2) == 0) {
                                return classid1.compareTo(classid2);
                            } else {
                                return val1.compareTo(val2);
                            }
                        } else {
                            if (val2.compareTo(val1) == 0) {
                                return classid1.compareTo(classid2);
                            } else {
                                return val2.compareTo(val1);
                            }
                        }
                    case 2://un
                        val1 = o1.getInt("app_notinstalled");
                        val2 = o2.getInt("app_notinstalled");
                        classid1 = o1.getInt("classid");
                        classid2 = o2.getInt("classid");
                        if (uninstallAscending) {
                            if (val1.compareTo(val2) == 0) {
                                return classid1.compareTo(classid2);
                            } else {
                                return val1.compareTo(val2);
                            }
                        } else {
                            if (val2.compareTo(val1) == 0) {
                                return classid1.compareTo(classid2);
                            } else {
                                return val2.compareTo(val1);
                            }
                        }
                    default:
                        // An unknown mode treats every pair as equal, which leaves the list in its
                        // current order.
                        return 0;
                }

            } catch (JSONException e) {
                // A missing or non-numeric key throws from inside Collections.sort, which ends the
                // sort and the tap handler with it.
                throw new RuntimeException(e);
            }
        }
    }
}
