/*
 * Shows a teacher's daily sign-in and sign-out log for a date range, and lets them step between
 * months, pick custom start and end dates, or open the leave application screen. On creation the
 * activity binds its views and fills the header with the logged-in user's position, name and
 * photo. It then requests the current month's log, from its first day to today. The month arrows
 * and the date pickers both end in the two-argument loadSignLog, which sends the range through a
 * new ApiClient given this activity. onSuccess hands a getSignlog reply to showSignLogs, which
 * rebuilds the list, and onFailure shows the server's message in a dialog. currentMonth drives the
 * month browser and pickedStart and pickedEnd drive the pickers; they are kept apart, so a query
 * from one does not move the other's range.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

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

import androidx.annotation.NonNull;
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

import app.callback.UploadResultHandler;

import app.net.ApiClient;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class NewLeaveAgentSignLog extends BaseActivity implements UploadResultHandler, ApiCallback4 {
    /**
     * Keeps only the simple class name for log tags, everything after the last dot of the
     * qualified name; with no dot, lastIndexOf gives -1 and substring starts at 0, keeping the
     * whole name.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp appConfig;
    private UserInfo teacherInfo;
    /**
     * Start of the month shown by the month browser, in yyyyMMdd with day 01; the arrow listeners
     * shift it, and the no-argument loadSignLog derives the query range and the month label from
     * it.
     */
    private String currentMonth;
    // The range of the start and end pickers (yyyyMMdd), sent when a date is picked.
    private String pickedStart, pickedEnd;
    private String attendanceAppKey;
    /**
     * Created and shown at the end of initData, and dismissed by onSuccess or onFailure, whichever
     * the request ends with.
     */
    private ProgressDialog loadingDialog;

    private RoundedImageView accountImage;
    private LinearLayout applicationLayout;
    private LinearLayout dateStartLayout;
    private LinearLayout dateEndLayout;
    private AlleTextView positionText, nameText, sexText;
    private AlleTextView dateStartText, dateEndText;
    private AlleTextView monthText;
    private AlleTextView lastMonthText, nextMonthText;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_new_leave_agent_sign_log);

        // Runs after setContentView because initData looks up views from that layout and then
        // sends the first request.
        initData();
    }

    private void initData() {
        //取得登入者資訊
        appConfig = SchoolApp.getInstance();

        Context context = this;
        SessionManager session = SessionManager.getInstance(context);
        teacherInfo = session.getUserInfo();

        //取得app功能表資料
        attendanceAppKey = PreferenceHelper.getInstance(this).getString("app-staff-attendance");

        //取得系統日期
        String today = DateUtil.getSystemDate(8);

        //初始化元件
        bindViews();
        setupHeaderFragment();
        setClickListeners();

        //設置日期選單日期 : 起->當月1號，迄->今天
        dateStartText.setText(DateUtil.formatDate(today.substring(0, 6) + "01", false, "72"));     //月初
        dateEndText.setText(DateUtil.formatDate(today, false, "72"));                              //今天
        currentMonth = DateUtil.getSystemDate(6).concat("01");                                     //日期選單預設顯示本月份
        // The pickers start from the same range the first request uses, so changing only one
        // picker still sends a matching other bound.
        pickedStart = currentMonth;
        pickedEnd = today;

        //取得簽到簽退資訊
        loadSignLog();


        try {
            // A missing position or name is shown as empty text rather than the word null.
            String stripPosition = teacherInfo.getPosition() == null ? "" : teacherInfo.getPosition();
            String name = teacherInfo.getName() == null ? "" : teacherInfo.getName();
            positionText.setText(stripPosition);
            nameText.setText(name);

            //顯示頭像
            String pic = teacherInfo.getPicPath();
            // An empty picture path skips loading and leaves accountImage as the layout draws it;
            // otherwise the relative path is joined onto the server base URL, and Glide shows the
            // default account icon while the image loads.
            if (!"".equals(pic)) {
                pic = appConfig.getTargetUrlBase() + pic;
                Logger.d(logTag, "picurl = " + pic);
                Glide.with(this).load(pic).placeholder(R.drawable.icon_account_default).into(accountImage);
            }

        } catch (Exception e) {
            // Any failure while filling the header is printed and the remaining header steps are
            // skipped; the request above has already been sent.
            e.printStackTrace();
        }


        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.loading));
        loadingDialog.show();
    }// initData() End

    /**
     * Opens a date picker that always starts on today's date, not on the date already shown in the
     * target view. The target decides which bound changes: only dateStartText sets pickedStart,
     * and any other view sets pickedEnd. Every pick reloads at once with both stored bounds, and
     * picks never touch currentMonth or the month label.
     */
    private void showDatePicker(AlleTextView AlleTextView) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String yearStr = String.valueOf(year);
                        // DatePicker months are zero-based, so the month is raised by one before
                        // padding; a month value of 2 becomes 3 and then "03", and a day of 7
                        // becomes "07", so the joined string is always eight characters.
                        month += 1;
                        String monthStr = month < 10 ? "0" + month : String.valueOf(month);
                        String dayStr = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);

                        // Writes yyyy/MM/dd into the given view and asks for the picked range.
                        AlleTextView.setText(String.format("%s/%s/%s", yearStr, monthStr, dayStr));
                        // Compared by reference, so only the exact start view counts as the start.
                        if (AlleTextView == dateStartText) pickedStart = yearStr + monthStr + dayStr;
                        else pickedEnd = yearStr + monthStr + dayStr;
                        loadSignLog(pickedStart, pickedEnd);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        datePickerDialog.show();
    }// showDatePicker() End

    /**
     * Only the first element of para is read, and its signlog_list array becomes the rows. A
     * missing signlog_list gives an adapter with no rows, which clears the list, while an empty
     * para leaves the previous list on screen. Each call builds a new adapter and layout manager
     * instead of updating the old ones.
     */
    private void showSignLogs(JSONArray para, JSONObject extra) throws JSONException {
        if (para.length() > 0) {
            List<JSONObject> data = new ArrayList<>();
            JSONArray list;
            JSONObject content = para.getJSONObject(0);
            if (content.has("signlog_list")) {
                list = content.getJSONArray("signlog_list");
            } else {
                list = new JSONArray();
            }

            // Copies the JSON array into a List because SignLogAdapter takes a List of JSONObject.
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                data.add(item);
            }

            Logger.d(logTag, "data = " + data);

            SignLogAdapter adapter = new SignLogAdapter(this, data);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }// showSignLogs() End

    /**
     * All ids come from activity_new_leave_agent_sign_log, so this only finds them after
     * setContentView.
     */
    private void bindViews() {
        accountImage = (RoundedImageView) this.findViewById(R.id.accountImg);
        positionText = (AlleTextView) this.findViewById(R.id.positionText);
        nameText = (AlleTextView) this.findViewById(R.id.nameText);
        sexText = (AlleTextView) this.findViewById(R.id.sexText);
        applicationLayout = (LinearLayout) this.findViewById(R.id.applicationLinear);
        dateStartLayout = (LinearLayout) this.findViewById(R.id.date_startLinear);
        dateStartText = (AlleTextView) this.findViewById(R.id.date_startText);
        dateEndLayout = (LinearLayout) this.findViewById(R.id.date_endLinear);
        dateEndText = (AlleTextView) this.findViewById(R.id.date_endText);
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        monthText = (AlleTextView) this.findViewById(R.id.monthText);
        lastMonthText = (AlleTextView) this.findViewById(R.id.last_monthText);
        nextMonthText = (AlleTextView) this.findViewById(R.id.next_monthText);
    }

    /**
     * The apply row opens NewLeaveAgentApply2, each date row opens the picker for its own label,
     * and the month arrows shift currentMonth by one month and reload.
     */
    private void setClickListeners() {
        applicationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //申請假單
                Intent intent = new Intent(NewLeaveAgentSignLog.this, NewLeaveAgentApply2.class);
                startActivity(intent);
            }
        });

        dateStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //選擇日期
                showDatePicker(dateStartText);
            }
        });

        dateEndLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //選擇日期
                showDatePicker(dateEndText);
            }
        });


        lastMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shifted month gets "01" appended so currentMonth stays on the first day; the
                // picker labels and pickedStart and pickedEnd are left as they were.
                currentMonth = DateUtil.addMonth(currentMonth, -1).concat("01");
                loadSignLog();
            }
        });

        nextMonthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no bound check here; loadSignLog hides the next arrow while the current
                // month is shown, which keeps the browser from reaching future months.
                currentMonth = DateUtil.addMonth(currentMonth, 1).concat("01");
                loadSignLog();
            }
        });
    }

    /**
     * A header fragment already in modeltopLayout, for example one restored after the activity is
     * recreated, is replaced; otherwise one is added. Either way the container ends up holding the
     * newly built header.
     */
    private void setupHeaderFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
        String title = getString(R.string.leave_agent_title);

        if (fragment == null) {
            ft.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
            ft.commit();
        }
    } // setupHeaderFragment() End


    @Override
    public void onTopBarBack() {
        // The header's back action closes this screen; the other two header actions do nothing
        // here.
        this.finish();
    }

    @Override
    public void onTopBarAction() {

    }

    @Override
    public void onTopBarSecondaryAction() {

    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        Logger.d(logTag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        // Dismissed for every reply, whatever its api name, before the dispatch below.
        loadingDialog.dismiss();

        // Only getSignlog replies are drawn; any other name is logged and ignored.
        switch (apiName) {
            case "getSignlog":
                showSignLogs(para, extra);
                break;
        }
    }

    @Override
    public void onFailure(JSONObject para, String apiName) {
        try {
            loadingDialog.dismiss();

            String message;
            // Falls back to the unkoown_error string when the reply has no message field.
            if (para.has("message")) {
                message = para.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon, so "CODE:text" shows as "text"; with no
            // colon, indexOf returns -1 and the whole message stays.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadSignLog() {
        // The month browser's range starts at currentMonth (the 1st, yyyyMMdd) and ends either
        // today, for the current month, or the last day of that month.
        String dateEnd;
        String currentMonthToCompare;
        // Today's yyyyMM; startsWith matches when currentMonth is that prefix plus "01", that is,
        // when the browser is on the current month.
        currentMonthToCompare = DateUtil.getSystemDate(6);

        if (currentMonth.startsWith(currentMonthToCompare)) {
            dateEnd = DateUtil.getSystemDate(8);
            // Hiding the next arrow keeps the browser from moving past the current month; any
            // earlier month shows it again.
            nextMonthText.setVisibility(View.INVISIBLE);
        } else {
            // The last day of the month is the first of the following month moved back one day,
            // which covers 28-, 29-, 30- and 31-day months alike.
            dateEnd = DateUtil.addDay(DateUtil.addMonth(currentMonth, 1).concat("01"), -1);  //月底
            nextMonthText.setVisibility(View.VISIBLE);
        }

        // The label uses the Minguo year, the Gregorian year minus 1911, and keeps the month's two
        // digits as they are, so year 2000 month 03 reads "89年03月".
        monthText.setText(String.format("%s年%s月", Integer.parseInt(currentMonth.substring(0, 4)) - 1911, currentMonth.substring(4, 6)));
        loadSignLog(currentMonth, dateEnd);
    }

    /** Asks for the sign-ins from dateStart to dateEnd (yyyyMMdd). */
    protected void loadSignLog(String dateStart, String dateEnd) {
        // The request carries the teacher id as an integer, the yyyyMMdd range, and the user's
        // school year and semester.
        JSONObject params = new JSONObject();
        try {
            // A teacher id that is not a number throws NumberFormatException here; the catch
            // prints it and no request is sent.
            params.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            params.put("start_date", dateStart);
            params.put("end_date", dateEnd);
            params.put("seyear", teacherInfo.getSchoolYear());
            params.put("sesem", teacherInfo.getSemester());
            params.put("angular", "1");

            // A new ApiClient is made for each request and given this activity; onSuccess draws
            // its reply when it comes back under the name getSignlog.
            ApiClient apiClient = new ApiClient(this);
            apiClient.getSignLog(appConfig.getTargetUrlBase(), params, appConfig.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter for the log rows, one JSONObject per day, kept as the very list it is given.
     */
    public class SignLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final List<JSONObject> items;

        public SignLogAdapter(Context context, List<JSONObject> data) {
            inflater = LayoutInflater.from(context);
            items = data;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            JSONObject item = items.get(position);
            // The cast holds because onCreateViewHolder here only creates SignLogViewHolder.
            SignLogViewHolder viewholder = (SignLogViewHolder) holder;

            try {
                // Every field defaults to empty so a missing key gives blank text. Each bind also
                // sets every view, because recycled holders still carry the previous row's text.
                String date = "";
                String title1 = "";
                String title2 = "";
                String title3 = "";
                String title4 = "";
                String status = "";
                String statusStr = "";
                String reqleaveStatus = "";

                if (item.has("date"))
                    date = item.getString("date");

                if (item.has("arrive_desc"))
                    title1 = item.getString("arrive_desc");

                if (item.has("am_leave_desc"))
                    title2 = item.getString("am_leave_desc");

                if (item.has("pm_arrive_desc"))
                    title3 = item.getString("pm_arrive_desc");

                if (item.has("leave_desc"))
                    title4 = item.getString("leave_desc");

                if (item.has("is_normal_str"))
                    status = item.getString("is_normal_str");

                if (item.has("status_str"))
                    statusStr = item.getString("status_str");

                if (item.has("reqleave_status"))
                    reqleaveStatus = item.getString("reqleave_status");


                //日期
                date = DateUtil.formatDate(date, false, "3").concat(DateUtil.getWeekdayText(date, "(", ")"));
                // The date is formatted by DateUtil and followed by its weekday in parentheses.
                viewholder.dateText.setText(date);

                viewholder.time1Text.setText(title1);
                viewholder.time2Text.setText(title2);
                viewholder.time3Text.setText(title3);
                viewholder.time4Text.setText(title4);

                //狀態顯示
                if (!statusStr.equals("")) {
                    // With a status_str the label reads "is_normal_str(status_str)", otherwise it
                    // reads just is_normal_str. The colour set below is blue only for an exact 正常
                    // status and red for anything else, empty included.
                    statusStr = String.format("%s(%s)", status, statusStr);
                    viewholder.statusText.setText(statusStr);
                } else {
                    viewholder.statusText.setText(status);
                }

                //字色
                if (status.equals("正常"))
                    viewholder.statusText.setTextColor(Color.parseColor("#3753b1"));
                else
                    viewholder.statusText.setTextColor(Color.parseColor("#ff6969"));


                //newleave申請
                if (reqleaveStatus.equals("")) {
                    // Visibility is set in both branches because a recycled holder keeps the
                    // previous row's state; a non-empty reqleave_status is rendered as HTML.
                    viewholder.reqleaveText.setVisibility(View.GONE);
                } else {
                    viewholder.reqleaveText.setVisibility(View.VISIBLE);
                    viewholder.reqleaveText.setText(Html.fromHtml(reqleaveStatus));
                }
            } catch (JSONException e) {
                // A JSON error stops this row partway, so views set before it keep their new text
                // and the rest keep what the recycled holder had.
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false gives the row its layout parameters from the
            // RecyclerView, while the RecyclerView does the attaching itself.
            View view = inflater.inflate(R.layout.activity_new_leave_agent_sign_log_list, parent, false);
            return new SignLogViewHolder(view);
        }

        /**
         * Looks up the row's views once per holder, so binding only writes text and visibility.
         */
        class SignLogViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            AlleTextView statusText;
            AlleTextView reqleaveText;

            LinearLayout layout1Container;
            AlleTextView title1Text;
            AlleTextView time1Text;

            LinearLayout layout2Container;
            AlleTextView title2Text;
            AlleTextView time2Text;

            LinearLayout layout3Container;
            AlleTextView title3Text;
            AlleTextView time3Text;

            LinearLayout layout4Container;
            AlleTextView title4Text;
            AlleTextView time4Text;

            SignLogViewHolder(View itemView) {
                super(itemView);
                dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
                statusText = (AlleTextView) itemView.findViewById(R.id.statusText);
                reqleaveText = (AlleTextView) itemView.findViewById(R.id.reqleaveText);

                layout1Container = (LinearLayout) itemView.findViewById(R.id.layout1Linear);
                title1Text = (AlleTextView) itemView.findViewById(R.id.title1Text);
                time1Text = (AlleTextView) itemView.findViewById(R.id.time1Text);

                layout2Container = (LinearLayout) itemView.findViewById(R.id.layout2Linear);
                title2Text = (AlleTextView) itemView.findViewById(R.id.title2Text);
                time2Text = (AlleTextView) itemView.findViewById(R.id.time2Text);

                layout3Container = (LinearLayout) itemView.findViewById(R.id.layout3Linear);
                title3Text = (AlleTextView) itemView.findViewById(R.id.title3Text);
                time3Text = (AlleTextView) itemView.findViewById(R.id.time3Text);

                layout4Container = (LinearLayout) itemView.findViewById(R.id.layout4Linear);
                title4Text = (AlleTextView) itemView.findViewById(R.id.title4Text);
                time4Text = (AlleTextView) itemView.findViewById(R.id.time4Text);
            }
        }
    }// SignLogAdapter class End
}
