/*
 * Displays one announcement that arrives as a JSON string in the intent's data extra. initialize
 * parses the extra, sets up the top bar, finds the views and fills them. That order is needed
 * because showAnnounce uses both the parsed object and the views.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.SchoolApp;

import app.util.DateUtil;

import app.variant.AppVariant;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class MaintainAnnounceDetailActivity extends BaseActivity implements ApiCallback4 {
   private UserInfo user;
   private AlleTextView dateView;
   /**
    * Starts as an empty object, so a missing or unparsable extra still leaves showAnnounce a
    * non-null object; every field then shows optString's empty-string default.
    */
   private JSONObject announce = new JSONObject();
   private AlleTextView titleView;
   private AlleTextView contentView;
   private SchoolApp session;

   private void initialize() {
      this.session = SchoolApp.getInstance();
      this.user = SessionManager.getInstance(this).getUser();
      this.loadAnnounceFromIntent();
      this.setupToolbar();
      this.findViews();
      this.showAnnounce();
   }

   private void loadAnnounceFromIntent() {
      String jsonStr = this.getIntent().getStringExtra("data");
      // Without the extra, the empty default object is kept.
      if (jsonStr == null) {
         return;
      }

      try {
         this.announce = new JSONObject(jsonStr);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the same title, content and sdate keys that the list row shows, and formats the date
    * with the same DateUtil arguments.
    */
   private void showAnnounce() {
      this.titleView.setText(this.announce.optString("title"));
      this.contentView.setText(this.announce.optString("content"));
      this.dateView.setText(DateUtil.formatDate(this.announce.optString("sdate"), false, "7"));
   }

   private void findViews() {
      this.dateView = (AlleTextView)this.findViewById(R.id.dateText);
      this.titleView = (AlleTextView)this.findViewById(R.id.titleText);
      this.contentView = (AlleTextView)this.findViewById(R.id.contentText);
   }

   private void setupToolbar() {
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
      String title;
      // Variant 11 uses the app name plus the announcement suffix; every other variant gets the
      // fixed title.
      if (AppVariant.matchesAnyVariant(11)) {
         title = this.getString(com.wang.avi.R.string.app_name).concat("公告");
      } else {
         title = "School+公告";
      }

      // Adds the bar when the container is empty and replaces the existing fragment otherwise.
      if (fragment == null) {
         fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
         fragmentTransaction.commit();
      } else {
         fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance(title, 4));
         fragmentTransaction.commit();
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

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      SchoolApp.getInstance().addActivity(this);
      this.setContentView(R.layout.activity_maintain_announce_detail);
      this.initialize();
   }
}
