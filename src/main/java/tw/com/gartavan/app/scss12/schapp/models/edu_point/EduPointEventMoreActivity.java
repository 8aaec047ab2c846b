/*
 * Lists the points events returned by the server under a count header, inside a screen with a
 * navigation bar and a right-side drawer. initialize shows a progress dialog and calls
 * requestEvents, which posts a status filter to the event select service under the api name
 * "select_event". The reply arrives through onSuccess, which passes the array to showEvents.
 * showEvents dismisses the dialog, rebuilds eventList and refreshes EventAdapter, whose rows read
 * eventList directly. onFail dismisses the dialog and shows the server message instead. The
 * drawer's selected row follows the "index" intent extra on each resume.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.text.ParseException;
import java.util.ArrayList;

import app.adapter.DrawerEventAdapter;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;

import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;

import model.UserInfo;

import app.net.AuthApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;

import tw.com.gartavan.app.scss12.schteaapp.R;

import app.util.DateUtil;
import app.util.DrawableBuilder;

public class EduPointEventMoreActivity extends AppCompatActivity implements ApiCallback, UploadResultHandler {

    /**
     * Log tag made of the text after the last dot of the full class name.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    // Core
    private SchoolApp schoolApp;
    private UserInfo userInfo;
    private ProgressDialog progressDialog;
    private EventAdapter eventAdapter;
    private DrawerEventAdapter drawerAdapter;

    // UI
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView closeButton;
    private RecyclerView navRecyclerView;
    /**
     * Package-private, unlike the other views. showEvents writes the event count here.
     */
    TextView eventCountText;
    private RecyclerView eventRecyclerView;

    // Data
    private int index = 0;
    /**
     * Shared with EventAdapter, which reads this field on every count and bind. showEvents puts a
     * new list here and then notifies the adapter.
     */
    private ArrayList<JSONObject> eventList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_edu_point_event_more);
        initialize();
    }

    /**
     * Both adapters are created before findViews attaches them, and findViews runs before
     * setupDrawerClose uses closeButton. The dialog is shown before requestEvents, so it covers
     * the wait for the reply.
     */
    private void initialize() {
        schoolApp = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        eventAdapter = new EventAdapter(this);
        drawerAdapter = new DrawerEventAdapter(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        setupToolbar();
        findViews();
        setupDrawerClose();
        requestEvents();
    }

    // ---------------- Lifecycle ----------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, finishes the screen. Repeats and other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reuses the close button's listener to shut the end drawer, if open, when the screen
        // leaves the foreground. This relies on findViews and setupDrawerClose having run during
        // onCreate.
        closeButton.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the "index" extra, defaulting to 0, as the drawer's selected row on every
        // resume.
        readIndexFromIntent();
    }

    public void goBack() {
        finish();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    private void onBackClicked(View v) {
        goBack();
    }

    private void onMenuClicked(View v) {
        openDrawer();
    }

    private void readIndexFromIntent() {
        index = getIntent().getIntExtra("index", 0);
        drawerAdapter.setSelectedIndex(index);
    }

    /**
     * The reply is matched by the name "select_event" in onSuccess or reported through onFail. An
     * exception while building or sending the request is printed.
     */
    protected void requestEvents() {
        try {
            JSONObject jData = new JSONObject();
            // The only filter sent is status "1".
            jData.put("status", "1");

            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam(
                    "select_event", schoolApp.getTargetUrlBase(),
                    "web-edu-point/service/oauth_data/event/select",
                    jData, schoolApp.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String apiName, String returnCode, JSONObject jsonObject, JSONArray jsonArray) throws JSONException {
        Logger.log(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + jsonArray + " extra = " + jsonObject);
        // Only "select_event" is handled, and other names are just logged. A JSONException from
        // showEvents passes out to the caller.
        switch (apiName) {
            case "select_event":
                showEvents(jsonArray);
                break;
        }
    }



    @Override
    public void onFail(String apiName, String returnCode, JSONObject obj) {
        Logger.log(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + obj);
        try {
            // Dismisses the dialog shown in initialize.
            progressDialog.dismiss();
            String errMsg = obj.has("message") ? obj.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so "E01:Token expired" becomes "Token
            // expired". When there is no colon, indexOf is -1 and the full message stays.
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1); // substringAfter(":")

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These UploadResultHandler callbacks only log the upload result, and onFailure does nothing.
     */
    @Override  // UploadResultHandler
    public void onSuccess(JSONArray jsonArray, String apiName, JSONObject jsonObject) {
        Logger.log(className, "ApiName = " + apiName + " para = " + jsonArray);
        Logger.log(className, "ApiName = " + apiName + " extra = " + jsonObject);
    }

    @Override  // UploadResultHandler
    public void onFailure(JSONObject jsonObject, String apiName) {

    }


    /**
     * For an array of three objects, the header becomes "積點活動(3)" and the list shows three rows.
     * getJSONObject throws JSONException when an element is not an object.
     */
    private void showEvents(JSONArray jsonArray) throws JSONException {
        progressDialog.dismiss();
        // This local shadows the field of the same name, so the view is reached through this.
        String eventCountText = String.format("積點活動(%d)", jsonArray.length());
        this.eventCountText.setText(eventCountText);
        eventList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dto = jsonArray.getJSONObject(i);
            eventList.add(dto);
        }
        // Needed because the adapter keeps no copy and reads eventList when asked, so the new rows
        // appear only after this notification.
        eventAdapter.notifyDataSetChanged();
    }

    // ---------------- UI ----------------

    private void findViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // The drawer width is two fifths of getScreenWidth(), in integer maths; 1000 gives 400.
        navigationView.getLayoutParams().width = schoolApp.getScreenWidth() * 2 / 5;

        closeButton = (ImageView) findViewById(R.id.nav_closeBtn);
        navRecyclerView = (RecyclerView) findViewById(R.id.nav_RecyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        navRecyclerView.setAdapter(drawerAdapter);

        eventRecyclerView = (RecyclerView) findViewById(R.id.eventRecyclerView);
        eventRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventRecyclerView.setAdapter(eventAdapter);

        eventCountText = (TextView) findViewById(R.id.eventCountText);
    }

    /**
     * The listener acts only when the end drawer is open. onPause also triggers it through
     * performClick.
     */
    private void setupDrawerClose() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                }
            }
        });
    }

    /**
     * Builds a back button on the left that finishes the screen. It also builds a menu button on
     * the right, with a margin, that opens the end drawer.
     */
    private void setupToolbar() {
        NavigationBarFragment navigationBarFragment = NavigationBarFragment.newInstance(this);
        ImageView backBtn = navigationBarFragment.createImageView(R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClicked);
        ImageView menuBtn = navigationBarFragment.createImageView(R.drawable.icon_3bar, null, null, Color.WHITE, this::onMenuClicked);

        float buttonMargin = getResources().getDimension(R.dimen.margin_plus_half);

        // backBtn 在左側不需要右側 margin，menuBtn 則需要右側 margin
        navigationBarFragment.addLeftView(backBtn);      // 左側不需要 margin
        navigationBarFragment.addRightView(menuBtn, buttonMargin); // 右側需要 margin

        // 設置標題
        navigationBarFragment.setTitle("我的 i 點");

        // 嵌入 NavigationBarFragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // Adds the bar into an empty container, or replaces a fragment already present, such as
        // one restored after recreation, so only one bar sits in modeltopLayout.
        if (existingFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBarFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBarFragment);
            transaction.commit();
        }
    }

    // ---------------- Adapter ----------------
    class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Created once from the activity context and reused for every row inflation.
         */
        private final LayoutInflater inflater;

        public EventAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Reads the outer eventList field each time, so it sees the list most recently set by
            // showEvents.
            return eventList.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View v = inflater.inflate(R.layout.models_edu_point_self_event_item, parent, false);
            return new EventViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates EventViewHolder instances.
            EventViewHolder h = (EventViewHolder) holder;
            JSONObject dto = eventList.get(position);

            String name = dto.optString("name");
            String sdate = dto.optString("sdate");
            String edate = dto.optString("edate");
            // An end date starting with 9999 is shown as 無期限, so that row reads "<formatted
            // start>~無期限". Other end dates are formatted with code "72" like the start.
            if (edate.startsWith("9999")) {
                edate = "無期限";
            } else {
                edate = DateUtil.formatDate(edate,true, "72");
            }
            String dateRange =  String.format("%s~%s", DateUtil.formatDate(sdate,true, "72"), edate);
            int point = dto.optInt("points");
            String memo = dto.optString("memo");
            String pointRole = dto.optString("point_role");

            // Each role tag gets an outlined pill with a transparent fill, 20px corners, a 1px
            // stroke in its own colour and the same padding values. The backgrounds are rebuilt on
            // every bind.
            DrawableBuilder.getInstance(EduPointEventMoreActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20f)
                    .strokeHex(1f, "#3fa362")
                    .padding(0f, 0f, 8f, 8f)
                    .applyTo(h.stdTagText);

            DrawableBuilder.getInstance(EduPointEventMoreActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20f)
                    .strokeHex(1f, "#dd7f00")
                    .padding(0f, 0f, 8f, 8f)
                    .applyTo(h.parTagText);

            DrawableBuilder.getInstance(EduPointEventMoreActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20f)
                    .strokeHex(1f, "#3283bd")
                    .padding(0f, 0f, 8f, 8f)
                    .applyTo(h.teaTagText);

            DrawableBuilder.getInstance(EduPointEventMoreActivity.this)
                    .solidColorHex("#00000000")
                    .cornerRadiusPx(20f)
                    .strokeHex(1f, "#707070")
                    .padding(0f, 0f, 8f, 8f)
                    .applyTo(h.crdTagText);

            h.titleText.setText(name);

            try {
                // The new tag shows when daysBetween the first eight characters of sdate and
                // getCurrentDate(8) is 7 or less. A result of 3 shows it, and 8 hides it. On
                // ParseException its visibility stays as the previous bind of this recycled view
                // left it.
                if (DateUtil.daysBetween(sdate.substring(0, 8), DateUtil.getCurrentDate(8))  > 7) {
                    h.newTagText.setVisibility(View.GONE);
                } else {
                    h.newTagText.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // An empty point_role shows all four tags. Otherwise each check is a substring test,
            // so "std,par" shows the student and parent tags. The code "sch" drives the tag held
            // in teaTagText. Each branch sets visibility both ways because row views are recycled.
            if (pointRole.equals("")) {
                h.parTagText.setVisibility(View.VISIBLE);
                h.stdTagText.setVisibility(View.VISIBLE);
                h.teaTagText.setVisibility(View.VISIBLE);
                h.crdTagText.setVisibility(View.VISIBLE);
            } else {
                if (pointRole.contains("par")) {
                    h.parTagText.setVisibility(View.VISIBLE);
                } else {
                    h.parTagText.setVisibility(View.GONE);
                }
                if (pointRole.contains("std")) {
                    h.stdTagText.setVisibility(View.VISIBLE);
                } else {
                    h.stdTagText.setVisibility(View.GONE);
                }
                if (pointRole.contains("sch")) {
                    h.teaTagText.setVisibility(View.VISIBLE);
                } else {
                    h.teaTagText.setVisibility(View.GONE);
                }
                if (pointRole.contains("crd")) {
                    h.crdTagText.setVisibility(View.VISIBLE);
                } else {
                    h.crdTagText.setVisibility(View.GONE);
                }
            }

            h.dateText.setText(dateRange);
            // Shows the bare point number, without the 點/次 suffix used on the detail screen.
            h.pointText.setText(String.valueOf(point));
            h.contentText.setText(memo);
            // The go button is hidden on every row of this list.
            h.goBtn.setVisibility(View.GONE);
        }


        /**
         * Looks up each child view once per inflated row, so every later bind reuses the same
         * references.
         */
        class EventViewHolder extends RecyclerView.ViewHolder {
            CardView layout;
            TextView titleText;
            TextView newTagText;
            TextView dateText;
            TextView pointText;
            TextView contentText;
            TextView stdTagText;
            TextView parTagText;
            TextView teaTagText;
            TextView crdTagText;
            CardView goBtn;

            EventViewHolder(@NonNull View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(R.id.titleText);
                newTagText = itemView.findViewById(R.id.newTagText);
                dateText = itemView.findViewById(R.id.dateText);
                pointText = itemView.findViewById(R.id.pointText);
                contentText = itemView.findViewById(R.id.contentText);
                stdTagText = itemView.findViewById(R.id.stdTagText);
                parTagText = itemView.findViewById(R.id.parTagText);
                teaTagText = itemView.findViewById(R.id.teaTagText);
                crdTagText = itemView.findViewById(R.id.crdTagText);
                goBtn = itemView.findViewById(R.id.goBtn);
            }
        }
    }
}
