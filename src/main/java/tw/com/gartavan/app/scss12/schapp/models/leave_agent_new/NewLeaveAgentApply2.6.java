package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagFlowLayout;
import java.util.Map;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import ui.picker.PickerCallback;
import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {
    private ImageView accountImage;
    private EditText memoEdit, abroadCountryEdit, abroadConnectEdit, abroadMemoEdit,
            placeEdit, reasonEdit, etAddress, etStartHour, etStartMinute;
    private LinearLayout dateRangeLayout, altLayout, attachmentRow, placeLayout, reasonLayout, compBlockLayout,
            abroadBlockLayout, abroadSdateLayout, abroadEdateLayout, leaveSdateLayout, correctionSection, bottomLayout,
            addressRow, altDeptLayout, altNameLayout, abroadStartDateLayout, abroadEndDateLayout, abroadFileLayout,
            contactBox, addressBox, approverBox, attachmentBox, attachmentContainer,
            actualDateLayout, c14BlockLayout, substituteLayout;
    private FlexboxLayout tagLayout;
    private TagFlowLayout tagFlowLayout, abroadPlaceTagFlow, ctcTagFlow, c14TagFlow;
    private RecyclerView attachmentRecycler;
    private ImageView backIcon;
    private AlleTextView nameText, departmentText, hintLabel, minUnitText, leaveTypeText, leaveSubTypeText, attendanceText,
            cancelLabel, confirmLabel, helpLabel, hourCountLabel, errorLabel, hintText,
            infoLabel, dayCountLabel, altDeptText, altNameText, addAttachmentButton, reasonText,
            abroadStartDateText, abroadEndDateText, abroadAddFileText, holdDeptText, holdNameText, primaryButton, clearSubstituteButton;
    AlleTextView compText, holdQuickText, altQuickText;
    private CardView leaveCard, leaveCard2;
    private CheckBox holidayCheckBox, checkCountBreak, checkBox, abroadDateCheckBox, allowSubstituteBox, checkUrgent;
    private RadioGroup allDayRadioGroup;
    private RadioButton allDayRadioButton, amRadioButton, customRadioButton, cornerRadiusLarge;

    private Map<String, JSONObject> deptMap;
    private JSONArray approverRecords;
    private JSONArray altPositions;
    /**
     * Must run after the content view is set, because findViewById searches the inflated layout.
     * Any id missing from that layout leaves its field null, and the first use of that field then
     * throws.
     */
    private void bindViews() {
        // Several field names here do not match the view ids they are bound to. The id on the
        // right decides which view a field refers to, so read the id before changing behaviour by
        // field name.
        accountImage = findViewById(R.id.accountImg);  // 帳號
        // nameText holds the position view, and departmentText on the next line holds the name
        // view.
        nameText = findViewById(R.id.positionText);    // 職稱
        departmentText = findViewById(R.id.nameText);  // 姓名
        // hintLabel is bound to the sex text view.
        hintLabel = findViewById(R.id.sexText);        // 性別
        leaveCard = findViewById(R.id.saveCardView);   // 暫存
        leaveCard2 = findViewById(R.id.sendCardView);  // 送出
        minUnitText = findViewById(R.id.tv_unit);
        leaveTypeText = findViewById(R.id.tv_leave_type);  // 選擇公假/事假...
        leaveSubTypeText = findViewById(R.id.tv_leave_sub_type);   // 選擇明細假
        c14BlockLayout = findViewById(R.id.linear_c14_block);
        c14TagFlow = findViewById(R.id.tagflow_c14);
        attendanceText = findViewById(R.id.tv_work_time);  // 上班時段
        // cancelLabel, confirmLabel and helpLabel hold the leave start date, the "to" label and
        // the end date views.
        cancelLabel = findViewById(R.id.tv_leave_sdate);   // 請假日期
        confirmLabel = findViewById(R.id.tv_leave_to_edate);
        helpLabel = findViewById(R.id.tv_leave_edate);     // end
        // errorLabel shows the total leave hours.
        errorLabel = findViewById(R.id.tv_leave_total_time);   // 請假時數
        hintText = findViewById(R.id.tv_leave_remind);     // 時數hint訊息
        infoLabel = findViewById(R.id.tv_road_to_rest);
        compText = findViewById(R.id.tv_comp);             // 補休
        dayCountLabel = findViewById(R.id.tv_true_date_title);
        hourCountLabel = findViewById(R.id.tv_true_date);
        altDeptText = findViewById(R.id.tv_alt_dept);      // 代理人部門
        altNameText = findViewById(R.id.tv_alt_name);      // 代理人姓名
        altQuickText = findViewById(R.id.tv_alt_quick);    // 快速新增代理人
        reasonText = findViewById(R.id.tv_reason);         // ＊事由
        abroadStartDateText = findViewById(R.id.tv_abroad_sdate);      // 國外假日期起
        abroadEndDateText = findViewById(R.id.tv_abroad_edate);        // 國外假日期止
        abroadAddFileText = findViewById(R.id.tv_abroad_add_file);    // 國外假新增附件
        holdDeptText = findViewById(R.id.tv_hold_dept);
        holdNameText = findViewById(R.id.tv_hold_name);
        holdQuickText = findViewById(R.id.tv_hold_quick);
        addAttachmentButton = findViewById(R.id.tv_add_file);               // 新增附件按鈕
        // abroadSdateLayout and abroadEdateLayout hold the leave type and sub type rows, not the
        // abroad date rows. Those are bound below as abroadStartDateLayout and
        // abroadEndDateLayout.
        abroadSdateLayout = findViewById(R.id.linear_leave_type);
        abroadEdateLayout = findViewById(R.id.linear_leave_sub_type);
        leaveSdateLayout = findViewById(R.id.linear_leave_sdate);             // 請假開始
        // correctionSection is the leave end date row.
        correctionSection = findViewById(R.id.linear_leave_edate);             // 請假結束
        compBlockLayout = findViewById(R.id.linear_comp_block);            // 補休
        actualDateLayout = findViewById(R.id.linear_true_date_block);
        // addressRow is bound to the true date row.
        addressRow = findViewById(R.id.linear_true_date);
        placeLayout = findViewById(R.id.linear_place_block);                   // 前往地點
        altDeptLayout = findViewById(R.id.linear_alt_dept);                    // 代理人部門
        altNameLayout = findViewById(R.id.linear_alt_name);                    // 代理人姓名
        reasonLayout = findViewById(R.id.linear_reason);                       // 事由
        abroadBlockLayout = findViewById(R.id.linear_abroad_block);             // 國外假
        abroadStartDateLayout = findViewById(R.id.linear_abroad_sdate);
        abroadEndDateLayout = findViewById(R.id.linear_abroad_edate);
        abroadFileLayout = findViewById(R.id.linear_abroad_file);
        // contactBox and addressBox hold the hold department and hold name rows. approverBox holds
        // the ctc block.
        contactBox = findViewById(R.id.linear_hold_dept);
        addressBox = findViewById(R.id.linear_hold_name);
        approverBox = findViewById(R.id.linear_ctc_block);
        attachmentBox = findViewById(R.id.linear_supply_txt_block);
        bottomLayout = findViewById(R.id.leave_memoLinear);
        attachmentContainer = findViewById(R.id.linear_file);
        holidayCheckBox = findViewById(R.id.chkBox_holiday);
        // checkCountBreak is the lunch checkbox. checkBox and allowSubstituteBox are the public to
        // rest and public to pay boxes.
        checkCountBreak = findViewById(R.id.chkBox_lunch);
        checkBox = findViewById(R.id.chkBox_public_to_rest);
        allowSubstituteBox = findViewById(R.id.chkBox_public_to_pay);
        abroadDateCheckBox = findViewById(R.id.chkBox_abroad_date);
        // checkUrgent is bound to the true date extend checkbox.
        checkUrgent = findViewById(R.id.chkBox_turedate_extend);
        // etStartHour and etStartMinute are the public to rest and road to rest inputs.
        etStartHour = findViewById(R.id.edit_public_to_rest);
        etStartMinute = findViewById(R.id.edit_road_to_rest);
        placeEdit = findViewById(R.id.edit_place);                             // 地點
        reasonEdit = findViewById(R.id.edit_reason);                           // 事由
        abroadCountryEdit = findViewById(R.id.edit_abroad_country);            // 國家
        abroadConnectEdit = findViewById(R.id.edit_abroad_connect);            // 國外聯絡方式
        abroadMemoEdit = findViewById(R.id.edit_abroad_memo);                  // 備註
        // etAddress is the supply text input.
        etAddress = findViewById(R.id.edit_supply_txt);
        memoEdit = findViewById(R.id.leave_memoEdit);
        allDayRadioGroup = findViewById(R.id.radioGrp_allday);
        allDayRadioButton = findViewById(R.id.radioBtn_allday);
        amRadioButton = findViewById(R.id.radioBtn_am);
        // cornerRadiusLarge is the afternoon option of the all day radio group.
        cornerRadiusLarge = findViewById(R.id.radioBtn_pm);
        customRadioButton = findViewById(R.id.radioBtn_custom);
        tagLayout = findViewById(R.id.flexbox_public_to_rest);
        abroadPlaceTagFlow = findViewById(R.id.tagflow_abroad_place);
        ctcTagFlow = findViewById(R.id.tagflow_ctc);
        tagFlowLayout = findViewById(R.id.tagflow_req_supply);
        // 找到佈局
        substituteLayout = findViewById(R.id.layout_substitute);
        // dateRangeLayout is the substitute title row, and altLayout is the substitute class
        // schedule block.
        dateRangeLayout = findViewById(R.id.linear_substitute_title);
        altLayout = findViewById(R.id.linear_substitute_class_schedule);
        // backIcon is the chevron of the substitute section. attachmentRecycler is the substitute
        // list, and attachmentRow holds the substitute buttons.
        backIcon = findViewById(R.id.substitute_chevron_icon);
        attachmentRecycler = findViewById(R.id.substituteRecyclerView);
        attachmentRow = findViewById(R.id.linear_substitute_button_layout);
        primaryButton = findViewById(R.id.start_substitute_button);
        clearSubstituteButton = findViewById(R.id.clear_substitute_button);
    }


    /**
     * Returns the activity's own array, not a copy, so anything the caller changes is seen by the
     * activity too. It is null until the field is assigned.
     */
    static JSONArray getSubstituteSchedules(NewLeaveAgentApply2 activity) {
        return activity.altPositions;
    }

    /**
     * Returns the approverRecords reference as it stands, which may be null until assigned. The
     * method name and the field name differ; the returned field is approverRecords.
     */
    static JSONArray getSelectedSubstitutes(NewLeaveAgentApply2 activity) {
        return activity.approverRecords;
    }
}
