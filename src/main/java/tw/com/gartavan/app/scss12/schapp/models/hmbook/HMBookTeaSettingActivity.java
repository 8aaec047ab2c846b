/*
 * Shows and saves one class's settings: a sign flag, a message flag and an automatic time.
 * onCreate sets the layout and calls initData, which adds the class number to each settings key,
 * installs the title fragment, binds views, attaches the time-picker listener and calls
 * loadSettings. loadSettings posts a "getText" request, and its reply reaches onSuccess(String,
 * ...), which sets the switches, time and row visibility from the keyed values. The top-bar action
 * runs saveSettings, which posts an "insertText" request; a successful save reloads the settings,
 * and a failed request shows the server's message in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import base.BaseActivity;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.AuthApi;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;

import model.UserInfo;
import model.ClassInfo;

import app.session.SessionManager;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class HMBookTeaSettingActivity extends BaseActivity implements ApiCallback, UploadResultHandler, ApiCallback4 {
    private String classNo;
    private FragmentFactory titleFragment;
    private UserInfo userInfo;
    private Switch signSwitch;
    private Switch messageSwitch;
    private Switch autoTimeSwitch;
    /**
     * These four start as prefixes or empty; initData adds the class number to each, so
     * loadSettings and saveSettings must only run after that.
     */
    private String signDisableKey;
    private String messageEnableKey;
    private String autoTimeEnableKey;
    private String autoTimeKey;
    private AlleTextView timeText;
    private RelativeLayout signLayout;
    private RelativeLayout messageLayout;
    private RelativeLayout autoTimeLayout;
    /**
     * The class name after its last dot, used as the log tag; for example
     * "x.y.HMBookTeaSettingActivity" gives "HMBookTeaSettingActivity".
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private final String randomToken = DateUtil.randomCode(8);
    private SimpleDateFormat timeFormat;
    /**
     * Starts at the current time and is reset by each picked time, so it sets the hour and minute
     * the picker opens at.
     */
    private Calendar calendar;
    private TimePickerDialog timePicker;
    /**
     * Four-digit "HHmm" text, set by the picker or by loaded settings and sent by saveSettings; it
     * stays empty until one of those sets it.
     */
    private String selectedTime;
    private SchoolApp session;

    public HMBookTeaSettingActivity() {
        this.signDisableKey = "clm2_sign_disable_";
        this.messageEnableKey = "clm2_message_enable_";
        this.autoTimeEnableKey = "clm2_auto_time_enable_";
        this.autoTimeKey = "";
        this.selectedTime = "";
        this.calendar = Calendar.getInstance();
        this.timeFormat = new SimpleDateFormat("HHmm");
        this.classNo = "";
    }

    private void initData() {
        this.userInfo = SessionManager.getInstance(this).getUserInfo();
        ClassInfo classInfo = SessionManager.getInstance(this).getClassInfo(this);
        // Without class info the method stops before views are bound or settings loaded, and
        // confirming the dialog closes the screen.
        if (classInfo == null) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("班級資料異常").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    HMBookTeaSettingActivity.this.onTopBarBack();
                }
            }).show();
            return;
        }

        this.classNo = classInfo.getClassNo();
        // Keys are built by appending, so initData must run only once per instance. For class
        // "701" this gives "clm2_sign_disable_701" and an autoTimeKey of
        // "clm2_auto_time_enable_701_time".
        this.signDisableKey += classInfo.getClassNo();
        this.messageEnableKey += classInfo.getClassNo();
        this.autoTimeEnableKey += classInfo.getClassNo();
        this.autoTimeKey = String.format("clm2_auto_time_enable_%s_time", new Object[]{classInfo.getClassNo()});
        Logger.log(this.simpleName, "key1 = " + this.signDisableKey);
        Logger.log(this.simpleName, "key2 = " + this.messageEnableKey);
        // Views are bound before the listener is attached and before loading, because both the
        // listener and the "getText" reply use these fields.
        this.showFragment("設定");
        this.bindViews();
        this.setupListeners();
        this.loadSettings();
    }

    private void bindViews() {
        this.signLayout = (RelativeLayout) this.findViewById(R.id.layout1);
        this.messageLayout = (RelativeLayout) this.findViewById(R.id.layout2);
        this.autoTimeLayout = (RelativeLayout) this.findViewById(R.id.layout3);
        this.signSwitch = (Switch) this.findViewById(R.id.switch1);
        this.messageSwitch = (Switch) this.findViewById(R.id.switch2);
        this.autoTimeSwitch = (Switch) this.findViewById(R.id.switch3);
        this.timeText = (AlleTextView) this.findViewById(R.id.timeText);
    }

    /**
     * Only the auto-time switch gets a listener. Turning it on opens a picker; turning it off
     * leaves selectedTime as it was.
     */
    private void setupListeners() {
        this.autoTimeSwitch.setOnClickListener(new View.OnClickListener() {
            // Pads both parts to two digits, so 9 and 5 become "0905". Parsing that into calendar
            // makes the next picker open at this time. If parsing fails, the trace is printed and
            // the shown time is unchanged. The seconds value is ignored.
            private void onTimeSet(TimePickerDialog TPD, int hourOfDay, int minute, int second) {
                String hour = String.valueOf(hourOfDay);
                String min = String.valueOf(minute);
                if (hourOfDay < 10) {
                    hour = "0" + hour;
                }

                if (minute < 10) {
                    min = "0" + min;
                }

                HMBookTeaSettingActivity.this.selectedTime = hour + min;

                try {
                    HMBookTeaSettingActivity.this.calendar.setTime(HMBookTeaSettingActivity.this.timeFormat.parse(HMBookTeaSettingActivity.this.selectedTime));
                    HMBookTeaSettingActivity.this.timeText.setText(DateUtil.formatTime(HMBookTeaSettingActivity.this.selectedTime));
                } catch (Exception arg8) {
                    arg8.printStackTrace();
                }

            }

            // Cancelling only drops the picker; the switch stays checked and any earlier
            // selectedTime is kept.
            private void onDialogCancel(DialogInterface dialog) {
                Log.d("TimePicker", "Dialog was cancelled");
                HMBookTeaSettingActivity.this.timePicker = null;
            }

            @Override
            public void onClick(View v) {
                if (HMBookTeaSettingActivity.this.autoTimeSwitch.isChecked()) {
                    // The picker opens at calendar's hour and minute in 24-hour mode.
                    HMBookTeaSettingActivity.this.timePicker = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> onTimeSet(view, hourOfDay, minute, second),
                            HMBookTeaSettingActivity.this.calendar.get(Calendar.HOUR_OF_DAY), HMBookTeaSettingActivity.this.calendar.get(Calendar.MINUTE), true);
                    // The picker steps by one hour and thirty minutes, so only :00 and :30 can be
                    // chosen, and times are limited to 14:00 through 22:00.
                    HMBookTeaSettingActivity.this.timePicker.setTimeInterval(1, 30, 10);
                    HMBookTeaSettingActivity.this.timePicker.setMinTime(14, 0, 0);
                    HMBookTeaSettingActivity.this.timePicker.setMaxTime(22, 0, 0);
                    HMBookTeaSettingActivity.this.timePicker.setOnCancelListener(dialog -> onDialogCancel(dialog));
                    HMBookTeaSettingActivity.this.timePicker.show(HMBookTeaSettingActivity.this.getSupportFragmentManager(), "sTimePickerDialog");
                }

            }
        });
    }

    /**
     * Adds the title fragment if the container is empty and replaces it otherwise; both branches
     * build it the same way.
     */
    private void showFragment(String title) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            this.titleFragment = FragmentFactory.newInstance(title, 61);
            fragmentTransaction.add(R.id.modeltopLayout, this.titleFragment);
            fragmentTransaction.commit();
        } else {
            this.titleFragment = FragmentFactory.newInstance(title, 61);
            fragmentTransaction.replace(R.id.modeltopLayout, this.titleFragment);
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onTopBarBack() {
        this.finish();
    }

    @Override
    public void onTopBarAction() {
        this.saveSettings();
    }

    @Override
    public void onSuccess(JSONArray result, String ApiName, JSONObject extraParam) {
        Logger.log(this.simpleName, "ApiName = " + ApiName + " para = " + result + " extra = " + extraParam);
    }

    @Override
    public void onFail(String ApiName, String returnCode, JSONObject extraParam) {
        Logger.log(this.simpleName, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + extraParam);

        try {
            String message;
            if (extraParam.has("message")) {
                message = extraParam.getString("message");
            } else {
                message = this.getString(R.string.unkoown_error);
            }

            message = message.substring(message.indexOf(":") + 1);
            (new AlertDialog.Builder(this)).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, (DialogInterface.OnClickListener) null).show();
            if ("getText".equals(ApiName)) {
                ;
            }
        } catch (Exception arg5) {
            arg5.printStackTrace();
        }

    }

    @Override
    public void onTopBarSecondaryAction() {
        this.onTopBarBack();
    }

    @Override
    public void onSuccess(String ApiName, String returnCode, JSONObject para, JSONArray extraParam) throws JSONException {
        Logger.log(this.simpleName, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + extraParam + " extra = " + para);
        switch (ApiName) {
            case "getText":
                JSONObject alleText = HMBookListActivity.localizeEnableJson(this, para);
                boolean isSingEnable = alleText.optBoolean(this.signDisableKey);
                boolean isMessageEnable = alleText.optBoolean(this.messageEnableKey);
                this.signSwitch.setChecked(!isSingEnable);
                this.messageSwitch.setChecked(isMessageEnable);
                boolean isTeacherSignEnable = alleText.optBoolean("clm2_teacher_sign");
                boolean isTeacherMessageEnable = alleText.optBoolean("clm2_teacher_message");
                // setVisibility 0 is VISIBLE and 8 is GONE.
                if (isTeacherSignEnable) {
                    this.signLayout.setVisibility(0);
                } else {
                    this.signLayout.setVisibility(8);
                }

                boolean isAutoTimeEnabled = alleText.optBoolean("clm2_teacher_auto_time");

                // The auto-time row needs the feature flag, an authorized session and a stored
                // value for this class's key. Without the flag or authorization, the switch and
                // time text are not updated.
                if (!isAutoTimeEnabled || !SessionManager.getInstance(this).isAuthorized()) {
                    this.autoTimeLayout.setVisibility(8);
                    break;
                }

                if (alleText.has(this.autoTimeEnableKey)) {
                    this.autoTimeLayout.setVisibility(0);
                    boolean isAutoTimeOn = alleText.optBoolean(this.autoTimeEnableKey);
                    this.autoTimeSwitch.setChecked(isAutoTimeOn);
                    if (isAutoTimeOn) {
                        // optString gives an empty string when no time is stored.
                        this.selectedTime = alleText.optString(this.autoTimeKey);
                        this.timeText.setText(DateUtil.formatTime(this.selectedTime));
                    } else {
                        this.timeText.setText("");
                    }
                } else {
                    this.autoTimeLayout.setVisibility(8);
                }
                break;
            case "insertText":
                // Reloading after a save shows the values as the server now holds them.
                this.loadSettings();
                Toast.makeText(this, "儲存成功", 1).show();
        }

    }

    @Override
    public void onFailure(JSONObject para, String returnCode) {

    }

    /**
     * Sends only the class number. The reply is handled under "getText" in onSuccess. This needs
     * session, which onCreate sets before initData.
     */
    protected void loadSettings() {
        JSONObject jsonpara = new JSONObject();

        try {
            jsonpara.put("clsno", this.classNo);
            (new AuthApi(this)).postRequestWithParam("getText", this.session.getServerUrl(), "web-clm2/service/oauth_data/text/select", jsonpara, this.session.getAccessToken());
        } catch (Exception arg3) {
            arg3.printStackTrace();
        }

    }

    /**
     * Sends one entry per setting, each "1" or "0" in text_content under its class key. The reply
     * is handled under "insertText" in onSuccess.
     */
    protected void saveSettings() {
        JSONObject jsonpara = new JSONObject();

        try {
            JSONArray mJarray = new JSONArray();
            // The sign setting is stored as a disable flag, so the switch state is inverted
            JSONObject array0 = new JSONObject();
            array0.put("text_content", this.signSwitch.isChecked() ? "0" : "1");
            array0.put("text_title", this.signDisableKey);
            mJarray.put(array0);
            JSONObject array1 = new JSONObject();
            array1.put("text_content", this.messageSwitch.isChecked() ? "1" : "0");
            array1.put("text_title", this.messageEnableKey);
            mJarray.put(array1);
            JSONObject array2 = new JSONObject();
            array2.put("text_content", this.autoTimeSwitch.isChecked() ? "1" : "0");
            array2.put("text_title", this.autoTimeEnableKey);
            // Sent even when the switch is off, as user id and time, such as "T01,1430"; the time
            // part is empty if none was ever picked or loaded.
            array2.put("text_content_1", String.format("%s,%s", this.userInfo.getUserId(), this.selectedTime));
            mJarray.put(array2);
            jsonpara.put("texts", mJarray);
            (new AuthApi(this)).postRequestWithParam("insertText", this.session.getServerUrl(), "web-clm2/service/oauth_data/text/insert", jsonpara, this.session.getAccessToken());
        } catch (Exception arg5) {
            arg5.printStackTrace();
        }

    }

    /**
     * session is set before initData because loadSettings uses it, and the layout is set first so
     * bindViews can find the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        (this.session = SchoolApp.getInstance()).addActivity(this);
        this.setContentView(R.layout.models_hm_book_tea_setting);
        this.initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press closes the screen; held-key repeats go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onTopBarBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
