/*
 * Lists records for this year or last year, grouped under date headers. initData sets up the
 * toolbar, the views and a two-tab bar, then selects tab 0. onTabSelect turns the tab index into a
 * whole-year date range, and loadRecords sends it through an ApiService built with this activity.
 * onSuccess routes a "getreqmemo" reply to buildList, which replaces the shared items list with
 * header rows and record rows that HistoryAdapter renders. Any failure shows a dialog that can't
 * be cancelled, and its confirm button closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.eduhr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.TabListener;
import app.core.ModelTabFragment;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.util.DateUtil;

import app.net.ApiService;

import base.BaseActivity;

import app.callback.UploadResultHandler;

import model.UserInfo;

import app.session.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class EduHRHistoryListActivity extends BaseActivity implements UploadResultHandler, TabListener {
    /**
     * Log tag: the part of the class name after its last dot.
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView nodata;
    private ModelTabFragment tabFragment;
    private HistoryAdapter adapter;
    private RecyclerView recyclerView;
    private UserInfo repository;
    /**
     * Rows for HistoryAdapter, a mix of header objects and record objects; buildList assigns a new
     * list here, and the adapter still sees it because it reads this field on every call instead
     * of keeping its own copy.
     */
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

    /**
     * Renders two view types: 1 for rows flagged isHeader and 0 for every other row.
     */
    class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public HistoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject item = items.get(position);
            // optBoolean returns false when the key is missing, so any row without the flag uses
            // view type 0.
            boolean isHeader = item.optBoolean("isHeader");
            return isHeader ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            if (getItemViewType(position) == 1) {
                DateHolder dateHolder = (DateHolder) holder;
                String dateInfo = item.optString("lsn_date");
                String weekdate = DateUtil.formatDate(dateInfo, false, "34");
                // today's header is highlighted
                if (dateInfo.equals(DateUtil.getToday(8))) {
                    dateHolder.dateText.setTextColor(Color.parseColor("#176e95"));
                    // On today's header a fixed suffix is appended after a space.
                    weekdate = weekdate.concat(" ").concat("今日");
                } else {
                    dateHolder.dateText.setTextColor(Color.parseColor("#7f7f7f"));
                }

                dateHolder.dateText.setText(weekdate);


            } else {
                // Rows of type "1" and "2" bind the same way; the card is filled from the record's
                // own fields.
                LessonHolder lessonHolder = (LessonHolder) holder;
                String schName = item.optString("schname");
                String lessonName = item.optString("lesson_name");
                String className = item.optString("classname");
                String lsnName = item.optString("lcname_org");
                String sendTime = item.optString("con_time");
                // The send time is formatted first, then a fixed label is appended.
                sendTime = DateUtil.formatDate(sendTime, false, "8");
                sendTime = String.format("%s 學校指派", sendTime);

                // The place defaults to a fixed label and is replaced by roomname_org only when
                // that field is non-empty.
                String sampleText = "原班教室";

                String roomname_org = item.optString("roomname_org");

                if (!roomname_org.isEmpty()) {
                    sampleText = roomname_org;
                }

                String lesson_stime = item.optString("lesson_stime");
                String lesson_etime = item.optString("lesson_etime");

                lesson_stime = DateUtil.formatTime(lesson_stime);
                lesson_etime = DateUtil.formatTime(lesson_etime);

                // Start and end times, each passed through DateUtil.formatTime, joined with a
                // hyphen.
                String lessonTimeText = String.format("%s-%s", lesson_stime, lesson_etime);

                String type = item.optString("type");
                String abs_time = item.optString("abs_time");
                String abs_name = item.optString("abs_teaname");

                // Joins abs_teaname and the formatted abs_time ahead of a fixed suffix.
                String statusText = String.format("%s %s完成點名", abs_name, DateUtil.formatDate(abs_time, false, "61"));

                lessonHolder.schnameText.setText(schName);
                lessonHolder.absorderText.setText(lessonName);
                lessonHolder.clsText.setText(className);
                lessonHolder.lsnText.setText(lsnName);
                lessonHolder.sendText.setText(sendTime);
                lessonHolder.placeText.setText(sampleText);
                lessonHolder.absorderTimeText.setText(lessonTimeText);
                lessonHolder.statusText.setText(statusText);
                // The sign button is hidden on every record row in this list.
                lessonHolder.signBtn.setVisibility(View.GONE);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            // viewType comes from getItemViewType: 1 inflates the date header layout, and any
            // other value inflates the lesson card layout.
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.models_eduhr_list_date_item, viewGroup, false);
                return new DateHolder(view);
            } else {
                View view = inflater.inflate(R.layout.models_eduhr_list_lsn_item, viewGroup, false);
                return new LessonHolder(view);
            }


        }

        class DateHolder extends RecyclerView.ViewHolder {

            AlleTextView dateText;

            DateHolder(View itemView) {
                super(itemView);

                dateText = (AlleTextView) itemView.findViewById(R.id.dateText);

            }

        }

        class LessonHolder extends RecyclerView.ViewHolder {
            AlleTextView schnameText, absorderText, clsText, lsnText, absorderTimeText, placeText, sendText, signBtnText, statusText;
            CardView cardView, signBtn;

            LessonHolder(View itemView) {
                super(itemView);
                schnameText = (AlleTextView) itemView.findViewById(R.id.schnameText);
                absorderText = (AlleTextView) itemView.findViewById(R.id.absorderText);
                clsText = (AlleTextView) itemView.findViewById(R.id.clsText);
                lsnText = (AlleTextView) itemView.findViewById(R.id.lsnText);
                absorderTimeText = (AlleTextView) itemView.findViewById(R.id.absorderTimeText);
                placeText = (AlleTextView) itemView.findViewById(R.id.placeText);
                sendText = (AlleTextView) itemView.findViewById(R.id.sendText);
                cardView = (CardView) itemView.findViewById(R.id.cardview);
                signBtn = (CardView) itemView.findViewById(R.id.signBtn);
                signBtnText = (AlleTextView) itemView.findViewById(R.id.signBtnText);
                statusText = (AlleTextView) itemView.findViewById(R.id.statusText);
            }

        }

    }

    /**
     * Order matters: the adapter exists before bindViews attaches it, and onTabSelect(0) runs
     * last, so the first load starts only after the views and tabs are in place.
     */
    private void initData() {
        repository = SessionManager.getInstance(this).getUser();

        adapter = new HistoryAdapter(this);

        setupToolbar();
        bindViews();
        initListeners();
        setupTabs();
        onTabSelect(0);

    }

    private void onBackClick(View view) {
        close();
    }

    /**
     * Rebuilds items from the response in two passes: the first marks school/class/date keys and
     * the second emits headers and rows. Example: A and B share date d1 and key k1, A has
     * teaid_new_leader "1", and C has date d2 and no marker; the result is header d1, a type "1"
     * copy of A, A, B, header d2, C.
     */
    private void buildList(JSONArray response, JSONObject ext) throws JSONException {

        // A fresh list replaces the old one, so switching tabs never keeps rows from the previous
        // load.
        items = new ArrayList<JSONObject>();

        // school/class/date keys that have a new leader ("1" or "2")
        HashMap<String, Boolean> dayCache = new HashMap<String, Boolean>();

        for (int i = 0; i < response.length(); i++) {
            JSONObject item = response.getJSONObject(i);
            String lsn_date = item.optString("lsn_date");
            String teaid_new_leader = item.optString("teaid_new_leader");
            String schno = item.optString("schno");
            String clsno = item.optString("clsno");

            // Gives a key such as "S1_C2_D" for school S1, class C2 and date D; the second pass
            // builds it the same way, so the lookups match.
            String ckey = schno.concat("_").concat(clsno).concat("_").concat(lsn_date);


            // Any other value, including a missing field, leaves the key unmarked.
            if (teaid_new_leader.equals("1") || teaid_new_leader.equals("2")) {
                dayCache.put(ckey, true);
            }
        }

        // Date of the previous row; a header is added whenever an entry's lsn_date differs from
        // it, so a date that reappears after a different date gets a second header.
        String day = "";

        for (int i = 0; i < response.length(); i++) {

            JSONObject item = response.getJSONObject(i);
            String lsn_date = item.optString("lsn_date");
            String teaid_new_leader = item.optString("teaid_new_leader");
            String schno = item.optString("schno");
            String clsno = item.optString("clsno");

            String ckey = schno.concat("_").concat(clsno).concat("_").concat(lsn_date);


            // a header row starts each new date
            if (!day.equals(lsn_date)) {
                // Header rows carry only the isHeader flag, a type and the date that
                // HistoryAdapter shows.
                JSONObject header = new JSONObject();
                header.put("isHeader", true);
                header.put("type", "0");
                header.put("lsn_date", lsn_date);
                items.add(header);
                day = lsn_date;
            }

            // the first item of a marked key gets one extra copy of type "1"
            if (dayCache.containsKey(ckey)) {
                // The marker flips to false after its first use, so each marked key yields exactly
                // one copy.
                boolean add = dayCache.get(ckey);
                if (add) {
                    dayCache.put(ckey, false);
                    // The copy is a separate object parsed from the item's JSON text, so setting
                    // its type to "1" leaves the original's type untouched.
                    JSONObject temp = new JSONObject(item.toString());
                    temp.put("type", "1");
                    items.add(temp);
                }
            }

            // Each entry is changed in place inside the response and added as a type "2" row.
            item.put("type", "2");

            items.add(item);
        }

        // Each entry adds at least its own row, so the list is empty only when the response has no
        // entries; nodata is shown in that case.
        if (items.size() < 1) {
            nodata.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.GONE);
        }

        // A full redraw, because the whole list object was replaced.
        adapter.notifyDataSetChanged();

    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        nodata = (AlleTextView) findViewById(R.id.nodata);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    private void initListeners() {
    }

    /**
     * Puts the back-arrow navigation bar in the top container, replacing any bar already there.
     */
    private void setupToolbar() {
        NavigationBarFragment bar = NavigationBarFragment.newInstance(this);
        bar.addLeftView(bar.createImageView(R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        bar.setTitle("歷史代課");

        FragmentTransaction ft;
        FragmentManager fm = this.getSupportFragmentManager();
        ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, bar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, bar);
            ft.commit();
        }
    }

    /**
     * Both branches build a new ModelTabFragment from buildTabData with starting index 0; the
     * container gets an add on first use and a replace afterwards, so only one tab bar exists.
     */
    private void setupTabs() {
        FragmentTransaction ft;
        FragmentManager fm = this.getSupportFragmentManager();
        ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            tabFragment = ModelTabFragment.newInstance(buildTabData(), 0, 4);
            ft.add(R.id.modeltabLayout, tabFragment);
            ft.commit();
        } else {
            tabFragment = ModelTabFragment.newInstance(buildTabData(), 0, 4);
            ft.replace(R.id.modeltabLayout, tabFragment);
            ft.commit();
        }
    }

    /**
     * Builds the tab labels in index order: the first label goes with onTabSelect's index 0
     * branch, the second with its other branch.
     */
    private JSONArray buildTabData() {
        JSONArray items = new JSONArray();
        String[] types = {"今年", "去年"};
        for (int i = 0; i < 2; i++) {
            String cat = types[i];
            JSONObject item = new JSONObject();
            try {
                item.put("tagName", cat);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            items.put(item);
        }
        return items;
    }

    public void close() {
        finish();
    }

    @Override
    public void onTabSelect(int index) {
        // tab 0 loads this year, any other tab last year
        if (index == 0) {
            // getToday(4) gives the numeric prefix that the fixed month-day suffixes extend, so
            // the range runs from that prefix plus 0101 to that prefix plus 1231.
            String sdate = DateUtil.getToday(4).concat("0101");
            String edate = DateUtil.getToday(4).concat("1231");
            loadRecords(sdate, edate);
        } else {
            String date = DateUtil.getToday(4);
            // The prefix is parsed and decremented, so prefix N becomes N-1, and the range runs
            // from that value plus 0101 to that value plus 1231.
            String synth = String.valueOf(Integer.parseInt(date) - 1);
            String sdate = synth.concat("0101");
            String edate = synth.concat("1231");
            loadRecords(sdate, edate);

        }
    }

    /**
     * Sends sdate and edate to ApiService.getReqMemo with the base address and auth code from
     * SchoolApp; any exception while building or sending the request is only printed.
     */
    protected void loadRecords(String sdate, String edate) {
        JSONObject params = new JSONObject();
        try {
            params.put("sdate", sdate);
            params.put("edate", edate);
            ApiService api = new ApiService(this);
            api.getReqMemo(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    params,
                    SchoolApp.getInstance().getAuthCode());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject response, String apiName) {
        try {
            String msg = response.has("message") ?
                    response.getString("message") : getString(R.string.unkoown_error);

            // Keeps the text after the first colon, so "E01:Timeout" becomes "Timeout"; with no
            // colon the whole message stays.
            String message = msg.substring(msg.indexOf(":") + 1);

            // The dialog can't be cancelled, so its confirm button, which closes this screen, is
            // the only way out.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            close();
                        }
                    })
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_eduhr_history_list);
        initData();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-press event closes the screen and is consumed; repeats from a held
        // key go to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSuccess(final JSONArray response, String apiName, JSONObject extraParams) throws JSONException {
        Logger.debug(simpleName, "ApiName = " + apiName + " para = " + response);
        Logger.debug(simpleName, "ApiName = " + apiName + " extra = " + extraParams);
        switch (apiName) {
            // Only this API name updates the list; any other reply is only logged.
            case "getreqmemo": {
                buildList(response, extraParams);
                break;
            }
            default:

                break;
        }
    }


}
