package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagFlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.core.Logger;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.session.SessionStore;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;
import ui.picker.PickerCallback;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {

    private final String[] nationCodes;
    private final List<String> abroadFiles;
    private final List<String> extendFiles;
    private final List<String> cardDates;
    private final String logTag;

    AlleTextView compText;
    private AlleTextView otherLeaveText, leaveTypeText, leaveDateText, lunchBreakLabel, travelHoursLabel;
    private AlleTextView addAttachmentButton, altDeptText, altNameText, holdDeptText, holdNameText;
    private AlleTextView primaryButton, clearSubstituteButton, abroadAddFileText;

    private RadioButton firstOptionRadio, secondOptionRadio, thirdOptionRadio;
    private RadioButton allDayRadioButton, amRadioButton, pmRadioButton, customRadioButton;
    private RadioGroup allDayRadioGroup;
    private LinearLayout actualDateLayout, compBlockLayout, lunchBreakLayout, placeLayout, substituteLayout;
    private LinearLayout abroadBlockLayout, abroadEdateLayout, holdLayout, abroadFileLayout, leaveOptionBox;
    private LinearLayout cardLayout, supplyLayout, reasonLayout, attachmentContainer, correctionSection, attachmentBox;

    private CheckBox holidayCheckBox, checkCountBreak, checkBox, allowSubstituteBox;
    private EditText posCpsHoursEdit, travelCpsHoursEdit;
    private EditText memoEdit, placeEdit, reasonEdit, etAddress, abroadCountryEdit, abroadConnectEdit, abroadMemoEdit;

    private FlexboxLayout tagLayout;
    private TagFlowLayout c14TagFlow, abroadPlaceTagFlow, ctcTagFlow, supplyTagFlow;

    private RecyclerView recordList, approverList;
    private LeaveAdapter adapter2;

    private LayoutInflater inflater;
    private DrawableBuilder binding;
    private CardView leaveCard;

    private int attachmentMode, supplyIndex, abroadNationIndex, c14Index;

    private String leaveId, keyword, startHour, endHour, startMinute, endMinute, approverName;
    private JSONObject formData, extraData, leaveDetailJson;
    private JSONArray attachmentArray, extraArray, approverArray, altPositions, approverRecords;

    private ArrayList<JSONObject> approverPending, approverCandidates;

    private List<String> ctcArray;

    private boolean isEditMode, dataReady;

    private HashMap<String, JSONObject> leaveTypeMap;

    private float quarterMargin, buttonRadius, buttonMargin, dialogMargin;

    static String getEndHour(NewLeaveAgentApply2 apply) {
        return apply.endHour;
    }

    private void showPhotoSourceDialog() {
        new AlertDialog.Builder(this).setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫", "上傳附件"}, -1, (dialog, which) -> {
                    dialog.dismiss();
                    // Items are indexed 0 to 2: camera, gallery (images only), or any application
                    // file type. A dismissed dialog does nothing.
                    if (which == 0) {
                        startCamera(this, getImageCapture(this).createImageFile());
                    } else if (which == 1) {
                        getFilePicker(this).pickFile("image/*");
                    } else if (which == 2) {
                        getFilePicker(this).pickFile("application/*");
                    }
                })
                .setNeutralButton("取消", null).show();
    }

    static String getEndMinute(NewLeaveAgentApply2 apply) {
        return apply.endMinute;
    }

    private void initButtonStyles() {
        this.quarterMargin = binding.getDimensionDp(R.dimen.margin_quarter);
        this.buttonRadius = binding.getDimensionDp(R.dimen.margin_half);
        this.buttonMargin = binding.getDimensionDp(R.dimen.margin);
        this.dialogMargin = binding.getDimensionDp(R.dimen.margin_plus_half);

        // clear() resets the builder before each button, so colors and radius do not carry over
        // from one button to the next.
        binding.clear()
                .colorPairHex("#3199c4", "#1179a4")
                .cornerRadiusPx(buttonRadius)
                .cornerRadius(buttonRadius)
                .applyTo(primaryButton);

        binding.clear()
                .colorPairHex("#d95941", "#b93921")
                .cornerRadiusPx(buttonRadius)
                .cornerRadius(buttonRadius)
                .applyTo(clearSubstituteButton);
    }

    static JSONObject getFormData(NewLeaveAgentApply2 apply) {
        return apply.formData;
    }

    private void buildCtcDates() {
        String typeKey = this.formData.optString("reqclassify_no");
        JSONObject typeInfo = this.leaveTypeMap.get(typeKey);
        // An unknown leave type code leaves the travel-card dates untouched.
        if (typeInfo == null) return;
        typeInfo.optBoolean("card");
        boolean showC14 = typeInfo.optBoolean("showc14");
        if (showC14) {
            ctcArray = new ArrayList<>();
            String fixStartDateTime = this.formData.optString("req_start");
            String fixEndDateTime = this.formData.optString("req_end");
            // Only the first eight characters of each timestamp count, so the range is whole days.
            // A value shorter than eight characters throws here, and one that is not numeric
            // throws too.
            long startDate = Long.parseLong(fixStartDateTime.substring(0, 8));
            long endDate = Long.parseLong(fixEndDateTime.substring(0, 8));
            // A reversed range stops before any dates are bound. ctcArray has already been
            // replaced with an empty list, so the tag flow keeps what it showed before.
            if (startDate > endDate) {
                showDialog(getString(R.string.notice),"請假日期設定錯誤，無法設定國民旅遊卡");
                return;
            }
            // One entry is added per calendar day, with both ends included. For example, 20240101
            // through 20240103 gives three dates. DateUtil.addDays handles month and year
            // rollover, and adding 1 would not.
            while(startDate <= endDate) {
                ctcArray.add(String.valueOf(startDate));
                startDate = Long.parseLong(DateUtil.addDays(String.valueOf(startDate), 1));
            }
            Logger.log(this.logTag, "ctcArray = " + ctcArray);
            bindTagLayout(ctcTagFlow, "ctc");
        }
    }

    static RadioGroup getAllDayRadioGroup(NewLeaveAgentApply2 apply) {
        return apply.allDayRadioGroup;
    }

    private void showOtherLeaveForm() {
        compBlockLayout.setVisibility(View.GONE);
        actualDateLayout.setVisibility(View.GONE);
        // The lunch-break options apply only to a custom time range.
        if (customRadioButton.isChecked()) {
            lunchBreakLabel.setVisibility(View.VISIBLE);
            lunchBreakLayout.setVisibility(View.VISIBLE);
            checkCountBreak.setVisibility(View.VISIBLE);
        } else {
            lunchBreakLabel.setVisibility(View.GONE);
            lunchBreakLayout.setVisibility(View.GONE);
            checkCountBreak.setVisibility(View.GONE);
        }
        tagLayout.setVisibility(View.GONE);
        travelHoursLabel.setVisibility(View.GONE);
        travelCpsHoursEdit.setVisibility(View.GONE);
        allowSubstituteBox.setVisibility(View.GONE);
        placeLayout.setVisibility(View.GONE);
        substituteLayout.setVisibility(View.GONE);
        abroadBlockLayout.setVisibility(View.GONE);
        abroadEdateLayout.setVisibility(View.GONE);
        holdLayout.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);
        supplyLayout.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        correctionSection.setVisibility(View.GONE);
        abroadEdateLayout.setVisibility(View.GONE);
        otherLeaveText.setText("其他");
        reasonEdit.setVisibility(View.VISIBLE);
        // Default times are filled in only when no start exists yet, so an edited or restored
        // range is not overwritten. A blank hour or minute becomes "00".
        if (!formData.has("req_start")) {
            try {
                String today = DateUtil.getNowString(8);
                formData.put("req_start", String.format("%s%s%s", today,
                        StringUtil.isBlank(startHour) ? "00" : startHour,
                        StringUtil.isBlank(startMinute) ? "00" : startMinute));
                formData.put("req_end", String.format("%s%s%s", today,
                        StringUtil.isBlank(endHour) ? "00" : endHour,
                        StringUtil.isBlank(endMinute) ? "00" : endMinute));
                formData.put("allday", "0");
                leaveDateText.setText(DateUtil.formatDate(today, true, "yyyy-MM-dd(E)"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bindTagLayout(c14TagFlow, "c14");
        bindTagLayout(abroadPlaceTagFlow, "abroad_place");
        bindTagLayout(supplyTagFlow, "req_supply");
        // This click is simulated after the tags are bound, so the all-day handler runs on the
        // freshly reset form.
        allDayRadioButton.callOnClick();
    }

    static JSONArray getAltPositions(NewLeaveAgentApply2 apply) {
        return apply.altPositions;
    }

    private void setApproverAdapter(ArrayList<JSONObject> list, String key) {
        // The adapter and layout manager are created once. Later calls only swap the data, so
        // scroll state and the RecyclerView setup are kept.
        LeaveAdapter current = adapter2;
        if (current == null) {
            approverList.setLayoutManager(new LinearLayoutManager(this));
            adapter2 = new LeaveAdapter(this, list, key);
            approverList.setAdapter(adapter2);
        } else {
            current.updateData(list, key);
        }
    }

    static int getSupplyIndex(NewLeaveAgentApply2 apply) {
        return apply.supplyIndex;
    }

    private void fillFormFromData() {
        // dataReady stays false while the form is being filled from saved data. It is set true
        // only after every field and attachment is restored and before applyLeaveType runs.
        this.dataReady = false;
        Logger.log(this.logTag, "pubparams = " + this.formData);
        String leaveName = this.formData.optString("reqclassify_name");
        this.formData.optString("spec_type");
        String reqclassify_no = this.formData.optString("reqclassify_no");
        String c14Index = this.formData.optString("c14");
        String cardList = this.formData.optString("card_list"); // 各日是否銷國旅卡
        String allday = this.formData.optString("allday"); // 請假日期時段
        String fixStartDateTime  = this.formData.optString("req_start");
        String fixEndDateTime  = this.formData.optString("req_end");
        String reqHoliday = this.formData.optString("req_holiday"); // 是否為連續假日休假
        String reqLunchBreak = this.formData.optString("req_lunch_break"); // 是否排除午休
        String applyCpsleaveData = this.formData.optString("apply_cpsleave_data"); // 是否使用補休
        String applyTravelExpenseStatus = this.formData.optString("apply_travel_expense_status"); // 差旅費是否折抵
        int pos_cps_hours = this.formData.optInt("pos_cps_hours");
        int travel_cps_hours = this.formData.optInt("travel_cps_hours");
        String turedate = this.formData.optString("turedate");
        String altDeptName = this.formData.optString("alt_dept_name");
        String reqAltName = this.formData.optString("req_alt_name");
        String goAbroadSdate = this.formData.optString("go_abroad_sdate");
        String goAbroadEdate = this.formData.optString("go_abroad_edate");
        String goAbroadNation = this.formData.optString("go_abroad_nation");
        String goAbroadPlace = this.formData.optString("go_abroad_place");
        String goAbroadContactme = this.formData.optString("go_abroad_contactme");
        String goAbroadMemo = this.formData.optString("go_abroad_memo");
        String goAbroadFile = this.formData.optString("go_abroad_file");
        String holdDeptName = this.formData.optString("hold_dept_name");
        String reqHoldName = this.formData.optString("req_hold_name");
        String reqPlace = this.formData.optString("req_place");
        String reqSupply = this.formData.optString("req_supply");
        String reqSupplyTxt = this.formData.optString("req_supply_txt");
        String reqMemo = this.formData.optString("req_memo");
        String reqTotalHour = this.formData.optString("req_total_hour");
        String reqTotalDay = this.formData.optString("req_total_day");
        String file1 = this.formData.optString("file1");
        String file2 = this.formData.optString("file2");
        String file3 = this.formData.optString("file3");
        Logger.log(this.logTag, "reqclassify_no = " + reqclassify_no);
        JSONObject leaveType = this.leaveTypeMap.get(reqclassify_no);
        Logger.log(this.logTag, "leaveType = " + leaveType);
        // Unlike buildCtcDates, this has no null check. A reqclassify_no missing from leaveTypeMap
        // throws a NullPointerException here.
        boolean showProxy = leaveType.optBoolean("cps");

        // 假別
        this.leaveTypeText.setText(leaveName);

        // The stored c14 code maps onto a tag position. Codes 0 and 2 both select tag 1, code 1
        // selects tag 0, and any other value leaves the current index unchanged.
        switch (c14Index) {
            case "0":
            case "2":
                this.c14Index = 1;
                break;
            case "1":
                this.c14Index = 0;
                break;
            default:
                break;
        }
        Logger.log(this.logTag, "c14Index = " + this.c14Index);
        // The tag adapter reads the index when it redraws, so it is notified after the index is
        // set.
        this.c14TagFlow.getAdapter().notifyDataChanged();
        switch (allday) {
            case "0":
                allDayRadioButton.setChecked(true);
                break;
            case "1":
                amRadioButton.setChecked(true);
                break;
            case "2":
                pmRadioButton.setChecked(true);
                break;
            case "3":
                customRadioButton.setChecked(true);
                break;
        }

        // 假別起訖時間
        onPicked(fixStartDateTime, "leave_sdate");
        onPicked(fixEndDateTime, "leave_edate");

        // 是否為連續假日
        holidayCheckBox.setChecked(reqHoliday.equals("1"));

        // 扣除休息時間
        checkCountBreak.setChecked(reqLunchBreak.equals("1"));

        // 是否使用補休假
        this.checkBox.setChecked(applyCpsleaveData.equals("1"));

        // A status of 0 means the box is checked. Any other value, including an empty one, leaves
        // it unchecked.
        allowSubstituteBox.setChecked(applyTravelExpenseStatus.equals("0"));
        posCpsHoursEdit.setText(String.valueOf(pos_cps_hours));
        travelCpsHoursEdit.setText(String.valueOf(travel_cps_hours));

        if (showProxy) {
            SpannableString spanText;
            // With no memo saved, a prompt is shown. The colour span covers 5 characters, which is
            // the whole prompt string.
            if (StringUtil.isBlank(reqMemo)) {
                spanText = new SpannableString("選擇補休單");
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spanText.setSpan(underlineSpan, 0, spanText.length(), 0);

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#1c70b7"));
                spanText.setSpan(foregroundColorSpan, 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                // The two leading spaces leave room for the icon. The ImageSpan replaces the first
                // character, so the text starts after the remaining space.
                String displayText = String.format("  已選擇補休單(%s日%s時)", reqTotalDay, reqTotalHour);
                Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_correct_green);
                bitmap = ImageCapture.scaleBitmap(bitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                ImageSpan imageSpan = new ImageSpan(this, bitmap, ImageSpan.ALIGN_BASELINE);

                spanText = new SpannableString(displayText);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spanText.setSpan(underlineSpan, 0, displayText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#09b7b7"));
                spanText.setSpan(foregroundColorSpan, 0, displayText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spanText.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            compText.setText(spanText);
        }

        if (!StringUtil.isBlank(turedate)) {
            onPicked(turedate, "true_date");
        }

        this.placeEdit.setText(reqPlace);

        // 代理人
        if (!StringUtil.isBlank(altDeptName)) {
            this.altDeptText.setText(altDeptName);
        }
        if (!StringUtil.isBlank(reqAltName)) {
            // For a "dept - name" value, only the part after the first " - " is shown. If there
            // are more separators, whatever follows the second one is dropped.
            String displayText = reqAltName.contains(" - ") ? reqAltName.split(" - ")[1] : reqAltName;
            this.altNameText.setText(displayText);
        }

        // 出國日期及地點
        if (!StringUtil.isBlank(goAbroadSdate)) {
            onPicked(goAbroadSdate, "abroad_sdate");
        }
        if (!StringUtil.isBlank(goAbroadEdate)) {
            onPicked(goAbroadEdate, "abroad_edate");
        }
        // If a nation code appears more than once, the last match wins. With no match, the index
        // keeps its previous value.
        for (int i = 0; i < this.nationCodes.length; i++) {
            if (this.nationCodes[i].equals(goAbroadNation)) {
                this.abroadNationIndex = i;
            }
        }
        this.abroadPlaceTagFlow.getAdapter().notifyDataChanged();
        this.abroadCountryEdit.setText(goAbroadPlace);
        this.abroadConnectEdit.setText(goAbroadContactme);
        this.abroadMemoEdit.setText(goAbroadMemo);
        // attachmentMode decides which list addAttachmentView fills, so it must be set before each
        // group. Mode 2 is for the single abroad file, and mode 1 is for file1 through file3.
        attachmentMode = 2;
        if (!StringUtil.isBlank(goAbroadFile)) {
            addAttachmentView(goAbroadFile);
        }

        // 代管人資料
        if (!StringUtil.isBlank(holdDeptName)) {
            this.holdDeptText.setText(holdDeptName);
        }
        if (!StringUtil.isBlank(reqHoldName)) {
            this.holdNameText.setText(reqHoldName);
        }

        // 銷國旅卡
        String start = fixStartDateTime.substring(0, 8);
        // Each comma-separated flag in card_list belongs to one day counted from the start date.
        // For example, start 20240101 with card_list "0,1,1" adds 20240102 and 20240103 to
        // cardDates.
        String[] card_list = cardList.split(",");
        for (int i = 0; i < card_list.length; i++) {
            if (card_list[i].equals("1")) {
                this.cardDates.add(DateUtil.addDays(start, i));
            }
        }

        // 補給方式/類型
        JSONArray suppostItem = SessionStore.getItems();
        // The first supply option whose value matches is selected. With no match, supplyIndex is
        // left unchanged.
        for (int i = 0; i < suppostItem.length(); i++) {
            JSONObject obj = suppostItem.optJSONObject(i);
            if (reqSupply.equals(obj.optString("value"))) {
                this.supplyIndex = i;
                break;
            }
        }
        this.supplyTagFlow.getAdapter().notifyDataChanged();

        this.etAddress.setText(reqSupplyTxt);

        // 備註
        if (!reqclassify_no.equals("17") && !reqclassify_no.equals("27")
                && !reqclassify_no.equals("28") && !reqclassify_no.equals("29")) {
            this.memoEdit.setText(reqMemo);
        }
        attachmentMode = 1;
        if (!StringUtil.isBlank(file1)) {
            addAttachmentView(file1);
        }
        if (!StringUtil.isBlank(file2)) {
            addAttachmentView(file2);
        }
        if (!StringUtil.isBlank(file3)) {
            addAttachmentView(file3);
        }

        // applyLeaveType runs last, so visibility rules apply to a fully restored form.
        this.dataReady = true;

        applyLeaveType();
    }

    static String getLogTag(NewLeaveAgentApply2 apply) {
        return apply.logTag;
    }

    static JSONArray getApproverRecords(NewLeaveAgentApply2 apply) {
        return apply.approverRecords;
    }

    private void addAttachmentView(String fileName) {
        View item = this.inflater.inflate(R.layout.activity_new_leave_agent_apply_list2, null, false);
        AlleTextView fileText = item.findViewById(R.id.file_name);
        AlleTextView delete = item.findViewById(R.id.delete);
        fileText.setText(fileName);
        // Mode 1 allows at most three general attachments. The add button hides when the third is
        // added and comes back when a delete drops the count below three.
        if (this.attachmentMode == 1) {
            this.extendFiles.add(fileName);
            this.attachmentContainer.addView(item);
            if (this.extendFiles.size() == 3) {
                this.addAttachmentButton.setVisibility(View.GONE);
            }
            delete.setOnClickListener(v -> {
                // Removal is by name, so with duplicate file names only the first matching entry
                // leaves the list, while this specific row view is removed.
                extendFiles.remove(fileName);
                attachmentContainer.removeView(item);
                if (extendFiles.size() < 3) {
                    addAttachmentButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Every mode other than 1 counts as abroad. That list holds one file, and its add link
            // is hidden while the file is present.
            this.abroadFiles.add(fileName);
            this.abroadFileLayout.addView(item);
            if (this.abroadFiles.size() == 1) {
                this.abroadAddFileText.setVisibility(View.GONE);
            }
            delete.setOnClickListener(v -> {
                abroadFiles.remove(fileName);
                abroadFileLayout.removeView(item);
                if (abroadFiles.size() < 1) {
                    abroadAddFileText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    static int getAbroadNationIndex(NewLeaveAgentApply2 apply) {
        return apply.abroadNationIndex;
    }

    static JSONObject getExtraData(NewLeaveAgentApply2 apply) {
        return apply.extraData;
    }
}
