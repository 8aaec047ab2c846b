/*
 * Shows a single point record and lets an eligible user take the points back. initPage parses the
 * "data" extra (screen flags and activity_name), the "object" extra (the record itself) and an
 * optional "permit_idno". It then resolves the student by that id or through IpointHelper, shows
 * the header fragment, wires the take-back button and calls bindRecord to fill the views.
 * Confirming the take-back posts a removeRecord request through AuthApi with this activity as
 * callback. onSuccess then shows a toast and closes the screen, while onFail shows a dialog that
 * maps known server messages to fixed texts.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import data.ClassRepository;
import app.session.SessionManager;
import data.StudentRepository;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

public class IpointRecordDetailActivity extends BaseActivity implements ApiCallback, ApiCallback4 {

  /**
   * Keeps the text after the last dot of the class name, which for this class is
   * "IpointRecordDetailActivity".
   */
  private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
  private SchoolApp sessionManager;
  private UserInfo accountStore;
  private ProgressDialog loadingDialog;

  private AlleTextView reasonView;
  private AlleTextView typeView;
  private AlleTextView dateView;
  private AlleTextView pointView;
  private AlleTextView giverView;
  private AlleTextView uuidView;
  private AlleTextView limitView;
  private AlleTextView memoView;
  private ImageView picView;
  private LinearLayout memoLayout;
  private CardView typeCard;
  private LinearLayout takeBackButton;

  /**
   * recordData carries is_manage, is_giver and activity_name. recordObject holds the record fields
   * that bindRecord reads.
   */
  private JSONObject recordData;
  private JSONObject recordObject;
  /**
   * Stays null unless a non-blank "permit_idno" extra was supplied, and that null is what makes
   * initPage fall back to IpointHelper.getStudentInfo.
   */
  private String permitIdno;

  private StudentInfo studentData;

  /**
   * The button is shown only when the viewer is a manager or the giver and the record's give_idno
   * equals the idno of IpointHelper.targetUser. This method never hides the button, so otherwise
   * the layout's own visibility stands. It must run after findViews and parseArguments.
   */
  private void applyManagerVisibility() {
    boolean isManager = recordData.optBoolean("is_manage");
    boolean isGiver = recordData.optBoolean("is_giver");
    if ((isManager || isGiver) && recordObject.optString("give_idno").equals(IpointHelper.targetUser.optString("idno"))) {
      takeBackButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Blank extras become empty objects, so later opt calls return "" or 0 instead of failing.
   */
  private void parseArguments() {
    Intent getIntent = getIntent();
    String recordStr = getIntent.getStringExtra("data");
    String objectStr = getIntent.getStringExtra("object");
    String permitIdStr = getIntent.getStringExtra("permit_idno");

    try {
      if (StringUtil.isBlank(recordStr)) {
        recordData = new JSONObject();
      } else {
        recordData = new JSONObject(recordStr);
      }

      if (StringUtil.isBlank(objectStr)) {
        recordObject = new JSONObject();
      } else {
        recordObject = new JSONObject(objectStr);
      }

      if (!StringUtil.isBlank(permitIdStr)) {
        permitIdno = permitIdStr;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void initPage() {
    sessionManager = SchoolApp.getInstance();
    accountStore = SessionManager.get(this).getUserInfo();
    loadingDialog = new ProgressDialog(this);

    parseArguments();
    findViews();
    setupBackground();

    // An explicit permit id takes priority over the student that IpointHelper holds.
    if (!StringUtil.isBlank(permitIdno)) {
      studentData = StudentRepository.getInstance(this).findByIdno(permitIdno);
    } else {
      studentData = IpointHelper.getStudentInfo();
    }

    applyManagerVisibility();

    // Top bar with the student's class, seat number and name
    try {
      String cls = studentData.getClassNo();
      String yr = studentData.getYear();
      String num = studentData.getSeatNo();

      // The class lookup key is the year string followed by the class number. When no record
      // matches, the label is built from the raw year, class and seat values.
      ClassInfo clsRecord = ClassRepository.getInstance(this).findByKey(yr.concat(cls));
      String clsname = "";

      if (clsRecord != null) {
        clsname = String.format("%s %s號 ", clsRecord.getClassName(), num);
      } else {
        clsname = String.format("%s年%s班 %s號", yr, cls, num);
      }

      String name = studentData.getName();
      clsname += name;

      showTopFragment(clsname);
    } catch (Exception e) {
      showTopFragment("");
    }

    // The listener is attached whatever the button's visibility, so it can only be used once
    // applyManagerVisibility has shown the button.
    setupTakeBackClick();

    bindRecord();
  }

  private void setupBackground() {
    // The half margin is read in pixels and converted to dp before being used as padding.
    float margin = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
    DrawableBuilder.getInstance(this)
        .solidColorHex("#ffffff")
        .cornerRadiusPx(4)
        .strokeHex(1,"#FF7A68")
        .secondaryStrokeHex(1, "#FF7A68")
        .padding(0, 0, margin, margin)
        .applyTo(takeBackButton);
  }

  private void bindRecord() {
    // Every field uses an opt accessor, so missing keys give "" or a point value of 0.
    String uuid = recordObject.optString("uuid");
    String date = recordObject.optString("date");
    String reasonType = recordObject.optString("reason_type_id");
    String picture = recordObject.optString("picture");
    int point = recordObject.optInt("point");
    String name = recordObject.optString("give_name");
    String posname = recordObject.optString("give_posname");
    String role = recordObject.optString("give_role");
    String limit = recordObject.optString("point_limit_id");
    String reasonTemp = recordObject.optString("reason");
    String pointType = recordObject.optString("point_type_id");
    String memo = recordObject.optString("memo");

    String giver = "";

    Logger.log(logTag, "object = " + recordObject);

    String reasonTypeColor = IpointHelper.getReasonTypeColor(reasonType);

    // A blank reason type hides the colour card. Otherwise the colour from IpointHelper must be a
    // string Color.parseColor accepts.
    if ("".equals(reasonType) || reasonType == null) {
      typeCard.setVisibility(View.GONE);
    } else {
      typeCard.setCardBackgroundColor(Color.parseColor(reasonTypeColor));
      typeCard.setVisibility(View.VISIBLE);
    }

    // Point type "02" gets a system label chosen by sign. Only positive points count as a credit,
    // so 0 shows as 系統扣點.
    if (pointType.equals("02")) {
      if (point > 0) {
        giver = "系統入點";
      } else {
        giver = "系統扣點";
      }
    } else {
      String roleName = "";
      // Unknown role codes leave the role label empty.
      switch (role) {
        case "par":
          roleName = "家長";
          break;
        case "std":
          roleName = "學生";
          break;
        case "sch":
          roleName = "老師";
          break;
      }

      String pointStr = "";
      if (point > 0) {
        pointStr = "給點";
      } else {
        pointStr = "扣點";
      }

      // The result is the giver's name, the role label, a space and the action. For example, role
      // "sch" with a negative point gives the name followed by "老師 扣點".
      giver = String.format("%s%s %s", name, roleName, pointStr);
    }

    reasonView.setText(reasonTemp);
    // A reason type or limit id missing from the IpointHelper maps gives a null text.
    typeView.setText(IpointHelper.reasonTypeNames.get(reasonType));
    dateView.setText(DateUtil.format(date, true, "yyyy-MM-dd HH:mm:ss"));
    pointView.setText(String.format("%s點", point));
    giverView.setText(giver);
    uuidView.setText(uuid);
    limitView.setText(IpointHelper.pointLimitNames.get(limit));

    // A blank memo hides the whole memo row, not just the text.
    if (StringUtil.isBlank(memo)) {
      memoLayout.setVisibility(View.GONE);
    } else {
      memoView.setText(memo);
    }

    // The image is skipped when the value is empty or the text "null" that org.json returns for a
    // JSON null. Otherwise it is appended directly to the URL base, so it must be a path relative
    // to that base.
    if (!picture.isEmpty() && !picture.equals("null")) {
      StringBuilder imagePath = new StringBuilder();
      String urlBase= sessionManager.getTargetUrlBase();
      imagePath.append(urlBase);
      imagePath.append(picture);
      Glide.with(this)
          .load(imagePath.toString())
          .placeholder(R.drawable.icon_picture)
          .into(picView);
    }
  }

  private void findViews() {
    reasonView = findViewById(R.id.tv_reason);
    typeView = findViewById(R.id.tv_type);
    dateView = findViewById(R.id.tv_date);
    pointView = findViewById(R.id.tv_point);
    giverView = findViewById(R.id.tv_giver);
    uuidView = findViewById(R.id.tv_uuid);
    limitView = findViewById(R.id.tv_limit);
    picView = findViewById(R.id.img_pic);
    typeCard = findViewById(R.id.card_type);
    takeBackButton = findViewById(R.id.btn_takeback);
    memoView = findViewById(R.id.tv_memo);
    memoLayout = findViewById(R.id.linear_memo);
  }

  /**
   * Only the positive button sends the request; cancel just closes the dialog.
   */
  private void setupTakeBackClick() {
    takeBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new AlertDialog.Builder(IpointRecordDetailActivity.this)
            .setTitle(getString(R.string.notice))
            .setMessage("確定收回點數嗎？")
            .setCancelable(true)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                sendRemoveRequest();
              }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
      }
    });
  }

  private void showTopFragment(String title) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    Fragment tmpFrg = fm.findFragmentById(R.id.modeltopLayout);
    if (tmpFrg == null) {

      Fragment fragment = FragmentFactory.createFragment(recordData.optString("activity_name"), 4);
      ft.add(R.id.modeltopLayout, fragment);
      ft.commit();
    } else {
      Fragment fragment = FragmentFactory.createFragment(recordData.optString("activity_name"), 4);
      ft.replace(R.id.modeltopLayout, fragment);
      ft.commit();
    }
  }

  /**
   * "removePoint" is the name that AuthApi passes back to onSuccess and onFail, and both switch on
   * it. The request body asks for removeRecord on this uuid with status "8".
   */
  private void sendRemoveRequest() {
    loadingDialog.setMessage(getString(R.string.loading));
    loadingDialog.show();

    try {
      JSONObject params = new JSONObject();
      params.put("method", "removeRecord");
      params.put("uuid", recordObject.optString("uuid"));
      params.put("status", "8");

      String urlBase = sessionManager.getTargetUrlBase();
      String apiUrl = "web-ipoint/service/oauth_data/record/update";

      AuthApi api = new AuthApi(this);
      api.postRequestWithParam("removePoint", urlBase, apiUrl, params, sessionManager.getAuthCode());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onTopBarBack() {
    finish();
  }

  @Override
  public void onTopBarAction() {

  }

  @Override
  public void onFail(String apiName, String returnCode, JSONObject para) {
    Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
    loadingDialog.dismiss();

    String msg = para.optString("message");
    switch (apiName) {
      case "removePoint":
        if (msg.contains("已超過可收回時間") || msg.contains("已被使用")) {
          msg = "點數已被使用，或是已超過可收回時間！";
        } else {
          msg = "收回失敗！";
        }
        break;
    }

    new AlertDialog.Builder(this)
        .setTitle(R.string.notice)
        .setMessage(msg)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {

          }
        })
        .show();
  }

  @Override
  public void onTopBarSecondaryAction() {

  }

  @Override
  public void onSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
    Logger.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
    loadingDialog.dismiss();

    switch (apiName) {
      case "removePoint":
        Toast.makeText(this, "收回成功", Toast.LENGTH_SHORT).show();
        finish();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout must be set before initPage, because findViews looks up views in it.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ipoint_record_detail_new);
    SchoolApp.getInstance().addActivity(this);

    initPage();
  }
}
