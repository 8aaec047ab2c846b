/*
 * Loads one student's award records from a server and shows them as a tabbed list with semester
 * header rows. onCreate calls initData, which binds views, colours the screen by the user's role,
 * looks up the student and class, attaches the adapter and only then sends the request. onSuccess
 * splits the returned records into the category lists, builds a tab descriptor for each non-empty
 * list, shows the tabs and selects the first one. onTabSelect hands the chosen list to HroAdapter,
 * which inserts semester header rows before binding. The record lists and tabJsons are shared
 * state: onSuccess writes them and onTabSelect reads them, so tabs only work after a successful
 * load.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import app.callback.UploadResultHandler;

import app.core.TabListener;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;
import app.core.SwitchTabFragment;

import app.net.HeroApi;

import app.util.DateUtil;

import com.makeramen.roundedimageview.RoundedImageView;

import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class SrvhroPersonalActivity extends BaseActivity implements ApiCallback4, UploadResultHandler, TabListener {

    /**
     * Simple class name used as the log tag: everything after the last dot, so
     * "a.b.SrvhroPersonalActivity" becomes "SrvhroPersonalActivity". With no dot, lastIndexOf
     * returns -1 and the whole name is kept.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private LinearLayout rootLayout;
    private RoundedImageView photoView;
    private AlleTextView nameView;
    private AlleTextView classView;
    private AlleTextView noDataView;
    private RecyclerView recyclerView;
    private SwitchTabFragment tabFragment;
    private String studentId;
    private SchoolApp config;
    private UserInfo session;
    private ProgressDialog progressDialog;
    private SrvhroPersonalActivity.HroAdapter adapter;
    /**
     * Serialized tab descriptors, one per visible tab in display order, each with "name", "value"
     * and "index". It stays empty until onSuccess fills it, so a tab position is only valid after
     * a successful load.
     */
    private String[] tabJsons = new String[]{};
    /**
     * The order matters: the position in this array is the "index" stored in each tab's JSON and
     * used by onTabSelect to pick a list.
     */
    private static final String[] tabNames = {"全部", "國際", "全國", "縣市", "鄉鎮市區", "校內", "其他"};
    /**
     * Holds every record from the response. The six lists below each hold only the records whose
     * "unitlib" code matches one case in onSuccess, so a record with an unlisted code lands only
     * here.
     */
    private final List<JSONObject> allRecords = new ArrayList<>();
    private final List<JSONObject> internationalRecords = new ArrayList<>();
    private final List<JSONObject> nationalRecords = new ArrayList<>();
    private final List<JSONObject> countyRecords = new ArrayList<>();
    private final List<JSONObject> townshipRecords = new ArrayList<>();
    private final List<JSONObject> schoolRecords = new ArrayList<>();
    private final List<JSONObject> otherRecords = new ArrayList<>();

    /**
     * Adapter over one flat list that mixes header rows and record rows. The header rows are
     * rebuilt by insertSemesterHeaders on each updateItems call, so items never holds the caller's
     * list itself.
     */
    public class HroAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts empty, so getItemCount returns zero before the first updateItems.
         */
        private List<JSONObject> items = new ArrayList<>();
        private final int headerViewType = 1;
        private final LayoutInflater inflater;

        public HroAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void updateItems(List<JSONObject> list) {
            // Replacing the whole list and calling notifyDataSetChanged redraws every row, and
            // switching tabs rebuilds the headers from the newly chosen source list.
            this.items = SrvhroPersonalActivity.this.insertSemesterHeaders(list);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = items.get(position);
            // Only the rows made by insertSemesterHeaders set isHeader. optBoolean returns false
            // when the key is missing, so server records fall through to type 0.
            if (item.optBoolean("isHeader")) {
                return headerViewType;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutRes;
            // Both branches use the same holder class and differ only in the layout they inflate.
            if (viewType == headerViewType) {
                layoutRes = R.layout.item_seyear;
                View view = inflater.inflate(layoutRes, parent, false);
                return new HroAdapter.HroViewHolder(view);
            } else {
                layoutRes = R.layout.item_srvhro;
                View view = inflater.inflate(layoutRes, parent, false);
                return new HroAdapter.HroViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String seyear;
            String sesem;
            HroAdapter.HroViewHolder hro = (HroAdapter.HroViewHolder) holder;
            int viewType = getItemViewType(position);
            JSONObject item = items.get(position);
            // Header rows show school year and semester together, e.g. seyear "111" and sesem "1"
            // give "111學年第1學期".
            if (viewType == headerViewType) {
                try {
                    seyear = item.optString("seyear");
                    sesem = item.optString("sesem");
                    hro.headerTextView.setText(String.format("%s學年第%s學期", seyear, sesem));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The locals seyear and sesem are reused here for the record's "grade" rank
                    // text and its "unitlib" level code.
                    seyear = item.optString("grade");
                    sesem = item.optString("unitlib");
                    String title = item.optString("hrotitle");
                    String content = item.optString("hrodate");
                    // The rank text is matched by substring in this order and the first hit wins,
                    // so a text containing both "佳作" and "優等" is shown as 佳作. Text that matches
                    // nothing gets the fallback label and colour.
                    if (seyear.contains("冠軍") || seyear.contains("第一名")) {
                        // Only the top rank shows the crown and every other branch sets it GONE.
                        // That matters because a recycled holder would otherwise keep a crown from
                        // an earlier binding.
                        hro.crownView.setVisibility(View.VISIBLE);
                        hro.hroWordView.setText("冠軍");
                        hro.cardView.setCardBackgroundColor(Color.parseColor("#d66c67"));
                    } else if (seyear.contains("亞軍") || seyear.contains("第二名")) {
                        hro.crownView.setVisibility(View.GONE);
                        hro.hroWordView.setText("亞軍");
                        hro.cardView.setCardBackgroundColor(Color.parseColor("#e0994d"));
                    } else if (seyear.contains("季軍") || seyear.contains("第三名")) {
                        hro.crownView.setVisibility(View.GONE);
                        hro.hroWordView.setText("季軍");
                        hro.cardView.setCardBackgroundColor(Color.parseColor("#689245"));
                    } else if (seyear.contains("殿軍") || seyear.contains("第四名")) {
                        hro.crownView.setVisibility(View.GONE);
                        hro.hroWordView.setText("殿軍");
                        hro.cardView.setCardBackgroundColor(Color.parseColor("#5385ba"));
                    } else if (seyear.contains("佳作")) {
                        hro.crownView.setVisibility(View.GONE);
                        hro.hroWordView.setText("佳作");
                        hro.cardView.setCardBackgroundColor(Color.parseColor("#8c6eb5"));
                    } else if (seyear.contains("優等")) {
                        hro.crownView.setVisibility(View.GONE);
                        hro.hroWordView.setText("優等");
                        hro.cardView.setCardBackgroundColor(Color.parseColor("#8c6eb5"));
                    } else if (seyear.contains("特優")) {
                        hro.crownView.setVisibility(View.GONE);
                        hro.hroWordView.setText("特優");
                        hro.cardView.setCardBackgroundColor(Color.parseColor("#8c6eb5"));
                    } else {
                        hro.crownView.setVisibility(View.GONE);
                        hro.hroWordView.setText("優");
                        hro.cardView.setCardBackgroundColor(Color.parseColor("#40C5F7"));
                    }
                    // These codes mirror the ones onSuccess uses to split records into tabs, so a
                    // row's label agrees with the category tab it appears under.
                    switch (sesem) {
                        case "10":
                            hro.titleView.setText("國際");
                            break;
                        case "20":
                            hro.titleView.setText("全國");
                            break;
                        case "40":
                            hro.titleView.setText("縣市");
                            break;
                        case "50":
                            hro.titleView.setText("鄉鎮市區");
                            break;
                        case "60":
                            hro.titleView.setText("校內");
                            break;
                        case "99":
                            hro.titleView.setText("其他");
                            break;
                    }
                    hro.contentView.setText(title);
                    hro.dateView.setText(DateUtil.formatDate(content, true, "yyyy-MM-dd"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * One holder serves both row layouts. Header rows read only headerTextView and record rows
         * only the other fields, so each layout need only contain the ids it uses.
         */
        class HroViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            CardView cardView;
            ImageView crownView;
            AlleTextView hroWordView;
            AlleTextView titleView;
            AlleTextView contentView;
            AlleTextView dateView;
            AlleTextView headerTextView;

            HroViewHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                cardView = v.findViewById(R.id.cardview);
                crownView = v.findViewById(R.id.img_crown);
                hroWordView = v.findViewById(R.id.tv_hroword);
                titleView = v.findViewById(R.id.tv_title);
                contentView = v.findViewById(R.id.tv_content);
                dateView = v.findViewById(R.id.tv_date);
                headerTextView = v.findViewById(R.id.header_text);
            }
        }
    }

    private void readStudentId() {
        // The "stdid" extra from the launching intent. It is later used for the repository lookup,
        // for the photo (parsed as an integer) and in the request body.
        studentId = this.getIntent().getStringExtra("stdid");
    }

    /**
     * The order matters. The session must be loaded before the role switch, the student id before
     * the lookup, and bindViews must run before rootLayout is coloured.
     */
    private void initData() {
        this.config = SchoolApp.getInstance();
        this.session = SessionManager.getInstance(this).getCurrentUser();
        this.progressDialog = new ProgressDialog(this);
        readStudentId();
        bindViews();
        showHonorBoard();
        // A switch on a String throws NullPointerException for a null value, so the current user
        // needs a role. "sch" and "sol" share the first theme colour, and any unknown role takes
        // the sixth.
        switch (session.getRole()) {
            case "sch":
            case "sol":
                rootLayout.setBackgroundColor(Color.parseColor(SchoolApp.themeColorHexes[0]));
                break;
            case "par":
                rootLayout.setBackgroundColor(Color.parseColor(SchoolApp.themeColorHexes[1]));
                break;
            case "std":
                rootLayout.setBackgroundColor(Color.parseColor(SchoolApp.themeColorHexes[2]));
                break;
            case "crd":
                rootLayout.setBackgroundColor(Color.parseColor(SchoolApp.themeColorHexes[3]));
                break;
            case "tourist":
                rootLayout.setBackgroundColor(Color.parseColor(SchoolApp.themeColorHexes[4]));
                break;
            default:
                rootLayout.setBackgroundColor(Color.parseColor(SchoolApp.themeColorHexes[5]));
                break;
        }

        StudentInfo studentInfo = StudentRepository.getInstance(this).findById(studentId);
        // A missing student stops setup: no adapter is created and no request is sent, and the
        // dialog's confirm button closes the screen through onTopBarBack.
        if (studentInfo == null) {
            DialogInterface.OnClickListener listener = (dialog, which) -> onTopBarBack();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, listener)
                    .show();
            return;
        }

        // The class key is the grade followed by the class number as plain text, e.g. grade "3"
        // and class "05" give "305".
        ClassInfo classInfo = ClassRepository.getInstance(this).findByKey(studentInfo.getGrade().concat(studentInfo.getClassNo()));
        if (classInfo == null) {
            DialogInterface.OnClickListener listener = (dialog, which) -> onTopBarBack();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("找不到班級資料")
                    .setPositiveButton(R.string.confirm, listener)
                    .show();
            return;
        }
        // Integer.valueOf throws NumberFormatException unless studentId is a decimal integer
        // string, so the id must be numeric by this point.
        AvatarLoader.showStdPhoto(photoView, session.getSchoolNo(), Integer.valueOf(studentId));
        nameView.setText(studentInfo.getName());
        // Shows the class name, a space, then the seat number with "號", e.g. seat "12" ends as
        // "12號".
        classView.setText(String.format("%s %s號", classInfo.getClassName(), studentInfo.getSeatNo()));
        adapter = new SrvhroPersonalActivity.HroAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The request goes out only after the adapter is attached. onSuccess calls
        // onTabSelect(0), which uses the adapter right away.
        requestHroData(studentId);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.linear_view);
        photoView = findViewById(R.id.img_pic);
        nameView = findViewById(R.id.tv_name);
        classView = findViewById(R.id.tv_class);
        noDataView = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Walks the records in order and adds a header whenever the (seyear, sesem) pair differs from
     * the previous record's, so it assumes records arrive grouped by semester. For example,
     * semesters (111,1),(111,1),(111,2) yield header, record, record, header, record. An empty
     * input gives an empty list. Because the last values start as empty strings, a first record
     * with both fields missing gets no header.
     */
    private List<JSONObject> insertSemesterHeaders(List<JSONObject> records) {
        List<JSONObject> result = new ArrayList<>();
        String lastYear = "";
        String lastSem = "";
        for (JSONObject record : records) {
            try {
                String seyear = record.optString("seyear");
                String sesem = record.optString("sesem");
                if (!lastYear.equals(seyear) || !lastSem.equals(sesem)) {
                    JSONObject header = new JSONObject();
                    header.put("isHeader", true);
                    header.put("seyear", seyear);
                    header.put("sesem", sesem);
                    result.add(header);
                    lastYear = seyear;
                    lastSem = sesem;
                }
                result.add(record);
            } catch (JSONException e) {
                // Only header.put can throw here, and when it does the record itself is skipped as
                // well, since result.add(record) is never reached.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each call builds a fresh tab fragment and either adds it to the container or replaces the
     * one already there, so reloading never stacks two tab bars. tabFragment keeps the latest
     * instance.
     */
    private void showTabs(String[] itemStrings) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        androidx.fragment.app.Fragment fragment = fm.findFragmentById(R.id.switchTabLayout);
        tabFragment = SwitchTabFragment.newInstance(itemStrings, 0, itemStrings.length, 5);
        if (fragment == null) {
            transaction.add(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        }
    }

    /**
     * Uses the same add-or-replace pattern for the top bar fragment in modeltopLayout. Any
     * exception is logged instead of stopping initData.
     */
    private void showHonorBoard() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            androidx.fragment.app.Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
            if (fragment == null) {
                transaction.add(R.id.modeltopLayout, FragmentFactory.newInstance("榮譽榜", 4));
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance("榮譽榜", 4));
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable, so the user must press confirm. With a null listener that
     * button just closes the dialog.
     */
    private void showErrorDialog(String statcode, String message) {
        DialogInterface.OnClickListener listener = null;
        new AlertDialog.Builder(this)
                .setTitle(statcode)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, listener)
                .show();
    }

    /**
     * The body carries the same method string that is passed as the API name, and "getNsrvhro" is
     * the only case onSuccess handles. A put failure is only logged, so the request still goes
     * out.
     */
    private void requestHroData(String stdid) {
        JSONObject json = new JSONObject();
        try {
            json.put("method", "getNsrvhro");
            json.put("stdid", stdid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new HeroApi(this).loadYlNsrvHro("getNsrvhro", config.getTargetUrlBase(), json, config.getAuthCode());
    }

    @Override
    public void onTopBarBack() {
        this.finish();
    }

    @Override
    public void onTopBarAction() {

    }

    /**
     * position is the tab's place in tabJsons, not a tabNames index, and the stored "index" maps
     * it back. For example, with no international records, tab 1 is the national tab with index 2.
     * Only JSONException is caught, so this must run after onSuccess has filled tabJsons and with
     * the adapter attached.
     */
    @Override
    public void onTabSelect(int position) {
        try {
            JSONObject info = new JSONObject(tabJsons[position]);
            switch (info.optInt("index")) {
                case 0:
                    adapter.updateItems(allRecords);
                    break;
                case 1:
                    adapter.updateItems(internationalRecords);
                    break;
                case 2:
                    adapter.updateItems(nationalRecords);
                    break;
                case 3:
                    adapter.updateItems(countyRecords);
                    break;
                case 4:
                    adapter.updateItems(townshipRecords);
                    break;
                case 5:
                    adapter.updateItems(schoolRecords);
                    break;
                case 6:
                    adapter.updateItems(otherRecords);
                    break;
                // An index outside 0 to 6 leaves the shown list unchanged.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onFailure(JSONObject jsonObject, String tag) {
        try {
            progressDialog.dismiss();
            // Falls back to a generic string when the response has no "message". The text after
            // the first colon is kept, e.g. "E01:timeout" becomes "timeout", and a message without
            // a colon stays whole because indexOf returns -1.
            String message = (jsonObject.has("message")) ? jsonObject.getString("message") : this.getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            String title = getString(R.string.error);
            showErrorDialog(title, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, because bindViews looks up its views in it.
        this.setContentView(R.layout.activity_srvhro_personal);
        SchoolApp.getInstance().addActivity(this);
        this.initData();
    }

    @Override
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {
        Logger.debug(className, "ApiName = " + apiName + " para = " + jsonArray);
        switch (apiName) {
            case "getNsrvhro":
                // An empty array builds no tabs and leaves noDataView as the layout set it.
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.optJSONObject(i);
                        String sesem = json.optString("unitlib");

                        // Every record goes into allRecords first. So when the array is non-empty,
                        // the all tab is always built and sits at position 0, which the
                        // onTabSelect(0) call below relies on.
                        allRecords.add(json);

                        // Codes other than the six listed match no case, so such records appear
                        // only under the all tab.
                        switch (sesem) {
                            case "10":
                                internationalRecords.add(json);
                                break;
                            case "20":
                                nationalRecords.add(json);
                                break;
                            case "40":
                                countyRecords.add(json);
                                break;
                            case "50":
                                townshipRecords.add(json);
                                break;
                            case "60":
                                schoolRecords.add(json);
                                break;
                            case "99":
                                otherRecords.add(json);
                                break;
                        }
                    }
                    List<JSONObject> tabarray = new ArrayList<>();
                    JSONObject json;

                    // A fresh object for each block keeps one tab's fields from leaking into the
                    // next entry of tabarray.
                    json = new JSONObject();
                    // A tab only appears when its list has records. "value" is the count shown on
                    // the tab, and "index" points back into tabNames and into the onTabSelect
                    // switch.
                    if (allRecords.size() > 0) {
                        json.put("name", tabNames[0]);
                        json.put("value", allRecords.size());
                        json.put("index", 0);
                        tabarray.add(json);
                    }

                    json = new JSONObject();
                    if (internationalRecords.size() > 0) {
                        json.put("name", tabNames[1]);
                        json.put("value", internationalRecords.size());
                        json.put("index", 1);
                        tabarray.add(json);
                    }

                    json = new JSONObject();
                    if (nationalRecords.size() > 0) {
                        json.put("name", tabNames[2]);
                        json.put("value", nationalRecords.size());
                        json.put("index", 2);
                        tabarray.add(json);
                    }

                    json = new JSONObject();
                    if (countyRecords.size() > 0) {
                        json.put("name", tabNames[3]);
                        json.put("value", countyRecords.size());
                        json.put("index", 3);
                        tabarray.add(json);
                    }

                    json = new JSONObject();
                    if (townshipRecords.size() > 0) {
                        json.put("name", tabNames[4]);
                        json.put("value", townshipRecords.size());
                        json.put("index", 4);
                        tabarray.add(json);
                    }

                    json = new JSONObject();
                    if (schoolRecords.size() > 0) {
                        json.put("name", tabNames[5]);
                        json.put("value", schoolRecords.size());
                        json.put("index", 5);
                        tabarray.add(json);
                    }

                    json = new JSONObject();
                    if (otherRecords.size() > 0) {
                        json.put("name", tabNames[6]);
                        json.put("value", otherRecords.size());
                        json.put("index", 6);
                        tabarray.add(json);
                    }

                    Logger.debug(className, "tabarray = " + tabarray);
                    // Tab descriptors are passed as JSON strings in tabarray order, which is the
                    // tabNames order with empty categories dropped.
                    this.tabJsons = new String[tabarray.size()];
                    for (int j = 0; j < tabarray.size(); j++) {
                        tabJsons[j] = tabarray.get(j).toString();
                    }
                    // Tabs are shown, then the first tab's list is bound and the placeholder
                    // hidden. For example, 3 records, two with code "10" and one with "60", give
                    // tabNames[0] with 3, tabNames[1] with 2 and tabNames[5] with 1.
                    showTabs(tabJsons);
                    onTabSelect(0);
                    noDataView.setVisibility(View.GONE);
                }
        }
    }
}
