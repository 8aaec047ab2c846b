/*
 * Shows a school-wide list of class contact-book groups for one date, or forwards straight to the
 * per-class list. onCreate calls setupData, which reads the date extra, installs the date bar,
 * binds views and then calls routeByMode. routeByMode either starts HMBookListActivity and
 * finishes, or sends two AuthApi requests. Their replies come back through onSuccess and onFail,
 * keyed by api name: "getHomeBook" fills the list and the sign totals, and "getText" sets the side
 * entries and reinstalls the top bar. nowDate is shared state: the date bar changes it, and every
 * screen launched from here receives it.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import data.PreferenceHelper;
import app.session.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;

import app.core.ApiCallback3;
import app.core.ApiCallback4;
import app.core.DateBarFragment;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import app.util.DateUtil;

import model.UserInfo;

import base.BaseActivity;

import app.callback.ApiCallback;
import app.callback.UploadResultHandler;

import app.net.AuthApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class HMBookGroupListActivity extends BaseActivity implements ApiCallback, UploadResultHandler, ApiCallback4, ApiCallback3 {

    /**
     * Keeps the simple class name, the text after the last dot, e.g. "x.y.HMBookGroupListActivity"
     * gives "HMBookGroupListActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private final String emptyKey = "";

    private SchoolApp session;
    private AlleTextView clsText;
    private UserInfo accountData;
    private LayoutInflater inflater;
    private FragmentFactory topFragment;
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Date sent with every group-list request and passed to each launched screen; readNowDateExtra
     * and onDateChanged overwrite it.
     */
    private String nowDate = DateUtil.getToday(8);

    private LinearLayout clsLayout;
    private AlleTextView noDataText;
    private RecyclerView listRecycle;
    private AlleTextView countText, medText, statText, tempText;
    /**
     * Only the value "4" keeps this screen open; routeByMode forwards any other value, including
     * this default, to HMBookListActivity.
     */
    private String clm2Mode = "1";

    /**
     * Set from the "getText" reply and forwarded to HMBookListActivity when a group card is
     * opened.
     */
    private boolean teacherPublic;
    /**
     * Set from the "getText" reply; until that reply arrives it holds the default false.
     */
    boolean downloadAreaEnabled;

    /**
     * The layout must be set before setupData, because bindViews looks views up in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SchoolApp.getInstance();
        session.addActivity(this);
        setContentView(R.layout.models_hm_book_group_list);

        setupData();
    }

    /**
     * The order matters: the date extra is read before the date bar is built so the bar shows that
     * date, and views are bound before routeByMode sends requests whose replies write into them.
     */
    private void setupData() {
        accountData = SessionManager.getInstance(this).getAccountData();
        Logger.d(logTag, "accountData = " + accountData);

        inflater = LayoutInflater.from(this);

        readNowDateExtra();
        setupDateBar();

        bindViews();
        setListeners();

        routeByMode();

        // On the first run this flag is still false, so the else branch picks the top bar. The two
        // branches differ only when the user is logged out: with the download area enabled, no top
        // bar is installed.
        if (downloadAreaEnabled) {
            if (SessionManager.getInstance(this).isLoggedIn()) {
                if (accountData.isTeacher()) {
                    showTopFragment("全校電子聯絡簿", 413);
                } else {
                    showTopFragment("全校電子聯絡簿", 41);
                }
            }
        } else {
            if (SessionManager.getInstance(this).isLoggedIn()) {
                if (accountData.isTeacher()) {
                    showTopFragment("全校電子聯絡簿", 413);
                } else {
                    showTopFragment("全校電子聯絡簿", 41);
                }
            } else {
                showTopFragment("全校電子聯絡簿", 24);
            }
        }
    }

    /**
     * A "nowDate" extra replaces the field's initial "today" value; without one, today stays.
     */
    private void readNowDateExtra() {
        if (getIntent().hasExtra("nowDate")) nowDate = getIntent().getStringExtra("nowDate");
    }

    /**
     * The "getHomeBook" name tags the reply so onSuccess and onFail can route it. Any exception is
     * printed and swallowed, so no request goes out and no error dialog appears.
     */
    protected void loadHomeBook() {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("method", "getGroupList");
            postObj.put("date", nowDate);
            new AuthApi(this).postRequestWithParam("getHomeBook", session.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", postObj, session.getAuthCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds up signcount and stdcount over all groups, counting a missing key as 0. For example,
     * {signcount 3, stdcount 25} and {stdcount 30} show "3/55", and an empty array shows "0/0"
     * with the no-data text. A non-numeric value makes getInt throw out of this method.
     */
    private void showGroups(JSONArray jsa) throws JSONException {
        ArrayList<JSONObject> list = new ArrayList<>();
        int signCount = 0;
        int total = 0;
        for (int i = 0; i < jsa.length(); i++) {
            JSONObject jso = jsa.getJSONObject(i);
            int c = jso.has("signcount") ? jso.getInt("signcount") : 0;
            int s = jso.has("stdcount") ? jso.getInt("stdcount") : 0;
            signCount += c;
            total += s;
            list.add(jso);
        }

        countText.setText(signCount + "/" + total);
        if (list.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // A new adapter is built on each call, so it replaces the previous list entirely.
        GroupAdapter adapter = new GroupAdapter(this, list);
        listRecycle.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds each group object to a card; tapping the card opens HMBookListActivity with the whole
     * group object passed as a JSON string.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;
        private final ArrayList<JSONObject> items;

        public GroupAdapter(Context context, ArrayList<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.models_hm_book_group_list_item, parent, false);
            return new GroupViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The optX getters give defaults for missing keys: "" for strings, 0 for counts (shown
            // as "0人") and false for the icon flags.
            final JSONObject item = items.get(position);
            GroupViewHolder gholder = (GroupViewHolder) holder;
            String type = item.optString("type");
            int signCount = item.optInt("signcount");
            int totalCount = item.optInt("stdcount");
            String className = item.optString("classname");
            String teachername = item.optString("teaname");
            boolean hasPhoto = item.optBoolean("has_photo");
            boolean hasAttach = item.optBoolean("has_attachment");
            String content = item.optString("hmbook");
            gholder.titleText.setText(className);
            gholder.teacherText.setText(teachername);
            // Visibility is set in both directions because holders are recycled; without the else
            // branches, a reused card could keep another row's icon.
            if (hasPhoto) {
                gholder.photoIcon.setVisibility(View.VISIBLE);
            } else {
                gholder.photoIcon.setVisibility(View.GONE);
            }
            if (hasAttach) {
                gholder.fileIcon.setVisibility(View.VISIBLE);
            } else {
                gholder.fileIcon.setVisibility(View.GONE);
            }
            gholder.contentText.setVisibility(View.VISIBLE);
            gholder.contentText.setText(content);
            gholder.signCountText.setText(signCount + "人");
            gholder.totalText.setText(totalCount + "人");

            gholder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time from this activity's intent, as is nowDate below, so a
                    // date picked after binding is the one passed.
                    String prog_name_en = getIntent().getStringExtra("prog_name_en");

                    Intent intent = new Intent(HMBookGroupListActivity.this, HMBookListActivity.class);
                    intent.putExtra("nowDate", nowDate);
                    intent.putExtra("data", item.toString());
                    intent.putExtra("clm2_teacher_public", teacherPublic);
                    intent.putExtra("prog_name_en", prog_name_en);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks each row's views up once, when the row is inflated, so binding does not repeat
         * findViewById.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {

            AlleTextView titleText, teacherText, signCountText, totalText;
            CardView cardView;
            AlleTextView contentText;
            ImageView fileIcon, photoIcon;

            GroupViewHolder(View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.titleText);
                teacherText = itemView.findViewById(R.id.teanameText);
                signCountText = itemView.findViewById(R.id.signcountText);
                totalText = itemView.findViewById(R.id.totalText);

                cardView = itemView.findViewById(R.id.cardview);
                contentText = itemView.findViewById(R.id.contentText);
                fileIcon = itemView.findViewById(R.id.filePic);
                photoIcon = itemView.findViewById(R.id.photoPic);
            }
        }
    }

    /**
     * Adds the date bar if the container is empty and otherwise replaces the fragment already
     * there, so the container holds a single date bar built with this activity and nowDate.
     */
    private void setupDateBar() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment f = fm.findFragmentById(R.id.modeldatebarLayout);
        Fragment df = new DateBarFragment(this, nowDate);

        if (f == null) {
            ft.add(R.id.modeldatebarLayout, df);
            ft.commit();
        } else {
            ft.replace(R.id.modeldatebarLayout, df);
            ft.commit();
        }
    }

    /**
     * The RecyclerView needs a layout manager before it can lay out the adapter set later in
     * showGroups.
     */
    private void bindViews() {

        clsLayout = findViewById(R.id.clsLayout);
        clsText = findViewById(R.id.clsText);

        noDataText = findViewById(R.id.nodata);
        listRecycle = findViewById(R.id.listRecycle);
        countText = findViewById(R.id.countText);

        medText = findViewById(R.id.medText);
        statText = findViewById(R.id.statText);
        tempText = findViewById(R.id.tempText);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listRecycle.setLayoutManager(mLayoutManager);
    }

    /**
     * Each of the three entries opens its screen with nowDate; the statistics screen also gets
     * type "year" and an empty "nowYear".
     */
    private void setListeners() {

        medText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HMBookGroupListActivity.this, MedicineListActivity.class);
                intent.putExtra("nowDate", nowDate);
                startActivity(intent);
            }
        });

        statText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HMBookGroupListActivity.this, HMBookStatMainActivity.class);
                intent.putExtra("nowDate", nowDate);
                intent.putExtra("type", "year");
                intent.putExtra("nowYear", "");
                startActivity(intent);
            }
        });

        tempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HMBookGroupListActivity.this, TempGroupListActivity.class);
                intent.putExtra("nowDate", nowDate);
                startActivity(intent);
            }
        });
    }

    /**
     * Uses the same add-or-replace step as the date bar. It runs at setup and again after
     * "getText", so the later call replaces the earlier top bar, and topFragment tracks the one
     * installed.
     */
    private void showTopFragment(String title, int topmode) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment f = fm.findFragmentById(R.id.modeltopLayout);

        if (f == null) {
            topFragment = FragmentFactory.newInstance(title, topmode);
            ft.add(R.id.modeltopLayout, topFragment);
            ft.commit();
        } else {
            topFragment = FragmentFactory.newInstance(title, topmode);
            ft.replace(R.id.modeltopLayout, topFragment);
            ft.commit();
        }
    }

    /**
     * The back key and the getHomeBook failure dialog also use this, so all three just close the
     * screen.
     */
    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * Request code 1002 is matched in onActivityResult, which reloads both requests whatever the
     * result code.
     */
    @Override
    public void onTopBarAction() {
        Intent intent = new Intent(this, HMBookSettingActivity.class);
        startActivityForResult(intent, 1002);
    }

    /**
     * The intent's "prog_name_en" extra is forwarded under the different key "program_name".
     */
    @Override
    public void onTopBarSecondaryAction() {
        final String prog_name_en = getIntent().getStringExtra("prog_name_en");

        Intent intent = new Intent(this, DownloadListActivity.class);
        intent.putExtra("program_name", prog_name_en);
        startActivity(intent);
    }

    @Override
    public void onSuccess(String apiName, String para, JSONObject extra, JSONArray jsa) throws JSONException {
        Logger.d(logTag, "ApiName = " + apiName + " returnCode = " + para + " para = " + jsa+ " extra = " + extra);

        switch (apiName) {
            case "getHomeBook":
                // Each reply entry holds a "cls" array, and all of them are flattened in order:
                // [{cls:[A,B]},{cls:[C]}] becomes [A,B,C]. An entry without "cls" makes
                // getJSONArray throw before anything is shown.
                JSONArray ajsa = new JSONArray();
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject aobj = jsa.getJSONObject(i);
                    JSONArray cls = aobj.getJSONArray("cls");
                    for (int j = 0; j < cls.length(); j++) {
                        JSONObject cobj = cls.getJSONObject(j);
                        ajsa.put(cobj);
                    }
                }

                clsText.setText("全校");
                showGroups(ajsa);
                break;

            case "getText":
                // The flags below are read from the localized object, not from the raw reply.
                extra = HMBookListActivity.localizeEnableJson(this, extra);

                downloadAreaEnabled = extra.optBoolean("clm2_download_area_enable");

                teacherPublic = extra.optBoolean("clm2_teacher_public");

                // A missing key gives "", which hides the medicine entry; any non-empty value
                // shows it.
                if (extra.optString("medicine_enable_grade").length() > 0) {
                    medText.setVisibility(View.VISIBLE);
                } else {
                    medText.setVisibility(View.GONE);
                }

                boolean clm2_temp_tea_enable = extra.optBoolean("clm2_temp_tea_enable");
                // The temperature entry appears only when both the "clm2_temperature" module is
                // present and the flag is true.
                if (SchoolApp.getInstance().getModuleMap().containsKey("clm2_temperature")) {
                    if (clm2_temp_tea_enable) {
                        tempText.setVisibility(View.VISIBLE);
                    } else {
                        tempText.setVisibility(View.GONE);
                    }
                } else {
                    tempText.setVisibility(View.GONE);
                }

                // Repeats setupData's choice, now using the server's downloadAreaEnabled. When
                // that flag is true and the user is logged out, the top bar installed earlier is
                // left as it is.
                if (downloadAreaEnabled) {
                    if (SessionManager.getInstance(this).isLoggedIn()) {
                        if (accountData.isTeacher()) {
                            showTopFragment("全校電子聯絡簿", 413);
                        } else {
                            showTopFragment("全校電子聯絡簿", 41);
                        }
                    }
                } else {
                    if (SessionManager.getInstance(this).isLoggedIn()) {
                        if (accountData.isTeacher()) {
                            showTopFragment("全校電子聯絡簿", 413);
                        } else {
                            showTopFragment("全校電子聯絡簿", 41);
                        }
                    } else {
                        showTopFragment("全校電子聯絡簿", 24);
                    }
                }


                break;

            default:
                break;
        }
    }

    @Override
    public void onFail(final String apiName, String para, JSONObject jso) {
        Logger.d(logTag, "ApiName = " + apiName + " returnCode = " + para + " para = " + jso);
        try {
            // Keeps the text after the first colon: "E01:Not found" gives "Not found". With no
            // colon, indexOf returns -1, so the whole message is kept. A missing "message" falls
            // back to the unknown-error string.
            String errorMsg = jso.has("message") ? jso.getString("message") : getString(R.string.unkoown_error);
            String failmessage = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(failmessage)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a failed group-list load closes the screen on confirm; for
                            // other requests, confirming just dismisses the dialog.
                            if (apiName.equals("getHomeBook")) {
                                onTopBarBack();
                            }
                        }
                    })
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject extra, String message) {
    }

    /**
     * Sends an empty parameter object; the reply arrives in onSuccess as "getText".
     */
    protected void loadText() {
        JSONObject postObj = new JSONObject();

        try {
            new AuthApi(this).postRequestWithParam("getText", session.getTargetUrlBase(), "web-clm2/service/oauth_data/text/select", postObj, session.getAuthCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes other than 1002 are ignored.
        switch (requestCode) {
            case 1002:
                loadHomeBook();
                loadText();
                break;
        }
    }

    private void routeByMode() {
        // When the server offers "app-clm2", the mode comes from the stored preference; otherwise
        // school-wide users get "4" and everyone else keeps the default "1".
        if (session.hasServerProgram("app-clm2")) {
            clm2Mode = PreferenceHelper.getInstance(this).getString("app-clm2");
        } else {
            if (SessionManager.getInstance(this).isSchoolWide()) {
                clm2Mode = "4";
            }
        }

        // Any mode other than "4" forwards to the per-class list and finishes this activity, so
        // the loads below never run for it.
        if (!clm2Mode.equals("4")) {

            Intent intent = new Intent(this, HMBookListActivity.class);
            intent.putExtra("clm2_teacher_public", teacherPublic);
            intent.putExtra("nowDate", nowDate);
            startActivity(intent);
            finish();

        } else {
            loadHomeBook();//永遠為全校資料
            loadText();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event, with repeat count 0, is consumed and routed to onTopBarBack;
        // repeats from a held key go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            onTopBarBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads only the group list; the "getText" flags are not fetched again for the new date.
     */
    @Override
    public void onDateChanged(String date) {
        nowDate = date;
        loadHomeBook();
    }

    /**
     * This overload only logs the reply.
     */
    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extra) {
        Logger.d(logTag, "ApiName = " + apiName + " para = " + para);
    }
}
