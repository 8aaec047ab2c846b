/*
 * Main energy-management screen for a school. onCreate calls initData, which builds the progress
 * dialog, toolbar, views and click listeners, then calls checkProgram. Only when the program code
 * is "4" does it request the info and the dashboard; otherwise it opens EmsClsMainActivity and
 * finishes. Each onResume repeats the check and requests groups and status. Every response comes
 * back through onSuccess, which dispatches on the api name to update the dashboard views, fill the
 * WidgetCache singleton with groups and conditioners, or store eschno for the map and statistics
 * screens. Failures dismiss the progress dialog and show an alert with the server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.net.EmsApi;
import app.util.DateUtil;
import app.widget.GaugeChartView;
import widget.WidgetCache;
import data.PreferenceHelper;
import app.session.SessionManager;
import model.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class EmsSchMainActivity extends AppCompatActivity implements UploadResultHandler {

	/**
	 * Simple class name used as the log tag, for example "a.b.EmsSchMainActivity" becomes
	 * "EmsSchMainActivity".
	 */
	private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

	private CardView notifyCardView; // 通知卡片
	private CardView warningCardView; // 警告卡片
	private CardView airCardView; // 室外機卡片
	private CardView groupCardView; // 群組卡片
	private CardView scheduleCardView; // 排程卡片
    private CardView elecStatCardView;// 電子統計表
    private CardView mapCardView;// 冷氣地圖
	private CardView addValueCardView; // 監測值加工卡片
    private CardView chartCardView; // 儀表板
    private GaugeChartView chartView; // 圓形圖

    private AlleTextView notifyText;
    private AlleTextView timeText;
    private AlleTextView nameText;
    private AlleTextView updateTimeText;
    AlleTextView urlText;


    private AlleTextView normalText; // 正常文字
    private AlleTextView allCountText; // 總用電數
    private AlleTextView allCountUnitText; // 總用電數單位
    private AlleTextView airCountText; // 冷氣用電數
    private AlleTextView airCountUnitText; // 冷氣用電數單位
    private AlleTextView renewCountText; // 綠能用電數
    private AlleTextView renewCountUnitText; // 綠能用電數單位

	private AlleTextView workingText; // 運轉數


    private ProgressDialog progressDialog;

	private SchoolApp schoolApp;
	private UserInfo dataStore;
	/**
	 * Replaced by checkProgram on every create and resume. Only the value "4" keeps this screen
	 * open.
	 */
	private String progCode = "1";
    /**
     * Stays empty until a "getEschno" response arrives, so a map or statistics card tapped before
     * that passes "".
     */
    private String eschno = "";


	/**
	 * Shows 0 as "0", lifts any value below 0.01 (negatives included) to "0.01", and gives two
	 * decimals below 100 and none from 100 up. For example, 12.5 gives "12.50" and 1234.6 gives
	 * "1235".
	 */
	private String formatPower(double power) {
        if (power == 0) return "0";
        if (power < 0.01) return "0.01";
        if (power < 100) return String.format("%.2f", power);
        return String.format("%.0f", power);
    }

	private void initData(){
        schoolApp = SchoolApp.getInstance();
        dataStore = SessionManager.getInstance(this).getUserInfo();

        // The dialog must exist before requestDashboard calls show on it. updateDashboard and
        // onFailure dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        initToolbar();
        initViews();
        setClickListeners();
        // A false result means the activity is already handing off to EmsClsMainActivity, so no
        // requests are sent.
        if(checkProgram()){
            requestEmsInfo();
            requestDashboard();
        }




    }

    private void onBackClick(View v){
        closeActivity();
    }

	private boolean checkProgram() {
		// The code is looked up in preferences by the "prog_name_en" extra the caller passed.
		progCode = PreferenceHelper.getInstance(this).getProgCode(getIntent().getStringExtra("prog_name_en"));
		if (progCode.equals("4")) {
			return true;
		}else{
			// For any other code, this screen opens EmsClsMainActivity, finishes itself and
			// returns false.
			Intent intent = new Intent(this, EmsClsMainActivity.class);
			startActivity(intent);
			closeActivity();
		}

		return false;
	}

    /**
     * Caches the full conditioner array for widgets, then counts the distinct classrooms that have
     * at least one unit with power_state "1". The map is used as a set, so duplicate classrooms
     * count once. For example, entries {A,"1"}, {A,"1"}, {B,"0"} give 1, and entries with an empty
     * classroom_uuid are skipped.
     */
    private void handleConditioner(JSONArray response) throws JSONException {
        WidgetCache.getInstance().setConditioners(response);

        Map<String, String> classroomSet = new HashMap<>();
        for(int i = 0; i < response.length(); i++) {
            JSONObject json = response.getJSONObject(i);
            String power_state = json.optString("power_state");
            String classroom_uuid = json.optString("classroom_uuid");
            if (!classroom_uuid.isEmpty() && power_state.equals("1")) {
                classroomSet.put(classroom_uuid, "");
            }
        }

        workingText.setText(String.valueOf(classroomSet.size()));

        // 由小工具開啟時直接進入冷氣列表
        boolean emswidget = getIntent().getBooleanExtra("emswidget", false);
        if (emswidget) {
            // The flag is cleared on the activity's intent before the click, so later
            // "getConditioner" responses do not open the list again.
            getIntent().putExtra("emswidget", false);
            airCardView.performClick();
        }
    }

    /**
     * Reads only the first element. An empty array leaves the previous eschno in place.
     */
    private void parseEschno(JSONArray response) throws JSONException {
        if (response.length() > 0) {
            JSONObject json = response.getJSONObject(0);
            eschno = json.optString("eschno");
        }
    }

    private void initViews() {
        chartView = findViewById(R.id.chart_view);
        notifyCardView = findViewById(R.id.notifyCardView);
        warningCardView = findViewById(R.id.warningCardView);
        airCardView = findViewById(R.id.airCardView);
        groupCardView = findViewById(R.id.groupCardView);
        scheduleCardView = findViewById(R.id.scheduleCardView);
        elecStatCardView = findViewById(R.id.elecStatCardView);
        mapCardView = findViewById(R.id.mapCardView);
        addValueCardView = findViewById(R.id.addValueCardView);
        chartCardView = findViewById(R.id.chartCardView);
        notifyText = findViewById(R.id.notifyText);
        timeText = findViewById(R.id.timeText);
        nameText = findViewById(R.id.nameText);
        updateTimeText = findViewById(R.id.updateTimeText);
        urlText = findViewById(R.id.urlText);
        SpannableString content = new SpannableString("能源教材專區");
        // Underlines the whole text, from 0 to its length, so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        urlText.setText(content);

        normalText = findViewById(R.id.normalText);
        allCountText = findViewById(R.id.allCountText);
        allCountUnitText = findViewById(R.id.allCountUnitText);
        airCountText = findViewById(R.id.airCountText);
        airCountUnitText = findViewById(R.id.airCountUnitText);
        renewCountText = findViewById(R.id.renewCountText);
        renewCountUnitText = findViewById(R.id.renewCountUnitText);

        // 運轉數
        workingText = findViewById(R.id.workingText);
    }

    /**
     * Builds a uuid-to-name map for the widget cache and also stores the raw array. If a uuid
     * repeats, the last name wins.
     */
    private void handleEmsGroup(JSONArray response) throws JSONException {
        Map<String, String> emsGroupMap = new HashMap<>();
        for(int i = 0; i < response.length(); i++){
            JSONObject json = response.getJSONObject(i);
            String name = json.optString("name");
            String uuid = json.optString("uuid");
            emsGroupMap.put(uuid, name);
        }

        WidgetCache.getInstance().setGroupNames(emsGroupMap);
        WidgetCache.getInstance().setEmsGroups(response);
    }


	private void setClickListeners() {
        urlText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Uri uri = Uri.parse("https://ecloud.ntpc.edu.tw/Education/Download/List");
                // ACTION_VIEW hands the address to whatever app on the device handles it.
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        airCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsAirListActivity.class);
                startActivity(intent);
            }
        });
        groupCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsGroupMainActivity.class);
                startActivity(intent);
            }
        });
        scheduleCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsScheduleMainActivity.class);
                startActivity(intent);
            }
        });
        addValueCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsAddValueMainActivity.class);
                startActivity(intent);
            }
        });
        mapCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsMapActivity.class);
                // eschno is read when the card is tapped, so it carries the latest parsed value
                // rather than the value at setup.
                intent.putExtra("eschno", eschno);
                startActivity(intent);
            }
        });
        elecStatCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EmsSchMainActivity.this, EmsElectronicMainActivity.class);
                intent.putExtra("eschno", eschno);
                startActivity(intent);
            }
        });
    }

    private void initToolbar() {
        //設置toolbar
        NavigationBarFragment fragment = NavigationBarFragment.newInstance(this);
        View.OnClickListener listener = v -> onBackClick(v);
        fragment.addLeftView(fragment.createImageView(tw.com.gartavan.app.scss12.schteaapp.R.drawable.icon_chevron_left, null, null,-1,listener));
        fragment.setTitle("校園能源管理");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Either adds the toolbar fragment or replaces an existing one, so the container never
        // holds two toolbars.
        if (fm.findFragmentById(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout) == null) {
            ft.add(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout, fragment);
            ft.commit();
        } else {
            ft.replace(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout, fragment);
            ft.commit();
        }
    }

    /**
     * A static field shared across instances and visible to other classes. It is false until a
     * dashboard response sets it, and each response overwrites it.
     */
    public static boolean allowChgScheduleOpTarget;

	private void updateDashboard(JSONArray response) throws JSONException {
        // Any exception from dismiss is swallowed, so the views are still updated.
        try {
            progressDialog.dismiss();
        } catch (Exception ignored){}

        // Only the first element is used. An empty array dismisses the dialog but leaves every
        // view unchanged.
        if ( response.length() > 0) {
            JSONObject json = response.getJSONObject(0);
            // Missing keys give 0 from optInt, NaN from optDouble and "" from optString.
            int contractQuota = json.optInt("contract_demand");
            double totalPower = json.optDouble("power_all");
            int contractLimit = json.optInt("contract_capacity_alarm_percentage");
            double airPower = json.optDouble("power_aircon");
            double renewPower = json.optDouble("power_green_power");
            double contractPercent = json.optDouble("use_power_percentage");
            String excessContract = json.optString("over_contract_notify");
            String excessAlarm = json.optString("over_contract_alarm_notify");
            String updateTime = json.optString("update_time");
            String showNotify = json.optString("demand_notify");
            String notifyContent = json.optString("demand_content");
            // 資料更新時間
            String updateTimeStr = String.format("資料更新時間 %s前", DateUtil.getElapsedTime(updateTime));

            allowChgScheduleOpTarget = json.optBoolean("allow_chg_schedule_op_target");

            allCountText.setText(formatPower(totalPower));// 總用電數
            airCountText.setText(formatPower(airPower));// 冷氣用電數
            renewCountText.setText(formatPower(renewPower));// 綠能用電數
            timeText.setText(DateUtil.formatDateTime(updateTime, false, "8"));
            notifyText.setText(notifyContent);
            updateTimeText.setText(updateTimeStr);
            // The warning state is on when either over-contract flag is "1". Both branches set
            // visibility and all colours, so the previous state never carries over from an earlier
            // response.
            if (excessAlarm.equals("1") || excessContract.equals("1")) {
                normalText.setVisibility(View.GONE);
                warningCardView.setVisibility(View.VISIBLE);
                allCountText.setTextColor(Color.parseColor("#ff5a60"));
                allCountUnitText.setTextColor(Color.parseColor("#ff5a60"));
                chartCardView.setCardBackgroundColor(Color.parseColor("#fff5ef"));
            } else {
                normalText.setVisibility(View.VISIBLE);
                warningCardView.setVisibility(View.GONE);
                allCountText.setTextColor(Color.parseColor("#2f4138"));
                allCountUnitText.setTextColor(Color.parseColor("#2f4138"));
                chartCardView.setCardBackgroundColor(Color.parseColor("#ffffff"));
            }

            // The notice text is shown only when demand_notify is "1".
            if (showNotify.equals("1")) {
                notifyText.setVisibility(View.VISIBLE);
            } else {
                notifyText.setVisibility(View.GONE);
            }
            // The chart values must all be set before updateChart, and invalidate follows so the new
            // values are drawn.
            chartView.setTicks(75);
            chartView.setQuata(contractQuota); // 契約容量
            chartView.setLimit(contractLimit); // 限制契約容量比例
            chartView.setValue(totalPower); // 目前用電
            chartView.setPercent(contractPercent); // 契約容量比例
            chartView.setOver_contract_notify(excessContract);
            chartView.setOver_contract_alarm_notify(excessAlarm);
            chartView.updateChart();
            chartView.invalidate();
        }

	}


    /**
     * Like the other request methods, this sends an empty JSON body with the base URL and auth
     * code. The result comes back asynchronously to onSuccess or onFailure, because this activity
     * is the handler.
     */
    private void requestEmsStatus() {
        JSONObject objs = new JSONObject();

        new EmsApi(this).getStatus(schoolApp.getTargetUrlBase(), objs, schoolApp.getAuthCode());
    }

    private void requestEmsInfo() {
        JSONObject objs = new JSONObject();

        new EmsApi(this).getInfo(schoolApp.getTargetUrlBase(), objs, schoolApp.getAuthCode());
    }

    private void requestEmsGroup() {
        JSONObject objs = new JSONObject();

        new EmsApi(this).getGroup(schoolApp.getTargetUrlBase(), objs, schoolApp.getAuthCode());
    }


	public void closeActivity(){
		finish();
	}


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SchoolApp.getInstance().addActivity(this);

		setContentView(R.layout.models_ems_sch_main);
		
		initData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeActivity();
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so groups and status are fetched on first display and
		// again each time the screen returns to the foreground.
		if(checkProgram()) {
            requestEmsGroup();
            requestEmsStatus();
        }
	}

	//核心
	@Override
	public void onSuccess(JSONArray response, String apiName, JSONObject request) throws JSONException {

		Logger.log(className,"ApiName = "+apiName+" para = "+response );

		// Api names not listed here fall through to default and are ignored.
		switch (apiName){
            case "get_dashboard":
                updateDashboard(response);
                break;

            case "getEmsGroup":
                handleEmsGroup(response);
                break;
            case "getConditioner":
                handleConditioner(response);
                break;
            case "getEschno":
                parseEschno(response);
                break;
			default:
				break;
		}

	}

	protected void requestDashboard() {
        // The dialog is shown before the request. It is closed later by updateDashboard or
        // onFailure.
        progressDialog.show();
        try {
            JSONObject objs = new JSONObject();
            new EmsApi(this)
                    .getDashboard(SchoolApp.getInstance().getTargetUrlBase(), objs, SchoolApp.getInstance().getAuthCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject result, String apiName) {
		try {
            progressDialog.dismiss();
            String msg;
            if (result.has("message")) {
                msg = result.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            //get hint string
            msg = msg.substring(msg.indexOf(":") + 1);

			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(msg)
					.setPositiveButton(R.string.confirm, null).show();
      }catch (Exception e){
			e.printStackTrace();
      }
    }
}
