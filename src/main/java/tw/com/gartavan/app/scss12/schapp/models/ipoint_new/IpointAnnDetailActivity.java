/*
 * Shows one announcement passed in as JSON intent extras and lets users with manage rights open
 * the edit screen or delete it. onCreate sets the layout and calls initData, which parses the
 * extras first, then binds views, sets up the top bar and fills the text and picture from
 * announceData. Deleting posts the announce uuid under the API name "removeAnnounce". The result
 * returns through onSuccess, which shows a toast and closes the screen, or through onFail, which
 * shows the server message. The shared loadingDialog is shown before the request and dismissed in
 * both callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import base.BaseActivity;

import app.core.ApiCallback4;
import app.core.SchoolApp;
import app.core.Logger;
import app.core.FragmentFactory;

import model.UserInfo;

import app.session.SessionManager;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

public class IpointAnnDetailActivity extends BaseActivity implements ApiCallback, ApiCallback4 {
    /**
     * Log tag is the text after the last dot of the class name, e.g. "a.b.IpointAnnDetailActivity"
     * gives "IpointAnnDetailActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private UserInfo repository;
    private ProgressDialog loadingDialog;

    private JSONObject activityData;
    private JSONObject announceData;

    private AlleTextView titleView;
    private AlleTextView contentView;
    private AlleTextView dateView;
    private ImageView picView;

    private ImageView editButton;
    private ImageView deleteButton;

    /**
     * Handles intent extras for this screen:
     * - activityData: the activity set this announce belongs to
     * - announceData: the specific announce to display/edit
     */
    private void parseIntent() {
        Intent intent = getIntent();
        // "data" carries the activity set JSON and "object" the announce JSON; the edit button
        // passes both on under the same keys.
        String activityDataStr = intent.getStringExtra("data");
        String announceDataStr = intent.getStringExtra("object");
        try {
            // A blank or missing extra becomes an empty JSON object, so the later optString and
            // optBoolean reads return "" or false instead of touching null.
            if (StringUtil.isBlank(activityDataStr))
                activityData = new JSONObject();
            else
                activityData = new JSONObject(activityDataStr);

            if (StringUtil.isBlank(announceDataStr))
                announceData = new JSONObject();
            else
                announceData = new JSONObject(announceDataStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize data, bind views and show the announce passed from the previous page.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        repository = SessionManager.getInstance(this).getUserInfo();
        loadingDialog = new ProgressDialog(this);

        // Must run before setupFragment and the field filling below, which read activityData and
        // announceData.
        parseIntent();

        bindViews();
        // Runs after bindViews because it sets the visibility of editButton and deleteButton.
        setupFragment();
        bindListeners();

        // The announce uuid goes to IpointHelper.markRead each time this screen is created.
        IpointHelper.markRead(this, announceData.optString("uuid"));
        String startDate = DateUtil.formatDate(announceData.optString("sdate"), true, "yyyy-MM-dd HH:mm");
        String endDate = DateUtil.formatDate(announceData.optString("edate"), true, "yyyy-MM-dd HH:mm");
        String picPath = announceData.optString("picture");
        titleView.setText(announceData.optString("title"));
        contentView.setText(announceData.optString("content"));
        // The date line reads as "<start> 至 <end>", each part formatted by DateUtil with the
        // "yyyy-MM-dd HH:mm" pattern.
        dateView.setText(String.format("%s 至 %s", startDate, endDate));
        // picture holds a server path that is appended to the target URL base; the image view is
        // only made visible when that path is not blank.
        if (!StringUtil.isBlank(picPath)) {
            picView.setVisibility(View.VISIBLE);
            String remoteUrl = session.getTargetUrlBase().concat(picPath);
            Glide.with(this).load(remoteUrl).placeholder(R.drawable.icon_picture).into(picView);
        }
    }

    /**
     * Bind UI views by id
     */
    private void bindViews() {
        titleView = (AlleTextView) findViewById(R.id.tv_title);
        contentView = (AlleTextView) findViewById(R.id.tv_content);
        dateView = (AlleTextView) findViewById(R.id.tv_date);
        picView = (ImageView) findViewById(R.id.img_pic);

        editButton = (ImageView) findViewById(R.id.btn_edit);
        deleteButton = (ImageView) findViewById(R.id.btn_delete);
    }

    /**
     * Bind listeners to views.
     */
    private void bindListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-blank "object" extra puts IpointAnnNewActivity into edit mode with this
                // announce prefilled.
                Intent intent = new Intent(IpointAnnDetailActivity.this, IpointAnnNewActivity.class);
                intent.putExtra("data", activityData.toString());
                intent.putExtra("object", announceData.toString());
                startActivity(intent);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion happens only from the positive button; cancel and back just close the
                // dialog.
                new AlertDialog.Builder(IpointAnnDetailActivity.this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("確定刪除此則公告嗎？")
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAnnounce();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * Setup top bar fragment showing the activity name, and show the edit/delete buttons
     * according to the is_manage flag.
     */
    private void setupFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Adds the top bar fragment when the container is empty and replaces it otherwise; both
        // use the activity name as the title.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout,
                    FragmentFactory.create(activityData.optString("activity_name"), 4));

            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout,
                    FragmentFactory.create(activityData.optString("activity_name"), 4));
            transaction.commit();
        }

        // A missing is_manage key reads as false, which hides both buttons.
        if (activityData.optBoolean("is_manage")) {
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Delete Current Announcement
     */
    private void deleteAnnounce() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject jsonObject = new JSONObject();
            // The request body holds only announce_uuid; the reply comes back to onSuccess or
            // onFail under the name "removeAnnounce".
            jsonObject.put("announce_uuid", announceData.optString("uuid"));
            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("removeAnnounce", session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/announce/delete", jsonObject, session.getAuthCode());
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
    public void onFail(String apiName, String iCode, JSONObject jsonObject) {
        String logMessage = "ApiName = " + apiName + " returnCode = " + iCode + " para = " + jsonObject;
        Logger.log(tag, logMessage);
        loadingDialog.dismiss();
        try {
            String errorContent;
            // Falls back to the unkoown_error string when the reply has no "message".
            if (jsonObject.has("message"))
                errorContent = jsonObject.getString("message");
            else
                errorContent = getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:Not found" becomes "Not found"; with
            // no colon indexOf gives -1 and the whole text is kept.
            errorContent = errorContent.substring(errorContent.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorContent)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    @Override
    public void onSuccess(String apiName, String iCode, JSONObject jsonObject, JSONArray jsonArray) {
        String logMessage = "ApiName = " + apiName + " returnCode = " + iCode + " para = " + jsonArray + " extra = " + jsonObject;
        Logger.log(tag, logMessage);
        loadingDialog.dismiss();

        // Only "removeAnnounce" is acted on; any other name is just logged after the dialog is
        // dismissed.
        switch (apiName) {
            case "removeAnnounce":
                Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
                IpointAnnDetailActivity.this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann_detail_new);
        // The screen is registered with SchoolApp before initData runs.
        SchoolApp.getInstance().addActivity(this);
        initData();
    }
}
