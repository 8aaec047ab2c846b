package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagFlowLayout;
import data.DomainRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.core.Logger;
import model.DomainInfo;
import model.UserInfo;
import base.BaseActivity;
import ui.picker.PickerCallback;
import app.session.SessionStore;
import app.callback.UploadResultHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Screen for the second step of a leave application. It checks the form against the sections that
 * are currently shown, builds the request JSON, asks for confirmation, then uploads attachments or
 * submits.
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {

    private AlleTextView reasonText;
    private FlexboxLayout tagLayout;
    private TagFlowLayout c14TagFlow;
    private TagFlowLayout abroadPlaceTagFlow;
    private LinearLayout c14BlockLayout;
    private LinearLayout abroadEdateLayout;
    private LinearLayout correctionSection;
    private LinearLayout compBlockLayout;
    private LinearLayout actualDateLayout;
    private LinearLayout placeLayout;
    private UserInfo teacherInfo;
    private LinearLayout reasonLayout;
    private LinearLayout abroadBlockLayout;
    private LinearLayout approverBox;
    private LinearLayout bottomLayout;
    private CheckBox holidayCheckBox;
    private CheckBox checkCountBreak;
    private CheckBox checkBox;
    private CheckBox allowSubstituteBox;
    private CheckBox checkUrgent;
    private EditText etStartHour;
    private EditText etStartMinute;
    private EditText placeEdit;
    private EditText reasonEdit;
    private EditText abroadCountryEdit;
    private EditText abroadConnectEdit;
    private EditText abroadMemoEdit;
    private String cpsLeaveDefault;
    private EditText etAddress;
    private EditText memoEdit;
    private String leaveStatus;
    private final String logTag;
    private ArrayList<JSONObject> approverPending;
    private JSONObject formData;
    private JSONObject leaveDetailJson;
    private HashMap<String, JSONObject> leaveTypeMap;
    private HashMap<String, String> leaveLimitMap;
    private final int dayLimit;
    private JSONArray dateInfo;
    private JSONArray extraList;
    private final String[] c14Labels;
    private final String[] abroadNations;
    private int abroadNationIndex;
    private List<String> cardItems;
    private final List<String> fixedKeys;
    private int selectedCardCount;
    private final List<String> extendFiles;
    private final List<String> allKeys;
    private boolean isEditMode;
    private String leaveId;

    /**
     * Checks run in a fixed order. The first one that fails shows a notice and returns, so nothing
     * is built or sent. Any exception thrown here is caught at the end and only printed.
     */
    private void validateAndSubmit() {
        try {
            if (StringUtil.isBlank(formData.optString("reqclassify_no"))) {
                showDialog(getString(R.string.notice), "請選擇請假類別");
                return;
            }
            // getVisibility() == 0 is the same as View.VISIBLE. Which fields are required depends
            // on which sections are shown, not on the leave type alone.
            if (abroadEdateLayout.getVisibility() == 0) {
                // Leave type "12" needs a mourning target ("object") instead of a sub-type. The
                // same rule decides whether "object" is sent later.
                if (formData.optString("reqclassify_no").equals("12")) {
                    if (StringUtil.isBlank(formData.optString("object"))) {
                        showDialog(getString(R.string.notice), "請選擇喪亡對象");
                        return;
                    }
                } else if (StringUtil.isBlank(formData.optString("spec_type"))) {
                    showDialog(getString(R.string.notice), "請選擇請假子類別");
                    return;
                }
            }
            if (c14BlockLayout.getVisibility() == 0) {
                if (StringUtil.isBlank(formData.optString("c14"))) {
                    showDialog(getString(R.string.notice), "請選擇國內外");
                    return;
                }
            }
            if (StringUtil.isBlank(formData.optString("req_start"))) {
                showDialog(getString(R.string.notice), "請選擇日期");
                return;
            }
            if (correctionSection.getVisibility() == 0) {
                if (StringUtil.isBlank(formData.optString("req_end"))) {
                    showDialog(getString(R.string.notice), "請選擇結束日期");
                    return;
                }
            }
            if (tagLayout.getVisibility() == 0) {
                if (checkBox.isChecked()) {
                    try {
                        // An empty or non-numeric entry throws NumberFormatException. The catch
                        // turns that into a prompt for the hours.
                        int hours = Integer.parseInt(etStartHour.getText().toString());
                        formData.put("pos_cps_hours", hours);
                    } catch (Exception unused) {
                        showDialog(getString(R.string.notice), "請輸入職務補休時數");
                        return;
                    }
                    // Travel hours are only read when their field is shown. Otherwise
                    // travel_cps_hours keeps whatever formData already held.
                    if (etStartMinute.getVisibility() == View.VISIBLE) {
                        try {
                            int hours = Integer.parseInt(etStartMinute.getText().toString());
                            formData.put("travel_cps_hours", hours);
                        } catch (Exception unused) {
                            showDialog(getString(R.string.notice), "請輸入路程補休時數");
                            return;
                        }
                    }
                }
            }
            if (compBlockLayout.getVisibility() == 0) {
                if (StringUtil.isBlank(formData.optString("req_memo"))) {
                    showDialog(getString(R.string.notice), "請選擇補休單");
                    return;
                }
            }
            if (actualDateLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(formData.optString("turedate"))) {
                    showDialog(getString(R.string.notice), "請選擇事實發生日");
                    return;
                }
            }
            // An urgent extension needs at least one extension attachment. Only then is
            // turedate_extend set to "1".
            if (actualDateLayout.getVisibility() == View.VISIBLE && checkUrgent.isChecked()) {
                if (extendFiles.size() == 0) {
                    showDialog(getString(R.string.notice), "請附上核准延長附件");
                    return;
                } else {
                    formData.put("turedate_extend", "1");
                }
            }
            if (placeLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(placeEdit.getText().toString())) {
                    showDialog(getString(R.string.notice), "請輸入地點");
                    return;
                }
            }
            // The place text is copied even when the place section is hidden. In that case it may
            // be empty.
            formData.put("req_place", placeEdit.getText().toString());
            if (reasonEdit.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(reasonEdit.getText().toString())) {
                    showDialog(getString(R.string.notice), "請輸入請假事由");
                    return;
                }
            }
            // A preset reason is used unless it reads "其他". Then the free-text reason is sent
            // instead.
            if (reasonLayout.getVisibility() == View.VISIBLE) {
                if (!reasonText.getText().toString().equals("其他")) {
                    formData.put("req_reason", reasonText.getText().toString());
                } else {
                    formData.put("req_reason", reasonEdit.getText().toString());
                }
            } else {
                formData.put("req_reason", reasonEdit.getText().toString());
            }
            if (abroadBlockLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(formData.optString("go_abroad_sdate"))) {
                    showDialog(getString(R.string.notice), "請選擇出國日期");
                    return;
                }
                if (StringUtil.isBlank(formData.optString("go_abroad_edate"))) {
                    showDialog(getString(R.string.notice), "請選擇出國結束日期");
                    return;
                }
                // A negative index means no destination was picked. The check must come before the
                // index is used on abroadNations.
                if (abroadNationIndex < 0) {
                    showDialog(getString(R.string.notice), "請選擇出國地點");
                    return;
                }
                formData.put("go_abroad_nation", abroadNations[abroadNationIndex]);
                if (StringUtil.isBlank(abroadCountryEdit.getText().toString())) {
                    showDialog(getString(R.string.notice), "請輸入出國抵達城市或國家");
                    return;
                }
                formData.put("go_abroad_place", abroadCountryEdit.getText().toString());
                if (StringUtil.isBlank(abroadConnectEdit.getText().toString())) {
                    showDialog(getString(R.string.notice), "請輸入出國聯繫方式");
                    return;
                }
                formData.put("go_abroad_contactme", abroadConnectEdit.getText().toString());
                formData.put("go_abroad_memo", abroadMemoEdit.getText().toString());
                // Destination index 0 or 1 requires at least one attachment in allKeys, as the
                // message says.
                if (allKeys.size() == 0 && (abroadNationIndex == 0 || abroadNationIndex == 1)) {
                    showDialog(getString(R.string.notice), "出國地點選 大陸或港澳，必需上傳附件檔案");
                    return;
                }
            }
            String datef = formData.optString("req_start");
            String datet = formData.optString("req_end");
            // Dates are compared as numbers, so both values must be digit-only strings with the
            // same layout for the order to hold.
            if (Long.parseLong(datef) > Long.parseLong(datet)) {
                showDialog(getString(R.string.notice), "請假日期設定錯誤");
                Logger.debug(logTag, "請假日期設定錯誤");
                return;
            }
            Logger.debug(logTag, "reqOnselected =" + leaveId);
            Logger.debug(logTag, "SupplyList =" + SessionStore.getItems());
            Logger.debug(logTag, "Reqsupply =" + SessionStore.getUserInfo());
            Logger.debug(logTag, "mapres =" + SessionStore.getSetting(leaveId));
            // req_supply comes from the session setting stored under leaveId.
            formData.put("req_supply", SessionStore.getSetting(leaveId));
            String cpsLeaveData = "";
            String cardListValue = "";
            if (approverBox.getVisibility() == View.VISIBLE) {
                // card_list holds one flag per card item, in item order: "1" if the item is in
                // fixedKeys, else "0". Example: three items with only the second fixed gives
                // ",0,1,0", then "0,1,0", and card = "1".
                for (int i = 0; i < cardItems.size(); i++) {
                    if (fixedKeys.contains(cardItems.get(i))) {
                        cardListValue = cardListValue.concat(",1");
                    } else {
                        cardListValue = cardListValue.concat(",0");
                    }
                }
                // Drops the leading comma. An empty list leaves an empty string.
                if (cardListValue.length() > 0) {
                    cardListValue = cardListValue.substring(1);
                }
                formData.put("card_list", cardListValue);
                if (cardListValue.contains("1")) {
                    formData.put("card", "1");
                } else {
                    formData.put("card", "0");
                }
            } else {
                // With the approver box hidden, both card fields are sent as "0".
                formData.put("card", "0");
                formData.put("card_list", "0");
            }
            String reqclassifyNo = formData.optString("reqclassify_no");
            String specType = formData.optString("spec_type");
            JSONObject classifyJson = leaveTypeMap.get(reqclassifyNo);
            classifyJson.optString("unit");
            classifyJson.optString("unit_desc");
            classifyJson.optString("turedate_desc", "事實發生日");
            classifyJson.optString("name");
            classifyJson.optBoolean("card");
            boolean reqplace = classifyJson.optBoolean("reqplace");
            boolean reqsupplytxt = classifyJson.optBoolean("reqsupplytxt");
            boolean turedate = classifyJson.optBoolean("turedate");
            boolean showc14 = classifyJson.optBoolean("showc14");
            boolean spectype = classifyJson.optBoolean("spectype");
            boolean cpsApplyFlag = classifyJson.optBoolean("apply_cps");
            boolean emTxt2 = classifyJson.optBoolean("cps");

            // A new object is built on every attempt. pubparams is the same object, so "id" in
            // edit mode ends up in leaveDetailJson.
            JSONObject pubparams = leaveDetailJson = new JSONObject();
            if (isEditMode) {
                pubparams.put("id", formData.optInt("id"));
            }
            leaveDetailJson.put("date_info", dateInfo);
            leaveDetailJson.put("country", teacherInfo.getCountry());
            // Uses the first domain that matches the teacher's school id. An empty result would
            // throw and end in the outer catch.
            leaveDetailJson.put("schooltype", ((DomainInfo) DomainRegistry.getInstance(this)
                    .findBySchoolId(teacherInfo.getSchoolId()).get(0)).getSchoolType());
            leaveDetailJson.put("angular", "1");
            leaveDetailJson.put("catagory", formData.optString("catagory"));
            leaveDetailJson.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            leaveDetailJson.put("teaname", teacherInfo.getTeacherName());
            leaveDetailJson.put("dept", "");
            leaveDetailJson.put("posid", teacherInfo.getPositionId());
            leaveDetailJson.put("seyear", teacherInfo.getSchoolYear());
            leaveDetailJson.put("sesem", teacherInfo.getSemester());
            leaveDetailJson.put("req_start", formData.optString("req_start"));
            leaveDetailJson.put("req_end", formData.optString("req_end"));
            leaveDetailJson.put("req_reason", formData.optString("req_reason"));
            leaveDetailJson.put("req_holiday", holidayCheckBox.isChecked() ? "1" : "");
            leaveDetailJson.put("req_lunch_break", checkCountBreak.isChecked() ? "1" : "");
            leaveDetailJson.put("req_supply", formData.optString("req_supply"));
            leaveDetailJson.put("reqclassify_no", formData.optString("reqclassify_no"));
            leaveDetailJson.put("reqclassify_name", formData.optString("reqclassify_name"));
            leaveDetailJson.put("agency_tea", "");
            // allday defaults to "0" when formData has no value.
            leaveDetailJson.put("allday", formData.optString("allday", "0"));
            leaveDetailJson.put("leavestatue", leaveStatus);
            if (formData.has("req_alt")) {
                leaveDetailJson.put("req_alt", formData.optString("req_alt"));
                leaveDetailJson.put("req_alt_name", formData.optString("req_alt_name"));
                leaveDetailJson.put("alt_dept", formData.optString("alt_dept"));
                leaveDetailJson.put("req_alt_name", formData.optString("req_alt_name"));
                leaveDetailJson.put("alt_posid", formData.optString("alt_posid"));
                leaveDetailJson.put("alt_posid_name", formData.optString("alt_posid_name"));
            }
            if (formData.has("req_hold")) {
                leaveDetailJson.put("req_hold", formData.optString("req_hold"));
                leaveDetailJson.put("req_hold_name", formData.optString("req_hold_name"));
                leaveDetailJson.put("hold_dept", formData.optString("hold_dept"));
                leaveDetailJson.put("hold_dept_name", formData.optString("hold_dept_name"));
                leaveDetailJson.put("hold_posid", formData.optString("hold_posid"));
                leaveDetailJson.put("hold_posid_name", formData.optString("hold_posid_name"));
            }
            if (reqclassifyNo.equals("12")) {
                leaveDetailJson.put("object", formData.optString("object"));
            }
            if (reqplace) {
                leaveDetailJson.put("req_place", formData.optString("req_place"));
            }
            if (emTxt2) {
                leaveDetailJson.put("req_memo", formData.optString("req_memo"));
            } else {
                // When the type has no cps flag, the free-text memo is sent for every type except
                // 17, 27, 28 and 29.
                if (!reqclassifyNo.equals("17") && !reqclassifyNo.equals("27") && !reqclassifyNo.equals("28") && !reqclassifyNo.equals("29")) {
                    leaveDetailJson.put("req_memo", memoEdit.getText().toString());
                }
            }
            if (reqsupplytxt) {
                leaveDetailJson.put("req_supply_txt", etAddress.getText().toString());
            }
            if (spectype) {
                // An empty sub-type is sent as "1" for types that use sub-types.
                if (specType.isEmpty()) {
                    specType = "1";
                }
                leaveDetailJson.put("spec_type", specType);
            }
            // card and card_list are only sent for types with showc14, even though they are
            // computed above for every type.
            if (showc14) {
                leaveDetailJson.put("c14", formData.optString("c14"));
                leaveDetailJson.put("card", formData.optString("card"));
                leaveDetailJson.put("card_list", formData.optString("card_list"));
                // Overseas details are only sent when c14 is "0".
                if (formData.optString("c14").equals("0")) {
                    leaveDetailJson.put("go_abroad_sdate", formData.optString("go_abroad_sdate"));
                    leaveDetailJson.put("go_abroad_edate", formData.optString("go_abroad_edate"));
                    leaveDetailJson.put("go_abroad_contactme", formData.optString("go_abroad_contactme"));
                    leaveDetailJson.put("go_abroad_memo", formData.optString("go_abroad_memo"));
                    leaveDetailJson.put("go_abroad_nation", formData.optString("go_abroad_nation"));
                    leaveDetailJson.put("go_abroad_place", formData.optString("go_abroad_place"));
                }
            }
            if (turedate) {
                // For type 14, the fact date is only sent with sub-type 3. Other types with the
                // turedate flag always send it.
                if (!reqclassifyNo.equals("14") || specType.equals("3")) {
                    leaveDetailJson.put("turedate", formData.optString("turedate"));
                    leaveDetailJson.put("turedate_extend", formData.optString("turedate_extend"));
                }
            }
            if (cpsApplyFlag) {
                // cpsLeaveData is never changed from "", so this value is either "1" or "".
                leaveDetailJson.put("apply_cpsleave_data", checkBox.isChecked() ? "1" : cpsLeaveData);
                leaveDetailJson.put("pos_cps_hours", formData.optInt("pos_cps_hours"));
                // Travel compensation hours are only sent for type 15.
                if (reqclassifyNo.equals("15")) {
                    leaveDetailJson.put("travel_cps_hours", formData.optInt("travel_cps_hours"));
                }
            }

            // For type 14 with the substitute box checked, the travel expense status starts at
            // "0".
            if (reqclassifyNo.equals("14") && allowSubstituteBox.isChecked()) {
                leaveDetailJson.put("apply_travel_expense_status", "0");
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.notice);
            // Category "1" gets its own confirmation text.
            if (formData.optString("catagory").equals("1")) {
                alertDialogBuilder.setMessage(R.string.leave_agent_apply_insert_check2);
            } else {
                alertDialogBuilder.setMessage(R.string.leave_agent_apply_insert_check);
            }

            Logger.debug(logTag, "pubparams =" + formData);

            // Not cancelable, so the dialog closes only through one of its buttons.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        NewLeaveAgentApply2 apply = NewLeaveAgentApply2.this;
                        // Both counters are reset before the loops. submitLeave runs directly only
                        // if neither counter is raised, meaning every file already has a server
                        // path.
                        NewLeaveAgentApply2.setTypeIndex(apply, 0);
                        NewLeaveAgentApply2.setStepIndex(apply, 0);

                        // Files already on the server are referenced by path; the others are uploaded first
                        for (int i = 0; i < NewLeaveAgentApply2.getRouteList(apply).size(); i++) {
                            String filter = (String) NewLeaveAgentApply2.getRouteList(apply).get(i);
                            if (filter.startsWith("/central/webapi/")) {
                                NewLeaveAgentApply2.getLeaveTypeConfig(apply).put(String.format("file%s", i + 1), filter);
                                continue;
                            }
                            apply.uploadFile(filter, i + 1);
                            NewLeaveAgentApply2.setTypeIndex(apply, NewLeaveAgentApply2.getSupplyIndex2(apply) + 1);
                        }

                        // Overseas attachments use the key "go_abroad_file" when already on the
                        // server.
                        for (int i = 0; i < NewLeaveAgentApply2.getStopList(apply).size(); i++) {
                            String filter = (String) NewLeaveAgentApply2.getStopList(apply).get(i);
                            if (filter.startsWith("/central/webapi/")) {
                                NewLeaveAgentApply2.getLeaveTypeConfig(apply).put("go_abroad_file", filter);
                                continue;
                            }
                            // Upload slots for overseas files start at 4 (index + 1 + 3), so they
                            // never share a slot with the numbered attachments. Example: the first
                            // overseas file uses slot 4.
                            apply.uploadFile(filter, i + 1 + 3);
                            NewLeaveAgentApply2.setStepIndex(apply, NewLeaveAgentApply2.getAbroadNationIndex(apply) + 1);
                        }

                        // If any upload was started, submitLeave is not called here.
                        if (NewLeaveAgentApply2.getSupplyIndex2(apply) == 0
                                && NewLeaveAgentApply2.getAbroadNationIndex(apply) == 0) {
                            apply.submitLeave();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Cancel only closes the dialog. The built JSON stays in leaveDetailJson until the
            // next attempt replaces it.
            alertDialogBuilder.setNegativeButton("取消", null);
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
