/*
 * Shows the dated sessions of one campus activity. The activity is passed in as a JSON string in
 * the launching intent. onCreate stores the app session and runs setupAll, which parses that JSON,
 * builds the toolbar and header, and posts a "getActlsn" request. The server's answer comes back
 * through onSuccess into showActList. That method fills the shared items list, which the inner
 * adapter reads directly to draw one row per session date. onFail shows the server's message in a
 * dialog, and back navigation in either form finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.act_register;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callback.ApiCallback;
import app.core.TabListener;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import app.net.AuthApi;

import app.util.DrawableBuilder;

import app.session.SessionManager;

import model.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Acts as its own ApiCallback, so network results land in onSuccess and onFail here. The
 * TabListener hook is implemented with an empty body.
 */
public class ActTimeListActivity extends BaseActivity
        implements ApiCallback,
        TabListener
{
        /**
         * Used as the log tag: the text after the last dot of the runtime class name, e.g.
         * "a.b.ActTimeListActivity" gives "ActTimeListActivity".
         */
        private final String simpleName = this.getClass().getName().substring(
                this.getClass().getName().lastIndexOf(".")+1);
        private SchoolApp session;
        private UserInfo appComponent;
        private final String defaultText = "";
        /**
         * Row data shared with ActTimeAdapter, which reads this field on every count and bind, so
         * reassigning it is seen by any adapter instance.
         */
        private ArrayList<JSONObject> items = new ArrayList();
        private ActTimeAdapter adapter;
        private AlleTextView emptyView;
        private AlleTextView nameText;
        private AlleTextView libText;
        private AlleTextView weekText;
        private AlleTextView titleText;
        private RecyclerView recyclerView;
        /**
         * Parsed from the intent; supplies the header fields and the "clscode" sent with the
         * request.
         */
        private JSONObject actData;

        /**
         * Parses the "data" string extra. On a JSONException the trace is printed and actData
         * keeps its previous value.
         */
        private void readIntentData()
        {
                Intent intent = this.getIntent();
                String text = intent.getStringExtra("data");
                try
                {
                        this.actData = new JSONObject(text);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Order matters. The intent must be parsed before bindHeaderInfo and requestActList read
         * actData, and findViews must run before applyHeaderColor and bindHeaderInfo touch the
         * views.
         */
        private void setupAll()
        {
                this.appComponent = SessionManager.getInstance(this)
                        .getUserInfo();
                this.adapter = new ActTimeAdapter(this);
                this.readIntentData();
                this.setupToolbar();
                this.findViews();
                this.applyHeaderColor();
                this.setupEmptyHook();
                this.bindHeaderInfo();
                this.requestActList();
        }

        private void onBackClick(View view) {
                this.closeActivity();
        }

        /**
         * Handles the "getActlsn" result array. Only its first element is used, and only that
         * element's "lsn_date" array becomes list rows.
         */
        private void showActList(JSONArray array)
                throws JSONException
        {
                // An empty result shows a fixed error dialog and returns, leaving items and the
                // list as they were.
                if(array.length() < 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.error)
                                .setMessage("課程資料回傳失敗")
                                .setPositiveButton(R.string.confirm,
                                        null)
                                .show();
                        return;
                } else {
                        items = new ArrayList();
                        JSONArray jlsn_date = new JSONArray();
                        JSONObject jt = array.getJSONObject(0);
                        // A first element without "lsn_date" leaves an empty array, so zero rows
                        // are built and the empty view is shown.
                        if(jt.has("lsn_date")) {
                                jlsn_date = jt.getJSONArray("lsn_date");
                        }
                        for(int i = 0;i<jlsn_date.length();i++){
                                JSONObject j1 = jlsn_date.getJSONObject(i);
                                // Each date object gets a "check" flag of false before it is
                                // stored, e.g. three dates give three rows, all with check false.
                                j1.put("check",false);
                                items.add(j1);
                        }
                        // A fresh adapter is attached so the RecyclerView redraws from the newly
                        // assigned items list.
                        ActTimeAdapter adapter = new ActTimeAdapter(this);
                        recyclerView.setAdapter(adapter);
                        // The no-data view is toggled by row count: visible at zero rows, gone
                        // otherwise.
                        if(items.size()<1) {
                                emptyView.setVisibility(View.VISIBLE);
                        } else {
                                emptyView.setVisibility(View.GONE);
                        }
                }
        } //showActList

        /**
         * Paints the title view with a fixed hex solid colour through DrawableBuilder.
         */
        private void applyHeaderColor()
        {
                String colorStr = "#57C990";
                DrawableBuilder.getInstance(this)
                        .solidColorHex(colorStr)
                        .applyTo(this.titleText);
        }

        /**
         * Fills the three header views from actData. A missing text key falls back to the empty
         * default and a missing "cls_order" falls back to 0.
         */
        private void bindHeaderInfo()
        {
                try
                {
                        String clsname = this.defaultText;
                        if(this.actData.has("clsname")) {
                                clsname = this.actData.getString("clsname");
                        }
                        String actname = this.defaultText;
                        if(this.actData.has("actname")) {
                                actname = this.actData.getString("actname");
                        }
                        int clsorder = 0;
                        if(this.actData.has("cls_order")) {
                                clsorder = this.actData.getInt("cls_order");
                        }
                        String clstimes_period = this.defaultText;
                        if(this.actData.has("clstimes_period")) {
                                clstimes_period = this.actData.getString("clstimes_period");
                        }
                        // Each "/" in the period text becomes a line break, so "Mon/Wed" shows on
                        // two lines.
                        clstimes_period = clstimes_period.replaceAll("/","\n");
                        String formatStr = "%d %s";
                        Object[] objAry = new Object[2];
                        objAry[0] = clsorder;
                        objAry[1] = clsname;

                        // Joins order and class name with a space, e.g. order 3 and name "A" give
                        // "3 A".
                        String showText = String.format(formatStr,objAry);

                        this.nameText.setText(showText);
                        this.libText.setText(actname);
                        this.weekText.setText(clstimes_period);

                        // The badge colour comes from the activity name length mod 4. Length 6
                        // gives 2 (green), 7 gives 3 (brown), and 0, 4 or 5 give 0 or 1 (tiffany).
                        int bgColor = this.getBadgeBackground(actname.length()%4);
                        this.libText.setBackgroundResource(bgColor);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        private void findViews()
        {
                this.emptyView = findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.nodata);
                this.nameText = findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.nameText);
                this.libText = findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.libText);
                this.weekText = findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.weekText);
                this.titleText = findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.textView30);
                this.recyclerView = findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.listRecycle);
                // Vertical, non-reversed layout gives a top-to-bottom list of session dates.
                LinearLayoutManager manager = new LinearLayoutManager(this,
                        RecyclerView.VERTICAL, false);
                this.recyclerView.setLayoutManager(manager);
        }

        private void setupEmptyHook()
        {
        }

        /**
         * Builds a navigation bar with a fixed title and a left chevron whose click goes through
         * onBackClick to closeActivity.
         */
        private void setupToolbar()
        {

                NavigationBarFragment nav = NavigationBarFragment.newInstance(this);
                View.OnClickListener click1 = v -> ActTimeListActivity.this.onBackClick(v);
                ImageView imageView = nav.createImageView(
                        tw.com.gartavan.app.scss12.schteaapp.R.drawable.icon_chevron_left,
                        null,
                        null,
                        -1,
                        click1);
                nav.addLeftView(imageView);
                nav.setTitle("校園活動");
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment topFragment = fm.findFragmentById(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout);
                // Adds the bar when the container is empty and replaces the existing fragment
                // otherwise, so repeated setup leaves a single bar in that container.
                if(topFragment == null) {
                        ft.add(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout,nav);
                        ft.commit();
                } else {
                        ft.replace(tw.com.gartavan.app.scss12.schteaapp.R.id.modeltopLayout,nav);
                        ft.commit();
                }
        }

        public void closeActivity() {
                this.finish();
        }

        /**
         * Maps 2 to green and 3 to brown, with every other value, including negatives, falling to
         * tiffany.
         */
        public int getBadgeBackground(int percent) {
                switch (percent) {
                        case 2:
                                return R.drawable.pub_bg_green;
                        case 3:
                                return R.drawable.pub_bg_brown;
                }
                return R.drawable.pub_bg_tiffany;
        }

        /**
         * Logs the failure, then shows the server's "message" or a generic error string. A null
         * para throws inside the try, so it is only printed and no dialog appears.
         */
        @Override
        public void onFail(String apiName, String returnCode, JSONObject para)
        {
                Logger.log(this.simpleName,
                        "ApiName = " + apiName +
                                " returnCode = " + returnCode +
                                " para = " + para);
                try
                {
                        String message = "";
                        if(para.has("message")) {
                                message = para.getString("message");
                        } else {
                                message = this.getString(R.string.unkoown_error);
                        }
                        // Keeps the text after the first colon, e.g. "E01:Timeout" gives
                        // "Timeout". With no colon, indexOf gives -1, so the whole message is
                        // kept.
                        message = message.substring(
                                message.indexOf(":")+1
                        );
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(this);
                        builder.setTitle(R.string.error)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                } catch(Exception e) {
                        e.printStackTrace();
                }
        }

        @Override
        public void onTabSelect(int progress) {}

        /**
         * Logs every result, then routes by API name. Only "getActlsn", the name requestActList
         * uses, is acted on, and other names are only logged.
         */
        @Override
        public void onSuccess(String apiName, String returnCode, JSONObject resultObj, JSONArray resultAry)
                throws JSONException
        {
                Logger.log(this.simpleName,
                        "ApiName = " + apiName +
                                " returnCode = " + returnCode +
                                " para = " + resultAry + " extra = " + resultObj);

                switch (apiName)
                {
                        case "getActlsn":
                                this.showActList(resultAry);
                                break;
                }
        }

        /**
         * Posts the activity's "clscode" as "subno" to the activity-lesson select path, using the
         * session's base URL and auth code. The name "getActlsn" is what onSuccess matches.
         */
        protected void requestActList()
        {
                JSONObject obj = new JSONObject();
                try
                {
                        // get throws JSONException when "clscode" is absent. The catch then prints
                        // it and no request is sent.
                        obj.put("subno",this.actData.get("clscode"));

                        AuthApi request = new AuthApi(this);

                        request.postRequestWithParam("getActlsn",
                                this.session.getTargetUrlBase(),
                                "oauth_data/service/web-stdchk/actlsn/select",
                                obj,
                                this.session.getAuthCode());
                } catch(JSONException e) {
                        e.printStackTrace();
                }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The session must be set before setupAll, since requestActList reads its URL base
                // and auth code.
                this.session = SchoolApp.getInstance();
                this.session.addActivity(this);
                // The layout has to be inflated here, before setupAll looks up views and the
                // toolbar container.
                this.setContentView(tw.com.gartavan.app.scss12.schteaapp.R.layout.models_act_register_act_time_list);
                this.setupAll();
        } //onCreate

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Only the first back press event (repeat count 0) closes and is consumed. Repeats
                // from a held key go to the default handling.
                if(keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) {
                        this.closeActivity();
                        return true;
                }
                return super.onKeyDown(keyCode, event);
        } //onKeyDown

        /**
         * Inner, non-static adapter, so it reads the enclosing activity's items directly instead
         * of holding its own copy.
         */
        public class ActTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        {
                private LayoutInflater inflater;
                private Context context;

                public ActTimeAdapter(Context context) {
                        this.inflater = LayoutInflater.from(context);
                        this.context = context;
                }

                @Override
                public int getItemCount() {
                        return ActTimeListActivity.this.items.size();
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // position comes from RecyclerView and stays below getItemCount, which is
                        // items.size().
                        JSONObject object =
                                ActTimeListActivity.this
                                        .items.get(position);
                        ItemHolder mHolder = (ItemHolder) holder;
                        try {
                                String dateText = "";
                                if (object.has("trdate_desc")) {
                                        dateText = object.getString("trdate_desc");
                                }
                                String weekText = "";
                                if (object.has("week_desc")) {
                                        weekText = object.getString("week_desc");
                                }
                                // Builds "date(week)", e.g. "X" and "Mon" give "X(Mon)". Missing
                                // keys leave empty parts, giving "()".
                                String formatStr = "%s(%s)";
                                Object[] dtObj = new Object[2];
                                dtObj[0] = dateText;
                                dtObj[1] = weekText;
                                dateText = String.format(formatStr, dtObj);

                                String lsnTime = "";
                                if (object.has("lsn_time")) {
                                        lsnTime = object.getString("lsn_time");
                                }

                                int lsncount = 0;
                                if (object.has("count")) {
                                        lsncount = object.getInt("count");
                                }
                                // The lesson count is formatted into a fixed label with %d, and a
                                // missing "count" shows 0.
                                formatStr = "節數：%d節";
                                String lsnCountText = String.format(formatStr, lsncount);

                                if (object.has("check")) {
                                        object.getBoolean("check");
                                }

                                mHolder.dateText.setText(dateText);
                                mHolder.timeText.setText(lsnTime);
                                mHolder.lsnText.setText(lsnCountText);
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }

                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        // attachToRoot is false so RecyclerView attaches the row itself while the
                        // parent still supplies layout params.
                        View itemView = this.inflater.inflate(
                                tw.com.gartavan.app.scss12.schteaapp.R.layout.models_act_register_act_time_list_item,
                                parent, false);
                        RecyclerView.ViewHolder holder = new ItemHolder(itemView);
                        return holder;
                }

                /**
                 * Caches the row's container and three text views so binding does not repeat
                 * findViewById.
                 */
                class ItemHolder extends RecyclerView.ViewHolder {
                        LinearLayout itemLayout;
                        AlleTextView dateText;
                        AlleTextView timeText;
                        AlleTextView lsnText;

                        ItemHolder(View itemView) {
                                super(itemView);
                                itemLayout = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.layout);
                                dateText = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.dateText);
                                timeText = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.timeText);
                                lsnText = itemView.findViewById(tw.com.gartavan.app.scss12.schteaapp.R.id.lsnText);

                                itemLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                });

                        } //ItemHolder
                } //ItemHolder
        } //ActTimeAdapter
} //ActTimeListActivity
