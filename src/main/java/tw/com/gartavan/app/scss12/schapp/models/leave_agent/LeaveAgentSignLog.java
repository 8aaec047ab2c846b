/*
 * Shows a teacher's daily sign-in records (arrival, morning leave, afternoon arrival and leave
 * times) for a date range. It also shows the teacher's profile and a link to the leave-agent
 * application screen. There are two ways to pick the range. The month browser keeps `startDate` on
 * the first of a month and works out the matching end date in `loadSignLogs()`. The start and end
 * pickers send `pickedStart` and `pickedEnd` to `loadSignLogs(String, String)` directly. Each
 * query goes through `ApiClient` with this activity as callback, and a `getSignlog` success is
 * turned into a new `SignLogAdapter` by `showSignLogs`. The loading dialog is created once, at the
 * end of `initData`, and is dismissed by `onSuccess` or `onFailure`.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import data.PreferenceHelper;
import app.session.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.util.DateUtil;

import base.BaseActivity;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadResultHandler;

import app.net.ApiClient;

public class LeaveAgentSignLog extends BaseActivity implements UploadResultHandler, ApiCallback4 {
    /**
     * Strips the package from the full class name, so "a.b.LeaveAgentSignLog" becomes
     * "LeaveAgentSignLog"; it is used as the log tag.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * for loading screen
     */
    private ProgressDialog loadingDialog;


    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText;
    private LinearLayout applicationLayout;
    private LinearLayout startDateLayout, endDateLayout;
    private AlleTextView startDateText, endDateText;
    private RecyclerView recyclerView;
    private AlleTextView monthText, lastMonthText, nextMonthText;

    private String leaveAgentUrl;

    private String startDate;
    // The range of the start and end pickers (yyyymmdd), sent when a date is picked.
    private String pickedStart, pickedEnd;


    /**
     * Holds the `SchoolApp` singleton, which supplies the target URL base and auth code for
     * requests and the base for the profile picture URL.
     */
    private SchoolApp sessionManager;
    /**
     * Supplies the teacher id, school year and semester sent with every query, and the profile
     * fields shown in the header.
     */
    private UserInfo teacherInfo;

    /**
     * init data and basic setting.
     */
    private void initData() {
        sessionManager = SchoolApp.getInstance();

        teacherInfo = SessionManager.getInstance(LeaveAgentSignLog.this).getUserInfo();
        leaveAgentUrl = PreferenceHelper.getInstance(this).getString("web-leave_agent");

        // A yyyymmdd string for today; its first six characters plus "01" give the first day of
        // this month.
        String today = DateUtil.getToday(8);
        // Views must be bound before the listeners and the label text below use them.
        bindViews();
        setupTitleFragment();
        setListeners();

        // The date labels start on this month's first day and today, matching the range of the
        // first query.
        startDateText.setText(DateUtil.formatDate(today.substring(0, 6) + "01", false, "72"));
        endDateText.setText(DateUtil.formatDate(today, false, "72"));
        // startDate is the first day of the current month in yyyymmdd, e.g. "20240501". It drives
        // the month browser's queries and the month label.
        startDate = DateUtil.getToday(6).concat("01");
        // The picker range starts equal to the month range, so picking only one end keeps the
        // other end at these defaults.
        pickedStart = startDate;
        pickedEnd = today;
        // The first query also sets the month label and hides the next-month button, because
        // `startDate` is in the current month.
        loadSignLogs();

        try {
            // A null position or name is shown as empty text rather than "null".
            positionText.setText(teacherInfo.getPosition() == null ? "" : teacherInfo.getPosition());
            nameText.setText(teacherInfo.getName() == null ? "" : teacherInfo.getName());

            String pic = teacherInfo.getPicturePath();

            // An empty path skips loading, leaving whatever image the layout gives; a non-empty
            // path is taken as relative to the target URL base.
            if (!"".equals(pic)) {
                String picurl = sessionManager.getTargetUrlBase() + pic;
                Logger.debug(simpleClassName, "picurl = " + picurl);
                Glide.with(this).load(picurl).placeholder(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only this first load shows a loading dialog; later month or picker queries run without
        // one.
        loadingDialog = new ProgressDialog(LeaveAgentSignLog.this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
    }

    private void showDatePicker(AlleTextView textView) {
        // The dialog always opens on today's date, not on the date currently shown in the label.
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String year_str = String.valueOf(year);
                // `DatePicker` months are zero-based, so 1 is added, and single digits are
                // zero-padded: month 4, day 7 of 2024 gives "2024/05/07" and "20240507".
                String month_str = (monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1);
                String day_str = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                textView.setText(String.format("%s/%s/%s", year_str, month_str, day_str));
                // The comparison is by reference and decides which end of the picker range
                // changes; any other view counts as the end picker.
                if (textView == startDateText) pickedStart = year_str + month_str + day_str;
                else pickedEnd = year_str + month_str + day_str;
                // This query leaves `startDate` and the month label unchanged, so the month
                // browser continues from its own month afterwards.
                loadSignLogs(pickedStart, pickedEnd);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showSignLogs(JSONArray para, JSONObject extra) throws JSONException {
        // An empty result clears the list. Only the first element, the teacher entry, is
        // read.
        if(para.length() == 0){
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new SignLogAdapter(this, new ArrayList<JSONObject>()));
        }
        // The rows are the objects in the first element's `signlog_list`; a missing key gives an
        // empty list.
        if(para.length() > 0){
            List<JSONObject> data = new ArrayList<>();
            JSONObject teaObj = para.getJSONObject(0);
            JSONArray signlogList;

            if (teaObj.has("signlog_list")) {
                signlogList = teaObj.getJSONArray("signlog_list");
            } else {
                signlogList = new JSONArray();
            }

            for (int i = 0; i < signlogList.length(); i++) {
                data.add(signlogList.getJSONObject(i));
            }

            Logger.debug(simpleClassName, "data = " + data);

            // A new adapter and layout manager replace the previous list on every result.
            SignLogAdapter adapter = new SignLogAdapter(this, data);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }

    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        startDateLayout = findViewById(R.id.date_startLinear);
        startDateText = findViewById(R.id.date_startText);
        endDateLayout = findViewById(R.id.date_endLinear);
        endDateText = findViewById(R.id.date_endText);
        recyclerView = findViewById(R.id.recyclerView);
        monthText = findViewById(R.id.monthText);
        lastMonthText = findViewById(R.id.last_monthText);
        nextMonthText = findViewById(R.id.next_monthText);
    }

    private void setListeners() {
        applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the leave-agent application screen on top of this one; this activity stays
                // on the back stack.
                Intent act = new Intent(LeaveAgentSignLog.this, LeaveAgentApply.class);
                startActivity(act);
            }
        });
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(startDateText);
            }
        });
        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endDateText);
            }
        });
        lastMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "01" is appended to the result, so `addMonths` here yields a yyyymm value:
                // "20240501" becomes "202404" and then "20240401". `startDate` must stay eight
                // characters because `loadSignLogs()` cuts it by position.
                startDate = DateUtil.addMonths(startDate, -1).concat("01");
                loadSignLogs();
            }
        });
        nextMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is hidden while the current month is shown, so the browser cannot
                // move past the current month.
                startDate = DateUtil.addMonths(startDate, 1).concat("01");
                loadSignLogs();
            }
        });
    }

    /**
     * 設定top圖層
     */
    private void setupTitleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transactionTop = fm.beginTransaction();
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);
        // Adds the title fragment when the container is empty, otherwise replaces it, so the
        // container always ends up holding one fresh title fragment.
        if ( topFragment == null ) {
            transactionTop.add(R.id.modeltopLayout, FragmentFactory.newTitleFragment(title, 4));
            transactionTop.commit();
        } else {
            transactionTop.replace(R.id.modeltopLayout, FragmentFactory.newTitleFragment(title, 4));
            transactionTop.commit();
        }
    }

    @Override
    public void onTopBarBack() {
        // Closes this screen and returns to the previous activity.
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {
    }



    /**
     * called when any error occur, show error message on an AlertDialog to user.
     *
     * @param extra extra data in JSONObject
     * @param apiName The name of API be called
     */
    @Override
    public void onFailure(JSONObject extra, String apiName) {
        try {
            // The dialog is dismissed first so the error alert is not hidden behind it.
            loadingDialog.dismiss();
            String result = "";
            // Without a "message" entry, the localized unknown-error string is shown instead.
            if (extra.has("message")) {
                result = extra.getString("message");
            } else {
                result = getString(R.string.unkoown_error);
            }
            // Drops everything up to and including the first colon: "Error: timeout" becomes "
            // timeout". Text without a colon is kept whole, because `indexOf` gives -1 and the
            // substring starts at 0.
            result = result.substring(result.indexOf(":") + 1);

            new AlertDialog.Builder(LeaveAgentSignLog.this)
                    .setTitle(R.string.error).setMessage(result)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * try to list all the sign log that recorded by teacher.
     */
    protected void loadSignLogs() {
		/*API取得該老師所選月份的簽到紀錄
		 *action      getSignlog
		 *para.teaid    int  老師代號
		 *para.start_date    str  起始日期 (yyyymmdd)
		 *para.end_date    str  結束日期 (yyyymmdd)
		 *para.seyear		學年
		 *para.sesem		學期
		 */
        // getToday(6) yields yyyymm, so this compares only the year and month of startDate.
        String today = DateUtil.getToday(6);
        String endDate;
        // For the current month the range ends today and the next-month button is hidden; for any
        // earlier month it ends on that month's last day.
        if (startDate.startsWith(today)){
            endDate = DateUtil.getToday(8);
            nextMonthText.setVisibility(View.INVISIBLE);
        } else{
            // Moves to the first of the next month and steps back one day: "20240201" gives
            // "20240301", then "20240229".
            endDate = DateUtil.addDays(DateUtil.addMonths(startDate, 1).concat("01"), -1);
            nextMonthText.setVisibility(View.VISIBLE);
        }
        // Subtracting 1911 gives the Republic of China calendar year, so "20240501" is labelled
        // "113年05月".
        monthText.setText(String.format("%s年%s月", Integer.parseInt(startDate.substring(0, 4))-1911, startDate.substring(4, 6)));
        loadSignLogs(startDate, endDate);
    }

    /** Asks for the sign-ins from startDate to endDate (yyyymmdd). */
    protected void loadSignLogs(String startDate, String endDate) {
        JSONObject para = new JSONObject();
        try {
            // The teacher id must be numeric; otherwise `parseInt` throws, the exception is caught
            // below, and no request is sent.
            para.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            para.put("start_date", startDate);
            para.put("end_date", endDate);
            para.put("seyear", teacherInfo.getSchoolYear());
            para.put("sesem", teacherInfo.getSemester());

            // The client reports back through this activity's `onSuccess` or `onFailure`, tagged
            // with the API name.
            ApiClient client = new ApiClient(this);
            client.getSignLog(sessionManager.getTargetUrlBase(), para, sessionManager.getAuthCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity with the application object.
        SchoolApp.getInstance().addActivity(this);
        // The layout must be set before `initData`, because `bindViews` looks up views in it.
        setContentView(R.layout.activity_new_leave_agent_sign_log);

        initData();



    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        Logger.debug(simpleClassName, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        // Only `getSignlog` results are shown; any other API name is ignored once the dialog has
        // been dismissed.
        switch(apiName) {
            case "getSignlog" : {
                showSignLogs(para, extra);
                break;
            }
        }
    }

    /**
     * Builds one row per day from the record objects handed in; the list is kept as given and read
     * by position.
     */
    public class SignLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public SignLogAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each object is one day's record; every field is optional and falls back to an empty
            // string.
            JSONObject historyObj = items.get(position);
            SignLogViewHolder viewHolder = (SignLogViewHolder) holder;
            try {
                String date, arrive_desc, am_leave_desc, pm_arrive_desc, leave_desc, status_str, reqleave_status;
                status_str = "";
                reqleave_status = "";

                if (historyObj.has("date")) {
                    date = historyObj.getString("date");
                } else {
                    date = "";
                }
                if (historyObj.has("arrive_desc")) {
                    arrive_desc = historyObj.getString("arrive_desc");
                } else {
                    arrive_desc = "";
                }
                if (historyObj.has("am_leave_desc")) {
                    am_leave_desc = historyObj.getString("am_leave_desc");
                } else {
                    am_leave_desc = "";
                }
                if (historyObj.has("pm_arrive_desc")) {
                    pm_arrive_desc = historyObj.getString("pm_arrive_desc");
                } else {
                    pm_arrive_desc = "";
                }
                if (historyObj.has("leave_desc")) {
                    leave_desc = historyObj.getString("leave_desc");
                } else {
                    leave_desc = "";
                }
                String is_normal_str = "";
                if(historyObj.has("is_normal_str")){
                    is_normal_str = historyObj.getString("is_normal_str");
                }
                if (historyObj.has("status_str")) {
                    status_str = historyObj.getString("status_str");
                }
                if (historyObj.has("reqleave_status")) {
                    reqleave_status = historyObj.getString("reqleave_status");
                }
                // The formatted date is followed by its weekday wrapped in parentheses.
                String dateText = DateUtil.formatDate(date, false, "3").concat(DateUtil.getWeekday(date, "(", ")"));

                viewHolder.dateText.setText(dateText);
                viewHolder.time1Text.setText(arrive_desc);
                viewHolder.time2Text.setText(am_leave_desc);
                viewHolder.time3Text.setText(pm_arrive_desc);
                viewHolder.time4Text.setText(leave_desc);
                // A non-empty `status_str` is shown in parentheses after the normal flag: "X" with
                // "Y" gives "X(Y)".
                if (! status_str.equals("")) {
                    viewHolder.statusText.setText(String.format("%s(%s)", is_normal_str, status_str));
                } else {
                    viewHolder.statusText.setText(is_normal_str);
                }
                // Only the exact text "正常" is shown in blue; any other value, including an empty
                // one, is shown in red.
                if(is_normal_str.equals("正常")){
                    viewHolder.statusText.setTextColor(Color.parseColor("#3753b1"));
                }else{
                    viewHolder.statusText.setTextColor(Color.parseColor("#ff6969"));
                }
                // Rows are recycled, so visibility is set in both branches; the leave status is
                // rendered as HTML when present.
                if (reqleave_status.equals("")) {
                    viewHolder.reqleaveText.setVisibility(View.GONE);
                } else {
                    viewHolder.reqleaveText.setVisibility(View.VISIBLE);
                    viewHolder.reqleaveText.setText(Html.fromHtml(reqleave_status));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with `attachToRoot` false, because `RecyclerView` attaches the row itself.
            View view = inflater.inflate(R.layout.activity_new_leave_agent_sign_log_list, parent, false);
            return new SignLogViewHolder(view);
        }

        /**
         * Looks up each row's views once per inflated row so that binding does no view searches.
         */
        class SignLogViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText, statusText, reqleaveText;
            LinearLayout layout1Linear;
            AlleTextView title1Text, time1Text;
            LinearLayout layout2Linear;
            AlleTextView title2Text, time2Text;
            LinearLayout layout3Linear;
            AlleTextView title3Text, time3Text;
            LinearLayout layout4Linear;
            AlleTextView title4Text, time4Text;

            SignLogViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
                statusText = itemView.findViewById(R.id.statusText);
                reqleaveText = itemView.findViewById(R.id.reqleaveText);

                layout1Linear = itemView.findViewById(R.id.layout1Linear);
                title1Text = itemView.findViewById(R.id.title1Text);
                time1Text = itemView.findViewById(R.id.time1Text);

                layout2Linear = itemView.findViewById(R.id.layout2Linear);
                title2Text = itemView.findViewById(R.id.title2Text);
                time2Text = itemView.findViewById(R.id.time2Text);

                layout3Linear = itemView.findViewById(R.id.layout3Linear);
                title3Text = itemView.findViewById(R.id.title3Text);
                time3Text = itemView.findViewById(R.id.time3Text);

                layout4Linear = itemView.findViewById(R.id.layout4Linear);
                title4Text = itemView.findViewById(R.id.title4Text);
                time4Text = itemView.findViewById(R.id.time4Text);
            }
        }
    }
}
