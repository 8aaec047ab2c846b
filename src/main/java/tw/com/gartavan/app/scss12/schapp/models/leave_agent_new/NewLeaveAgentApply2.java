/*
 * Collects a leave application on one Android screen, checks it and sends it to the school server.
 * It handles a new leave, or an edit of a saved one when the launching intent carries a "data"
 * JSON. onCreate binds the views and starts the initial requests, and every answer returns through
 * onSuccess keyed by an API name. Once the counted answers are in, the loading dialog closes and,
 * in edit mode, the form is refilled. Each user choice is written into the shared JSON formData.
 * validateAndSubmit checks formData against the sections currently visible, copies it into
 * leaveDetailJson, uploads local attachments and submits once both upload counters are back at
 * zero. Two nested adapters list the lessons that need substitutes and the substitute candidates,
 * and both read and write the activity's lists directly.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.download.FileUtil;
import app.net.ApiClient;
import app.net.CommonApi;
import app.net.FileUploadRequest;
import app.session.SessionManager;
import app.session.SessionStore;
import app.util.DateUtil;
import app.util.DrawableBuilder;
import base.BaseActivity;
import data.AnnouncementCache;
import data.ConfigCache;
import data.DomainRegistry;
import model.DomainInfo;
import model.TeacherPosition;
import model.UserInfo;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;
import ui.picker.PickerCallback;
import ui.picker.PickerDialogs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Form screen for a leave application made on another person's behalf. Picker results arrive
 * through PickerCallback and upload results through UploadResultHandler, and nested adapters and
 * callbacks reach its private state only through the static accessors below.
 *
 * Screen for the second step of a leave application. It checks the form against the sections that
 * are currently shown, builds the request JSON, asks for confirmation, then uploads attachments or
 * submits.
 *
 * 新增或編輯請假申請的頁面。
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {

    /**
     * The same literal 101 is passed to startActivityForResult for the comp-form screen and
     * matched by case 101 in onActivityResult. Changing only one of them breaks the match.
     */
    private final int requestCode = 101;
    /**
     * The simple class name used as the log tag is the text after the last dot of the full name,
     * so a class a.b.C logs as "C".
     */
    private final String logTag = getClass().getName().substring( getClass().getName().lastIndexOf(".")+1 );
    /**
     * The photo file returned by ImageCapture.openCamera. Result code 9981 in onActivityResult
     * processes and attaches it, and shows "請重新嘗試" if it is still null there.
     */
    private File cameraFile = null;

    private ImageView backIcon, accountImage;
    private CardView leaveCard, leaveCard2;
    private CheckBox holidayCheckBox, checkCountBreak, checkBox, checkSecondHalf, abroadDateCheckBox, allowSubstituteBox,
            checkUrgent, allDayCheckBox;
    private AlleTextView nameText, departmentText;

    private LinearLayout reasonLayout, contactBox, addressBox, ctcBlockLayout, substituteLayout, c14BlockLayout, reasonBox,
            addressRow, attachmentRow, dateRangeLayout;
    /**
     * A shared DrawableBuilder. Every styling chain in this class starts with clear(), so settings
     * from an earlier chain (colors, strokes, radii) are not carried onto the next view.
     */
    private DrawableBuilder binding;
    /**
     * Dimensions read once in initButtonStyles. The substitute dialog and both adapters style
     * their views with them, so initButtonStyles has to run before any of these is built.
     */
    private float quarterMargin, buttonRadius, buttonMargin, dialogMargin;

    private PickerDialogs leavePresenter;
    private EditText reasonEdit, memoEdit, etAddress, etStartHour, etStartMinute, abroadMemoEdit, placeEdit, abroadConnectEdit,
            abroadCountryEdit;

    private RadioGroup allDayRadioGroup;
    private RadioButton allDayRadioButton, amRadioButton, pmRadioButton, customRadioButton;
    private FlexboxLayout tagLayout;
    // altDeptText: 職務代理處室; holdDeptText: 導護代理處室
    private AlleTextView comp, clearSubstituteButton, infoLabel, helpLabel, cancelLabel, confirmLabel, minUnitText, hintText,
            leaveTypeText, leaveSubTypeText, dayCountLabel, hourCountLabel, altNameText, altDeptText, compText,
            holdDeptText, holdNameText, holdQuickText, attendanceText, altQuickText, reasonText, hintLabel;
    AlleTextView abroadStartDateText, abroadEndDateText, abroadAddFileText;
    // leaveStatus: 休假狀態
    private String approverName, leaveStatus, startHour, startMinute, amDetachHour, amDetachMinute, endMinute, afternoonStartHour, afternoonStartMinute, addressText;

    private SchoolApp config;
    /**
     * Starts true and is overwritten only by a reruireAlt answer (is_req_alt_essential).
     */
    private boolean altEssential = true;
    /**
     * The logged-in user from SessionManager. Its teacher id, school id, school year and semester
     * go into the requests. Integer.parseInt on getTeacherId expects a numeric id, otherwise the
     * surrounding catch ends the request method.
     */
    private UserInfo teacherInfo;

    private AlleTextView addAttachmentButton, primaryButton;

    private LinearLayout leaveSdateLayout, leaveEdateLayout, actualDateLayout;
    private final int dayLimit = 0;
    /**
     * Covers the initial loads. onLoadStep dismisses it once the ninth counted answer arrives.
     */
    private ProgressDialog loadingDialog;
    /**
     * altPosCount is the leave length in hours, rebuilt on each req_cycle_date answer with one day
     * counted as 8. attachmentMode tells addAttachmentView where the next file goes: 1 for the
     * general attachments, any other value for the abroad file.
     */
    private int altPosCount = 0, attachmentMode;
    // 代課課表
    private ArrayList<JSONObject> eventDateLayout = new ArrayList<>();
    private RadioButton allDayRadio, amRadio, radioButton;
    private LayoutInflater inflater;
    // 內聘教師
    private ArrayList<JSONObject> approverCandidates = new ArrayList<>();
    // 外聘教師
    private ArrayList<JSONObject> approverPending = new ArrayList<>();
    private AlertDialog dialog;
    private RecyclerView attachmentRecycler, approverList;
    // 請假表單資料
    private JSONObject formData = new JSONObject();
    private ImageCapture imageLoader;
    private FileUtil dataLoader;
    /**
     * The objects listed for classification 12, taken from reqclassify12object in the
     * getReqclassify12object answer, each with a code and a name. Choosing one stores its code
     * under "object".
     */
    private JSONArray approverArray = new JSONArray();

    /**
     * TreeMap, so leave records are iterated in sorted key order, not insertion order.
     */
    // 依日期分組的代課課表
    private Map<String, ArrayList<JSONObject>> leaveRecordsByType = new TreeMap<>();
    /**
     * Departments from getSchposition. Each entry has dept_id, dept_name and a positions array,
     * which the alt and hold department dialogs copy into altPositions or holdPositions.
     */
    private JSONArray approverRecords = new JSONArray();
    /**
     * Starts as the positions of the chosen alt department. Once the alt_name dialog opens, it is
     * replaced by one object per teacher (posid, posidName, teaid, teaName), in the same order as
     * the dialog items.
     */
    private JSONArray altPositions = new JSONArray();
    private JSONArray attendanceArray = new JSONArray();

    /**
     * Quick-pick people from the getTeaStatus extra data (req_alts and req_holds).
     * buildQuickSelectLinks turns each entry into a tappable name.
     */
    private JSONArray altList = new JSONArray();
    private JSONArray holdList = new JSONArray();
    private JSONArray c14Options = new JSONArray();
    /**
     * The per-day rows of the last req_cycle_date answer. They are sent as date_info with the
     * leave, with each teacher-leave check and with the substitute schedule request, and stay
     * empty until the first answer.
     */
    private JSONArray dateInfo = new JSONArray();
    private final HashMap<String, JSONObject> holdPosMap = new HashMap<>();
    /**
     * Every sub-type from getSpectype, each with no, label and value. filterTypes keeps the ones
     * whose no equals the chosen classification.
     */
    private JSONArray extraArray = new JSONArray();
    //外聘教師
    private JSONArray attachmentArray = new JSONArray();

    /**
     * The two c14 tags. When getView draws the chosen tag, index 0 writes c14 "1" and index 1
     * writes c14 "0".
     */
    private final String[] c14Labels = new String[]{"國內", "國外"};
    /**
     * The chosen c14 tag. It stays 0 until a tap, or until fillFormFromData maps a saved c14 value
     * back onto a tag.
     */
    private int c14Index = 0;
    /**
     * The abroad destination tags. The chosen label itself is sent as go_abroad_nation.
     */
    private final String[] abroadNations = new String[]{"大陸", "港澳", "其他國家"};
    /**
     * -1 means no destination is chosen, which validateAndSubmit rejects while the abroad block is
     * visible.
     */
    private int abroadNationIndex = -1;
    private JSONObject extraData = new JSONObject();

    private LinearLayout eventDateRowContainer;
    /**
     * Every date from req_start to req_end as yyyyMMdd strings, rebuilt by buildCtcDates. The ctc
     * tag adapter draws this same list object.
     */
    private List<String> cardItems = new ArrayList<>();
    /**
     * The dates the user has marked. card_list gives each cardItems date a 1 or 0 according to
     * whether it is in this list.
     */
    private final List<String> fixedKeys = new ArrayList<>();
    private int selectedCardCount = -1;

    private JSONArray attachmentList = new JSONArray();
    private final List<String> extendFiles = new ArrayList<>();
    /**
     * Created on the first non-empty substitute schedule by refreshAdapter, and later only
     * notified of changes.
     */
    private LeaveAdapter2 adapter;
    private LeaveAdapter adapter2;

    private TagFlowLayout ctcTagFlow;
    /**
     * onLoadStep increments this for each initial answer. validateAndSubmit's confirm handler
     * resets it to 0 and reuses it to count the general-attachment uploads still running.
     */
    private int loadedCount = 0;
    /**
     * Despite its name, this holds the label of the chosen supply tag, written by getView through
     * setRemark. validateAndSubmit turns the label into req_supply through
     * SessionStore.getSetting.
     */
    private String leaveId = "";
    private final List<String> allKeys = new ArrayList<>();
    /**
     * Set when a data extra is read. In edit mode submitLeave calls setReqleave instead of
     * newReqleave, validateAndSubmit adds the saved id, and onLoadStep refills the form.
     */
    private boolean isEditMode = false;

    /**
     * The reasons whose reqtype equals the current classification, filled by applyLeaveType. The
     * reason dialog lists them after 其他.
     */
    private JSONArray extraList = new JSONArray();
    /**
     * 介面狀態
     */
    //是否完成緩衝，或稱是否准許介面變動
    private boolean dataReady = true;

    private LinearLayout abroadBlockLayout, abroadSdateLayout;
    private TagFlowLayout tagFlowLayout, c14TagFlow, abroadPlaceTagFlow;
    private LinearLayout attachmentContainer;
    private int loadCounter = 0;
    private ProgressDialog  loadingDialog2;
    private String keyword = "";
    private LinearLayout bottomLayout;

    private LinearLayout reasonDetailLayout, compBlockLayout, placeLayout, abroadFileLayout;
    private LinearLayout altDeptLayout, altNameLayout, attachmentBox;
    private LinearLayout correctionSection;

    /**
     * TreeMap, so departments come out sorted by key.
     */
    // 不可代課教師，以 teaid 為鍵
    private Map<String, JSONObject> deptMap = new TreeMap<>();
    /**
     * Rebuilt from formData on each validateAndSubmit. Upload answers add the file1–file3 and
     * go_abroad_file paths to it, and submitLeave adds switch_info before sending it.
     */
    private JSONObject leaveDetailJson = new JSONObject();
    /**
     * The getLeaveType array, in the order of the leave-type dialog, so the click index selects
     * the entry.
     */
    private JSONArray leaveTypes = new JSONArray();
    /**
     * The same type objects keyed by their no. Several methods call get on the chosen
     * classification and then read its flags (reqplace, turedate, showc14, spectype, apply_cps,
     * cps, unit).
     */
    private HashMap<String, JSONObject> leaveTypeMap = new HashMap<>();
    // 各種假別請假上限資訊
    private HashMap<String, String> leaveLimitMap = new HashMap<>();
    /**
     * The sub-types of the current classification. For classification 12 this is approverArray
     * itself.
     */
    private JSONArray filteredTypes = new JSONArray();

    /**
     * The number of abroad-attachment uploads still running. Submission waits until both this and
     * loadedCount are zero.
     */
    private int abroadSelected = 0;

    private LinearLayout abroadEdateLayout;
    private String cpsLeaveDefault;
    private LinearLayout agentLayout;
    private LinearLayout attachmentLayout;
    private int selectedMode;
    private LinearLayout mainLayout;
    private AlertDialog substituteDialog;
    private LinearLayout detailLayout;
    private CheckBox substituteTutorCheckBox;
    private CheckBox onlyShowCanSubstituteCheckBox;
    private RadioButton dialogAllDayRadio;
    private RadioButton dialogMorningRadio;
    private RadioButton dialogAfternoonRadio;
    private RecyclerView personRecyclerView;
    private LeaveAdapter substituteAdapter;
    private LinearLayout abroadLayout;
    private float cornerRadius;
    private float buttonInset;
    private float titleInset;
    private String startDate;
    private String endDate;
    private RadioGroup halfDayGroup;
    private RadioButton pmRadio;
    private ArrayList<JSONObject> recordList;
    private int keyIndex;
    private int extendIndex;
    private LinearLayout altLayout;
    private EditText remarkInput;
    private ArrayList<JSONObject> approverListNew;
    private JSONArray deptArray;
    /**
     * Plays the same role for the hold agent as altPositions does for the alt agent, and is
     * rebuilt the same way when the hold_name dialog opens.
     */
    private JSONArray holdPositions = new JSONArray();
    private final HashMap<String, JSONObject> submissionCacheMap = new HashMap<>();
    private JSONArray cpsArray;

    // The destinations as go_abroad_nation is sent (abroadNations), read back in edit mode
    private final String[] nationCodes = new String[]{"大陸", "港澳", "其他國家"};
    /**
     * At most one abroad attachment path, because addAttachmentView hides its add button at one.
     * It is sent as go_abroad_file.
     */
    private final List<String> abroadFiles = new ArrayList<>();
    private final List<String> cardDates = new ArrayList<>();
    private AlleTextView otherLeaveText, leaveDateText, lunchBreakLabel, travelHoursLabel;

    private RadioButton firstOptionRadio, secondOptionRadio, thirdOptionRadio;
    private LinearLayout lunchBreakLayout;
    private LinearLayout holdLayout, leaveOptionBox;
    private LinearLayout cardLayout, supplyLayout;
    private EditText posCpsHoursEdit, travelCpsHoursEdit;
    private TagFlowLayout supplyTagFlow;

    /**
     * The chosen supply tag. fillFormFromData sets it by matching the saved req_supply against the
     * value of each SessionStore item.
     */
    private int supplyIndex;

    private String endHour;

    private List<String> ctcArray;
    private LinearLayout abroadStartDateLayout, abroadEndDateLayout;
    private AlleTextView errorLabel;
    private RadioButton cornerRadiusLarge;
    private CardView saveCardView;
    private CardView sendCardView;
    private LinearLayout substituteTitleLayout;
    private LinearLayout holdNameLayout;
    private LinearLayout holdDeptLayout;
    private LinearLayout trueDateLayout;
    private AlleTextView startSubstituteButton;
    private LinearLayout leaveTypeLayout;
    private LinearLayout leaveSubTypeLayout;
    private CheckBox secondHalfCheckBox;
    private LinearLayout leaveDateLayout;
    private CheckBox abroadCheckBox;
    private CheckBox lunchCheckBox;
    private CheckBox halfDayCheckBox;
    private String amEndHour;
    private String amEndMinute;
    private String pmStartHour;
    private String pmStartMinute;
    private EditText addressEdit;
    private ArrayList<JSONObject> substituteItems;
    private int timeSlotIndex;
    private int substituteIndex;
    private ImageView iconView;
    private AlertDialog alertDialog;
    private RadioButton optionRadio;
    private LinearLayout sectionLayout;
    private CheckBox agreeCheckBox;
    private CheckBox confirmCheckBox;
    private CheckBox notifyCheckBox;
    private CheckBox reminderCheckBox;
    private CheckBox extraCheckBox;
    private String beginDate;
    private String beginTime;
    private String endTime;
    private EditText noteEdit;
    private String memoText;
    private String statusText;
    private JSONArray typeArray;
    private JSONArray teacherArray;
    private JSONArray recordArray;
    private int selectedPosition;
    private int selectedCount;
    private JSONArray holidayArray;
    private float scaleLarge, scaleMedium, scaleSmall;
    private LeaveAdapter leaveAdapter;
    private int selectedIndex;

    // Static accessors used by the nested adapters and callbacks

    static EditText getEtStartHour(NewLeaveAgentApply2 apply) {
        // etStartHour is bound to edit_public_to_rest, the job comp-hours box whose integer
        // becomes pos_cps_hours.
        return apply.etStartHour;
    }

    static void setC14Index(NewLeaveAgentApply2 apply, int value) {
        apply.c14Index = value;
    }

    static List getAllKeys(NewLeaveAgentApply2 apply) {
        return apply.allKeys;
    }

    static void setLeaveId(NewLeaveAgentApply2 apply, String leaveId) {
        apply.leaveId = leaveId;
    }

    static List getExtendFiles(NewLeaveAgentApply2 apply) {
        return apply.extendFiles;
    }

    static void setAttachmentMode(NewLeaveAgentApply2 apply, int value) {
        apply.attachmentMode = value;
    }

    static UserInfo getTeacherInfo(NewLeaveAgentApply2 apply) {
        return apply.teacherInfo;
    }

    static void setAltPositions(NewLeaveAgentApply2 apply, JSONArray altPositions) {
        apply.altPositions = altPositions;
    }

    static SchoolApp getConfig(NewLeaveAgentApply2 apply) {
        return apply.config;
    }

    static void setCameraFile(NewLeaveAgentApply2 apply, File cameraFile) {
        apply.cameraFile = cameraFile;
    }

    static JSONArray getAltPositions(NewLeaveAgentApply2 apply) {
        return apply.altPositions;
    }

    static void setKeyword(NewLeaveAgentApply2 apply, String keyword) {
        apply.keyword = keyword;
    }

    static ImageCapture getImageLoader(NewLeaveAgentApply2 apply) {
        return apply.imageLoader;
    }

    static void setSelectedCardCount(NewLeaveAgentApply2 apply, int value) {
        apply.selectedCardCount = value;
    }

    static int getAltPosCount(NewLeaveAgentApply2 apply) {
        return apply.altPosCount;
    }

    static void setLoadCounter(NewLeaveAgentApply2 apply, int value) {
        apply.loadCounter = value;
    }

    static JSONArray getLeaveTypes(NewLeaveAgentApply2 apply) {
        return apply.leaveTypes;
    }

    static void setLoadedCount(NewLeaveAgentApply2 apply, int value) {
        apply.loadedCount = value;
    }

    static HashMap getLeaveTypeMap(NewLeaveAgentApply2 apply) {
        return apply.leaveTypeMap;
    }

    /**
     * Lets nested callbacks run the private validateAndSubmit on this activity.
     */
    static void callReloadData(NewLeaveAgentApply2 apply) {
        apply.validateAndSubmit();
    }

    static LinearLayout getActualDateLayout(NewLeaveAgentApply2 apply) {
        return apply.actualDateLayout;
    }

    /**
     * Forwards the field key to the private showOptionDialog; setKeyword is a separate call that
     * only stores a search text.
     */
    static void callHandleQuery(NewLeaveAgentApply2 apply, String s) {
        apply.showOptionDialog(s);
    }

    static LinearLayout getBottomLayout(NewLeaveAgentApply2 apply) {
        return apply.bottomLayout;
    }

    /**
     * Lets a tag adapter rebuild the travel-card dates (buildCtcDates).
     */
    static void callRefreshApproverList(NewLeaveAgentApply2 apply) {
        apply.buildCtcDates();
    }

    private void close() {
        // Ends the screen. The newReqleave/setReqleave success path calls this after
        // setResult(RESULT_OK), and the toolbar back button calls it directly.
        this.finish();
    }

    static LinearLayout getPlaceLayout(NewLeaveAgentApply2 apply) {
        return apply.placeLayout;
    }

    static void callRefreshAttachmentList(NewLeaveAgentApply2 apply) {
        // Opens the photo-source chooser. The caller sets attachmentMode first, because
        // addAttachmentView reads it only when the file comes back.
        apply.showPhotoSourceDialog();
    }

    static LinearLayout getAltNameLayout(NewLeaveAgentApply2 apply) {
        return apply.altNameLayout;
    }

    static void callUpdateLayout(NewLeaveAgentApply2 apply) {
        // Runs applyLeaveType, which hides every optional section and then shows only those the
        // chosen classification needs.
        apply.applyLeaveType();
    }

    static LinearLayout getSubstituteLayout(NewLeaveAgentApply2 apply) {
        return apply.substituteLayout;
    }

    // Accessors the listeners and adapters call, each on the field or method it names

    static JSONObject getRequestData(NewLeaveAgentApply2 apply) {
        return apply.formData;
    }

    static PickerDialogs getPresenter(NewLeaveAgentApply2 apply) {
        return apply.leavePresenter;
    }

    /** Opens the choice list of the field named by key (showOptionDialog). */
    static void updateSummary(NewLeaveAgentApply2 apply, String key) {
        apply.showOptionDialog(key);
    }

    /** The travel-card dates chosen (card_list flags them "1"). */
    static List<String> getFixedKeys(NewLeaveAgentApply2 apply) {
        return apply.fixedKeys;
    }

    /** Every travel-card date of the leave, in the order the tags show them. */
    static List<String> getSelectedKeys(NewLeaveAgentApply2 apply) {
        return apply.cardItems;
    }

    static DrawableBuilder getDrawableBuilder(NewLeaveAgentApply2 apply) {
        return apply.binding;
    }

    static float getCornerRadius(NewLeaveAgentApply2 apply) {
        // Returns buttonRadius (the margin_half dimension), which the substitute dialog uses as
        // the corner radius of its tab buttons.
        return apply.buttonRadius;
    }

    static float getButtonInset(NewLeaveAgentApply2 apply) {
        // Returns quarterMargin (the margin_quarter dimension), which is passed as the second
        // radius in the tab-button styling chains.
        return apply.quarterMargin;
    }

    /** The count of attachment uploads still running (loadedCount, see onSuccess). */
    static void setTypeIndex(NewLeaveAgentApply2 apply, int value) {
        apply.loadedCount = value;
    }

    static int getSupplyIndex2(NewLeaveAgentApply2 apply) {
        // Reads the same counter that setTypeIndex writes, the general uploads still running.
        return apply.loadedCount;
    }

    /** The count of abroad-attachment uploads still running (abroadSelected, see onSuccess). */
    static void setStepIndex(NewLeaveAgentApply2 apply, int value) {
        apply.abroadSelected = value;
    }

    /** The attachments (file1 to file3): paths on the device or on the server. */
    static List getRouteList(NewLeaveAgentApply2 apply) {
        return apply.extendFiles;
    }

    /** The abroad attachment (go_abroad_file): a path on the device or on the server. */
    static List getStopList(NewLeaveAgentApply2 apply) {
        return apply.abroadFiles;
    }

    /** The request being built for the leave (leaveDetailJson). */
    static JSONObject getLeaveTypeConfig(NewLeaveAgentApply2 apply) {
        return apply.leaveDetailJson;
    }

    static AlertDialog getDialog(NewLeaveAgentApply2 apply) {
        // The dialog most recently built by showChooseSubstituteDialog. The close and cancel
        // buttons and applySubstitute dismiss it.
        return apply.substituteDialog;
    }

    static ArrayList<JSONObject> getInternalCandidates(NewLeaveAgentApply2 apply) {
        return apply.approverCandidates;
    }

    static ArrayList<JSONObject> getExternalCandidates(NewLeaveAgentApply2 apply) {
        return apply.approverPending;
    }

    static void setSearchKeyword(NewLeaveAgentApply2 apply, String keyword) {
        apply.keyword = keyword;
    }

    static LeaveAdapter getSubstituteAdapter(NewLeaveAgentApply2 apply) {
        return apply.substituteAdapter;
    }

    static ImageCapture getImageCapture(NewLeaveAgentApply2 apply) {
        return apply.imageLoader;
    }

    static FileUtil getFilePicker(NewLeaveAgentApply2 apply) {
        return apply.dataLoader;
    }

    /** The dialog shown while a request of the substitute lists runs. */
    static ProgressDialog getDataLoader(NewLeaveAgentApply2 apply) {
        return apply.loadingDialog2;
    }

    static ImageView getSubstituteArrow(NewLeaveAgentApply2 apply) {
        // backIcon is the chevron of the substitute section header (substitute_chevron_icon). The
        // header click swaps it between right and down as the section folds.
        return apply.backIcon;
    }

    static void invokeRefreshRegions(NewLeaveAgentApply2 apply) {
        // Same effect as callReloadData: runs validateAndSubmit. The save and send buttons reach
        // it through here after setting catagory.
        apply.validateAndSubmit();
    }

    /** Which attachment list the next picked file joins: 1 the attachments, 2 the abroad file. */
    static void setTimeSlotIndex(NewLeaveAgentApply2 apply, int value) {
        apply.attachmentMode = value;
    }

    static void invokeRefreshForm(NewLeaveAgentApply2 apply) {
        // Same effect as callRefreshAttachmentList. The add-file buttons call it after setting the
        // attachment mode.
        apply.showPhotoSourceDialog();
    }

    static ArrayList<JSONObject> getPendingList(NewLeaveAgentApply2 apply) {
        return apply.approverPending;
    }

    static ArrayList<JSONObject> getSelectedList(NewLeaveAgentApply2 apply) {
        return apply.approverCandidates;
    }

    /** The hours the leave takes (altPosCount, a day counted as 8). */
    static int getPendingCount(NewLeaveAgentApply2 apply) {
        return apply.altPosCount;
    }

    static String getAmEndHour(NewLeaveAgentApply2 apply) {
        // The morning end time from getAttdetbydate. The morning radio button uses it as the end
        // of a half-day leave.
        return apply.amDetachHour;
    }

    static String getAmEndMinute(NewLeaveAgentApply2 apply) {
        return apply.amDetachMinute;
    }

    static String getPmStartHour(NewLeaveAgentApply2 apply) {
        // The afternoon start time from getAttdetbydate. The afternoon radio button uses it as the
        // start of an afternoon leave.
        return apply.afternoonStartHour;
    }

    static String getPmStartMinute(NewLeaveAgentApply2 apply) {
        return apply.afternoonStartMinute;
    }

    /** The "to" label before the end date, shown for a custom time span. */
    static AlleTextView getStartDateLabel(NewLeaveAgentApply2 apply) {
        return apply.confirmLabel;
    }

    /** The end-date row, shown for a custom time span. */
    static LinearLayout getTimeLabel(NewLeaveAgentApply2 apply) {
        return apply.correctionSection;
    }

    /** The lunch-break box, shown for a custom time span. */
    static CheckBox getSecondHalfCheckBox(NewLeaveAgentApply2 apply) {
        return apply.checkCountBreak;
    }

    static AlleTextView getLeaveStartText(NewLeaveAgentApply2 apply) {
        // cancelLabel is bound to tv_leave_sdate, so this returns the start-date text the radio
        // group rewrites.
        return apply.cancelLabel;
    }

    static AlleTextView getLeaveEndText(NewLeaveAgentApply2 apply) {
        // helpLabel is bound to tv_leave_edate, the end-date text.
        return apply.helpLabel;
    }

    static AlleTextView getLeaveTypeLabel(NewLeaveAgentApply2 apply) {
        // altDeptText, the alt agent's department text, which the alt quick links set.
        return apply.altDeptText;
    }

    static AlleTextView getAttendanceLabel(NewLeaveAgentApply2 apply) {
        // altNameText, the alt agent's name text, which the alt quick links set.
        return apply.altNameText;
    }

    static AlleTextView getAReqEndLabel(NewLeaveAgentApply2 apply) {
        // holdDeptText, the hold agent's department text, which the hold quick links set.
        return apply.holdDeptText;
    }

    static AlleTextView getReqEndTimeLabel(NewLeaveAgentApply2 apply) {
        // holdNameText, the hold agent's name text, which the hold quick links set.
        return apply.holdNameText;
    }

    static void setCountryIndex(NewLeaveAgentApply2 apply, int value) {
        // Writes the same field as setC14Index. The c14 tag adapter calls it from onSelected.
        apply.c14Index = value;
    }

    static void setSelectedIndex(NewLeaveAgentApply2 apply, int value) {
        // Writes abroadNationIndex, the chosen destination tag.
        apply.abroadNationIndex = value;
    }

    static void setRegionIndex(NewLeaveAgentApply2 apply, int value) {
        // Writes supplyIndex, the chosen supply tag.
        apply.supplyIndex = value;
    }

    /** The abroad block, shown for a leave abroad. */
    static LinearLayout getAbroadBlockLayout(NewLeaveAgentApply2 apply) {
        return apply.abroadBlockLayout;
    }

    /** The travel-card (ctc) block. */
    static LinearLayout getCtcBlockLayout(NewLeaveAgentApply2 apply) {
        return apply.ctcBlockLayout;
    }

    static void invokeBuildCtcDates(NewLeaveAgentApply2 apply) {
        // Same as callRefreshApproverList. The chosen c14 tag calls it while it is redrawn.
        apply.buildCtcDates();
    }

    /** The label of the chosen supply option; req_supply is its setting (SessionStore). */
    static void setRemark(NewLeaveAgentApply2 apply, String label) {
        apply.leaveId = label;
    }

    private void validateAndSubmit() {
        try {
            // The checks follow the order of the form and stop at the first failure with a notice
            // dialog. A field is required only while its section is visible, so the visibility set
            // by applyLeaveType and the c14 tags decides what is checked. Any exception falls to
            // the final catch, which only prints it.
            if (StringUtil.isBlank(formData.optString("reqclassify_no"))) {
                showDialog(getString(R.string.notice), "請選擇請假類別");
                return;
            }
            // 0 equals View.VISIBLE. abroadEdateLayout is bound to the sub-type row
            // (linear_leave_sub_type). While that row shows, classification 12 needs an object and
            // every other classification needs a spec_type.
            if (abroadEdateLayout.getVisibility() == 0) {
                if (formData.optString("reqclassify_no").equals("12")) {
                    if (StringUtil.isBlank(formData.optString("object"))) {
                        showDialog(getString(R.string.notice), "請選擇喪亡對象");
                        return;
                    }
                } else if (StringUtil.isBlank(formData.optString("spec_type"))) {
                    showDialog(getString(R.string.notice), "請選擇請假子類別");
                    return;
                }
            }
            // c14 is written only while a c14 tag is drawn as chosen, so a visible c14 block with
            // an empty value means no tag has been drawn selected yet.
            if (c14BlockLayout.getVisibility() == 0) {
                if (StringUtil.isBlank(formData.optString("c14"))) {
                    showDialog(getString(R.string.notice), "請選擇國內外");
                    return;
                }
            }
            if (StringUtil.isBlank(formData.optString("req_start"))) {
                showDialog(getString(R.string.notice), "請選擇日期");
                return;
            }
            // correctionSection is the end-date row, which is visible only for a custom time span.
            if (correctionSection.getVisibility() == 0) {
                if (StringUtil.isBlank(formData.optString("req_end"))) {
                    showDialog(getString(R.string.notice), "請選擇結束日期");
                    return;
                }
            }
            // tagLayout is the comp-hours box, shown for types with apply_cps. With its checkbox
            // ticked the hours must parse as integers: "4" stores pos_cps_hours 4, while "" or
            // "4.5" stops with the notice. The travel-hours box is visible only for classification
            // 15.
            if (tagLayout.getVisibility() == 0) {
                if (checkBox.isChecked()) {
                    try {
                        int hours = Integer.parseInt(etStartHour.getText().toString());
                        formData.put("pos_cps_hours", hours);
                    } catch (Exception unused) {
                        showDialog(getString(R.string.notice), "請輸入職務補休時數");
                        return;
                    }
                    if (etStartMinute.getVisibility() == View.VISIBLE) {
                        try {
                            int hours = Integer.parseInt(etStartMinute.getText().toString());
                            formData.put("travel_cps_hours", hours);
                        } catch (Exception unused) {
                            showDialog(getString(R.string.notice), "請輸入路程補休時數");
                            return;
                        }
                    }
                }
            }
            if (compBlockLayout.getVisibility() == 0) {
                if (StringUtil.isBlank(formData.optString("req_memo"))) {
                    showDialog(getString(R.string.notice), "請選擇補休單");
                    return;
                }
            }
            if (actualDateLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(formData.optString("turedate"))) {
                    showDialog(getString(R.string.notice), "請選擇事實發生日");
                    return;
                }
            }
            // A ticked extend box needs at least one general attachment as proof and sets
            // turedate_extend to "1". Leaving it unticked does not clear a value stored earlier.
            if (actualDateLayout.getVisibility() == View.VISIBLE && checkUrgent.isChecked()) {
                if (extendFiles.size() == 0) {
                    showDialog(getString(R.string.notice), "請附上核准延長附件");
                    return;
                } else {
                    formData.put("turedate_extend", "1");
                }
            }
            if (placeLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(placeEdit.getText().toString())) {
                    showDialog(getString(R.string.notice), "請輸入地點");
                    return;
                }
            }
            // req_place is stored even while the place row is hidden. The request copies it only
            // when the type's reqplace flag is true.
            formData.put("req_place", placeEdit.getText().toString());
            if (reasonEdit.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(reasonEdit.getText().toString())) {
                    showDialog(getString(R.string.notice), "請輸入請假事由");
                    return;
                }
            }
            // While the reason list shows, a chosen reason is sent as its own label. Choosing 其他,
            // or having no reason list, sends the free text from reasonEdit.
            if (reasonLayout.getVisibility() == View.VISIBLE) {
                if (!reasonText.getText().toString().equals("其他")) {
                    formData.put("req_reason", reasonText.getText().toString());
                } else {
                    formData.put("req_reason", reasonEdit.getText().toString());
                }
            } else {
                formData.put("req_reason", reasonEdit.getText().toString());
            }
            // The abroad block is visible only after the second c14 tag is chosen. Its dates,
            // destination, place and contact are required in that order, and the memo is optional.
            if (abroadBlockLayout.getVisibility() == View.VISIBLE) {
                if (StringUtil.isBlank(formData.optString("go_abroad_sdate"))) {
                    showDialog(getString(R.string.notice), "請選擇出國日期");
                    return;
                }
                if (StringUtil.isBlank(formData.optString("go_abroad_edate"))) {
                    showDialog(getString(R.string.notice), "請選擇出國結束日期");
                    return;
                }
                if (abroadNationIndex < 0) {
                    showDialog(getString(R.string.notice), "請選擇出國地點");
                    return;
                }
                // The index was checked to be non-negative above. Indexes 0, 1 and 2 send the
                // labels 大陸, 港澳 and 其他國家.
                formData.put("go_abroad_nation", abroadNations[abroadNationIndex]);
                if (StringUtil.isBlank(abroadCountryEdit.getText().toString())) {
                    showDialog(getString(R.string.notice), "請輸入出國抵達城市或國家");
                    return;
                }
                formData.put("go_abroad_place", abroadCountryEdit.getText().toString());
                if (StringUtil.isBlank(abroadConnectEdit.getText().toString())) {
                    showDialog(getString(R.string.notice), "請輸入出國聯繫方式");
                    return;
                }
                formData.put("go_abroad_contactme", abroadConnectEdit.getText().toString());
                formData.put("go_abroad_memo", abroadMemoEdit.getText().toString());
                // Destination index 0 or 1 requires the abroad attachment (abroadFiles), as the
                // message says.
                if (abroadFiles.size() == 0 && (abroadNationIndex == 0 || abroadNationIndex == 1)) {
                    showDialog(getString(R.string.notice), "出國地點選 大陸或港澳，必需上傳附件檔案");
                    return;
                }
            }
            // Both stamps are 12-digit yyyyMMddHHmm strings, so numeric order matches time order.
            // A day from …0800 to …1700 passes, and an end before the start stops here. A blank
            // stamp throws NumberFormatException, which the outer catch swallows without any
            // dialog.
            String datef = formData.optString("req_start");
            String datet = formData.optString("req_end");
            if (Long.parseLong(datef) > Long.parseLong(datet)) {
                showDialog(getString(R.string.notice), "請假日期設定錯誤");
                Logger.debug(logTag, "請假日期設定錯誤");
                return;
            }
            Logger.debug(logTag, "reqOnselected =" + leaveId);
            Logger.debug(logTag, "SupplyList =" + SessionStore.getItems());
            Logger.debug(logTag, "Reqsupply =" + SessionStore.getUserInfo());
            Logger.debug(logTag, "mapres =" + SessionStore.getSetting(leaveId));
            // Turns the stored supply label into its setting value, as described at leaveId.
            formData.put("req_supply", SessionStore.getSetting(leaveId));
            String cpsLeaveData = "";
            String cardListValue = "";
            // Each cardItems date contributes ",1" if it is marked and ",0" if not, and the first
            // comma is then dropped. For three dates with only the middle one marked this gives
            // "0,1,0", and card becomes "1" because the list contains a 1.
            if (ctcBlockLayout.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < cardItems.size(); i++) {
                    if (fixedKeys.contains(cardItems.get(i))) {
                        cardListValue = cardListValue.concat(",1");
                    } else {
                        cardListValue = cardListValue.concat(",0");
                    }
                }
                if (cardListValue.length() > 0) {
                    cardListValue = cardListValue.substring(1);
                }
                formData.put("card_list", cardListValue);
                if (cardListValue.contains("1")) {
                    formData.put("card", "1");
                } else {
                    formData.put("card", "0");
                }
            } else {
                // A hidden travel-card block sends card "0" and a single "0" as card_list,
                // whatever the number of days.
                formData.put("card", "0");
                formData.put("card_list", "0");
            }
            String reqclassifyNo = formData.optString("reqclassify_no");
            String specType = formData.optString("spec_type");
            // The type object of the chosen classification. A no missing from leaveTypeMap returns
            // null here, and the next line then ends the method through the outer catch. The
            // boolean flags read below decide which formData keys are copied into the request.
            JSONObject classifyJson = leaveTypeMap.get(reqclassifyNo);
            classifyJson.optString("unit");
            classifyJson.optString("unit_desc");
            classifyJson.optString("turedate_desc", "事實發生日");
            classifyJson.optString("name");
            classifyJson.optBoolean("card");
            boolean reqplace = classifyJson.optBoolean("reqplace");
            boolean reqsupplytxt = classifyJson.optBoolean("reqsupplytxt");
            boolean turedate = classifyJson.optBoolean("turedate");
            boolean showc14 = classifyJson.optBoolean("showc14");
            boolean spectype = classifyJson.optBoolean("spectype");
            boolean cpsApplyFlag = classifyJson.optBoolean("apply_cps");
            boolean emTxt2 = classifyJson.optBoolean("cps");

            // A fresh object on every submit, so keys from an earlier attempt, including upload
            // paths, do not carry over. pubparams and leaveDetailJson refer to the same object.
            JSONObject pubparams = leaveDetailJson = new JSONObject();
            if (isEditMode) {
                pubparams.put("id", formData.optInt("id"));
            }
            leaveDetailJson.put("date_info", dateInfo);
            leaveDetailJson.put("country", teacherInfo.getCountry());
            // The school type comes from the first domain registered for the user's school id.
            leaveDetailJson.put("schooltype", ((DomainInfo) DomainRegistry.getInstance(this)
                    .findBySchoolId(teacherInfo.getSchoolId()).get(0)).getSchoolType());
            leaveDetailJson.put("angular", "1");
            leaveDetailJson.put("catagory", formData.optString("catagory"));
            leaveDetailJson.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            leaveDetailJson.put("teaname", teacherInfo.getTeacherName());
            leaveDetailJson.put("dept", "");
            leaveDetailJson.put("posid", teacherInfo.getPositionId());
            leaveDetailJson.put("seyear", teacherInfo.getSchoolYear());
            leaveDetailJson.put("sesem", teacherInfo.getSemester());
            leaveDetailJson.put("req_start", formData.optString("req_start"));
            leaveDetailJson.put("req_end", formData.optString("req_end"));
            leaveDetailJson.put("req_reason", formData.optString("req_reason"));
            // The holiday and lunch-break boxes are sent as "1" or as an empty string, matching
            // what checkDuplicateLeave sends.
            leaveDetailJson.put("req_holiday", holidayCheckBox.isChecked() ? "1" : "");
            leaveDetailJson.put("req_lunch_break", checkCountBreak.isChecked() ? "1" : "");
            leaveDetailJson.put("req_supply", formData.optString("req_supply"));
            leaveDetailJson.put("reqclassify_no", formData.optString("reqclassify_no"));
            leaveDetailJson.put("reqclassify_name", formData.optString("reqclassify_name"));
            leaveDetailJson.put("agency_tea", "");
            leaveDetailJson.put("allday", formData.optString("allday", "0"));
            leaveDetailJson.put("leavestatue", leaveStatus);
            // formData holds req_alt only after a person has been chosen through the dialog, a
            // quick link or the saved leave. Choosing a department removes it, and then none of
            // the six alt keys are sent. The same holds for req_hold below.
            if (formData.has("req_alt")) {
                leaveDetailJson.put("req_alt", formData.optString("req_alt"));
                leaveDetailJson.put("req_alt_name", formData.optString("req_alt_name"));
                leaveDetailJson.put("alt_dept", formData.optString("alt_dept"));
                leaveDetailJson.put("alt_dept_name", formData.optString("alt_dept_name"));
                leaveDetailJson.put("alt_posid", formData.optString("alt_posid"));
                leaveDetailJson.put("alt_posid_name", formData.optString("alt_posid_name"));
            }
            if (formData.has("req_hold")) {
                leaveDetailJson.put("req_hold", formData.optString("req_hold"));
                leaveDetailJson.put("req_hold_name", formData.optString("req_hold_name"));
                leaveDetailJson.put("hold_dept", formData.optString("hold_dept"));
                leaveDetailJson.put("hold_dept_name", formData.optString("hold_dept_name"));
                leaveDetailJson.put("hold_posid", formData.optString("hold_posid"));
                leaveDetailJson.put("hold_posid_name", formData.optString("hold_posid_name"));
            }
            if (reqclassifyNo.equals("12")) {
                leaveDetailJson.put("object", formData.optString("object"));
            }
            if (reqplace) {
                leaveDetailJson.put("req_place", formData.optString("req_place"));
            }
            // Types with the cps flag send the chosen comp-form data as req_memo. Other types send
            // the memo box, except classifications 17, 27, 28 and 29, whose memo row
            // applyLeaveType hides.
            if (emTxt2) {
                leaveDetailJson.put("req_memo", formData.optString("req_memo"));
            } else {
                if (!reqclassifyNo.equals("17") && !reqclassifyNo.equals("27") && !reqclassifyNo.equals("28") && !reqclassifyNo.equals("29")) {
                    leaveDetailJson.put("req_memo", memoEdit.getText().toString());
                }
            }
            if (reqsupplytxt) {
                leaveDetailJson.put("req_supply_txt", etAddress.getText().toString());
            }
            // Types with sub-types send "1" when none has been chosen.
            if (spectype) {
                if (specType.isEmpty()) {
                    specType = "1";
                }
                leaveDetailJson.put("spec_type", specType);
            }
            if (showc14) {
                leaveDetailJson.put("c14", formData.optString("c14"));
                leaveDetailJson.put("card", formData.optString("card"));
                leaveDetailJson.put("card_list", formData.optString("card_list"));
                // c14 "0" comes from the second tag, the abroad choice, so only then are the
                // go_abroad_* keys added.
                if (formData.optString("c14").equals("0")) {
                    leaveDetailJson.put("go_abroad_sdate", formData.optString("go_abroad_sdate"));
                    leaveDetailJson.put("go_abroad_edate", formData.optString("go_abroad_edate"));
                    leaveDetailJson.put("go_abroad_contactme", formData.optString("go_abroad_contactme"));
                    leaveDetailJson.put("go_abroad_memo", formData.optString("go_abroad_memo"));
                    leaveDetailJson.put("go_abroad_nation", formData.optString("go_abroad_nation"));
                    leaveDetailJson.put("go_abroad_place", formData.optString("go_abroad_place"));
                }
            }
            // This uses the same rule as applyLeaveType's true-date row: classification 14 sends
            // turedate only with sub-type "3", and every other classification with the turedate
            // flag always sends it.
            if (turedate) {
                if (!reqclassifyNo.equals("14") || specType.equals("3")) {
                    leaveDetailJson.put("turedate", formData.optString("turedate"));
                    leaveDetailJson.put("turedate_extend", formData.optString("turedate_extend"));
                }
            }
            // apply_cpsleave_data is "1" when the comp box is ticked, otherwise cpsLeaveData,
            // which stays empty. travel_cps_hours goes only with classification 15, the only one
            // that shows its box.
            if (cpsApplyFlag) {
                leaveDetailJson.put("apply_cpsleave_data", checkBox.isChecked() ? "1" : cpsLeaveData);
                leaveDetailJson.put("pos_cps_hours", formData.optInt("pos_cps_hours"));
                if (reqclassifyNo.equals("15")) {
                    leaveDetailJson.put("travel_cps_hours", formData.optInt("travel_cps_hours"));
                }
            }

            // For classification 14 a ticked box sends apply_travel_expense_status "0".
            // fillFormFromData reads "0" back as ticked.
            if (reqclassifyNo.equals("14") && allowSubstituteBox.isChecked()) {
                leaveDetailJson.put("apply_travel_expense_status", "0");
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.notice);
            // catagory is 1 for the save button and 2 for the send button, and the confirmation
            // text differs between them.
            if (formData.optString("catagory").equals("1")) {
                alertDialogBuilder.setMessage(R.string.leave_agent_apply_insert_check2);
            } else {
                alertDialogBuilder.setMessage(R.string.leave_agent_apply_insert_check);
            }

            Logger.debug(logTag, "pubparams =" + formData);

            // The dialog can only be closed by its buttons. Confirming starts the uploads or the
            // submission.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        NewLeaveAgentApply2 apply = NewLeaveAgentApply2.this;
                        // Both counters start at zero here. loadedCount also counted the initial
                        // loads, so it has to be reset before it counts uploads.
                        NewLeaveAgentApply2.setTypeIndex(apply, 0);
                        NewLeaveAgentApply2.setStepIndex(apply, 0);

                        // Files already on the server are referenced by path; the others are uploaded first
                        for (int i = 0; i < NewLeaveAgentApply2.getRouteList(apply).size(); i++) {
                            String filter = (String) NewLeaveAgentApply2.getRouteList(apply).get(i);
                            if (filter.startsWith("/central/webapi/")) {
                                NewLeaveAgentApply2.getLeaveTypeConfig(apply).put(String.format("file%s", i + 1), filter);
                                continue;
                            }
                            // The upload code is the 1-based slot. The second entry of extendFiles
                            // goes up as code 2, returns as uploadData_2, and onSuccess stores its
                            // path as file2. A server path at slot 1 is written as file1 straight
                            // away without an upload.
                            apply.uploadFile(filter, i + 1);
                            NewLeaveAgentApply2.setTypeIndex(apply, NewLeaveAgentApply2.getSupplyIndex2(apply) + 1);
                        }

                        for (int i = 0; i < NewLeaveAgentApply2.getStopList(apply).size(); i++) {
                            String filter = (String) NewLeaveAgentApply2.getStopList(apply).get(i);
                            if (filter.startsWith("/central/webapi/")) {
                                NewLeaveAgentApply2.getLeaveTypeConfig(apply).put("go_abroad_file", filter);
                                continue;
                            }
                            // The single abroad file (i is 0) goes up as code 4, which onSuccess
                            // stores as go_abroad_file.
                            apply.uploadFile(filter, i + 1 + 3);
                            NewLeaveAgentApply2.setStepIndex(apply, apply.abroadSelected + 1);
                        }

                        // When nothing needs uploading, the leave is submitted at once. Otherwise
                        // the upload answer that brings both counters to zero submits it from
                        // onSuccess. For example, with one server path and two local files,
                        // loadedCount reaches 2 here and the second answer submits.
                        if (NewLeaveAgentApply2.getSupplyIndex2(apply) == 0
                                && apply.abroadSelected == 0) {
                            apply.submitLeave();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            alertDialogBuilder.setNegativeButton("取消", null);
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static LinearLayout getAttachmentLayout(NewLeaveAgentApply2 apply) {
        return apply.attachmentLayout;
    }

    // Dialog for picking a substitute from the internal or external recruitment list
    private void showChooseSubstituteDialog() {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_new_leave_agent_apply2_choose_substitute, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        substituteDialog = builder.create();
        LinearLayout dialogLayout = (LinearLayout) view.findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.title_layout);
        AlleTextView titleText = (AlleTextView) view.findViewById(R.id.textview_title);
        View closeButton = (ImageView) view.findViewById(R.id.close_button);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        View cancelButton = (AlleTextView) view.findViewById(R.id.cancel_button);
        AlleTextView internalButton = (AlleTextView) view.findViewById(R.id.internal_recruitment_button);
        AlleTextView externalButton = (AlleTextView) view.findViewById(R.id.external_recruitment_button);
        EditText searchEdit = (EditText) view.findViewById(R.id.edittext_search_person);
        View searchButton = (AlleTextView) view.findViewById(R.id.search_button);
        substituteTutorCheckBox = (CheckBox) view.findViewById(R.id.checkbox_is_substitute_tutor);
        dialogAllDayRadio = (RadioButton) view.findViewById(R.id.radiobutton_allday);
        dialogMorningRadio = (RadioButton) view.findViewById(R.id.radiobutton_morning);
        dialogAfternoonRadio = (RadioButton) view.findViewById(R.id.radiobutton_afternoon);
        onlyShowCanSubstituteCheckBox = (CheckBox) view.findViewById(R.id.checkbox_only_show_can_substitute);
        personRecyclerView = (RecyclerView) view.findViewById(R.id.personRecyclerView);
        // The new dialog has its own RecyclerView, so the previous adapter is dropped and
        // setApproverAdapter builds a new one for this view.
        substituteAdapter = null;
        binding.clear().solidColorHex("#ffffff").cornerRadiusPx(10.0F).applyTo(dialogLayout);
        binding.clear().solidColorHex("#007a9f").cornerRadii(10.0F, 10.0F, 0.0F, 0.0F).cornerRadius(dialogMargin).applyTo(titleLayout);
        binding.clear().solidColorHex("#007a9f").cornerRadiusPx(buttonRadius).cornerRadius(quarterMargin).applyTo(internalButton);
        binding.clear().solidColorRes(R.color.white).cornerRadiusPx(buttonRadius).strokeHex(1.0F, "#dcdcdc")
                .secondaryStrokeHex(1.0F, "#dcdcdc").cornerRadius(quarterMargin)
                .applyToViews(new View[]{externalButton, searchEdit});
        binding.clear().colorPairHex("#05a392", "#058372").cornerRadiusPx(buttonRadius).cornerRadius(quarterMargin).applyTo(searchButton);
        binding.clear().colorPairHex("#c1c1c1", "#a1a1a1").cornerRadiusPx(buttonRadius).cornerRadius(quarterMargin).applyTo(cancelButton);
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps that follow too quickly after the previous one, so one tap cannot
                // dismiss twice.
                if (NewLeaveAgentApply2.getConfig(NewLeaveAgentApply2.this).isFastDoubleClick()) {
                    return;
                }
                int id = view.getId();
                if (id == R.id.cancel_button || id == R.id.close_button) {
                    NewLeaveAgentApply2.getDialog(NewLeaveAgentApply2.this).dismiss();
                }
            }
        };
        closeButton.setOnClickListener(closeListener);
        cancelButton.setOnClickListener(closeListener);
        internalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active tab is the one made unclickable. The search button relies on this to
                // know which list to reload.
                internalButton.setClickable(false);
                externalButton.setClickable(true);
                internalButton.setTextColor(-1);
                NewLeaveAgentApply2.getDrawableBuilder(NewLeaveAgentApply2.this).clear().solidColorHex("#007a9f")
                        .cornerRadiusPx(NewLeaveAgentApply2.getCornerRadius(NewLeaveAgentApply2.this))
                        .cornerRadius(NewLeaveAgentApply2.getButtonInset(NewLeaveAgentApply2.this)).applyTo(internalButton);
                externalButton.setTextColor(Color.parseColor("#afafaf"));
                NewLeaveAgentApply2.getDrawableBuilder(NewLeaveAgentApply2.this).clear()
                        .solidColorRes(R.color.white)
                        .cornerRadiusPx(NewLeaveAgentApply2.getCornerRadius(NewLeaveAgentApply2.this))
                        .strokeHex(1.0F, "#dcdcdc").secondaryStrokeHex(1.0F, "#dcdcdc")
                        .cornerRadius(NewLeaveAgentApply2.getButtonInset(NewLeaveAgentApply2.this)).applyTo(externalButton);
                // The internal list is cleared before the request because the getDialogTeainfo
                // answer appends to it. The text of the search box becomes the keyword.
                NewLeaveAgentApply2.getInternalCandidates(NewLeaveAgentApply2.this).clear();
                NewLeaveAgentApply2.setSearchKeyword(NewLeaveAgentApply2.this, searchEdit.getText().toString());
                NewLeaveAgentApply2.this.requestDialogTeainfo();
            }
        });
        externalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                internalButton.setClickable(true);
                externalButton.setClickable(false);
                externalButton.setTextColor(-1);
                NewLeaveAgentApply2.getDrawableBuilder(NewLeaveAgentApply2.this).clear().solidColorHex("#007a9f")
                        .cornerRadiusPx(NewLeaveAgentApply2.getCornerRadius(NewLeaveAgentApply2.this))
                        .cornerRadius(NewLeaveAgentApply2.getButtonInset(NewLeaveAgentApply2.this)).applyTo(externalButton);
                internalButton.setTextColor(Color.parseColor("#afafaf"));
                NewLeaveAgentApply2.getDrawableBuilder(NewLeaveAgentApply2.this).clear()
                        .solidColorRes(R.color.white)
                        .cornerRadiusPx(NewLeaveAgentApply2.getCornerRadius(NewLeaveAgentApply2.this))
                        .strokeHex(1.0F, "#dcdcdc").secondaryStrokeHex(1.0F, "#dcdcdc")
                        .cornerRadius(NewLeaveAgentApply2.getButtonInset(NewLeaveAgentApply2.this)).applyTo(internalButton);
                // As with the internal tab, the external list is cleared because the
                // getDialogReqout answer appends to it.
                NewLeaveAgentApply2.getExternalCandidates(NewLeaveAgentApply2.this).clear();
                NewLeaveAgentApply2.setSearchKeyword(NewLeaveAgentApply2.this, searchEdit.getText().toString());
                NewLeaveAgentApply2.this.requestDialogReqout();
            }
        });
        onlyShowCanSubstituteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-filters the list already shown, using the unavailable-teacher map loaded
                // before the dialog opened.
                NewLeaveAgentApply2.getSubstituteAdapter(NewLeaveAgentApply2.this).filterTeachers();
            }
        });
        // Search reloads whichever list is currently selected
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-clicking the active tab clears its list and requests it again with the
                // current search text.
                if (!internalButton.isClickable()) {
                    internalButton.callOnClick();
                } else if (!externalButton.isClickable()) {
                    externalButton.callOnClick();
                }
            }
        });
        substituteDialog.show();
        // The transparent window background lets the rounded dialog layout show its corners. The
        // width is 90% of the screen and -2 is WRAP_CONTENT for the height.
        substituteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        substituteDialog.getWindow().setLayout((int) (SchoolApp.getInstance().getScreenWidth() * 0.9), -2);
        // Opens on the internal tab, which also sends the first list request.
        internalButton.callOnClick();
    }

    static LinearLayout getAgentLayout(NewLeaveAgentApply2 apply) {
        return apply.agentLayout;
    }

    // Called when one of the initial loads finishes; after all nine, the form is filled in edit mode
    private void onLoadStep() {
        loadedCount++;

        // Edit mode fills the form only at this point, because fillFormFromData needs
        // leaveTypeMap, the tag adapters and the shift times that these answers provide.
        if (loadedCount == 9) {
            if (isEditMode) {
                fillFormFromData();
            }
            loadingDialog.dismiss();
        }
    }

    static LinearLayout getMainLayout(NewLeaveAgentApply2 apply) {
        return apply.mainLayout;
    }

    private void readIntentData() {
        Intent intent = getIntent();
        // Any non-blank data extra switches to edit mode and replaces formData with the parsed
        // saved leave.
        String pubParams = intent.hasExtra("data") ? intent.getStringExtra("data") : "";
        if (!StringUtil.isBlank(pubParams)) {
            try {
                isEditMode = true;
                formData = new JSONObject(pubParams);
                Logger.log(logTag, "\u7de8\u8f2f\u5047\u55ae pubparams = " + formData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    static LayoutInflater getInflater(NewLeaveAgentApply2 apply) {
        return apply.inflater;
    }

    private void initData() {
        config = SchoolApp.getInstance();
        // 登入者資料
        teacherInfo = SessionManager.getInstance(this).getCurrentUser();
        loadingDialog2 = new ProgressDialog(this);
        loadingDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        dataLoader = new FileUtil(this);
        imageLoader = new ImageCapture(this);
        leavePresenter = new PickerDialogs(this);
        binding = DrawableBuilder.getInstance(this);

        // readIntentData runs before showOtherLeaveForm, so a saved req_start is kept rather than
        // replaced by today. bindViews has to come before every step that touches a view.
        readIntentData();
        bindViews();
        initButtonStyles();
        bindClickListeners();
        setupToolbar();
        showOtherLeaveForm();

        nameText.setText(teacherInfo.getName());
        departmentText.setText(teacherInfo.getUnitName());
        String imagePath = teacherInfo.getPhotoPath();
        if (!StringUtil.isBlank(imagePath)) {
            // The photo path is relative to the server base URL, and the default account icon
            // shows while loading or when loading fails.
            String filePath = config.getTargetUrlBase() + imagePath;
            ((RequestBuilder) Glide.with(this).load(filePath)
                    .placeholder(R.drawable.icon_account_default)).into(accountImage);
        }
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // The extraData field is the SessionStore user info, not the per-answer extraData
        // parameter of onSuccess.
        extraData = SessionStore.getUserInfo();
        // Six requests start here. The getTeaStatus answer sends three more (leave types,
        // sub-types, today's shift), and onLoadStep counts the answers.
        loadSchPosition();
        loadTeaStatus();
        requestLeaveInfo();
        loadReqreason();
        loadReqclassify12object();
        loadReqout();
    }

    static String getStartDate(NewLeaveAgentApply2 apply) {
        return apply.startDate;
    }

    private void onViewClicked(View view) {
        // The toolbar's back button simply closes the screen without saving.
        close();
    }

    static String getEndDate(NewLeaveAgentApply2 apply) {
        return apply.endDate;
    }

    private void showOptionDialog(String key) {

        // Builds the item array for key, then opens one single-choice dialog whose click handler
        // switches on the same key. An unknown key returns without a dialog. The click index is
        // used on the list the items came from, so both must stay in the same order.
        String []items = {};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (key){
            case "reason":
                builder.setTitle("選擇請假事由");

                // Item 0 is always 其他, followed by the reasons of the type. With two reasons there
                // are three items, and a click at index i takes extraList entry i-1.
                items = new String[extraList.length()+1];
                items[0] = "其他";
                for (int i = 1 ;i<extraList.length()+1;i++){
                    items[i] = extraList.optJSONObject(i-1).optString("reason");
                }
                break;

            case "leave_sub_type":
                String no = formData.optString("reqclassify_no");
                // Classification "12" lists approverArray names instead of subtypes. Its click
                // stores the entry's code under "object" and not under spec_type.
                if (no.equals("12")){
                    builder.setTitle("選擇喪亡對象");
                    items = new String[approverArray.length()];

                    for (int i = 0; i < approverArray.length(); i++) {
                        JSONObject obj = approverArray.optJSONObject(i);
                        items[i] = obj.optString("name");
                    }
                }

                else {
                    builder.setTitle("選擇請假子類別");
                    // filterTypes has already kept only entries whose no equals this
                    // classification, so every slot gets a label.
                    items = new String[filteredTypes.length()];
                    for(int i = 0; i < filteredTypes.length(); i++) {
                        JSONObject obj = filteredTypes.optJSONObject(i);
                        String name = obj.optString("label");
                        if (obj.optString("no").equals(no)){
                            items[i] = name;
                        }
                    }}
                break;

            case "leave_type":
                builder.setTitle("選擇請假類別");

                items = new String[leaveTypes.length()];
                for(int i = 0; i < leaveTypes.length(); i++) {
                    JSONObject obj = leaveTypes.optJSONObject(i);
                    // Items follow leaveTypes order, and an entry without a name shows as an empty
                    // line.
                    items[i] = obj.has("name") ? obj.optString("name") : "";
                }
                break;

            case "hold_dept":
                builder.setTitle("選擇導護代理處室");

                // Departments come first, then 外聘教師 at the end when external teachers exist. Three
                // departments plus external teachers give four items, with external at index 3.
                int nowLength = attachmentArray.length() > 0 ? approverRecords.length() + 1 : approverRecords.length();
                items = new String[nowLength];
                for(int i = 0; i < approverRecords.length(); i++) {
                    JSONObject obj = approverRecords.optJSONObject(i);
                    items[i] = obj.has("dept_name") ? obj.optString("dept_name") : "";
                }

                if (attachmentArray.length() > 0){
                    items[approverRecords.length()] = "外聘教師";
                }

                break;
            case "hold_name":
                // Maps each position id to its name while dropping repeats, so each position is
                // queried once.
                HashMap<String, String> HashMap = new HashMap<>();
                builder.setTitle("選擇導護代理人員");
                StringBuilder constr = new StringBuilder();
                for(int i = 0; i < holdPositions.length(); i++) {
                    JSONObject obj = holdPositions.optJSONObject(i);

                    // Entries come with either pos_id/pos_name or posid/posname keys. Objects
                    // rebuilt below hold "posid" and "posidName", so a reopened list keeps its names.
                    String id = obj.has("pos_id") ? obj.optString("pos_id")
                            : obj.has("posid") ? obj.optString("posid") : "";
                    String name = obj.has("pos_name") ? obj.optString("pos_name")
                            : obj.has("posname") ? obj.optString("posname") : obj.optString("posidName");

                    // 如果 HashMap 中沒有這個 id，就加入
                    if (!HashMap.containsKey(id)) {
                        HashMap.put(id, name);
                        constr.append("'").append(id).append("',");
                    }

                }
                // Ids A and B build 'A','B', and the trailing comma is cut off before the teacher
                // query. With no positions the string stays empty and the external-teacher branch
                // runs instead.
                if (!constr.toString().equals("")){

                    String constrStr = constr.substring(0, constr.length() - 1);
                    StringBuilder constr2sb = new StringBuilder(constrStr);
                    // 依職位查詢教師，並排除申請人本人
                    List<TeacherPosition> approverList1 = ConfigCache.getInstance(this).findTeachersByPositions(constr2sb.toString(), teacherInfo.getSchoolId());
                    String userName = teacherInfo.getName();
                    for (int i = 0; i < approverList1.size(); i++) {
                        if (approverList1.get(i).getName().equals(userName)) {
                            approverList1.remove(i);
                        }
                    }

                    // items and the rebuilt holdPositions are filled in the same order, so the
                    // click index picks the matching teacher object.
                    items = new String[approverList1.size()];
                    holdPositions = new JSONArray();
                    for (int i = 0; i < approverList1.size(); i++) {
                        String teacherName = approverList1.get(i).getName();
                        String posid = approverList1.get(i).getPosId();
                        String teacherId = String.valueOf(approverList1.get(i).getTeaId());
                        items[i] = teacherName;
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("posid", posid);
                            obj.put("posidName", HashMap.get(posid));
                            obj.put("teaid", teacherId);
                            obj.put("teaName", teacherName);
                            holdPositions.put(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }}

                else {
                    // With no positions to query, external teachers are listed only when the
                    // department text reads 外聘教師. Otherwise the dialog opens with no items.
                    if ("外聘教師".equals(holdDeptText.getText().toString())) {
                        items = new String[attachmentArray.length()];
                        for(int i = 0; i < attachmentArray.length(); i++) {
                        JSONObject obj = attachmentArray.optJSONObject(i);
                        items[i] = obj.optString("out_name");
                    }
                    }      }

                break;

            case "alt_dept":
                builder.setTitle("選擇職務代理處室");

                int nownowLength = attachmentArray.length() > 0 ? approverRecords.length() + 1 : approverRecords.length();
                items = new String[nownowLength];
                for(int i = 0; i < approverRecords.length(); i++) {
                    JSONObject obj = approverRecords.optJSONObject(i);
                    items[i] = obj.has("dept_name") ? obj.optString("dept_name") : "";
                }

                if (attachmentArray.length()  > 0 ) {
                    items[approverRecords.length()] = "外聘教師";
                }

                break;


            case "alt_name":
                HashMap<String, String> alHashMap = new HashMap<>();
                builder.setTitle("選擇職務代理人員");
                StringBuilder constrAl = new StringBuilder();
                for(int i = 0; i < altPositions.length(); i++) {
                    JSONObject obj = altPositions.optJSONObject(i);

                    // The same dual-key lookup as for hold positions applies here, because
                    // altPositions is overwritten with "posid"/"posidName" objects after each query.
                    String id = obj.has("pos_id") ? obj.optString("pos_id")
                            : obj.has("posid") ? obj.optString("posid") : "";
                    String name = obj.has("pos_name") ? obj.optString("pos_name")
                            : obj.has("posname") ? obj.optString("posname") : obj.optString("posidName");

                    // 如果 HashMap 中沒有這個 id，就加入
                    if (!alHashMap.containsKey(id)) {
                        alHashMap.put(id, name);
                        constrAl.append("'").append(id).append("',");
                    }
                }
                Logger.d(logTag,"constr = " + constrAl);

                // Same query, removal of the applicant and rebuild as for hold_name, this time
                // writing altPositions.
                if (!constrAl.toString().equals("")){

                    String constrStr = constrAl.substring(0, constrAl.length() - 1);
                    StringBuilder constr2sb = new StringBuilder(constrStr);
                    // 依職位查詢教師，並排除申請人本人
                    List<TeacherPosition> approverList1 = ConfigCache.getInstance(this).findTeachersByPositions(constr2sb.toString(), teacherInfo.getSchoolId());
                    String userName = teacherInfo.getName();
                    for (int i = 0; i < approverList1.size(); i++) {
                        if (approverList1.get(i).getName().equals(userName)) {
                            approverList1.remove(i);
                        }
                    }

                    // items and the rebuilt altPositions share one order, so the alt_name click
                    // index addresses the teacher object directly.
                    items = new String[approverList1.size()];
                    altPositions = new JSONArray();
                    for (int i = 0; i < approverList1.size(); i++) {
                        String teacherName = approverList1.get(i).getName();
                        String posid = approverList1.get(i).getPosId();
                        String teacherId = String.valueOf(approverList1.get(i).getTeaId());
                        items[i] = teacherName;
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("posid", posid);
                            obj.put("posidName", alHashMap.get(posid));
                            obj.put("teaid", teacherId);
                            obj.put("teaName", teacherName);
                            altPositions.put(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }}

                else {
                    if ("外聘教師".equals(altDeptText.getText().toString())) {
                        items = new String[attachmentArray.length()];
                        for(int i = 0; i < attachmentArray.length(); i++) {
                            JSONObject obj = attachmentArray.optJSONObject(i);
                            items[i] = obj.optString("out_name");
                        }
                    }
                    }

                break;

            default:
                return;
        }

        final String []labels = items;
        // -1 means no item is preselected, and any tap closes the dialog before the choice is
        // stored.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which ){
                dialog.dismiss();
                try {
                    switch (key){
                        case "leave_type":
                            // Changing the type clears the sub-type text and spec_type, then
                            // applyLeaveType redraws the sections and sends a duplicate check.
                            JSONObject leaveInfo = leaveTypes.optJSONObject(which);
                            String no = leaveInfo.optString("no");
                            String name = leaveInfo.optString("name");
                            leaveTypeText.setText(name);
                            formData.put("reqclassify_name" , name);
                            formData.put("reqclassify_no",no );

                            leaveSubTypeText.setText("選擇請假子類別");
                            formData.remove("spec_type");
                            applyLeaveType();

                            break;
                        case "leave_sub_type":

                            String subNo = formData.optString("reqclassify_no");
                           if(subNo.equals("12")){
                               leaveInfo = approverArray.optJSONObject(which);
                               String code = leaveInfo.optString("code");
                               name = leaveInfo.optString("name");

                               leaveSubTypeText.setText(name);
                               formData.put("object", code);
                           }
                            else{
                                leaveInfo = filteredTypes.optJSONObject(which);
                                String code = leaveInfo.optString("label");
                                String value = leaveInfo.optString("value");

                                leaveSubTypeText.setText(code);
                                formData.put("spec_type", value);

                                //事實發生日
                                if (subNo.equals("14")){
                                    if (value.equals("3")){
                                        String desc = leaveTypeMap.get(subNo).optString("turedate_desc","事實發生日");
                                        actualDateLayout.setVisibility(View.VISIBLE);
                                        dayCountLabel.setText(desc); }
                                    else{ actualDateLayout.setVisibility(View.GONE);

                                    }
                                }
                            }
                            break;

                        case "alt_dept":
                            // The label is matched by text rather than by index, because the
                            // external slot sits after the last department. The deptArray lookup
                            // below is only reached for indexes below approverRecords.length().
                            String str = labels[which];
                            if ("外聘教師".equals(str)){

                                altDeptText.setText("外聘教師");
                                formData.put("alt_dept", "reqout");
                                formData.put("alt_dept_name", null);

                                altPositions = new JSONArray();

                            }
                            else {

                                // The else branch is reached only for indexes below
                                // approverRecords.length(), so which addresses a department
                                // directly.
                                leaveInfo = approverRecords.optJSONObject(which);
                                String deptID = leaveInfo.optString("dept_id");
                                String deptName = leaveInfo.optString("dept_name");

                               altPositions  = leaveInfo.optJSONArray("positions") == null ? new JSONArray() : leaveInfo.optJSONArray("positions");


                                altDeptText.setText(deptName );
                                formData.put("alt_dept",deptID );
                                formData.put("alt_dept_name",deptName );

                            }

                            // A department change clears the chosen person, so a person from the
                            // old department cannot be sent with the new one.
                            altNameText.setText("選擇人員");
                            formData.remove("alt_posid");
                            formData.remove("alt_posid_name");
                            formData.remove("req_alt");
                            formData.remove("req_alt_name");
                             break;


                        case "alt_name":
                            altNameText.setText(labels[which]);
                            name = altDeptText.getText().toString();
                            if ("外聘教師".equals(name)){

                                // For an external teacher, req_alt is the external id and the
                                // position and name keys are given null. With org.json, put with a
                                // null value removes the key.
                                leaveInfo = attachmentArray.optJSONObject(which);
                                formData.put("alt_posid", null);
                                formData.put("alt_posid_name", null);
                                formData.put("req_alt",leaveInfo.optInt("id")  );
                                formData.put("req_alt_name", null);

                                }
                                else{
                                    // altPositions was rebuilt as per-teacher objects when this
                                    // dialog opened, so which selects the chosen teacher.
                                    JSONObject targetObject = altPositions.getJSONObject(which);
                                    String targetName = targetObject.getString("teaName");
                                    String posidName = targetObject.getString("posidName");
                                    String posid = targetObject.getString("posid");
                                    String teaid = targetObject.getString("teaid");

                                    formData.put("alt_posid", posid);
                                    formData.put("alt_posid_name", posidName);
                                    formData.put("req_alt", Integer.parseInt(teaid) );
                                    formData.put("req_alt_name", targetName );


                                    // 檢查教師請假
                                    checkTeacherLeave(teaid, "alt");
                                }

                            break;



                        case "hold_dept":
                            String strr = labels[which];
                            if ("外聘教師".equals(strr)){
                                holdDeptText.setText("外聘教師");

                                formData.put("hold_dept", "reqout");
                                formData.put("hold_dept_name", null);
                                holdPositions = new JSONArray();

                            }
                            else {
                                leaveInfo = approverRecords.optJSONObject(which);
                                String deptID = leaveInfo.optString("dept_id");
                                String deptName = leaveInfo.optString("dept_name");

                                holdPositions  = leaveInfo.optJSONArray("positions") == null ? new JSONArray() : leaveInfo.optJSONArray("positions");


                                holdDeptText.setText(deptName );
                                formData.put("hold_dept",deptID );
                                formData.put("hold_dept_name",deptName );

                            }


                            holdNameText.setText("選擇人員");

                            formData.remove("hold_posid");
                            formData.remove("hold_posid_name");
                            formData.remove("req_hold");
                            formData.remove("req_hold_name");

                            break;

                        case "hold_name":
                            holdNameText.setText(labels[which]);
                            name = holdDeptText.getText().toString();
                            if ("外聘教師".equals(name)){

                                // Same as the alt branch: the external id becomes req_hold and the
                                // name and position keys are dropped.
                                leaveInfo = attachmentArray.optJSONObject(which);
                                formData.put("hold_posid", null);
                                formData.put("req_hold",leaveInfo.optInt("id")  );
                                formData.put("req_hold_name", null);



                            }
                            else{
                                JSONObject targetObject = holdPositions.getJSONObject(which);
                                String targetName = targetObject.getString("teaName");
                                String posidName = targetObject.getString("posidName");
                                String posid = targetObject.getString("posid");
                                String teaid = targetObject.getString("teaid");

                                formData.put("hold_posid", posid);
                                formData.put("hold_posid_name", posidName);
                                formData.put("req_hold", Integer.parseInt(teaid) );
                                formData.put("req_hold_name", targetName );


                                // 檢查教師請假
                                checkTeacherLeave(teaid, "hold");
                            }



                            break;


                        case "reason":
                            reasonText.setText(labels[which]);
                            // Index 0 is 其他, which shows the free-text box. Any listed reason
                            // hides it.
                            if (which==0) {reasonEdit.setVisibility(View.VISIBLE);}
                                else { reasonEdit.setVisibility(View.GONE); }

                            break;

                        default:
                            break;
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }


            }});
        builder.setNegativeButton("取消", null);
        builder.show();

    }

    static String getEndHour(NewLeaveAgentApply2 apply) {
        return apply.endHour;
    }

    private void showPhotoSourceDialog() {
        new AlertDialog.Builder(this).setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{"相機", "圖片庫", "上傳附件"}, -1, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        setCameraFile(this, getImageCapture(this).openCamera());
                    } else if (which == 1) {
                        getFilePicker(this).pickFile("image/*");
                    } else if (which == 2) {
                        getFilePicker(this).pickFile("application/*");
                    }
                })
                .setNeutralButton("取消", null).show();
    }

    static String getEndMinute(NewLeaveAgentApply2 apply) {
        return apply.endMinute;
    }

    private void initButtonStyles() {
        // Reads the dimensions before styling, since the two buttons below and every later dialog
        // and row use them.
        this.quarterMargin = binding.getDimensionDp(R.dimen.margin_quarter);
        this.buttonRadius = binding.getDimensionDp(R.dimen.margin_half);
        this.buttonMargin = binding.getDimensionDp(R.dimen.margin);
        this.dialogMargin = binding.getDimensionDp(R.dimen.margin_plus_half);

        binding.clear()
                .colorPairHex("#3199c4", "#1179a4")
                .cornerRadiusPx(buttonRadius)
                .cornerRadius(buttonRadius)
                .applyTo(primaryButton);

        binding.clear()
                .colorPairHex("#d95941", "#b93921")
                .cornerRadiusPx(buttonRadius)
                .cornerRadius(buttonRadius)
                .applyTo(clearSubstituteButton);
    }

    static JSONObject getFormData(NewLeaveAgentApply2 apply) {
        return apply.formData;
    }

    private void buildCtcDates() {
        String typeKey = this.formData.optString("reqclassify_no");
        JSONObject typeInfo = this.leaveTypeMap.get(typeKey);
        // No classification chosen yet means no type object, and then no travel-card dates.
        if (typeInfo == null) return;
        typeInfo.optBoolean("card");
        boolean showC14 = typeInfo.optBoolean("showc14");
        if (showC14) {
            cardItems = new ArrayList<>();
            String fixStartDateTime = this.formData.optString("req_start");
            String fixEndDateTime = this.formData.optString("req_end");
            // Only the yyyyMMdd part of each stamp counts. A stamp shorter than 8 characters
            // throws from substring.
            long startDate = Long.parseLong(fixStartDateTime.substring(0, 8));
            long endDate = Long.parseLong(fixEndDateTime.substring(0, 8));
            // A reversed range stops before any dates are bound. cardItems has already been
            // replaced with an empty list, so the tag flow keeps what it showed before.
            if (startDate > endDate) {
                showDialog(getString(R.string.notice),"請假日期設定錯誤，無法設定國民旅遊卡");
                return;
            }
            // One entry per calendar day, inclusive at both ends. A leave from day D to D+2 gives
            // three dates, D, D+1 and D+2.
            while(startDate <= endDate) {
                cardItems.add(String.valueOf(startDate));
                startDate = Long.parseLong(DateUtil.addDays(String.valueOf(startDate), 1));
            }
            Logger.log(this.logTag, "ctcArray = " + cardItems);
            // Rebinds the ctc tags to the new list, which redraws all date tags against fixedKeys.
            bindTagLayout(ctcTagFlow, "ctc");
        }
    }

    static RadioGroup getAllDayRadioGroup(NewLeaveAgentApply2 apply) {
        return apply.allDayRadioGroup;
    }

    private void showOtherLeaveForm() {
        // Puts the form back in its base state by hiding every type-specific section and setting
        // the reason to 其他 with the free-text box shown. applyLeaveType calls this first and then
        // shows only what the chosen type needs.
        compBlockLayout.setVisibility(View.GONE);
        actualDateLayout.setVisibility(View.GONE);
        if (customRadioButton.isChecked()) {
            confirmLabel.setVisibility(View.VISIBLE);
            correctionSection.setVisibility(View.VISIBLE);
            checkCountBreak.setVisibility(View.VISIBLE);
        } else {
            confirmLabel.setVisibility(View.GONE);
            correctionSection.setVisibility(View.GONE);
            checkCountBreak.setVisibility(View.GONE);
        }
        tagLayout.setVisibility(View.GONE);
        infoLabel.setVisibility(View.GONE);
        etStartMinute.setVisibility(View.GONE);
        allowSubstituteBox.setVisibility(View.GONE);
        placeLayout.setVisibility(View.GONE);
        substituteLayout.setVisibility(View.GONE);
        abroadBlockLayout.setVisibility(View.GONE);
        abroadEdateLayout.setVisibility(View.GONE);
        c14BlockLayout.setVisibility(View.GONE);
        ctcBlockLayout.setVisibility(View.GONE);
        attachmentBox.setVisibility(View.GONE);
        reasonLayout.setVisibility(View.GONE);
        correctionSection.setVisibility(View.GONE);
        abroadEdateLayout.setVisibility(View.GONE);
        reasonText.setText("其他");
        reasonEdit.setVisibility(View.VISIBLE);
        // Only a form without req_start gets today's date. Before the shift times load, blank
        // parts become "00", so both stamps read today followed by "0000".
        if (!formData.has("req_start")) {
            try {
                String today = DateUtil.getNowString(8);
                formData.put("req_start", String.format("%s%s%s", today,
                        StringUtil.isBlank(startHour) ? "00" : startHour,
                        StringUtil.isBlank(startMinute) ? "00" : startMinute));
                formData.put("req_end", String.format("%s%s%s", today,
                        StringUtil.isBlank(endHour) ? "00" : endHour,
                        StringUtil.isBlank(endMinute) ? "00" : endMinute));
                formData.put("allday", "0");
                cancelLabel.setText(DateUtil.formatDate(today, true, "yyyy-MM-dd(E)"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The c14, destination and supply tags are rebound here, so their adapters exist before
        // fillFormFromData notifies them.
        bindTagLayout(c14TagFlow, "c14");
        bindTagLayout(abroadPlaceTagFlow, "abroad_place");
        bindTagLayout(tagFlowLayout, "req_supply");
        allDayRadioButton.callOnClick();
    }

    private void setApproverAdapter(ArrayList<JSONObject> list, String key) {
        LeaveAdapter current = substituteAdapter;
        // The first list answer after the dialog opens creates the adapter. Later answers only
        // swap the list and the source title.
        if (current == null) {
            personRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            substituteAdapter = new LeaveAdapter(this, list, key);
            personRecyclerView.setAdapter(substituteAdapter);
        } else {
            current.setTeachers(list, key);
        }
    }

    static int getSupplyIndex(NewLeaveAgentApply2 apply) {
        return apply.supplyIndex;
    }

    private void fillFormFromData() {
        // Runs once, after the initial answers, so that type flags and shift times are known.
        // dataReady stays false until every field is set, and the closing applyLeaveType then
        // sends a single duplicate check.
        this.dataReady = false;
        Logger.log(this.logTag, "pubparams = " + this.formData);
        String leaveName = this.formData.optString("reqclassify_name");
        this.formData.optString("spec_type");
        String reqclassify_no = this.formData.optString("reqclassify_no");
        String c14Index = this.formData.optString("c14");
        String cardList = this.formData.optString("card_list"); // 各日是否銷國旅卡
        String allday = this.formData.optString("allday"); // 請假日期時段
        String fixStartDateTime  = this.formData.optString("req_start");
        String fixEndDateTime  = this.formData.optString("req_end");
        String reqHoliday = this.formData.optString("req_holiday"); // 是否為連續假日休假
        String reqLunchBreak = this.formData.optString("req_lunch_break"); // 是否排除午休
        String applyCpsleaveData = this.formData.optString("apply_cpsleave_data"); // 是否使用補休
        String applyTravelExpenseStatus = this.formData.optString("apply_travel_expense_status"); // 差旅費是否折抵
        int pos_cps_hours = this.formData.optInt("pos_cps_hours");
        int travel_cps_hours = this.formData.optInt("travel_cps_hours");
        String turedate = this.formData.optString("turedate");
        String altDeptName = this.formData.optString("alt_dept_name");
        String reqAltName = this.formData.optString("req_alt_name");
        String goAbroadSdate = this.formData.optString("go_abroad_sdate");
        String goAbroadEdate = this.formData.optString("go_abroad_edate");
        String goAbroadNation = this.formData.optString("go_abroad_nation");
        String goAbroadPlace = this.formData.optString("go_abroad_place");
        String goAbroadContactme = this.formData.optString("go_abroad_contactme");
        String goAbroadMemo = this.formData.optString("go_abroad_memo");
        String goAbroadFile = this.formData.optString("go_abroad_file");
        String holdDeptName = this.formData.optString("hold_dept_name");
        String reqHoldName = this.formData.optString("req_hold_name");
        String reqPlace = this.formData.optString("req_place");
        String reqSupply = this.formData.optString("req_supply");
        String reqSupplyTxt = this.formData.optString("req_supply_txt");
        String reqMemo = this.formData.optString("req_memo");
        String reqTotalHour = this.formData.optString("req_total_hour");
        String reqTotalDay = this.formData.optString("req_total_day");
        String file1 = this.formData.optString("file1");
        String file2 = this.formData.optString("file2");
        String file3 = this.formData.optString("file3");
        Logger.log(this.logTag, "reqclassify_no = " + reqclassify_no);
        // The type of the saved classification. A classification missing from the loaded types
        // gives null, and the next line then throws.
        JSONObject leaveType = this.leaveTypeMap.get(reqclassify_no);
        Logger.log(this.logTag, "leaveType = " + leaveType);
        boolean showProxy = leaveType.optBoolean("cps");

        // 假別
        this.leaveTypeText.setText(leaveName);

        // A saved c14 of "0" or "2" selects tag 1, and "1" selects tag 0. Redrawing the chosen tag
        // writes c14 back as "0" or "1" and shows the matching block.
        switch (c14Index) {
            case "0":
            case "2":
                this.c14Index = 1;
                break;
            case "1":
                this.c14Index = 0;
                break;
            default:
                break;
        }
        Logger.log(this.logTag, "c14Index = " + this.c14Index);
        this.c14TagFlow.getAdapter().notifyDataChanged();
        // allday codes: 0 all day, 1 morning, 2 afternoon (the radioBtn_pm button), 3 custom span.
        switch (allday) {
            case "0":
                allDayRadioButton.setChecked(true);
                break;
            case "1":
                amRadioButton.setChecked(true);
                break;
            case "2":
                cornerRadiusLarge.setChecked(true);
                break;
            case "3":
                customRadioButton.setChecked(true);
                break;
        }

        // 假別起訖時間
        onPicked(fixStartDateTime, "leave_sdate");
        onPicked(fixEndDateTime, "leave_edate");

        // 是否為連續假日
        holidayCheckBox.setChecked(reqHoliday.equals("1"));

        // 扣除休息時間
        checkCountBreak.setChecked(reqLunchBreak.equals("1"));

        // 是否使用補休假
        this.checkBox.setChecked(applyCpsleaveData.equals("1"));

        allowSubstituteBox.setChecked(applyTravelExpenseStatus.equals("0"));
        etStartHour.setText(String.valueOf(pos_cps_hours));
        etStartMinute.setText(String.valueOf(travel_cps_hours));

        // With the cps flag, the comp text shows either the link to choose forms or the saved
        // summary.
        if (showProxy) {
            SpannableString spanText;
            if (StringUtil.isBlank(reqMemo)) {
                spanText = new SpannableString("選擇補休單");
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spanText.setSpan(underlineSpan, 0, spanText.length(), 0);

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#1c70b7"));
                spanText.setSpan(foregroundColorSpan, 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                // The two leading spaces give the ImageSpan a character to cover. Saved totals of
                // 1 day and 3 hours read "已選擇補休單(1日3時)" after the icon.
                String displayText = String.format("  已選擇補休單(%s日%s時)", reqTotalDay, reqTotalHour);
                Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_correct_green);
                bitmap = ImageCapture.scaleBitmap(bitmap, (int) getResources().getDimension(R.dimen.pic_size_half));
                ImageSpan imageSpan = new ImageSpan(this, bitmap, ImageSpan.ALIGN_BASELINE);

                spanText = new SpannableString(displayText);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spanText.setSpan(underlineSpan, 0, displayText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#09b7b7"));
                spanText.setSpan(foregroundColorSpan, 0, displayText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spanText.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            compText.setText(spanText);
        }

        if (!StringUtil.isBlank(turedate)) {
            onPicked(turedate, "true_date");
        }

        this.placeEdit.setText(reqPlace);

        // 代理人
        if (!StringUtil.isBlank(altDeptName)) {
            this.altDeptText.setText(altDeptName);
        }
        if (!StringUtil.isBlank(reqAltName)) {
            // A saved name containing " - " shows only the second piece, so "X - Y" displays as Y.
            String displayText = reqAltName.contains(" - ") ? reqAltName.split(" - ")[1] : reqAltName;
            this.altNameText.setText(displayText);
        }

        // 出國日期及地點
        if (!StringUtil.isBlank(goAbroadSdate)) {
            onPicked(goAbroadSdate, "abroad_sdate");
        }
        if (!StringUtil.isBlank(goAbroadEdate)) {
            onPicked(goAbroadEdate, "abroad_edate");
        }
        // The saved go_abroad_nation label is turned back into its tag index. A label not in the
        // list leaves the index at -1.
        for (int i = 0; i < this.nationCodes.length; i++) {
            if (this.nationCodes[i].equals(goAbroadNation)) {
                this.abroadNationIndex = i;
            }
        }
        this.abroadPlaceTagFlow.getAdapter().notifyDataChanged();
        this.abroadCountryEdit.setText(goAbroadPlace);
        this.abroadConnectEdit.setText(goAbroadContactme);
        this.abroadMemoEdit.setText(goAbroadMemo);
        // addAttachmentView files by attachmentMode, so it is set to 2 before the abroad file and
        // to 1 before file1–file3.
        attachmentMode = 2;
        if (!StringUtil.isBlank(goAbroadFile)) {
            addAttachmentView(goAbroadFile);
        }

        // 代管人資料
        if (!StringUtil.isBlank(holdDeptName)) {
            this.holdDeptText.setText(holdDeptName);
        }
        if (!StringUtil.isBlank(reqHoldName)) {
            this.holdNameText.setText(reqHoldName);
        }

        // 銷國旅卡
        String start = fixStartDateTime.substring(0, 8);
        String[] card_list = cardList.split(",");
        for (int i = 0; i < card_list.length; i++) {
            if (card_list[i].equals("1")) {
                this.fixedKeys.add(DateUtil.addDays(start, i));
            }
        }

        // 補給方式/類型
        JSONArray suppostItem = SessionStore.getItems();
        for (int i = 0; i < suppostItem.length(); i++) {
            JSONObject obj = suppostItem.optJSONObject(i);
            if (reqSupply.equals(obj.optString("value"))) {
                this.supplyIndex = i;
                break;
            }
        }
        this.tagFlowLayout.getAdapter().notifyDataChanged();

        this.etAddress.setText(reqSupplyTxt);

        // 備註
        if (!reqclassify_no.equals("17") && !reqclassify_no.equals("27")
                && !reqclassify_no.equals("28") && !reqclassify_no.equals("29")) {
            this.memoEdit.setText(reqMemo);
        }
        attachmentMode = 1;
        if (!StringUtil.isBlank(file1)) {
            addAttachmentView(file1);
        }
        if (!StringUtil.isBlank(file2)) {
            addAttachmentView(file2);
        }
        if (!StringUtil.isBlank(file3)) {
            addAttachmentView(file3);
        }

        this.dataReady = true;

        // Redraws the sections for the saved type and sends one duplicate check, which also
        // rebuilds the hours and the substitute schedule.
        applyLeaveType();
    }

    static String getLogTag(NewLeaveAgentApply2 apply) {
        return apply.logTag;
    }

    static JSONArray getApproverRecords(NewLeaveAgentApply2 apply) {
        return apply.approverRecords;
    }

    private void addAttachmentView(String fileName) {
        View item = this.inflater.inflate(R.layout.activity_new_leave_agent_apply_list2, null, false);
        AlleTextView fileText = item.findViewById(R.id.file_name);
        AlleTextView delete = item.findViewById(R.id.delete);
        fileText.setText(fileName);
        // General attachments allow up to three, and the add button hides when the third arrives.
        // The delete handler removes the first path equal to this name and shows the button again
        // below three.
        if (this.attachmentMode == 1) {
            this.extendFiles.add(fileName);
            this.attachmentContainer.addView(item);
            if (this.extendFiles.size() == 3) {
                this.addAttachmentButton.setVisibility(View.GONE);
            }
            delete.setOnClickListener(v -> {
                extendFiles.remove(fileName);
                attachmentContainer.removeView(item);
                if (extendFiles.size() < 3) {
                    addAttachmentButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The abroad file allows one entry, and its add text hides while a file is present.
            this.abroadFiles.add(fileName);
            this.abroadFileLayout.addView(item);
            if (this.abroadFiles.size() == 1) {
                this.abroadAddFileText.setVisibility(View.GONE);
            }
            delete.setOnClickListener(v -> {
                abroadFiles.remove(fileName);
                abroadFileLayout.removeView(item);
                if (abroadFiles.size() < 1) {
                    abroadAddFileText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    static int getAbroadNationIndex(NewLeaveAgentApply2 apply) {
        return apply.abroadNationIndex;
    }

    static JSONObject getExtraData(NewLeaveAgentApply2 apply) {
        return apply.extraData;
    }

    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);  // 帳號
        nameText = findViewById(R.id.positionText);    // 職稱
        departmentText = findViewById(R.id.nameText);  // 姓名
        hintLabel = findViewById(R.id.sexText);        // 性別
        leaveCard = findViewById(R.id.saveCardView);   // 暫存
        leaveCard2 = findViewById(R.id.sendCardView);  // 送出
        minUnitText = findViewById(R.id.tv_unit);
        leaveTypeText = findViewById(R.id.tv_leave_type);  // 選擇公假/事假...
        leaveSubTypeText = findViewById(R.id.tv_leave_sub_type);   // 選擇明細假
        c14BlockLayout = findViewById(R.id.linear_c14_block);
        c14TagFlow = findViewById(R.id.tagflow_c14);
        attendanceText = findViewById(R.id.tv_work_time);  // 上班時段
        cancelLabel = findViewById(R.id.tv_leave_sdate);   // 請假日期
        confirmLabel = findViewById(R.id.tv_leave_to_edate);
        helpLabel = findViewById(R.id.tv_leave_edate);     // end
        errorLabel = findViewById(R.id.tv_leave_total_time);   // 請假時數
        hintText = findViewById(R.id.tv_leave_remind);     // 時數hint訊息
        infoLabel = findViewById(R.id.tv_road_to_rest);
        compText = findViewById(R.id.tv_comp);             // 補休
        dayCountLabel = findViewById(R.id.tv_true_date_title);
        hourCountLabel = findViewById(R.id.tv_true_date);
        altDeptText = findViewById(R.id.tv_alt_dept);      // 代理人部門
        altNameText = findViewById(R.id.tv_alt_name);      // 代理人姓名
        altQuickText = findViewById(R.id.tv_alt_quick);    // 快速新增代理人
        reasonText = findViewById(R.id.tv_reason);         // ＊事由
        abroadStartDateText = findViewById(R.id.tv_abroad_sdate);      // 國外假日期起
        abroadEndDateText = findViewById(R.id.tv_abroad_edate);        // 國外假日期止
        abroadAddFileText = findViewById(R.id.tv_abroad_add_file);    // 國外假新增附件
        holdDeptText = findViewById(R.id.tv_hold_dept);
        holdNameText = findViewById(R.id.tv_hold_name);
        holdQuickText = findViewById(R.id.tv_hold_quick);
        addAttachmentButton = findViewById(R.id.tv_add_file);               // 新增附件按鈕
        abroadSdateLayout = findViewById(R.id.linear_leave_type);
        abroadEdateLayout = findViewById(R.id.linear_leave_sub_type);
        leaveSdateLayout = findViewById(R.id.linear_leave_sdate);             // 請假開始
        correctionSection = findViewById(R.id.linear_leave_edate);             // 請假結束
        compBlockLayout = findViewById(R.id.linear_comp_block);            // 補休
        actualDateLayout = findViewById(R.id.linear_true_date_block);
        addressRow = findViewById(R.id.linear_true_date);
        placeLayout = findViewById(R.id.linear_place_block);                   // 前往地點
        altDeptLayout = findViewById(R.id.linear_alt_dept);                    // 代理人部門
        altNameLayout = findViewById(R.id.linear_alt_name);                    // 代理人姓名
        reasonLayout = findViewById(R.id.linear_reason);                       // 事由
        abroadBlockLayout = findViewById(R.id.linear_abroad_block);             // 國外假
        abroadStartDateLayout = findViewById(R.id.linear_abroad_sdate);
        abroadEndDateLayout = findViewById(R.id.linear_abroad_edate);
        abroadFileLayout = findViewById(R.id.linear_abroad_file);
        // contactBox and addressBox hold the hold department and hold name rows.
        contactBox = findViewById(R.id.linear_hold_dept);
        addressBox = findViewById(R.id.linear_hold_name);
        ctcBlockLayout = findViewById(R.id.linear_ctc_block);
        attachmentBox = findViewById(R.id.linear_supply_txt_block);
        bottomLayout = findViewById(R.id.leave_memoLinear);
        attachmentContainer = findViewById(R.id.linear_file);
        holidayCheckBox = findViewById(R.id.chkBox_holiday);
        checkCountBreak = findViewById(R.id.chkBox_lunch);
        checkBox = findViewById(R.id.chkBox_public_to_rest);
        allowSubstituteBox = findViewById(R.id.chkBox_public_to_pay);
        abroadDateCheckBox = findViewById(R.id.chkBox_abroad_date);
        checkUrgent = findViewById(R.id.chkBox_turedate_extend);
        etStartHour = findViewById(R.id.edit_public_to_rest);
        etStartMinute = findViewById(R.id.edit_road_to_rest);
        placeEdit = findViewById(R.id.edit_place);                             // 地點
        reasonEdit = findViewById(R.id.edit_reason);                           // 事由
        abroadCountryEdit = findViewById(R.id.edit_abroad_country);            // 國家
        abroadConnectEdit = findViewById(R.id.edit_abroad_connect);            // 國外聯絡方式
        abroadMemoEdit = findViewById(R.id.edit_abroad_memo);                  // 備註
        etAddress = findViewById(R.id.edit_supply_txt);
        memoEdit = findViewById(R.id.leave_memoEdit);
        allDayRadioGroup = findViewById(R.id.radioGrp_allday);
        allDayRadioButton = findViewById(R.id.radioBtn_allday);
        amRadioButton = findViewById(R.id.radioBtn_am);
        cornerRadiusLarge = findViewById(R.id.radioBtn_pm);
        customRadioButton = findViewById(R.id.radioBtn_custom);
        tagLayout = findViewById(R.id.flexbox_public_to_rest);
        abroadPlaceTagFlow = findViewById(R.id.tagflow_abroad_place);
        ctcTagFlow = findViewById(R.id.tagflow_ctc);
        tagFlowLayout = findViewById(R.id.tagflow_req_supply);
        // 找到佈局
        substituteLayout = findViewById(R.id.layout_substitute);
        dateRangeLayout = findViewById(R.id.linear_substitute_title);
        altLayout = findViewById(R.id.linear_substitute_class_schedule);
        // The chevron image of the substitute section header, which the header click swaps as the
        // section folds.
        backIcon = findViewById(R.id.substitute_chevron_icon);
        attachmentRecycler = findViewById(R.id.substituteRecyclerView);
        attachmentRow = findViewById(R.id.linear_substitute_button_layout);
        primaryButton = findViewById(R.id.start_substitute_button);
        clearSubstituteButton = findViewById(R.id.clear_substitute_button);
    }


    static JSONArray getSubstituteSchedules(NewLeaveAgentApply2 activity) {
        return activity.altPositions;
    }

    static JSONArray getSelectedSubstitutes(NewLeaveAgentApply2 activity) {
        return activity.approverRecords;
    }

    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The start stamp is read without being used. endParams falls back to
                    // 297001010000 when no end is set and is handed to the custom start picker.
                    getRequestData(NewLeaveAgentApply2.this).optString("req_start", "197001010000");
                    String endParams = getRequestData(NewLeaveAgentApply2.this).optString("req_end", "297001010000");
                    // Hour and minute are joined, so "08" and "00" give "0800". These are passed
                    // to the date picker for custom spans.
                    String paramss = String.format("%s%s", getStartHour(NewLeaveAgentApply2.this),
                            getStartMinute(NewLeaveAgentApply2.this));
                    String params11 = String.format("%s%s", getEndHour(NewLeaveAgentApply2.this),
                            getEndMinute(NewLeaveAgentApply2.this));
                    switch (v.getId()) {
                        case R.id.chkBox_holiday:
                        case R.id.chkBox_lunch:
                            // Changing the holiday or lunch-break box changes the counted time, so
                            // the duplicate check runs again.
                            checkDuplicateLeave();
                            break;
                        case R.id.clear_substitute_button:
                            // Ignored while a request is running, so a substitute list that is
                            // being loaded is not cleared at the same time.
                            if (getDataLoader(NewLeaveAgentApply2.this).isShowing()) {
                                return;
                            }
                            // Removes the substitute keys from every selected lesson. Rows that
                            // are not selected keep their substitutes.
                            for (JSONObject json : (ArrayList<JSONObject>) getSubstituteItems(NewLeaveAgentApply2.this)) {
                                if (json.optBoolean("is_select")) {
                                    json.remove("sub_leader");
                                    json.remove("sub_leader_str");
                                    json.remove("sub_teaid");
                                    json.remove("sub_teaname");
                                    json.remove("tealib");
                                }
                            }
                            getAdapter(NewLeaveAgentApply2.this).notifyDataSetChanged();
                            break;
                        case R.id.linear_abroad_edate:
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "", "", "", "abroad_edate");
                            break;
                        case R.id.linear_abroad_sdate:
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "", "", "", "abroad_sdate");
                            break;
                        case R.id.linear_alt_dept:
                            updateSummary(NewLeaveAgentApply2.this, "alt_dept");
                            break;
                        case R.id.linear_alt_name:
                            updateSummary(NewLeaveAgentApply2.this, "alt_name");
                            break;
                        case R.id.linear_hold_dept:
                            updateSummary(NewLeaveAgentApply2.this, "hold_dept");
                            break;
                        case R.id.linear_hold_name:
                            updateSummary(NewLeaveAgentApply2.this, "hold_name");
                            break;
                        case R.id.linear_leave_edate:
                            // A custom span passes the end time to the end-date picker, and the
                            // other modes pick a date only.
                            if (getAllDayRadioGroup(NewLeaveAgentApply2.this).getCheckedRadioButtonId()
                                    == R.id.radioBtn_custom) {
                                getPresenter(NewLeaveAgentApply2.this)
                                        .showDatePicker(NewLeaveAgentApply2.this, "", "", params11, "leave_edate");
                                break;
                            }
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "", "", "", "leave_edate");
                            break;
                        case R.id.linear_leave_sdate:
                            if (getAllDayRadioGroup(NewLeaveAgentApply2.this).getCheckedRadioButtonId()
                                    == R.id.radioBtn_custom) {
                                getPresenter(NewLeaveAgentApply2.this)
                                        .showDatePicker(NewLeaveAgentApply2.this, "", endParams, paramss, "leave_sdate");
                                break;
                            }
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "", "", "", "leave_sdate");
                            break;
                        case R.id.linear_leave_sub_type:
                            updateSummary(NewLeaveAgentApply2.this, "leave_sub_type");
                            break;
                        case R.id.linear_leave_type:
                            updateSummary(NewLeaveAgentApply2.this, "leave_type");
                            break;
                        case R.id.linear_reason:
                            updateSummary(NewLeaveAgentApply2.this, "reason");
                            break;
                        case R.id.linear_substitute_title:
                            // Toggles the substitute section and turns the chevron to match.
                            if (getSubstituteLayout(NewLeaveAgentApply2.this).getVisibility() == View.VISIBLE) {
                                getSubstituteArrow(NewLeaveAgentApply2.this).setImageResource(R.drawable.icon_chevron_right);
                                getSubstituteLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                                break;
                            }
                            getSubstituteArrow(NewLeaveAgentApply2.this).setImageResource(R.drawable.icon_chevron_down);
                            getSubstituteLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            break;
                        case R.id.linear_true_date:
                            getPresenter(NewLeaveAgentApply2.this)
                                    .showDatePicker(NewLeaveAgentApply2.this, "19700101", "29700101", "", "true_date");
                            break;
                        // catagory 1: save
                        case R.id.saveCardView:
                            // catagory 1 means save and 2 means send. The confirmation text and
                            // the success toast both read it.
                            getRequestData(NewLeaveAgentApply2.this).put("catagory", 1);
                            invokeRefreshRegions(NewLeaveAgentApply2.this);
                            break;
                        // catagory 2: send
                        case R.id.sendCardView:
                            getRequestData(NewLeaveAgentApply2.this).put("catagory", 2);
                            invokeRefreshRegions(NewLeaveAgentApply2.this);
                            break;
                        case R.id.start_substitute_button:
                            // Clears both candidate lists and asks which teachers cannot take the
                            // selected lessons. That answer opens the substitute dialog.
                            if (getDataLoader(NewLeaveAgentApply2.this).isShowing()) {
                                return;
                            }
                            getPendingList(NewLeaveAgentApply2.this).clear();
                            getSelectedList(NewLeaveAgentApply2.this).clear();
                            loadUnavailableSubTeachers();
                            break;
                        case R.id.tv_abroad_add_file:
                            // Mode 2 sends the picked file to the abroad list, and mode 1 sends it
                            // to the general attachments.
                            setTimeSlotIndex(NewLeaveAgentApply2.this, 2);
                            invokeRefreshForm(NewLeaveAgentApply2.this);
                            break;
                        case R.id.tv_add_file:
                            setTimeSlotIndex(NewLeaveAgentApply2.this, 1);
                            invokeRefreshForm(NewLeaveAgentApply2.this);
                            break;
                        case R.id.tv_comp:
                            // The comp-form screen receives the current req_memo, the leave length
                            // in hours (altPosCount) and the classification. Its result returns as
                            // request 101.
                            Intent intent = new Intent(NewLeaveAgentApply2.this, NewLeaveAgentApplyComp.class);
                            intent.putExtra("data", getRequestData(NewLeaveAgentApply2.this).optString("req_memo"));
                            intent.putExtra("total", getPendingCount(NewLeaveAgentApply2.this));
                            intent.putExtra("reqclassify_no", getRequestData(NewLeaveAgentApply2.this).optString("reqclassify_no"));
                            startActivityForResult(intent, 101);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // One shared listener serves every view below and tells them apart by id.
        leaveCard.setOnClickListener(clickListener);
        leaveCard2.setOnClickListener(clickListener);
        addressBox.setOnClickListener(clickListener);
        contactBox.setOnClickListener(clickListener);
        addressRow.setOnClickListener(clickListener);
        altNameLayout.setOnClickListener(clickListener);
        compText.setOnClickListener(clickListener);
        altDeptLayout.setOnClickListener(clickListener);
        abroadSdateLayout.setOnClickListener(clickListener);
        abroadEdateLayout.setOnClickListener(clickListener);
        leaveSdateLayout.setOnClickListener(clickListener);
        holidayCheckBox.setOnClickListener(clickListener);
        correctionSection.setOnClickListener(clickListener);
        reasonLayout.setOnClickListener(clickListener);
        addAttachmentButton.setOnClickListener(clickListener);
        abroadStartDateLayout.setOnClickListener(clickListener);
        abroadEndDateLayout.setOnClickListener(clickListener);
        abroadAddFileText.setOnClickListener(clickListener);
        checkCountBreak.setOnClickListener(clickListener);
        abroadDateCheckBox.setOnClickListener(clickListener);
        dateRangeLayout.setOnClickListener(clickListener);
        primaryButton.setOnClickListener(clickListener);
        clearSubstituteButton.setOnClickListener(clickListener);

        allDayRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                try {

                    // Keeps only the yyyyMMdd part of each stamp. The second switch then appends
                    // the times of the chosen mode.
                    String startDateParams = getRequestData(NewLeaveAgentApply2.this).optString("req_start").substring(0, 8);
                    String endDateParams = getRequestData(NewLeaveAgentApply2.this).optString("req_end").substring(0, 8);
                    String dataFormaters = "yyyy-MM-dd(E)";

                    // The first switch sets the date format and shows the end-date row and lunch
                    // box only for a custom span. The second switch rebuilds the stamps.
                    switch (checkedId) {
                        case R.id.radioBtn_allday:
                        case R.id.radioBtn_am:
                        case R.id.radioBtn_pm:
                            getStartDateLabel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getTimeLabel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getSecondHalfCheckBox(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            break;
                        case R.id.radioBtn_custom:
                            dataFormaters = "yyyy-MM-dd(E) HH:mm";
                            getStartDateLabel(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getTimeLabel(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            getSecondHalfCheckBox(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }

                    switch (checkedId) {
                        //全天
                        case R.id.radioBtn_allday:
                            // The stamp is the date followed by hour and minute. For example
                            // "yyyyMMdd" + "08" + "00" gives "yyyyMMdd0800", the 12-character form
                            // read back from req_start. All day, morning and afternoon end on the
                            // start date.
                            getRequestData(NewLeaveAgentApply2.this).put("allday", "0");
                            // The stamp is rebuilt as the date plus hour plus minute. For example,
                            // "yyyyMMdd" + "08" + "00" gives "yyyyMMdd0800", the same 12-character
                            // form read back from req_start. All day, morning and afternoon end on
                            // the start date.
                            startDateParams = startDateParams.concat(getStartHour(NewLeaveAgentApply2.this))
                                    .concat(getStartMinute(NewLeaveAgentApply2.this));
                            endDateParams = startDateParams.substring(0, 8).concat(getEndHour(NewLeaveAgentApply2.this))
                                    .concat(getEndMinute(NewLeaveAgentApply2.this));
                            break;
                        //上午
                        case R.id.radioBtn_am:
                            getRequestData(NewLeaveAgentApply2.this).put("allday", "1");
                            startDateParams = startDateParams.concat(getStartHour(NewLeaveAgentApply2.this))
                                    .concat(getStartMinute(NewLeaveAgentApply2.this));
                            endDateParams = startDateParams.substring(0, 8).concat(getAmEndHour(NewLeaveAgentApply2.this))
                                    .concat(getAmEndMinute(NewLeaveAgentApply2.this));
                            break;
                        //自訂
                        case R.id.radioBtn_custom:
                            // A custom span keeps its own end date and applies the end-of-day time
                            // to it.
                            getRequestData(NewLeaveAgentApply2.this).put("allday", "3");
                            startDateParams = startDateParams.concat(getStartHour(NewLeaveAgentApply2.this))
                                    .concat(getStartMinute(NewLeaveAgentApply2.this));
                            endDateParams = endDateParams.concat(getEndHour(NewLeaveAgentApply2.this))
                                    .concat(getEndMinute(NewLeaveAgentApply2.this));
                            break;
                        //下午
                        case R.id.radioBtn_pm:
                            // An afternoon leave starts at the afternoon attach time and ends at
                            // the end of the day.
                            getRequestData(NewLeaveAgentApply2.this).put("allday", "2");
                            startDateParams = startDateParams.concat(getPmStartHour(NewLeaveAgentApply2.this))
                                    .concat(getPmStartMinute(NewLeaveAgentApply2.this));
                            endDateParams = startDateParams.substring(0, 8).concat(getEndHour(NewLeaveAgentApply2.this))
                                    .concat(getEndMinute(NewLeaveAgentApply2.this));
                            break;
                        default:
                            break;
                    }

                    // The stamps are stored before the texts are formatted, so a formatting error
                    // still leaves formData updated.
                    getRequestData(NewLeaveAgentApply2.this).put("req_start", startDateParams);
                    getRequestData(NewLeaveAgentApply2.this).put("req_end", endDateParams);

                    getLeaveStartText(NewLeaveAgentApply2.this).setText(
                            DateUtil.formatDate(startDateParams,
                                    true,
                                    dataFormaters)
                    );

                    getLeaveEndText(NewLeaveAgentApply2.this).setText(
                            DateUtil.formatDate(endDateParams,
                                    true,
                                    dataFormaters)
                    );

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even when rebuilding the stamps failed. dataReady decides whether a request
                // is actually sent.
                checkDuplicateLeave();
            }
        });
    }

    static String getStartHour(NewLeaveAgentApply2 apply) {
        return apply.startHour;
    }

    static JSONArray getHoldList(NewLeaveAgentApply2 apply) {
        return apply.holdList;
    }

    private void setupToolbar() {
        NavigationBarFragment navigationBar = NavigationBarFragment.newInstance(this);
        navigationBar.addLeftView(
                navigationBar.createImageView(R.drawable.icon_chevron_left, null, null, -1,
                        v -> onViewClicked(v)
                )
        );
        navigationBar.setTitle(getString(R.string.leave_agent_title));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A second call replaces the existing toolbar fragment instead of stacking another one.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    static String getStartMinute(NewLeaveAgentApply2 apply) {
        return apply.startMinute;
    }

    static ArrayList getSubstituteItems(NewLeaveAgentApply2 apply) {
        return apply.eventDateLayout;
    }

    private void buildQuickSelectLinks() {
        // Each person becomes an underlined, tappable name. A tap fills department, person and
        // position into formData and the labels, then checks whether that person has leave during
        // this period.
        SpannableStringBuilder altBuilder = new SpannableStringBuilder("快速選取：");
        for (int i = 0; i < altList.length(); i++) {
            JSONObject obj = altList.optJSONObject(i);
            int teaId = obj.optInt("teaid");
            String dept = obj.optString("dept");
            String teacher = obj.optString("teaname");
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        // The department name comes from AnnouncementCache and the position from
                        // ConfigCache, both looked up at tap time.
                        String deptName = AnnouncementCache.getInstance(NewLeaveAgentApply2.this).getDeptName(dept);
                        String position = ConfigCache.getInstance(NewLeaveAgentApply2.this).getTeacher(teaId).getPosId();
                        getRequestData(NewLeaveAgentApply2.this).put("alt_dept_name", deptName);
                        getRequestData(NewLeaveAgentApply2.this).put("alt_posid", position);
                        getRequestData(NewLeaveAgentApply2.this).put("req_alt", teaId);
                        getRequestData(NewLeaveAgentApply2.this).put("req_alt_name", teacher);
                        getRequestData(NewLeaveAgentApply2.this).put("alt_dept", dept);
                        getLeaveTypeLabel(NewLeaveAgentApply2.this).setText(deptName);
                        getAttendanceLabel(NewLeaveAgentApply2.this).setText(teacher);
                        checkTeacherLeave(String.valueOf(teaId), "alt");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            SpannableString text = new SpannableString(String.format(" %s ", teacher));
            // The name is padded with a space on each side, and the span covers only the name: for
            // a two-character name the text is four characters long and the span runs from 1 to 3.
            text.setSpan(new UnderlineSpan(), 1, teacher.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(span, 1, teacher.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            altBuilder.append(text);
        }
        // LinkMovementMethod is needed for the ClickableSpans to receive taps.
        altQuickText.setMovementMethod(LinkMovementMethod.getInstance());
        altQuickText.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        altQuickText.setText(altBuilder);

        SpannableStringBuilder holdBuilder = new SpannableStringBuilder("快速選取：");
        for (int i = 0; i < holdList.length(); i++) {
            JSONObject obj = holdList.optJSONObject(i);
            int teaId = obj.optInt("teaid");
            String dept = obj.optString("dept");
            String teacher = obj.optString("teaname");
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        String deptName = AnnouncementCache.getInstance(NewLeaveAgentApply2.this).getDeptName(dept);
                        String position = ConfigCache.getInstance(NewLeaveAgentApply2.this).getTeacher(teaId).getPosId();
                        getRequestData(NewLeaveAgentApply2.this).put("hold_dept_name", deptName);
                        getRequestData(NewLeaveAgentApply2.this).put("hold_posid", position);
                        getRequestData(NewLeaveAgentApply2.this).put("req_hold", teaId);
                        getRequestData(NewLeaveAgentApply2.this).put("req_hold_name", teacher);
                        getRequestData(NewLeaveAgentApply2.this).put("hold_dept", dept);
                        getAReqEndLabel(NewLeaveAgentApply2.this).setText(deptName);
                        getReqEndTimeLabel(NewLeaveAgentApply2.this).setText(teacher);
                        checkTeacherLeave(String.valueOf(teaId), "hold");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            SpannableString text = new SpannableString(String.format(" %s ", teacher));
            text.setSpan(new UnderlineSpan(), 1, teacher.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            text.setSpan(span, 1, teacher.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holdBuilder.append(text);
        }
        holdQuickText.setMovementMethod(LinkMovementMethod.getInstance());
        holdQuickText.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        holdQuickText.setText(holdBuilder);
    }

    static String getBeginTime(NewLeaveAgentApply2 activity) {
        return activity.beginTime;
    }

    static LeaveAdapter2 getAdapter(NewLeaveAgentApply2 activity) {
        return activity.adapter;
    }

    private void applyLeaveType() {
        try {
            // Starts from the base form and then shows each section that the type's flags require.
            // A classification missing from leaveTypeMap throws at type.optString, and the catch
            // leaves the base form.
            showOtherLeaveForm();
            String reqType = formData.optString("reqclassify_no");
            formData.optString("c14");
            String specType = formData.optString("spec_type");
            filterTypes(reqType);
            JSONObject type = leaveTypeMap.get(reqType);
            Logger.debug(logTag, "leaveType = " + type);
            String limit = type.optString("unit");
            String limitTxt = type.optString("unit_desc");
            String cardText = type.optString("turedate_desc", "事實發生日");
            type.optString("name");
            type.optBoolean("card");
            boolean reqplace = type.optBoolean("reqplace");
            boolean reqsupplytxt = type.optBoolean("reqsupplytxt");
            boolean turedate = type.optBoolean("turedate");
            boolean showc14 = type.optBoolean("showc14");
            boolean spectype = type.optBoolean("spectype");
            boolean apply_cps = type.optBoolean("apply_cps");
            boolean cps = type.optBoolean("cps");
            if (reqplace) {
                placeLayout.setVisibility(View.VISIBLE);
            }
            if (reqsupplytxt) {
                attachmentBox.setVisibility(View.VISIBLE);
            }
            if (turedate) {
                actualDateLayout.setVisibility(View.VISIBLE);
                dayCountLabel.setText(cardText);
                // Classification 14 needs a true date only for sub-type "3", so the row stays
                // hidden until that sub-type is chosen.
                if (reqType.equals("14") && !specType.equals("3")) {
                    actualDateLayout.setVisibility(View.GONE);
                }
            }
            if (showc14) {
                c14BlockLayout.setVisibility(View.VISIBLE);
            }
            // The sub-type row shows only when the type has sub-types to list. Classification 12
            // lists objects instead and clears any object chosen before.
            if (spectype) {
                if (filteredTypes.length() > 0) {
                    abroadEdateLayout.setVisibility(View.VISIBLE);
                }
            } else if (reqType.equals("12")) {
                leaveSubTypeText.setText("選擇喪亡對象");
                if (filteredTypes.length() > 0) {
                    abroadEdateLayout.setVisibility(View.VISIBLE);
                }
                formData.remove("object");
            }
            if (apply_cps) {
                tagLayout.setVisibility(View.VISIBLE);
                if (reqType.equals("15")) {
                    infoLabel.setVisibility(View.VISIBLE);
                    etStartMinute.setVisibility(View.VISIBLE);
                }
            }
            // Comp leave takes its unit from the user's cps_unit and clears the chosen forms,
            // because the hours may have changed. Other types use the per-status limit unit when
            // one was loaded for them.
            if (cps) {
                compBlockLayout.setVisibility(View.VISIBLE);
                limit = addressText;
                formData.put("req_memo", "");
                SpannableString string = new SpannableString("選擇補休單");
                string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
                string.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, 5,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                compText.setText(string);
            } else {
                if (leaveLimitMap.containsKey(reqType)) {
                    limit = leaveLimitMap.get(reqType);
                }
            }
            // Unit codes: 0 minutes, 1 hours, 2 half days, 3 days. Any other value keeps the
            // type's unit_desc as the unit text and leaves the hint unchanged.
            if ("0".equals(limit)) {
                limitTxt = "分鐘";
                hintText.setText("(不足1分鐘，以1分鐘計算)");
            } else if ("1".equals(limit)) {
                limitTxt = "小時";
                hintText.setText("(不足1小時，以1小時計算)");
            } else if ("2".equals(limit)) {
                limitTxt = "半天";
                hintText.setText("(不足半天，以半天計算)");
            } else if ("3".equals(limit)) {
                limitTxt = "天";
                hintText.setText("(不足1天，以1天計算)");
            }
            minUnitText.setText(String.format("最小單位：%s", limitTxt));
            // Collects the reasons of this classification. The reason row shows only if at least
            // one exists.
            extraList = new JSONArray();
            for (int i = 0; i < attachmentList.length(); i++) {
                JSONObject obj = attachmentList.optJSONObject(i);
                if (obj.optString("reqtype").equals(reqType)) {
                    extraList.put(obj);
                    reasonLayout.setVisibility(View.VISIBLE);
                }
            }
            // A saved reason that matches a listed one is shown as the choice, with the free text
            // cleared and hidden. Otherwise it stays as free text.
            String reason = formData.optString("req_reason");
            if (!StringUtil.isBlank(reason)) {
                reasonEdit.setText(reason);
                if (extraList.length() > 0) {
                    for (int i = 0; i < extraList.length(); i++) {
                        JSONObject obj = extraList.optJSONObject(i);
                        String label = obj.optString("reason");
                        if (reason.equals(label)) {
                            reasonText.setText(label);
                            reasonEdit.setText("");
                            reasonEdit.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            }
            if (reqType.equals("14")) {
                allowSubstituteBox.setVisibility(View.VISIBLE);
            } else {
                allowSubstituteBox.setVisibility(View.GONE);
            }
            // These four classifications hide the memo row, matching validateAndSubmit, which
            // sends no memo for them.
            if (!reqType.equals("17") && !reqType.equals("27") && !reqType.equals("28") && !reqType.equals("29")) {
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
            checkDuplicateLeave();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getEndTime(NewLeaveAgentApply2 activity) {
        return activity.endTime;
    }

    static ImageView getIconView(NewLeaveAgentApply2 activity) {
        return activity.iconView;
    }

    private void filterTypes(String reqType) {
        // Keeps the sub-types of reqType in extraArray order. For classification 12 the object
        // list replaces the result.
        filteredTypes = new JSONArray();
        for (int i = 0; i < extraArray.length(); i++) {
            JSONObject obj = extraArray.optJSONObject(i);
            if (obj.optString("no").equals(reqType)) {
                filteredTypes.put(obj);
            }
        }
        if (reqType.equals("12")) {
            filteredTypes = approverArray;
        }
    }

    static int getC14Selected(NewLeaveAgentApply2 activity) {
        return activity.c14Index;
    }

    static int getSelectedCount(NewLeaveAgentApply2 activity) {
        return activity.selectedCount;
    }

    private void refreshAdapter() {
        // Hides the button row first. Rows bound as selected show it again.
        attachmentRow.setVisibility(View.GONE);
        if (adapter == null) {
            attachmentRecycler.setLayoutManager(new LinearLayoutManager(this));
            adapter = new LeaveAdapter2(this);
            attachmentRecycler.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    static CheckBox getConfirmCheckBox(NewLeaveAgentApply2 activity) {
        return activity.confirmCheckBox;
    }

    static int getSelectedPosition(NewLeaveAgentApply2 activity) {
        return activity.selectedPosition;
    }

    private void bindTagLayout(TagFlowLayout view, String type) {
        List<String> items = new ArrayList<>();
        switch (type) {
            case "req_supply":
                JSONArray supplies = SessionStore.getItems();
                String[] labels = new String[supplies.length()];
                for (int i=0; i < supplies.length(); i++) {
                    labels[i] = supplies.optJSONObject(i).optString("label");
                }
                items.addAll(Arrays.asList(labels));
                break;
            case "c14":
                items.addAll(Arrays.asList(c14Labels));
                break;
            case "abroad_place":
                items.addAll(Arrays.asList(abroadNations));
                break;
            case "ctc":
                // The ctc tags use cardItems itself rather than a copy, so the adapter positions
                // and getSelectedKeys index the same list.
                items = cardItems;
                break;
        }
        view.setAdapter(new TagAdapter<String>(items) {

            @Override
            public void onSelected(int position, View view) {
                // Stores the tapped index, or for ctc toggles the tapped date, then
                // notifyDataChanged redraws every tag with the new highlight.
                super.onSelected(position, view);
                switch (type) {
                    case "c14":
                        setCountryIndex(NewLeaveAgentApply2.this, position);
                        break;
                    case "abroad_place":
                        setSelectedIndex(NewLeaveAgentApply2.this, position);
                        break;
                    case "req_supply":
                        setRegionIndex(NewLeaveAgentApply2.this, position);
                        break;
                    case "ctc":
                        // toggle the tapped item in the chosen list
                        String key = (String) getSelectedKeys(NewLeaveAgentApply2.this).get(position);
                        if (getFixedKeys(NewLeaveAgentApply2.this).contains(key)) {
                            getFixedKeys(NewLeaveAgentApply2.this).remove(key);
                        } else {
                            getFixedKeys(NewLeaveAgentApply2.this).add(key);
                        }
                        Logger.debug(getLogTag(NewLeaveAgentApply2.this), "ctcArray = " + getSelectedKeys(NewLeaveAgentApply2.this));
                        Logger.debug(getLogTag(NewLeaveAgentApply2.this), "ctcIndex = " + getFixedKeys(NewLeaveAgentApply2.this));
                        break;
                }
                notifyDataChanged();
            }

            @Override
            public View getView(FlowLayout parent, int position, String t) {
                View view = getInflater(NewLeaveAgentApply2.this).inflate(R.layout.item_type1, parent, false);
                LinearLayout item = view.findViewById(R.id.layout);
                ImageView img = view.findViewById(R.id.img);
                AlleTextView text = view.findViewById(com.youth.banner.R.id.text);
                text.setText(t);
                // Redrawing the chosen c14 tag also writes the request: index 0 sets c14 "1",
                // hides the abroad block and shows the travel-card block with its dates; any other
                // index sets c14 "0", hides the travel-card block and shows the abroad block.
                // Because this runs inside getView, it runs again on every redraw.
                if (type.equals("c14") && getC14Selected(NewLeaveAgentApply2.this) == position) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    item.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                    try {
                        if (getC14Selected(NewLeaveAgentApply2.this) == 0) {
                            getRequestData(NewLeaveAgentApply2.this).put("c14", "1");
                            getAbroadBlockLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getCtcBlockLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                            invokeBuildCtcDates(NewLeaveAgentApply2.this);
                        } else {
                            getRequestData(NewLeaveAgentApply2.this).put("c14", "0");
                            getCtcBlockLayout(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                            getAbroadBlockLayout(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (type.equals("abroad_place") && getAbroadNationIndex(NewLeaveAgentApply2.this) == position) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    item.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                } else if (type.equals("ctc") && getFixedKeys(NewLeaveAgentApply2.this).contains(getSelectedKeys(NewLeaveAgentApply2.this).get(position))) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    item.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    img.setVisibility(View.VISIBLE);
                } else if (type.equals("req_supply") && getSupplyIndex(NewLeaveAgentApply2.this) == position) {
                    text.setTextColor(Color.parseColor("#ffffff"));
                    item.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    setRemark(NewLeaveAgentApply2.this, text.getText().toString());
                    img.setVisibility(View.VISIBLE);
                } else {
                    text.setTextColor(Color.parseColor("#a8a8a8"));
                    item.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    img.setVisibility(View.GONE);
                }
                return view;
            }
        });
    }

    private void showDialog(String title, String message) {
        // One OK button, and the dialog cannot be closed by tapping outside it.
        try {
            new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestLeaveInfo() {
        try {
            JSONObject params = new JSONObject();
            params.put("angular", "1");
            new ApiClient(this).loadLeaveInfo(config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void uploadFile(String path, int code) {
        // The dialog stays open until the answer reaches onSuccess or onFailure, both of which
        // dismiss it.
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        try {
            if (config.isNetworkAvailable(this)) {
                JSONObject params = new JSONObject();
                // The upload code travels with the request. onSuccess expects the answer name
                // uploadData_<code> to file the returned path.
                params.put("file", path);
                new FileUploadRequest(this).upload(config.getTargetUrlBase(), params, config.getAuthCode(), path, code);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPicked(String datePicked, String tag) {
        // Called by PickerDialogs. The tag names the field the picked value belongs to.
        Logger.log(logTag, "date = " + datePicked + ", tag = " + tag);

        String readable = DateUtil.format(datePicked, true, "yyyy-MM-dd(E)");
        String readableWithTime = DateUtil.format(datePicked, true, "yyyy-MM-dd(E) HH:mm");
        // The time-span mode decides which shift times are appended. An unset mode counts as all
        // day.
        String dayType = formData.optString("allday", "0");

        try {
            switch (tag) {
                case "leave_sdate":
                    // 請假開始時間
                    switch (dayType) {
                        case "0":
                            // 整天
                            formData.put("req_start", String.format("%s%s%s", datePicked.substring(0, 8), startHour, startMinute));
                            formData.put("req_end", String.format("%s%s%s", datePicked.substring(0, 8), endHour, endMinute));
                            break;
                        case "1":
                            // 半天
                            formData.put("req_start", String.format("%s%s%s", datePicked.substring(0, 8), startHour, startMinute));
                            formData.put("req_end", String.format("%s%s%s", datePicked.substring(0, 8), amDetachHour, amDetachMinute));
                            break;
                        case "2":
                            // 下午
                            formData.put("req_start", String.format("%s%s%s", datePicked.substring(0, 8), afternoonStartHour, afternoonStartMinute));
                            formData.put("req_end", String.format("%s%s%s", datePicked.substring(0, 8), endHour, endMinute));
                            break;
                        case "3":
                            // 時間
                            formData.put("req_start", datePicked.substring(0, 12));
                            break;
                    }
                    cancelLabel.setText(dayType.equals("3") ? readableWithTime : readable);
                    checkDuplicateLeave();
                    break;
                case "leave_edate":
                    // 請假結束時間
                    formData.put("req_end", datePicked);
                    helpLabel.setText(dayType.equals("3") ? readableWithTime : readable);
                    checkDuplicateLeave();
                    break;
                case "true_date":
                    // 補休日期
                    formData.put("turedate", datePicked);
                    hourCountLabel.setText(readable);
                    break;
                case "abroad_sdate":
                    // 出國開始日期
                    formData.put("go_abroad_sdate", datePicked);
                    abroadStartDateText.setText(readable);
                    break;
                case "abroad_edate":
                    // 出國結束日期
                    formData.put("go_abroad_edate", datePicked);
                    abroadEndDateText.setText(readable);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject data, String tag) {
        // The upload dialog closes on any failure.
        loadingDialog2.dismiss();
        String serverMessage;
        if (data.has("message")) {
            serverMessage = data.optString("message");
        } else {
            serverMessage = getString(R.string.unkoown_error);
        }
        // Keeps the text after the first colon, so "code:text" shows "text". Without a colon
        // indexOf gives -1 and the whole message is kept.
        String errorKey = serverMessage.substring(serverMessage.indexOf(":") + 1);
        // A message mentioning 白名單 is replaced by the list of allowed file extensions.
        if (errorKey.contains("白名單")) {
            errorKey = "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳";
        }

        showDialog(getString(R.string.error), errorKey);
    }

    /**
     * 老師輸入完畢請假資料後，會主動送出搜尋，查詢是否有重複的請假資料
     */
    protected void checkDuplicateLeave() {
        // Skipped while fillFormFromData is setting fields, so one check runs after the form is
        // complete.
        if (!dataReady) {
            return;
        }
        try {
            String reqStart = formData.optString("req_start");
            String reqEnd = formData.optString("req_end");
            String leaveClassify = formData.optString("reqclassify_no");
            String reqDayType = formData.optString("allday");
            String c14Content = formData.optString("c14");

            // For the three fixed modes, each stamp is rebuilt from its date part and the mode's
            // shift times. A custom span keeps the times the user picked.
            switch (reqDayType) {
                case "0":
                    // 整天
                    formData.put("req_start", String.format("%s%s%s", reqStart.substring(0, 8), startHour, startMinute));
                    formData.put("req_end", String.format("%s%s%s", reqEnd.substring(0, 8), endHour, endMinute));
                    break;
                case "1":
                    // 半天
                    formData.put("req_start", String.format("%s%s%s", reqStart.substring(0, 8), startHour, startMinute));
                    formData.put("req_end", String.format("%s%s%s", reqEnd.substring(0, 8), amDetachHour, amDetachMinute));
                    break;
                case "2":
                    // 下午
                    formData.put("req_start", String.format("%s%s%s", reqStart.substring(0, 8), afternoonStartHour, afternoonStartMinute));
                    formData.put("req_end", String.format("%s%s%s", reqEnd.substring(0, 8), endHour, endMinute));
                    break;
            }

            reqStart = formData.optString("req_start");
            reqEnd = formData.optString("req_end");
            // For classification 1 with the first c14 tag, the travel-card dates follow each
            // change of dates.
            if (leaveClassify.equals("1") && c14Index == 0) {
                buildCtcDates();
            }


            if (leaveClassify.equals("")) {
                showDialog(getString(R.string.notice), "請選擇假別");
                return;
            }

            // A reversed range is only logged here. validateAndSubmit reports it to the user.
            if (Long.parseLong(reqStart) > Long.parseLong(reqEnd)) {
                Logger.log(logTag, "請假日期設定錯誤");
                return;
            }

            loadingDialog2.setMessage(getString(R.string.leave_agent_loading_check_dul));
            loadingDialog2.show();

            JSONObject params = new JSONObject();
            params.put("start_date", reqStart.substring(0, 8));
            params.put("end_date", reqEnd.substring(0, 8));
            params.put("cycle_day_str", "");
            params.put("day_type", reqDayType);

            // Only a custom span sends hours and minutes, taken from positions 8–10 and 10–12 of
            // the 12-character stamps.
            if ("3".equals(reqDayType)) {
                params.put("start_hr", reqStart.substring(8, 10));
                params.put("end_hr", reqEnd.substring(8, 10));
                params.put("start_min", reqStart.substring(10, 12));
                params.put("end_min", reqEnd.substring(10, 12));
            }

            String holidayFlag = holidayCheckBox.isChecked() ? "1" : "";
            params.put("holiday", holidayFlag);

            String breakFlag = checkCountBreak.isChecked() ? "1" : "";
            params.put("count_break", breakFlag);
            // The user's leave status is sent as no, alongside the classification.
            params.put("no", leaveStatus);
            params.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            params.put("reqclassify_no", leaveClassify);
            params.put("angular", "1");

            new ApiClient(this).checkDuplicate(config.getTargetUrlBase(), params, config.getAuthCode());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestAttendanceByDate() {
        try {
            // Asks for today's shift times, which fill the start and end parts of every stamp.
            JSONObject params = new JSONObject();
            String strDate = DateUtil.todayString(8);
            params.put("method", "attdetbydate");
            params.put("leavestatue", leaveStatus);
            params.put("date", strDate);
            new ApiClient(this).loadAttendanceByDate("getAttdetbydate", config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestDialogReqout() {
        // Sends the search text only when it is not blank, so an empty search lists every visible
        // external teacher.
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        try {
            JSONObject params = new JSONObject();
            params.put("only_visible", "1");
            params.put("angular", "1");
            if (!StringUtil.isBlank(keyword)) {
                params.put("keyword", keyword);
            }
            new ApiClient(this).loadDialogReqout("getDialogReqout", config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void requestDialogTeainfo() {
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        try {
            JSONObject params = new JSONObject();
            params.put("subdate", "1");
            params.put("angular", "1");
            if (!StringUtil.isBlank(keyword)) {
                params.put("keyword", keyword);
            }

            new CommonApi(this).loadTeaInfo("getDialogTeainfo", config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A picked file is attached only if its resolved path exists on the device. Otherwise
            // an error dialog shows.
            case 9973:
                if (data != null) {
                    Uri uri = data.getData();
                    String path = FileUtil.getPath(this, uri);

                    File file = new File(path);
                    if (file.exists()) {
                        addAttachmentView(path);
                    } else {
                        showDialog(getString(R.string.error), "找不到檔案");
                    }
                }
                break;
            case 101:
                // Accepts only result codes of 1 or more, which excludes RESULT_OK (-1) and
                // RESULT_CANCELED (0).
                if (resultCode > 0) {
                    try {
                        String memo = data.getStringExtra("req_memo");
                        int total = data.getIntExtra("total_need", 0);
                        formData.put("req_memo", memo);

                        // The total is in hours, with 8 hours to a day: 20 shows as 2日4時 and 7 as
                        // 0日7時.
                        String msgRem = String.format("  %s(%s日%s時)", "已選擇補休單", total / 8, total % 8);
                        Bitmap bt = BitmapFactory.decodeResource(getResources(), R.drawable.icon_correct_green);
                        bt = ImageCapture.scaleBitmap(bt, (int) getResources().getDimension(R.dimen.pic_size_half));

                        ImageSpan imageSpan = new ImageSpan(this, bt, DynamicDrawableSpan.ALIGN_BASELINE);
                        SpannableString spanString = new SpannableString(msgRem);

                        UnderlineSpan uSpan = new UnderlineSpan();
                        spanString.setSpan(uSpan, 0, msgRem.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        ForegroundColorSpan cSpan = new ForegroundColorSpan(Color.parseColor("#09b7b7"));
                        spanString.setSpan(cSpan, 0, msgRem.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        spanString.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        compText.setText(spanString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 9981:
                // The camera result uses the file prepared by openCamera. The photo is processed
                // before its path is attached.
                if (resultCode == RESULT_OK) {
                    if (cameraFile != null) {
                        imageLoader.processPhoto(cameraFile);
                        addAttachmentView(cameraFile.getAbsolutePath());
                    } else {
                        showDialog(getString(R.string.error), "請重新嘗試");
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers itself with the app before the layout is set and the data starts
        // loading.
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_new_leave_agent_apply2);

        initData();
    }

    protected void requestLeaveTypes() {
        try {
            JSONObject params = new JSONObject();
            // getreqlimitday asks for the per-status limits that the getLeaveType answer returns
            // as reqlimitdays.
            params.put("getreqlimitday", "1");
            params.put("angular", "1");
            new ApiClient(this).loadLeaveTypes("getLeaveType", config.getTargetUrlBase(), params, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依目前的請假身分（leaveStatus）載入可選的特別假別。
     */
    protected void loadSpecTypes() {
        // Sub-types depend on leaveStatus, so this is sent only after getTeaStatus has set it.
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "spectype");
            jsonObject.put("leavestatue", leaveStatus);
            jsonObject.put("angular", "1");
            new ApiClient(this).requestLeaveData("getSpectype", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入請假類別對象清單。
     */
    protected void loadReqclassify12object() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "reqclassify12object");
            jsonObject.put("angular", "1");
            new ApiClient(this).requestLeaveData("getReqclassify12object", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 檢查指定教師在本次請假期間是否也已請假。
     *
     * @param teacherId 教師 ID
     * @param role      代理角色，會接在回應名稱 getReqleaveTool_ 之後
     */
    protected void checkTeacherLeave(String teacherId, String role) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("angular", "1");
            jsonObject.put("method", "checkTeacherHasLeave");
            // date_info is whatever the last req_cycle_date answer held, and stays empty until one
            // arrives.
            jsonObject.put("date_info", dateInfo);
            jsonObject.put("teaid", teacherId);
            new ApiClient(this).requestReqleaveTool(String.format("getReqleaveTool_%s", role),
                    config.getTargetUrlBase(), jsonObject, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入外聘教師清單。
     */
    protected void loadReqout() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("only_visible", "1");
            jsonObject.put("angular", "1");
            new ApiClient(this).requestReqout("getReqout", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入請假事由清單。
     */
    protected void loadReqreason() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("angular", "1");
            new ApiClient(this).requestReqreason("getReqreason", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依 API 名稱分派回應資料並更新畫面。
     */
    @Override
    public void onSuccess(JSONArray responseData, String apiName, JSONObject extraData)
            throws JSONException {
        Logger.log(logTag, "ApiName = " + apiName + " para = " + responseData + " extra = " + extraData);
        // The small loading dialog closes on every answer, including answers it was not shown for.
        loadingDialog2.dismiss();
        switch (apiName) {
            // 取得簡單的老師資訊 - 以便之後選擇內聘教師詳細資訊
            case "getDialogTeainfo":
                if (responseData.length() > 0) {
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject mJsonObject = responseData.optJSONObject(i);
                        // Appends to the internal list. The tab click cleared it before the
                        // request.
                        approverCandidates.add(mJsonObject);
                    }
                }
                setApproverAdapter(approverCandidates, "內聘教師");
                break;
            // 取得老師額外資訊與狀態
            case "getTeaStatus":
                if (responseData.length() > 0) {
                    JSONObject responseJson = responseData.getJSONObject(0);
                    // leaveStatus has to be set before the three follow-up requests, because the
                    // sub-type and shift requests send it and the leave-type answer filters the
                    // limits by it.
                    addressText = responseJson.optString("cps_unit");
                    leaveStatus = responseJson.optString("leavestatue");
                    requestLeaveTypes();
                    loadSpecTypes();
                    requestAttendanceByDate();
                } else {
                    SessionStore.showStatusDialog(this, "getTeaStatus");
                }
                // Missing quick-pick arrays become empty ones, so the links show just the 快速選取：
                // prefix.
                altList = extraData.optJSONArray("req_alts") == null ? new JSONArray()
                        : extraData.optJSONArray("req_alts");
                holdList = extraData.optJSONArray("req_holds") == null ? new JSONArray()
                        : extraData.optJSONArray("req_holds");
                buildQuickSelectLinks();
                onLoadStep();
                break;
            // 取得請假類別對象
            case "getReqclassify12object":
                approverArray = extraData.optJSONArray("reqclassify12object");
                onLoadStep();
                break;
            // 取得外聘教師
            case "getDialogReqout":
                if (responseData.length() > 0) {
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject mJsonObject = responseData.optJSONObject(i);
                        approverPending.add(mJsonObject);
                    }
                }
                setApproverAdapter(approverPending, "外聘教師");
                break;
            // 取得代課課表
            case "getSubstituteClassSchedule":
                String lastDate = "";
                // Rows arrive per date. A change of lsn_date from the previous row starts a new
                // list under that date, and every row is also appended in order to eventDateLayout
                // for the adapter.
                leaveRecordsByType.clear();
                eventDateLayout.clear();
                if (responseData.length() > 0) {
                    // VISIBLE 代課教師;
                    substituteLayout.setVisibility(View.VISIBLE);
                    ArrayList<JSONObject> mArrayList = new ArrayList<>();
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject responseArr = responseData.optJSONObject(i);
                        String tempDate = responseArr.optString("lsn_date");
                        if (!lastDate.equals(tempDate)) {
                            mArrayList = new ArrayList<>();
                            lastDate = tempDate;
                        }
                        mArrayList.add(responseArr);
                        leaveRecordsByType.put(lastDate, mArrayList);

                        eventDateLayout.add(responseArr);
                    }
                    // The section opens only when there are lessons to cover. Otherwise it stays
                    // hidden.
                    refreshAdapter();
                } else {
                    // GONE 代課教師;
                    substituteLayout.setVisibility(View.GONE);
                }
                Logger.log(logTag, "substituteClassSchedule_Maps = " + leaveRecordsByType);
                Logger.log(logTag, "substituteClassSchedule_Lists = " + eventDateLayout);
                break;
            // 取得不可代課教師
            case "getUnavailableSubTeacherList":
                // Maps each unavailable teacher by teaid, the key both candidate lists look up.
                // The dialog opens once the map is filled.
                deptMap.clear();
                if (responseData.length() > 0) {
                    for (int i = 0; i < responseData.length(); i++) {
                        JSONObject responseJson = responseData.optJSONObject(i);
                        lastDate = responseJson.optString("teaid");
                        deptMap.put(lastDate, responseJson);
                    }
                }
                showChooseSubstituteDialog();
                break;
            // 取得各種單位與狀態資訊
            case "getSchposition":
                approverRecords = responseData;
                onLoadStep();
                break;
            // 取得職務代號的假別
            case "getSpectype":
                // In edit mode, shows the label of the saved sub-type once the sub-types are
                // known.
                extraArray = extraData.has("spectypes") ? extraData.optJSONArray("spectypes")
                        : new JSONArray();
                lastDate = formData.optString("reqclassify_no");
                String specTypeTemp = formData.optString("spec_type");
                // 若假別不為空進行檢索
                if (!StringUtil.isBlank(lastDate) && !StringUtil.isBlank(specTypeTemp)) {
                    for (int i = 0; i < extraArray.length(); i++) {
                        JSONObject mJSONObject = extraArray.optJSONObject(i);
                        String specTypeNameTemp = mJSONObject.optString("label");
                        String specTypeTemp2 = mJSONObject.optString("value");
                        String classificationTemp = mJSONObject.optString("no");
                        if (lastDate.equals(classificationTemp) && specTypeTemp.equals(specTypeTemp2)) {
                            leaveSubTypeText.setText(specTypeNameTemp);
                        }
                    }

                }
                onLoadStep();
                break;
            // 取得當日上下班打卡時間
            case "getAttdetbydate":
                JSONObject attDet = extraData.has("attdetobj") ? extraData.optJSONObject("attdetobj")
                        : new JSONObject();
                String shiftNameTemp = attDet.optString("name");
                // The shift times from this answer feed every stamp. The text reads like "(name
                // 08:00~12:00,13:00~17:00)".
                startHour = attDet.optString("am_attatch_hr");
                startMinute = attDet.optString("am_attatch_min");
                amDetachHour = attDet.optString("am_detatch_hr");
                amDetachMinute = attDet.optString("am_detatch_min");
                // The afternoon starts at pm_attatch and the day ends at pm_detatch.
                afternoonStartHour = attDet.optString("pm_attatch_hr");
                afternoonStartMinute = attDet.optString("pm_attatch_min");
                endHour = attDet.optString("pm_detatch_hr");
                endMinute = attDet.optString("pm_detatch_min");
                attendanceText.setText(String.format("(%s %s:%s~%s:%s,%s:%s~%s:%s)",
                        shiftNameTemp, startHour, startMinute, amDetachHour, amDetachMinute, afternoonStartHour,
                        afternoonStartMinute, endHour, endMinute));
                onLoadStep();
                break;
            // 時間確認與時數統計
            case "req_cycle_date":
                // 重置時數、更新日期資訊、更新重複請假日期
                altPosCount = 0;
                dateInfo = responseData;
                String repeatTemp = "";
                // 時數計算，每日以 8 小時計
                for (int i = 0; i < responseData.length(); i++) {
                    JSONObject jsonObject = responseData.getJSONObject(i);
                    String date = jsonObject.optString("date"); // 日期
                    int totalDays = jsonObject.optInt("total_days"); // 總共幾天
                    int totalHours = jsonObject.optInt("total_hours"); // 總共幾小時
                    // Each row adds its days times 8 plus its hours. Rows of (1 day, 0 h) and (0
                    // days, 4 h) give 12, shown as "1日 4小時".
                    altPosCount = altPosCount + (totalDays * 8) + totalHours;
                    // A row carrying can_leave marks a date already on leave. The dates are joined
                    // with 、 into one notice.
                    if (jsonObject.has("can_leave")) {
                        String repeatDate = DateUtil.formatDate(date, true, "yyyy-MM-dd(E)");
                        if (repeatTemp.equals(""))
                            repeatTemp = repeatTemp.concat(repeatDate);
                        else
                            repeatTemp = repeatTemp.concat("、" + repeatDate);
                    }
                }
                if (!repeatTemp.equals(""))
                    showDialog(getString(R.string.notice), String.format("%s重複請假", repeatTemp));
                // 送出紀錄的資訊欄位
                c14Options = new JSONArray();
                JSONObject jNew = new JSONObject();
                String reqStart = formData.optString("req_start");
                String reqEnd = formData.optString("req_end");
                String typeTemp = formData.optString("allday");
                // The summary record uses the same 8-hour day: 12 hours give total_day 1 and
                // total_hour 4.
                jNew.put("total_day", altPosCount / 8);
                jNew.put("total_hour", altPosCount % 8);
                jNew.put("day_type", typeTemp);
                jNew.put("start_date", reqStart.substring(0, 8));
                jNew.put("end_date", reqEnd.substring(0, 8));
                if ("3".equals(typeTemp)) {// 小時請假時，另外帶入起訖時分
                    jNew.put("start_hour", reqStart.substring(8, 10));
                    jNew.put("end_hour", reqEnd.substring(8, 10));
                    jNew.put("start_min", reqStart.substring(10, 12));
                    jNew.put("end_min", reqEnd.substring(10, 12));
                }
                c14Options.put(jNew);

                // 顯示請假總時數
                errorLabel.setText(
                        String.format("%s日 %s小時", altPosCount / 8, altPosCount % 8));

                // New dates may clash with an agent chosen earlier, so both agents are checked
                // again.
                if (formData.has("req_alt"))
                    // 檢查職代是否已請假
                    checkTeacherLeave(formData.optString("req_alt"), "alt");
                if (formData.has("req_hold"))
                    // 檢查導代是否已請假
                    checkTeacherLeave(formData.optString("req_hold"), "hold");

                // The lessons to cover depend on the dates, so the schedule reloads after each
                // count.
                loadSubstituteSchedule();
                break;
            // 取得假別
            case "getLeaveType":
                leaveTypes = responseData;
                // Rebuilt on each answer, so types dropped by the server do not stay reachable by
                // their no.
                leaveTypeMap = new HashMap<>();
                for (int i = 0; i < responseData.length(); i++) {
                    JSONObject jsonObject = responseData.optJSONObject(i);
                    String type = jsonObject.optString("no");
                    leaveTypeMap.put(type, jsonObject);
                }
                JSONArray jArr = extraData.getJSONArray("reqlimitdays");
                this.leaveLimitMap = new HashMap<>();
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jObj = jArr.getJSONObject(i);
                    String classify = jObj.has("no") ? jObj.getString("no") : "";
                    String statue = jObj.has("statue_no") ? jObj.getString("statue_no") : "";
                    String unit = jObj.has("unit") ? jObj.getString("unit") : "";

                    // Only limits for the user's own leave status are kept, and a row without a
                    // unit is ignored.
                    if (jObj.has("unit") && leaveStatus.equals(statue))
                        leaveLimitMap.put(classify, unit);

                }
                onLoadStep();
                break;
            // 代課教師必要性
            case "reruireAlt":
                if (responseData.length() > 0)
                    altEssential = responseData.optJSONObject(0).optBoolean("is_req_alt_essential");
                onLoadStep();
                break;
            case "newReqleave":
            case "setReqleave":
                JSONObject responseJson = responseData.length() > 0 ? responseData.optJSONObject(0)
                        : new JSONObject();
                // A value of 1 or more is success: a toast for save or send, RESULT_OK to the
                // caller, and the screen closes. A value of 0 shows the server's error, and
                // negative values show nothing.
                int saveResult = responseJson.optInt("value");
                if (saveResult >= 1) {
                    if (formData.optInt("catagory") == 1)
                        Toast.makeText(this, R.string.leave_agent_leave_save_success, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, R.string.leave_agent_leave_insert_success, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    close();
                } else if (saveResult == 0) {
                    String errorTemp1 = extraData.optString("message");
                    String errorTemp2 = extraData.optString("error_message");
                    JSONArray errorTemp3 = extraData.optJSONArray("error_messages");
                    String errorResult = "";
                    if (!StringUtil.isBlank(errorTemp1)) {
                        errorResult = errorTemp1;
                    } else if (!StringUtil.isBlank(errorTemp2)) {
                        errorResult = errorTemp2;
                    } else if (errorTemp3 != null && errorTemp3.length() > 0) {
                        // The error array loses its quotes and brackets, so ["a","b"] shows as
                        // a,b.
                        errorResult = errorTemp3.toString().replaceAll("\"", "").replaceAll("\\[", "")
                                .replaceAll("]", "");
                    } else {
                        errorResult = getString(R.string.unkoown_error);
                    }
                    showDialog(getString(R.string.error), errorResult);
                }
                break;
            case "getReqreason":
                attachmentList = responseData;
                onLoadStep();
                break;
            case "getReqout":
                attachmentArray = responseData;
                onLoadStep();
                break;
            case "getReqleaveTool_alt":
                // Each warning names the teacher from its own name label.
                if (responseData.length() > 0 && !responseData.optJSONObject(0).optBoolean("is_at_school"))
                    showDialog(getString(R.string.notice),
                            String.format("%s於您的請假時間內已請假，無法擔任職代", altNameText.getText().toString()));
                break;
            case "getReqleaveTool_hold":
                if (responseData.length() > 0 && !responseData.optJSONObject(0).optBoolean("is_at_school"))
                    showDialog(getString(R.string.notice),
                            String.format("%s於您的請假時間內已請假，無法擔任導代", holdNameText.getText().toString()));
                break;
            default:
                // Upload answers are named uploadData_<code>: uploadData_2 splits into
                // "uploadData" and "2". Codes 1–3 fill file1–file3 and code 4 fills
                // go_abroad_file.
                String[] apiNames = apiName.split("_");
                String uploadTarget = apiNames[1];
                if (apiNames[0].equals("uploadData")) {
                    if (Integer.parseInt(uploadTarget) <= 3) {// 一般檔案上傳
                        loadedCount = loadedCount - 1;
                        if (responseData.length() > 0) {
                            JSONObject jsonObject = responseData.getJSONObject(0);
                            if (!jsonObject.isNull("file_list")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("file_list");
                                if (jsonArray.length() > 0) {
                                    JSONObject fileObject = jsonArray.getJSONObject(0);
                                    if (!fileObject.isNull("filefullpath")) {
                                        String filePath = fileObject.getString("filefullpath");
                                        // Everything before the first /central is dropped, so the
                                        // stored path begins with /central, the form that the
                                        // confirm handler later sends without uploading it again.
                                        filePath = filePath.substring(filePath.indexOf("/central"));
                                        leaveDetailJson.put("file" + uploadTarget, filePath);
                                    }
                                }
                            }
                        }
                    } else if (Integer.parseInt(uploadTarget) == 4) {// 出國附件
                        abroadSelected = abroadSelected - 1;
                        if (responseData.length() > 0) {
                            JSONObject jsonObject = responseData.getJSONObject(0);
                            if (!jsonObject.isNull("file_list")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("file_list");
                                if (jsonArray.length() > 0) {
                                    JSONObject fileObject = jsonArray.getJSONObject(0);
                                    if (!fileObject.isNull("filefullpath")) {
                                        String filePath = fileObject.getString("filefullpath");
                                        filePath = filePath.substring(filePath.indexOf("/central"));
                                        leaveDetailJson.put("go_abroad_file", filePath);
                                    }
                                }
                            }
                        }
                    }
                    // 所有附件上傳完成後才送出請假
                    if (loadedCount == 0 && abroadSelected == 0)
                        submitLeave();
                }
                break;
        }
    }

    /**
     * 載入學校職務資料。
     */
    protected void loadSchPosition() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("angular", "1");
            new CommonApi(this).loadSchPosition("getSchposition", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依本次請假日期取得需要代課的課表。
     */
    protected void loadSubstituteSchedule() {
        try {
            // Asks for the lessons the teacher leaves uncovered on the counted dates. An empty
            // answer hides the substitute section.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            jsonObject.put("date_info", dateInfo);
            jsonObject.put("angular", "1");
            new ApiClient(this).requestSubstituteClassSchedule("getSubstituteClassSchedule",
                    config.getTargetUrlBase(), jsonObject, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入教師狀態，含現有的職代與導代資訊。
     */
    protected void loadTeaStatus() {
        try {
            JSONObject jsonObject = new JSONObject();
            // getAltAndHoldInfo requests the req_alts and req_holds arrays used for the quick
            // links.
            jsonObject.put("atschool", "1");
            jsonObject.put("getAltAndHoldInfo", "1");
            jsonObject.put("teaid", Integer.parseInt(teacherInfo.getTeacherId()));
            jsonObject.put("angular", "1");
            new ApiClient(this).requestTeaStatus("getTeaStatus", config.getTargetUrlBase(), jsonObject,
                    config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 依勾選的課表時段查詢無法代課的教師。
     */
    protected void loadUnavailableSubTeachers() {
        loadingDialog2.setMessage(getString(R.string.loading));
        loadingDialog2.show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("method", "getUnavailableSubTeacherList2");
            jsonObject.put("angular", "1");
            JSONArray jsonArray = new JSONArray();
            // Only selected lessons are sent, each as its date, lesson and class. With none
            // selected the array is empty.
            for (JSONObject layoutJsonObject : eventDateLayout) {
                if (layoutJsonObject.optBoolean("is_select")) {// 只要勾選起來的課表時間
                    JSONObject jsonObjectInner = new JSONObject();
                    jsonObjectInner.put("org_date", layoutJsonObject.optString("lsn_date"));
                    jsonObjectInner.put("lesson", layoutJsonObject.optString("lesson"));
                    jsonObjectInner.put("clsno", layoutJsonObject.optString("clsno"));
                    jsonArray.put(jsonObjectInner);
                }
            }
            jsonObject.put("jary", jsonArray);
            new ApiClient(this).requestReqleaveTool("getUnavailableSubTeacherList", config.getTargetUrlBase(),
                    jsonObject, config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 將請假資料與代課課表送出，編輯模式時更新，否則新增。
     */
    protected void submitLeave() {
        try {
            // Every lesson row is sent, selected or not, with any substitute assigned to it. A
            // second submit sends the same rows again.
            JSONArray eventListArray = new JSONArray();
            if (eventDateLayout.size() > 0) {
                for (JSONObject layout : eventDateLayout) {
                    eventListArray.put(layout);
                }
            }
            leaveDetailJson.put("switch_info", eventListArray);
            leaveDetailJson.put("angular", "1");
            ApiClient mApiClient = new ApiClient(this);
            if (isEditMode)
                mApiClient.requestSetReqleave("setReqleave", config.getTargetUrlBase(), leaveDetailJson,
                        config.getAuthCode());
            else
                mApiClient.requestNewReqleave("newReqleave", config.getTargetUrlBase(), leaveDetailJson,
                        config.getAuthCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 代課堂次清單
    class LeaveAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Draws the lessons of eventDateLayout for the substitute section. Ticking a row marks it
         * for the next substitute choice.
         */
        Context context;
        private final LayoutInflater inflater;
        public LeaveAdapter2(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);

        }

        static void syncHintVisibility(LeaveAdapter2 adapter) {
            // Static entry to updateHintVisibility for callers outside the adapter.
            adapter.updateHintVisibility();
        }

        // 有任何堂次被選取時才顯示下方群組
        private void updateHintVisibility() {
            // The button row stays visible while at least one lesson is ticked.
            attachmentRow.setVisibility(View.GONE);
            for (JSONObject item : (ArrayList<JSONObject>) eventDateLayout) {
                if (item.optBoolean("is_select")) {
                    attachmentRow.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_new_leave_agent_apply2_substitute_items, parent, false);
            return new LessonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LessonViewHolder lessonViewHolder = (LessonViewHolder) holder;
            // item
            JSONObject item = (JSONObject) eventDateLayout.get(position);
            // data
            String lsndate = item.optString("lsn_date");
            String lessonDesc = item.optString("lesson_desc");
            String clsname = item.optString("clsname");
            String subnoOrgDesc = item.optString("subno_org_desc");
            boolean isSelect = item.optBoolean("is_select");
            String subLeader = item.optString("sub_leader");
            String subLeaderStr = item.optString("sub_leader_str");
            String subTeaId = item.optString("sub_teaid");
            String subTeaname = item.optString("sub_teaname");
            String tealib = item.optString("tealib");

            // 圓角
            binding.clear().cornerRadiusPx(buttonRadius).strokeHex(1.0f, "#dcdcdc").secondaryStrokeHex(1.0f, "#dcdcdc").applyTo(lessonViewHolder.contentLayout);
            binding.clear().solidColorHex("#08a292").cornerRadii(buttonRadius, 0, buttonRadius, 0).applyTo(lessonViewHolder.lessonLayout);


            // 設置日期
            lessonViewHolder.dateText.setVisibility(View.GONE);
            // Each date header shows only on the first row and on rows whose lsn_date differs from
            // the row above, which relies on rows sharing a date being adjacent.
            String dateText = String.format("代課日期：%s", DateUtil.formatDate(lsndate, true, "93"));
            // A date header shows only on the first row and on each row whose lsn_date differs
            // from the row before it. This assumes eventDateLayout is ordered by date, otherwise
            // the same date can get several headers.
            if (position == 0) {
                lessonViewHolder.dateText.setVisibility(View.VISIBLE);
                lessonViewHolder.dateText.setText(dateText);
            } else if (position != 0 && !lsndate.equals(((JSONObject) eventDateLayout.get(position - 1)).optString("lsn_date"))) {
                lessonViewHolder.dateText.setVisibility(View.VISIBLE);
                lessonViewHolder.dateText.setText(dateText);
            }

            // 設置堂次
            lessonViewHolder.lessonText.setText(lessonDesc);
            // 設置班級
            lessonViewHolder.classNameText.setText(clsname);
            // 設置科目
            lessonViewHolder.subjectText.setText(subnoOrgDesc);
            // 設置checkbox
            lessonViewHolder.lessonCheck.setChecked(isSelect);
            // 有選取時顯示下方群組
            if (isSelect){
                // Binding only shows the button row for a ticked lesson. refreshAdapter and
                // updateHintVisibility are the ones that hide it.
                attachmentRow.setVisibility(View.VISIBLE);
            }
            // 設置代課教師
            if (!StringUtil.isBlank(subTeaname)) {
                // 顯示叉叉
                lessonViewHolder.removeButton.setVisibility(View.VISIBLE);
                // 修改顏色
                lessonViewHolder.substituteNameText.setTextColor(Color.BLACK);
                // 設置名字
                lessonViewHolder.substituteNameText.setText(subTeaname);
            } else {
                // 隱藏叉叉
                lessonViewHolder.removeButton.setVisibility(View.GONE);
                // 修改顏色
                lessonViewHolder.substituteNameText.setTextColor(Color.parseColor("#f45353"));
                // 設置名字
                lessonViewHolder.substituteNameText.setText("未排代");
            }
            // 設置代課類型
            if (!StringUtil.isBlank(subLeader)) {
                lessonViewHolder.tutorTypeText.setVisibility(View.VISIBLE);
                lessonViewHolder.tutorTypeText.setText(subLeaderStr);
            } else {
                lessonViewHolder.tutorTypeText.setVisibility(View.GONE);
                lessonViewHolder.tutorTypeText.setText("");
            }
            // 設置check事件
            lessonViewHolder.lessonCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Writes the tick state into the row object itself, which the lookup
                        // request and applySubstitute read.
                        if (lessonViewHolder.lessonCheck.isChecked()) {
                            item.put("is_select", true);

                        } else {
                            item.put("is_select", false);

                        }
                        updateHintVisibility();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            lessonViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Removal is ignored while the loading dialog shows, so an assignment is
                        // not cleared halfway through a request.
                        if (loadingDialog2.isShowing()) return;

                        item.remove("sub_leader");
                        item.remove("sub_leader_str");
                        item.remove("sub_teaid");
                        item.remove("sub_teaname");
                        item.remove("tealib");

                        // The whole list redraws so the cleared row shows 未排代.
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return eventDateLayout.size();
        }


        class LessonViewHolder extends RecyclerView.ViewHolder {

            AlleTextView dateText,lessonText, classNameText, subjectText, substituteNameText, tutorTypeText;
            CheckBox lessonCheck;
            LinearLayout lessonLayout,contentLayout;
            ImageView removeButton;

            LessonViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.textview_substitute_date);
                contentLayout = itemView.findViewById(R.id.linear_substitute_content);
                lessonLayout = itemView.findViewById(R.id.linear_lesson);
                lessonText = itemView.findViewById(R.id.textview_lesson);
                classNameText = itemView.findViewById(R.id.textview_class_name);
                subjectText = itemView.findViewById(R.id.textview_subject_name);
                substituteNameText = itemView.findViewById(R.id.textview_substitute_teaname);
                removeButton = itemView.findViewById(R.id.remove_button);
                tutorTypeText = itemView.findViewById(R.id.textview_tutor_type);
                lessonCheck = itemView.findViewById(R.id.checkbox_lesson);
            }
        }
    }

    // 相關老師
    class LeaveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Lists internal or external candidates in the substitute dialog. Choosing one writes the
         * substitute into every ticked lesson.
         */
        ArrayList<JSONObject> teachers = new ArrayList<>();
        ArrayList<JSONObject> filteredTeachers = new ArrayList<>();
        Context context;
        /**
         * True for the external list. It decides which keys hold the id and name, and which tealib
         * value counts as already matched.
         */
        boolean isMyOrgJoinTea = false;
        private final LayoutInflater inflater;

        public LeaveAdapter(Context context, ArrayList<JSONObject> teachers, String title) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setTeachers(teachers, title);
        }

        private void applySubstitute(String subTeaid, String subTeaName) {
            try {
                // Every ticked lesson receives the chosen teacher and is then unticked, so the
                // next choice starts with no lessons ticked.
                for (JSONObject item : (ArrayList<JSONObject>) eventDateLayout) {

                    boolean isSelect = item.optBoolean("is_select");
                    if (isSelect){
                        // The substitute-type code is stored only when substituteTutorCheckBox is
                        // checked. All day, morning and afternoon map to "1", "2" and "3", and no
                        // radio checked stores empty strings. When unchecked, any earlier type is removed, so the row
                        // hides its type label.
                        if (substituteTutorCheckBox.isChecked()){
                            String subLeader;
                            String subLeaderStr;
                            if (dialogAllDayRadio.isChecked()) {
                                subLeader = "1";
                                subLeaderStr = dialogAllDayRadio.getText().toString();
                            } else if (dialogMorningRadio.isChecked()) {
                                subLeader = "2";
                                subLeaderStr = dialogMorningRadio.getText().toString();
                            } else if (dialogAfternoonRadio.isChecked()) {
                                subLeader = "3";
                                subLeaderStr = dialogAfternoonRadio.getText().toString();
                            } else {
                                subLeader = "";
                                subLeaderStr = "";
                            }
                            item.put("sub_leader", subLeader);
                            item.put("sub_leader_str", subLeaderStr);
                        }else {
                            item.remove("sub_leader");
                            item.remove("sub_leader_str");
                        }
                        item.put("sub_teaid", subTeaid);
                        item.put("sub_teaname", subTeaName);
                        // tealib records where the substitute came from: "10" for an external
                        // teacher, "00" for an internal one.
                        item.put("tealib", isMyOrgJoinTea ? "10" : "00");

                        item.put("is_select", false);
                    }
                }
                // 更新代課清單
                adapter.notifyDataSetChanged();
                // 隱藏下方群組
                attachmentRow.setVisibility(View.GONE);
                // 關閉視窗
                substituteDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void filterTeachers() {
            // Rebuilds the shown list from teachers every time, so ticking or unticking the box
            // gives a list consistent with it.
            filteredTeachers.clear();
            // When onlyShowCanSubstituteCheckBox is checked, teachers already in deptMap with a
            // tealib that matches this list's source are left out. Otherwise every teacher is shown.
            if (onlyShowCanSubstituteCheckBox.isChecked()) {

                // 排除已配對的教師
                for (JSONObject teacher : teachers) {
                    // External teachers use "id" and regular teachers use "teaid" as the key, so
                    // the key has to follow isMyOrgJoinTea. It must match the keys used in
                    // deptMap.
                    String teaid = teacher.optString(isMyOrgJoinTea ? "id" : "teaid");
                    if (deptMap.containsKey(teaid)) {
                        String tealib = ((JSONObject) deptMap.get(teaid)).optString("tealib");
                        // && binds tighter than ||, so this reads as (external and "10") or
                        // (regular and "00"). A match in deptMap from the other source does not
                        // exclude the teacher.
                        if (isMyOrgJoinTea && "10".equals(tealib) || !isMyOrgJoinTea && "00".equals(tealib)) {
                            continue;
                        }
                    }
                    filteredTeachers.add(teacher);
                }

            } else {
                // A clone, so clearing filteredTeachers on the next filter does not empty the
                // source list.
                filteredTeachers = (ArrayList<JSONObject>) teachers.clone();
            }

            notifyDataSetChanged();
        }

        public void setTeachers(ArrayList<JSONObject> list, String title) {

            this.teachers = list;
            // The title decides the source: 外聘教師 marks the external list, and any other title
            // marks the internal one.
            this.isMyOrgJoinTea = "外聘教師".equals(title);
            filterTeachers();
        }

        @Override
        public int getItemCount() {
            return filteredTeachers.size(); // 確保返回的是過濾後的數組大小
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.dialog_new_leave_agent_apply2_choose_substitute_items, parent, false);
            return new TeacherViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TeacherViewHolder teacherViewHolder = (TeacherViewHolder) holder;
            JSONObject teacher = filteredTeachers.get(position);
            // External entries keep their name in out_name and their id in id. Internal entries
            // use teaname and teaid.
            String teaname = teacher.optString(isMyOrgJoinTea ? "out_name" : "teaname");
            String teaid = teacher.optString(isMyOrgJoinTea ? "id" : "teaid");
            // Odd rows get a light grey background and even rows white.
            String color = position % 2 != 0 ? "#f9f9f9" : "#ffffff";
            teacherViewHolder.rowLayout.setBackgroundColor(Color.parseColor(color));

            // 設置圓角和按鈕顏色
            binding.clear().colorPairHex("#01a492", "#018472")
                    .cornerRadiusPx(buttonRadius).padding(quarterMargin, quarterMargin, buttonMargin, buttonMargin).applyTo(teacherViewHolder.actionButton);

            teacherViewHolder.teacherNameText.setText(teaname);
            // The reason is reset first because holders are recycled. It is shown only when
            // deptMap marks the teacher as already matched for this source.
            teacherViewHolder.cannotSubstituteText.setVisibility(View.GONE);
            teacherViewHolder.cannotSubstituteText.setText("");

            // 設置名字與 reason
            if (deptMap.containsKey(teaid)) {
                String tealib = ((JSONObject) deptMap.get(teaid)).optString("tealib");
                if (isMyOrgJoinTea && "10".equals(tealib) || !isMyOrgJoinTea && "00".equals(tealib)) {
                    // 如果已經配對到了，顯示不可
                    teacherViewHolder.cannotSubstituteText.setVisibility(View.VISIBLE);

                    // 顯示原因
                    String reason = ((JSONObject) deptMap.get(teaid)).optString("reason");
                    teacherViewHolder.cannotSubstituteText.setText(reason);
                }
            }

            // 設置選取和綁定的動作
            teacherViewHolder.actionButton.setVisibility(View.VISIBLE);
            // Each row gets its own listener holding that row's name and id. confirmSubstitute is
            // the static entry to applySubstitute.
            teacherViewHolder.actionButton.setOnClickListener(new TeacherClickListener(this, teacherViewHolder, teaname, teaid));


        }

        static void confirmSubstitute(LeaveAdapter adapter, String teaid, String teaname) {
            adapter.applySubstitute(teaid, teaname);
        }

        class TeacherViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rowLayout;
            AlleTextView teacherNameText;
            AlleTextView cannotSubstituteText;
            AlleTextView actionButton;
            TeacherViewHolder(View itemView) {
                super(itemView);
                rowLayout = itemView.findViewById(R.id.layout);
                teacherNameText = itemView.findViewById(R.id.textview_teaname);
                cannotSubstituteText = itemView.findViewById(R.id.textview_cannot_substitue_reason);
                actionButton = itemView.findViewById(R.id.action_button);
            }
        }

    }

}
