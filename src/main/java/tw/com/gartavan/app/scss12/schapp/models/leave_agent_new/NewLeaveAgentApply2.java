package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.core.SchoolApp;
import app.download.FileUtil;
import model.UserInfo;
import app.util.DrawableBuilder;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import ui.picker.PickerCallback;
import ui.picker.PickerDialogs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form screen for a leave application made on another person's behalf. Picker results arrive
 * through PickerCallback and upload results through UploadResultHandler, and nested adapters and
 * callbacks reach its private state only through the static accessors below.
 */
public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {

    private final int requestCode = 101;
    /**
     * Simple class name, taken as the text after the last dot of the full name, for use as a log
     * tag. For example, a.b.NewLeaveAgentApply2 gives NewLeaveAgentApply2.
     */
    private final String logTag = getClass().getName().substring( getClass().getName().lastIndexOf(".")+1 );
    private File cameraFile = null;

    private ImageView backIcon, accountImage;
    private CardView leaveCard, leaveCard2;
    private CheckBox holidayCheckBox, checkCountBreak, checkBox, checkSecondHalf, abroadDateCheckBox, allowSubstituteBox,
            checkUrgent, allDayCheckBox;
    private AlleTextView nameText, departmentText;

    private LinearLayout reasonLayout, contactBox, addressBox, approverBox, substituteLayout, c14BlockLayout, reasonBox,
            addressRow, attachmentRow, dateRangeLayout;
    private DrawableBuilder binding;
    private float quarterMargin, buttonRadius, buttonMargin, dialogMargin;

    private PickerDialogs leavePresenter;
    private EditText reasonEdit, memoEdit, etAddress, etStartHour, etStartMinute, abroadMemoEdit, placeEdit, abroadConnectEdit,
            abroadCountryEdit;

    private RadioGroup allDayRadioGroup;
    private RadioButton allDayRadioButton, amRadioButton, pmRadioButton, customRadioButton;
    private FlexboxLayout tagLayout;
    private AlleTextView comp, clearSubstituteButton, infoLabel, helpLabel, cancelLabel, confirmLabel, minUnitText, hintText,
            leaveTypeText, leaveSubTypeText, dayCountLabel, hourCountLabel, altNameText, altDeptText, compText,
            holdDeptText, holdNameText, holdQuickText, attendanceText, altQuickText, reasonText, hintLabel;
    AlleTextView abroadStartDateText, abroadEndDateText, abroadAddFileText;
    private String approverName, leaveStatus, startHour, startMinute, amDetachHour, amDetachMinute, endMinute, afternoonStartHour, afternoonStartMinute, addressText;

    private SchoolApp config;
    private boolean altEssential = true;
    private UserInfo teacherInfo;

    private AlleTextView addAttachmentButton, primaryButton;

    private LinearLayout leaveSdateLayout, leaveEdateLayout, actualDateLayout;
    private final int dayLimit = 0;
    private ProgressDialog loadingDialog;
    private int altPosCount = 0, attachmentMode;
    private ArrayList<JSONObject> eventDateLayout = new ArrayList<>();
    private RadioButton allDayRadio, amRadio, radioButton;
    private LayoutInflater inflater;
    private ArrayList<JSONObject> approverCandidates = new ArrayList<>();
    private ArrayList<JSONObject> approverPending = new ArrayList<>();
    private AlertDialog dialog;
    private RecyclerView attachmentRecycler, approverList;
    private JSONObject formData = new JSONObject();
    private ImageCapture imageLoader;
    private FileUtil dataLoader;
    private JSONArray approverArray = new JSONArray();

    /**
     * TreeMap, so leave records are iterated in sorted key order, not insertion order.
     */
    private Map<String, ArrayList<JSONObject>> leaveRecordsByType = new TreeMap<>();
    private JSONArray approverRecords = new JSONArray();
    private JSONArray altPositions = new JSONArray();
    private JSONArray attendanceArray = new JSONArray();

    private JSONArray altList = new JSONArray();
    private JSONArray holdList = new JSONArray();
    private JSONArray c14Options = new JSONArray();
    private JSONArray dateInfo = new JSONArray();
    /**
     * Final reference: this map is filled and cleared in place and never replaced.
     */
    private final HashMap<String, JSONObject> holdPosMap = new HashMap<>();
    private JSONArray extraArray = new JSONArray();
    private JSONArray attachmentArray = new JSONArray();

    /**
     * c14Index selects from this array, so valid values are 0 and 1.
     */
    private final String[] c14Labels = new String[]{"國內", "國外"};
    private int c14Index = 0;
    /**
     * abroadNationIndex starts at -1, which is outside 0..2 and so means no entry of this array is
     * picked yet.
     */
    private final String[] abroadNations = new String[]{"大陸", "港澳", "其他國家"};
    private int abroadNationIndex = -1;
    private JSONObject extraData = new JSONObject();

    private LinearLayout eventDateRowContainer;
    private List<String> cardItems = new ArrayList<>();
    private final List<String> fixedKeys = new ArrayList<>();
    /**
     * Starts at -1, so it differs from any count of zero or more that setSelectedCardCount may
     * store.
     */
    private int selectedCardCount = -1;

    private JSONArray attachmentList = new JSONArray();
    private final List<String> extendFiles = new ArrayList<>();
    private LeaveAdapter2 adapter;
    private LeaveAdapter adapter2;

    private TagFlowLayout ctcTagFlow;
    private int loadedCount = 0;
    /**
     * Empty until setLeaveId stores an id, so code that reads it should not assume it is
     * non-null-and-meaningful before then.
     */
    private String leaveId = "";
    private final List<String> allKeys = new ArrayList<>();
    private boolean isEditMode = false;

    private JSONArray extraList = new JSONArray();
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
    private Map<String, JSONObject> deptMap = new TreeMap<>();
    private JSONObject leaveDetailJson = new JSONObject();
    private JSONArray leaveTypes = new JSONArray();
    private HashMap<String, JSONObject> leaveTypeMap = new HashMap<>();
    private HashMap<String, String> leaveLimitMap = new HashMap<>();
    private JSONArray filteredTypes = new JSONArray();

    private int abroadSelected = 0;

    // Static accessors used by the nested adapters and callbacks

    static EditText getEtStartHour(NewLeaveAgentApply2 apply) {
        return apply.etStartHour;
    }

    static void setC14Index(NewLeaveAgentApply2 apply, int value) {
        apply.c14Index = value;
    }

    /**
     * Returns a raw List view of the final allKeys field. Adding to it changes the activity's own
     * list.
     */
    static List getAllKeys(NewLeaveAgentApply2 apply) {
        return apply.allKeys;
    }

    static void setLeaveId(NewLeaveAgentApply2 apply, String leaveId) {
        apply.leaveId = leaveId;
    }

    /**
     * Same as getAllKeys: a raw, live reference to the final extendFiles list.
     */
    static List getExtendFiles(NewLeaveAgentApply2 apply) {
        return apply.extendFiles;
    }

    static void setAttachmentMode(NewLeaveAgentApply2 apply, int value) {
        apply.attachmentMode = value;
    }

    static UserInfo getTeacherInfo(NewLeaveAgentApply2 apply) {
        return apply.teacherInfo;
    }

    /**
     * Replaces the whole array reference. Anything that held the previous altPositions array keeps
     * the old one.
     */
    static void setAltPositions(NewLeaveAgentApply2 apply, JSONArray altPositions) {
        apply.altPositions = altPositions;
    }

    static SchoolApp getConfig(NewLeaveAgentApply2 apply) {
        return apply.config;
    }

    /**
     * Stores the file a camera capture is written to. The field starts null, so readers must
     * handle a capture that was never started.
     */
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

    /**
     * Raw HashMap type, so callers lose the String-to-JSONObject typing and must cast values
     * themselves.
     */
    static HashMap getLeaveTypeMap(NewLeaveAgentApply2 apply) {
        return apply.leaveTypeMap;
    }

    /**
     * Lets nested callbacks run the private reloadData on this activity.
     */
    static void callReloadData(NewLeaveAgentApply2 apply) {
        apply.reloadData();
    }

    static LinearLayout getActualDateLayout(NewLeaveAgentApply2 apply) {
        return apply.actualDateLayout;
    }

    /**
     * Forwards the query text to the private handleQuery; setKeyword is a separate call that only
     * stores the text.
     */
    static void callHandleQuery(NewLeaveAgentApply2 apply, String s) {
        apply.handleQuery(s);
    }

    static LinearLayout getBottomLayout(NewLeaveAgentApply2 apply) {
        return apply.bottomLayout;
    }

    /**
     * Lets an adapter refresh the approver list after it changes approver data.
     */
    static void callRefreshApproverList(NewLeaveAgentApply2 apply) {
        apply.refreshApproverList();
    }

    /**
     * Ends this activity through finish(), so the form state kept in these fields is dropped along
     * with it.
     */
    private void close() {
        this.finish();
    }

    static LinearLayout getPlaceLayout(NewLeaveAgentApply2 apply) {
        return apply.placeLayout;
    }

    static void callRefreshAttachmentList(NewLeaveAgentApply2 apply) {
        apply.refreshAttachmentList();
    }

    static LinearLayout getAltNameLayout(NewLeaveAgentApply2 apply) {
        return apply.altNameLayout;
    }

    static void callUpdateLayout(NewLeaveAgentApply2 apply) {
        apply.updateLayout();
    }

    static LinearLayout getSubstituteLayout(NewLeaveAgentApply2 apply) {
        return apply.substituteLayout;
    }

}
