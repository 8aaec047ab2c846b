/*
 * Lists the session user's registered devices in a RecyclerView and lets the user delete one.
 * onCreate sets the layout and calls initialize, which builds the adapter, top bar and list and
 * then requests the device list. Results come back through onSuccess or onFailure, which branch on
 * the API name. A delete starts from a row's confirm dialog and goes through deleteDeviceAt to
 * deleteDevice, which shows a loading dialog and sends the request. A successful delete dismisses
 * that dialog and fetches the list again, so rows are rebuilt from the server response rather than
 * removed locally.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.LoadingDialog;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.callback.UploadResultHandler;

import app.net.AppAccountApi;

import app.util.DateUtil;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class DeviceManagerActivity extends BaseActivity implements UploadResultHandler {
   private DeviceManagerActivity.DeviceAdapter adapter;
   /**
    * Simple class name used as the log tag: the text after the last dot, so
    * "a.b.DeviceManagerActivity" gives "DeviceManagerActivity"; with no dot, lastIndexOf returns
    * -1 and the whole name is kept.
    */
   private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
   private UserInfo user;
   /**
    * Each list result replaces this with a new list instead of clearing it; the adapter reads it
    * through getItems on every call, so it always sees the current list.
    */
   private List<JSONObject> items = new ArrayList();
   private RecyclerView recyclerView;
   /**
    * Assigned only in deleteDevice and dismissed when the delete call reports success or failure.
    */
   private LoadingDialog progressDialog;
   private SchoolApp session;

   /**
    * The adapter must exist before setupRecyclerView attaches it, and the fetch runs last so the
    * views a result updates are already set up.
    */
   private void initialize() {
      this.session = SchoolApp.getInstance();
      this.user = SessionManager.getInstance(this).getUser();
      this.adapter = new DeviceManagerActivity.DeviceAdapter(this);
      this.setupToolbar();
      this.setupRecyclerView();
      this.setupPlaceholder();
      this.fetchDevices();
   }

   private void setupToolbar() {
      NavigationBarFragment navigationBarFragment = NavigationBarFragment.newInstance(this);
      // The back chevron calls onBackClick, which finishes the screen through closeScreen.
      navigationBarFragment.addLeftView(navigationBarFragment.createImageView(
         R.drawable.icon_chevron_left, null, null, -1, view -> DeviceManagerActivity.this.onBackClick(view)
      ));
      navigationBarFragment.setTitle("裝置管理");
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      // Adds the bar when the container is empty and otherwise replaces the fragment already
      // there, so only one bar sits in the container.
      if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
         fragmentTransaction.add(R.id.modeltopLayout, navigationBarFragment);
         fragmentTransaction.commit();
      } else {
         fragmentTransaction.replace(R.id.modeltopLayout, navigationBarFragment);
         fragmentTransaction.commit();
      }
   }

   private void setupRecyclerView() {
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
      this.recyclerView.setAdapter(this.adapter);
   }

   private void setupPlaceholder() {
   }

   private void onBackClick(View view) {
      this.closeScreen();
   }

   /**
    * Sends the user's id, the app id, the maintain version id and this device's id; any exception
    * while building or sending is only printed, and the current list stays on screen.
    */
   protected void fetchDevices() {
      try {
         JSONObject para = new JSONObject();
         para.put("idno", this.user.getIdno());
         para.put("appid", this.session.getAppId());
         para.put("version_id", this.getString(R.string.maintain_version_id));
         para.put("deviceid", this.session.getAppDeviceId());
         new AppAccountApi(this).getUserDevice(this.session.getFixedTargetUrl(), para);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void closeScreen() {
      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      SchoolApp.getInstance().addActivity(this);
      this.setContentView(R.layout.activity_setting);
      this.initialize();
   }

   /**
    * A three-element array gives three rows, and an empty array clears the list. If an element is
    * not an object, getJSONObject throws mid-loop, items stays partly filled, and the adapter is
    * not notified.
    */
   private void populateDevices(JSONArray para) throws JSONException {
      this.items = new ArrayList();

      for(int i = 0; i < para.length(); ++i) {
         JSONObject item = para.getJSONObject(i);
         this.items.add(item);
      }

      this.adapter.notifyDataSetChanged();
   }

   @Override
   public void onSuccess(JSONArray para, String apiName, JSONObject jPara) throws JSONException {
      Logger.debug(this.className, "ApiName = " + apiName + " para = " + para);
      // Only the list result and the delete result are handled; any other API name is logged and
      // ignored.
      switch(apiName) {
         case "getUserDevice":
            this.populateDevices(para);
            break;
         case "deleteUserDevice":
            // The list is not edited locally; the refetch that follows rebuilds it through
            // populateDevices.
            this.progressDialog.dismiss();
            this.fetchDevices();
            break;
      }
   }

   /**
    * Position must be a valid index into items. The loading dialog stays up until a success or
    * failure result dismisses it.
    */
   private void deleteDevice(int position) {
      // A new dialog is created for each delete and kept in progressDialog so the result callbacks
      // can dismiss it.
      this.progressDialog = new LoadingDialog(this);
      this.progressDialog.show();
      JSONObject item = (JSONObject)this.items.get(position);
      JSONObject para = new JSONObject();

      // A JSONException here is only printed, and the request below is still sent with whatever
      // fields were set.
      try {
         para.put("eid", item.get("eid"));
         para.put("appid", this.session.getAppId());
         para.put("deviceid", this.session.getAppDeviceId());
         para.put("access_token", this.user.getAccessToken());
         para.put("domain", this.session.getTargetUrlBase());
         para.put("idno", this.user.getIdno());
         para.put("version_id", this.getString(R.string.maintain_version_id));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      new AppAccountApi(this).deleteUserDevice(this.session.getFixedTargetUrl(), para);
   }

   @Override
   public void onFailure(JSONObject errorResponse, String apiName) {
      Logger.debug(this.className, "ApiName = " + apiName + " para = " + errorResponse);
      // Only the delete call showed a loading dialog, so only its failure dismisses one.
      if ("deleteUserDevice".equals(apiName)) {
         this.progressDialog.dismiss();
      }

      // If the response is null or has no "message" string, the exception is caught and printed
      // and no alert appears.
      try {
         new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.notice)
            .setMessage(errorResponse.getString("message"))
            .setPositiveButton(R.string.confirm, null)
            .show();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Static accessor the inner adapter uses; it returns the live list itself, so a later
    * replacement of items is picked up on the next call.
    */
   static List getItems(DeviceManagerActivity activity) {
      return activity.items;
   }

   /**
    * Entry point for the holder's confirm button into the private delete method.
    */
   static void deleteDeviceAt(DeviceManagerActivity activity, int position) {
      activity.deleteDevice(position);
   }

   public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
      private final LayoutInflater inflater;

      public DeviceAdapter(Context context) {
         this.inflater = LayoutInflater.from(context);
      }

      @Override
      public int getItemCount() {
         // Row count follows the activity's current items, so notifyDataSetChanged alone refreshes
         // the list after a replacement.
         return DeviceManagerActivity.getItems(DeviceManagerActivity.this).size();
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         JSONObject item = (JSONObject)DeviceManagerActivity.getItems(DeviceManagerActivity.this).get(position);
         DeviceViewHolder deviceHolder = (DeviceViewHolder)holder;
         String typeNo = item.optString("typeno");
         String deviceId = item.optString("deviceid");
         // reg_time is formatted by DateUtil and followed by the last-login label shown under the
         // device name.
         String content = String.format("%s 最後登入", DateUtil.formatDate(item.optString("reg_time"), false, "8"));
         // The device this app runs on is marked and shown in red
         if (deviceId.equals(SchoolApp.getInstance().getAppDeviceId())) {
            typeNo = typeNo.concat("(本裝置)");
            deviceHolder.titleText.setTextColor(-65536);
         } else {
            // The colour is set in both branches because holders are reused: a holder that last
            // showed this device would otherwise stay red for another device.
            deviceHolder.titleText.setTextColor(-16777216);
         }

         deviceHolder.titleText.setText(typeNo);
         deviceHolder.contentText.setText(content);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
         View view = this.inflater.inflate(R.layout.menulist_child_item2, parent, false);
         return new DeviceViewHolder(view);
      }

      class DeviceViewHolder extends RecyclerView.ViewHolder {
         RelativeLayout layout;
         AlleTextView iconView;
         AlleTextView titleText;
         AlleTextView contentText;

         DeviceViewHolder(View view) {
            super(view);
            this.layout = (RelativeLayout)view.findViewById(R.id.layout);
            // This id comes from a library's R class; the resource merge resolves it to the icon
            // view in the row layout.
            this.iconView = (AlleTextView)view.findViewById(com.youth.banner.R.id.icon);
            this.titleText = (AlleTextView)view.findViewById(R.id.titleText);
            this.contentText = (AlleTextView)view.findViewById(R.id.contentText);
            // Only the icon starts a delete; tapping the rest of the row does nothing.
            this.iconView.setOnClickListener(new android.view.View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  new AlertDialog.Builder(DeviceManagerActivity.this)
                     .setTitle(R.string.notice)
                     .setMessage("確認刪除?")
                     .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                           DeviceManagerActivity activity = DeviceViewHolder.this.getOuterAdapter().getOuterActivity();
                           // The position is read when the user confirms, not when the holder was
                           // bound, so it reflects where the holder sits at that moment.
                           int position = DeviceViewHolder.this.getAdapterPosition();
                           DeviceManagerActivity.deleteDeviceAt(activity, position);
                        }
                     })
                     .setNeutralButton(R.string.cancel, null)
                     .show();
               }
            });
         }

         final DeviceManagerActivity.DeviceAdapter getOuterAdapter() {
            return DeviceAdapter.this;
         }
      }

      final DeviceManagerActivity getOuterActivity() {
         return DeviceManagerActivity.this;
      }
   }
}
