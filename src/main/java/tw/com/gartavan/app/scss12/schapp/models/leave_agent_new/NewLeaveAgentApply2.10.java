package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.UserInfo;

import base.BaseActivity;

import app.callback.UploadResultHandler;

import app.core.Logger;
import app.core.SchoolApp;

import app.net.ApiClient;
import app.net.CommonApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import ui.picker.PickerCallback;

import app.session.SessionStore;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.util.DateUtil;

/**
 * 新增或編輯請假申請的頁面。
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {
    private AlleTextView attendanceText, leaveSubTypeText, errorLabel, altNameText;
    private LinearLayout substituteLayout, bottomLayout;
    private ProgressDialog loadingDialog2;
    private SchoolApp config;
    private UserInfo teacherInfo;
    private String startHour, startMinute, amDetachHour, amDetachMinute, endMinute, afternoonStartHour,
            afternoonStartMinute, approverName;
    private String leaveStatus;
    private String addressText;
    private int loadedCount, abroadSelected;
    private int altPosCount, selectedIndex;
    private boolean isEditMode, altEssential;
    private final String logTag;

    private ArrayList<JSONObject> approverPending, approverCandidates, eventDateLayout; // 外聘教師、內聘教師、代課課表
    private JSONArray leaveTypes, c14Options, approverRecords, attachmentList, extraArray, attachmentArray,
            approverArray, dateInfo, altList, holdList;
    private HashMap<String, JSONObject> leaveTypeMap;
    private JSONObject leaveDetailJson, extraData, formData;
    private final List<String> extendFiles;
    private Map<String, ArrayList<JSONObject>> leaveRecordsByType; // 依日期分組的代課課表
    private HashMap<String, String> leaveLimitMap; // 各種假別請假上限資訊
    private Map<String, JSONObject> deptMap; // 不可代課教師，以 teaid 為鍵

    /**
     * 依目前的請假身分（leaveStatus）載入可選的特別假別。
     */
    protected void loadSpecTypes() {
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "spectype");
            jsonObject.put("leavestatue", leaveStatus);
            jsonObject.put("angular", "1");
            new ApiClient(this).requestLeaveData("getSpectype", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入請假類別對象清單。
     */
    protected void loadReqclassify12object() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "reqclassify12object");
            jsonObject.put("angular", "1");
            new ApiClient(this).requestLeaveData("getReqclassify12object", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 檢查指定教師在本次請假期間是否也已請假。
     *
     * @param teacherId 教師 ID
     * @param role      代理角色，會接在回應名稱 getReqleaveTool_ 之後
     */
    protected void checkTeacherLeave(String teacherId, String role) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("angular", "1");
            jsonObject.put("method", "checkTeacherHasLeave");
            jsonObject.put("date_info", dateInfo);
            jsonObject.put("teaid", teacherId);
            // The role selects the response name, for example "alt" becomes getReqleaveTool_alt.
            // That name must match a case in onSuccess.
            new ApiClient(this).requestReqleaveTool(String.format("getReqleaveTool_%s", role),
                    config.getTargetUrlBase(), jsonObject, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入外聘教師清單。
     */
    protected void loadReqout() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("only_visible", "1");
            jsonObject.put("angular", "1");
            // The request is sent with a new empty JSONObject, not the jsonObject built above it.
            new ApiClient(this).requestReqout("getReqout", config.getTargetUrlBase(), new JSONObject(),
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入請假事由清單。
     */
    protected void loadReqreason() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("angular", "1");
            new ApiClient(this).requestReqreason("getReqreason", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依 API 名稱分派回應資料並更新畫面。
     */
    @Override
    public void onSuccess(JSONArray responseData, String apiName, JSONObject extraData)
            throws JSONException {
        Logger.log(logTag, "ApiName = " + apiName + " para = " + responseData + " extra = " + extraData);
        // The dialog is dismissed for every response, including the upload and check responses,
        // which never showed it.
        loadingDialog2.dismiss();
        switch (apiName) {
            // 取得簡單的老師資訊 - 以便之後選擇內聘教師詳細資訊
            case "getDialogTeainfo":
                // Candidates are appended and never cleared, so repeated responses add duplicate
                // entries to the list.
                if (responseData.length() > 0) {
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject mJsonObject = responseData.optJSONObject(i);
                        approverCandidates.add(mJsonObject);
                    }
                }
                setupItemList(approverCandidates, "內聘教師");
                break;
            // 取得老師額外資訊與狀態
            case "getTeaStatus":
                if (responseData.length() > 0) {
                    JSONObject responseJson = responseData.getJSONObject(0);
                    addressText = responseJson.optString("cps_unit");
                    // leaveStatus is set before requestLeaveTypes and loadSpecTypes run, because
                    // both read it.
                    leaveStatus = responseJson.optString("leavestatue");
                    requestLeaveTypes();
                    loadSpecTypes();
                    requestAttendanceByDate();
                } else {
                    SessionStore.showStatusDialog(this, "getTeaStatus");
                }
                // A missing req_alts or req_holds becomes an empty array, so buildQuickSelectLinks
                // never sees null. extraData itself must not be null.
                altList = extraData.optJSONArray("req_alts") == null ? new JSONArray()
                        : extraData.optJSONArray("req_alts");
                holdList = extraData.optJSONArray("req_holds") == null ? new JSONArray()
                        : extraData.optJSONArray("req_holds");
                buildQuickSelectLinks();
                onLoadStep();
                break;
            // 取得請假類別對象
            case "getReqclassify12object":
                approverArray = extraData.optJSONArray("reqclassify12object");
                onLoadStep();
                break;
            // 取得外聘教師
            case "getDialogReqout":
                if (responseData.length() > 0) {
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject mJsonObject = responseData.optJSONObject(i);
                        approverPending.add(mJsonObject);
                    }
                }
                setupItemList(approverPending, "外聘教師");
                break;
            // 取得代課課表
            case "getSubstituteClassSchedule":
                // lastDate also serves as a scratch string in the later cases, because the switch
                // shares one variable scope.
                String lastDate = "";
                // Both collections are cleared on every response, so a repeated schedule lookup
                // replaces the old rows instead of adding to them.
                leaveRecordsByType.clear();
                eventDateLayout.clear();
                if (responseData.length() > 0) {
                    // VISIBLE 代課教師;
                    substituteLayout.setVisibility(View.VISIBLE);
                    ArrayList<JSONObject> mArrayList = new ArrayList<>();
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject responseArr = responseData.optJSONObject(i);
                        String tempDate = responseArr.optString("lsn_date");
                        // Rows are grouped by lsn_date only when they arrive sorted by date. A
                        // date that reappears later starts a new list, and that list overwrites
                        // the earlier one in leaveRecordsByType. eventDateLayout still keeps every
                        // row in order.
                        if (!lastDate.equals(tempDate)) {
                            mArrayList = new ArrayList<>();
                            lastDate = tempDate;
                        }
                        mArrayList.add(responseArr);
                        // The same list is put under the date again after each add. The map entry
                        // therefore always points at the current group.
                        leaveRecordsByType.put(lastDate, mArrayList);

                        eventDateLayout.add(responseArr);
                    }
                    refreshAdapter();
                } else {
                    // GONE 代課教師;
                    substituteLayout.setVisibility(View.GONE);
                }
                Logger.log(logTag, "substituteClassSchedule_Maps = " + leaveRecordsByType);
                Logger.log(logTag, "substituteClassSchedule_Lists = " + eventDateLayout);
                break;
            // 取得不可代課教師
            case "getUnavailableSubTeacherList":
                // deptMap is rebuilt on every response and is keyed by teaid. If a teaid appears
                // twice, the later entry wins.
                deptMap.clear();
                if (responseData.length() > 0) {
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject responseJson = responseData.optJSONObject(i);
                        lastDate = responseJson.optString("teaid");
                        deptMap.put(lastDate, responseJson);
                    }
                }
                showSubstituteDialog();
                break;
            // 取得各種單位與狀態資訊
            case "getSchposition":
                approverRecords = responseData;
                onLoadStep();
                break;
            // 取得職務代號的假別
            case "getSpectype":
                extraArray = extraData.has("spectypes") ? extraData.optJSONArray("spectypes")
                        : new JSONArray();
                lastDate = formData.optString("reqclassify_no");
                String specTypeTemp = formData.optString("spec_type");
                // 若假別不為空進行檢索
                if (!StringUtil.isBlank(lastDate) && !StringUtil.isBlank(specTypeTemp)) {
                    for (int i = 0; i < extraArray.length(); i++) {
                        JSONObject mJSONObject = extraArray.optJSONObject(i);
                        String specTypeNameTemp = mJSONObject.optString("label");
                        String specTypeTemp2 = mJSONObject.optString("value");
                        String classificationTemp = mJSONObject.optString("no");
                        if (lastDate.equals(classificationTemp) && specTypeTemp.equals(specTypeTemp2)) {
                            leaveSubTypeText.setText(specTypeNameTemp);
                        }
                    }

                }
                onLoadStep();
                break;
            // 取得當日上下班打卡時間
            case "getAttdetbydate":
                JSONObject attDet = extraData.has("attdetobj") ? extraData.optJSONObject("attdetobj")
                        : new JSONObject();
                String shiftNameTemp = attDet.optString("name");
                startHour = attDet.optString("am_attatch_hr");
                startMinute = attDet.optString("am_attatch_min");
                amDetachHour = attDet.optString("am_detatch_hr");
                amDetachMinute = attDet.optString("am_detatch_min");
                // These fields receive the afternoon values shifted by one name: endMinute holds
                // pm_attatch_hr, and approverName holds pm_detatch_min. The text below prints them
                // in that order.
                endMinute = attDet.optString("pm_attatch_hr");
                afternoonStartHour = attDet.optString("pm_attatch_min");
                afternoonStartMinute = attDet.optString("pm_detatch_hr");
                approverName = attDet.optString("pm_detatch_min");
                attendanceText.setText(String.format("(%s %s:%s~%s:%s,%s:%s~%s:%s)",
                        shiftNameTemp, startHour, startMinute, amDetachHour, amDetachMinute, endMinute,
                        afternoonStartHour, afternoonStartMinute, approverName));
                onLoadStep();
                break;
            // 時間確認與時數統計
            case "req_cycle_date":
                // 重置時數、更新日期資訊、更新重複請假日期
                altPosCount = 0;
                dateInfo = responseData;
                String repeatTemp = "";
                // 時數計算，每日以 8 小時計
                for (int i = 0; i < responseData.length(); i++) {
                    JSONObject jsonObject = responseData.getJSONObject(i);
                    String date = jsonObject.optString("date"); // 日期
                    int totalDays = jsonObject.optInt("total_days"); // 總共幾天
                    int totalHours = jsonObject.optInt("total_hours"); // 總共幾小時
                    // Hours are kept as one running total, with a day counted as 8 hours. For
                    // example, 1 day plus 3 hours gives 11, which is shown and sent as 11/8 = 1
                    // day and 11%8 = 3 hours.
                    altPosCount = altPosCount + (totalDays * 8) + totalHours;
                    // Only the presence of the can_leave key is checked, not its value. Any date
                    // that carries the key is listed as a repeated leave.
                    if (jsonObject.has("can_leave")) {
                        String repeatDate = DateUtil.formatDate(date, true, "yyyy-MM-dd(E)");
                        if (repeatTemp.equals(""))
                            repeatTemp = repeatTemp.concat(repeatDate);
                        else
                            repeatTemp = repeatTemp.concat("、" + repeatDate);
                    }
                }
                if (!repeatTemp.equals(""))
                    showDialog(getString(R.string.notice), String.format("%s重複請假", repeatTemp));
                // 送出紀錄的資訊欄位
                c14Options = new JSONArray();
                JSONObject jNew = new JSONObject();
                String reqStart = formData.optString("req_start");
                String reqEnd = formData.optString("req_end");
                String typeTemp = formData.optString("allday");
                jNew.put("total_day", altPosCount / 8);
                jNew.put("total_hour", altPosCount % 8);
                jNew.put("day_type", typeTemp);
                // req_start and req_end must hold at least yyyyMMdd, and at least yyyyMMddHHmm
                // when allday is "3". Shorter values throw, and the exception propagates out of
                // onSuccess.
                jNew.put("start_date", reqStart.substring(0, 8));
                jNew.put("end_date", reqEnd.substring(0, 8));
                if ("3".equals(typeTemp)) {// 小時請假時，另外帶入起訖時分
                    jNew.put("start_hour", reqStart.substring(8, 10));
                    jNew.put("end_hour", reqEnd.substring(8, 10));
                    jNew.put("start_min", reqStart.substring(10, 12));
                    jNew.put("end_min", reqEnd.substring(10, 12));
                }
                c14Options.put(jNew);

                // 顯示請假總時數
                errorLabel.setText(
                        String.format("%s日 %s小時", altPosCount / 8, altPosCount % 8));

                // These checks use the dateInfo that was just replaced, so they must stay after
                // that assignment. Their responses come back as getReqleaveTool_alt and
                // getReqleaveTool_hold.
                if (formData.has("req_alt"))
                    // 檢查職代是否已請假
                    checkTeacherLeave(formData.optString("req_alt"), "alt");
                if (formData.has("req_hold"))
                    // 檢查導代是否已請假
                    checkTeacherLeave(formData.optString("req_hold"), "hold");

                loadSubstituteSchedule();
                break;
            // 取得假別
            case "getLeaveType":
                leaveTypes = responseData;
                leaveTypeMap = new HashMap<>();
                for (int i = 0; i < responseData.length(); i++) {
                    JSONObject jsonObject = responseData.optJSONObject(i);
                    String type = jsonObject.optString("no");
                    leaveTypeMap.put(type, jsonObject);
                }
                // getJSONArray throws if reqlimitdays is absent, and the exception propagates out
                // of onSuccess.
                JSONArray jArr = extraData.getJSONArray("reqlimitdays");
                this.leaveLimitMap = new HashMap<>();
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jObj = jArr.getJSONObject(i);
                    String classify = jObj.has("no") ? jObj.getString("no") : "";
                    String statue = jObj.has("statue_no") ? jObj.getString("statue_no") : "";
                    String unit = jObj.has("unit") ? jObj.getString("unit") : "";

                    // A limit is kept only when the row has a unit and its statue_no equals
                    // leaveStatus. leaveStatus must therefore already be set, which getTeaStatus
                    // does before it requests the leave types. A missing classify maps the limit
                    // to the key "".
                    if (jObj.has("unit") && leaveStatus.equals(statue))
                        leaveLimitMap.put(classify, unit);

                }
                onLoadStep();
                break;
            // 代課教師必要性
            case "reruireAlt":
                if (responseData.length() > 0)
                    altEssential = responseData.optJSONObject(0).optBoolean("is_req_alt_essential");
                onLoadStep();
                break;
            case "newReqleave":
            case "setReqleave":
                JSONObject responseJson = responseData.length() > 0 ? responseData.optJSONObject(0)
                        : new JSONObject();
                int saveResult = responseJson.optInt("value");
                // A value of 1 or more means the save succeeded. A value of 0 shows the first
                // non-blank of message, error_message, or error_messages, in that order. A
                // negative value shows nothing.
                if (saveResult >= 1) {
                    if (formData.optInt("catagory") == 1)
                        Toast.makeText(this, R.string.leave_agent_leave_save_success, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, R.string.leave_agent_leave_insert_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    close();
                } else if (saveResult == 0) {
                    String errorTemp1 = extraData.optString("message");
                    String errorTemp2 = extraData.optString("error_message");
                    JSONArray errorTemp3 = extraData.optJSONArray("error_messages");
                    String errorResult = "";
                    if (!StringUtil.isBlank(errorTemp1)) {
                        errorResult = errorTemp1;
                    } else if (!StringUtil.isBlank(errorTemp2)) {
                        errorResult = errorTemp2;
                    } else if (errorTemp3 != null && errorTemp3.length() > 0) {
                        // Quotes and brackets are stripped so that a JSON array such as ["a","b"]
                        // shows as a,b.
                        errorResult = errorTemp3.toString().replaceAll("\"", "").replaceAll("\\[", "")
                                .replaceAll("]", "");
                    } else {
                        errorResult = getString(R.string.unkoown_error);
                    }
                    showDialog(getString(R.string.error), errorResult);
                }
                break;
            case "getReqreason":
                attachmentList = responseData;
                onLoadStep();
                break;
            case "getReqout":
                attachmentArray = responseData;
                onLoadStep();
                break;
            case "getReqleaveTool_alt":
                // Both the alt and hold warnings name the teacher from altNameText.
                if (responseData.length() > 0 && !responseData.optJSONObject(0).optBoolean("is_at_school"))
                    showDialog(getString(R.string.notice),
                            String.format("%s於您的請假時間內已請假，無法擔任職代", altNameText.getText().toString()));
                break;
            case "getReqleaveTool_hold":
                if (responseData.length() > 0 && !responseData.optJSONObject(0).optBoolean("is_at_school"))
                    showDialog(getString(R.string.notice),
                            String.format("%s於您的請假時間內已請假，無法擔任導代", altNameText.getText().toString()));
                break;
            default:
                String[] apiNames = apiName.split("_");
                // The part after the first underscore must be an integer, or parseInt throws. For
                // example "uploadData_2" stores its path under "file2", and "uploadData_4" stores
                // it under "go_abroad_file". Any other API name without an underscore throws
                // ArrayIndexOutOfBoundsException here, before the uploadData check runs.
                String uploadTarget = apiNames[1];
                if (apiNames[0].equals("uploadData")) {
                    if (Integer.parseInt(uploadTarget) <= 3) {// 一般檔案上傳
                        // loadedCount and abroadSelected count outstanding uploads. Each response
                        // decrements one of them whether or not a path came back, so a failed
                        // upload still lets the submit happen, just without that file.
                        loadedCount = loadedCount - 1;
                        if (responseData.length() > 0) {
                            JSONObject jsonObject = responseData.getJSONObject(0);
                            if (!jsonObject.isNull("file_list")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("file_list");
                                if (jsonArray.length() > 0) {
                                    JSONObject fileObject = jsonArray.getJSONObject(0);
                                    if (!fileObject.isNull("filefullpath")) {
                                        String filePath = fileObject.getString("filefullpath");
                                        // Only the part from "/central" onward is kept. If the
                                        // path has no "/central", indexOf returns -1 and substring
                                        // throws StringIndexOutOfBoundsException.
                                        filePath = filePath.substring(filePath.indexOf("/central"));
                                        leaveDetailJson.put("file" + uploadTarget, filePath);
                                    }
                                }
                            }
                        }
                    } else if (Integer.parseInt(uploadTarget) == 4) {// 出國附件
                        abroadSelected = abroadSelected - 1;
                        if (responseData.length() > 0) {
                            JSONObject jsonObject = responseData.getJSONObject(0);
                            if (!jsonObject.isNull("file_list")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("file_list");
                                if (jsonArray.length() > 0) {
                                    JSONObject fileObject = jsonArray.getJSONObject(0);
                                    if (!fileObject.isNull("filefullpath")) {
                                        String filePath = fileObject.getString("filefullpath");
                                        filePath = filePath.substring(filePath.indexOf("/central"));
                                        leaveDetailJson.put("go_abroad_file", filePath);
                                    }
                                }
                            }
                        }
                    }
                    // 所有附件上傳完成後才送出請假
                    if (loadedCount == 0 && abroadSelected == 0)
                        submitLeave();
                }
                break;
        }
    }

    /**
     * 載入學校職務資料。
     */
    protected void loadSchPosition() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("angular", "1");
            new CommonApi(this).loadSchPosition("getSchposition", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依本次請假日期取得需要代課的課表。
     */
    protected void loadSubstituteSchedule() {
        try {
            JSONObject jsonObject = new JSONObject();
            // getTeacherId must be numeric. Otherwise parseInt throws, and the catch only prints
            // the stack trace, so no request is sent.
            jsonObject.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            jsonObject.put("date_info", dateInfo);
            jsonObject.put("angular", "1");
            new ApiClient(this).requestSubstituteClassSchedule("getSubstituteClassSchedule",
                    config.getTargetUrlBase(), jsonObject, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入教師狀態，含現有的職代與導代資訊。
     */
    protected void loadTeaStatus() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("atschool", "1");
            jsonObject.put("getAltAndHoldInfo", "1");
            jsonObject.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            jsonObject.put("angular", "1");
            new ApiClient(this).requestTeaStatus("getTeaStatus", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依勾選的課表時段查詢無法代課的教師。
     */
    protected void loadUnavailableSubTeachers() {
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "getUnavailableSubTeacherList2");
            jsonObject.put("angular", "1");
            JSONArray jsonArray = new JSONArray();
            for (JSONObject layoutJsonObject : eventDateLayout) {
                // Only schedule rows marked is_select are sent, and each one is reduced to its
                // date, lesson and class number.
                if (layoutJsonObject.optBoolean("is_select")) {// 只要勾選起來的課表時間
                    JSONObject jsonObjectInner = new JSONObject();
                    jsonObjectInner.put("org_date", layoutJsonObject.optString("lsn_date"));
                    jsonObjectInner.put("lesson", layoutJsonObject.optString("lesson"));
                    jsonObjectInner.put("clsno", layoutJsonObject.optString("clsno"));
                    jsonArray.put(jsonObjectInner);
                }
            }
            jsonObject.put("jary", jsonArray);
            new ApiClient(this).requestReqleaveTool("getUnavailableSubTeacherList", config.getTargetUrlBase(),
                    jsonObject, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 將請假資料與代課課表送出，編輯模式時更新，否則新增。
     */
    protected void submitLeave() {
        try {
            JSONArray eventListArray = new JSONArray();
            if (eventDateLayout.size() > 0) {
                for (JSONObject layout : eventDateLayout) {
                    eventListArray.put(layout);
                }
            }
            // Every schedule row, selected or not, is sent in switch_info. The request is routed
            // by isEditMode.
            leaveDetailJson.put("switch_info", eventListArray);
            leaveDetailJson.put("angular", "1");
            ApiClient mApiClient = new ApiClient(this);
            if (isEditMode)
                mApiClient.requestSetReqleave("setReqleave", config.getTargetUrlBase(), leaveDetailJson,
                        config.getAuthCode());
            else
                mApiClient.requestNewReqleave("newReqleave", config.getTargetUrlBase(), leaveDetailJson,
                        config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
