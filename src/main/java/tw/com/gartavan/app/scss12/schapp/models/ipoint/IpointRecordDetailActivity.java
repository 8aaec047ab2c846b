/*
 * Shows one point record. The intent carries two JSON strings, an activity object and a record
 * object, which are parsed into fields, then the views are located, a top-bar fragment is
 * installed and the record's fields are written into the views. Setup runs once, from onCreate
 * through initAndBind, and the two parsed objects are the state that the fill steps share.
 * Reason-type and point-limit text comes from looking up the record's ids in AppInfo maps.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.SchoolApp;

import model.UserInfo;
import model.ClassInfo;

import app.util.DateUtil;

import app.session.SessionManager;

import base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class IpointRecordDetailActivity extends BaseActivity implements ApiCallback4 {

	private SchoolApp dataManager;
	private UserInfo userInfo;
	private ProgressDialog progressDialog;

	private LinearLayout memoLayout;
	private ImageView iconImage;
	private ImageView picImage;
	private AlleTextView activityNameView, teacherNameView, reasonView,  typeView, dateView, memoView, pointView, giverView, uuidView, limitView;

	private JSONObject dataJson;
	private JSONObject objectJson;

	/**
	 * Reads the "data" and "object" extras into dataJson and objectJson. Malformed JSON falls back
	 * to an empty object, so later optString and optInt reads return "" or 0 instead of throwing.
	 */
	private void parseIntentExtras() {
		Intent intent = getIntent();
		String dataStr = intent.getStringExtra("data");
		String objectStr = intent.getStringExtra("object");
		try {
			dataJson = new JSONObject(dataStr);
		} catch (JSONException e) {
			e.printStackTrace();
			dataJson = new JSONObject();
		}
		try {
			objectJson = new JSONObject(objectStr);
		} catch (JSONException e) {
			e.printStackTrace();
			objectJson = new JSONObject();
		}
	}

	/**
	 * The order is required: the extras must be parsed and the views found before
	 * fillRecordDetails reads objectJson and writes to views such as memoLayout.
	 */
	private void initAndBind() {
		dataManager = SchoolApp.getInstance();
		userInfo = SessionManager.getInstance(this).getUserInfo();
		progressDialog = new ProgressDialog(this);

		parseIntentExtras();
		findViews();
		setupExtras();
		showHistoryFragment();
		fillRecordDetails();

		activityNameView.setText(dataJson.optString("activity_name"));
		// The name comes from AppInfo.userJson, falling back to the session user's name, and it is
		// prefixed with the class name when class info exists.
		if (AppInfo.hasClassInfo()) {
			ClassInfo classInfo = SessionManager.getInstance(this).getClassInfo(this);
			teacherNameView.setText(String.format("%s %s %s", classInfo.getClassName(), userInfo.getTitle(), AppInfo.userJson.optString("name", userInfo.getName())));
		} else {
			teacherNameView.setText(String.format("%s %s", userInfo.getTitle(), AppInfo.userJson.optString("name", userInfo.getName())));
		}

	}

	private void fillRecordDetails() {
		String uuid = objectJson.optString("uuid");
		String date = objectJson.optString("date");
		String reason_type_id = objectJson.optString("reason_type_id");
		String picture = objectJson.optString("picture");
		int point = objectJson.optInt("point");
		String give_name = objectJson.optString("give_name");
		String give_role = objectJson.optString("give_role");
		String limit_id = objectJson.optString("point_limit_id");
		String reason = objectJson.optString("reason");
		String giver;
		// "01": points given by a person; otherwise given by the system
		if (objectJson.optString("point_type_id").equals("01")) {
			// Maps the giver's role code to a display label. Any code other than sch, std or par
			// gives an empty label.
			switch (give_role) {
				case "sch":
					give_role = "老師";
					break;
				case "std":
					give_role = "學生";
					break;
				case "par":
					give_role = "家長";
					break;
				default:
					give_role = "";
					break;
			}
			// With give_name "A", role "sch" and point 5 this yields "A老師 給點". Since the test is
			// point > 0, a zero-point record is labelled as a deduction.
			giver = String.format("%s%s %s", give_name, give_role, point > 0 ? "給點" : "扣點");
		} else {
			giver = point > 0 ? "系統入點" : "系統扣點";
			// Records given by the system hide the memo row.
			memoLayout.setVisibility(View.GONE);
		}
		reasonView.setText(reason);
		typeView.setText(AppInfo.reasonTypes.get(reason_type_id));
		dateView.setText(DateUtil.formatDate(date, true, "yyyy-MM-dd HH:mm:ss"));
		memoView.setText(objectJson.optString("memo"));
		// A point of -3 is shown as "-3點", keeping its sign.
		pointView.setText(String.format("%s點", point));
		giverView.setText(giver);
		uuidView.setText(uuid);
		limitView.setText(AppInfo.pointLimits.get(limit_id));

		// A blank picture leaves picImage unchanged. Otherwise the relative path is appended to
		// the app's target URL base, and the placeholder shows until Glide finishes loading.
		if (!StringUtil.isBlank(picture)) {
			String url = dataManager.getTargetUrlBase().concat(picture);
			Glide.with(this).load(url).placeholder(R.drawable.icon_picture).into(picImage);
		}
	}

	private void findViews() {
		memoLayout = findViewById(R.id.linear_memo);
		iconImage = findViewById(R.id.img_icon);
		activityNameView = findViewById(R.id.tv_activity_name);
		teacherNameView = findViewById(R.id.tv_teacher_name);
		reasonView = findViewById(R.id.tv_reason);
		typeView = findViewById(R.id.tv_type);
		dateView = findViewById(R.id.tv_date);
		memoView = findViewById(R.id.tv_memo);
		pointView = findViewById(R.id.tv_point);
		giverView = findViewById(R.id.tv_giver);
		uuidView = findViewById(R.id.tv_uuid);
		limitView = findViewById(R.id.tv_limit);
		picImage = findViewById(R.id.img_pic);
	}

	private void setupExtras() {

	}

	/**
	 * Adds the fragment when the container is empty and replaces it otherwise, so repeated calls
	 * keep one fragment in modeltopLayout.
	 */
	private void showHistoryFragment() {
		FragmentManager mFragMan = getSupportFragmentManager();
		FragmentTransaction mFragTransaction = mFragMan.beginTransaction();

		if (mFragMan.findFragmentById(R.id.modeltopLayout) == null) {
			mFragTransaction.add(R.id.modeltopLayout, FragmentFactory.newInstance("IPoint-積點歷程", 4));
			mFragTransaction.commit();
		} else {
			mFragTransaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance("IPoint-積點歷程", 4));
			mFragTransaction.commit();
		}
	}

	@Override
	public void onTopBarBack() {
		// The top-bar back action just closes this screen.
		finish();
	}

	@Override
	public void onTopBarAction() {

	}

	@Override
	public void onTopBarSecondaryAction() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipoint_record_detail);
		// Registers this activity with the app singleton before the one-time setup runs.
		SchoolApp.getInstance().addActivity(this);

		initAndBind();

	}
}
