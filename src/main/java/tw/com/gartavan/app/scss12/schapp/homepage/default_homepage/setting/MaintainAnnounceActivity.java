/*
 * Shows server announcements in a list and opens a tapped one in MaintainAnnounceDetailActivity.
 * initialize creates the adapter, top bar and views, and then fetchAnnounces posts a list request.
 * onSuccess handles the getServerAnnounce result by toggling the no-data text and, when the array
 * is not empty, filling items. A row tap serialises its JSON item into the detail screen's data
 * extra. The top bar's back action finishes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.callback.UploadResultHandler;

import app.net.AnnounceApi;

import app.util.DateUtil;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class MaintainAnnounceActivity extends BaseActivity implements ApiCallback4, UploadResultHandler {
   /**
    * Log tag: the class name after its last dot, e.g. "x.y.MaintainAnnounceActivity" becomes
    * "MaintainAnnounceActivity".
    */
   private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
   private UserInfo user;
   private RecyclerView recyclerView;
   private MaintainAnnounceActivity.AnnounceAdapter adapter;
   /**
    * Replaced by each non-empty result; the adapter and the row click listener both read it
    * through getItems.
    */
   private List<JSONObject> items = new ArrayList();
   private AlleTextView noDataView;
   private SchoolApp session;

   /**
    * The adapter is built before setupViews attaches it, and the fetch runs last, once noDataView
    * and the list exist for onSuccess to update.
    */
   private void initialize() {
      this.session = SchoolApp.getInstance();
      this.user = SessionManager.getInstance(this).getUser();
      this.adapter = new MaintainAnnounceActivity.AnnounceAdapter(this);
      this.setupToolbar();
      this.setupViews();
      this.setupPlaceholder();
      this.fetchAnnounces();
   }

   private void setupViews() {
      this.noDataView = (AlleTextView)this.findViewById(R.id.noDataText);
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
      this.recyclerView.setAdapter(this.adapter);
   }

   private void setupPlaceholder() {
   }

   private void setupToolbar() {
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
      // The default title is the app name followed by the announcement suffix; the two package
      // names checked below get a fixed title instead.
      String title = this.getString(com.wang.avi.R.string.app_name).concat("公告");
      if (this.getPackageName().equals("tw.com.gartavan.app.scss12.schapp")
         || this.getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
         title = "School+公告";
      }

      // Adds the bar to an empty container or replaces the fragment already there, so the
      // container holds one bar.
      if (fragment == null) {
         fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
         fragmentTransaction.commit();
      } else {
         fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
         fragmentTransaction.commit();
      }
   }

   /**
    * Requests the list for the user's country and school, sending the session region as
    * version_name. The request goes to the SCSS URL, not to the fixed target URL. Any exception is
    * only printed.
    */
   protected void fetchAnnounces() {
      try {
         JSONObject para = new JSONObject();
         para.put("method", "list");
         para.put("ostype", "1");
         para.put("appid", SchoolApp.getInstance().getAppId());
         para.put("domain", this.session.getTargetUrlBase());
         para.put("country_id", this.user.getCountryId());
         para.put("schno", this.user.getSchoolNo());
         para.put("version_name", this.session.getRegion());
         para.put("version_id", this.getString(R.string.maintain_version_id));
         new AnnounceApi(this).loadServerAnnounce(this.session.getScssUrl(), para);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onTopBarBack() {
      this.finish();
   }

   @Override
   public void onTopBarAction() {
   }

   @Override
   public void onTopBarSecondaryAction() {
   }

   /**
    * A response with no "message" string, or a null response, throws inside the try; it is
    * printed, and no alert is shown.
    */
   @Override
   public void onFailure(JSONObject errorResponse, String apiName) {
      Logger.debug(this.className, "ApiName = " + apiName + " para = " + errorResponse);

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

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      SchoolApp.getInstance().addActivity(this);
      this.setContentView(R.layout.activity_maintain_announce);
      this.initialize();
   }

   /**
    * Builds a fresh list from the array and notifies the adapter. A non-object element throws and
    * stops the loop before the notify.
    */
   private void showAnnounces(JSONArray para) throws JSONException {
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
      switch(apiName) {
         case "getServerAnnounce":
            // 0 and 8 are View.VISIBLE and View.GONE. An empty result shows the no-data text but
            // leaves items untouched, so earlier rows stay on screen. A non-empty result hides the
            // text and replaces the rows.
            if (para.length() < 1) {
               this.noDataView.setVisibility(0);
            } else {
               this.noDataView.setVisibility(8);
               this.showAnnounces(para);
            }
         // Control falls through from the case above into this empty default, which has no effect;
         // other API names are ignored.
         default:
      }
   }

   /**
    * Static accessor for the inner adapter and its click listener; it returns the live list, not a
    * copy.
    */
   static List getItems(MaintainAnnounceActivity activity) {
      return activity.items;
   }

   public class AnnounceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
      private final LayoutInflater inflater;

      public AnnounceAdapter(Context context) {
         this.inflater = LayoutInflater.from(context);
      }

      @Override
      public int getItemCount() {
         return MaintainAnnounceActivity.getItems(MaintainAnnounceActivity.this).size();
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         JSONObject item = (JSONObject)MaintainAnnounceActivity.getItems(MaintainAnnounceActivity.this).get(position);
         AnnounceViewHolder announceHolder = (AnnounceViewHolder)holder;
         announceHolder.titleText.setText(item.optString("title"));
         announceHolder.contentText.setText(item.optString("content"));
         // sdate is formatted by DateUtil with the same arguments the detail screen uses, so both
         // screens show the same date text.
         announceHolder.dateView.setText(DateUtil.formatDate(item.optString("sdate"), false, "7"));
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
         View view = this.inflater.inflate(R.layout.activity_maintain_announce_list_item, parent, false);
         return new AnnounceViewHolder(view);
      }

      class AnnounceViewHolder extends RecyclerView.ViewHolder {
         RelativeLayout layout;
         AlleTextView dateView;
         AlleTextView titleText;
         AlleTextView contentText;

         AnnounceViewHolder(View view) {
            super(view);
            this.layout = (RelativeLayout)view.findViewById(R.id.layout);
            this.dateView = (AlleTextView)view.findViewById(R.id.dateText);
            this.titleText = (AlleTextView)view.findViewById(R.id.titleText);
            this.contentText = (AlleTextView)view.findViewById(R.id.contentText);
            // The whole row layout is clickable, not just one child view.
            this.layout.setOnClickListener(new android.view.View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  // getAdapterPosition returns -1 (NO_POSITION) when the holder has no current
                  // position, e.g. while a data change is pending; the tap is ignored then instead
                  // of indexing items with -1.
                  if (AnnounceViewHolder.this.getAdapterPosition() < 0) {
                     return;
                  }

                  int position = AnnounceViewHolder.this.getAdapterPosition();
                  JSONObject item = (JSONObject)MaintainAnnounceActivity.getItems(MaintainAnnounceActivity.this).get(position);
                  Intent intent = new Intent(MaintainAnnounceActivity.this, MaintainAnnounceDetailActivity.class);
                  // The item travels as a JSON string under "data", which the detail screen parses
                  // back into a JSONObject.
                  intent.putExtra("data", item.toString());
                  MaintainAnnounceActivity.this.startActivity(intent);
               }
            });
         }
      }
   }
}
