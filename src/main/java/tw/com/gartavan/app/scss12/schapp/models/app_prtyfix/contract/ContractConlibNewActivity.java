/*
 * Builds a form for one "conlib" entry under a contract number and posts it to the server, either
 * as a new entry or, when the launching intent says so, as an edit of an existing one. onCreate
 * sets up the title bar and then runs init, which reads the intent, finds and styles the views,
 * wires the picker buttons, fills defaults and then overlays any stored values, so edited data
 * replaces the defaults. Dates are kept as "yyyyMMdd" and times as "HHmm" in fields that the
 * pickers rewrite and submit reads. Saving from the title bar builds a JSON body and posts it
 * under the API name "insertconlib", and the success callbacks return RESULT_OK and close the
 * screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.core.FragmentFactory;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.UserInfo;

import app.session.SessionManager;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import app.net.AuthApi;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Acts as its own listener for both callback interfaces the network layer reports through.
 */
public class ContractConlibNewActivity extends AppCompatActivity implements ApiCallback, UploadResultHandler {

    private SchoolApp schoolApp;
    private UserInfo userInfo;

    private EditText libNameEdit;
    private LinearLayout sdateBtn, edateBtn, stimeBtn, etimeBtn;
    private TextView sdateText, edateText, stimeText, etimeText;

    private RadioButton v1Radio, v2Radio;
    private Spinner daySpinner;

    /**
     * Contract number from the intent, sent as cnt_no on every save; getStringExtra gives null
     * when the extra is absent.
     */
    private String cntNo;
    /**
     * True only when the intent's isUpdate extra is set; then conlibJson holds the stored entry
     * and submit adds its id.
     */
    private boolean isUpdate;
    private JSONObject conlibJson;

    /**
     * Current picker values: setDefaultValues fills them, bindSpinnerAndValues may replace them,
     * the picker listeners rewrite them and submit sends them unchanged.
     */
    private String sdate, edate, stime, etime;

    /**
     * Opens a date dialog preset to date in yyyyMMdd form; type "s" sends the choice to the start
     * field and label, "e" to the end ones, and any other value drops it.
     */
    private void showDatePicker(String date, String type) {
        // 创建一个日历实例并设置为指定的日期
        Calendar calendar = Calendar.getInstance();

        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        try {
            // If date cannot be parsed, the exception is only printed and the calendar keeps the
            // current date, so the dialog opens on today.
            calendar.setTime(df.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 创建 DatePickerDialog，并设置默认日期为指定日期
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String _y = String.valueOf(year);
                        // monthOfYear counts from 0, so 1 is added, and a zero is padded while the
                        // month number is below 10; for example monthOfYear 2 and dayOfMonth 5
                        // give "03" and "05".
                        String _m = String.valueOf(monthOfYear+1);
                        String _d = String.valueOf(dayOfMonth);
                        _m = monthOfYear < 9 ? "0" + _m : _m;
                        _d = dayOfMonth < 10 ? "0" + _d : _d;

                        // Joined as yyyyMMdd, the same form the parser above reads, so the next
                        // dialog opens on this choice.
                        String date = _y + _m + _d;

                        if (type.equals("s")) {
                            sdate = date;
                            String strDate = DateUtil.formatDate(sdate,false,"7");
                            sdateText.setText(strDate);
                        } else if (type.equals("e")) {
                            edate = date;
                            String strDate = DateUtil.formatDate(edate, false,"7");
                            edateText.setText(strDate);
                        }
                    }
                },
                calendar.get(Calendar.YEAR),  // 年
                calendar.get(Calendar.MONTH),  // 月
                calendar.get(Calendar.DAY_OF_MONTH)  // 日
        );

        // 显示 DatePickerDialog
        datePickerDialog.show();
    }

    /**
     * Opens a 24-hour time dialog; as in showDatePicker, type "s" or "e" picks which field and
     * label take the result.
     */
    private void showTimePicker(String time, String type) {

        // The time is in "HHmm" form. For example, "0830" gives hour 8 and minute 30. A time
        // shorter than four characters opens the picker on the current time.
        int hour;
        int minute;
        if (time != null && time.length() >= 4) {
            // Precondition: the first four characters are digits, or parseInt throws
            // NumberFormatException.
            hour = Integer.parseInt(time.substring(0,2));
            minute = Integer.parseInt(time.substring(2,4));
        } else {
            Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }

        // 创建 TimePickerDialog，并设置默认时间为指定时间
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {

                        System.out.println("hourOfDay = " + hourOfDay);
                        System.out.println("minute = " + minuteOfHour);
                        String _h = String.valueOf(hourOfDay);
                        String _m = String.valueOf(minuteOfHour);
                        // Both parts are padded to two digits, so hour 9 and minute 5 become
                        // "0905".
                        _h = hourOfDay < 10 ? "0" + _h : _h;
                        _m = minuteOfHour < 10 ? "0" + _m : _m;
                        String time = _h + _m;

                        if (type.equals("s")) {
                            stime = time;
                            stimeText.setText(DateUtil.formatTime(stime));
                        } else if (type.equals("e")) {
                            etime = time;
                            etimeText.setText(DateUtil.formatTime(etime));
                        }

                    }
                },
                hour,
                minute,
                true  // 是否使用24小时制
        );

        // 显示 TimePickerDialog
        timePickerDialog.show();
    }

    /**
     * step1:Get data from views
     * step2:Set the values into JSONObject
     * step3:Transmit the value into server
     */
    private void submit() {

        // An empty name stops the save with a toast and sends no request.
        if (libNameEdit.getText().length()<1) {
            Toast.makeText(this, "請輸入類別名稱", Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject p = new JSONObject();
        try {
            p.put("cnt_no", cntNo);
            p.put("mlibname", libNameEdit.getText().toString());
            p.put("malib", "1");
            p.put("sdate", this.sdate);
            p.put("edate", this.edate);
            p.put("stime", this.stime);
            p.put("etime", this.etime);
            // fixtype is "2" only when the second radio is checked, and "1" otherwise, including
            // when neither is checked.
            p.put("fixtype", v2Radio.isChecked() ? "2":"1");
            p.put("fixway", 1);
            // The spinner position equals the day count, because item i is built for i days and
            // item 0 is the no-limit entry.
            p.put("day", daySpinner.getSelectedItemPosition());

            if (isUpdate) {
                // Only edits carry conlib_id, read from the stored entry's id; a new entry omits
                // the key.
                p.put("conlib_id", conlibJson.getInt("id"));
            }

        } catch (JSONException e) {
            // A JSON error is only printed; the request below still goes out with whatever keys
            // were put before it.
            e.printStackTrace();
        }

        // Call the server API
        AuthApi api = new AuthApi(this);
        // The reply comes back through the callbacks below keyed by the first argument, so this
        // API name must match their case labels.
        api.postRequestWithParam("insertconlib", schoolApp.getTargetUrlBase(), "web-prtyfix/service/oauth_data/conlib/insert", p, schoolApp.getAccessToken());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_conlib_new);

        // 將 Activity 加入 SchoolApp 管理清單中
        SchoolApp.getInstance().addActivity(this);

        // 請在此設置頁面標題(Right is a custom Titlebar Fragment):
        setupTitleBar();

        // Initialize the data
        init();

    }


    /**
     * 初始化指令 Initialize the data.
     */
    private void init() {

        schoolApp = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();

        // Steps run in dependency order: readIntent sets isUpdate and conlibJson, findViews must
        // come before styling and listeners, and setDefaultValues must come before
        // bindSpinnerAndValues so stored values replace the defaults.
        readIntent();

        findViews();

        styleViews();

        setListeners();

        setDefaultValues();

        bindSpinnerAndValues();

    }

    private void setDefaultValues() {
        // The start date comes from DateUtil.currentDate and the end from offsetDate on it by 1,
        // with a 0800 to 1700 time span; each label is formatted from these same fields.
        sdate = DateUtil.currentDate(8);
        edate = DateUtil.offsetDate(sdate,1);

        stime = "0800";
        etime = "1700";
        sdateText.setText(DateUtil.formatDate(sdate,false,"7"));
        edateText.setText(DateUtil.formatDate(edate,false,"7"));
        stimeText.setText(DateUtil.formatTime(stime));
        etimeText.setText(DateUtil.formatTime(etime));

    }


    // 定義點擊事件的具體邏輯
    private void onBackClicked(View view) {
        // 定義返回按鈕的行為
        this.closePage();
    }

    private void onSaveClicked(View view) {
        // 定義保存按鈕的行為
        this.saveConlib();
    }

    private void styleViews() {
        // Gives the name field and all four picker rows the same white rounded box with a grey
        // outline and padding.
        DrawableBuilder.getInstance(this).solidColorHex("#ffffff").cornerRadiusPx(5f).strokeHex(1f, "#AAAAAA").padding(10f, 10f, 10f, 10f).applyToViews(new View[]{libNameEdit, sdateBtn, edateBtn, stimeBtn, etimeBtn});
    }

    private void bindSpinnerAndValues() {

        // day stays "0" for new entries, which selects the first, no-limit item.
        String day = "0";
        String[] spinnerItems = new String[31];
        int selidx = 0;

        if (isUpdate) {
            try {

                if (conlibJson.has("day")) {
                    day = conlibJson.getString("day");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 您可以設置 Spinner 的選項列表。
        for (int i=0; i<31; i++) {
            // Builds 31 labels: index 0 is the no-limit entry and index i reads as i days, so the
            // position and the day count match.
            if (i==0) {
                spinnerItems[i] = "無期限";
            } else {
                spinnerItems[i] = String.valueOf(i).concat("天");
            }

            if (isUpdate) {
                // The stored day is compared as text with each index, so a value outside 0 to 30
                // or written another way, such as "07", leaves selidx at 0.
                if (day.equals(String.valueOf(i))) {
                    selidx = i;
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item2, spinnerItems);
        daySpinner.setAdapter(adapter);
        daySpinner.setSelection(selidx);

        if (isUpdate) {
            try {
                libNameEdit.setText(conlibJson.optString("mlibname"));

                // Missing dates fall back as in setDefaultValues, while missing times become empty
                // strings, which formatTime receives here and showTimePicker later opens as the
                // current time.
                sdate = conlibJson.has("sdate") ? conlibJson.getString("sdate") : DateUtil.currentDate(8);
                edate = conlibJson.has("edate") ? conlibJson.getString("edate") : DateUtil.offsetDate(sdate,1);
                stime = conlibJson.has("stime") ? conlibJson.getString("stime") : "";
                etime = conlibJson.has("etime") ? conlibJson.getString("etime") : "";

                sdateText.setText(DateUtil.formatDate(sdate,false, "7"));
                edateText.setText(DateUtil.formatDate(edate,false, "7"));
                stimeText.setText(DateUtil.formatTime(stime));
                etimeText.setText(DateUtil.formatTime(etime));

                // Any fixtype other than "2", including a missing one, checks the first radio.
                if (conlibJson.optString("fixtype").equals("2")) {
                    v2Radio.setChecked(true);
                } else {
                    v1Radio.setChecked(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void findViews() {

        libNameEdit = (EditText) findViewById(R.id.mlibnameEdit);
        sdateBtn = (LinearLayout) findViewById(R.id.sdateBtn);
        edateBtn = (LinearLayout) findViewById(R.id.edateBtn);
        stimeBtn = (LinearLayout) findViewById(R.id.stimeBtn);
        etimeBtn = (LinearLayout) findViewById(R.id.etimeBtn);

        sdateText = (TextView) findViewById(R.id.sdateText);
        edateText = (TextView) findViewById(R.id.edateText);
        stimeText = (TextView) findViewById(R.id.stimeText);
        etimeText = (TextView) findViewById(R.id.etimeText);

        v1Radio = (RadioButton) findViewById(R.id.v1Radio);
        v2Radio = (RadioButton) findViewById(R.id.v2Radio);

        daySpinner = (Spinner) findViewById(R.id.daySpin);

    }


    private void setListeners() {

        // Each picker opens on the field's value read at click time, so an earlier pick is shown
        // again.
        sdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(sdate, "s");
            }
        });

        edateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(edate, "e");
            }
        });

        stimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(stime, "s");
            }
        });

        etimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(etime, "e");
            }
        });

    }


    /**
     * Finishes without setting a result, so the caller gets the default cancelled result.
     */
    public void closePage() {
        this.finish();
    }

    /**
     * Target of the title bar's save item; all checks happen in submit.
     */
    public void saveConlib() {
        this.submit();
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject para, JSONArray data) {
        Logger.log("FixaplyNewActivity", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + data + " extra = " + para);

        // Only "insertconlib" is handled; any other API name is logged and ignored.
        switch (apiName) {

            case "insertconlib":
                // The result is set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                break;

        }

    }

    @Override
    public void onFail(String apiName, String returnCode, JSONObject errMsg) {
        Logger.log("FixaplyNewActivity", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + errMsg);
        try {
            // Falls back to the unknown-error string resource when the response has no message
            // key.
            String message = errMsg.has("message") ? errMsg.getString("message") : this.getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "code: text" becomes " text"; with no
            // colon indexOf gives -1 and the whole message stays.
            message = message.substring( message.indexOf(":") + 1 );
            // The trimmed message goes only to standard output; nothing is shown to the user.
            System.out.println("message = " + message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        cntNo = intent.getStringExtra("cnt_no");
        isUpdate = intent.getBooleanExtra("isUpdate", false);
        System.out.println("isUpdate = " + isUpdate);

        if (isUpdate) {
            // The entry arrives as a JSON string whose "list" array holds it first; a missing or
            // empty list gives an empty object, so later reads fall back to defaults.
            String eqipData = intent.getStringExtra("eqipData");
            try {
                JSONObject jeqipData = new JSONObject(eqipData);
                JSONArray eqip = jeqipData.has("list") ? jeqipData.getJSONArray("list") : new JSONArray();
                System.out.println("eqip = " + eqip);

                this.conlibJson = eqip.length() > 0 ? eqip.getJSONObject(0) : new JSONObject();
                System.out.println("eqipData = " + this.conlibJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press, not an auto-repeat, closes the screen, and it sets no result.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) ) {
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onSuccess(JSONArray data, String apiName, JSONObject para) {
        // Success callback of the other implemented interface, with the same handling of
        // "insertconlib" as the one above.
        Log.i("FixaplyNewActivity", "ApiName = " + apiName + " para = " + data + " extra = " + para);

        switch (apiName) {

            case "insertconlib":
                setResult(RESULT_OK);
                finish();
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                break;

        }

    }

    @Override
    public void onFailure(JSONObject data, String apiName) {
        // Same message lookup and trimming as onFail, again printed only to standard output.
        Log.e("FixaplyNewActivity", "ApiName = " + apiName + " para = " + data);
        try {
            String message = data.has("message") ? data.getString("message") : this.getString(R.string.unkoown_error);
            message = message.substring( message.indexOf(":") + 1 );
            System.out.println("message = " + message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 設置 Titlebar 在頁面上，將 NavigationBarFragment 加入到 modeltopLayout 容器中。
     */
    public void setupTitleBar() {
        // The left chevron closes the page and the right save item submits the form.
        NavigationBarFragment df = NavigationBarFragment.newInstance(this);

        //定義View.OnClickListener事件:

        View.OnClickListener leftOnClick = v -> {
            onBackClicked(v);
        };

        View.OnClickListener rightOnClick = v -> {
            onSaveClicked(v);
        };


        // create views in parameters
        float imgsize = getResources().getDimension(R.dimen.pic_size);
        float fontSize = getResources().getDimension(R.dimen.text_size_title);
        float space = getResources().getDimension(R.dimen.margin_plus_half);

        Integer vWhite = -1;
        ImageView v1 = df.createImageView(R.drawable.icon_chevron_left, null, null, vWhite, leftOnClick);
        LinearLayout v2 = df.createItemLayout(R.drawable.icon_content_save,  imgsize, imgsize, vWhite, "儲存", fontSize, vWhite, rightOnClick);


        df.addLeftView(v1);
        df.addRightView(v2, space);

        df.setTitle( "專案合約新增" );

        //Add a fragment to fragment manager
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The first call adds the bar; if the container already holds a fragment it is replaced
        // and the change goes on the back stack, and commitAllowingStateLoss lets the commit run
        // even after the state is saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, df);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, df);
            fragmentTransaction.addToBackStack(FragmentFactory.class.getSimpleName());
            fragmentTransaction.commitAllowingStateLoss();
        }

    }


}
