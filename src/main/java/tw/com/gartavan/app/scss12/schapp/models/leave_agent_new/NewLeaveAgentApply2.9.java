package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.ApiClient;
import app.net.CommonApi;
import app.net.FileUploadRequest;
import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.SchoolApp;
import app.download.FileUtil;
import ui.picker.PickerCallback;
import ui.picker.PickerDialogs;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;
import model.UserInfo;
import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {

    private final String logTag;

    private final List<String> fixedKeys;

    private final List<String> allKeys;

    private SchoolApp config;

    private UserInfo teacherInfo;

    /**
     * 介面狀態
     */
    private boolean dataReady; //是否完成緩衝，或稱是否准許介面變動
    private String leaveStatus; //休假狀態
    private int abroadNationIndex, altPosCount, c14Index;
    private String startHour, startMinute, amDetachHour, amDetachMinute, afternoonStartHour, afternoonStartMinute, endHour,
            endMinute, keyword, addressText;

    private JSONArray attendanceArray, holdList, altList, altPositions, approverRecords, approverArray;
    private ArrayList<JSONObject> approverPending, approverCandidates;
    private Map<String, JSONObject> deptMap;
    private JSONObject formData;
    private File cameraFile;
    private HashMap<String, String> leaveLimitMap;
    private List<String> cardItems;
    private float scaleLarge, scaleMedium, scaleSmall;

    /**
     * View Objects
     */
    private AlleTextView abroadStartDateText, abroadEndDateText, abroadAddFileText, leaveTypeText, addAttachmentButton, holdDeptText,
            holdNameText, hintLabel, cancelLabel, helpLabel, dayCountLabel, hourCountLabel, altDeptText, altNameText,
            confirmLabel, leaveSubTypeText, reasonText;
    AlleTextView compText;
    private RadioButton customRadioButton, pmRadioButton, allDayRadioButton, amRadioButton, radioButton, allDayRadio, amRadio;
    private CheckBox allDayCheckBox, holidayCheckBox, checkBox, checkCountBreak, allowSubstituteBox, checkSecondHalf, checkUrgent;
    private RadioGroup allDayRadioGroup;
    private EditText etStartHour, etStartMinute, placeEdit, reasonEdit, abroadCountryEdit, abroadConnectEdit, abroadMemoEdit,
            etAddress, memoEdit;
    private LinearLayout bottomLayout;
    private AlertDialog dialog;
    private LayoutInflater inflater;
    private LeaveAdapter leaveAdapter;
    private PickerDialogs leavePresenter;
    private DrawableBuilder binding;
    private ProgressDialog loadingDialog2;

    private void showDialog(String title, String message) {
        try {
            new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestLeaveInfo() {
        try {
            JSONObject params = new JSONObject();
            params.put("angular", "1");
            new ApiClient(this).loadLeaveInfo(config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ImageCapture imageLoader;

    protected void uploadFile(String path, int code) {
        // The progress dialog is shown before the network check. It is closed in onFailure.
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        try {
            if (config.isNetworkAvailable(this)) {
                JSONObject params = new JSONObject();
                params.put("file", path);
                new FileUploadRequest(this).upload(config.getTargetUrlBase(), params, config.getAuthCode(), path, code);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPicked(String datePicked, String tag) {
        // datePicked is expected in a yyyyMMddHHmm digit layout, because the branches below cut it
        // at eight and twelve characters.
        Logger.log(logTag, "date = " + datePicked + ", tag = " + tag);

        String readable = DateUtil.format(datePicked, true, "yyyy-MM-dd(E)");
        String readableWithTime = DateUtil.format(datePicked, true, "yyyy-MM-dd(E) HH:mm");
        // allday selects how the times are built: "0" full day, "1" morning, "2" afternoon, "3"
        // hourly. A missing value counts as full day.
        String dayType = formData.optString("allday", "0");

        try {
            switch (tag) {
                case "leave_sdate":
                    // 請假開始時間
                    switch (dayType) {
                        case "0":
                            // 整天
                            formData.put("req_start", String.format("%s%s%s", datePicked.substring(0, 8), startHour, startMinute));
                            formData.put("req_end", String.format("%s%s%s", datePicked.substring(0, 8), endHour, endMinute));
                            break;
                        case "1":
                            // 半天
                            formData.put("req_start", String.format("%s%s%s", datePicked.substring(0, 8), startHour, startMinute));
                            formData.put("req_end", String.format("%s%s%s", datePicked.substring(0, 8), amDetachHour, amDetachMinute));
                            break;
                        case "2":
                            // 下午
                            formData.put("req_start", String.format("%s%s%s", datePicked.substring(0, 8), afternoonStartHour, afternoonStartMinute));
                            formData.put("req_end", String.format("%s%s%s", datePicked.substring(0, 8), endHour, endMinute));
                            break;
                        case "3":
                            // 時間
                            formData.put("req_start", datePicked.substring(0, 12));
                            break;
                    }
                    // The label shows the time only in hourly mode ("3"); the other modes use
                    // fixed times, so only the date is shown.
                    cancelLabel.setText(dayType.equals("3") ? readableWithTime : readable);
                    checkDuplicateLeave();
                    break;
                case "leave_edate":
                    // 請假結束時間
                    formData.put("req_end", datePicked);
                    helpLabel.setText(dayType.equals("3") ? readableWithTime : readable);
                    checkDuplicateLeave();
                    break;
                case "true_date":
                    // 補休日期
                    formData.put("turedate", datePicked);
                    hourCountLabel.setText(readable);
                    break;
                case "abroad_sdate":
                    // 出國開始日期
                    formData.put("go_abroad_sdate", datePicked);
                    abroadStartDateText.setText(readable);
                    break;
                case "abroad_edate":
                    // 出國結束日期
                    formData.put("go_abroad_edate", datePicked);
                    abroadEndDateText.setText(readable);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject data, String tag) {
        loadingDialog2.dismiss();
        String serverMessage;
        if (data.has("message")) {
            serverMessage = data.optString("message");
        } else {
            serverMessage = getString(R.string.unkoown_error);
        }
        // Only the text after the first colon is shown; with no colon, indexOf gives -1, so the
        // whole message is kept.
        String errorKey = serverMessage.substring(serverMessage.indexOf(":") + 1);
        // A server message that mentions the whitelist is replaced by the list of file extensions
        // that may be uploaded.
        if (errorKey.contains("白名單")) {
            errorKey = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
        }

        showDialog(getString(R.string.error), errorKey);
    }

    /**
     * 老師輸入完畢請假資料後，會主動送出搜尋，查詢是否有重複的請假資料
     */
    protected void checkDuplicateLeave() {
        // Nothing is sent until dataReady is set, so pickers and form setup can fill formData
        // without starting a duplicate check.
        if (!dataReady) {
            return;
        }
        try {
            String reqStart = formData.optString("req_start");
            String reqEnd = formData.optString("req_end");
            String leaveClassify = formData.optString("reqclassify_no");
            String reqDayType = formData.optString("allday");
            String c14Content = formData.optString("c14");

            // The day-type times are applied again because req_end may hold a full picked time
            // from "leave_edate". Only the first eight characters of each end are kept. Hourly
            // mode ("3") keeps the times as picked.
            switch (reqDayType) {
                case "0":
                    // 整天
                    formData.put("req_start", String.format("%s%s%s", reqStart.substring(0, 8), startHour, startMinute));
                    formData.put("req_end", String.format("%s%s%s", reqEnd.substring(0, 8), endHour, endMinute));
                    break;
                case "1":
                    // 半天
                    formData.put("req_start", String.format("%s%s%s", reqStart.substring(0, 8), startHour, startMinute));
                    formData.put("req_end", String.format("%s%s%s", reqEnd.substring(0, 8), amDetachHour, amDetachMinute));
                    break;
                case "2":
                    // 下午
                    formData.put("req_start", String.format("%s%s%s", reqStart.substring(0, 8), afternoonStartHour, afternoonStartMinute));
                    formData.put("req_end", String.format("%s%s%s", reqEnd.substring(0, 8), endHour, endMinute));
                    break;
            }

            // The values are read again because the switch above may have rewritten both fields in
            // formData.
            reqStart = formData.optString("req_start");
            reqEnd = formData.optString("req_end");
            // For leave classification "1" with c14Index 0, buildCtcDates runs before the
            // empty-classification check, so it runs even when the check below stops the request.
            if (leaveClassify.equals("1") && c14Index == 0) {
                buildCtcDates();
            }


            if (leaveClassify.equals("")) {
                showDialog(getString(R.string.notice), "請選擇假別");
                return;
            }

            // Both values are digit strings of the same yyyyMMddHHmm layout, so comparing them as
            // numbers orders them by time. An empty or short value throws; the catch below ends
            // the request without a message, as does a start after the end.
            if (Long.parseLong(reqStart) > Long.parseLong(reqEnd)) {
                Logger.log(logTag, "請假日期設定錯誤");
                return;
            }

            loadingDialog2.setMessage(getString(R.string.leave_agent_loading_check_dul));
            loadingDialog2.show();

            JSONObject params = new JSONObject();
            params.put("start_date", reqStart.substring(0, 8));
            params.put("end_date", reqEnd.substring(0, 8));
            params.put("cycle_day_str", "");
            params.put("day_type", reqDayType);

            // Hour and minute are sent only in hourly mode; the other modes send dates only and
            // the server goes by day_type.
            if ("3".equals(reqDayType)) {
                params.put("start_hr", reqStart.substring(8, 10));
                params.put("end_hr", reqEnd.substring(8, 10));
                params.put("start_min", reqStart.substring(10, 12));
                params.put("end_min", reqEnd.substring(10, 12));
            }

            // The holiday and count_break flags are sent as "1" when checked and as an empty
            // string when not.
            String holidayFlag = holidayCheckBox.isChecked() ? "1" : "";
            params.put("holiday", holidayFlag);

            String breakFlag = checkCountBreak.isChecked() ? "1" : "";
            params.put("count_break", breakFlag);
            params.put("no", leaveStatus);
            // teaid must be numeric. A non-numeric id throws here, and the request is never sent.
            params.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            params.put("reqclassify_no", leaveClassify);
            params.put("angular", "1");

            new ApiClient(this).checkDuplicate(config.getTargetUrlBase(), params, config.getAuthCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestAttendanceByDate() {
        try {
            JSONObject params = new JSONObject();
            // The attendance lookup always uses today's date, in an eight-character form, and does
            // not depend on the leave dates picked.
            String strDate = DateUtil.todayString(8);
            params.put("method", "attdetbydate");
            params.put("leavestatue", leaveStatus);
            params.put("date", strDate);
            new ApiClient(this).loadAttendanceByDate("getAttdetbydate", config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestDialogReqout() {
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        try {
            JSONObject params = new JSONObject();
            params.put("only_visible", "1");
            params.put("angular", "1");
            // keyword is sent only when it holds non-blank text, so a blank search asks for the
            // unfiltered list.
            if (!StringUtil.isBlank(keyword)) {
                params.put("keyword", keyword);
            }
            new ApiClient(this).loadDialogReqout("getDialogReqout", config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestDialogTeainfo() {
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        try {
            JSONObject params = new JSONObject();
            params.put("subdate", "1");
            params.put("angular", "1");
            // The keyword filter works the same way as in requestDialogReqout.
            if (!StringUtil.isBlank(keyword)) {
                params.put("keyword", keyword);
            }

            new CommonApi(this).loadTeaInfo("getDialogTeainfo", config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result from the file picker: the content Uri is turned into a file path, and the
            // attachment is added only if that path exists on disk.
            case 9973:
                if (data != null) {
                    Uri uri = data.getData();
                    String path = FileUtil.getPath(this, uri);

                    File file = new File(path);
                    if (file.exists()) {
                        addAttachmentView(path);
                    } else {
                        showDialog(getString(R.string.error), "找不到檔案");
                    }
                }
                break;
            // Result from choosing compensatory leave. total_need is a count of hours and eight
            // hours count as one day, so 20 is shown as 2日4時.
            case 101:
                if (resultCode > 0) {
                    try {
                        String memo = data.getStringExtra("req_memo");
                        int total = data.getIntExtra("total_need", 0);
                        formData.put("req_memo", memo);

                        // The two leading spaces leave a first character for the icon span below
                        // to cover.
                        String msgRem = String.format("  %s(%s日%s時)", "已選擇補休單", total / 8, total % 8);
                        Bitmap bt = BitmapFactory.decodeResource(getResources(), R.drawable.icon_correct_green);
                        bt = ImageCapture.scaleBitmap(bt, (int) getResources().getDimension(R.dimen.pic_size_half));

                        ImageSpan imageSpan = new ImageSpan(this, bt, DynamicDrawableSpan.ALIGN_BASELINE);
                        SpannableString spanString = new SpannableString(msgRem);

                        UnderlineSpan uSpan = new UnderlineSpan();
                        spanString.setSpan(uSpan, 0, msgRem.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        ForegroundColorSpan cSpan = new ForegroundColorSpan(Color.parseColor("#09b7b7"));
                        spanString.setSpan(cSpan, 0, msgRem.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // The image span covers only the first character and replaces that space
                        // with the green check icon. The underline and colour spans cover the
                        // whole text.
                        spanString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        compText.setText(spanString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Result from the camera. cameraFile must have been set before the capture started; if
            // it is null, the user is asked to try again.
            case 9981:
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        imageLoader.setImageFile(cameraFile);
                        addAttachmentView(cameraFile.getAbsolutePath());
                    } else {
                        showDialog(getString(R.string.error), "請重新嘗試");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered with the app instance before the layout is set and the data
        // is loaded.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_new_leave_agent_apply2);

        initData();
    }

    protected void requestLeaveTypes() {
        try {
            JSONObject params = new JSONObject();
            // getreqlimitday asks the server to include the day limits for each leave type with
            // the type list.
            params.put("getreqlimitday", "1");
            params.put("angular", "1");
            new ApiClient(this).loadLeaveTypes("getLeaveType", config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
