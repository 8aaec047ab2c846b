/*
 * Shows one student's list of reward and punishment records for a single term, or for every term
 * in a "total" view, and can narrow it to one kind of mark. onCreate shows a loading dialog, then
 * loadDetailData reads the intent's "type" and "data" extras and sends one detail request per term
 * through SemesterApi. Each response comes back through onSuccess to applyFilter, which adds the
 * matching records to the shared dataList, re-sorts it, and refreshes DetailAdapter. The
 * pendingRequests counter decides when the loading dialog is dismissed.
 */
package tw.com.gartavan.app.scss12.schapp.models.rew_pun;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.util.DateUtil;

import app.callback.UploadResultHandler;

import app.net.SemesterApi;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Acts as the callback for its own SemesterApi requests, so onSuccess and onFailure receive the
 * detail responses.
 */
public class RewPunDetailActivity extends BaseActivity implements UploadResultHandler, ApiCallback4 {
    /**
     * Simple class name used as the log tag, taken from the text after the last dot of the full
     * name, for example "RewPunDetailActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Records shown in the list. applyFilter appends to it on every response and DetailAdapter
     * reads it directly, so records from several terms build up in one list.
     */
    private final ArrayList<JSONObject> dataList = new ArrayList<>();
    private SchoolApp semesterApi;
    /**
     * Number of detail responses still awaited. It stays at 1 for a single-term request, is set to
     * the term count for "total", and drops by one in each applyFilter call.
     */
    private int pendingRequests = 1;  // 初始請求數
    private UserInfo dataProvider;
    private DetailAdapter adapter;
    private ProgressDialog loadingDialog;
    private AlleTextView noDataView;
    private ListView listView;
    /**
     * Filter key from the intent extras; applyFilter switches on it to decide which records to
     * keep.
     */
    private String type;

    /**
     * List adapter that reads rows straight from the activity's dataList, so its count always
     * matches the current list size.
     */
    public class DetailAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public DetailAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds one row from the record at this position, reusing the recycled view's ViewHolder
         * when there is one. The colour and title text depend on m_lib: "0" takes the reward
         * branch and any other value takes the punishment branch.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 1. 重複使用 ViewHolder 以提升效能
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.models_rew_pun_detail_item, parent, false);
                viewHolder.dateView = convertView.findViewById(R.id.date);
                viewHolder.titleView = convertView.findViewById(com.youth.banner.R.id.title);
                viewHolder.reasonView = convertView.findViewById(R.id.reason);
                viewHolder.colorBar = convertView.findViewById(R.id.colorbar);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 2. 取得資料
            JSONObject dataObj = dataList.get(position);
            Logger.debug(tag, "data = " + dataObj);

            try {
                // 3. 解析資料
                String dateStr = DateUtil.formatDate(dataObj.getString("m_day"), false, "7");
                String lib = dataObj.getString("m_lib"); // 0: 獎勵, 1: 懲罰
                String reason = dataObj.getString("m_reson");
                int lMark = dataObj.getInt("l_mark");
                int mMark = dataObj.getInt("m_mark");
                int sMark = dataObj.getInt("s_mark");
                String remarkName = dataObj.getString("remark_name");

                // 4. 準備顯示字串
                StringBuilder titleBuilder = new StringBuilder();

                if ("0".equals(lib)) { // 獎勵
                    if (lMark > 0) {
                        titleBuilder.append(getString(R.string.rew_pun_lgt2)).append(lMark).append("次");
                    }
                    if (mMark > 0) {
                        titleBuilder.append(getString(R.string.rew_pun_mgt2)).append(mMark).append("次");
                    }
                    if (sMark > 0) {
                        titleBuilder.append(getString(R.string.rew_pun_sgt2)).append(sMark).append("次");
                    }
                    viewHolder.titleView.setTextColor(Color.BLUE);
                    viewHolder.colorBar.setBackgroundColor(getResources().getColor(R.color.md_blue_300));
                } else { // 懲罰
                    if (lMark > 0) {
                        titleBuilder.append(getString(R.string.rew_pun_lbt2)).append(lMark).append("次");
                    }
                    if (mMark > 0) {
                        titleBuilder.append(getString(R.string.rew_pun_mbt2)).append(mMark).append("次");
                    }
                    if (sMark > 0) {
                        titleBuilder.append(getString(R.string.rew_pun_sbt2)).append(sMark).append("次");
                    }
                    // A punishment whose remark_name equals the rew_pun_remove_bt text gets the
                    // rew_pun_has_remove_bt suffix and yellow title text instead of red.
                    if (remarkName.equals(getString(R.string.rew_pun_remove_bt))) {
                        titleBuilder.append(getString(R.string.rew_pun_has_remove_bt));
                        viewHolder.titleView.setTextColor(Color.parseColor("#FDD835"));
                    } else {
                        viewHolder.titleView.setTextColor(Color.RED);
                        viewHolder.colorBar.setBackgroundColor(getResources().getColor(R.color.md_red_300));
                    }
                }

                // 5. 套用到 UI 控制項
                viewHolder.dateView.setText(dateStr);
                viewHolder.reasonView.setText(reason);
                viewHolder.titleView.setText(titleBuilder.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            AlleTextView dateView;
            AlleTextView titleView;
            AlleTextView reasonView;
            LinearLayout colorBar;
        }

    }

    /**
     * Order matters here. The app and user objects are fetched first, and bindViews needs the
     * adapter that onCreate built. loadDetailData may dismiss loadingDialog, so onCreate must show
     * the dialog before this method runs.
     */
    private void initData() {
        semesterApi = SchoolApp.getInstance();
        dataProvider = SessionManager.getInstance(this).getUserInfo();
        bindViews();
        setupListeners();
        try {
            loadDetailData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "type" and "data" extras, then sends either one request with the given data or one
     * request per term when degree is "total". The title is set after the requests are sent, using
     * the degree name.
     */
    private void loadDetailData() throws JSONException {
        Bundle args = getIntent().getExtras();
        type = args.getString("type");
        JSONObject data = new JSONObject(args.getString("data"));
        Logger.debug(tag, "data = " + data);
        Logger.debug(tag, "type = " + type);
        // The seyear and sesem arrays are paired by index. For two entries, the requests carry
        // {seyear[0], sesem[0]} and {seyear[1], sesem[1]}. sesem needs at least as many entries as
        // seyear, otherwise getString throws and the later requests are not sent.
        if (data.getString("degree").equals("total")) {
            JSONArray seyears = data.getJSONArray("seyear");
            JSONArray sesems = data.getJSONArray("sesem");
            pendingRequests = seyears.length();
            for (int i = 0; i < seyears.length(); i++) {
                String seyear = seyears.getString(i);
                String sesem = sesems.getString(i);
                JSONObject data2 = new JSONObject();
                data2.put("seyear", seyear);
                data2.put("sesem", sesem);
                sendDetailRequest(data2);
            }
            // With an empty seyear array no request is sent, so no response will ever dismiss the
            // dialog; it is dismissed here instead.
            if (pendingRequests == 0) {
                loadingDialog.dismiss();
            }
        } else {
            sendDetailRequest(data);
        }
        setTitleFragment(getDegreeName(data.getString("degree")));
    }

    /**
     * Handles one response. It counts that response against pendingRequests, keeps the records
     * that match type, re-sorts the whole accumulated list, and updates the empty-state view and
     * the list.
     */
    private void applyFilter(JSONArray jAry) {
        pendingRequests--;
        for (int i = 0; i < jAry.length(); i++) {
            JSONObject data;
            try {
                data = jAry.getJSONObject(i);
                String lib = data.getString("m_lib");
                int sMark = data.getInt("s_mark");
                int mMark = data.getInt("m_mark");
                int lMark = data.getInt("l_mark");
                // The first letter of type picks the mark level (s, m or l) and the "gt" or "bt"
                // ending picks m_lib "0" or "1". For example, with "mgt" a record with m_lib "0"
                // and m_mark 2 is kept, while one with m_lib "1" is dropped.
                switch (type) {
                    case "sgt": {
                        if ("0".equals(lib) && sMark > 0) {
                            dataList.add(data);
                        }
                        break;
                    }
                    case "mgt": {
                        if ("0".equals(lib) && mMark > 0) {
                            dataList.add(data);
                        }
                        break;
                    }
                    case "lgt": {
                        if ("0".equals(lib) && lMark > 0) {
                            dataList.add(data);
                        }
                        break;
                    }
                    case "sbt": {
                        if ("1".equals(lib) && sMark > 0) {
                            dataList.add(data);
                        }
                        break;
                    }
                    case "mbt": {
                        if ("1".equals(lib) && mMark > 0) {
                            dataList.add(data);
                        }
                        break;
                    }
                    case "lbt": {
                        if ("1".equals(lib) && lMark > 0) {
                            dataList.add(data);
                        }
                        break;
                    }
                    // Any other type value, including one with no filter, keeps every record.
                    default: {
                        dataList.add(data);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(tag, "dataList = " + dataList);
        // Sorts by m_day in descending case-insensitive string order, so the record with the
        // larger m_day string comes first. If m_day is missing the comparison returns 0 and those
        // records keep their relative order.
        Collections.sort(dataList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject c1, JSONObject c2) {
                try {
                    return c2.getString("m_day").compareToIgnoreCase(c1.getString("m_day"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        // The no-data message reflects the whole accumulated list, so it can show after an early
        // empty response and hide again when a later term brings records.
        if (dataList.size() < 1) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * setAdapter uses the adapter field as it is now, so the adapter must be created before this
     * call.
     */
    private void bindViews() {
        noDataView = findViewById(R.id.noData);
        listView = findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }

    private void setupListeners() {
    }

    /**
     * Adds the top bar fragment the first time and replaces it on later calls, so only one sits in
     * modeltopLayout. The degree name is appended after " - " unless it is empty.
     */
    private void setTitleFragment(String degreeName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fCategory = fragmentManager.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.rew_pun_title_detail);
        if (!degreeName.equals(""))
            title += " - " + degreeName;
        if (fCategory == null) {
            transaction.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
            transaction.commit();
        }
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    /**
     * Maps a degree code to its display label. Numeric codes and the letter codes (upper or lower
     * case) for the first three levels share labels; for example, "21", "B1" and "b1" give the
     * same label.
     */
    public String getDegreeName(String degree) {
        switch (degree) {
            case "11":
            case "A1":
            case "a1":
                return "一上";
            case "12":
            case "A2":
            case "a2":
                return "一下";
            case "21":
            case "B1":
            case "b1":
                return "二上";
            case "22":
            case "B2":
            case "b2":
                return "二下";
            case "31":
            case "C1":
            case "c1":
                return "三上";
            case "32":
            case "C2":
            case "c2":
                return "三下";
            case "41":
                return "四上";
            case "42":
                return "四下";
            case "51":
                return "五上";
            case "52":
                return "五下";
            case "61":
                return "六上";
            case "62":
                return "六下";
            case "71":
                return "七上";
            case "72":
                return "七下";
            case "81":
                return "八上";
            case "82":
                return "八下";
            case "91":
                return "九上";
            case "92":
                return "九下";
            case "total":
                return getString(R.string.rew_pun_total);
        }
        // Unknown codes return an empty string, which setTitleFragment treats as "no suffix".
        return "";
    }

    @Override
    public void onTopBarSecondaryAction() {
        onTopBarBack();
    }

    /**
     * Sends one detail request with the app's base URL and auth code. The result comes back
     * asynchronously through this activity's onSuccess or onFailure. Exceptions thrown while
     * sending are only printed.
     */
    public void sendDetailRequest(JSONObject seydata) {
        try {
            new SemesterApi(this).loadSemesterStdDetail(semesterApi.getTargetUrlBase(),
                    seydata, semesterApi.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failed request closes the loading dialog at once, even if other term requests are still
     * pending.
     */
    @Override
    public void onFailure(JSONObject parameters, String ApiName) {
        loadingDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_rew_pun_detail);
        adapter = new DetailAdapter(this);
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading));
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen; repeated key events from a held key go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onTopBarBack();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(JSONArray jAry, String ApiName, JSONObject parameters) {
        Logger.debug(tag, "ApiName = " + ApiName + " para = " + jAry);
        // Only getSemesterStdDetail responses are handled; any other API name is ignored.
        switch (ApiName) {
            case "getSemesterStdDetail": {
                applyFilter(jAry);
                // Compares with <= rather than ==, so the dialog still closes if more responses
                // arrive than were counted.
                if (pendingRequests <= 0) {
                    loadingDialog.dismiss();
                }
                break;
            }
        }
    }
}
