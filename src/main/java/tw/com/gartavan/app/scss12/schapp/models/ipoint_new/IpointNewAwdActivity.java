/*
 * Lets a user create a new reward item under an ipoint activity, or edit or delete an existing
 * one, and sends the result to the server. onCreate runs initialize, which reads the intent
 * extras, binds and styles the views, fills the form and attaches one shared click listener; an
 * awd_object extra switches the form into edit mode. Confirm copies the fields into instance state
 * and validates them, uploads a newly chosen image if there is one, then posts updateCommodity; in
 * edit mode it may also post insertStack for a stock change. The activity is the callback for all
 * these requests, and the waiting flag pairs their replies so the screen closes only after every
 * expected reply succeeds.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.List;

import base.BaseActivity;
import app.callback.ApiCallback;
import app.core.ApiCallback4;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;
import app.download.FileUtil;
import com.zhy.view.flowlayout.FlowLayout;
import app.net.AuthApi;
import app.net.UploadTask;
import app.session.SessionManager;
import model.UserInfo;
import app.util.DateUtil;
import app.util.DrawableBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class IpointNewAwdActivity extends BaseActivity implements ApiCallback, ApiCallback4 {

    /**
     * Keeps only the simple class name as the log tag; for example a.b.IpointNewAwdActivity gives
     * IpointNewAwdActivity.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    private SchoolApp appConfig;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private UserInfo userInfo;
    private FileUtil filePicker;
    private ImageCapture imagePicker;
    /**
     * Set when the camera option is chosen, and read back when request 9981 returns so the photo
     * can be processed and previewed.
     */
    private File pictureFile = null;

    /**
     * Selected type id. The branches here handle "01", "02" and "03", and this value decides which
     * fields are shown, validated and sent.
     */
    private String typeId;
    private String awardName;
    /**
     * Local path of a newly taken or picked image. When it is set, confirm and delete upload it
     * first, and the uploaded server path replaces picture in the save request.
     */
    private String picturePath;
    /**
     * Uuid of the item being edited, blank in create mode. updateCommodity sends it when present
     * and sends supply_quantity instead when it is blank.
     */
    private String commodityUuid;
    /**
     * Holds the end date text with its separators stripped. Confirm and delete rewrite its year
     * part before updateCommodity appends seconds.
     */
    private String endDate;
    private String memo;
    /**
     * Server-relative picture path of the existing item, or empty in create mode. It is sent
     * unchanged when no new image was chosen.
     */
    private String picture;

    private int exchangePoint;
    /**
     * In create mode this is the supply quantity sent with the new item. In edit mode it starts at
     * 0 and acts as a stock change, which may be negative.
     */
    private int count;
    /**
     * Stock figures of the item being edited. The count buttons display them offset by the current
     * count, and restQuantity limits how far the count can drop below zero.
     */
    private int restQuantity;
    private int supplyQuantity;

    /**
     * Parent activity data. Only its uuid is read here, and it is sent as activity_uuid in both
     * requests.
     */
    private JSONObject dataJson = new JSONObject();
    /**
     * Stays null only when the awd_object extra is blank, and null selects create mode in fillForm
     * and the header title in showFragment.
     */
    private JSONObject awdJson = new JSONObject();

    private boolean editMode = false;

    /**
     * Flipped on each successful updateCommodity or insertStack reply, and the screen closes when
     * it flips to true. It starts true, so an edit with a stock change needs two replies (true to
     * false, then false to true); create mode and zero-count edits set it false first, so one
     * reply is enough.
     */
    private boolean waiting = true;
    /**
     * Chooses the wording of the delete button and of its confirmation prompt.
     */
    private boolean degree = false;
    /**
     * Read and cleared by updateCommodity, which adds status 9 only to the request that follows a
     * confirmed delete.
     */
    private boolean deleting = false;//刪除旗標
    /**
     * Stock change read from the count field, shared between insertStackIfValid and insertStack.
     * insertStack only runs when it is nonzero.
     */
    private int stackCount = 0;

    private AlleTextView quantityArea, pointTitle, countTitle
            , endDateText, confirmText, deleteText;
    private EditText nameEdit, memoEdit, pointEdit, countEdit, awdMemoEdit;
    private ImageView picImage, pointLessImage, pointPlusImage, countLessImage, countPlusImage;
    private LinearLayout typeLayout, countLayout, endDateLayout, memoLayout, awdMemoLayout;
    private LinearLayout dateLayout;

    private CardView picSelectCard, deleteCard;
    private TagFlowLayout typeTagLayout;

    /**
     * Loads the two JSON extras and the isDegree flag.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        String awdObject = intent.getStringExtra("awd_object");
        degree  = intent.getBooleanExtra("isDegree",false);
        try {

            // A blank data extra gives an empty object, so the later optString("uuid") lookups
            // return an empty string instead of failing.
            if(StringUtil.isBlank(data)) dataJson = new JSONObject();
            else dataJson = new JSONObject(data);
            if(StringUtil.isBlank(awdObject)) awdJson = null;
            else  awdJson = new JSONObject(awdObject);

        }catch (JSONException jsonException) {
            // If a parse throws, the fields not yet assigned keep their initial values. Because
            // awdJson starts as an empty object rather than null, the form then opens in edit
            // mode.
            jsonException.printStackTrace();
        }
    }

    /**
     * The order matters: the extras must be read before fillForm checks awdJson and before
     * showFragment picks the title, and views must be bound before they are styled, filled or
     * given listeners.
     */
    private void initialize() {

        appConfig = SchoolApp.getInstance();
        userInfo = SessionManager.getInstance(this).getUserInfo();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        filePicker = new FileUtil(this);
        imagePicker = new ImageCapture(this);

        readIntentExtras();
        bindViews();
        applyInputStyles();
        fillForm();
        setListeners();
        showFragment();


    }


    private void bindViews() {
        typeLayout = findViewById(R.id.linear_type);
        typeTagLayout = findViewById(R.id.tagflow_type);
        nameEdit = findViewById(R.id.edit_name);
        picSelectCard = findViewById(R.id.card_pic_select);
        countLessImage = findViewById(R.id.img_count_less);
        countEdit = findViewById(R.id.edit_count);
        countPlusImage = findViewById(R.id.img_count_plus);
        pointLessImage = findViewById(R.id.img_point_less);
        pointEdit = findViewById(R.id.edit_point);
        pointPlusImage = findViewById(R.id.img_point_plus);
        endDateLayout = findViewById(R.id.linear_edate);
        endDateText = findViewById(R.id.tv_edate);
        confirmText = findViewById(R.id.confirmText);
        deleteCard = findViewById(R.id.delBtn);
        deleteText = findViewById(R.id.delText);
        countLayout = findViewById(R.id.linear_count);
        pointTitle = findViewById(R.id.tv_point_title);
        countTitle = findViewById(R.id.tv_count_title);
        memoLayout = findViewById(R.id.linear_memo);
        memoEdit = findViewById(R.id.edit_memo);
        picImage = findViewById(R.id.img_pic);
        awdMemoEdit = findViewById(R.id.edit_awd_memo);
        awdMemoLayout = findViewById(R.id.linear_awd_memo);
        quantityArea = findViewById(R.id.tv_quantity_area);
        dateLayout = findViewById(R.id.dateLayout);
    }

    /**
     * Sets the initial state and form contents for create or edit mode, then builds the type tags.
     */
    private void fillForm() {
        picture = awdJson == null ? "" : awdJson.optString("picture");
        if (awdJson == null) {
            // Preselects the first type, so IpointHelper.awdTypes must hold at least one entry or
            // get(0) throws.
            typeId = IpointHelper.awdTypes.get(0).optString("id");
            awardName = "";
            memo = "";
            exchangePoint = 0;
            count = 0;
            endDate = "";
            // New items start at 1 for count and point, matching the floor of 1 that the minus
            // buttons keep in create mode.
            countEdit.setText("1");
            pointEdit.setText("1");
        } else {
            editMode = true;
            typeLayout.setVisibility(View.GONE);
            typeTagLayout.setVisibility(View.GONE);
            commodityUuid = awdJson.optString("uuid");
            typeId = awdJson.optString("type_id");
            awardName = awdJson.optString("name");
            memo = awdJson.optString("memo");
            exchangePoint = awdJson.optInt("exchange_point");
            // In edit mode the count field starts at 0, so confirming without pressing the count
            // buttons sends no stock change.
            count = 0;
            endDate = awdJson.optString("edate");
            restQuantity = awdJson.optInt("rest_quantity");
            supplyQuantity = awdJson.optInt("supply_quantity");
            quantityArea.setText(String.format("總供應數量:%d\n庫存量:%d"
                            , supplyQuantity, restQuantity));
            nameEdit.setText(awardName);
            awdMemoEdit.setText(memo);
            // Both memo fields get the stored memo, because confirm reads awdMemoEdit for type
            // "02" and memoEdit for the other types.
            memoEdit.setText(memo);
            pointEdit.setText(String.valueOf(exchangePoint));
            countEdit.setText(String.valueOf(count));
            endDateText.setText(DateUtil.formatDate(endDate, false, "yyyy/MM/dd HH:mm"));
            quantityArea.setVisibility(View.VISIBLE);
            deleteCard.setVisibility(View.VISIBLE);
            if(degree) deleteText.setText("刪除學位");
            else       deleteText.setText("刪除獎品");
            // Loads the existing picture by prefixing the server base URL, with a placeholder
            // while it loads.
            if(!StringUtil.isBlank(picture)){
                picImage.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(appConfig.getTargetUrlBase().concat(picture))
                        .placeholder(R.drawable.icon_ipoint_default_pic)
                        .into(picImage);
            }

        }


        // The adapter is set in both modes. Its getView applies updateTypeViews for whichever tag
        // matches typeId when the tags are built, so the visible fields follow the current type
        // even while the tags are hidden in edit mode.
        typeTagLayout.setAdapter(buildTypeAdapter(IpointHelper.awdTypes,"awd_type"));
    }

    /**
     * Builds the tag adapter for the type choices. Selecting a tag stores its id, and redrawing
     * the tags then restyles them and switches the form fields.
     */
    private TagAdapter<JSONObject> buildTypeAdapter(List<JSONObject> items, String autoType) {
        return new TagAdapter<JSONObject>(items){
            // Shows the fields for one type and relabels the point and count titles. Any id other
            // than the three cases leaves the views unchanged.
            private void updateTypeViews(String typeId) {
                switch (typeId) {
                    case "01": {
                        pointTitle.setText("目標點數");
                        memoLayout.setVisibility(View.VISIBLE);
                        // INVISIBLE hides the count row but keeps its space in the layout, unlike
                        // GONE, which removes it.
                        countLayout.setVisibility(View.INVISIBLE);
                        endDateLayout.setVisibility(View.GONE);
                        awdMemoLayout.setVisibility(View.GONE);
                        break;
                    }
                    case "02":
                        pointTitle.setText("兌換點數");
                        countTitle.setText("兌換數量");
                        memoLayout.setVisibility(View.GONE);
                        countLayout.setVisibility(View.VISIBLE);
                        endDateLayout.setVisibility(View.VISIBLE);
                        awdMemoLayout.setVisibility(View.GONE);
                        break;
                    case "03":
                        pointTitle.setText("起標點數");
                        countTitle.setText("競標數量");
                        memoLayout.setVisibility(View.GONE);
                        countLayout.setVisibility(View.VISIBLE);
                        endDateLayout.setVisibility(View.VISIBLE);
                        awdMemoLayout.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // Stores the new type first, then redraws every tag. getView compares each tag
                // with getTypeId(), so the highlight and the field switch both follow the new id.
                setTypeId(items.get(position).optString("id"));
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, JSONObject jsonObject) {
                View view = getInflater().inflate(R.layout.item_type1, parent, false);
                LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                AlleTextView textView = (AlleTextView)view.findViewById(R.id.text);
                img.setVisibility(View.GONE);
                String id = jsonObject.optString("id");
                String name = jsonObject.optString("name");
                textView.setText(name);
                // The selected tag gets a filled grey background and white text; all other tags
                // get a white background with a light border.
                if (getTypeId().equals(id)) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    DrawableBuilder.getInstance(IpointNewAwdActivity.this)
                            .solidColorHex("#a2a2a2")
                            .cornerRadiusPx(3.0F)
                            .strokeHex(1.0F, "#a2a2a2")
                            .padding(3.0F, 3.0F, 5.0F, 5.0F)
                            .applyTo(layout);
                    updateTypeViews(getTypeId());
                } else {
                    textView.setTextColor(Color.parseColor("#555555"));
                    DrawableBuilder.getInstance(IpointNewAwdActivity.this)
                            .solidColorHex("#ffffff")
                            .cornerRadiusPx(3.0F)
                            .strokeHex(1.0F, "#EEEEEE")
                            .padding(3.0F, 3.0F, 5.0F, 5.0F)
                            .applyTo(layout);
                }
                return view;
            }
        };
    }

    /**
     * 顯示選擇照片來源之對話框，選項包含：[相機] / [圖片庫]
     */
    private void showImageSourceDialog() {

        // The index of each option matches the which value handled in the switch below: 0 opens
        // the camera and 1 opens the image chooser.
        CharSequence[] item = {"相機", "圖片庫"};

        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(item, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed first, so it is gone before the camera or the
                        // chooser takes over.
                        dialog.dismiss();

                        switch (which) {

                            case 0:
                                //呼叫相機
                                pictureFile = imagePicker.openCamera();
                                break;
                            case 1:
                                //呼叫圖片挑選器
                                filePicker.openChooser("image/*");
                                break;
                        }
                    }
                }).setNeutralButton("取消", null)
                .show();
    }

    private void setListeners() {
        // One listener handles every clickable view and branches on the view id.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.card_pic_select: {
                    showImageSourceDialog();
                    break;
                }
                case R.id.img_count_less: {
                    // Integer.parseInt throws if the count text is empty or not a number.
                    int count = Integer.parseInt(countEdit.getText().toString());
                    // In create mode the count stops at 1. In edit mode it may go negative until
                    // restQuantity + count reaches 0; for example, with restQuantity 5 the count
                    // stops at -5, which would leave 0 in stock.
                    if (count > 1 || (editMode && getRestQuantity() + count > 0)) {
                        countEdit.setText(String.valueOf(--count));
                        // The labels preview the stock after the change, for example supply 10 and
                        // rest 5 with count -2 show 8 and 3.
                        quantityArea.setText(String.format("供應數量:%d 剩餘數量:%d"
                                , getSupplyQuantity() + count, getRestQuantity() + count));
                    }
                    break;
                }
                case R.id.img_count_plus: {
                    int count = Integer.parseInt(countEdit.getText().toString());
                    countEdit.setText(String.valueOf(++count));
                    quantityArea.setText(String.format("總供應數量:%d\n庫存量:%d"
                            , getSupplyQuantity() + count, getRestQuantity() + count));
                    break;
                }
                case R.id.img_point_less: {
                    int point = Integer.parseInt(pointEdit.getText().toString());
                    // The point value never drops below 1 from this button; the plus button has no
                    // upper bound.
                    if (point > 1) pointEdit.setText(String.valueOf(--point));
                    break;
                }
                case R.id.img_point_plus: {
                    int point = Integer.parseInt(pointEdit.getText().toString());
                    pointEdit.setText(String.valueOf(++point));
                    break;
                }
                case R.id.tv_edate: {
                    // Opens a date-time picker that writes its choice into endDateText in
                    // yyyy/MM/dd HH:mm form.
                    String edate = DateUtil.getDateString(8);
                    DateUtil.showDateTimePicker(this, endDateText
                            , "yyyy/MM/dd HH:mm"
                            , edate
                            , true
                            , "1800");
                    break;
                }
                case R.id.confirmText: {
                    // Each field is copied into instance state before validation because
                    // updateCommodity builds its request from those fields.
                    awardName = nameEdit.getText().toString();
                    exchangePoint = parseIntOrZero(pointEdit);
                    count = parseIntOrZero(countEdit);
                    // Strips slashes, colons and spaces, so 113/05/20 18:00 becomes 11305201800.
                    endDate = endDateText.getText().toString().replaceAll("/", "")
                            .replaceAll(":", "")
                            .replaceAll(" ", "");

                    // Type "01" never sends a quantity, whatever the count field shows.
                    if (getTypeId().equals("01"))
                        count = 0;

                    // Checks run in order and stop at the first failure with an alert: name, memo
                    // for type "01", a nonzero point, a nonzero count for a new item that is not
                    // type "01", then an end date for any type except "01".
                    if (StringUtil.isBlank(getAwardName())) {
                        showAlert(getString(R.string.notice), "請輸入獎勵名稱");
                        return;
                    }
                    if (getTypeId().equals("02")) {
                        memo =awdMemoEdit.getText().toString();
                    } else {
                        memo =memoEdit.getText().toString();
                    }
                    if (StringUtil.isBlank(memo) && getTypeId().equals("01")) {
                        showAlert(getString(R.string.notice), "請輸入學位標語");
                        return;
                    }
                    if (getExchangePoint() == 0) {
                        showAlert(getString(R.string.notice), "目標點數不得為0");
                        return;
                    }
                    // Edits may keep a zero count, because there the count is only a stock change.
                    if (getCount() == 0 && !getTypeId().equals("01") && !isEditMode()) {
                        showAlert(getString(R.string.notice), "兌換數量不得為0");
                        return;
                    }
                    if (StringUtil.isBlank(getEndDate()) && !getTypeId().equals("01")) {
                        showAlert(getString(R.string.notice), "請選擇截止日期");
                        return;
                    }
                    // In edit mode a nonzero count posts insertStack and leaves waiting true, so
                    // two replies are needed; otherwise waiting becomes false and the single
                    // updateCommodity reply closes the screen.
                    if(editMode) insertStackIfValid();
                    else waiting = false;
                    // Adds 1911 to the first three digits; for example 11305201800 becomes 2024
                    // followed by 05201800, giving 202405201800. Type "01" clears the date
                    // instead.
                    if (!StringUtil.isBlank(getEndDate()))
                        if (!getTypeId().equals("01")) {
                            endDate = String.format("%s%s"
                                    , Integer.parseInt(getEndDate().substring(0, 3))+1911
                                    , getEndDate().substring(3));
                        } else {
                            setEndDate("");
                        }
                    // Without a new image the stored picture path is saved directly. Otherwise the
                    // upload reply triggers updateCommodity with the uploaded path.
                    if (StringUtil.isBlank(getPicturePath())) {
                        updateCommodity(getPicture());
                    } else {
                        uploadImage(getPicturePath(), 0);
                    }
                    break;
                }
                case R.id.delBtn: {
                    String warningMsg = isDegree() ? "是否確定要刪除學位？" : "是否確定要刪除獎品？" ;
                    new AlertDialog.Builder(IpointNewAwdActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(warningMsg)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Read by the next updateCommodity call, which adds the status
                                    // field to its request.
                                    deleting = true;
                                    awardName = nameEdit.getText().toString();
                                    exchangePoint = parseIntOrZero(pointEdit);
                                    count = parseIntOrZero(countEdit);
                                    endDate = endDateText.getText().toString().replaceAll("/", "")
                                            .replaceAll(":", "")
                                            .replaceAll(" ", "");

                                    // Unlike confirm, this runs without an editMode check and
                                    // without validation. fillForm shows the delete card only in
                                    // its edit branch.
                                    insertStackIfValid();

                                    // Uses the same date conversion as confirm, so the delete
                                    // request carries the same field values as a save.
                                    if (!StringUtil.isBlank(getEndDate()))
                                        if (!getTypeId().equals("01")) {
                                            endDate = String.format("%s%s"
                                                    , Integer.parseInt(getEndDate().substring(0, 3))+1911
                                                    , getEndDate().substring(3));
                                        } else {
                                            setEndDate("");
                                        }
                                    if (StringUtil.isBlank(getPicturePath())) {
                                        updateCommodity(getPicture());
                                    } else {
                                        uploadImage(getPicturePath(), 0);
                                    }
                                }
                            })
                            .setNeutralButton(R.string.cancel,null)
                            .show();

                    break;
                }
            }
        };

        picSelectCard.setOnClickListener(onClickListener);
        countLessImage.setOnClickListener(onClickListener);
        countPlusImage.setOnClickListener(onClickListener);
        pointLessImage.setOnClickListener(onClickListener);
        pointPlusImage.setOnClickListener(onClickListener);
        endDateText.setOnClickListener(onClickListener);
        confirmText.setOnClickListener(onClickListener);
        deleteCard.setOnClickListener(onClickListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch below handles only the camera and gallery request codes; any other code is
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // photo taken with the camera
            case 9981: {
                if (resultCode == RESULT_OK) {

                    // pictureFile is null if the camera branch of the dialog never ran or
                    // openCamera returned nothing.
                    if (pictureFile != null) {

                        Logger.log(tag, SchoolApp.getInstance().getScreenWidth() + ", " + pictureFile.getAbsolutePath());
                        imagePicker.processPhoto(pictureFile);

                        // The stored path makes the next confirm upload this photo.
                        picturePath = pictureFile.getAbsolutePath();

                        showImagePreview(pictureFile.getAbsolutePath(), picImage);
                    } else {

                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
            }

            // image picked from the gallery
            case 9973: {
                // A null data intent, as when nothing is picked, leaves the current image
                // unchanged.
                if (data != null) {
                    Uri uri = data.getData();
                    // FileUtil resolves the returned content Uri to a file path, and the path is
                    // kept only if that file exists.
                    String path = FileUtil.getPath(this, uri);
                    File file = new File(path);

                    if (file.exists()) {
                        picturePath = path;
                        showImagePreview(path, picImage);
                    } else {
                        showAlert("錯誤", "找不到檔案");
                    }
                }
                break;
            }


        }
    }


    /**
     * Shows a local image file in the given view, limited to one fifth of the screen in each
     * dimension. A missing file leaves the view visible but unloaded.
     */
    private void showImagePreview(String filePath, ImageView imageView) {

        imageView.setVisibility(View.VISIBLE);
        imageView.setMaxWidth(appConfig.getScreenWidth() / 5);
        imageView.setMaxHeight(appConfig.getScreenHeight() / 5);

        File imgFile = new File(filePath);

        if (imgFile.exists()) {

            Glide.with(this).load(imgFile.getAbsolutePath()).into(imageView);
        }
    }


    private void showFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // Uses the create title when there is no item to edit, and the edit title otherwise.
        String headerTitle = awdJson == null ? "新增類別" : "編輯";

        // Adds the header fragment on first creation and replaces it if the container already
        // holds one.
        if (fragment == null) {

            fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.create(headerTitle, 4));
            fragmentTransaction.commit();
        } else {

            fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.create(headerTitle, 4));
            fragmentTransaction.commit();
        }
    }

    /**
     * Gives the input fields and the date row the same white rounded background with a grey
     * border.
     */
    private void applyInputStyles() {
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(4.0F)
                .strokeHex(1.0F, "#d0d0d0")
                .padding(4.0F, 4.0F, 8.0F, 8.0F)
                .applyToViews(new View[]{nameEdit, memoEdit, pointEdit, countEdit, dateLayout, awdMemoEdit});
    }

    /**
     * The id becomes part of the request name, uploadData_0 here, which onSuccess splits on "_" to
     * recognise upload replies.
     */
    protected void uploadImage(String path, int id) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // Without a network connection only a toast is shown and no request is sent.
            if (!appConfig.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {

                JSONObject json = new JSONObject();
                json.put("file", path);
                json.put("db", "false");
                json.put("file", "true");
                json.put("folder_name", "upload");
                String api = "uploadData_" + id;
                UploadTask asyncApiTask = new UploadTask(this);
                asyncApiTask.upload(api, appConfig.getTargetUrlBase()
                        , "oauth_upload/service/web-appparser/appparser/save"
                        , json, appConfig.getAuthCode(), path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAlert(String title, String msg) {

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onTopBarSecondaryAction() {
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {

    }

    /**
     * Shows the server message without any prefix up to the first colon; for example "E01:Bad
     * input" shows "Bad input", and a message without a colon is shown whole.
     */
    @Override
    public void onFail(String s, String s1, JSONObject jsonObject) {
        Logger.log(tag, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);
        progressDialog.dismiss();
        try {
            String errorMsg = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            String msg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onSuccess(String s, String s1, JSONObject jsonObject, JSONArray jsonArray) throws JSONException {
        Logger.log(tag, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonArray + " extra = " + jsonObject);
        switch (s) {
            case "updateCommodity":
            case "insertStack": {
                // A value above 0 in the first row counts as success. Any other value shows the
                // server message and leaves waiting unchanged.
                int value = jsonArray.optJSONObject(0).optInt("value");
                if(value > 0){
                    // finishes once every pending request has answered
                    if(waiting = !waiting){
                        progressDialog.dismiss();
                        Toast.makeText(this,"操作成功",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }else{
                    Toast.makeText(this,jsonObject.optString("msg", "操作失敗"),Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                progressDialog.dismiss();
                // Reads the first file entry of the upload reply and passes its path to
                // updateCommodity, so the item is saved only after its image is stored.
                String[] key = s.split("_");
                if (key[0].equals("uploadData") && jsonArray.length() > 0) {
                    JSONObject json = jsonArray.getJSONObject(0);
                    if (!json.isNull("file_list")) {
                        JSONArray array = json.getJSONArray("file_list");
                        if (array.length() > 0) {
                            JSONObject object = array.getJSONObject(0);
                            if (!object.isNull("filefullpath")) {
                                String fullPath = object.getString("filefullpath");
                                // Keeps the path from /central onward; for example x/central/a.jpg
                                // becomes /central/a.jpg. The path must contain /central, or
                                // substring throws.
                                fullPath = fullPath.substring(fullPath.indexOf("/central"));
                                updateCommodity(fullPath);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Posts the item's fields to the update endpoint and shows the progress dialog unless it is
     * already open from the upload or the stock request.
     */
    private void updateCommodity(String path) {

        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
        try {
            JSONObject object = new JSONObject();
            object.put("method", "updateCommodity");
            object.put("activity_uuid", dataJson.optString("uuid"));
            object.put("type_id", typeId);
            object.put("picture", path);
            object.put("name", awardName);
            object.put("memo", memo);
            object.put("exchange_point", exchangePoint);
            // Appends seconds to the date, so 202405201800 becomes 20240520180000. A blank date is
            // sent as an empty string.
            object.put("edate", StringUtil.isBlank(endDate) ? "" : endDate.concat("00"));
            object.put("stackMode", true);
            // A known uuid updates that item. Without one the count is sent as the supply quantity
            // of a new item.
            if (!StringUtil.isBlank(commodityUuid)) object.put("uuid", commodityUuid);
            else object.put("supply_quantity", count);
            // The flag is cleared once it is used, so a later save does not send the status field
            // again.
            if (deleting) {
                object.put("status", "9");
                deleting = false;//reset
            }
            Logger.log(tag," update params = " + object);

            AuthApi api = new AuthApi(this);
            api.postRequestWithParam("updateCommodity"
                    , appConfig.getTargetUrlBase()
                    , "web-ipoint/service/oauth_data/exch/update"
                    , object
                    , appConfig.getAuthCode());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Treats an empty or blank field as 0. Other text that is not a number still throws.
     */
    private int parseIntOrZero(EditText edit) {
        String text = edit.getText().toString();
        return StringUtil.isBlank(text) ? 0 : Integer.parseInt(text);
    }

    /**
     * Skips the stock request for a zero count and sets waiting to false, so only the
     * updateCommodity reply is awaited.
     */
    private void insertStackIfValid() {
        stackCount = parseIntOrZero(countEdit);
        if (stackCount == 0) {
            waiting = false;
            return;
        }
        insertStack();
    }

    /**
     * Posts a stock change for the edited item, recorded under the signed-in user's id number.
     */
    private void insertStack() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
        try {
            JSONObject object = new JSONObject();
            object.put("method", "insertStack");
            object.put("activity_uuid", dataJson.optString("uuid"));
            object.put("commodity_uuid", commodityUuid);
            object.put("modify_idno", userInfo.getIdno());
            // The sign of stackCount sets stack_type and its absolute value is the quantity; for
            // example -3 sends type "2" with quantity 3, and 4 sends type "1" with quantity 4.
            object.put("stack_type", stackCount > 0 ? "1" : "2");
            object.put("quantity", stackCount <= 0 ? -stackCount : stackCount);
            AuthApi api = new AuthApi(this);
            api.postRequestWithParam("insertStack"
                    , appConfig.getTargetUrlBase()
                    , "web-ipoint/service/oauth_data/exch/insert"
                    , object
                    , appConfig.getAuthCode());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Package-private accessors used by the click listener and the anonymous tag adapter; each
     * returns or sets its field directly.
     */
    String getPicturePath() {
        return picturePath;
    }

    String getAwardName() {
        return awardName;
    }

    String getEndDate() {
        return endDate;
    }

    int getExchangePoint() {
        return exchangePoint;
    }

    String getTypeId() {
        return typeId;
    }

    void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    boolean isEditMode() {
        return editMode;
    }

    int getCount() {
        return count;
    }

    void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    boolean isDegree() {
        return degree;
    }

    LayoutInflater getInflater() {
        return inflater;
    }

    String getPicture() {
        return picture;
    }

    int getRestQuantity() {
        return restQuantity;
    }

    int getSupplyQuantity() {
        return supplyQuantity;
    }

    /**
     * The layout must be set before initialize, because bindViews looks up views in it. The
     * activity also registers itself with the application singleton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_new_awd_new);
        SchoolApp.getInstance().addActivity(this);

        initialize();
    }

}
