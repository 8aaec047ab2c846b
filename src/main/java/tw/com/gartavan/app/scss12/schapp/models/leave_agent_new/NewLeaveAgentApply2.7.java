package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import com.zhy.view.flowlayout.TagFlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.core.NavigationBarFragment;
import app.util.DateUtil;
import ui.picker.PickerCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {

    private AlleTextView addAttachmentButton;
    private TagFlowLayout tagFlowLayout;
    private AlleTextView leaveTypeText;
    private CardView saveCardView;
    private AlleTextView abroadAddFileText;
    private CardView sendCardView;
    AlleTextView compText;
    private LinearLayout attachmentContainer;
    private LinearLayout substituteTitleLayout;
    private LinearLayout holdNameLayout;
    private LinearLayout holdDeptLayout;
    private LinearLayout trueDateLayout;
    private LinearLayout altNameLayout;
    private AlleTextView startSubstituteButton;
    private AlleTextView clearSubstituteButton;
    private LinearLayout altDeptLayout;
    private LinearLayout leaveTypeLayout;
    private CheckBox abroadDateCheckBox;
    private LinearLayout leaveSubTypeLayout;
    private CheckBox secondHalfCheckBox;
    private LinearLayout leaveSdateLayout;
    private RadioButton allDayRadio;
    private RadioButton amRadio;
    private LinearLayout leaveEdateLayout;
    private RadioButton pmRadio;
    private LinearLayout reasonLayout;
    private RecyclerView approverList;
    private LinearLayout abroadSdateLayout;
    private LinearLayout abroadEdateLayout;
    private LinearLayout abroadFileLayout;
    private LinearLayout leaveDateLayout;
    private CheckBox abroadCheckBox;
    private float dialogMargin;
    private CheckBox lunchCheckBox;
    private CheckBox halfDayCheckBox;
    private CheckBox holidayCheckBox;
    private EditText memoEdit;
    private String startHour;
    private String startMinute;
    private String amEndHour;
    private String amEndMinute;
    private EditText abroadMemoEdit;
    private String pmStartHour;
    private String pmStartMinute;
    private EditText addressEdit;
    private RadioGroup allDayRadioGroup;
    private Map<String, ArrayList<JSONObject>> leaveRecordsByType;
    private ArrayList<JSONObject> substituteItems;
    private JSONObject formData;
    private JSONObject leaveDetailJson;
    private JSONArray leaveTypes;
    private HashMap<String, JSONObject> leaveTypeMap;
    private JSONArray filteredTypes;
    private boolean altEssential;
    private JSONArray holdList;
    private JSONArray attachmentList;
    private int timeSlotIndex;
    private final String[] abroadNations;
    private int abroadNationIndex;
    private int substituteIndex;

    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The fallback stamps use the same 12-digit yyyyMMddHHmm form as the stored
                    // values.
                    getRequestData(NewLeaveAgentApply2.this).optString("req_start", "197001010000");
                    // The stored end, or a far-future fallback, is passed to the custom start-date
                    // picker below. Without an end set yet, the start date is effectively
                    // unbounded.
                    String endParams = getRequestData(NewLeaveAgentApply2.this).optString("req_end", "297001010000");
                    // These are the HHmm strings of the configured day start and day end. They are
                    // passed to the pickers only when the custom option is checked.
                    String paramss = String.format("%s%s", getStartHour(NewLeaveAgentApply2.this),
                            getStartMinute(NewLeaveAgentApply2.this));
                    String params11 = String.format("%s%s", getEndHour(NewLeaveAgentApply2.this),
                            getEndMinute(NewLeaveAgentApply2.this));
                    switch (v.getId()) {
                        // Toggling the holiday or lunch box changes which leave counts as
                        // overlapping, so the duplicate check is rerun right away.
                        case R.id.chkBox_holiday:
                        case R.id.chkBox_lunch:
                            checkDuplicateLeave();
                            break;
                        case R.id.clear_substitute_button:
                            // Substitute edits are ignored while a load is running, so the list is
                            // not changed under an update that is still in progress.
                            if (getDataLoader(NewLeaveAgentApply2.this).isLoading()) {
                                return;
                            }
                            // Only rows marked is_select lose their substitute fields. Unselected
                            // rows keep their assignment.
                            for (JSONObject json : (ArrayList<JSONObject>) getSubstituteItems(NewLeaveAgentApply2.this)) {
                                if (json.optBoolean("is_select")) {
                                    json.remove("sub_leader");
                                    json.remove("sub_leader_str");
                                    json.remove("sub_teaid");
                                    json.remove("sub_teaname");
                                    json.remove("tealib");
                                }
                            }
                            // The adapter is refreshed once after the loop, not once per row.
                            getAdapter(NewLeaveAgentApply2.this).notifyDataSetChanged();
                            break;
                        case R.id.linear_abroad_edate:
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "", "", "", "abroad_edate");
                            break;
                        case R.id.linear_abroad_sdate:
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "", "", "", "abroad_sdate");
                            break;
                        case R.id.linear_alt_dept:
                            updateSummary(NewLeaveAgentApply2.this, "alt_dept");
                            break;
                        case R.id.linear_alt_name:
                            updateSummary(NewLeaveAgentApply2.this, "alt_name");
                            break;
                        case R.id.linear_hold_dept:
                            updateSummary(NewLeaveAgentApply2.this, "hold_dept");
                            break;
                        case R.id.linear_hold_name:
                            updateSummary(NewLeaveAgentApply2.this, "hold_name");
                            break;
                        case R.id.linear_leave_edate:
                            // In custom mode, the end-date picker also gets the day-end time.
                            // Other modes pick a date only, because the time comes from the slot.
                            if (getAllDayRadioGroup(NewLeaveAgentApply2.this).getCheckedRadioButtonId()
                                    == R.id.radioBtn_custom) {
                                getPresenter(NewLeaveAgentApply2.this)
                                        .showDatePicker(NewLeaveAgentApply2.this, "", "", params11, "leave_edate");
                                break;
                            }
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "", "", "", "leave_edate");
                            break;
                        case R.id.linear_leave_sdate:
                            if (getAllDayRadioGroup(NewLeaveAgentApply2.this).getCheckedRadioButtonId()
                                    == R.id.radioBtn_custom) {
                                // In custom mode, the start picker receives the current end stamp
                                // as its second argument and the day-start time as its third.
                                getPresenter(NewLeaveAgentApply2.this)
                                        .showDatePicker(NewLeaveAgentApply2.this, "", endParams, paramss, "leave_sdate");
                                break;
                            }
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "", "", "", "leave_sdate");
                            break;
                        case R.id.linear_leave_sub_type:
                            updateSummary(NewLeaveAgentApply2.this, "leave_sub_type");
                            break;
                        case R.id.linear_leave_type:
                            updateSummary(NewLeaveAgentApply2.this, "leave_type");
                            break;
                        case R.id.linear_reason:
                            updateSummary(NewLeaveAgentApply2.this, "reason");
                            break;
                        case R.id.linear_substitute_title:
                            // The substitute section is collapsible, and the arrow icon follows
                            // its state: right when hidden, down when shown.
                            if (getSubstituteLayout(NewLeaveAgentApply2.this).getVisibility() == View.VISIBLE) {
                                getSubstituteArrow(NewLeaveAgentApply2.this).setImageResource(R.drawable.icon_chevron_right);
                                getSubstituteLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                                break;
                            }
                            getSubstituteArrow(NewLeaveAgentApply2.this).setImageResource(R.drawable.icon_chevron_down);
                            getSubstituteLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            break;
                        case R.id.linear_true_date:
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "19700101", "29700101", "", "true_date");
                            break;
                        // catagory 1: save
                        case R.id.saveCardView:
                            getRequestData(NewLeaveAgentApply2.this).put("catagory", 1);
                            invokeRefreshRegions(NewLeaveAgentApply2.this);
                            break;
                        // catagory 2: send
                        case R.id.sendCardView:
                            getRequestData(NewLeaveAgentApply2.this).put("catagory", 2);
                            invokeRefreshRegions(NewLeaveAgentApply2.this);
                            break;
                        case R.id.start_substitute_button:
                            if (getDataLoader(NewLeaveAgentApply2.this).isLoading()) {
                                return;
                            }
                            // The pending and selected lists are cleared before reloading
                            // unavailable teachers, so entries from an earlier search are not
                            // carried over.
                            getPendingList(NewLeaveAgentApply2.this).clear();
                            getSelectedList(NewLeaveAgentApply2.this).clear();
                            loadUnavailableSubTeachers();
                            break;
                        case R.id.tv_abroad_add_file:
                            // The slot index records which add-file button was pressed, 1 for the
                            // general attachment and 2 for the abroad file, before the form
                            // refresh reads it.
                            setTimeSlotIndex(NewLeaveAgentApply2.this, 2);
                            invokeRefreshForm(NewLeaveAgentApply2.this);
                            break;
                        case R.id.tv_add_file:
                            setTimeSlotIndex(NewLeaveAgentApply2.this, 1);
                            invokeRefreshForm(NewLeaveAgentApply2.this);
                            break;
                        case R.id.tv_comp:
                            // The comp screen gets the current memo, the pending count and the
                            // classify number. Its result comes back under request code 101.
                            Intent intent = new Intent(NewLeaveAgentApply2.this, NewLeaveAgentApplyComp.class);
                            intent.putExtra("data", getRequestData(NewLeaveAgentApply2.this).optString("req_memo"));
                            intent.putExtra("total", getPendingCount(NewLeaveAgentApply2.this));
                            intent.putExtra("reqclassify_no", getRequestData(NewLeaveAgentApply2.this).optString("reqclassify_no"));
                            startActivityForResult(intent, 101);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        saveCardView.setOnClickListener(clickListener);
        sendCardView.setOnClickListener(clickListener);
        holdNameLayout.setOnClickListener(clickListener);
        holdDeptLayout.setOnClickListener(clickListener);
        trueDateLayout.setOnClickListener(clickListener);
        altNameLayout.setOnClickListener(clickListener);
        compText.setOnClickListener(clickListener);
        altDeptLayout.setOnClickListener(clickListener);
        leaveTypeLayout.setOnClickListener(clickListener);
        leaveSubTypeLayout.setOnClickListener(clickListener);
        leaveSdateLayout.setOnClickListener(clickListener);
        holidayCheckBox.setOnClickListener(clickListener);
        leaveEdateLayout.setOnClickListener(clickListener);
        reasonLayout.setOnClickListener(clickListener);
        addAttachmentButton.setOnClickListener(clickListener);
        abroadSdateLayout.setOnClickListener(clickListener);
        abroadEdateLayout.setOnClickListener(clickListener);
        abroadAddFileText.setOnClickListener(clickListener);
        lunchCheckBox.setOnClickListener(clickListener);
        abroadCheckBox.setOnClickListener(clickListener);
        substituteTitleLayout.setOnClickListener(clickListener);
        startSubstituteButton.setOnClickListener(clickListener);
        clearSubstituteButton.setOnClickListener(clickListener);

        // Changing the time-slot option rewrites req_start and req_end and the displayed dates to
        // match that option.
        allDayRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                try {

                    // Both substrings keep only the yyyyMMdd part of the stored 12-digit stamps so
                    // the hour and minute can be rebuilt from the chosen time slot. If either
                    // stamp is shorter than 8 characters, the exception is caught below, and
                    // checkDuplicateLeave still runs because it sits outside the try.
                    String startDateParams = getRequestData(NewLeaveAgentApply2.this).optString("req_start").substring(0, 8);
                    String endDateParams = getRequestData(NewLeaveAgentApply2.this).optString("req_end").substring(0, 8);
                    String dataFormaters = "yyyy-MM-dd(E)";

                    // The first switch only sets label visibility and the display pattern. Only
                    // the custom option shows the time labels and the second-half box, and it adds
                    // HH:mm to the pattern.
                    switch (checkedId) {
                        case R.id.radioBtn_allday:
                        case R.id.radioBtn_am:
                        case R.id.radioBtn_pm:
                            getStartDateLabel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getTimeLabel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getSecondHalfCheckBox(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            break;
                        case R.id.radioBtn_custom:
                            dataFormaters = "yyyy-MM-dd(E) HH:mm";
                            getStartDateLabel(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getTimeLabel(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getSecondHalfCheckBox(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }

                    // The "allday" codes written here are 0 for a full day, 1 for the morning, 2
                    // for the afternoon and 3 for a custom span. The afternoon case takes its
                    // start from the pm start hour and minute instead of the day start.
                    switch (checkedId) {
                        //全天
                        case R.id.radioBtn_allday:
                            getRequestData(NewLeaveAgentApply2.this).put("allday", "0");
                            // The stamp is rebuilt as the date plus hour plus minute. For example,
                            // "yyyyMMdd" + "08" + "00" gives "yyyyMMdd0800", the same 12-character
                            // form read back from req_start.
                            startDateParams = startDateParams.concat(getStartHour(NewLeaveAgentApply2.this))
                                    .concat(getStartMinute(NewLeaveAgentApply2.this));
                            endDateParams = startDateParams.concat(getEndHour(NewLeaveAgentApply2.this))
                                    .concat(getEndMinute(NewLeaveAgentApply2.this));
                            break;
                        //上午
                        case R.id.radioBtn_am:
                            getRequestData(NewLeaveAgentApply2.this).put("allday", "1");
                            startDateParams = startDateParams.concat(getStartHour(NewLeaveAgentApply2.this))
                                    .concat(getStartMinute(NewLeaveAgentApply2.this));
                            endDateParams = startDateParams.concat(getAmEndHour(NewLeaveAgentApply2.this))
                                    .concat(getAmEndMinute(NewLeaveAgentApply2.this));
                            break;
                        //自訂
                        case R.id.radioBtn_custom:
                            // Only the custom option keeps the end date that was already stored,
                            // so a multi-day custom span keeps its own end date.
                            getRequestData(NewLeaveAgentApply2.this).put("allday", "3");
                            startDateParams = startDateParams.concat(getStartHour(NewLeaveAgentApply2.this))
                                    .concat(getStartMinute(NewLeaveAgentApply2.this));
                            endDateParams = endDateParams.concat(getEndHour(NewLeaveAgentApply2.this))
                                    .concat(getEndMinute(NewLeaveAgentApply2.this));
                            break;
                        //下午
                        case R.id.radioBtn_pm:
                            getRequestData(NewLeaveAgentApply2.this).put("allday", "2");
                            startDateParams = startDateParams.concat(getPmStartHour(NewLeaveAgentApply2.this))
                                    .concat(getPmStartMinute(NewLeaveAgentApply2.this));
                            endDateParams = startDateParams.concat(getEndHour(NewLeaveAgentApply2.this))
                                    .concat(getEndMinute(NewLeaveAgentApply2.this));
                            break;
                        default:
                            break;
                    }

                    // req_start and req_end are written before the display text, so the formatted
                    // labels always match the stored request values.
                    getRequestData(NewLeaveAgentApply2.this).put("req_start", startDateParams);
                    getRequestData(NewLeaveAgentApply2.this).put("req_end", endDateParams);

                    getLeaveStartText(NewLeaveAgentApply2.this).setText(
                            DateUtil.formatDate(startDateParams,
                                    true,
                                    dataFormaters)
                    );

                    getLeaveEndText(NewLeaveAgentApply2.this).setText(
                            DateUtil.formatDate(endDateParams,
                                    true,
                                    dataFormaters)
                    );

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This runs on every option change, including after a failed parse, so the
                // duplicate-leave check always sees the latest selection.
                checkDuplicateLeave();
            }
        });
    }

    /**
     * This is a static accessor so the anonymous listeners can read the field through the activity
     * instance.
     */
    static String getStartHour(NewLeaveAgentApply2 apply) {
        return apply.startHour;
    }

    static JSONArray getHoldList(NewLeaveAgentApply2 apply) {
        return apply.holdList;
    }

    /**
     * The navigation bar is placed in modeltopLayout on one of two paths, depending on whether
     * that container already holds a fragment.
     */
    private void setupToolbar() {
        NavigationBarFragment navigationBar = NavigationBarFragment.newInstance(this);
        navigationBar.addLeftView(
                navigationBar.createImageView(R.drawable.icon_chevron_left, null, null, -1,
                        v -> onViewClicked(v)
                )
        );
        navigationBar.setTitle(getString(R.string.leave_agent_title));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    static String getStartMinute(NewLeaveAgentApply2 apply) {
        return apply.startMinute;
    }

    static ArrayList getSubstituteItems(NewLeaveAgentApply2 apply) {
        return apply.substituteItems;
    }
}
