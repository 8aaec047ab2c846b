/*
 * Shows a settings screen as a list of labelled rows, chosen from the signed-in user's role, the
 * enabled modules and the app package, and routes each tap by its label text to another screen, a
 * dialog or an account action. Row data is kept as JSON objects in items, filtered by buildItems
 * and handed to SettingAdapter, which styles and binds each row. Network replies come back through
 * the UploadResultHandler callbacks, keyed by API name. A successful account deletion triggers a
 * role reload, whose result either opens role switching or logs out. onAttach must run before
 * onCreateView, because the context and appConfig it stores are used to build the list.
 */
package app.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.SchoolApp;
import model.DomainInfo;
import model.UserInfo;
import app.net.AppAccountApi;
import app.net.CommonApi;
import data.DomainRegistry;
import app.session.SessionManager;
import base.LocalDataCleaner;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.account.RoleUtils;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.CardManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.RoleManagerActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasySettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class SettingFragment extends Fragment implements UploadResultHandler {

  /**
   * The simple class name is everything after the last dot of the full name. With no dot,
   * lastIndexOf gives -1 and the whole name is kept.
   */
  private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
  private RecyclerView recyclerView;
  /**
   * Holds every row that buildSettingList creates. The adapter gets a filtered copy from
   * buildItems, so later edits here only reach the screen once the adapter is rebuilt.
   */
  private List<JSONObject> items = new ArrayList<>();
  private Context context;
  private boolean attached = false;
  /**
   * Set in onCreateView from SessionManager. Every role check and every token or idno read in this
   * class depends on it.
   */
  private UserInfo session;
  /**
   * Created only by cancelAccount. Either API callback dismisses it if it is still showing.
   */
  private ProgressDialog progressDialog;
  private DrawableBuilder dimens;
  /**
   * These are dp values read once in onCreateView. The adapter uses marginDouble for row corners,
   * padding and the last row's bottom margin.
   */
  private float marginQuarter;
  private float marginHalf;
  private float margin;
  private float marginPlusHalf;
  private float marginDouble;
  private SchoolApp appConfig;
  private SettingAdapter adapter;
  /**
   * Filled by the fragment result listener. The About dialog substitutes defaults when these are
   * null or blank.
   */
  private String versionTitle;
  private String versionContent;
  private int mode = 0;
  private boolean showVisibleOnly;

  public SettingFragment() {
  }

  /**
   * Each row is a JSON object with a display name, a drawable resource id and a type. If a put
   * throws, the error is printed and the partly filled object is still appended, so every call
   * adds one row.
   */
  private void addItem(String type, String name, int icon) {
    final JSONObject itm = new JSONObject();
    try {
      itm.put("name", name);
      itm.put("icon", icon);
      itm.put("type", type);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    items.add(itm);
  }

  private void showCancelAccountDialog() {
    // The wording depends on the role id. "crd" gets the public-account text; every other role
    // gets the parent-account text. Confirming calls cancelAccount, and the neutral button only
    // closes the dialog.
    String clw = (session.getRoleId().equals("crd")) ? "確定要註銷民眾帳號嗎？\n\n民眾帳號註銷後，經重新註冊後可使用" :
        "確定要註銷家長帳號嗎？\n\n" +
            "1-家長帳號註銷後，經重新註冊後可使用\n" +
            "2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";
    new AlertDialog.Builder(context)
        .setTitle(R.string.notice)
        .setMessage(clw)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            SettingFragment.this.cancelAccount();
          }
        })
        .setNeutralButton(R.string.cancel, null)
        .show();
  }

  private void handleDeleteResult(JSONArray value, JSONObject extra) throws JSONException {
    // Deletion counts as a success when the first element's "value" is at least 1. optInt yields 0
    // when the key is missing or not numeric. For example, [{"value":1}] reloads roles, while []
    // or [{"value":0}] shows the failure dialog.
    if (value.length() > 0 && value.getJSONObject(0).optInt("value") >= 1) {
      requestAccountByCa();
    } else {
      new AlertDialog.Builder(context)
          .setTitle(R.string.error)
          .setMessage("帳號註銷失敗")
          .setPositiveButton(R.string.confirm, null)
          .show();
    }
  }

  private void registerResultListener() {
    // Listens on the parent fragment manager under key "result", with this fragment as the
    // lifecycle owner. A key missing from the bundle gives null, which the About dialog treats as
    // blank.
    getParentFragmentManager().setFragmentResultListener("result", this, new FragmentResultListener() {
      @Override
      public void onFragmentResult(String requestKey, Bundle bundle) {
        versionTitle = bundle.getString("versionTitle");
        versionContent = bundle.getString("versionContent");
      }
    });

  }

  private void logout() {
    // The revoke and deregister payloads are built synchronously from the token, device id and
    // idno. They must run before LocalDataCleaner and the App reset below clear that state.
    revokeToken();
    deregisterDevice();

    LocalDataCleaner.clearAll(context);

    // Drop the stored key and reset the agency flags
    try {
      // An AndroidKeyStore instance must be loaded before entries can be deleted. Any failure in
      // this block is printed and skipped, and logout still goes on to reset and restart.
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      keyStore.deleteEntry("ALLE");
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean("is_agency", false);
      editor.putString("agency_time", "");
      editor.apply();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Resets the app-wide singleton, then relaunches from the launcher activity with a clean
    // state.
    App.getInstance().reset();
    restartApp();
  }

  public static SettingFragment newInstance() {
    return new SettingFragment();
  }

  // Items of type "prog" are only kept when forceShow is set
  private List<JSONObject> buildItems(final boolean forceShow) {
    // Records the last flag used. Relative order is preserved. For example, rows typed [common,
    // prog, logout] give [common, logout] when forceShow is false, and all three when it is true.
    showVisibleOnly = forceShow;
    final List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < items.size(); i += 1) {
      final JSONObject obj = items.get(i);
      boolean isProg = obj.optString("type").equals("prog");
      if (isProg) {
        if (forceShow) {
          list.add(obj);
        } else continue;
      } else {
        list.add(obj);
      }
    }
    Logger.debug(tag, "refresh list = " + list);
    return list;
  }

  private void openChangeRole(DomainInfo selectDomain) {
    // Passes the session's target URL, plus the chosen domain's CA index and school type, with
    // changeRole=true.
    Bundle b = new Bundle();
    b.putString("targetUrl", session.getTargetUrl());
    b.putString("ca_index", selectDomain.getCaIndex());
    b.putString("school_type", selectDomain.getSchoolType());
    b.putBoolean("changeRole", true);
    Intent iWeb = new Intent(context, ChangeRoleActivity.class);
    iWeb.putExtras(b);
    startActivity(iWeb);
  }

  private void bindViews(View root) {
    recyclerView = root.findViewById(R.id.recyclerView);
  }

  private void initListeners() {
  }

  private void handleRoles(JSONArray value) throws JSONException {
    // An empty reply logs the user out. Otherwise the first element's "roles" are filtered and
    // saved to DomainRegistry with the user's name and idno. The stored domains are then scanned
    // for the first one whose role is "sch" or "sol". If "roles" is missing, getJSONArray throws,
    // and the exception propagates out of onSuccess.
    if (value.length() < 1) {
      logout();
      return;
    }
    JSONObject obj = value.getJSONObject(0);
    JSONArray roles = obj.getJSONArray("roles");
    JSONArray filteredRoles = RoleUtils.filterRoles(context, roles);
    DomainRegistry.getInstance(context)
        .saveAll(filteredRoles, session.getName(), session.getIdno());
    List<DomainInfo> doms = DomainRegistry.getInstance(context).getDomains();
    DomainInfo selectDom = null;
    boolean hasRole = false;
    // selectDom is only used when hasRole is true. The break means that is always the first
    // matching domain.
    for (int i = 0; i < doms.size(); i += 1) {
      selectDom = doms.get(i);
      if (selectDom.getRole().equals("sch") || selectDom.getRole().equals("sol")) {
        hasRole = true;
        break;
      }
    }
    // With no school-type domain left, the user is logged out instead of being sent to role
    // switching.
    if (!hasRole) {
      logout();
    } else {
      openChangeRole(selectDom);
    }
  }

  private void openParentRelation() {
    // The parent-relation screen receives the session's school number and school name.
    Intent i = new Intent(context, AccountParentNewRelActivity.class);
    i.putExtra("schno", session.getSchoolNo());
    i.putExtra("schname", session.getSchoolName());
    startActivity(i);
  }

  private void cancelAccount() {
    // The progress dialog is shown before the request is sent. onSuccess or onFailure dismisses
    // it. The body is an empty JSON object, and the auth code is passed separately.
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage("資料處理中");
    progressDialog.show();
    JSONObject para = new JSONObject();
    new AppAccountApi(this).deleteAccount(appConfig.getTargetUrlBase(), para, appConfig.getAuthCode());
  }

  private void deregisterDevice() {
    // Identifies the device record by app id, device id, domain, access token and idno, plus the
    // maintain version id resource. It is sent to the fixed target URL rather than the base URL.
    JSONObject dat = new JSONObject();
    try {
      dat.put("appid", appConfig.getAppId());
      dat.put("deviceid", appConfig.getAppDeviceId());
      dat.put("domain", appConfig.getTargetUrlBase());
      dat.put("access_token", session.getAccessToken());
      dat.put("idno", session.getIdno());
      dat.put("version_id", getString(R.string.maintain_version_id));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    new AppAccountApi(this).deleteUserDevice(appConfig.getFixedTargetUrl(), dat);
  }

  private void requestAccountByCa() {
    // Asks for program authorization by CA, reading URL and auth code from the SchoolApp
    // singleton, the same instance onAttach stores in appConfig.
    JSONObject dat = new JSONObject();
    try {
      dat.put("method", "getByCa");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    new CommonApi(this).loadProgramAuth(SchoolApp.getInstance().getTargetUrlBase(), dat, SchoolApp.getInstance().getAuthCode());
  }

  private void revokeToken() {
    // The current auth code is sent both as the token to disable and as the request's own
    // authorization.
    JSONObject dat = new JSONObject();
    try {
      dat.put("method", "disableAccessToken");
      dat.put("access_token", appConfig.getAuthCode());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    new CommonApi(this).updateToken(appConfig.getTargetUrlBase(), dat, appConfig.getAuthCode());
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Logger.debug(tag, "onAttach");
    // context and appConfig are captured here. Every later method reads them, so no fragment work
    // should run before attach.
    this.context = context;
    this.appConfig = SchoolApp.getInstance();

    attached = true;
  }

  public void restartApp() {
    // Uses the package's launch intent. FLAG_ACTIVITY_CLEAR_TOP is added only when that intent is
    // non-null. afterwards every activity tracked by appConfig is finished.
    Context mContext = context.getApplicationContext();
    Intent mStartActivity = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
    if (mStartActivity != null) {
      mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    startActivity(mStartActivity);
    appConfig.finishAllActivities();
  }

  public SettingFragment buildSettingList() {
    // Rebuilds the rows from scratch, and the order of the addItem calls is the display order. For
    // example, a "par" user with the "par_reg" and "screen_saver" modules gets 11 rows, outside
    // the one package with the customer-service row. An exception stops later rows, but the rows
    // already added are still shown. Requires session and recyclerView to be set first.
    items.clear();
    try {
      //Check new child module
      if (SchoolApp.getInstance().getModuleMap().containsKey("par_reg")
          && (session.getRoleId().equals("sch") || session.getRoleId().equals("par") || session.getRoleId().equals("sol"))) {
        addItem("common", "新增子女", R.drawable.icon_addchild_v1);
      }
      addItem("common", "裝置管理", R.drawable.icon_device_manage_v1);

      // Students get no cancel-account row. The label differs for "crd", and handleAction matches
      // both labels.
      if (!session.getRoleId().equals("std")) { //student no need cancel account
        addItem("common", session.getRoleId().equals("crd") ? "註銷民眾帳號" : "註銷家長帳號", R.drawable.icon_cancel_account_v1);
      }

      if (!session.getRoleId().equals("crd")) {
        addItem("common", "自訂首頁卡片", R.drawable.icon_custom_card_v1);
      }
      // Two package names get a fixed announcement label; other packages get the app name plus a
      // suffix. The default branch of handleAction matches either form, so the two places must
      // change together.
      String preTitle = getString(com.wang.avi.R.string.app_name).concat("公告");
      addItem("common", (context.getPackageName().equals("tw.com.gartavan.app.scss12.schapp") ||
          context.getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) ? "School+公告" : preTitle, R.drawable.icon_ann_v1);

      if (context.getPackageName().equals("tw.com.ischool.ntpc")) {
        addItem("common", "新北智能客服", R.drawable.icon_customer_service);
      }
      addItem("guide", "操作說明", R.drawable.icon_guide_v1);

      addItem("about", "關於", R.drawable.icon_about_v1);

      if (session.getRoleId().equals("par")) {
        addItem("common", "手機條碼載具", R.drawable.icon_barcode_v1);
        addItem("common", "家長簽章密碼", R.drawable.icon_signature_password_v1);
      }

      if (SchoolApp.getInstance().getModuleMap().containsKey("screen_saver"))
        addItem("common", "密碼鎖定", R.drawable.icon_password_lock_v1);

      // Tourist sessions get no logout row.
      if (!session.getRoleId().equals("tourist"))
        addItem("logout", "登出", R.drawable.icon_logout_v1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Logger.debug(tag, "setting list = " + items);
    // buildItems(false) hides any "prog" rows. A new adapter and layout manager are set on every
    // rebuild.
    adapter = new SettingAdapter(context, buildItems(false));
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.setAdapter(adapter);
    return this;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // The order below matters. session and the margins must exist before buildSettingList binds
    // rows, and bindViews must set recyclerView before buildSettingList gives it an adapter.
    View root = inflater.inflate(R.layout.fragment_homepage_setting_v1, container, false);

    session = SessionManager.getInstance(context).getUser();

    dimens = DrawableBuilder.getInstance(context);

    marginQuarter = dimens.getDimensionDp(R.dimen.margin_quarter);
    marginHalf = dimens.getDimensionDp(R.dimen.margin_half);
    margin = dimens.getDimensionDp(R.dimen.margin);
    marginPlusHalf = dimens.getDimensionDp(R.dimen.margin_plus_half);
    marginDouble = dimens.getDimensionDp(R.dimen.margin_double);

    registerResultListener();

    bindViews(root);
    initListeners();

    buildSettingList();
    return root;
  }

  @Override
  public void onFailure(JSONObject error, String apiName) {
    // Dismisses the progress dialog before showing the error.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    try {
      String errMsg = (error.has("message")) ? error.getString("message") : getString(R.string.unkoown_error);
      // Keeps only the text after the first colon. For example, "E01: timeout" becomes " timeout"
      // with the leading space kept. With no colon, indexOf gives -1 and the whole message is
      // kept. A missing "message" uses the unknown-error string.
      errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
      new AlertDialog.Builder(context)
          .setTitle(R.string.error)
          .setMessage(errMsg)
          .setPositiveButton(R.string.confirm, null)
          .show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSuccess(JSONArray value, String apiName, JSONObject extra) throws JSONException {
    Logger.debug(tag, "ApiName = " + apiName + " para = " + value + " extra = " + extra);
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // Only these two API names are acted on. Any other reply, such as the logout requests, is only
    // logged.
    switch (apiName) {
      case "delAccount":
        handleDeleteResult(value, extra);
        break;
      case "getProgauth_web":
        handleRoles(value);
        break;

    }
  }

  /**
   * An inner class, so it reads the fragment's context, dimens and margins and calls the
   * fragment's actions directly.
   */
  public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private List<JSONObject> items;

    public SettingAdapter(Context context, List<JSONObject> items) {
      inflater = LayoutInflater.from(context);
      this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final View mItemView = inflater.inflate(R.layout.item_settinglist_v1, parent, false);
      return new ItemHolder(mItemView);
    }

    private void styleItem(ItemHolder holder) {

      // The DrawableBuilder is a shared instance, so clear() must run before each row's white
      // background, corner radius and padding are applied.
      dimens.clear()
          .solidColorHex("#ffffff")
          .cornerRadiusPx(marginDouble)
          .padding(marginDouble, marginDouble, marginDouble, marginDouble)
          .applyTo(holder.container);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      try {
        JSONObject model = items.get(position);
        ItemHolder h = (ItemHolder) holder;
        String type = model.optString("type");
        styleItem(h);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) h.container.getLayoutParams();
        // Only the last position gets a bottom margin, marginDouble converted to px. Other rows
        // reset it to 0 because holders are recycled and would otherwise keep a stale margin.
        if (items.size() - 1 == position) {
          lp.bottomMargin = Math.round(DisplayUtils.dpToPx(marginDouble, context));
        } else {
          lp.bottomMargin = 0;
        }
        switch (type) {
          case "prog":
            break;
          case "logout":
          case "about":
          case "guide":
          case "common":
          default:
            break;
        }
        final String name = model.optString("name");
        final int icon = model.optInt("icon");
        // Both colours are set explicitly, so a recycled holder never keeps the logout row's red
        // title.
        if ("登出".equals(name)) {
          h.title.setTextColor(Color.parseColor("#e33333"));
        } else {
          h.title.setTextColor(Color.parseColor("#000000"));
        }
        h.icon.setImageResource(icon);
        h.title.setText(name);
        // The click captures the label text, and dispatch works from that label, not from the
        // row's type.
        h.container.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            handleAction(name);
          }
        });


      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    private void handleAction(final String name) {
      // Matches the exact label strings produced by buildSettingList, so renaming a label there
      // needs the same change here. The card manager is started for a result with request code
      // 912.
      switch (name) {
        case "操作說明":
          startActivity(new Intent(context, GuideActivity.class));
          break;
        case "新增子女":
          openParentRelation();
          break;
        case "裝置管理":
          startActivity(new Intent(context, DeviceManagerActivity.class));
          break;
        case "註銷家長帳號":
        case "註銷民眾帳號":
          showCancelAccountDialog();
          break;
        case "切換身分":
          startActivity(new Intent(context, RoleManagerActivity.class));
          break;
        case "自訂首頁卡片":
          startActivityForResult(new Intent(context, CardManagerActivity.class), 912);
          break;
        case "登出":
          new AlertDialog.Builder(context)
              .setTitle(R.string.notice)
              .setMessage("確認登出?")
              .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  logout();
                }
              })
              .setNeutralButton(R.string.cancel, null)
              .show();
          break;
        case "QRCode驗證":
          // The QR check screen only opens when ImageCapture's permission check returns true. The
          // context is cast to Activity for that check.
          if (ImageCapture.checkPermission((Activity) context)) {
            startActivity(new Intent(context, QrcodeCheckActivity.class));
          }
          break;
        case "新北智能客服":
          startActivity(new Intent(Intent.ACTION_VIEW)
          .setData(Uri.parse("https://chat.example:12822/webchat/index.html")));
          break;
        case "手機條碼載具":
          startActivity(new Intent(context, PayeasySettingActivity.class));
          break;
        case "家長簽章密碼":
          startActivity(new Intent(context, StdLeaveSettingActivity.class));
          break;
        case "密碼鎖定":
          startActivity(new Intent(context, ScreenSaveSettingActivity.class));
          break;
        case "關於": {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          // StringUtil.isBlank treats null as blank. With no version info received, the title
          // falls back to the region and the message to a placeholder.
          builder.setTitle(StringUtil.isBlank(versionTitle) ? appConfig.getRegion() : versionTitle);
          builder.setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);
          builder.setPositiveButton("確定", null);
          AlertDialog dialog = builder.create();
          dialog.show();
          break;
        }
        default:
          // Announcement rows reach this default branch in either label form and open the
          // maintain-announcement screen. Any other unmatched label does nothing.
          if (name.equals(getString(com.wang.avi.R.string.app_name).concat("公告")) || name.equals("School+公告")) {
            startActivity(new Intent(context, MaintainAnnounceActivity.class));
          }
          break;
      }
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Looks up the container, icon and title views once per holder so binding can reuse them.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
      LinearLayout container;
      ImageView icon;
      AlleTextView title;

      ItemHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.layout);
        icon = itemView.findViewById(R.id.iconImg);
        title = itemView.findViewById(com.youth.banner.R.id.text);
      }
    }

  }
}
