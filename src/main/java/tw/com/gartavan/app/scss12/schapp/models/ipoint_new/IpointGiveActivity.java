/*
 * Lets a signed-in user award points for one activity reason to students, or, in the "par" role,
 * to the single student from IpointHelper. The "data" and "reason" intent extras become JSON that
 * fills the header fragment, the reason card and the starting point value. Students are gathered
 * into selectedStudents, either from the class picker (request 100) or from NFC cards through
 * onStudentSelected, and each one gets a removable row. Sending validates, asks for confirmation,
 * and uploads any photo before the give request; the upload reply in onSuccess carries the stored
 * path into submitBatchPoints or submitParPoint. The pointValue field is shared by the +/-
 * buttons, the edit box and the request body.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import base.BaseActivity;
import app.callback.ApiCallback;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;
import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;
import app.download.FileUtil;
import app.net.AuthApi;
import app.net.UploadApi;
import nfc.NfcFragment;
import nfc.StudentSelectListener;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.StudentInfo;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The activity passes itself to NfcFragment, AuthApi and UploadApi, so NFC reads arrive in
 * onStudentSelected and network results in onSuccess or onFail, keyed by the API name given when
 * the request was sent.
 */
public class IpointGiveActivity extends BaseActivity implements ApiCallback,
		ApiCallback4, StudentSelectListener {
	/**
	 * Keeps the text after the last dot of the class name, so the tag reads "IpointGiveActivity".
	 */
	private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
	// 變數
	private LayoutInflater inflater;
	private ProgressDialog loadingDialog;
	private SchoolApp appState;
	/**
	 * Points for each receiver. It starts from the reason's "point", is changed by the buttons and
	 * the edit box, is held within ±99999 by clampPointValue, and a value of 0 blocks sending.
	 */
	private Integer pointValue = 0;
	private UserInfo userInfo;
	/**
	 * Holds the "data" extra; its "uuid" and "activity_name" are read later. A blank extra gives
	 * an empty object, so optString calls return defaults.
	 */
	private JSONObject activityData;
	/**
	 * Holds the "reason" extra; its ids, point, name and uuid drive both the card display and the
	 * request fields.
	 */
	private JSONObject reasonData;
	// 物件
	private File pictureFile = null;
	/**
	 * Receivers for the teacher path, in the order they were picked. Every add checks contains
	 * first, and row removal takes entries out again, so the count label always tracks this list.
	 */
	private final List<StudentInfo> selectedStudents = new ArrayList<>();
	// View
	private LinearLayout reasonLayout;
	private AlleTextView nfcText;
	private CardView takePicCard;
	private RelativeLayout photoLayout;
	private ImageView picImage, deleteImage, plusButton, minusButton;
	private EditText pointEdit, memoEdit;
	private AlleTextView hintText, remindText;
	private LinearLayout stdListLayout, stdChooseLayout, sendLayout;
	private AlleTextView stdCountText;
	/**
	 * Local path of the picked photo. A blank value means no photo, and then confirmGive submits
	 * at once instead of uploading first.
	 */
	private String picturePath;
	private CardView chooseStdCard;
	private FileUtil galleryPicker;
	private ImageCapture imagePicker;
	/**
	 * Margins converted from pixels to dp, used as padding for the memo box background.
	 */
	float margin, halfMargin;

	/**
	 * Blank extras become empty JSONObjects. A JSONException is only printed, so the field keeps
	 * whatever it held before, which is null on the first call.
	 */
	private void parseIntentData() {
		Intent intent = getIntent();
		String payload = intent.getStringExtra("data");
		String payload2 = intent.getStringExtra("reason");
		try {
			if (StringUtil.isBlank(payload)) {
				activityData = new JSONObject();
			} else {
				activityData = new JSONObject(payload);
			}
			if (StringUtil.isBlank(payload2)) {
				reasonData = new JSONObject();
			} else {
				reasonData = new JSONObject(payload2);
			}
			Logger.log(logTag, "data = " + payload);
			Logger.log(logTag, "reason = " + payload2);
		} catch (JSONException e) {
			e.printStackTrace();
		}}
	/**
	 * Order matters here: the views must be bound before backgrounds, listeners and showReason
	 * touch them. The intent must be parsed before loadActivityFragment and showReason read
	 * activityData and reasonData, and the inflater must exist before showReason inflates the
	 * reason card.
	 */
	private void initData() {
		appState = SchoolApp.getInstance();


		userInfo = SessionManager.getInstance(this).getUserInfo();
		loadingDialog = new ProgressDialog(this);
		inflater = LayoutInflater.from(this);

		// 初始化選圖與拍照工具
		galleryPicker = new FileUtil(this);
		imagePicker = new ImageCapture(this);
		parseIntentData();
		bindViews();
		applyBackgrounds();
		setListeners();
		loadActivityFragment();
		showReason();
		// NFC selection is offered only to a logged-in user, and only when checkNfc finds an
		// enabled adapter.
		if (appState.isLoggedIn()) {
			nfcText.setText("從班級選學生或感應數位證");
			checkNfc();
		}
	}
	private void showPhotoSourceDialog() {
		// Index 0 of the single-choice list is the camera and 1 is the gallery. The dialog is
		// dismissed before either one is launched.
		new AlertDialog.Builder(this)
				.setTitle("請選擇照片來源")
				.setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, (dialog, which) -> {
					dialog.dismiss();
					switch (which) {
						case 0:
							// Picking the camera opens it on a new target file here. The photo is
							// shown when the result arrives with request code 9981.
							pictureFile = imagePicker.openCamera();
							break;
						case 1:
							galleryPicker.openChooser("image/*");
							break;
					}
				})
				.setNeutralButton("取消", null)
				.show();
	}
	/**
	 * Must run after bindViews, because it styles memoEdit and sendLayout directly.
	 */
	private void applyBackgrounds() {
		halfMargin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
		margin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);
		DrawableBuilder.getInstance(this)
				.solidColorHex("#ffffff")
				.cornerRadiusPx(3)
				.strokeHex(1, "#BDBDBD")
				.padding(margin, margin, margin, margin)
				.applyTo(memoEdit);

		DrawableBuilder.getInstance(this)
				.solidColorHex("#f16868")
				.cornerRadiusPx(10)
				.padding(0, 0, 10, 5)
				.applyTo(sendLayout);


	}
	private void bindViews() {
		reasonLayout = findViewById(R.id.linear_reason);
		pointEdit = findViewById(R.id.edit_point);
		memoEdit = findViewById(R.id.edit_memo);
		takePicCard = findViewById(R.id.cardview_takepic);
		photoLayout = findViewById(R.id.relative_photo);
		picImage = findViewById(R.id.img_pic);
		deleteImage = findViewById(R.id.img_delete);
		nfcText = findViewById(R.id.tv_nfc);
		chooseStdCard = findViewById(R.id.cardview_choose_std);
		stdCountText = findViewById(R.id.tv_std_count);
		stdListLayout = findViewById(R.id.linear_std_list);
		sendLayout = findViewById(R.id.linear_send);
		stdChooseLayout = findViewById(R.id.std_choose_list);
		hintText = findViewById(R.id.tv_hint);
		remindText = findViewById(R.id.tv_remind);
		plusButton = findViewById(R.id.btn_plus);
		minusButton = findViewById(R.id.btn_minus);
	}

	// 加入一個學生選到的UI顯示
	@SuppressLint("SetTextI18n")
	private void addStudentView(StudentInfo student) {
		// Inflates one student row, fills in the photo and a styled label, and wires its X icon to
		// undo the selection. Any exception while building it is printed, and then no row is
		// added.
		try {
			LinearLayout studentLinear = (LinearLayout) inflater.inflate(R.layout.item_student, null);
			RoundedImageView studentImage = studentLinear.findViewById(R.id.img_pic);
			TextView studentText = studentLinear.findViewById(R.id.tv_name);
			ImageView studentX = studentLinear.findViewById(R.id.img_icon);
			studentX.setImageResource(R.drawable.icon_x_grey2);
			int photoRes = student.getPic();
			String stdSchno = student.getSchNo();
			String classNo = student.getClassId();
			String classSeat = student.getSeatNo();
			String stdName = student.getName();
			String sex;
			// A gender of "1" shows 男 in blue; any other value shows 女 in pink.
			if (student.getGender().equals("1")) {
				sex = "男";
			} else {
				sex = "女";
			}
			String sexColor;
			if (student.getGender().equals("1")) {
				sexColor = "#2085da";
			} else {
				sexColor = "#f56b90";
			}
			// ClassRepository looks up class names by school number joined with class id; for
			// example, "S01" and "301" give the key "S01301".
			String key = stdSchno.concat(classNo);
			ClassRepository classHelper = ClassRepository.getInstance(this);
			String className = classHelper.getClassName(key);
			// The label reads "<class> <seat>號 <name> <sex>", for example "301班 5號 Name 男". The
			// name span is made bold, and the sex span takes the gender colour.
			AvatarLoader.showStdPhoto(studentImage,userInfo.getSchno(),photoRes);		String textToShow = String.format("%s %s號 %s %s", className, classSeat, stdName, sex);
			SpannableString spannableString = new SpannableString(textToShow);

			// 設置姓名字體
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), textToShow.indexOf(stdName), textToShow.indexOf(stdName) + stdName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor(sexColor));
			spannableString.setSpan(colorSpan, textToShow.indexOf(sex), textToShow.indexOf(sex) + sex.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			// 設置文本並應用
			studentText.setText(spannableString);
			// The listener captures this student and this row, so tapping X removes exactly that
			// entry from the list and from the layout, then refreshes the count.
			studentX.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedStudents.remove(student);
					stdListLayout.removeView(studentLinear);

					stdCountText.setText(String.valueOf(selectedStudents.size()));
				}
			});
			stdListLayout.addView(studentLinear);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 載入活動 Fragment
	private void loadActivityFragment() {
		// The header fragment is built from activity_name with the value 4. It is added when the
		// container is empty and replaced otherwise, so the container never holds two fragments.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
			transaction.add(R.id.modeltopLayout, FragmentFactory.newInstance(activityData.optString("activity_name"), 4));
			transaction.commit();
		} else {
			transaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance(activityData.optString("activity_name"), 4));
			transaction.commit();
		}
	}


	// 顯示事由
	@SuppressLint("SetTextI18n")
	private void showReason() {

		// The ids are turned into display names and a colour through the IpointHelper lookup
		// tables; a "point" that is missing defaults to "0".
		String pointTypeId = reasonData.optString("point_type_id");
		String typeId = reasonData.optString("type_id");
		String pointValue = reasonData.optString("point", "0");
		String intervalId = reasonData.optString("interval_id");
		String pointLimitId = reasonData.optString("point_limit_id");
		String reasonName = reasonData.optString("reason");



		// 對應 id → 顯示名稱/顏色
		String typeName    = IpointHelper.reasonTypeNames.get(typeId);
		String intervalName = IpointHelper.intervalNames.get(intervalId);
		String limitName    = IpointHelper.pointLimitNames.get(pointLimitId);

		String typeColor = IpointHelper.getReasonTypeColor(typeId);


		// The local String pointValue shadows the field, so this.pointValue is needed to seed the
		// shared integer. A point of "5" sets 5 and shows "5點".
		this.pointValue = Integer.parseInt(pointValue);
		pointEdit.setText(String.format("%d點", this.pointValue));
		// The photo preview stays hidden until showPhoto reveals it.
		photoLayout.setVisibility(View.GONE);
		LinearLayout reasonLinear = (LinearLayout) inflater.inflate(R.layout.item_ipoint_reason, null);
		CardView cardView = reasonLinear.findViewById(R.id.card_type);
		TextView typeTextView = reasonLinear.findViewById(R.id.tv_type);
		TextView reasonTextView = reasonLinear.findViewById(R.id.tv_reason);
		View line =  reasonLinear.findViewById(R.id.view);
		line.setVisibility(View.GONE);

		// The type badge is shown only when a type id exists; getReasonTypeColor must return a colour
		// string that parseColor accepts.
		if(!"".equals(typeId)&&typeId!=null) {
			cardView.setVisibility(View.VISIBLE);
			cardView.setCardBackgroundColor(Color.parseColor(typeColor));
		}else{
			cardView.setVisibility(View.GONE);
		}
		typeTextView.setText(typeName);
		reasonTextView.setText(String.format("%s", reasonName));
		reasonLayout.addView(reasonLinear);
		// In the "par" role, student picking is hidden and the hint shows the target's "name" from
		// IpointHelper.targetUser, or the user's own idno when that name is absent.
		if ("par".equals(this.userInfo.getRole())) {
			stdChooseLayout.setVisibility(View.GONE);
			chooseStdCard.setVisibility(View.GONE);
			remindText.setVisibility(View.VISIBLE);
			hintText.setTextColor(Color.parseColor("#000000"));
			JSONObject data = IpointHelper.targetUser;
			String teacherName = data.optString("name", this.userInfo.getIdno());
			hintText.setText(teacherName);
		}
	}

	// 顯示警告訊息
	private void showAlert(String title, String message) {
		// The alert cannot be cancelled and has a single confirm button with no action, so it only
		// informs the user.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, null)
				.show();
	}

	// 處理批次加點邏輯
	private void submitBatchPoints(String picturePath) {
		// The loading dialog stays up until onSuccess or onFail dismisses it. While it shows, the
		// shared click listener ignores every click.
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			// One permit entry per selected student, each tagged with the giver's school number
			// and the role "std".
			JSONArray permitList = new JSONArray();
			for (StudentInfo student : selectedStudents) {
				JSONObject permitItem = new JSONObject();
				permitItem.put("permit_schno", this.userInfo.getSchno());
				permitItem.put("permit_idno", student.getIdno());
				permitItem.put("permit_name", student.getName());
				permitItem.put("permit_role", "std");
				permitList.put(permitItem);
			}
			JSONObject para = new JSONObject();
			para.put("method", "manualGivePoint");
			para.put("activity_uuid", activityData.optString("uuid"));
			para.put("reason_uuid", reasonData.optString("uuid"));
			para.put("reason_type_id", reasonData.optString("type_id"));
			para.put("memo", memoEdit.getText().toString());
			para.put("picture", picturePath);
			// This is the per-student amount. The total shown in the confirm dialog is this value
			// times the list size.
			para.put("point", this.pointValue);
			para.put("give_schno", this.userInfo.getSchno());
			para.put("give_idno", this.userInfo.getIdno());
			para.put("give_name", this.userInfo.getName());
			para.put("give_posid", this.userInfo.getPosId());
			para.put("give_posname", this.userInfo.getPosName());
			para.put("give_role", this.userInfo.getRole());
			para.put("point_limit_id", reasonData.optString("point_limit_id"));
			para.put("reason_interval_id", reasonData.optString("interval_id"));

			para.put("permit_list", permitList);

			// The first argument, "manualGivePoint", comes back as apiName in onSuccess and
			// selects the branch that finishes the screen.
			new AuthApi(this).postRequestWithParam("manualGivePoint", appState.getTargetUrlBase(),
					"web-ipoint/service/oauth_data/record/insert", para, appState.getAuthCode());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 處理家長給點邏輯
	private void submitParPoint(String path) {
		// The parent request uses the same endpoint as the batch request but carries flat permit_*
		// fields for one student instead of a permit_list.
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("method", "newParGive");
			jsonObject.put("activity_uuid", activityData.optString("uuid"));
			jsonObject.put("reason_uuid", reasonData.optString("uuid"));
			jsonObject.put("reason_type_id", reasonData.optString("type_id"));
			jsonObject.put("memo", memoEdit.getText().toString());
			jsonObject.put("picture", path);
			jsonObject.put("point", pointValue);
			jsonObject.put("give_schno", this.userInfo.getSchno());
			jsonObject.put("give_idno", this.userInfo.getIdno());
			jsonObject.put("give_name", this.userInfo.getName());
			String schno = this.userInfo.getSchno();
			// The parent path gives to the one student returned by
			// IpointHelper.getStudentInfo(); selectedStudents is not used.
			String idno = IpointHelper.getStudentInfo().getIdno();
			String name = IpointHelper.getStudentInfo().getName();
			jsonObject.put("permit_schno", schno);
			jsonObject.put("permit_idno", idno);
			jsonObject.put("permit_name", name);
			// Tagged "parGivePoint", which onSuccess handles exactly like "manualGivePoint".
			new AuthApi(this).postRequestWithParam("parGivePoint", appState.getTargetUrlBase(),
					"web-ipoint/service/oauth_data/record/insert", jsonObject, appState.getAuthCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 檢查 NFC 狀態
	private void checkNfc() {
		try {
			// getDefaultAdapter returns null on devices without NFC, so the null check comes
			// before isEnabled.
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter != null && nfcAdapter.isEnabled()) {
				enableNfcFragment();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 啟用 NFC Fragment
	private void enableNfcFragment() {
		try {
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			// Re-checks the adapter, then places an NfcFragment, which reports to this activity,
			// into the NFCfragment container.
			if (nfcAdapter.isEnabled()) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.NFCfragment, new NfcFragment(this));
				transaction.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 確認給點
	private void confirmGive(boolean teacher) {
		// The argument is true when the role is "par" (see setListeners). In that case no student
		// list is required, and the parent request is used.
		try {
			// Clearing focus fires the focus listener, which parses the typed text into pointValue
			// before it is checked here.
			pointEdit.clearFocus();
			if (this.pointValue == 0) {
				showAlert(getString(R.string.notice), "點數不可為0");
				return;
			}
			// An empty selection is rejected only when the argument is false; the "par" path gives
			// to IpointHelper's student instead.
			if (this.selectedStudents.size() == 0 && !teacher) {
				showAlert(getString(R.string.notice), "請選擇學生");
				return;
			}
			if (teacher) {
				JSONObject data = IpointHelper.targetUser;
				String name = data.optString("name", this.userInfo.getIdno());
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.notice))
						.setMessage(String.format("確定將點數核發給%s？\n總計將核發出%s點。", name, pointValue))
						.setCancelable(true)
						.setPositiveButton(R.string.confirm, (dialog, which) -> {
							// Without a photo, the request is sent at once with an empty picture.
							// Otherwise the upload goes first, and onSuccess sends the request
							// with the server path.
							if (StringUtil.isBlank(picturePath)) {
								submitParPoint("");
							} else {
								uploadFile(picturePath, 0);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();

			} else {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.notice))
						.setMessage(String.format("確定將點數核發給選定的%s名學生？\n總計將核發出%s點。", this.selectedStudents.size(), this.pointValue * this.selectedStudents.size()))
						.setCancelable(true)
						.setPositiveButton(R.string.confirm, (dialog, which) -> {
							if (StringUtil.isBlank(this.picturePath)) {
								submitBatchPoints("");
							} else {
								uploadFile(picturePath, 0);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 限制點數範圍
	private void clampPointValue() {
		// Keeps the value within ±99999; for example, 100000 becomes 99999 and -100000 becomes
		// -99999.
		if (this.pointValue > 99999) {
			this.pointValue = 99999;
		} else if (this.pointValue < -99999) {
			this.pointValue = -99999;
		}
	}

	@Override
	public void onTopBarBack() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 9973 is a gallery pick, 9981 is a camera shot, and 100 is the student picker
		// started from setListeners.
		switch (requestCode) {
			case 9973:
				if (data != null) {
					Uri uri = data.getData();
					// The returned Uri is resolved to a file path, and the photo is accepted only
					// if that file exists.
					String path = FileUtil.getPath(this, uri);
					File file = new File(path);
					if (file.exists()) {
						picturePath = path;
						showPhoto(picturePath);
					} else {
						showAlert("錯誤", "找不到檔案");
					}
				}
				break;

			// Camera result: the captured photo is shrunk in place before it is shown.
			case 9981:
				if (resultCode == RESULT_OK) {
					// pictureFile was set by showPhotoSourceDialog when the camera was opened. If
					// it is null, the user is asked to try again.
					if (pictureFile != null) {
						Logger.log(logTag, SchoolApp.getInstance().getScreenWidth() + ", " + pictureFile.getAbsolutePath());
						imagePicker.processPhoto(pictureFile);

						picturePath = pictureFile.getAbsolutePath();
						showPhoto(picturePath);

					} else {
						showAlert("錯誤", "請重新嘗試");
					}
				}
				break;

			case 100:
				// The picker returns the full set of ids, including ones that were passed in. Ids
				// that are already selected or unknown are skipped, so only new students gain a
				// row.
				if (data != null) {
					String[] studentIDList;
					// A missing extra is treated as an empty array, so nothing changes.
					if (data.hasExtra("stdIdnoArray")) {
						studentIDList = data.getStringArrayExtra("stdIdnoArray");
					} else {
						studentIDList = new String[0];
					}
					for (String idno : studentIDList) {
						StudentInfo sInfo = StudentRepository.getInstance(this).findByIdno(idno);
						if (sInfo != null && !this.selectedStudents.contains(sInfo)) {
							this.selectedStudents.add(sInfo);
							addStudentView(sInfo);
							this.stdCountText.setText(String.valueOf(this.selectedStudents.size()));
						}
					}
				}
				break;
		}
	}

	private void showPhoto(String path) {
		// Swaps the "take picture" card for the preview. The preview is capped at a fifth of the
		// screen, so a 1080-pixel-wide screen allows 216 pixels.
		takePicCard.setVisibility(View.GONE);
		photoLayout.setVisibility(View.VISIBLE);
		picImage.setMaxWidth(appState.getScreenWidth() / 5);
		picImage.setMaxHeight((appState.getScreenHeight()) / 5);
		File imgFile = new File(path);
		if (imgFile.exists()) {
			Glide.with(this).load(imgFile.getAbsolutePath()).into(picImage);
		}
	}

	// 處理網路回應
	@Override
	public void onTopBarAction() {
	}

	@Override
	public void onSuccess(String apiName, String returnCode, JSONObject para, JSONArray response) throws JSONException {
		Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + response + " extra = " + para);
		// Dismisses the loading dialog before the branch on apiName, so every reply closes it.
		loadingDialog.dismiss();
		switch (apiName) {
			case "manualGivePoint":
			case "parGivePoint":
				// A "msg" in para is shown in a dialog that cannot be dismissed and finishes the
				// screen on confirm. Otherwise the first response object's "value" decides
				// success.
				if (!para.isNull("msg")) {
					new AlertDialog.Builder(this)
							.setTitle("提醒")
							.setMessage(para.getString("msg"))
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, (dialog, which) -> finish())
							.show();
				} else if (response.optJSONObject(0).optInt("value") > 0) {
					Toast.makeText(this, "給點成功", Toast.LENGTH_SHORT).show();
					// -1 is the value of Activity.RESULT_OK, which reports success to the caller.
					setResult(-1);
					finish();
				} else {
					Toast.makeText(this, para.optString("msg", "給點失敗"), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				// Upload names look like "uploadData_0", so the part before the first underscore
				// identifies an upload reply.
				String[] name = apiName.split("_");
				if (name[0].equals("uploadData") && response.length() > 0) {
					JSONObject data = response.getJSONObject(0);
					if (!data.isNull("file_list")) {
						JSONArray file_list = data.getJSONArray("file_list");
						if (file_list.length() > 0) {
							JSONObject file = file_list.getJSONObject(0);
							if (!file.isNull("filefullpath")) {
								String path = file.getString("filefullpath");
								// Keeps the path from "/central" onward; for example,
								// "x/y/central/upload/a.jpg" becomes "/central/upload/a.jpg".
								path = path.substring(path.indexOf("/central"));
								// The role picks which give request carries the uploaded path,
								// matching the choice confirmGive made before the upload.
								if ("par".equals(this.userInfo.getRole())) {
									submitParPoint(path);
								} else {
									submitBatchPoints(path);
								}
							}
						}
					}
				}
				break;
		}
	}

	@Override
	public void onFail(String apiName, String returnCode, JSONObject response) {
		Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + response);
		// Dismisses the loading dialog, then shows the server "message", or an unknown-error text
		// when none is present.
		loadingDialog.dismiss();
		try {
			String message = (response.has("message")) ? response.getString("message") : getString(R.string.unkoown_error);
			// Drops everything up to the first colon, so "code:text" becomes "text". A message
			// with no colon is left whole, because indexOf returns -1.
			message = message.substring(message.indexOf(":") + 1);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(R.string.confirm, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTopBarSecondaryAction() {
	}

	/**
	 * The size only builds the API name "uploadData_<size>", which onSuccess recognises by its
	 * prefix. The file itself is passed to upload by its path.
	 */
	protected void uploadFile(String path, int size) {
		loadingDialog.setMessage(getString(R.string.loading));
		loadingDialog.show();
		try {
			// Without a network, only a toast is shown and no upload is started.
			if (appState.isNetworkAvailable(this)) {
				JSONObject data = new JSONObject();
				data.put("file", path);
				data.put("db", "false");
				data.put("file", "true");
				data.put("folder_name", "upload");
				new UploadApi(this).upload("uploadData_" + size, appState.getTargetUrlBase(),
						"oauth_upload/service/web-appparser/appparser/save", data, appState.getAuthCode(), path);
			} else {
				Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 初始化 Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initData runs its findViewById calls.
		setContentView(R.layout.activity_ipoint_give_new);
		SchoolApp.getInstance().addActivity(this);
		initData();
	}

	// NFC 讀取學生資訊
	@Override
	public void onStudentSelected(String idno) {
		// Looks the card id up with getByNfcId. An unknown card or a student already in the list
		// is ignored.
		StudentInfo student = StudentRepository.getInstance(this).getByNfcId(idno);
		if (student != null && !this.selectedStudents.contains(student)) {
			this.selectedStudents.add(student);
			addStudentView(student);
			this.stdCountText.setText(String.valueOf(this.selectedStudents.size()));
		}
	}
	private void setListeners() {
		// One shared listener dispatches on the view id. Returning early while the loading dialog
		// shows stops double sends and other changes during a request.
		View.OnClickListener listener = view -> {
			if (loadingDialog.isShowing()) return;
			int id = view.getId();
			if (id == R.id.cardview_takepic) {
				showPhotoSourceDialog();
			} else if (id == R.id.img_delete) {
				// Clearing the path to "" makes confirmGive skip the upload, and the preview is
				// swapped back for the picture card.
				picturePath = "";
				picImage.setImageResource(R.drawable.icon_picture);
				takePicCard.setVisibility(View.VISIBLE);
				photoLayout.setVisibility(View.GONE);
			} else if (id == R.id.cardview_choose_std) {
				// The current ids are passed so the picker knows the existing selection. Its
				// result returns as request 100.
				String[] IDArrays = new String[selectedStudents.size()];
				for (int i = 0; i < selectedStudents.size(); i++) {
					IDArrays[i] = selectedStudents.get(i).getIdno();
				}
				Intent intent = new Intent(IpointGiveActivity.this, IpointGiveChooseStdActivity.class);
				intent.putExtra("stdIdnoArray", IDArrays);
				intent.putExtra("data", activityData.toString());
				IpointGiveActivity.this.startActivityForResult(intent, 100);
			} else if (id == R.id.linear_send) {
				// Passes true for the "par" role, which takes the single-student parent path.
				confirmGive("par".equals(userInfo.getRole()));
			} else if (id == R.id.btn_minus) {
				Log.d(logTag, "點到「-」號按鈕");
				pointEdit.clearFocus();
				// Steps by one, then clamps; for example, pressing minus at -99999 leaves -99999.
				pointValue -= 1;
				clampPointValue();
				pointEdit.setText(String.format("%d點", pointValue));
			} else if (id == R.id.btn_plus) {
				Log.d(logTag, "點到「+」號按鈕");
				pointEdit.clearFocus();
				pointValue += 1;
				clampPointValue();
				pointEdit.setText(String.format("%d點", pointValue));
			}
		};

		takePicCard.setOnClickListener(listener);
		chooseStdCard.setOnClickListener(listener);
		deleteImage.setOnClickListener(listener);
		sendLayout.setOnClickListener(listener);
		minusButton.setOnClickListener(listener);
		plusButton.setOnClickListener(listener);
		pointEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d(logTag, String.format("edit_point.onTextChanged.s = %s, start = %d, before = %d, count = %d", s, start, before, count));
				// The text carries the "點" suffix, so 6 characters fit "99999點" and 7 fit
				// "-99999點".
				if (s.toString().contains("-")) {
					pointEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
				} else {
					pointEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		pointEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				Log.d(logTag, "onEditorAction.actionId = " + actionId + ", KeyEvent = " + event);
				// Done clears focus, which commits the typed value through the focus listener.
				// Returning false leaves the default IME handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Log.d(logTag, "onEditorAction.ctionId == EditorInfo.IME_ACTION_DONE");
					pointEdit.clearFocus();
				}
				return false;
			}
		});
		pointEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Log.d(logTag, "獲得焦點");
					// When the box gains focus, it is rewritten in the "<n>點" form from the
					// current value.
					pointEdit.setText(String.format("%d點", pointValue));
				} else {
					Log.d(logTag, "失去焦點");
					try {
						// Strips "點" and parses, so "12點" becomes 12. Text that cannot be parsed
						// keeps the old value, which is then clamped and written back in the same
						// form.
						pointValue = Integer.parseInt(pointEdit.getText().toString().replace("點", ""));
					} catch (NumberFormatException e) {
						// 輸入無法解析時保留原本點數
					}
					clampPointValue();
					pointEdit.setText(String.format("%d點", pointValue));
				}
			}
		});
	}

}
