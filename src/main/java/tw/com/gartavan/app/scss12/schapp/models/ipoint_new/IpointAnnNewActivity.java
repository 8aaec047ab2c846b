/*
 * Form for creating a new announcement in an activity set or editing an existing one; edit mode is
 * chosen when the "object" intent extra is not blank, and the fields are then prefilled. The
 * picture comes from the camera or the gallery through onActivityResult, which records picturePath
 * and shows a preview. Confirm runs validateAndSubmit, which checks the four fields and converts
 * the dates into announceJson. It then either submits at once or uploads the new picture first. In
 * the second case the upload reply, recognised in onSuccess by its "uploadData" name prefix,
 * yields the server path and calls submitAnnounce. submitAnnounce adds the remaining fields and
 * posts announceJson under the name "newAnnounce".
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.io.File;

import base.BaseActivity;

import app.core.ApiCallback4;
import app.core.SchoolApp;
import app.core.Logger;
import app.core.FragmentFactory;

import model.UserInfo;

import app.session.SessionManager;

import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;
import app.net.UploadApi;

import app.download.FileUtil;

public class IpointAnnNewActivity extends BaseActivity implements ApiCallback, ApiCallback4 {

    /**
     * Log tag is the class name after its last dot.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp session;
    private UserInfo repository;
    private ProgressDialog loadingDialog;

    private EditText nameEdit;
    private EditText memoEdit;
    private CardView picCard;
    private ImageView picView;
    private AlleTextView startDateView;
    private AlleTextView endDateView;
    private AlleTextView confirmView;

    private FileUtil filePicker;
    private ImageCapture imageCapture;

    /**
     * Built once in initData and filled in two stages: title, content and dates in
     * validateAndSubmit, then activity_uuid, picture and announce_uuid in submitAnnounce. A
     * repeated confirm overwrites the same keys.
     */
    private JSONObject announceJson;

    private JSONObject activityData;
    private JSONObject announceData;
    /**
     * Local path of a newly chosen picture. It stays null until the camera or gallery returns a
     * file, and while null the existing picture path is resubmitted.
     */
    private String picturePath;
    /**
     * Set when the camera is opened and read when its result arrives under request code 9981.
     */
    private File cameraFile = null;
    /**
     * True only when the "object" extra is not blank; it selects the page title, the prefill and
     * whether announce_uuid is sent.
     */
    private boolean isEdit = false;

    /**
     * Trigger when user click confirm button,
     * check if the fields are valid
     */
    private void validateAndSubmit(){
        String name = nameEdit.getText().toString();
        String memo = memoEdit.getText().toString();
        // The displayed date loses its "/", ":" and spaces, e.g. "113/05/01 08:00" becomes
        // "11305010800".
        String sdate = startDateView.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
        String edate = endDateView.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");

        // Checks run in order and stop at the first blank field with a notice; nothing is sent in
        // that case.
        if(StringUtil.isBlank(name)) {
            showMessage(getString(R.string.notice), "請輸入公告標題");
            return;
        }
        if(StringUtil.isBlank(memo)) {
            showMessage(getString(R.string.notice), "請輸入公告內容");
            return;
        }
        if(StringUtil.isBlank(sdate)) {
            showMessage(getString(R.string.notice), "請輸入公告起始時間");
            return;
        }
        if(StringUtil.isBlank(edate)) {
            showMessage(getString(R.string.notice), "請輸入公告結束時間");
            return;
        }
        try {
            announceJson.put("title", name);
            announceJson.put("content", memo);
            // Takes the first three characters as a year number and adds 1911, keeping the rest.
            // For example "11305010800" becomes 113 + 1911 = 2024, followed by "05010800", giving
            // "202405010800". The text must have at least three leading digits.
            announceJson.put("sdate", String.format("%s%s", Integer.parseInt(sdate.substring(0,3)) + 1911, sdate.substring(3)));
            announceJson.put("edate", String.format("%s%s", Integer.parseInt(edate.substring(0,3)) + 1911, edate.substring(3)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no new picture, submits right away with the existing path (empty when there is
        // none). Otherwise the upload success callback triggers the submit.
        if(StringUtil.isBlank(picturePath)) {
            submitAnnounce(announceData.optString("picture"));
        } else {
            uploadFile(picturePath,0);
        }
    }

    /**
     * Handles intent extras for this screen:
     * - activityData: the activity set this announce belongs to
     * - announceData: the specific announce to display/edit
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String activityDataStr = intent.getStringExtra("data");
        String announceDataStr = intent.getStringExtra("object");
        try {
            if (StringUtil.isBlank(activityDataStr))
                activityData = new JSONObject();
            else
                activityData = new JSONObject(activityDataStr);

            // A blank "object" extra means a new announcement, a non-blank one means editing it.
            if (StringUtil.isBlank(announceDataStr)) {
                isEdit = false;
                announceData = new JSONObject();
            } else {
                isEdit = true;
                announceData = new JSONObject(announceDataStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize data, bind views and, when editing, fill in the announce passed from the previous page.
     */
    private void initData() {
        session = SchoolApp.getInstance();
        repository = SessionManager.getInstance(this).getUserInfo();
        loadingDialog = new ProgressDialog(this);
        filePicker = new FileUtil(this);
        imageCapture = new ImageCapture(this);
        announceJson = new JSONObject();
        // One DateUtil.randomString(12) result is shared by both date pickers through
        // bindDateListeners.
        String randomString = DateUtil.randomString(12);

        parseIntent();

        bindViews();
        styleCards();
        setupFragment();

        // Both branches bind the same listeners; only edit mode prefills the fields and the remote
        // picture.
        if (isEdit) {
            String sdateStr = announceData.optString("sdate");
            String edateStr = announceData.optString("edate");
            // Dates are shown with the "yyyy/MM/dd HH:mm" pattern, and validateAndSubmit later
            // parses that same text back.
            endDateView.setText(DateUtil.formatDate(edateStr, false, "yyyy/MM/dd HH:mm"));
            startDateView.setText(DateUtil.formatDate(sdateStr, false, "yyyy/MM/dd HH:mm"));
            nameEdit.setText(announceData.optString("title"));
            memoEdit.setText(announceData.optString("content"));
            String picPath = announceData.optString("picture");
            bindDateListeners(randomString);
            // An existing picture is shown from the server, but picturePath stays null, so
            // confirming without a new choice keeps announceData's picture path.
            if (!StringUtil.isBlank(picPath)) {
                picView.setVisibility(View.VISIBLE);
                String remoteUrl = session.getTargetUrlBase().concat(picPath);
                Glide.with(this).load(remoteUrl).placeholder(R.drawable.icon_picture).into(picView);
            }
        } else {
            bindDateListeners(randomString);
        }
    }

    /**
     * Show dialog to let user choose image source:
     * 0 = Camera
     * 1 = Gallery
     */
    private void showImageSourceDialog() {
        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫"}, -1, (dialog, which) -> {
                    dialog.dismiss();

                    switch (which) {
                        case 0:
                            // Creates the capture file and opens the camera; the result returns in
                            // onActivityResult under request code 9981. cameraFile must be set
                            // before that result arrives.
                            cameraFile = imageCapture.openCamera();
                            break;
                        case 1:
                            // The chosen file returns in onActivityResult under request code 9973.
                            filePicker.openChooser("image/*");
                            break;
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * Apply style to the views
     */
    private void styleCards() {
        // Gives both edit texts the same white, rounded, grey-bordered background with padding.
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(4.0F)
                .strokeHex(1.0F, "#d0d0d0")
                .secondaryStrokeHex(1.0F, "#d0d0d0")
                .padding(4.0F, 4.0F, 8.0F, 8.0F)
                .applyToViews(nameEdit, memoEdit);
    }

    /**
     * Bind UI views by id
     */
    private void bindViews() {
        nameEdit = (EditText) findViewById(R.id.edit_name);
        memoEdit = (EditText) findViewById(R.id.edit_memo);
        picView = (ImageView) findViewById(R.id.img_pic);
        picCard = (CardView) findViewById(R.id.card_pic_select);
        startDateView = (AlleTextView) findViewById(R.id.tv_sdate);
        endDateView = (AlleTextView) findViewById(R.id.tv_edate);
        confirmView = (AlleTextView) findViewById(R.id.confirmText);
    }

    /**
     * Bind click listener of Date Button, Pic Button, Confirm Button.
     *
     * @param id random string passed to the date picker
     */
    private void bindDateListeners(String id) {
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pickers write into their own text view with the same pattern and shared id;
                // they differ only in the last argument, "0800" for the start and "1800" for the
                // end.
                DateUtil.pickDate(IpointAnnNewActivity.this, startDateView, "yyyy/MM/dd HH:mm", id, true, "0800");
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateUtil.pickDate(IpointAnnNewActivity.this, endDateView, "yyyy/MM/dd HH:mm", id, true, "1800");
            }
        });

        picCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });
    }

    /**
     * Show image preview with a limited size.
     *
     * @param path file path of the image we want to preview
     */
    private void showPreview(String path) {
        picView.setVisibility(View.VISIBLE);
        // Max size is computed from getScreenWidth and getScreenHeight, each divided by 5.
        picView.setMaxWidth(session.getScreenWidth() / 5);
        // E.g. a 1080 x 1920 screen limits the preview to 216 x 384 pixels.
        picView.setMaxHeight(session.getScreenHeight() / 5);
        File picFile = new File(path);
        // If the file is missing, the view stays visible with its previous content.
        if (picFile.exists()) {
            Glide.with(this).load(picFile.getAbsolutePath()).into(picView);
        }
    }

    /**
     * Setup top bar fragment
     */
    private void setupFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // The title depends on isEdit, so parseIntent must already have run.
        String pageTitle = isEdit ? "編輯公告" : "新增公告";
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, FragmentFactory.create(pageTitle, 4));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, FragmentFactory.create(pageTitle, 4));
            transaction.commit();
        }
    }

    /**
     * Show message alert dialog
     * @param title title to be shown
     * @param msg message to be shown
     */
    private void showMessage(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Submit the new/edited announce data to backend
     *
     * @param picPath path of the picture uploaded to backend, or empty when there is none
     */
    private void submitAnnounce(String picPath) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            // Create and edit share the same endpoint and API name; only edit mode adds
            // announce_uuid.
            announceJson.put("activity_uuid", activityData.optString("uuid"));
            // picPath is "" when there is no picture, or the server path taken from the upload
            // reply.
            announceJson.put("picture", picPath);
            if (isEdit)
                announceJson.put("announce_uuid", announceData.optString("uuid"));
            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("newAnnounce", session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/announce/update" ,
                    announceJson, session.getAuthCode());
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
            if (jsonObject.has("message"))
                errorContent = jsonObject.getString("message");
            else
                errorContent = getString(R.string.unkoown_error);
            // Keeps the text after the first colon; with no colon the whole message is shown.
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
    public void onSuccess(String apiName, String iCode, JSONObject jsonObject, JSONArray jsonArray) throws JSONException {
        String logMessage = "ApiName = " + apiName + " returnCode = " + iCode + " para = " + jsonArray + " extra = " + jsonObject;
        Logger.log(tag, logMessage);
        loadingDialog.dismiss();

        switch (apiName) {
            case "newAnnounce":
                // Success means the first element of the array has a "value" greater than 0.
                // Otherwise the reply's "msg" (or a default text) is toasted, and the screen stays
                // open so the user can retry.
                if(jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增公告成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, jsonObject.optString("msg","新增公告失敗"), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                // Upload requests are named "uploadData_" + index, so the part before the first
                // underscore routes them, e.g. "uploadData_0" gives "uploadData".
                String methodName = apiName.split("_")[0];
                switch (methodName) {
                    case "uploadData":
                        if (jsonArray.length() > 0) {
                            JSONObject dataObject = jsonArray.getJSONObject(0);
                            // Walks data[0].file_list[0].filefullpath; if any level is missing,
                            // the reply ends here and no submit happens.
                            if (!dataObject.isNull("file_list")) {
                                JSONArray fileArray = dataObject.getJSONArray("file_list");
                                if (fileArray.length() > 0) {
                                    JSONObject fileObject = fileArray.getJSONObject(0);
                                    if (!fileObject.isNull("filefullpath")) {
                                        String filePath = fileObject.getString("filefullpath");
                                        // Keeps the path from "/central" onward, e.g.
                                        // "/x/central/upload/a.jpg" becomes
                                        // "/central/upload/a.jpg", and sends it as the picture.
                                        submitAnnounce(filePath.substring(filePath.indexOf("/central")));
                                    }
                                }
                            }
                        }
                        break;
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_ann_new_new);
        SchoolApp.getInstance().addActivity(this);
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // image taken with the camera
            case 9981:
                // Only a RESULT_OK camera result is used; the photo is processed before its path
                // is recorded and previewed.
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        Logger.log(tag, SchoolApp.getInstance().getScreenWidth() + ", " + cameraFile.getAbsolutePath());
                        imageCapture.processPhoto(cameraFile);
                        picturePath = cameraFile.getAbsolutePath();
                        showPreview(cameraFile.getAbsolutePath());
                    } else {
                        showMessage("錯誤", "請重新嘗試");
                    }
                }
                break;

            // image picked from the gallery
            case 9973:
                // The gallery case checks only that data is present; the Uri is turned into a file
                // path that must exist before it is accepted.
                if (data != null) {
                    String filePath = FileUtil.getPathFromUri(this, data.getData());
                    File selectedFile = new File(filePath);

                    if (selectedFile.exists()) {
                        picturePath = filePath;
                        showPreview(filePath);
                    } else {
                        showMessage("錯誤", "找不到檔案");
                    }
                }
                break;
        }
    }

    /**
     * Upload file to the upload server so that later we can use the url link
     * @param fullPath file path of the image we want to upload
     * @param index index of the file if we have multiple images we want to upload
     */
    protected void uploadFile(String fullPath, int index) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            // Without a network, only a toast is shown and no upload request is made.
            if (session.isNetworkAvailable(this)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("file", fullPath);
                jsonObject.put("db", "false");
                jsonObject.put("file", "true");

                jsonObject.put("folder_name", "upload");
                // The request name carries the index so onSuccess can route the reply;
                // validateAndSubmit always passes index 0.
                String fileName = "uploadData_" + index;
                UploadApi uploadApi = new UploadApi(this);
                // The local file path is passed separately as the last argument of upload.
                uploadApi.upload(fileName, session.getTargetUrlBase(),
                        "oauth_upload/service/web-appparser/appparser/save",
                        jsonObject, session.getAuthCode(), fullPath);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
