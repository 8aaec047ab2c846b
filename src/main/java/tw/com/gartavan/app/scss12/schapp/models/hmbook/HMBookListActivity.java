/*
 * Shows one day of the contact book for a teacher, parent or student account, and lets parents
 * sign, leave messages, record temperatures and handle medicine requests. Startup goes from
 * onCreate to initScreen, which sets up the views and calls loadText. The getText reply fills the
 * enable flags, reruns setupRoleView and, if shouldLoad is still set, fetches the day's groups
 * with loadHomeBook and, for parents, the sign status with requestParRead. Every request goes
 * through AuthApi and comes back to onSuccess or onFail under its API name, and most writes end by
 * calling loadHomeBook. GroupAdapter tags each group's rows with a libno code, and renderChildItem
 * builds one view per tag.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zhy.view.flowlayout.TagFlowLayout;

import data.ClassRepository;
import data.PreferenceHelper;
import app.session.SessionManager;
import data.StudentRepository;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import app.core.ApiCallback3;
import app.core.ApiCallback4;
import app.core.DateBarFragment;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.ClassInfo;
import model.StudentInfo;
import model.UserInfo;

import app.view.CardsAdapter;

import base.BaseActivity;

import app.util.DateUtil;
import app.util.DisplayUtils;
import app.util.DrawableBuilder;
import app.util.ModuleLogger;
import app.util.ValidationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.DownloadCallback;
import app.download.FileDownloader;
import app.download.FileUtil;

import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.AvatarLoader;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImagePreviewDialog;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.ApiCallback;

import app.net.AuthApi;

/**
 * Server replies arrive in onSuccess and onFail, finished downloads arrive in onDownloaded, and
 * the top bar and date bar call onTopBarBack, onTopBarAction, onTopBarSecondaryAction and
 * onDateChanged. All of these are overrides, so their signatures must stay as they are. Most
 * instance fields are shared state read by both inner adapters, by the dialog listeners and by the
 * request builders, so changing one field affects rendering and the requests alike.
 */
public class HMBookListActivity extends BaseActivity implements ApiCallback, ApiCallback4, ApiCallback3, DownloadCallback {

    /**
     * Takes the simple class name from the fully qualified one. For a.b.HMBookListActivity,
     * lastIndexOf(".") + 1 starts the substring at the H, giving HMBookListActivity. A name with
     * no dot gives -1 + 1 = 0, so the whole name is kept.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private SchoolApp appState;
    private final Calendar calendar = Calendar.getInstance();
    private UserInfo accountInfo;
    /**
     * Holds the groups shown in the RecyclerView. GroupAdapter reads it directly in getItemCount
     * and onBindViewHolder, and onTopBarAction reads it too. Any replacement must therefore be
     * followed by a notify call, as refreshItems does. The JSON objects in it are changed in place
     * when rows are bound.
     */
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    /**
     * Margins are read from dimension resources and converted with DisplayUtils.pxToDp in
     * initScreen. They size the DrawableBuilder corners and paddings in applyButtonBackgrounds, in
     * message rows and in ChildAdapter. They stay zero until initScreen runs.
     */
    float marginHalf;
    float marginNormal;
    float marginDouble;
    /**
     * The selected day, sent as date in almost every request and forwarded to each child screen.
     * readIntentExtras replaces it with the nowDate extra when one is given. onDateChanged
     * replaces it only for days inside the allowed window.
     */
    private String nowDate = DateUtil.getToday(8);
    private GroupAdapter groupAdapter;
    private RelativeLayout classLayout;
    private AlleTextView classText, statText, noDataText;
    private RecyclerView listRecycle;
    private ImageView classPic, sendBtn, closeBtn;
    private LinearLayout commentLayout, commentBtn, signBtn, hasSignedLayout, parActionLayout;
    private EditText commentEdit;
    private AlleTextView signedNameText, signedTimeText;
    /**
     * itemsExpanded is one flag shared by every communicate group, so tapping any message header
     * expands or collapses the message lists of all of them. parExpanded tracks whether the parent
     * comment box is open, and pubCommentBtn and hideCommentBox toggle or reset it.
     */
    private boolean itemsExpanded = false, parExpanded = false;
    private List<ClassInfo> classList;
    private String[] classNames, tempOptions;
    /**
     * Holds this student's entry from the latest getHmrply reply, as set by updateSignStatus.
     */
    private JSONObject replyJson = new JSONObject();
    /**
     * setupRoleView clears this when the account cannot use the screen. The getText branch of
     * onSuccess then skips both requestParRead and loadHomeBook, so no data is requested behind
     * the error dialog.
     */
    private boolean shouldLoad = true;
    /**
     * Defaults to 3. resolveAppMode replaces it with the stored app-clm2 preference or with 4 for
     * an admin. In mode 4, readIntentExtras takes classId from the data extra, setupRoleView shows
     * the class header, and any sch account may open the group detail screens.
     */
    private String appMode = "3";
    /**
     * These are all filled from enableJson in the getText branch of onSuccess. Until that reply
     * arrives they are false, which for example hides the parent temperature edit and delete
     * buttons and the private-message button.
     */
    private boolean publicEnabled, signDisabled, messageEnabled, tempTeaEnabled, tempParEnabled, downloadAreaEnabled;
    private AlertDialog dialog;
    /**
     * These are prefixes of per-class keys in enableJson. For a parent, setupRoleView appends the
     * class number, so class number 301 gives clm2_sign_disable_301, before onSuccess reads
     * signDisabled and messageEnabled under those keys. Other roles keep the bare prefixes.
     */
    private String signDisableKey = "clm2_sign_disable_", messageEnableKey = "clm2_message_enable_";
    private String parClassNo = "";
    private StudentInfo student;
    /**
     * Holds the setting flags from the getText reply after localizeEnableJson. It is read again
     * when signback and parmsg_tea rows are rendered and whenever a top-bar path is chosen. It is
     * empty until that reply arrives.
     */
    private JSONObject enableJson = new JSONObject();
    /**
     * The window of days onDateChanged accepts. setupRoleView computes both ends. They start
     * empty.
     */
    private String endDateLimit = "", startDateLimit = "";
    /**
     * The class whose book a teacher sees. It is set from the data extra in mode 4, from the
     * teacher's class or the first listed class in setupRoleView, or from the class picker.
     * renderChildItem splits it into its first character and the next two, so it needs at least
     * three characters there.
     */
    private String classId;

    /**
     * Builds one row view for item according to the libno tag that GroupAdapter assigned, then
     * appends it to container, so each call adds exactly one view at the end. An unrecognised
     * libno appends an empty plain View. A JSONException or runtime error thrown part-way, such as
     * a non-numeric temperature, stops the call before addView. The caller catches it per row, so
     * only that row is missing.
     */
    private void renderChildItem(LinearLayout container, JSONObject item) throws JSONException
    {
        String libno = item.optString("libno");
        View child = new View(HMBookListActivity.this);
        switch (libno) {
            case "01":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item1, null);
                AlleTextView subnameText = child.findViewById(R.id.titleText);
                AlleTextView contentText = child.findViewById(R.id.contentText);
                String subareaText = "";
                LinearLayout fileLayout = child.findViewById(R.id.fileLayout);
                LinearLayout picLayout = child.findViewById(R.id.picLayout);
                String subname = item.optString("subname");
                JSONArray sublist = item.optJSONArray("sublist");

                if (sublist != null) {
                    for (int j = 0; j < sublist.length(); j++) {
                        JSONObject subitem = sublist.getJSONObject(j);
                        String subAreaItem = subitem.has("content") ? subitem.getString("content") : "";
                        // Joins non-empty contents with newlines and no leading separator.
                        // Contents A, empty and B give A and B on two lines, and an empty first
                        // entry is simply replaced by the next non-empty one.
                        if (subareaText.equals("")) {
                            subareaText = subAreaItem;
                        } else if (!subAreaItem.equals("")) {
                            subareaText = subareaText.concat("\n").concat(subAreaItem);
                        }
                        JSONObject attfile = subitem.has("attfile") ? subitem.getJSONObject("attfile") : new JSONObject();
                        JSONArray attarray = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
                        JSONArray photoarray = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
                        addFileViews(attarray, fileLayout, true);
                        addPhotoViews(photoarray, picLayout, true);
                    }
                }
                subnameText.setText(subname);
                contentText.setText(subareaText);
                break;
            case "02":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item2, null);
                TextView titleText = child.findViewById(R.id.titleText);
                LinearLayout fileLayout1 = child.findViewById(R.id.fileLayout);
                LinearLayout picLayout1 = child.findViewById(R.id.picLayout);
                // A remind or communicate entry shows its content as the title, followed by its
                // attachment chips and photo thumbnails. hideDel is true, so their delete icons
                // are hidden.
                String content = item.has("content") ? item.getString("content") : "";
                JSONObject attfile = item.has("attfile") ? item.getJSONObject("attfile") : new JSONObject();
                JSONArray attarray = attfile.has("attachment") ? attfile.getJSONArray("attachment") : new JSONArray();
                JSONArray photoarray = attfile.has("photo") ? attfile.getJSONArray("photo") : new JSONArray();
                addFileViews(attarray, fileLayout1, true);
                addPhotoViews(photoarray, picLayout1, true);
                titleText.setText(content);
                break;
            case "03":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item3, null);
                AlleTextView titleText2 = child.findViewById(R.id.titleText);
                LinearLayout msgLayout = child.findViewById(R.id.msgLayout);
                AlleTextView countText = child.findViewById(R.id.countText);
                ImageView chevIcon = child.findViewById(R.id.chevIcon);
                break;
            case "04":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item4, null);
                titleText = child.findViewById(R.id.titleText);
                AlleTextView subtitleText = child.findViewById(R.id.subtitleText);
                LinearLayout tappedlayout = child.findViewById(R.id.msgLayout);
                LinearLayout subtitlelayout = child.findViewById(R.id.subtitleLayout);
                Logger.log(logTag, "enableJson = " + enableJson);
                // The sign-disable flag is read with the class-suffixed key. This matches the
                // extra keys localizeEnableJson adds, which end in classId's exact casing.
                // optBoolean returns false when the key is absent, so by default the title
                // includes the signed count.
                String key4 = "clm2_sign_disable_".concat(classId);
                Logger.log(logTag, "clm2_sign_disable_key = " + key4);
                boolean clm2_sign_disable_value = enableJson.optBoolean(key4);
                Logger.log(logTag, "clm2_sign_disable_value = " + clm2_sign_disable_value);
                String key5 = "clm2_message_enable_".concat(classId);
                boolean clm2_message_enable_value = enableJson.optBoolean(key5);
                String title4 = "";
                String subtitle4 = "";
                int sign_count4 = 0;
                int par_count4 = 0;
                int total_msg_count4 = 0;
                if (item.has("sign_count")) {
                    sign_count4 = item.getInt("sign_count");
                }
                if (item.has("par_count")) {
                    par_count4 = item.getInt("par_count");
                }
                total_msg_count4 = item.optInt("total_msg_count");
                // The student total comes from the local StudentRepository rather than the reply.
                // A classId of 1234 is split into 1 and 23 for getStudents. With 30 students and
                // sign_count 12 the full title names both numbers, while a disabled sign flag
                // rebuilds it to name only the 30.
                String schId = classId.substring(0, 1);
                String gradeId = classId.substring(1, 3);
                List<StudentInfo> studentList = StudentRepository.from(this).getStudents(schId, gradeId);
                title4 = String.format("共%d名學生，%d名學生家長已簽名", studentList.size(), sign_count4);
                if (clm2_sign_disable_value) {
                    title4 = String.format("共%d名學生", studentList.size());
                }
                subtitle4 = String.format("有 %d 則家長留言", total_msg_count4);
                titleText.setText(title4);
                subtitleText.setText(subtitle4);
                // Tapping passes the whole row JSON as text, plus the date and classId, to
                // HMBookSignListActivity. The subtitle holding the message count is filled in but
                // its layout is then hidden.
                tappedlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent3 = new Intent(HMBookListActivity.this, HMBookSignListActivity.class);
                        intent3.putExtra("data", item.toString());
                        intent3.putExtra("nowDate", nowDate);
                        intent3.putExtra("classid", classId);
                        startActivity(intent3);
                    }
                });
                subtitlelayout.setVisibility(View.GONE);
                break;
            case "05":
                // A message row. The item's role selects one of two reply layouts, and the same
                // role decides later whether the sender line names the student's parent or the
                // teacher.
                String role = item.optString("role");
                if (role.equals("par")) {
                    child = inflater.inflate(R.layout.models_hm_book_reply_list_tea_item, null);
                } else {
                    child = inflater.inflate(R.layout.models_hm_book_reply_list_par_item, null);
                }
                LinearLayout replyLayout = child.findViewById(R.id.replyLayout);
                titleText = child.findViewById(R.id.titleText);
                subtitleText = child.findViewById(R.id.subtitleText);
                TextView timeText = child.findViewById(R.id.timeText);
                View btn66 = child.findViewById(R.id.replyBtn);
                LinearLayout fileLayout66 = child.findViewById(R.id.fileLayout);
                TextView fileNameText = child.findViewById(R.id.fileNameText);
                ImageView pic = child.findViewById(R.id.pic);

                DrawableBuilder.getInstance(this)
                        .solidColorHex("#f7f7f7")
                        .cornerRadiusPx(marginHalf)
                        .padding(marginHalf, marginHalf, marginHalf, marginHalf)
                        .applyTo(replyLayout);

                DrawableBuilder.getInstance(this)
                        .solidColorHex("#ffffff")
                        .cornerRadiusPx(5)
                        .strokeHex(1, "#E0E0E0")
                        .padding(10, 10, 10, 10)
                        .applyTo(fileLayout66);

                String content66 = item.optString("content");
                String rplytime = item.optString("rplytime");
                String filename = item.optString("filename");
                String filepath = item.optString("filepath");
                // Attachments are addressed relative to the server base URL. A filename ending in
                // png, jpeg or jpg, compared in lower case, is shown inline with Glide and opens a
                // preview on tap. Any other filename shows a file chip that downloads on tap. With
                // no filename, only the text content is shown.
                String url = SchoolApp.getInstance().getTargetUrlBase().concat(filepath);
                if (!filename.isEmpty()) {
                    subtitleText.setVisibility(View.GONE);
                    boolean imageHasSuffix = filename.toLowerCase().endsWith("png") || filename.toLowerCase().endsWith("jpeg") || filename.toLowerCase().endsWith("jpg");
                    if (!imageHasSuffix) {
                        fileLayout66.setVisibility(View.VISIBLE);
                        fileNameText.setText(filename);
                        fileLayout66.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FileDownloader.downloadFile(HMBookListActivity.this, url, filename);
                            }
                        });
                    } else {
                        pic.setVisibility(View.VISIBLE);
                        Glide.with(this)
                                .load(url)
                                .placeholder(R.drawable.icon_camera_w)
                                .into(pic);

                        pic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ImagePreviewDialog dialog = new ImagePreviewDialog(HMBookListActivity.this, url);
                                dialog.show();
                            }
                        });
                    }
                } else {
                    fileLayout66.setVisibility(View.GONE);
                    pic.setVisibility(View.GONE);
                    subtitleText.setVisibility(View.VISIBLE);
                }

                subtitleText.setText(content66);
                timeText.setText(DateUtil.formatDisplayTime(rplytime));
                // The reply button is always hidden in this row. For a parent sender, parlibno 1
                // and 2 pick the father and mother labels, and any other value keeps the generic
                // parent label. A teacher sender is shown as the teacher name followed by the
                // teacher suffix.
                btn66.setVisibility(View.GONE);
                if (role.equals("par")) {
                    String parlibno = item.optString("parlibno");
                    String parname = "家長";
                    switch (parlibno) {
                        case "1":
                            parname = "爸爸";
                            break;
                        case "2":
                            parname = "媽媽";
                            break;
                    }
                    titleText.setText(String.format("%s的%s", item.optString("stdname"), parname));
                } else {
                    titleText.setText(String.format("%s老師", item.optString("teaname")));
                }
                break;
            case "06":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item6, null);
                TextView doneText = child.findViewById(R.id.doneText);
                TextView yetText = child.findViewById(R.id.yetText);
                LinearLayout tappedLayout = child.findViewById(R.id.msgLayout);
                // Done is total minus not-yet. A total of 10 with 3 not yet done shows 7 done and
                // 3 pending. Missing keys read as 0, so both show 0.
                int medicine_total = item.optInt("medicine_total");
                int medicine_notyet = item.optInt("medicine_notyet");
                int medicine_done = medicine_total - medicine_notyet;
                doneText.setText(String.format("%d筆", medicine_done));
                yetText.setText(String.format("%d筆", medicine_notyet));
                break;
            case "07":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item7, null);
                LinearLayout medReplyLayout = child.findViewById(R.id.replyLayout);
                ImageView parIcon = child.findViewById(R.id.parIcon);
                TextView libText = child.findViewById(R.id.libText);
                TextView memoText = child.findViewById(R.id.memoText);
                ImageView teaIcon = child.findViewById(R.id.teaIcon);
                TextView replyText = child.findViewById(R.id.replyText);
                TextView medTimeText = child.findViewById(R.id.timeText);
                TextView teanameText = child.findViewById(R.id.teanameText);
                item.optInt("stdid");
                item.optBoolean("isOverdue");
                String status = item.optString("status");
                String medTime = item.optString("time");
                String medTimeFormatted = DateUtil.formatTime(medTime);
                String memo = item.optString("memo");
                String replyContent = item.optString("reply_content");
                String photo = item.optString("photo");
                String replyPhoto = item.optString("reply_photo");
                String meal = item.optString("meal");
                String replyTeaname = String.format("%s %s", item.optString("reply_teaname"), item.optString("reply_posname"));
                // 時間為四位數字時才轉換格式
                if (ValidationUtils.matches("[0-9]{4}", medTime)) {
                    medTimeText.setText(medTimeFormatted);
                } else {
                    medTimeText.setText(medTime);
                }
                // A status of 0 hides the teacher reply and colours the meal label by meal, where
                // 0 is before meals and any other value is after. Any other status shows the reply
                // text, shows a photo icon when reply_photo is set, and turns the label grey.
                if (status.equals("0")) {
                    medReplyLayout.setVisibility(View.GONE);
                    if (meal.equals("0")) {
                        libText.setText("飯前");
                        DrawableBuilder.getInstance(this)
                                .solidColorHex("#ffc557")
                                .cornerRadiusPx(3)
                                .padding(0, 0, 4, 4)
                                .applyTo(libText);
                    } else {
                        libText.setText("飯後");
                        DrawableBuilder.getInstance(this)
                                .solidColorHex("#438be0")
                                .cornerRadiusPx(3)
                                .padding(0, 0, 4, 4)
                                .applyTo(libText);
                    }
                } else {
                    medReplyLayout.setVisibility(View.VISIBLE);
                    replyText.setText(replyContent);
                    if (replyPhoto.equals("")) {
                        teaIcon.setVisibility(View.GONE);
                    } else {
                        teaIcon.setVisibility(View.VISIBLE);
                    }
                    item.optString("notify_par_readtime");
                    if (meal.equals("0")) {
                        libText.setText("飯前");
                    } else {
                        libText.setText("飯後");
                    }
                    DrawableBuilder.getInstance(this)
                            .solidColorHex("#d5d5d5")
                            .cornerRadiusPx(3)
                            .padding(0, 0, 4, 4)
                            .applyTo(libText);
                }
                memoText.setText(memo);
                if (photo.equals("")) {
                    parIcon.setVisibility(View.GONE);
                } else {
                    parIcon.setVisibility(View.VISIBLE);
                }
                // Gives this row its own 16dp top margin. Tapping anywhere on it opens
                // showMedicineDetail with the same JSON object that built the row.
                LinearLayout.LayoutParams medParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                medParams.setMargins(0, (int) DisplayUtils.dpToPx(16.0F, this), 0, 0);
                child.setLayoutParams(medParams);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMedicineDetail(item);
                    }
                });
                teanameText.setText(replyTeaname);
                break;
            case "parmsg_tea":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item4, null);
                titleText = child.findViewById(R.id.titleText);
                AlleTextView subtitleText6 = child.findViewById(R.id.subtitleText);
                LinearLayout msgLayout6 = child.findViewById(R.id.msgLayout);
                LinearLayout subtitleLayout6 = child.findViewById(R.id.subtitleLayout);
                Logger.log(logTag, "enableJson = " + enableJson);
                // The title counts come from total_msg_count and total_unread_par_count. With 8
                // and 2, the row reports 8 messages of which 2 are unread. Missing counts read as
                // 0, and the subtitle area is hidden.
                String key66666  = "clm2_sign_disable_".concat(classId);
                Logger.log(logTag, "clm2_sign_disable_key = " + key66666);
                boolean clm2_sign_disable_value66 = enableJson.optBoolean(key66666);
                Logger.log(logTag, "clm2_sign_disable_value = " + clm2_sign_disable_value66);
                String msg66  =  "clm2_message_enable_".concat(classId);
                boolean clm2_message_enable_value66 = enableJson.optBoolean(msg66);
                String title6 = "", subtitle6 = "";
                int sign_count66 = 0, par_count66 = 0 , total_msg_count66 = 0;
                if(item.has("total_msg_count")){
                    total_msg_count66 = item.getInt("total_msg_count");
                }
                par_count66 = item.optInt("total_unread_par_count");
                title6 = String.format("共 %d 則留言，有 %d 則未讀", total_msg_count66, par_count66);
                titleText.setText(title6);
                subtitleLayout6.setVisibility(View.GONE);
                break;
            case "temperature_tea":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item_temperature, null);
                AlleTextView doneText7 = child.findViewById(R.id.doneText);
                AlleTextView doneText2 = child.findViewById(R.id.doneText2);
                AlleTextView yetText7 = child.findViewById(R.id.yetText);
                AlleTextView yetText27 = child.findViewById(R.id.yetText2);
                AlleTextView parLayout = child.findViewById(R.id.parText);
                // The two enable flags are read from the row data here, not from the activity
                // fields. With both flags set, the line shows the parent count, a slash and the
                // teacher count. With only the teacher flag, the parent views are hidden and the
                // teacher label loses its leading slash.
                boolean clm2_temp_par_enable = item.optBoolean("clm2_temp_par_enable");
                boolean clm2_temp_tea_enable = item.optBoolean("clm2_temp_tea_enable");
                int temperature_par_count = item.optInt("temperature_par_count");
                int temperature_tea_count = item.optInt("temperature_tea_count");
                doneText7.setText(String.format("%d位", temperature_par_count));
                if (clm2_temp_tea_enable) {
                    yetText7.setVisibility(View.VISIBLE);
                    yetText27.setVisibility(View.VISIBLE);
                    doneText2.setVisibility(View.VISIBLE);
                    yetText7.setText(" / 導師已量測");
                    doneText2.setText(String.format("%d位", temperature_tea_count));
                } else {
                    yetText7.setVisibility(View.GONE);
                }
                if (clm2_temp_par_enable) {
                    doneText7.setVisibility(View.VISIBLE);
                    parLayout.setVisibility(View.VISIBLE);
                } else {
                    doneText7.setVisibility(View.GONE);
                    parLayout.setVisibility(View.GONE);
                    if (clm2_temp_tea_enable) {
                        yetText7.setText("導師已量測");
                    }
                }
                break;
            case "temperature_par":
                // The container's own LayoutParams object is changed in place to drop its top
                // margin while keeping its left, right and bottom margins. Two passes over
                // temp_data_list then add the teacher readings and the parent readings. Entries
                // with an empty temperature are skipped, and the no-data view is shown only when
                // neither pass added anything.
                JSONArray temp_data_list = item.optJSONArray("temp_data_list");
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
                int left = layoutParams.leftMargin;
                int top = 0;
                int right = layoutParams.rightMargin;
                int bottom = layoutParams.bottomMargin;
                layoutParams.setMargins(left, top, right, bottom);
                child = inflater.inflate(R.layout.models_hm_book_list_child_item_temperature_par, null);
                LinearLayout results_par = child.findViewById(R.id.parLayout);
                LinearLayout results_tea = child.findViewById(R.id.teaLayout);
                LinearLayout nonResults = child.findViewById(R.id.nonLayout);
                results_par.removeAllViews();
                results_tea.removeAllViews();
                String classText = item.optString("stdname");
                String clsno = item.optString("clsno");
                String seatno = item.optString("seatno");
                boolean hot = item.optBoolean("hot");
                int num_tea = 0;
                int num_par = 0;
                results_tea.setVisibility(View.VISIBLE);
                if (temp_data_list != null) {
                    for (int j = 0; j < temp_data_list.length(); j++) {
                        String temperature_tea = temp_data_list.optJSONObject(j).optString("temperature_tea");
                        String time_tea = DateUtil.format(temp_data_list.optJSONObject(j).optString("time_tea"), true, "4");
                        if (!temperature_tea.equals("")) {
                            View view4 = inflater.inflate(R.layout.models_temp_reply_list_item2, null);
                            LinearLayout list = view4.findViewById(R.id.tealistItem);
                            results_tea.addView(list);
                            LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) list.getLayoutParams();
                            layoutParams4.setMargins(0, 20, 0, 0);
                            TextView tea_timeText = (AlleTextView) list.findViewById(R.id.teaTimeText);
                            TextView tea_Text = (AlleTextView) list.findViewById(R.id.teaText);
                            AlleTextView tea_libText = (AlleTextView) list.findViewById(R.id.teaLibText);
                            AlleTextView tea_tempText = (AlleTextView) list.findViewById(R.id.teaTempText);
                            ImageView tea_editBtn = (ImageView) list.findViewById(R.id.teaEditBtn);
                            ImageView tea_delBtn = (ImageView) list.findViewById(R.id.teaDeleteBtn);
                            tea_timeText.setText(time_tea);
                            tea_Text.setText("導師量測");
                            tea_libText.setVisibility(View.VISIBLE);
                            // A reading of 37.5 or more is labelled as fever on red, and anything
                            // lower as normal on yellow, so 37.5 is fever and 37.4 is normal. A
                            // teacher reading of exactly 0 hides the number. A non-numeric string
                            // makes parseDouble throw, which drops this whole row in the caller.
                            if (Double.parseDouble(temperature_tea) >= 37.5) {
                                tea_libText.setText("發燒");
                                tea_tempText.setVisibility(View.VISIBLE);
                                DrawableBuilder.getInstance(this)
                                        .solidColorHex("#ff6860")
                                        .cornerRadiusPx(3)
                                        .padding(2, 2, 5, 5)
                                        .applyTo(tea_libText);
                            } else {
                                tea_libText.setText("正常");
                                if (Double.parseDouble(temperature_tea) == 0) {
                                    tea_tempText.setVisibility(View.GONE);
                                } else {
                                    tea_tempText.setVisibility(View.VISIBLE);
                                }
                                DrawableBuilder.getInstance(this)
                                        .solidColorHex("#FBC02D")
                                        .cornerRadiusPx(3)
                                        .padding(2, 2, 5, 5)
                                        .applyTo(tea_libText);
                            }
                            tea_tempText.setText(temperature_tea.concat("°C"));
                            tea_editBtn.setVisibility(View.GONE);
                            tea_delBtn.setVisibility(View.GONE);
                            num_tea++;
                        }
                    }
                } else {
                    results_tea.setVisibility(View.GONE);
                }
                results_par.setVisibility(View.VISIBLE);
                if (temp_data_list != null) {
                    for (int j = 0; j < temp_data_list.length(); j++) {
                        String temperature_par = temp_data_list.optJSONObject(j).optString("temperature_par");
                        String time_par_without_time_format = temp_data_list.optJSONObject(j).optString("time_par");
                        String time_par = DateUtil.format(time_par_without_time_format, true, "4");
                        // The reading id defaults to 0 when missing. The three listeners below
                        // capture it together with the reading and its raw time, so later edits
                        // and deletes target this reading.
                        int schid = temp_data_list.optJSONObject(j).optInt("id",0);
                        if (!temperature_par.equals("")) {
                            View view2 = inflater.inflate(R.layout.models_temp_reply_list_item3, null);
                            LinearLayout list2 = view2.findViewById(R.id.parlistItem);
                            results_par.addView(list2);
                            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) list2.getLayoutParams();
                            layoutParams2.setMargins(0, 20, 0, 0);
                            AlleTextView par_timeText = (AlleTextView) list2.findViewById(R.id.parTimeText);
                            TextView par_Text = (AlleTextView) list2.findViewById(R.id.parText);
                            AlleTextView par_libText = (AlleTextView) list2.findViewById(R.id.parLibText);
                            TextView par_tempText = (AlleTextView) list2.findViewById(R.id.parTempText);
                            ImageView par_editBtn = (ImageView) list2.findViewById(R.id.parEditBtn);
                            ImageView par_delBtn = (ImageView) list2.findViewById(R.id.parDeleteBtn);
                            par_timeText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showParTimePicker(item,schid,temperature_par,time_par_without_time_format);
                                }
                            });
                            par_editBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showTemperaturePicker(item,schid,time_par_without_time_format);
                                }
                            });
                            par_delBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Read-only sessions ignore the tap. The delete request
                                    // carries the reading id, the selected day and the account's
                                    // class number, and the deleteTemperature branch of onSuccess
                                    // checks the returned count.
                                    if(appState.isReadOnly()){ return; }
                                    JSONObject deleteItem = new JSONObject();
                                    try {
                                        deleteItem.put("method","deleteTemperature");
                                        deleteItem.put("id",schid);
                                        deleteItem.put("date",nowDate);
                                        deleteItem.put("clsno",accountInfo.getClassNo());
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                    deleteTemperature(deleteItem);
                                }
                            });
                            par_timeText.setText(time_par);
                            par_Text.setText("家長量測");
                            par_libText.setVisibility(View.VISIBLE);
                            if (Double.parseDouble(temperature_par) >= 37.5) {
                                par_libText.setText("發燒");
                                DrawableBuilder.getInstance(this)
                                        .solidColorHex("#ff6860")
                                        .cornerRadiusPx(3)
                                        .padding(2, 2, 5, 5)
                                        .applyTo(par_libText);
                            } else {
                                par_libText.setText("正常");
                                DrawableBuilder.getInstance(this)
                                        .solidColorHex("#FBC02D")
                                        .cornerRadiusPx(3)
                                        .padding(2, 2, 5, 5)
                                        .applyTo(par_libText);
                            }
                            par_tempText.setText(temperature_par.concat("°C"));
                            // The edit and delete icons follow tempParEnabled from the getText
                            // reply. The time text stays clickable either way, but
                            // showParTimePicker returns immediately when that flag is off.
                            if(!tempParEnabled){
                                par_editBtn.setVisibility(View.GONE);
                                par_delBtn.setVisibility(View.GONE);
                            }else{
                                par_editBtn.setVisibility(View.VISIBLE);
                                par_delBtn.setVisibility(View.VISIBLE);
                            }
                            num_par++;
                        }
                    }
                }
                if (num_tea == 0 && num_par == 0) {
                    nonResults.setVisibility(View.VISIBLE);
                } else {
                    nonResults.setVisibility(View.GONE);
                }
                break;
            // Both types share the summary layout. The filled count comes from bringback_count, or
            // from learning_status_count for learning_status_sch, and is set against the
            // repository's student total for classId.
            case "bringback_sch":
            case "learning_status_sch":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item4, null);
                titleText = child.findViewById(R.id.titleText);
                AlleTextView subtitleText2 = child.findViewById(R.id.subtitleText);
                LinearLayout tappedlayout2 = child.findViewById(R.id.msgLayout);
                LinearLayout subtitlelayout2 = child.findViewById(R.id.subtitleLayout);
                int bringback_count = 0;
                bringback_count = item.optInt("bringback_count");
                List<StudentInfo> studentList6 = StudentRepository.from(this).getStudents(classId.substring(0, 1), classId.substring(1, 3));
                String title10 = String.format("共%d名學生，%d名已填寫", studentList6.size(), bringback_count);
                if (libno.equals("learning_status_sch")) {
                    int learning_status_count = 0;
                    learning_status_count = item.optInt("learning_status_count");
                    title10 = String.format("共%d名學生，%d名已填寫", studentList6.size(), learning_status_count);
                }
                titleText.setText(title10);
                subtitlelayout2.setVisibility(View.GONE);
                break;
            case "bringback_par":
            case "learning_status_par":
                child = inflater.inflate(R.layout.models_hm_book_list_child_item4, null);
                titleText = child.findViewById(R.id.titleText);
                subtitleText = child.findViewById(R.id.subtitleText);
                tappedlayout = child.findViewById(R.id.msgLayout);
                subtitlelayout = child.findViewById(R.id.subtitleLayout);
                // Builds one line per content entry. A checkbox entry lists its checked option
                // names joined with 、, so with A and C checked out of A, B and C under the name N,
                // it reads N：A、C. Money and date entries appear only when checked. The continue
                // statements at switch level skip to the next content entry, while the one inside
                // the options loop only moves on to the next option.
                JSONArray contentword = item.optJSONArray("content");
                String word = "";
                if (contentword != null) {
                    for (int z = 0; z < contentword.length(); z++) {
                        String text = "";
                        JSONObject contentItem = contentword.getJSONObject(z);
                        String option_type = contentItem.optString("option_type");
                        boolean checked = contentItem.optBoolean("checked");
                        switch (option_type) {
                            case "checkbox":
                                JSONArray options = contentItem.optJSONArray("options");
                                String optionword = "";
                                if (options != null) {
                                    for (int y = 0; y < options.length(); y++) {
                                        JSONObject optionItem = options.getJSONObject(y);
                                        boolean checked2 = optionItem.optBoolean("checked");
                                        if (checked2) {
                                            String name = optionItem.optString("name");
                                            if (optionword.isEmpty()) {
                                                optionword = name;
                                            } else {
                                                optionword = String.format("%s、%s", optionword, name);
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                } else {
                                    continue;
                                }
                                if (optionword.isEmpty()) {
                                    continue;
                                } else {
                                    text = String.format("%s：%s", contentItem.optString("option_name"), optionword);
                                }
                                break;
                            case "money":
                                if (checked) {
                                    // For example, option_name X with money 50 produces X，找回50元.
                                    text = String.format("%s，找回%d元", contentItem.optString("option_name"), contentItem.optInt("money"));
                                } else {
                                    continue;
                                }
                                break;
                            case "date":
                                if (checked) {
                                    // The date field is reformatted through DateUtil.format and
                                    // placed into a sentence that names the item to bring back and
                                    // the date to return it by.
                                    text = String.format("帶回%s，請於%s前繳回", contentItem.optString("option_name"), DateUtil.format(contentItem.optString("date"), false, "7"));
                                } else {
                                    continue;
                                }
                                break;
                        }
                        // Lines are joined with newlines, and the first line has no separator in
                        // front of it.
                        if (word.isEmpty()) {
                            word = text;
                        } else {
                            word = String.format("%s\n%s", word, text);
                        }
                    }
                }
                titleText.setText(word);
                subtitlelayout.setVisibility(View.GONE);
                tappedlayout.setVisibility(View.GONE);
                break;
        }
        // Every case assigns child before the switch ends, so exactly one view is appended per
        // call.
        container.addView(child);
    }

    /**
     * Returns a copy of enableJson in which each key containing the current class id in lower case
     * is also stored with the id's original casing at its end. For class id A1 and key
     * clm2_sign_disable_a1, the last two characters are replaced, adding clm2_sign_disable_A1 with
     * the same boolean while the lowercase key stays. The class is the teacher's class for sch, or
     * the account's class number for par and std. Other roles, or no class found, return the
     * unchanged copy.
     */
    public static JSONObject localizeEnableJson(Context ctx, JSONObject enableJson) throws JSONException {
        JSONObject localized = new JSONObject(enableJson.toString());
        SessionManager session = SessionManager.getInstance();
        UserInfo account = session.getAccount();
        ClassInfo clsInfo = null;
        if ("sch".equals(account.getRole())) {
            clsInfo = SessionManager.from(ctx).getTeacherClass(ctx);
        } else if ("par".equals(account.getRole()) || "std".equals(account.getRole())) {
            clsInfo = ClassRepository.from(ctx).findClass(account.getClassNo());
        }

        if (clsInfo != null) {
            final String tagBase = clsInfo.getClassId();
            Iterator<String> keys = enableJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.contains(tagBase.toLowerCase())) {
                    String newKey = key.substring(0, key.length() - tagBase.length()) + tagBase;
                    localized.put(newKey, enableJson.optBoolean(key));
                }
            }
        }
        return localized;
    }

    /**
     * Falls back to today when there is no nowDate extra. publicEnabled starts from the intent and
     * is later overwritten by the getText reply. In mode 4 the data extra must be JSON text with
     * classid and classname, and a parse failure is only logged, leaving classId unset. It writes
     * classText, so findViews must run first.
     */
    private void readIntentExtras() {
        nowDate = getIntent().getStringExtra("nowDate");
        if (nowDate == null) {
            nowDate = DateUtil.getToday(8);
        }
        publicEnabled = getIntent().getBooleanExtra("clm2_teacher_public", false);
        if (appMode.equals("4")) {
            String data = getIntent().getStringExtra("data");
            try {
                JSONObject dataItem = new JSONObject(data);
                classId = dataItem.optString("classid");
                classText.setText(dataItem.optString("classname"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the picker labels once and caches them in tempOptions. Index i maps to the float (i +
     * 350) / 10, so 0 gives 35.0°C, 25 gives 37.5°C and 89 gives 43.9°C, which is 90 labels in
     * steps of 0.1. showTemperaturePicker reads tempOptions[n] directly, so it relies on this
     * having run when the dialog was built.
     */
    private String [] getTempOptions(){
        if(tempOptions == null || tempOptions.length <= 0){
            tempOptions = new String[90];
            for(int i = 0; i < 90; i++){
                tempOptions[i] = String.valueOf((float)(i+350) / 10) + "°C";
            }
        }
        return tempOptions;
    }

    /**
     * Reverses showCommentBox. The parent action bar returns and the list is anchored above it
     * again, so no rows sit behind the bar. Focus is cleared, the keyboard is hidden and
     * parExpanded is reset, so the next tap on the comment button opens the box again.
     */
    private void hideCommentBox() {
        parExpanded = false;
        commentLayout.setVisibility(View.GONE);
        parActionLayout.setVisibility(View.VISIBLE);
        commentEdit.clearFocus();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, parActionLayout.getId());
        listRecycle.setLayoutParams(params);
        hideKeyboard(commentEdit);
    }

    /**
     * The order of these calls matters. groupAdapter must exist before findViews attaches it,
     * appMode must be resolved before readIntentExtras tests for mode 4, and views must be found
     * before backgrounds and intent text are applied. nowDate from the intent must be set before
     * the date bar is built with it. For parents, setupRoleView runs early so that parClassNo is
     * ready for the loadText request, and for every role it runs again once getText returns.
     */
    private void initScreen() {
        accountInfo = SessionManager.from(this).getAccount();
        Logger.log(logTag, "accountData = " + accountInfo);
        marginHalf = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        marginNormal = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);
        marginDouble = DisplayUtils.pxToDp(getResources().getDimension(R.dimen.margin_double), this);
        inflater = LayoutInflater.from(this);
        groupAdapter = new GroupAdapter(this);
        showTopFragment("電子聯絡簿", 4);
        resolveAppMode();
        findViews();
        applyButtonBackgrounds();
        readIntentExtras();
        showDateBar();
        setListeners();
        if (accountInfo.getRole().equals("par")) {
            setupRoleView();
        }
        loadText();
    }

    /**
     * Replaces fileview's contents with one chip per attachment, each with a top margin of
     * margin_half. Tapping a chip downloads the base URL plus filepath under filename, and
     * onDownloaded then opens the file. A malformed entry is logged and skipped while the rest
     * still render, and hideDel hides each chip's delete icon.
     */
    private void addFileViews(JSONArray filearray, LinearLayout fileview, boolean hideDel) {
        fileview.removeAllViews();
        for (int i = 0; i < filearray.length(); i++) {
            try {
                JSONObject item = filearray.getJSONObject(i);
                String filename = item.has("filename") ? item.getString("filename") : "";
                String filepath = item.has("filepath") ? item.getString("filepath") : "";
                boolean isNew = false;
                if (item.has("isNew")) {
                    isNew = item.getBoolean("isNew");
                }
                View view = inflater.inflate(R.layout.models_hm_book_file_item, null);
                LinearLayout datalayout = view.findViewById(R.id.layout);
                AlleTextView nameText = view.findViewById(R.id.nameText);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                DrawableBuilder.getInstance(this)
                        .solidColorHex("#ffffff")
                        .cornerRadiusPx(5)
                        .strokeHex(1, "#E0E0E0")
                        .padding(10, 10, 10, 10)
                        .applyTo(datalayout);
                LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                linear.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), 0, 0);
                view.setLayoutParams(linear);
                nameText.setText(filename);
                datalayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String baseUrl = appState.getTargetUrlBase();
                        String targetUrl = baseUrl.concat(filepath);
                        FileDownloader.downloadFile(HMBookListActivity.this, targetUrl, filename);
                    }
                });
                if (hideDel) {
                    delBtn.setVisibility(View.GONE);
                }
                fileview.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the app-clm2 program is present, the mode is whatever the preference store holds under
     * that key, even for an admin. Without the program, admins get 4 and everyone else keeps the
     * default 3.
     */
    private void resolveAppMode() {
        if (appState.hasProgram("app-clm2")) {
            appMode = PreferenceHelper.from(this).getString("app-clm2");
        } else if (SessionManager.from(this).isAdmin()) {
            appMode = "4";
        }
    }

    /**
     * Gives each input and button a rounded background built with DrawableBuilder. The sizes use
     * the margins computed in initScreen, so this must run after those and after findViews.
     */
    private void applyButtonBackgrounds() {
        DrawableBuilder.getInstance(this)
                .solidColorHex("#dddddd")
                .cornerRadiusPx(marginDouble)
                .strokeHex(1, "#ededed")
                .secondaryStrokeHex(1, "#ededed")
                .padding(marginHalf, marginHalf, marginNormal, marginNormal)
                .applyTo(commentEdit);

        // commentBtn
        DrawableBuilder.getInstance(this)
                .colorPairHex("#4278c3", "#4278A9")
                .cornerRadiusPx(5)
                .padding(10, 10, 5, 5)
                .applyTo(commentBtn);

        // signBtn
        DrawableBuilder.getInstance(this)
                .colorPairHex("#1ac1a7", "#1AA3A7")
                .cornerRadiusPx(5)
                .padding(10, 10, 5, 5)
                .applyTo(signBtn);

        // "已簽名" layout
        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .strokeHex(1, "#1ac1a7")
                .padding(marginHalf, marginHalf, 0, 0)
                .applyTo(hasSignedLayout);
    }

    /**
     * Sets the date window, loads the class names and then configures the top bar and the bottom
     * areas by mode and role. The failure paths show a dialog: no usable class for a teacher, no
     * student record for a parent or student, or an unknown role. The path value chosen here goes
     * to showTopFragment and depends on appMode, the role, downloadAreaEnabled, homeroom-teacher
     * status for classId, and the clm2_teacher_sign and clm2_teacher_message flags.
     */
    private void setupRoleView() {
        int path = 4;
        // The window runs from 0801 of one period to 0731 of the next, using the getToday(4)
        // prefix. With prefix 50, a today that DateUtil.isAfter places past 500801 gives a window
        // from 500801 to 510731. Otherwise the window is 490801 to 500731. The prefix must parse
        // as an integer.
        String twmonthToday = DateUtil.getToday(4);
        String dateLimit = twmonthToday.concat("0801");
        if (DateUtil.isAfter(DateUtil.getToday(8), dateLimit)) {
            startDateLimit = twmonthToday.concat("0801");
            endDateLimit = String.valueOf((Integer.parseInt(twmonthToday) + 1)).concat("0731");
        } else {
            startDateLimit = String.valueOf((Integer.parseInt(twmonthToday) - 1)).concat("0801");
            endDateLimit = twmonthToday.concat("0731");
        }

        classList = ClassRepository.from(this).getClassList();
        classNames = new String[classList.size()];
        for (int i = 0; i < classList.size(); i++) {
            ClassInfo item = classList.get(i);
            classNames[i] = item.getClassName();
        }

        // The class-picker icon appears only for teachers with public viewing enabled, which is
        // the same condition classText's click handler checks before opening the picker.
        if (publicEnabled && accountInfo.getRole().equals("sch")) {
            classPic.setVisibility(View.VISIBLE);
        }

        if (appMode.equals("4")) {
            if (downloadAreaEnabled) {
                path = 41;
            }
            showTopFragment("電子聯絡簿", path);
            commentLayout.setVisibility(View.GONE);
            classLayout.setVisibility(View.VISIBLE);
            parActionLayout.setVisibility(View.GONE);
        } else if (accountInfo.getRole().equals("sch")) {
            ClassInfo teacherClass = SessionManager.from(this).getTeacherClass(this);
            if (teacherClass != null) {
                classId = teacherClass.getClassId();
            }
            // When public viewing is on and the session gives this teacher no class, the first
            // class in the repository is used, and it also becomes teacherClass for the header.
            if (publicEnabled && classId == null) {
                if (classList.size() > 0) {
                    ClassInfo item = classList.get(0);
                    if (item != null) {
                        classId = item.getClassId();
                        teacherClass = item;
                    }
                }
            }
            // A teacher may continue only with a class id and either homeroom status or public
            // viewing enabled. Confirming the dialog leaves through onTopBarBack.
            if (classId == null || (!SessionManager.from(this).isHomeroomTeacher() && !publicEnabled)) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("本校尚未開放所有教師查看聯絡簿")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onTopBarBack();
                                }
                            })
                            .setCancelable(false)
                            .show();
                    shouldLoad = false;
                }
                return;
            }
            if (teacherClass != null) {
                if (downloadAreaEnabled) {
                    // isTa requires both that the repository lists this user as teacher of classId
                    // and that the session reports a homeroom teacher. Each combination with the
                    // two teacher flags then selects one top-bar path.
                    boolean isTa = ClassRepository.from(this).isClassTeacher(accountInfo.getUserId(), classId) && SessionManager.from(this).isHomeroomTeacher();
                    if (!isTa) {
                        path = 41;
                    } else if (!enableJson.optBoolean("clm2_teacher_sign") && !enableJson.optBoolean("clm2_teacher_message")) {
                        path = 411;
                    } else {
                        path = 412;
                    }
                } else {
                    boolean isTa = ClassRepository.from(this).isClassTeacher(accountInfo.getUserId(), classId) && SessionManager.from(this).isHomeroomTeacher();
                    if (isTa && (enableJson.optBoolean("clm2_teacher_sign") || enableJson.optBoolean("clm2_teacher_message"))) {
                        path = 34;
                    } else if (isTa && !enableJson.optBoolean("clm2_teacher_sign") && !enableJson.optBoolean("clm2_teacher_message")) {
                        path = 13;
                    } else {
                        path = 4;
                    }
                }
                showTopFragment("電子聯絡簿", path);
                commentLayout.setVisibility(View.GONE);
                classLayout.setVisibility(View.VISIBLE);
                parActionLayout.setVisibility(View.GONE);
                classText.setText(teacherClass.getClassName());
            }
        } else if (accountInfo.getRole().equals("par")) {
            student = StudentRepository.from(this).findStudent(accountInfo.getStudentId());
            if (student == null) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("家長身分找不到對應的學生資料")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .show();
                }
                shouldLoad = false;
                return;
            }
            // The class number is the student's grade string followed by the class number string,
            // so grade 3 and class 01 give 301. This value is the clsno that loadText sends and
            // the suffix for both per-class flag keys.
            parClassNo = student.getGrade().concat(student.getClassNumber());
            signDisableKey = "clm2_sign_disable_".concat(parClassNo);
            messageEnableKey = "clm2_message_enable_".concat(parClassNo);
            Logger.log(logTag, "key1 = " + signDisableKey);
            Logger.log(logTag, "key2 = " + messageEnableKey);
            if (downloadAreaEnabled) {
                path = 41;
            }

            showTopFragment("電子聯絡簿", path);
            commentLayout.setVisibility(View.GONE);
            classLayout.setVisibility(View.GONE);
            parActionLayout.setVisibility(View.VISIBLE);
            // The list is anchored above the parent action bar so its last rows are not hidden
            // behind it. hasSignedLayout stays hidden until updateSignStatus finds a signature.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, parActionLayout.getId());
            listRecycle.setLayoutParams(params);
            hasSignedLayout.setVisibility(View.GONE);
        } else if (accountInfo.getRole().equals("std")) {
            String id = accountInfo.getUserId();
            // The user id must be numeric, because parseInt throws otherwise. The student is then
            // looked up by that number.
            int std_id = Integer.parseInt(id);
            student = StudentRepository.from(this).findById(std_id);
            if (student == null) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("找不到學生資料")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .show();
                }
                shouldLoad = false;
                return;
            }
            if (downloadAreaEnabled) {
                path = 41;
            }
            showTopFragment("電子聯絡簿", path);
            commentLayout.setVisibility(View.GONE);
            classLayout.setVisibility(View.GONE);
            parActionLayout.setVisibility(View.GONE);
            hasSignedLayout.setVisibility(View.GONE);
        } else {
            // Any other role gets a non-cancelable dialog whose confirm button leaves through
            // onTopBarBack.
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("登入身分非教師、家長、學生")
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onTopBarBack();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            shouldLoad = false;
        }
    }

    /**
     * Replaces items with a filtered copy of the reply. A parent loses parmsg groups unless
     * messaging is allowed, which needs messageEnabled and a school number not starting with 17.
     * Any role loses temperature groups when the module map lacks clm2_temperature. Everything
     * else passes, so a homework group always shows. The empty-state text appears when nothing is
     * left.
     */
    private void refreshItems(JSONArray hmbooklist) throws JSONException {
        // 清空舊資料
        items = new ArrayList<>();

        // 過濾要顯示的項目
        for (int i = 0; i < hmbooklist.length(); i++) {
            JSONObject item = hmbooklist.getJSONObject(i);
            boolean messageAllowed = !accountInfo.getSchoolNo().startsWith("17") && messageEnabled;
            boolean shouldAdd = messageAllowed || !accountInfo.getRole().equals("par") || !item.optString("hm_type").equals("parmsg");
            boolean isTemperature = !SchoolApp.getInstance().getModuleMap().containsKey("clm2_temperature") && item.optString("hm_type").equals("temperature");
            if (shouldAdd && !isTemperature) {
                items.add(item);
            }
        }

        // 更新 UI（依據資料集數量）
        if (items.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Creates a date bar for the current nowDate, adding it when the container is empty and
     * replacing it otherwise, so repeated calls never stack two fragments in modeldatebarLayout.
     */
    private void showDateBar() {
        DateBarFragment f;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeldatebarLayout) == null) {
            f = new DateBarFragment(this, nowDate);
            ft.add(R.id.modeldatebarLayout, f);
            ft.commit();
        } else {
            f = new DateBarFragment(this, nowDate);
            ft.replace(R.id.modeldatebarLayout, f);
            ft.commit();
        }
    }

    private void findViews() {
        classLayout = findViewById(R.id.clsLayout);
        classText = findViewById(R.id.clsText);
        statText = findViewById(R.id.statBtn);
        noDataText = findViewById(R.id.nodata);
        listRecycle = findViewById(R.id.listRecycle);
        classPic = findViewById(R.id.clsPic);
        // The RecyclerView gets a vertical LinearLayoutManager and groupAdapter here, so
        // groupAdapter must already exist when this runs.
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listRecycle.setLayoutManager(manager); // set LayoutManager to RecyclerView
        listRecycle.setAdapter(groupAdapter); // set the Adapter to RecyclerView
        commentLayout = findViewById(R.id.commentLayout);
        commentEdit = findViewById(R.id.commentEdit);
        sendBtn = findViewById(R.id.sendBtn);
        closeBtn = findViewById(R.id.closeBtn);
        parActionLayout = findViewById(R.id.parActionLayout);
        commentBtn = findViewById(R.id.commentbtn);
        signBtn = findViewById(R.id.signbtn);
        hasSignedLayout = findViewById(R.id.hasSignedLayout);
        signedNameText = findViewById(R.id.signedNameText);
        signedTimeText = findViewById(R.id.signedTimeText);
    }

    /**
     * Reads the getHmrply reply, whose first element is an object keyed by student id. A missing
     * readtime triggers markParRead. A non-empty hmrply counts as signed: the name, role and
     * formatted time are shown and the sign button is hidden. Otherwise the sign button shows
     * unless signDisabled is set. A student with no entry is treated as unsigned and also marked
     * read. The account's student id must be numeric.
     */
    private void updateSignStatus(JSONArray jsonArray) throws JSONException {
        int studentId = Integer.parseInt(accountInfo.getStudentId());
        JSONObject dataObj;
        if (jsonArray.length() > 0) {
            dataObj = jsonArray.getJSONObject(0);
        } else {
            dataObj = new JSONObject();
        }
        if (dataObj.has(String.valueOf(studentId))) {
            replyJson = dataObj.getJSONObject(String.valueOf(studentId));
            String hmrply = replyJson.has("hmrply") ? replyJson.getString("hmrply") : "";
            String readtime = replyJson.optString("readtime");
            if (readtime.equals("")) {
                markParRead();
            }
            if (hmrply.equals("")) {
                hasSignedLayout.setVisibility(View.GONE);
                if (signDisabled) {
                    signBtn.setVisibility(View.GONE);
                } else {
                    signBtn.setVisibility(View.VISIBLE);
                }
            } else {
                signBtn.setVisibility(View.GONE);
                hasSignedLayout.setVisibility(View.VISIBLE);
                String username = replyJson.has("parname") ? replyJson.getString("parname") : "";
                String userRole = replyJson.has("parlibno") ? replyJson.getString("parlibno") : "";
                String role = "";
                // parlibno 1 and 2 map to the father and mother labels, and any other value,
                // including an empty one, maps to the generic parent label.
                switch (userRole) {
                    case "1":
                        role = "爸爸";
                        break;
                    case "2":
                        role = "媽媽";
                        break;
                    default:
                        role = "家長";
                }
                String time66 = DateUtil.format(hmrply, false, "6");
                String par_info = String.format("%s(%s)", username, role);
                signedNameText.setText(par_info);
                signedTimeText.setText(time66);
            }
        } else {
            hasSignedLayout.setVisibility(View.GONE);
            if (signDisabled) {
                signBtn.setVisibility(View.GONE);
            } else {
                signBtn.setVisibility(View.VISIBLE);
            }
            markParRead();
        }

        // Signing is open for today and earlier days. When today comes before the selected day,
        // the button is disabled and marked selected instead.
        String nowdate = DateUtil.getToday(8);
        if (!DateUtil.isBefore(nowdate, nowDate)) {
            signBtn.setEnabled(true);
            signBtn.setSelected(false);
        } else {
            signBtn.setEnabled(false);
            signBtn.setSelected(true);
        }
    }

    private void setListeners() {
        classText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens only for teachers with public viewing enabled, and otherwise
                // the tap does nothing. classNames and classList share indexes, so choosing index
                // i selects the i-th ClassInfo.
                if (publicEnabled && accountInfo.getRole().equals("sch")) {
                    new AlertDialog.Builder(HMBookListActivity.this)
                            .setTitle(R.string.select_class)
                            .setSingleChoiceItems(classNames, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ClassInfo item = classList.get(i);
                                    classId = item.getClassId();
                                    classText.setText(item.getClassName());
                                    // The book is reloaded for the new class before the dialog
                                    // closes. For a teacher outside mode 4, the top-bar path is
                                    // then chosen again by the same rules setupRoleView uses.
                                    loadHomeBook();
                                    dialogInterface.dismiss();
                                    if (accountInfo.getRole().equals("sch")) {
                                        int path;
                                        if (!appMode.equals("4")) {
                                            if (downloadAreaEnabled) {
                                                boolean isTa = ClassRepository.from(HMBookListActivity.this).isClassTeacher(accountInfo.getUserId(), classId) && SessionManager.from(HMBookListActivity.this).isHomeroomTeacher();
                                                if (!isTa) {
                                                    path = 41;
                                                } else if (!enableJson.optBoolean("clm2_teacher_sign") && !enableJson.optBoolean("clm2_teacher_message")) {
                                                    path = 411;
                                                } else {
                                                    path = 412;
                                                }
                                            } else {
                                                boolean isTa = ClassRepository.from(HMBookListActivity.this).isClassTeacher(accountInfo.getUserId(), classId) && SessionManager.from(HMBookListActivity.this).isHomeroomTeacher();
                                                if (!isTa) {
                                                    path = 4;
                                                } else if (!enableJson.optBoolean("clm2_teacher_sign") && !enableJson.optBoolean("clm2_teacher_message")) {
                                                    path = 13;
                                                } else {
                                                    path = 34;
                                                }
                                            }
                                            showTopFragment("電子聯絡簿", path);
                                        }
                                    }
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                }
            }
        });

        classPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The class icon simply forwards to classText's handler, so both controls show the
                // same picker under the same conditions.
                classText.performClick();
            }
        });

        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendParSign();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty comment box sends nothing.
                if (commentEdit.getText().length() < 1) {
                    return;
                }
                sendComment();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCommentBox();
            }
        });

        statText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the statistics screen for the selected day and class. classId may still be
                // unset for non-teacher roles.
                Intent intent = new Intent(HMBookListActivity.this, HMBookStatActivity.class);
                intent.putExtra("nowDate", nowDate);
                intent.putExtra("classid", classId);
                startActivity(intent);
            }
        });
    }

    /**
     * Replaces fileview's contents with square thumbnails, each with a right margin of
     * margin_half. Entries marked isNew use filepath unchanged as the image source and preview it
     * through showImage. Other entries are prefixed with the server base URL. Malformed entries
     * are logged and skipped.
     */
    private void addPhotoViews(JSONArray filearray, LinearLayout fileview, boolean hideDel) {
        fileview.removeAllViews();
        for (int i = 0; i < filearray.length(); i++) {
            try {
                JSONObject item = filearray.getJSONObject(i);
                String photoname = item.has("filename") ? item.getString("filename") : "";
                String photopath = item.has("filepath") ? item.getString("filepath") : "";
                boolean isNew = false;
                if (item.has("isNew")) {
                    isNew = item.getBoolean("isNew");
                }
                View view = inflater.inflate(R.layout.models_hm_book_pic_item, null);
                RelativeLayout datalayout = view.findViewById(R.id.layout);
                ImageView nameImg = view.findViewById(R.id.picView);
                ImageView delBtn = view.findViewById(R.id.delBtn);
                LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                linear.setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_half), 0);
                view.setLayoutParams(linear);
                // The thumbnail size is derived from getScreenWidth() divided by 5, in pixels.
                nameImg.getLayoutParams().height = (appState.getScreenWidth() / 5);
                nameImg.getLayoutParams().width = (appState.getScreenWidth() / 5);
                if (isNew) {
                    Glide.with(this).load(photopath).into(nameImg);
                    String imageurl = photopath;
                    nameImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showImage(imageurl);
                        }
                    });
                } else {
                    String targetUrl = this.appState.getTargetUrlBase().concat(photopath);
                    Glide.with(this).load(targetUrl).into(nameImg);
                    nameImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ImagePreviewDialog dialog = new ImagePreviewDialog(HMBookListActivity.this, targetUrl);
                            dialog.show();
                        }
                    });
                }

                if (hideDel) {
                    delBtn.setVisibility(View.GONE);
                }
                fileview.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the top bar from FragmentFactory with a title and a path code, adding it the first
     * time and replacing it afterwards. This lets setupRoleView and the class picker change the
     * bar more than once.
     */
    private void showTopFragment(String title, int path) {
        Fragment f;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            f = FragmentFactory.newInstance(title, path);
            ft.add(R.id.modeltopLayout, f);
            ft.commit();
        } else {
            f = FragmentFactory.newInstance(title, path);
            ft.replace(R.id.modeltopLayout, f);
            ft.commit();
        }
    }

    private void showImage(String url) {
        ImagePreviewDialog dialog = new ImagePreviewDialog(this, url);
        dialog.show();
    }

    /**
     * Shows the comment entry in place of the parent action bar, anchors the list above it and
     * then requests focus and the soft keyboard.
     */
    private void showCommentBox() {
        commentLayout.setVisibility(View.VISIBLE);
        parActionLayout.setVisibility(View.GONE);
        commentEdit.requestFocus();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listRecycle.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, commentLayout.getId());
        listRecycle.setLayoutParams(params);
        showSoftKeyboard(commentEdit);
    }

    /**
     * Opens a detail dialog for one medicine row and keeps it in the dialog field, so the
     * deleteMedicine branch of onSuccess and request code 233 can dismiss it later. The student is
     * looked up by the row's stdid. If the repository has no match, an error dialog is shown whose
     * confirm button leaves the screen, and the detail dialog never appears.
     */
    private void showMedicineDetail(JSONObject item){
        View  v2 = LayoutInflater.from(this).inflate(R.layout.dialog_medicine_detail, null);
        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(v2);
        RoundedImageView headshot = v2.findViewById(R.id.headshot);
        TextView nameText = v2.findViewById(R.id.nameText);
        TextView clsText = v2.findViewById(R.id.clsText);
        AlleTextView statusText = v2.findViewById(R.id.statusText);
        TextView timeText = v2.findViewById(R.id.timeText);
        TextView memoText = v2.findViewById(R.id.memoText);
        TextView replyText = v2.findViewById(R.id.replyText);
        AlleTextView okbtn = v2.findViewById(R.id.sendBtn);
        AlleTextView cancelbtn = v2.findViewById(R.id.cancelBtn);
        TextView replyTimeText = v2.findViewById(R.id.replyTimeText);
        TextView teanameText = v2.findViewById(R.id.replyTeanameText);
        TextView libtext = v2.findViewById(R.id.libText);
        LinearLayout teaLayout = v2.findViewById(R.id.teaLayout);
        LinearLayout replyLayout = v2.findViewById(R.id.replyLayout);
        LinearLayout detailLayout = v2.findViewById(R.id.detailLayout);
        LinearLayout btnLayout = v2.findViewById(R.id.btnLayout);
        LinearLayout addPic = v2.findViewById(R.id.picBtn);
        LinearLayout editBtn = v2.findViewById(R.id.editBtn);
        LinearLayout parEditBtn = v2.findViewById(R.id.parEditBtn);
        LinearLayout parDelBtn = v2.findViewById(R.id.parDelBtn);
        TagFlowLayout flowLayout = v2.findViewById(R.id.flowLayout);
        ImageView parPic = v2.findViewById(R.id.parPic);
        ImageView teaPic = v2.findViewById(R.id.teaPic);
        EditText replyEdit = v2.findViewById(R.id.replyEdit);

        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffc557")
                .cornerRadiusPx(3)
                .padding(0, 0, 4, 4)
                .applyTo(libtext);

        DrawableBuilder.getInstance(this)
                .solidColorHex("#ffffff")
                .cornerRadiusPx(5)
                .strokeHex(1, "#cccccc")
                .padding(5, 5, 5, 5)
                .applyTo(replyEdit);

        DrawableBuilder.getInstance(this)
                .colorPairHex("#ffffff", "#dddddd")
                .cornerRadiusPx(4)
                .strokeHex(1, "#a5a5a5")
                .padding(4, 4, 8, 8)
                .applyTo(addPic);
        String status = item.optString("status");
        int schid = item.optInt("stdid");
        StudentInfo studentInfo = StudentRepository.from(HMBookListActivity.this).findById(schid);
        if (studentInfo == null) {
            new AlertDialog.Builder(HMBookListActivity.this)
                    .setTitle(R.string.error)
                    .setMessage("找不到對應的學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onTopBarBack();
                        }
                    })
                    .show();
            return;
        }
        String clsno = studentInfo.getGrade().concat(studentInfo.getClassNumber());
        String clsname = ClassRepository.from(HMBookListActivity.this).getClassName(clsno);
        String seatno = studentInfo.getSeatNo();
        String clsstring = String.format("%s %s號", clsname, seatno);
        boolean isOverdue = item.optBoolean("isOverdue");
        String time = item.optString("time");
        String formattedTime = DateUtil.formatTime(time);
        String memo = item.optString("memo");
        String photo = item.optString("photo");
        // Both photo URLs are the base URL plus the stored path. They are loaded only when the
        // stored path is non-empty.
        String photoUrl = appState.getTargetUrlBase().concat(photo);
        String reply_photo = item.optString("reply_photo");
        String replyPhotoUrl = appState.getTargetUrlBase().concat(reply_photo);
        String reply_content = item.optString("reply_content");
        String reply_posname = item.optString("reply_teaname");
        reply_posname = String.format("%s %s", reply_posname, item.optString("reply_posname"));
        String reply_time = item.optString("reply_time");
        reply_time = DateUtil.format(reply_time, false, "8");
        String meal = item.optString("meal"); // 0 = 飯前，其他 = 飯後
        AvatarLoader.showStdPhoto(headshot,accountInfo.getSchoolNo(),schid);
        nameText.setText(studentInfo.getName());
        clsText.setText(clsstring);
        // The time is reformatted only when it matches four digits. Any other value is shown
        // exactly as stored.
        if (ValidationUtils.matches("[0-9]{4}", time)) {
            timeText.setText(formattedTime);
        } else {
            timeText.setText(time);
        }
        memoText.setText(memo);
        if(!photo.equals("")){
            Glide.with(HMBookListActivity.this).load(photoUrl).into(parPic);
            parPic.setVisibility(View.VISIBLE);
        }else{
            parPic.setVisibility(View.GONE);
        }
        if (meal.equals("0")) {
            libtext.setText("飯前");
            DrawableBuilder.getInstance(HMBookListActivity.this)
                    .solidColorHex("#ffc557")
                    .cornerRadiusPx(3)
                    .padding(0, 0, 4, 4)
                    .applyTo(libtext);
        } else {
            libtext.setText("飯後");
            DrawableBuilder.getInstance(HMBookListActivity.this)
                    .solidColorHex("#438be0")
                    .cornerRadiusPx(3)
                    .padding(0, 0, 4, 4)
                    .applyTo(libtext);
        }
        if(!reply_photo.equals("")){
            Glide.with(HMBookListActivity.this).load(replyPhotoUrl).into(teaPic);
            teaPic.setVisibility(View.VISIBLE);
        }else{
            teaPic.setVisibility(View.GONE);
        }
        replyText.setText(reply_content);
        // A status of 0 reads as overdue when isOverdue is true and as pending otherwise. Any
        // other status reads as completed.
        if(!status.equals("0")){
            statusText.setText("已完成");
            statusText.setTextColor(Color.parseColor("#13b5bc"));
        }else{
            if(isOverdue){
                statusText.setText("已逾期");
                statusText.setTextColor(Color.parseColor("#fd6363"));
            }else{
                statusText.setText("待處理");
                statusText.setTextColor(Color.parseColor("#818181"));
            }
        }
        // Teachers see the reply form unless the status is 1, in which case they see the saved
        // reply detail. Other roles never get the teacher buttons, may edit or delete only while
        // the status is 0, and see the teacher section only for status 1.
        if(accountInfo.getRole().equals("sch")){
            if(status.equals("1")){
                teaLayout.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.GONE);
            }else{
                teaLayout.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.VISIBLE);
                detailLayout.setVisibility(View.GONE);
                btnLayout.setVisibility(View.VISIBLE);
            }
        }else{
            if(status.equals("0")) {
                parEditBtn.setVisibility(View.VISIBLE);
                parDelBtn.setVisibility(View.VISIBLE);
            }
            editBtn.setVisibility(View.GONE);
            btnLayout.setVisibility(View.GONE);
            if(status.equals("1")){
                teaLayout.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
            }else{
                teaLayout.setVisibility(View.GONE);
            }
        }
        replyTimeText.setText(reply_time);
        teanameText.setText(reply_posname);
        // Editing reopens MedicineNewActivity with the row JSON and isEdit set. A RESULT_OK under
        // request code 233 dismisses this dialog and reloads the book.
        parEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HMBookListActivity.this,MedicineNewActivity.class);
                intent.putExtra("data",item.toString());
                intent.putExtra("isEdit",true);
                startActivityForResult(intent,233);
            }
        });
        parDelBtn.setOnClickListener(new DeleteClickListener(this,item));
        dialog.show();
    }

    /**
     * Lets a parent choose a reading from getTempOptions and sends it through insertTemperature.
     * The °C suffix is stripped, so 37.5°C is sent as 37.5, for the account's numeric student id.
     * A schid of 0, used by the new-reading button, creates a reading. A non-zero schid updates
     * that id, with med_date set to nowDate and med_time formed from the stored time with its
     * colons removed, so a formatted 08:30 becomes 0830. Read-only sessions ignore the choice.
     */
    private void showTemperaturePicker(JSONObject item, int schid, String time){
        AlertDialog.Builder alertBuilder = new AlertDialog.
                Builder(this).
                setCancelable(false).
                setTitle("請選擇體溫").
                setItems(getTempOptions(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int n) {
                        if(appState.isReadOnly()){ return; }
                        JSONObject params = new JSONObject();
                        try {
                            params.put("date", nowDate);
                            params.put("clsno", accountInfo.getClassNo());

                            JSONArray stds = new JSONArray();

                            JSONObject object = new JSONObject();
                            object.put("temperature", tempOptions[n].replace("°C", ""));
                            object.put("stdid", Integer.parseInt(accountInfo.getStudentId()));
                            if (schid != 0) {
                                object.put("id", schid);
                                object.put("med_date", nowDate);
                                String medTime = DateUtil.format(time, true, "4").replace(":", "");
                                object.put("med_time", medTime);
                            }
                            stds.put(object);

                            params.put("stds", stds);
                            params.put("multiple", "1");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logger.log(logTag, "insert params = " + params);
                        insertTemperature(params);
                        d.dismiss();

                    }
                }).
                setNegativeButton("取消", null);
        alertBuilder.show();
    }

    /**
     * Changes the time of an existing parent reading, but only while tempParEnabled is set. The
     * stored time is parsed to seed a 24-hour picker, and a parse failure is only logged with no
     * dialog shown. The request's row object is item itself, so the row's own JSON gains id,
     * med_date, med_time and temperature and loses temperature_tea before it is sent.
     */
    private void showParTimePicker(JSONObject item, int schid, String temperature,String time){
        if(!tempParEnabled){ return; }
        try {
            DateUtil duo = new DateUtil();
            duo.parse(time);
            int hour = Integer.parseInt(duo.getHour());
            int minute = Integer.parseInt(duo.getMinute());
            TimePickerDialog dialog = new TimePickerDialog(this,
                    AlertDialog.THEME_HOLO_LIGHT,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            if(appState.isReadOnly()){ return; }
                            // hourOfDay / 10 == 0 holds for 0 to 9, and those values get a leading
                            // zero. So 7:05 becomes 0705, while 10 to 23 are used as they are.
                            String hourText = (hourOfDay / 10 == 0 ? String.format("0%s", hourOfDay) : String.format("%s", hourOfDay));
                            String minuteText = (minute / 10 == 0 ? String.format("0%s", minute) : String.format("%s", minute));
                            JSONObject params = new JSONObject();
                            try {
                                params.put("date", nowDate);
                                params.put("clsno", accountInfo.getClassNo());

                                JSONArray stds = new JSONArray();

                                JSONObject object = item;
                                object.put("id", schid);
                                object.put("med_date", nowDate);
                                object.put("med_time", String.format("%s%s",hourText,minuteText));
                                object.put("temperature", temperature);
                                object.remove("temperature_tea");
                                stds.put(object);
                                params.put("stds", stds);
                                params.put("multiple", "1");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Logger.log(logTag, "insert params = " + params);
                            insertTemperature(params);
                        }
                    }, hour, minute, true);
            dialog.setTitle("請選擇時間");
            dialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the medicine uuid to the delete endpoint. On success, the deleteMedicine branch of
     * onSuccess dismisses the detail dialog, confirms and reloads.
     */
    protected void deleteMedicine(String uuid) {
        try {
            JSONObject params = new JSONObject();
            params.put("uuid", uuid);
            AuthApi m = new AuthApi(this);
            m.postRequestWithParam("deleteMedicine", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook_medicine/delete", params, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    /**
     * Records the signing with ModuleLogger under clm2_parsign, sending the date, the student id
     * and the class number. It is called from the insertHmrply branch of onSuccess and needs
     * student to be set.
     */
    protected void sendParSignEvent() throws JSONException {
        // 紀錄家長簽名活動
        JSONObject data = new JSONObject();
        data.put("date", nowDate);
        data.put("stdid", student.getStdId());
        data.put("clsno", student.getGrade().concat(student.getClassNumber()));
        ModuleLogger.getInstance().logBonus("clm2_parsign", data);
    }

    /**
     * Builds the payload for HMBookEditActivity from items. Remind and communicate groups are
     * passed with their name, type, libno and list. Homework groups keep only the first sublist
     * entry of each subject whose subno is 00, and any other type is left out. A group missing one
     * of the copied keys makes get throw and is skipped. The result returns under code 1005.
     */
    @Override
    public void onTopBarAction() {
        // 整理作業（科目 00 的第一筆）、提醒與溝通項目後開啟編輯頁
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            try {
                String hmType = item.has("hm_type") ? item.getString("hm_type") : "";
                if (!hmType.equals("homework")) {
                    if (!hmType.equals("remind") && !hmType.equals("communicate")) {
                        continue;
                    }
                    JSONObject group = new JSONObject();
                    group.put("hm_name", item.get("hm_name"));
                    group.put("hm_type", item.get("hm_type"));
                    group.put("libno", item.get("libno"));
                    group.put("list", item.get("list"));
                    array.put(group);
                    continue;
                }
                JSONArray homeworkList = new JSONArray();
                JSONArray list = item.getJSONArray("list");
                for (int j = 0; j < list.length(); j++) {
                    JSONObject subject = list.getJSONObject(j);
                    String subno = subject.has("subno") ? subject.getString("subno") : "";
                    if (subno.equals("00")) {
                        JSONArray sublist = subject.has("sublist") ? subject.getJSONArray("sublist") : new JSONArray();
                        if (sublist.length() > 0) {
                            homeworkList.put(sublist.get(0));
                        }
                    }
                }
                JSONObject group = new JSONObject();
                group.put("hm_name", item.get("hm_name"));
                group.put("hm_type", item.get("hm_type"));
                group.put("libno", item.get("libno"));
                group.put("list", homeworkList);
                array.put(group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(this, HMBookEditActivity.class);
        intent.putExtra("nowDate", nowDate);
        intent.putExtra("array", array.toString());
        startActivityForResult(intent, 1005);
    }

    protected void deleteTemperature(JSONObject params) {
        try {
            AuthApi m = new AuthApi(this);
            m.postRequestWithParam("deleteTemperature", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook_temperature/delete", params, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFail(String ApiName, String returnCode, JSONObject para) {
        Logger.log(logTag, "ApiName = " + ApiName + " " + "returnCode = " + returnCode + " para = " + para);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the parent sign list for nowDate and the student's class. The reply comes back
     * under the name getHmrply, and updateSignStatus handles it.
     */
    protected void requestParRead() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getParsignList");
            params.put("date", nowDate);
            params.put("clsno", student.getGrade().concat(student.getClassNumber()));
            AuthApi m = new AuthApi(this);
            m.postRequestWithParam("getHmrply", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/hmrply/select", params, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When SchoolApp's selected tab is 1, the tab is reset to 0 before the app-clm2 download list
     * opens. Otherwise the teacher settings screen opens under code 1002, and on return loadText
     * refreshes the flags.
     */
    @Override
    public void onTopBarSecondaryAction() {
        if (SchoolApp.getInstance().getSelectedTab() == 1) {
            SchoolApp.getInstance().setSelectedTab(0);
            Intent intent = new Intent(HMBookListActivity.this, DownloadListActivity.class);
            intent.putExtra("program_name", "app-clm2");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, HMBookTeaSettingActivity.class);
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * Shows a progress dialog and requests the day's groups. Teachers send classId. Parents send
     * the student's grade and class, seat number and id, and students send the account's class
     * number with seat number and id, so student must already be set by setupRoleView. The dialog
     * is dismissed in the getHomeBook branch of onSuccess or in onFail.
     */
    protected void loadHomeBook() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
            JSONObject params = new JSONObject();
            params.put("method", "getHomeBook");
            params.put("date", nowDate);
            if (accountInfo.getRole().equals("sch")) {
                params.put("clsno", classId);
            } else if (accountInfo.getRole().equals("par")) {
                params.put("clsno", student.getGrade().concat(student.getClassNumber()));
                params.put("seatno", student.getSeatNo());
                params.put("stdid", student.getStdId());
            } else if (accountInfo.getRole().equals("std")) {
                params.put("clsno", accountInfo.getClassNo());
                params.put("seatno", student.getSeatNo());
                params.put("stdid", student.getStdId());
            }
            params.put("multiple", "1");
            AuthApi m = new AuthApi(this);
            m.postRequestWithParam("getHomeBook", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", params, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String ApiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        Logger.log(logTag, "ApiName = " + ApiName + " " + "returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        switch (ApiName) {
            case "insertTemperature":
                Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                loadHomeBook();
                break;
            case "getHomeBook":
                try {
                    progressDialog.dismiss();
                    JSONArray hmbooklist = para;
                    refreshItems(hmbooklist);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "getHmrply":
                updateSignStatus(para);
                break;
            case "getText":
                // The flags are read from the localized copy, so the class-suffixed keys match
                // classId's casing. setupRoleView then runs again with those flags and decides
                // shouldLoad, and only after that is any data requested.
                JSONObject enableJson = localizeEnableJson(this, extra);
                progressDialog.dismiss();
                this.enableJson = enableJson;
                publicEnabled = enableJson.optBoolean("clm2_teacher_public");
                signDisabled = enableJson.optBoolean(signDisableKey);
                Logger.log(logTag, "clm2_sign_disable = " + signDisabled);
                messageEnabled = enableJson.optBoolean(messageEnableKey);
                Logger.log(logTag, "clm2_message_enable = " + messageEnabled);
                tempTeaEnabled = enableJson.optBoolean("clm2_temp_tea_enable");
                tempParEnabled = enableJson.optBoolean("clm2_temp_par_enable");
                downloadAreaEnabled = enableJson.optBoolean("clm2_download_area_enable");
                setupRoleView();
                if (shouldLoad) {
                    if (accountInfo.getRole().equals("par")) {
                        requestParRead();
                    }
                    loadHomeBook();
                }
                break;
            case "insertCommunicate":
                loadHomeBook();
                commentEdit.setText("");
                hideKeyboard(commentEdit);
                hideCommentBox();
                parExpanded = false;
                groupAdapter.notifyDataSetChanged();
                break;
            case "insertHmrply":
                // After a signature, control falls through into the parread branch because there
                // is no break, so both cases finish with requestParRead refreshing the sign
                // status.
                sendParSignEvent();
                Toast.makeText(this, "簽名完成", Toast.LENGTH_LONG).show();
            case "parread":
                requestParRead();
                break;
            case "deleteTemperature":
                // The first reply element's value is the number of rows deleted. A count above 0
                // reloads and confirms the delete, while 0 or a missing value reports failure.
                JSONObject jsonObject = para.optJSONObject(0);
                int delnum = jsonObject.optInt("value");
                if(delnum > 0){
                    loadHomeBook();
                    Toast.makeText(this,"刪除成功",Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this,"刪除失敗",Toast.LENGTH_LONG).show();
                break;
            case "deleteMedicine":
                dialog.dismiss();
                Toast.makeText(this,"刪除成功",Toast.LENGTH_LONG).show();
                loadHomeBook();
                break;
        }
    }

    /**
     * Fetches the setting flags. Only parents send a clsno, which is parClassNo and stays empty
     * unless setupRoleView has already run, as initScreen arranges.
     */
    protected void loadText(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject textObj = new JSONObject();
        try {
            if (accountInfo.getRole().equals("par")) {
                textObj.put("clsno", parClassNo);
            }
            AuthApi m = new AuthApi(this);
            m.postRequestWithParam("getText", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/text/select", textObj, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the comment box text as a libno 03 message from the parent account to the student's
     * class. On success, onSuccess reloads the book, then clears and closes the box. The account's
     * user id must be numeric.
     */
    protected void sendComment() {
        JSONObject params = new JSONObject();
        try {
            params.put("date", nowDate);
            params.put("msglib", "00");
            params.put("sendto", student.getGrade().concat(student.getClassNumber()));
            params.put("libno", "03");
            params.put("parid", Integer.parseInt(accountInfo.getUserId()));
            params.put("parname", accountInfo.getName());
            params.put("stdid", student.getStdId());
            params.put("stdname", student.getName());
            params.put("content", commentEdit.getText().toString());
            AuthApi m = new AuthApi(this);
            m.postRequestWithParam("insertCommunicate", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/hmrply/insert", params, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideKeyboard(View view) {
        // A null view is ignored, and nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Posts a signature with parsign set to 1 for nowDate. The insertHmrply success branch then
     * logs the event and refreshes the sign status.
     */
    protected void sendParSign() {
        JSONObject params = new JSONObject();
        try {
            params.put("date", nowDate);
            params.put("msglib", "00");
            params.put("sendto", student.getGrade().concat(student.getClassNumber()));
            params.put("libno", "");
            params.put("parid", Integer.parseInt(accountInfo.getUserId()));
            params.put("parname", accountInfo.getName());
            params.put("stdid", student.getStdId());
            params.put("stdname", student.getName());
            params.put("parsign", "1");
            AuthApi authApi = new AuthApi(this);
            authApi.postRequestWithParam("insertHmrply", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/hmrply/insert", params, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a new or changed reading. On success, onSuccess shows a saved message and reloads the
     * book.
     */
    protected void insertTemperature(JSONObject params) {
        try {
            AuthApi m = new AuthApi(this);
            m.postRequestWithParam("insertTemperature", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook_temperature/insert", params, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloaded(JSONObject para, final String path) {
        // The work is posted to the UI thread, where the Toast is shown. On API level 29 and above
        // the path is parsed as a URI string. Below that it is turned into a File, and an
        // IOException there is only logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HMBookListActivity.this, "下載完成", Toast.LENGTH_LONG).show();
                Logger.log(logTag, "path = " + path);
                if (Build.VERSION.SDK_INT >= 29) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(HMBookListActivity.this, uri);
                } else {
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(HMBookListActivity.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns early when today's value is numerically lower than nowDate, so only today or earlier
     * days are marked read. Both values must parse as integers. The parread success branch then
     * calls requestParRead again.
     */
    protected void markParRead() {
        if (Integer.parseInt(DateUtil.getToday(8)) < Integer.parseInt(nowDate)) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("date", nowDate);
            params.put("msglib", "00");
            params.put("sendto", student.getGrade().concat(student.getClassNumber()));
            params.put("libno", "");
            params.put("parid", Integer.parseInt(accountInfo.getUserId()));
            params.put("parname", accountInfo.getName());
            params.put("stdid", student.getStdId());
            params.put("stdname", student.getName());
            params.put("parread", "1");
            AuthApi m = new AuthApi(this);
            m.postRequestWithParam("parread", appState.getTargetUrlBase(), "web-clm2/service/oauth_data/hmrply/insert", params, appState.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 233){
            if(resultCode == RESULT_OK){
                dialog.dismiss();
                loadHomeBook();
            }
        }else if (requestCode == 1002) {
            loadText();
        } else if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                loadHomeBook();
            }
        } else if (requestCode == 1005) {
            if (accountInfo.getRole().equals("par")) {
                requestParRead();
            }
            loadHomeBook();
        } else if (requestCode == 1991 || requestCode == 1006) {
            loadHomeBook();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = SchoolApp.getInstance();
        appState.addActivity(this);
        setContentView(R.layout.models_hm_book_list);
        initScreen();
    }

    @Override
    public void onDateChanged(String date) {
        if (DateUtil.isBefore(date, startDateLimit) || DateUtil.isAfter(date, endDateLimit)) {
            noDataText.setVisibility(View.VISIBLE);
            listRecycle.setVisibility(View.GONE);
            noDataText.setText("本日不開放查詢");
            return;
        } else {
            noDataText.setVisibility(View.GONE);
            noDataText.setText("查無資料");
            listRecycle.setVisibility(View.VISIBLE);
        }
        nowDate = date;
        loadHomeBook();
        if (accountInfo.getRole().equals("par")) {
            requestParRead();
        }
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is requested only when the view actually takes focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Renders each group in items as a card. The rows in a card are plain views rebuilt by
     * renderChildItem on every bind, while communicate messages use a nested ListView backed by
     * ChildAdapter.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final LayoutInflater inflater;
        private final Context context;

        public GroupAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_hm_book_list_group_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders are recycled, so the message area, message list and new button are hidden
            // first and each type turns on only what it needs. Each type then tags its row objects
            // with the libno that renderChildItem switches on. These puts change the JSON objects
            // held in items.
            final JSONObject item = items.get(position);
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            try {
                String hm_type = item.has("hm_type") ? item.getString("hm_type") : "";
                String title = item.has("hm_name") ? item.getString("hm_name") : "";
                JSONArray jsonArray = item.has("list") ? item.getJSONArray("list") : new JSONArray();
                groupViewHolder.msgLayout.setVisibility(View.GONE);
                groupViewHolder.msgListView.setVisibility(View.GONE);
                groupViewHolder.newBtn.setVisibility(View.GONE);
                switch (hm_type) {
                    // Homework rows are tagged 01 and remind rows 02, so both keep their own list
                    // from the group.
                    case "homework":
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject ja = jsonArray.getJSONObject(i);
                            ja.put("libno", "01");
                        }
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_note);
                        break;
                    case "remind":
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject ja = jsonArray.getJSONObject(i);
                            ja.put("libno", "02");
                        }
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_exclamation_mark);
                        break;
                    // Messages are tagged 05 for ChildAdapter and shown only while itemsExpanded
                    // is set. The group's own list entries are tagged 02 and rendered in the card.
                    // The header gives the message count, so three messages show a count of 3.
                    case "communicate":
                        JSONArray msgs = item.has("messages") ? item.getJSONArray("messages") : new JSONArray();
                        jsonArray = item.has("list") ? item.getJSONArray("list") : new JSONArray();
                        for (int i = 0; i < msgs.length(); i++) {
                            JSONObject msgitem = msgs.getJSONObject(i);
                            msgitem.put("libno", "05");
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject ja = jsonArray.getJSONObject(i);
                            ja.put("libno", "02");
                        }
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_tea);
                        groupViewHolder.msgLayout.setVisibility(View.VISIBLE);
                        groupViewHolder.msgListView.setVisibility(View.VISIBLE);
                        groupViewHolder.countText.setText(String.format("有%d則留言", msgs.length()));
                        groupViewHolder.msgLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                itemsExpanded = !itemsExpanded;
                                groupAdapter.notifyDataSetChanged();
                            }
                        });
                        if (itemsExpanded) {
                            groupViewHolder.msgListView.setAdapter(new ChildAdapter(context, msgs));
                            CardsAdapter.setListViewHeight(groupViewHolder.msgListView);

                        } else {
                            // 生成子項時給空陣列，歸零高度
                            groupViewHolder.msgListView.setAdapter(new ChildAdapter(context, new JSONArray()));
                            CardsAdapter.setListViewHeight(groupViewHolder.msgListView);
                        }
                        break;
                    case "signback":
                        JSONObject data = item.has("data") ? item.getJSONObject("data") : new JSONObject();
                        data.put("libno", "04");
                        // This appends to a copy of the group's own "list" array, so rebinding the
                        // same item does not repeat the row.
                        jsonArray = new JSONArray(jsonArray.toString());
                        jsonArray.put(data);
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_comment_blue);
                        break;
                    // Parents see only the messages whose stdid matches their account's student
                    // id, as 05 rows, and each row needs an integer stdid. Teachers see one
                    // parmsg_tea summary built from data, and other roles see no rows.
                    case "parmsg":
                        jsonArray = new JSONArray();
                        if (accountInfo.getRole().equals("par")) {
                            JSONArray auxArray = item.has("list") ? item.getJSONArray("list") : new JSONArray();
                            for (int i = 0; i < auxArray.length(); i++) {
                                JSONObject child = auxArray.getJSONObject(i);
                                child.put("libno", "05");
                                if (String.valueOf(child.getInt("stdid")).equals(accountInfo.getStudentId())) {
                                    jsonArray.put(child);
                                }
                            }
                            groupViewHolder.msgLayout.setVisibility(View.VISIBLE);
                        } else if (accountInfo.getRole().equals("sch")) {
                            data = item.has("data") ? item.getJSONObject("data") : new JSONObject();
                            data.put("libno", "parmsg_tea");
                            jsonArray.put(data);
                        }
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_comment_blue_sqaure);
                        break;
                    // The data object becomes a single summary row tagged by role. Roles other
                    // than sch and par add no row, and the same holds for bringback below.
                    case "learning_status":
                        if (accountInfo.getRole().equals("sch")) {
                            data = item.has("data") ? item.getJSONObject("data") : new JSONObject();
                            data.put("libno", "learning_status_sch");
                            jsonArray.put(data);
                        } else if (accountInfo.getRole().equals("par")) {
                            data = item.has("data") ? item.getJSONObject("data") : new JSONObject();
                            data.put("libno", "learning_status_par");
                            jsonArray.put(data);
                        }
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_smile_blue);
                        break;
                    case "bringback":
                        if (accountInfo.getRole().equals("sch")) {
                            data = item.has("data") ? item.getJSONObject("data") : new JSONObject();
                            data.put("libno", "bringback_sch");
                            jsonArray.put(data);
                        } else if (accountInfo.getRole().equals("par")) {
                            data = item.has("data") ? item.getJSONObject("data") : new JSONObject();
                            data.put("libno", "bringback_par");
                            jsonArray.put(data);
                        }
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_bag_blue);
                        break;
                    // The new-reading button appears for parents only on today or earlier and only
                    // when tempParEnabled is set. It opens showTemperaturePicker with schid 0,
                    // which sends a new reading. The data row is added for every role, and for
                    // roles other than sch and par it keeps whatever libno it already had.
                    case "temperature":
                        data = item.has("data") ? item.getJSONObject("data") : new JSONObject();
                        if (accountInfo.getRole().equals("sch")) {
                            data.put("libno", "temperature_tea");
                        } else if (accountInfo.getRole().equals("par")) {
                            data.put("libno", "temperature_par");
                            if (DateUtil.isBefore(DateUtil.getToday(8), nowDate)) {
                                groupViewHolder.newBtn.setVisibility(View.GONE);
                            } else if (tempParEnabled) {
                                groupViewHolder.newBtn.setVisibility(View.VISIBLE);
                                groupViewHolder.newBtnText.setText("量體溫");
                                JSONObject tempData = data;
                                groupViewHolder.newBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showTemperaturePicker(tempData,0,null);
                                    }
                                });
                            }else{
                                groupViewHolder.newBtn.setVisibility(View.GONE);
                            }
                        }
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_thermometer);
                        jsonArray.put(data);
                        break;
                    // Teachers get one 06 summary row. Parents get each list entry as a 07 row
                    // plus a new button that opens MedicineNewActivity under code 1006, which
                    // reloads on return. Other roles keep the group's list as it is.
                    case "medicine":
                        if (accountInfo.getRole().equals("sch")) {
                            data = item.has("data") ? item.getJSONObject("data") : new JSONObject();
                            data.put("libno", "06");
                            jsonArray.put(data);
                        } else if (accountInfo.getRole().equals("par")) {
                            groupViewHolder.newBtn.setVisibility(View.VISIBLE);
                            groupViewHolder.newBtnText.setText("新增");
                            jsonArray = new JSONArray();
                            JSONArray auxArray = item.has("list") ? item.getJSONArray("list") : new JSONArray();
                            for (int i = 0; i < auxArray.length(); i++) {
                                JSONObject child = auxArray.getJSONObject(i);
                                child.put("libno", "07");
                                jsonArray.put(child);
                            }

                            groupViewHolder.newBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivityForResult(new Intent(context, MedicineNewActivity.class), 1006);
                                }
                            });
                        }
                        Logger.log(logTag, "jsonArray = " + jsonArray);
                        groupViewHolder.typeIcon.setImageResource(R.drawable.icon_medicine_blue);
                        break;
                }
                groupViewHolder.titleText.setText(title);
                // The card's rows are cleared and rebuilt on every bind. A failing row is logged
                // and the rest still render.
                groupViewHolder.listLayout.removeAllViews();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject childItem = jsonArray.getJSONObject(i);
                    try {
                        renderChildItem(groupViewHolder.listLayout, childItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // ViewHolder 類
        class GroupViewHolder extends RecyclerView.ViewHolder {
            ImageView typeIcon;
            AlleTextView titleText;
            ListView listview;
            CardView cardview;
            LinearLayout msgLayout;
            AlleTextView countText;
            ListView msgListView;
            LinearLayout pubCommentBtn;
            LinearLayout secretCommentBtn;
            LinearLayout listLayout;
            LinearLayout newBtn;
            AlleTextView newBtnText;

            GroupViewHolder(View itemView) {
                super(itemView);
                this.typeIcon = itemView.findViewById(com.youth.banner.R.id.icon);
                this.titleText = itemView.findViewById(com.youth.banner.R.id.title);
                this.listview = itemView.findViewById(R.id.listview);
                this.cardview = itemView.findViewById(R.id.cardview);
                this.msgLayout = itemView.findViewById(R.id.msgLayout);
                this.countText = itemView.findViewById(R.id.countText);
                this.msgListView = itemView.findViewById(R.id.msglistview);
                this.pubCommentBtn = itemView.findViewById(R.id.pubCommentBtn);
                this.secretCommentBtn = itemView.findViewById(R.id.secretCommentBtn);
                this.listLayout = itemView.findViewById(R.id.listLayout);
                this.newBtn = itemView.findViewById(R.id.newBtn);
                this.newBtnText = itemView.findViewById(R.id.newBtnText);

                // The private-message button is visible only for parents when messageEnabled is
                // set and the school number does not start with 17. A holder built before getText
                // returns sees messageEnabled as false. The button opens the edit page in
                // replyToTea mode under code 1991, which reloads on return.
                if (accountInfo.getRole().equals("par")) {
                    if (accountInfo.getSchoolNo().startsWith("17")) {
                        secretCommentBtn.setVisibility(View.INVISIBLE);
                    }else if(messageEnabled){
                        secretCommentBtn.setVisibility(View.VISIBLE);
                    } else {
                        secretCommentBtn.setVisibility(View.INVISIBLE);
                    }
                } else {
                    secretCommentBtn.setVisibility(View.INVISIBLE);
                }
                secretCommentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        Intent intent1 = new Intent(HMBookListActivity.this, HMBookEditActivity.class);
                        intent1.putExtra("nowDate", nowDate);
                        intent1.putExtra("method", "replyToTea");
                        startActivityForResult(intent1, 1991);
                    }
                });

                pubCommentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        // Only parents toggle the comment box, and showCommentBox or
                        // hideCommentBox keep parExpanded and the bottom bars in step.
                        if (accountInfo.getRole().equals("par")) {
                            parExpanded = !parExpanded;
                            boolean isVisible = parExpanded;
                            if (isVisible) {
                                showCommentBox();
                            } else {
                                hideCommentBox();
                            }
                        }
                    }
                });

                cardview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view3) {
                        // getAdapterPosition returns RecyclerView.NO_POSITION, which is -1, when
                        // the holder is not bound to a position, so such taps are ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        // Only teachers act on card taps, and only in mode 4 or when the
                        // repository lists them as teacher of classId; other teachers get a toast.
                        // The group type picks the screen. The signback, parmsg, bringback and
                        // learning_status screens receive the group JSON through
                        // SchoolApp.setUserInfo rather than through the intent.
                        if (accountInfo.getRole().equals("sch")) {
                            if (appMode.equals("4") || ClassRepository.from(HMBookListActivity.this)
                                    .isClassTeacher(accountInfo.getUserId(), classId)) {
                                JSONObject item = items.get(getAdapterPosition());
                                String type = item.optString("hm_type");
                                if ("medicine".equals(type)) {
                                    Intent intent3 = new Intent(HMBookListActivity.this, MedicineListActivity.class);
                                    intent3.putExtra("nowDate",nowDate);
                                    intent3.putExtra("classid",classId);
                                    intent3.putExtra("isCls",true);
                                    startActivityForResult(intent3, 1006);
                                }
                                if ("temperature".equals(type)) {
                                    // 體溫回覆列表
                                    Intent intent3 = new Intent(HMBookListActivity.this, TempReplyListActivity.class);
                                    intent3.putExtra("nowDate", nowDate);
                                    intent3.putExtra("classid", classId);
                                    startActivityForResult(intent3, 1003);
                                }
                                if ("signback".equals(type)) {
                                    SchoolApp.getInstance().setUserInfo(item);
                                    Intent intent3 = new Intent(HMBookListActivity.this, HMBookSignListActivity.class);
                                    intent3.putExtra("nowDate", nowDate);
                                    intent3.putExtra("classid", classId);
                                    startActivity(intent3);
                                }
                                if ("parmsg".equals(type)) {
                                    SchoolApp.getInstance().setUserInfo(item);
                                    Intent intent3 = new Intent(HMBookListActivity.this, HMBookReplyListActivity.class);
                                    intent3.putExtra("nowDate", nowDate);
                                    intent3.putExtra("classid", classId);
                                    startActivity(intent3);
                                }
                                if ("bringback".equals(type) || "learning_status".equals(type)) {
                                    SchoolApp.getInstance().setUserInfo(item);
                                    Intent intent3 = new Intent(HMBookListActivity.this, HMBookKindergartenListActivity.class);
                                    intent3.putExtra("nowDate", nowDate);
                                    intent3.putExtra("classid", classId);
                                    startActivity(intent3);
                                }
                            } else {
                                Toast.makeText(HMBookListActivity.this, "本功能開放對象：管理權、班級導師，謝謝", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Lists a fixed JSONArray of message rows for the expanded communicate area. Only rows tagged
     * 05 are built. A ChildViewHolder is stored in each row view's tag, so a reused convertView
     * skips the findViewById calls.
     */
    class ChildAdapter extends BaseAdapter {

        private final JSONArray jsonArray;
        private final LayoutInflater inflater;
        private final SchoolApp app = SchoolApp.getInstance();

        public ChildAdapter(Context context, JSONArray jsonArray) {
            this.inflater = LayoutInflater.from(context);
            this.jsonArray = jsonArray;
        }

        @Override
        public int getCount() {
            return jsonArray.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                String libno = item.has("libno") ? item.getString("libno") : "";
                switch (libno) {
                    case "05": // 家長留言
                        ChildViewHolder childViewHolder = null;
                        if (view == null) { // 還沒有暫存
                            childViewHolder = new ChildViewHolder();
                            view = inflater.inflate(R.layout.models_hm_book_list_child_item5, viewGroup, false);
                            childViewHolder.titleText = view.findViewById(R.id.titleText);
                            childViewHolder.subtitleText = view.findViewById(R.id.subtitleText);
                            childViewHolder.timeText = view.findViewById(R.id.timeText);
                            childViewHolder.replyBtn = view.findViewById(R.id.replyBtn);
                            childViewHolder.picView = view.findViewById(R.id.picView);
                            childViewHolder.replyLayout = view.findViewById(R.id.replyLayout);
                            view.setTag(childViewHolder); // 將這個元件塞到ConvertView裡面
                        } else { // 暫存裡面有資料了，就抓出來用
                            childViewHolder = (ChildViewHolder) view.getTag();
                        }
                        // The background is reapplied on every call, including reused views, using
                        // marginHalf for both the corner radius and the padding.
                        DrawableBuilder.getInstance(HMBookListActivity.this)
                                .solidColorHex("#f7f7f7")
                                .cornerRadiusPx(marginHalf)
                                .padding(marginHalf, marginHalf, marginHalf, marginHalf)
                                .applyTo(childViewHolder.replyLayout);
                        String content = item.has("content") ? item.getString("content") : "";
                        String rplytime = item.has("rplytime") ? item.getString("rplytime") : "";
                        String parlibno = item.has("parlibno") ? item.getString("parlibno") : "";
                        String parname = "家長";
                        switch (parlibno) {
                            case "1":
                                parname = "爸爸";
                                break;
                            case "2":
                                parname = "媽媽";
                                break;
                        }
                        String stdname = item.has("stdname") ? item.getString("stdname") : "";
                        childViewHolder.titleText.setText(String.format("%s的%s", stdname, parname));
                        childViewHolder.subtitleText.setText(content);
                        // rplytime is converted by DateUtil.formatDisplayTime before display, and
                        // a missing time goes through as an empty string.
                        rplytime = DateUtil.formatDisplayTime(rplytime);
                        childViewHolder.timeText.setText(rplytime);
                        // Teachers keep the layout's reply button, and every other role has it
                        // hidden.
                        if (!accountInfo.getRole().equals("sch")) {
                            childViewHolder.replyBtn.setVisibility(View.GONE);
                        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }

        class ChildViewHolder {
            AlleTextView titleText, subtitleText, timeText, replyBtn;
            ImageView picView;
            LinearLayout replyLayout;
        }
    }

}
