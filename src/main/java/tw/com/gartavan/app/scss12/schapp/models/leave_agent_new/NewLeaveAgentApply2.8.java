package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.core.Logger;
import data.AnnouncementCache;
import data.ConfigCache;
import com.zhy.view.flowlayout.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import ui.picker.PickerCallback;
import app.session.SessionStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {
    private AlleTextView reasonText;
    private FlexboxLayout tagLayout;
    AlleTextView compText;
    AlleTextView holdQuickText;
    AlleTextView altQuickText;
    private LinearLayout c14BlockLayout;
    private ImageView iconView;
    private RecyclerView attachmentRecycler;
    private LinearLayout abroadEdateLayout;
    private LeaveAdapter2 adapter;
    private LinearLayout attachmentRow;
    private LinearLayout compBlockLayout;
    private LinearLayout actualDateLayout;
    private LinearLayout placeLayout;
    private AlertDialog alertDialog;
    private LinearLayout reasonLayout;
    private RadioButton optionRadio;
    private LinearLayout sectionLayout;
    private LinearLayout detailLayout;
    private LinearLayout attachmentBox;
    private LinearLayout bottomLayout;
    private CheckBox agreeCheckBox;
    private CheckBox confirmCheckBox;
    private CheckBox notifyCheckBox;
    private CheckBox reminderCheckBox;
    private CheckBox allowSubstituteBox;
    private CheckBox extraCheckBox;
    private AlleTextView minUnitText;
    private EditText memoEdit;
    private EditText etStartMinute;
    private String beginDate;
    private AlleTextView leaveSubTypeText;
    private String endDate;
    private EditText reasonEdit;
    private String beginTime;
    private String endTime;
    private EditText noteEdit;
    private String memoText;
    private AlleTextView hintText;
    private AlleTextView infoLabel;
    private String addressText;
    private AlleTextView dayCountLabel;
    private final String logTag;
    private String statusText;
    private JSONObject formData;
    private JSONArray typeArray;
    private HashMap<String, JSONObject> leaveTypeMap;
    private HashMap<String, String> leaveLimitMap;
    private final int requestCode;
    private JSONArray teacherArray;
    private JSONArray altList;
    private JSONArray holdList;
    private JSONArray recordArray;
    private JSONArray extraArray;
    private JSONArray filteredTypes;
    private JSONArray attachmentList;
    private JSONArray extraList;
    private final String[] c14Labels;
    private int c14Index;
    private final String[] abroadNations;
    private List<String> cardItems;
    private int selectedPosition;
    private int selectedCount;
    private JSONArray approverArray;
    private JSONArray holidayArray;

    /**
     * Builds the tappable "快速選取" name lists for both the substitute and the hold teacher from
     * altList and holdList; an empty list leaves just the prefix text.
     */
    private void buildQuickSelectLinks() {
        SpannableStringBuilder altBuilder = new SpannableStringBuilder("快速選取：");
        for (int i = 0; i < altList.length(); i++) {
            JSONObject obj = altList.optJSONObject(i);
            int teaId = obj.optInt("teaid");
            String dept = obj.optString("dept");
            String teacher = obj.optString("teaname");
            // Each tap copies this entry's id, department and name into the request data as the
            // substitute ("alt"), updates the two labels, then asks checkTeacherLeave whether that
            // teacher is already on leave; any failure is printed and the tap is otherwise
            // ignored.
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        String deptName = AnnouncementCache.getInstance(NewLeaveAgentApply2.this).getDeptName(dept);
                        String position = ConfigCache.getInstance(NewLeaveAgentApply2.this).getTeacher(teaId).getPosId();
                        getRequestData(NewLeaveAgentApply2.this).put("alt_dept_name", deptName);
                        getRequestData(NewLeaveAgentApply2.this).put("alt_posid", position);
                        getRequestData(NewLeaveAgentApply2.this).put("req_alt", teaId);
                        getRequestData(NewLeaveAgentApply2.this).put("req_alt_name", teacher);
                        getRequestData(NewLeaveAgentApply2.this).put("alt_dept", dept);
                        getLeaveTypeLabel(NewLeaveAgentApply2.this).setText(deptName);
                        getAttendanceLabel(NewLeaveAgentApply2.this).setText(teacher);
                        checkTeacherLeave(String.valueOf(teaId), "alt");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            SpannableString text = new SpannableString(String.format(" %s ", teacher));
            // The span covers only the name, skipping the padding space on each side: for "王明" in
            // " 王明 " it runs from index 1 to 3, so the spaces stay plain and untappable.
            text.setSpan(new UnderlineSpan(), 1, teacher.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(span, 1, teacher.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            altBuilder.append(text);
        }
        // Without LinkMovementMethod the ClickableSpans are drawn but never receive taps.
        altQuickText.setMovementMethod(LinkMovementMethod.getInstance());
        altQuickText.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        altQuickText.setText(altBuilder);

        SpannableStringBuilder holdBuilder = new SpannableStringBuilder("快速選取：");
        for (int i = 0; i < holdList.length(); i++) {
            JSONObject obj = holdList.optJSONObject(i);
            int teaId = obj.optInt("teaid");
            String dept = obj.optString("dept");
            String teacher = obj.optString("teaname");
            // Same as the substitute links above, but fills the "hold" keys and labels instead of
            // the "alt" ones.
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        String deptName = AnnouncementCache.getInstance(NewLeaveAgentApply2.this).getDeptName(dept);
                        String position = ConfigCache.getInstance(NewLeaveAgentApply2.this).getTeacher(teaId).getPosId();
                        getRequestData(NewLeaveAgentApply2.this).put("hold_dept_name", deptName);
                        getRequestData(NewLeaveAgentApply2.this).put("hold_posid", position);
                        getRequestData(NewLeaveAgentApply2.this).put("req_hold", teaId);
                        getRequestData(NewLeaveAgentApply2.this).put("req_hold_name", teacher);
                        getRequestData(NewLeaveAgentApply2.this).put("hold_dept", dept);
                        getAReqEndLabel(NewLeaveAgentApply2.this).setText(deptName);
                        getReqEndTimeLabel(NewLeaveAgentApply2.this).setText(teacher);
                        checkTeacherLeave(String.valueOf(teaId), "hold");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            SpannableString text = new SpannableString(String.format(" %s ", teacher));
            text.setSpan(new UnderlineSpan(), 1, teacher.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(span, 1, teacher.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holdBuilder.append(text);
        }
        holdQuickText.setMovementMethod(LinkMovementMethod.getInstance());
        holdQuickText.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        holdQuickText.setText(holdBuilder);
    }

    static String getBeginTime(NewLeaveAgentApply2 activity) {
        return activity.beginTime;
    }

    static LeaveAdapter2 getAdapter(NewLeaveAgentApply2 activity) {
        return activity.adapter;
    }

    /**
     * Shows or hides the form sections that the chosen leave type (formData "reqclassify_no")
     * needs, resolves the minimum time unit, restores a saved reason, and finally runs
     * checkDuplicateLeave. Any exception, including an unknown type missing from leaveTypeMap, is
     * printed and stops the remaining steps.
     */
    private void applyLeaveType() {
        try {
            showOtherLeaveForm();
            String reqType = formData.optString("reqclassify_no");
            formData.optString("c14");
            String specType = formData.optString("spec_type");
            // Must run before the spectype and type "12" checks below, which read the
            // filteredTypes it rebuilds.
            filterTypes(reqType);
            JSONObject type = leaveTypeMap.get(reqType);
            Logger.debug(logTag, "leaveType = " + type);
            String limit = type.optString("unit");
            String limitTxt = type.optString("unit_desc");
            String cardText = type.optString("turedate_desc", "事實發生日");
            type.optString("name");
            type.optBoolean("card");
            boolean reqplace = type.optBoolean("reqplace");
            boolean reqsupplytxt = type.optBoolean("reqsupplytxt");
            boolean turedate = type.optBoolean("turedate");
            boolean showc14 = type.optBoolean("showc14");
            boolean spectype = type.optBoolean("spectype");
            boolean apply_cps = type.optBoolean("apply_cps");
            boolean cps = type.optBoolean("cps");
            if (reqplace) {
                placeLayout.setVisibility(View.VISIBLE);
            }
            if (reqsupplytxt) {
                attachmentBox.setVisibility(View.VISIBLE);
            }
            if (turedate) {
                actualDateLayout.setVisibility(View.VISIBLE);
                dayCountLabel.setText(cardText);
                // Type "14" keeps the actual-date row only when spec_type is "3"; for any other
                // spec_type it is hidden again right after being shown.
                if (reqType.equals("14") && !specType.equals("3")) {
                    actualDateLayout.setVisibility(View.GONE);
                }
            }
            if (showc14) {
                c14BlockLayout.setVisibility(View.VISIBLE);
            }
            if (spectype) {
                if (filteredTypes.length() > 0) {
                    abroadEdateLayout.setVisibility(View.VISIBLE);
                }
            } else if (reqType.equals("12")) {
                leaveSubTypeText.setText("選擇喪亡對象");
                if (filteredTypes.length() > 0) {
                    abroadEdateLayout.setVisibility(View.VISIBLE);
                }
                formData.remove("code");
            }
            if (apply_cps) {
                tagLayout.setVisibility(View.VISIBLE);
                if (reqType.equals("15")) {
                    infoLabel.setVisibility(View.VISIBLE);
                    etStartMinute.setVisibility(View.VISIBLE);
                }
            }
            // Compensatory-leave types take their unit from addressText and clear req_memo; all
            // other types may have their unit overridden per type by leaveLimitMap.
            if (cps) {
                compBlockLayout.setVisibility(View.VISIBLE);
                limit = addressText;
                formData.put("req_memo", "");
                SpannableString string = new SpannableString("選擇補休單");
                string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
                string.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, 5,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                compText.setText(string);
            } else {
                if (leaveLimitMap.containsKey(reqType)) {
                    limit = leaveLimitMap.get(reqType);
                }
            }
            // Unit codes map to labels: "0" minutes, "1" hours, "2" half days, "3" days. Any other
            // code keeps the server's unit_desc text and leaves the hint unchanged.
            if ("0".equals(limit)) {
                limitTxt = "分鐘";
                hintText.setText("(不足1分鐘，以1分鐘計算)");
            } else if ("1".equals(limit)) {
                limitTxt = "小時";
                hintText.setText("(不足1小時，以1小時計算)");
            } else if ("2".equals(limit)) {
                limitTxt = "半天";
                hintText.setText("(不足半天，以半天計算)");
            } else if ("3".equals(limit)) {
                limitTxt = "天";
                hintText.setText("(不足1天，以1天計算)");
            }
            minUnitText.setText(String.format("最小單位：%s", limitTxt));
            // Rebuilt on every call, so reasons from a previously chosen type never carry over.
            extraList = new JSONArray();
            for (int i = 0; i < attachmentList.length(); i++) {
                JSONObject obj = attachmentList.optJSONObject(i);
                if (obj.optString("reqtype").equals(reqType)) {
                    extraList.put(obj);
                    reasonLayout.setVisibility(View.VISIBLE);
                }
            }
            String reason = formData.optString("req_reason");
            // A saved reason that matches one of this type's preset reasons is shown as the
            // selected preset and the free-text box is cleared and hidden; otherwise it stays as
            // free text.
            if (!StringUtil.isBlank(reason)) {
                reasonEdit.setText(reason);
                if (extraList.length() > 0) {
                    for (int i = 0; i < extraList.length(); i++) {
                        JSONObject obj = extraList.optJSONObject(i);
                        String label = obj.optString("reason");
                        if (reason.equals(label)) {
                            reasonText.setText(label);
                            reasonEdit.setText("");
                            reasonEdit.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            }
            if (reqType.equals("14")) {
                allowSubstituteBox.setVisibility(View.VISIBLE);
            } else {
                allowSubstituteBox.setVisibility(View.GONE);
            }
            // Types "17", "27", "28" and "29" hide the bottom section; every other type shows it.
            if (!reqType.equals("17") && !reqType.equals("27") && !reqType.equals("28") && !reqType.equals("29")) {
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
            checkDuplicateLeave();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getEndTime(NewLeaveAgentApply2 activity) {
        return activity.endTime;
    }

    static ImageView getIconView(NewLeaveAgentApply2 activity) {
        return activity.iconView;
    }

    /**
     * Keeps the extraArray entries whose "no" equals reqType. For type "12" that result is thrown
     * away and replaced by approverArray itself, shared rather than copied.
     */
    private void filterTypes(String reqType) {
        filteredTypes = new JSONArray();
        for (int i = 0; i < extraArray.length(); i++) {
            JSONObject obj = extraArray.optJSONObject(i);
            if (obj.optString("no").equals(reqType)) {
                filteredTypes.put(obj);
            }
        }
        if (reqType.equals("12")) {
            filteredTypes = approverArray;
        }
    }

    static int getC14Selected(NewLeaveAgentApply2 activity) {
        return activity.c14Index;
    }

    static int getSelectedCount(NewLeaveAgentApply2 activity) {
        return activity.selectedCount;
    }

    /**
     * Creates the adapter on the first call and only refreshes it after that; the attachment row
     * is hidden in both cases.
     */
    private void refreshAdapter() {
        attachmentRow.setVisibility(View.GONE);
        if (adapter == null) {
            attachmentRecycler.setLayoutManager(new LinearLayoutManager(this));
            adapter = new LeaveAdapter2(this);
            attachmentRecycler.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    static CheckBox getConfirmCheckBox(NewLeaveAgentApply2 activity) {
        return activity.confirmCheckBox;
    }

    static int getSelectedPosition(NewLeaveAgentApply2 activity) {
        return activity.selectedPosition;
    }

    /**
     * Fills a tag list for one of four kinds: "req_supply", "c14", "abroad_place" or "ctc". An
     * unknown kind gets an empty list. For "ctc" the list is cardItems itself, not a copy.
     */
    private void bindTagLayout(TagFlowLayout view, String type) {
        List<String> items = new ArrayList<>();
        switch (type) {
            case "req_supply":
                JSONArray supplies = SessionStore.getItems();
                String[] labels = new String[supplies.length()];
                for (int i=0; i < supplies.length(); i++) {
                    labels[i] = supplies.optJSONObject(i).optString("label");
                }
                items.addAll(Arrays.asList(labels));
                break;
            case "c14":
                items.addAll(Arrays.asList(c14Labels));
                break;
            case "abroad_place":
                items.addAll(Arrays.asList(abroadNations));
                break;
            case "ctc":
                items = cardItems;
                break;
        }
        view.setAdapter(new TagAdapter<String>(items) {

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // Records which tag was tapped; the notifyDataChanged call below then redraws
                // every tag, so getView can restyle the selected ones.
                switch (type) {
                    case "c14":
                        setCountryIndex(NewLeaveAgentApply2.this, position);
                        break;
                    case "abroad_place":
                        setSelectedIndex(NewLeaveAgentApply2.this, position);
                        break;
                    case "req_supply":
                        setRegionIndex(NewLeaveAgentApply2.this, position);
                        break;
                    case "ctc":
                        // toggle the tapped item in the chosen list
                        String key = (String) getSelectedKeys(NewLeaveAgentApply2.this).get(position);
                        // "ctc" allows several choices: a tap adds the tag's key to the fixed
                        // list, or removes it if it is already there.
                        if (getFixedKeys(NewLeaveAgentApply2.this).contains(key)) {
                            getFixedKeys(NewLeaveAgentApply2.this).remove(key);
                        } else {
                            getFixedKeys(NewLeaveAgentApply2.this).add(key);
                        }
                        Logger.debug(getLogTag(NewLeaveAgentApply2.this), "ctcArray = " + getSelectedKeys(NewLeaveAgentApply2.this));
                        Logger.debug(getLogTag(NewLeaveAgentApply2.this), "ctcIndex = " + getFixedKeys(NewLeaveAgentApply2.this));
                        break;
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String t) {
                View view = getInflater(NewLeaveAgentApply2.this).inflate(R.layout.item_type1, parent, false);
                LinearLayout item = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView text = view.findViewById(com.youth.banner.R.id.text);
                text.setText(t);
                // Redrawing the chosen c14 tag also writes the request: index 0 sets c14 "1",
                // hides the leave-type box and loads approvers; any other index sets c14 "0",
                // hides the approver box and shows the leave-type box. Because this runs inside
                // getView, it runs again on every redraw.
                if (type.equals("c14") && getC14Selected(NewLeaveAgentApply2.this) == position) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    item.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                    try {
                        if (getC14Selected(NewLeaveAgentApply2.this) == 0) {
                            getRequestData(NewLeaveAgentApply2.this).put("c14", "1");
                            getLeaveTypeBox(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            invokeLoadApprovers(NewLeaveAgentApply2.this);
                        } else {
                            getRequestData(NewLeaveAgentApply2.this).put("c14", "0");
                            getApproverBox(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getLeaveTypeBox(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("abroad_place") && getAbroadNationIndex(NewLeaveAgentApply2.this) == position) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    item.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                } else if (type.equals("ctc") && getFixedKeys(NewLeaveAgentApply2.this).contains(getSelectedKeys(NewLeaveAgentApply2.this).get(position))) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    item.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                } else if (type.equals("req_supply") && getSupplyIndex(NewLeaveAgentApply2.this) == position) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    item.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    setRemark(NewLeaveAgentApply2.this, text.getText().toString());
                    img.setVisibility(View.VISIBLE);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    item.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    img.setVisibility(View.GONE);
                }
                return view;
            }
        });
    }

}
