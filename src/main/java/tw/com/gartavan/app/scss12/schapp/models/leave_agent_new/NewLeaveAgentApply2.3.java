package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zhy.view.flowlayout.TagFlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.SchoolApp;
import app.download.FileUtil;
import app.util.DrawableBuilder;
import ui.picker.PickerCallback;
import ui.picker.PickerDialogs;
import app.session.SessionManager;
import app.session.SessionStore;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.image.ImageCapture;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {
    private TagFlowLayout tagFlowLayout;
    private LinearLayout agentLayout;
    private LinearLayout attachmentLayout;
    private AlleTextView clearSubstituteButton;
    private int selectedMode;
    private LinearLayout mainLayout;
    private AlertDialog substituteDialog;
    private LinearLayout detailLayout;
    private CheckBox substituteTutorCheckBox;
    private SchoolApp config;
    private CheckBox onlyShowCanSubstituteCheckBox;
    private UserInfo teacherInfo;
    private RadioButton dialogAllDayRadio;
    private ProgressDialog loadingDialog;
    private RadioButton dialogMorningRadio;
    private ProgressDialog loadingDialog2;
    private RadioButton dialogAfternoonRadio;
    private LayoutInflater inflater;
    private RecyclerView personRecyclerView;
    private ImageCapture imageLoader;
    private LeaveAdapter substituteAdapter;
    private FileUtil dataLoader;
    private PickerDialogs leavePresenter;
    private DrawableBuilder binding;
    private LinearLayout abroadLayout;
    private float cornerRadius;
    private float buttonInset;
    private float titleInset;
    private ImageView accountImage;
    private AlleTextView nameText;
    private AlleTextView departmentText;
    private CheckBox allowSubstituteBox;
    private EditText placeEdit;
    private String startDate;
    private EditText memoEdit;
    private String endDate;
    private EditText abroadMemoEdit;
    private RadioGroup halfDayGroup;
    private RadioButton amRadio;
    private RadioButton pmRadio;
    private RadioButton allDayRadio;
    private final String logTag;
    private Map<String, ArrayList<JSONObject>> leaveRecordsByType;
    private ArrayList<JSONObject> recordList;
    private JSONObject formData;
    private JSONArray attachmentArray;
    private final List<String> allKeys;
    private int keyIndex;
    private final List<String> extendFiles;
    private int extendIndex;
    private int loadedCount;
    private boolean isEditMode;
    private boolean dataReady;
    private JSONArray dateInfo;
    private JSONObject extraData;
    private String leaveId;

    /**
     * Static accessors let the anonymous listeners and helper classes reach the activity's private
     * fields.
     */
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
        // The adapter is dropped because each dialog inflates a new RecyclerView. A stale adapter
        // from an earlier dialog must not be reused.
        substituteAdapter = null;
        binding.create().solidColor("#ffffff").radius(10.0F).applyTo(dialogLayout);
        binding.create().solidColor("#007a9f").radii(10.0F, 10.0F, 0.0F, 0.0F).inset(titleInset).applyTo(titleLayout);
        binding.create().solidColor("#007a9f").radius(cornerRadius).inset(buttonInset).applyTo(internalButton);
        binding.create().solidColorRes(R.color.white).radius(cornerRadius).stroke(1.0F, "#dcdcdc")
                .pressedStroke(1.0F, "#dcdcdc").inset(buttonInset)
                .applyToAll(new View[]{externalButton, searchEdit});
        binding.create().pressedColors("#05a392", "#058372").radius(cornerRadius).inset(buttonInset).applyTo(searchButton);
        binding.create().pressedColors("#c1c1c1", "#a1a1a1").radius(cornerRadius).inset(buttonInset).applyTo(cancelButton);
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This guard ignores rapid repeat taps so the dialog is not dismissed twice.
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
                internalButton.setClickable(false);
                externalButton.setClickable(true);
                // -1 is the ARGB int for white, used as text color on the filled, selected tab.
                internalButton.setTextColor(-1);
                NewLeaveAgentApply2.getDrawableBuilder(NewLeaveAgentApply2.this).create().solidColor("#007a9f")
                        .radius(NewLeaveAgentApply2.getCornerRadius(NewLeaveAgentApply2.this))
                        .inset(NewLeaveAgentApply2.getButtonInset(NewLeaveAgentApply2.this)).applyTo(internalButton);
                // The deselected tab gets grey text on a white, stroked background, matching its
                // initial styling.
                externalButton.setTextColor(Color.parseColor("#afafaf"));
                NewLeaveAgentApply2.getDrawableBuilder(NewLeaveAgentApply2.this).create()
                        .solidColorRes(R.color.white)
                        .radius(NewLeaveAgentApply2.getCornerRadius(NewLeaveAgentApply2.this))
                        .stroke(1.0F, "#dcdcdc").pressedStroke(1.0F, "#dcdcdc")
                        .inset(NewLeaveAgentApply2.getButtonInset(NewLeaveAgentApply2.this)).applyTo(externalButton);
                // The internal list is cleared before reloading so new results replace the old
                // ones instead of being appended.
                NewLeaveAgentApply2.getInternalCandidates(NewLeaveAgentApply2.this).clear();
                NewLeaveAgentApply2.setSearchKeyword(NewLeaveAgentApply2.this, searchEdit.getText().toString());
                NewLeaveAgentApply2.this.requestInternalSubstitutes();
            }
        });
        externalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                internalButton.setClickable(true);
                externalButton.setClickable(false);
                externalButton.setTextColor(-1);
                NewLeaveAgentApply2.getDrawableBuilder(NewLeaveAgentApply2.this).create().solidColor("#007a9f")
                        .radius(NewLeaveAgentApply2.getCornerRadius(NewLeaveAgentApply2.this))
                        .inset(NewLeaveAgentApply2.getButtonInset(NewLeaveAgentApply2.this)).applyTo(externalButton);
                internalButton.setTextColor(Color.parseColor("#afafaf"));
                NewLeaveAgentApply2.getDrawableBuilder(NewLeaveAgentApply2.this).create()
                        .solidColorRes(R.color.white)
                        .radius(NewLeaveAgentApply2.getCornerRadius(NewLeaveAgentApply2.this))
                        .stroke(1.0F, "#dcdcdc").pressedStroke(1.0F, "#dcdcdc")
                        .inset(NewLeaveAgentApply2.getButtonInset(NewLeaveAgentApply2.this)).applyTo(internalButton);
                // The external list is cleared before reloading so a new search or tab switch
                // starts from an empty list.
                NewLeaveAgentApply2.getExternalCandidates(NewLeaveAgentApply2.this).clear();
                NewLeaveAgentApply2.setSearchKeyword(NewLeaveAgentApply2.this, searchEdit.getText().toString());
                NewLeaveAgentApply2.this.requestExternalSubstitutes();
            }
        });
        onlyShowCanSubstituteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling the checkbox only refilters the adapter's current data; no request is
                // made.
                NewLeaveAgentApply2.getSubstituteAdapter(NewLeaveAgentApply2.this).filterTeachers();
            }
        });
        // Search reloads whichever list is currently selected
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clickability doubles as the tab marker: the selected tab is the one made
                // unclickable. Search re-clicks that tab, so its keyword and reload logic runs
                // again.
                if (!internalButton.isClickable()) {
                    internalButton.callOnClick();
                } else if (!externalButton.isClickable()) {
                    externalButton.callOnClick();
                }
            }
        });
        substituteDialog.show();
        // Window changes are applied after show(), once the dialog window exists. The transparent
        // background lets the rounded dialogLayout drawable show its corners.
        substituteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The width is 90% of the screen, e.g. 1080 px gives 972 px. The height of -2 is
        // WRAP_CONTENT.
        substituteDialog.getWindow().setLayout((int) (SchoolApp.getInstance().getScreenWidth() * 0.9), -2);
        // The first list is loaded by clicking the internal tab after the dialog is shown. This
        // also sets the internal tab as the selected one and styles it.
        internalButton.callOnClick();
    }

    static LinearLayout getAgentLayout(NewLeaveAgentApply2 apply) {
        return apply.agentLayout;
    }

    // Called when one of the initial loads finishes; after all nine, the form is filled in edit mode
    private void onLoadStep() {
        // The counter is never reset here, so a second round of loads in the same activity would
        // not trigger the fill again.
        loadedCount++;

        // The form is only filled and the loading dialog only dismissed when the counter reaches
        // exactly nine. Every initial load must call onLoadStep once. If there are fewer calls,
        // the dialog never closes; extra calls past nine do nothing.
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
        // A missing or blank "data" extra means a new application. Only non-blank JSON switches to
        // edit mode.
        String pubParams = intent.hasExtra("data") ? intent.getStringExtra("data") : "";
        if (!StringUtil.isBlank(pubParams)) {
            try {
                // Edit mode is set before parsing, so it is already true if the JSON turns out to
                // be malformed.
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

        // Intent data is read before views are bound and loads start, so isEditMode and formData
        // are known by the time onLoadStep runs.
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
            // The photo path is relative and is joined to the server base URL. The default account
            // icon is used while loading or on failure.
            String filePath = config.getTargetUrlBase() + imagePath;
            ((RequestBuilder) Glide.with(this).load(filePath)
                    .placeholder(R.drawable.icon_account_default)).into(accountImage);
        }
        // The loading dialog is shown before the loads start, so onLoadStep always has a visible
        // dialog to dismiss.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        // The stored user info is read before the loads, which may depend on it.
        extraData = SessionStore.getUserInfo();
        // These six loads start in parallel. Completion is tracked through onLoadStep rather than
        // by call order.
        loadSchPosition();
        loadTeaStatus();
        requestDialogTeainfo();
        loadReqReason();
        loadReqClassify();
        loadReqOut();
    }

    static String getStartDate(NewLeaveAgentApply2 apply) {
        return apply.startDate;
    }

    /**
     * Any view routed here closes the screen regardless of which view was clicked.
     */
    private void onViewClicked(View view) {
        close();
    }

    static String getEndDate(NewLeaveAgentApply2 apply) {
        return apply.endDate;
    }
}
