/*
 * Lets a user assign a duty teacher to a pickup place over a range of dates, and browse or void
 * duty records one day at a time. On start it requests the open places, gives each one a colour
 * from a fixed palette, and then loads the duty records for today. After that, the date bar
 * fragment drives each reload through onDateChanged. The top-bar action resets the selection
 * fields and opens a dialog where the user picks a place tag, a department, a teacher and two
 * dates; confirming sends one create request that lists the weekdays in that range. Every request
 * reports back through onSuccess or onFailure, keyed by API name, which dismiss the shared loading
 * dialog and update the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import data.AnnouncementCache;
import data.ClassRepository;
import data.ConfigCache;
import data.SchoolCache;
import app.session.SessionManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.ApiCallback3;
import app.core.ApiCallback4;
import app.core.DateBarFragment;
import app.core.FragmentFactory;
import app.core.Logger;
import app.core.SchoolApp;

import model.ClassInfo;
import model.DeptInfo;
import model.DeptType;
import model.TeacherInfo;
import model.UserInfo;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

import app.net.RequestUtils;
import app.callback.UploadResultHandler;
import com.zhy.view.flowlayout.FlowLayout;
import base.BaseActivity;

/**
 * 值班老師設定
 */
public class PickupSettingOnDuty extends BaseActivity implements UploadResultHandler, ApiCallback4, ApiCallback3 {

    /**
     * Simple class name used as the log tag: a name such as "a.b.PickupSettingOnDuty" becomes
     * "PickupSettingOnDuty", because the substring starts after the last dot.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Supplies the API URL and token passed with every request below.
     */
    private SchoolApp session;
    /**
     * Shared by all four requests: each request method shows it, and the matching callback
     * dismisses it. While it is visible, the setting dialog ignores taps.
     */
    private ProgressDialog loadingDialog;
    private UserInfo userData;


    private RecyclerView recyclerView;

    private AlleTextView noDataText;


    /**
     * Date sent with getOnDuty, as an eight-character year-month-day string (the same layout
     * showDatePickerDialog parses). It is set to today once places load, and later by
     * onDateChanged.
     */
    private String selectedDate;

    private DateBarFragment datePickerFragment;

    /**
     * Rebuilt on every showSettingDialog call, so the dialog view fields below always refer to the
     * most recent dialog.
     */
    private AlertDialog settingDialog;

    private AlleTextView deptText;
    private AlleTextView personText;
    private AlleTextView sdateText;
    private AlleTextView edateText;
    private RelativeLayout deptContainer;
    private RelativeLayout personContainer;
    private LinearLayout sdateContainer;
    private LinearLayout edateContainer;
    private TagFlowLayout tagFlowLayout;
    private AlleTextView cancelText;
    private AlleTextView confirmText;

    /**
     * Maps each place id, as a string, to its place object, which carries the injected colorCode.
     * It is filled on getPlace and read by the adapter through each record's pickup_place_id.
     */
    private final HashMap<String, JSONObject> placeMap = new HashMap<>();
    /**
     * Cycled by place index: the seventh place (index 6) gets 6 % 6 = 0, the first colour.
     */
    private final String[] colorCodes = {"#428AC7", "#2BC193", "#F4B60E", "#AE7DE8", "#ED77A9", "#FC9835"};

    /**
     * Loaded from AnnouncementCache in initData. Chooser positions index straight into this list,
     * so its order must match the labels built from it.
     */
    private List<DeptInfo> deptList = new ArrayList<>();
    /**
     * Replaced by loadTeacherList each time a department is picked. Before any department is
     * chosen it stays empty, so the person chooser is empty too.
     */
    private List<TeacherInfo> teacherList = new ArrayList<>();


    /**
     * Id of the chosen place tag as a string; empty means none is chosen. Tags compare it with
     * String.valueOf of their own id to decide which one is highlighted.
     */
    private String selectedPlaceId = "";

    /**
     * Start and end of the duty range, as eight-character year-month-day strings written by the
     * dialog and the date picker.
     */
    private String startDate;
    private String endDate;


    /**
     * Teacher picked in the person chooser. It holds an empty TeacherInfo between onTopBarAction
     * and a pick.
     */
    private TeacherInfo selectedTeacher;
    ////////////////// 設定值班老師 //////////////////
    private void showSettingDialog() {
        // Each call inflates a fresh dialog view and rebinds the view fields. The choice and date
        // pickers opened from it write into those fields and into the selection state that
        // onTopBarAction has just reset.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pickup_setting_on_duty, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        settingDialog = builder.create();
        tagFlowLayout = view.findViewById(R.id.tagFlowLayout);
        deptContainer = view.findViewById(R.id.deptRelative);
        personContainer = view.findViewById(R.id.personRelative);
        sdateContainer = view.findViewById(R.id.sdateLinear);
        edateContainer = view.findViewById(R.id.edateLinear);
        deptText = view.findViewById(R.id.deptText);
        personText = view.findViewById(R.id.personText);
        sdateText = view.findViewById(R.id.sdateText);
        edateText = view.findViewById(R.id.edateText);
        cancelText = view.findViewById(R.id.cancelText);
        confirmText = view.findViewById(R.id.confirmText);

        // Both dates start at today, replacing the empty values set in onTopBarAction, so the
        // empty-date checks on confirm cannot fire unless a value is cleared elsewhere.
        String today = DateUtil.getToday(8);
        startDate = today;

        sdateText.setText(DateUtil.formatDate(startDate, true, "yyyy/MM/dd(E)"));
        endDate = today;
        edateText.setText(DateUtil.formatDate(endDate, true, "yyyy/MM/dd(E)"));

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingDialog.isShowing()) return;
                switch (v.getId()) {
                    case R.id.deptRelative:
                        // Labels are built in deptList order, so the tapped position in
                        // showChoiceDialog maps back to the same DeptInfo.
                        String[] deptItems = new String[deptList.size()];
                        for (int i = 0; i < deptList.size(); i++) {
                            DeptInfo deptInfo = deptList.get(i);
                            deptItems[i] = deptInfo.getName();
                        }
                        showChoiceDialog("選擇處室", "dept", deptItems);
                        break;
                    case R.id.personRelative:
                        // Labels follow teacherList order. A teacher whose type name is "導師" is
                        // shown with the class name prefixed: teacher "A" of class "301" becomes
                        // "301導師 A". Any other teacher is shown as "typeName A". With no class
                        // found, the prefix is empty.
                        String[] teacherItems = new String[teacherList.size()];

                        for (int i = 0; i < teacherList.size(); i++) {
                            TeacherInfo teacherInfo = teacherList.get(i);
                            int userID = teacherInfo.getId();
                            String typeCode = teacherInfo.getTypeCode();
                            String typeName = SchoolCache.getInstance(PickupSettingOnDuty.this).getTypeName(typeCode);
                            ClassInfo teacherClassInfo = ClassRepository.getInstance(PickupSettingOnDuty.this).getTeacherClass(userID);
                            String cLassName = "";
                            if (teacherClassInfo != null) {
                                cLassName = teacherClassInfo.getName();
                            }
                            String displayedName = "";
                            if (typeName.equals("導師")) {
                                displayedName = String.format("%s導師 %s", cLassName, teacherInfo.getName());
                            } else {
                                displayedName = String.format("%s %s", typeName, teacherInfo.getName() );
                            }
                            teacherItems[i] = displayedName;
                        }
                        showChoiceDialog("選擇值班老師", "person", teacherItems);
                        break;
                    case R.id.sdateLinear:
                        showDatePickerDialog("sdate");
                        break;
                    case R.id.edateLinear:
                        showDatePickerDialog("edate");
                        break;
                    case R.id.cancelText:
                        settingDialog.dismiss();
                        break;
                    case R.id.confirmText:
                        try {
                            // Checks run in this order: place, teacher, start date, end date,
                            // start not before today, end not before start. Each failure shows an
                            // alert and returns before the dismiss below, so the dialog stays open
                            // with its choices intact.
                            if (selectedPlaceId.equals("")) {
                                showAlert("提示", "請選擇值班地點");
                                return;
                            }
                            // selectedTeacher is reset to an empty TeacherInfo in onTopBarAction, so a
                            // null name means no teacher has been picked from the list yet.
                            if (selectedTeacher.getName() == null) {
                                showAlert("提示", "請選擇值班老師");
                                return;
                            }
                            if (startDate.equals("")) {
                                showAlert("提示", "請選擇起始日期");
                                return;
                            }
                            if (endDate.equals("")) {
                                showAlert("提示", "請選擇到期日期");
                                return;
                            }

                            // A positive day count from startDate to today is rejected with the
                            // "start before today" alert; a start date of today gives 0 and
                            // passes.
                            int todayToSelectedStartDate = DateUtil.daysBetween(startDate, DateUtil.getToday(8));
                            if (todayToSelectedStartDate > 0) {
                                showAlert("提示", "起始日期不可小於今日");
                                return;
                            }

                            // The variable is reused to hold the span from start to end. Four days
                            // between start and end gives 4, and the loop below then visits five
                            // dates inclusive.
                            todayToSelectedStartDate = DateUtil.daysBetween(startDate, endDate);

                            if (todayToSelectedStartDate < 0) {
                                showAlert("提示", "起始日期不可大於結束日期");
                                return;
                            }

                            // only weekdays (Monday to Friday) are sent
                            String dates = "";
                            // Example: a range running Friday to Monday gives a span of 3, so i =
                            // 0..3 visits Friday, Saturday, Sunday and Monday and keeps Friday and
                            // Monday. dates becomes ",Fri,Mon", and substring(1) drops the leading
                            // comma.
                            for (int i = 0; i <= todayToSelectedStartDate; i++) {
                                String date = DateUtil.addDays(startDate, i);
                                int week = DateUtil.getWeekDay(date);
                                if (week > 0 && week < 6) {
                                    dates += String.format(",%s", date);
                                }
                            }
                            // All kept dates go out in one create request, together with the
                            // teacher's id, name and id number and the place id.
                            createOnDuty(dates.substring(1), String.valueOf(selectedTeacher.getId()), selectedPlaceId, selectedTeacher.getName(), selectedTeacher.getIdNo());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        settingDialog.dismiss();
                        break;
                }
            }
        };
        deptContainer.setOnClickListener(buttonClickListener);
        personContainer.setOnClickListener(buttonClickListener);
        sdateContainer.setOnClickListener(buttonClickListener);
        edateContainer.setOnClickListener(buttonClickListener);
        cancelText.setOnClickListener(buttonClickListener);
        confirmText.setOnClickListener(buttonClickListener);

        // Tags come from placeArray, which starts as an empty array, so the dialog shows no places
        // until getPlace has returned.
        setupPlaceFlowLayout();
        settingDialog.show();
    }

    /**
     * Copies the response entries into a list and hands it to the adapter, which replaces its
     * whole content.
     */
    private void showOnDutyList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            list.add(object);
        }
        adapter.updateItems(list);
    }

    /**
     * Both branches install a new DateBarFragment set to today, either adding it or replacing an
     * existing one in the container. Its date changes come back through onDateChanged.
     */
    private void showDatePickerFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (manager.findFragmentById(R.id.modelDatePickerLayout) == null) {
            datePickerFragment = new DateBarFragment(this, DateUtil.getToday(8), "#5399eb", "1", true);
            fragmentTransaction.add(R.id.modelDatePickerLayout, datePickerFragment);
            fragmentTransaction.commit();
        } else {
            datePickerFragment = new DateBarFragment(this, DateUtil.getToday(8), "#5399eb", "1", true);
            fragmentTransaction.replace(R.id.modelDatePickerLayout, datePickerFragment);
            fragmentTransaction.commit();
        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
    }

    private LayoutInflater inflater;
    private JSONArray placeArray = new JSONArray();
    /**
     * Uses the activity-level inflater assigned in initData, so it only works after initData has
     * run.
     */
    private void setupPlaceFlowLayout() {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < placeArray.length(); i++) {
            items.add(placeArray.optJSONObject(i));
        }
        tagFlowLayout.setAdapter(new TagAdapter<JSONObject>(items) {
            @Override
            public View getView(FlowLayout tagFlowLayout, int i, JSONObject object) {
                // Each tag shows the place subname. The selected tag gets white text, a visible
                // check image and a green border; the others get grey text, a hidden image and a
                // grey border.
                View view = inflater.inflate(R.layout.activity_guard_item, tagFlowLayout, false);
                LinearLayout layout = view.findViewById(R.id.layout);
                ImageView imageView = view.findViewById(R.id.img);
                AlleTextView textView = view.findViewById(com.youth.banner.R.id.text);
                String subname = "";
                if (object.has("subname")) subname = object.optString("subname");
                int id = object.optInt("id");
                textView.setText(subname);
                if (selectedPlaceId.equals(String.valueOf(id))) {
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    imageView.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke3);
                } else {
                    textView.setTextColor(Color.parseColor("#a8a8a8"));
                    imageView.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return view;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // The tapped place becomes the selection, and notifyDataChanged() redraws the tags so the chosen
                // one is highlighted.
                selectedPlaceId = String.valueOf(items.get(position).optInt("id"));
                notifyDataChanged();
            }
        });
    }

    private void initEmptyState() {
    }

    /**
     * Adds the titled top bar fragment, or replaces the existing one, so that repeated calls leave
     * a single bar in the container. Its callbacks arrive at the onTopBar methods.
     */
    private void showTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, FragmentFactory.newInstance("設定值班老師", 29));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, FragmentFactory.newInstance("設定值班老師", 29));
            fragmentTransaction.commit();
        }
    }

    /**
     * Not cancelable, so only the confirm button closes the alert.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }


    private OnDutyAdapter adapter;


    ////////////////// 初始化 //////////////////
    private void initData() {
        // Order matters here: the loading dialog must exist before fetchPlaces shows it, views
        // must be bound before the adapter is attached, and the inflater must be set before any
        // place tag is built.
        session = SchoolApp.getInstance();
        userData = SessionManager.getInstance(this).getUser();
        loadingDialog = new ProgressDialog(this);
        deptList = AnnouncementCache.getInstance(this).getDeptList();

        inflater = LayoutInflater.from(this);

        bindViews();
        showTopFragment();
        showDatePickerFragment();
        initEmptyState();
        adapter = new OnDutyAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Starts the load chain: the getPlace response sets selectedDate to today and then calls
        // fetchOnDuty.
        fetchPlaces();
    }

    ////////////////// 輔助函式 //////////////////
    private void showChoiceDialog(String title, String type, String[] items) {
        // Opens with nothing preselected (-1), and a tap closes the list immediately. The type
        // argument decides which list the tapped position indexes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                switch (type) {
                    case "dept":
                        // Picking a department reloads teacherList for it. selectedTeacher and
                        // personText keep their earlier values until a person is picked again.
                        DeptInfo selectedDept = deptList.get(position);
                        String content = selectedDept.getName();
                        String deptId = selectedDept.getId();
                        deptText.setText(items[position]);
                        loadTeacherList(deptId);
                        break;
                    case "person":
                        selectedTeacher = teacherList.get(position);
                        personText.setText(items[position]);
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void loadTeacherList(String deptId) {
        // Collects the codes of every type whose department id matches, quoted and comma-joined.
        // Codes A1 and B2 give "'A1','B2'" once the trailing comma is cut, and no match gives an
        // empty string. That string and the user's school id select the teachers from ConfigCache.
        List<DeptType> subjectList = SchoolCache.getInstance(this).getTypeList();
        StringBuilder subjectTypeListTemp = new StringBuilder();
        for (int i = 0; i < subjectList.size(); i++) {
            DeptType entry = subjectList.get(i);
            if (!entry.getDeptId().equals(deptId)) continue;
            subjectTypeListTemp.append("'").append(entry.getCode()).append("',");
        }
        String subjectTypeListString = subjectTypeListTemp.toString();
        if (!subjectTypeListString.equals("")) {
            subjectTypeListString = subjectTypeListString.substring(0, subjectTypeListString.length() - 1);
        }
        teacherList = ConfigCache.getInstance(this).getTeachers(subjectTypeListString, userData.getSchoolId());
    }

    private void showDatePickerDialog(final String target) {
        // The picker always opens at today, not at the current startDate or endDate.
        String today = DateUtil.getToday(8);

        int year = Integer.parseInt(today.substring(0, 4));
        // DatePicker months are zero-based, so one is subtracted here and added back in onDateSet.
        int month = Integer.parseInt(today.substring(4, 6)) - 1;
        int day = Integer.parseInt(today.substring(6, 8));

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                String y = String.valueOf(year);
                String m = String.valueOf(month + 1);
                String d = String.valueOf(day);
                // Pads to two digits: month index 2 gives m = "3", and because 2 < 9 the result is
                // "03"; index 9 gives "10" unchanged. Day 7 gives "07". The result is year, month
                // and day run together.
                String date = String.format("%s%s%s", y, (month < 9 ? "0" + m : m), (day < 10 ? "0" + d : d));
                switch (target) {
                    case "sdate":
                        startDate = date;
                        sdateText.setText(DateUtil.formatDate(date, true, "yyyy/MM/dd(E)"));
                        break;
                    case "edate":
                        endDate = date;
                        edateText.setText(DateUtil.formatDate(date, true, "yyyy/MM/dd(E)"));
                        break;
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Binds duty records held as JSON. The place name, subname and colour come from placeMap, and
     * the teacher's type label comes from ConfigCache and SchoolCache.
     */
    public class OnDutyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

        private List<JSONObject> items;
        private final LayoutInflater inflater;

        public OnDutyAdapter(Context context, List<JSONObject> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Swaps the list reference and redraws every row.
         */
        public void updateItems(List<JSONObject> items) {
            this.items = items;
            Logger.log(className, "list = " + items);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_pickup_setting_on_duty_item, parent, false);
            return new OnDutyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject item = items.get(position);
            OnDutyViewHolder viewHolder = (OnDutyViewHolder) holder;

            int id = item.optInt("id");
            // A missing field falls back to "0" or "". An unknown place id yields an empty place
            // object, so the name, subname and colour below stay empty.
            String placeId = item.has("pickup_place_id") ? item.optString("pickup_place_id") : "0";
            String teaId = item.has("teaid") ? item.optString("teaid") : "0";
            String teaname = item.has("teaname") ? item.optString("teaname") : "";
            String date = item.has("date") ? item.optString("date") : "";
            JSONObject placeObject;
            if (placeMap.containsKey(placeId)) {
                placeObject = placeMap.get(placeId);
            } else {
                placeObject = new JSONObject();
            }
            String placeName = "";
            if (placeObject.has("name")) {
                placeName = placeObject.optString("name");
            }
            String placeSubName = "";
            if (placeObject.has("subname")) {
                placeSubName = placeObject.optString("subname");
            }
            String colorCode = "";
            if (placeObject.has("colorCode")) {
                colorCode = placeObject.optString("colorCode");
            }

            String deptName = "";
            // The teacher's type name is used as the department label in the row and in the delete
            // prompt. It stays empty when the teacher or its type code is not found.
            TeacherInfo infoTea = ConfigCache.getInstance(PickupSettingOnDuty.this).getTeacher(Integer.parseInt(teaId));

            if (infoTea !=null && infoTea.getTypeCode() != null) {
                deptName = SchoolCache.getInstance(PickupSettingOnDuty.this).getTypeName(infoTea.getTypeCode());
            }

            // The tag's border and text both take the place colour assigned when places loaded.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(3);
            gradientDrawable.setStroke(2, Color.parseColor(colorCode));
            viewHolder.tagText.setBackground(gradientDrawable);

            viewHolder.tagText.setTextColor(Color.parseColor(colorCode));
            try {
                // The delete icon is shown only when the record's date is today or later, that is,
                // when the day count from today to the record date is 0 or more.
                int isToday = DateUtil.daysBetween(DateUtil.getToday(8), date);
                if (isToday >= 0) {
                    viewHolder.deleteImg.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteImg.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // A one-character subname is padded with two spaces on each side, so "A" becomes "  A
            // " and the tag keeps a wider shape.
            if (placeSubName.length() == 1) {
                viewHolder.tagText.setText(String.format("  %s  ", placeSubName));
            } else {
                viewHolder.tagText.setText(placeSubName);
            }

            viewHolder.nameText.setText(String.format("%s %s", deptName, teaname));
            viewHolder.placeText.setText(placeName);

            // The prompt names the type label, the teacher and the record date formatted as MM/dd.
            String message = String.format("確定刪除%s %s於%s的值班紀錄？", deptName, teaname, DateUtil.formatDate(date, true, "MM/dd"));

            // A new listener is created on each bind, so a recycled row always carries the id of
            // the record it currently shows.
            viewHolder.deleteImg.setOnClickListener(new DeleteConfirmListener(this, message, id));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Shows a cancelable confirmation. Only the positive button goes on to
         * DeleteConfirmClickListener, which deletes using this listener's stored record id.
         */
        class DeleteConfirmListener implements View.OnClickListener {
            final OnDutyAdapter adapter;
            final String message;
            final int onDutyId;

            DeleteConfirmListener(OnDutyAdapter adapter, String message, int onDutyId) {
                this.adapter = adapter;
                this.message = message;
                this.onDutyId = onDutyId;
            }

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PickupSettingOnDuty.this)
                        .setTitle("提示")
                        .setMessage(message)
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, new DeleteConfirmClickListener(this))
                        .show();
            }
        }

        class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
            final DeleteConfirmListener listener;

            DeleteConfirmClickListener(DeleteConfirmListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteOnDuty(listener.onDutyId);
            }
        }

        /**
         * Caches the four row views looked up once per inflated row.
         */
        class OnDutyViewHolder extends RecyclerView.ViewHolder {

            AlleTextView tagText;
            AlleTextView nameText;
            AlleTextView placeText;
            ImageView deleteImg;

            OnDutyViewHolder(@NonNull View itemView) {
                super(itemView);
                tagText = itemView.findViewById(R.id.tagText);
                nameText = itemView.findViewById(R.id.nameText);
                placeText = itemView.findViewById(R.id.placeText);
                deleteImg = itemView.findViewById(R.id.deleteImg);
            }
        }

    }


    ////////////////// 服務請求區 //////////////////
    //取得值班地點
    protected void fetchPlaces() {
        // Asks only for open places (onlyOpen "1"). The "getPlace" name is the key onSuccess
        // switches on.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject communications = new JSONObject();
            communications.put("method", "getPlace");
            communications.put("onlyOpen", "1");
            RequestUtils requestUtils = new RequestUtils(this);
            requestUtils.query(
                    "getPlace",
                    session.getApiUrl(),
                    communications,
                    session.getToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //取得值班資訊
    protected void fetchOnDuty() {
        // Queries the records for selectedDate. The loading dialog is dismissed in the getOnDuty
        // branch of onSuccess.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject communications = new JSONObject();
            communications.put("method", "getOnDuty");
            communications.put("date", selectedDate);
            RequestUtils requestUtils = new RequestUtils(this);
            requestUtils.query(
                    "getOnDuty",
                    session.getApiUrl(),
                    communications,
                    session.getToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //新增
    protected void createOnDuty(String dates, String teaId, String placeId, String teaName, String teaIdNo) {
        // The dates argument is a comma-separated list of the chosen weekdays. It is sent through
        // the insert path under the name "newOnDuty".
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject communications = new JSONObject();
            communications.put("method", "newOnDuty");
            communications.put("dates", dates);
            communications.put("teaid", teaId);
            communications.put("pickup_place_id", placeId);
            communications.put("teaname", teaName);
            communications.put("teaidno", teaIdNo);
            RequestUtils requestUtils = new RequestUtils(this);
            requestUtils.insert(
                    "newOnDuty",
                    session.getApiUrl(),
                    communications,
                    session.getToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //刪除 - 作廢
    protected void deleteOnDuty(int id) {
        // Sends status "0" for the record id through an update request rather than a removal.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject communications = new JSONObject();
            communications.put("method", "setOnDuty");
            communications.put("status", "0");
            communications.put("id", id);
            RequestUtils requestUtils = new RequestUtils(this);
            requestUtils.update(
                    "setOnDuty",
                    session.getApiUrl(),
                    communications,
                    session.getToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTopBarBack() {
        finish();
    }

    @Override
    public void onTopBarAction() {
        // Clears the place, teacher and dates so each opening of the dialog starts from nothing;
        // showSettingDialog then fills both dates with today.
        selectedTeacher = new TeacherInfo();
        selectedPlaceId = "";
        startDate = "";
        endDate = "";
        showSettingDialog();
    }


    @Override
    public void onTopBarSecondaryAction() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The content view must be set before initData, because bindViews and the fragment
        // containers are looked up in this layout.
        super.onCreate(bundle);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.activity_pickup_setting_on_duty);
        initData();
    }

    @Override
    public void onDateChanged(String date) {
        // Each date chosen in the date bar replaces selectedDate and reloads that day's records.
        this.selectedDate = date;
        fetchOnDuty();
    }



    @Override
    public void onFailure(JSONObject errorResponse, String apiName) {
        // Shows the text after the first colon of the server message: "E1: not found" becomes "
        // not found". With no colon, indexOf gives -1, so +1 keeps the whole message.
        try {
            loadingDialog.dismiss();
            String errorMsg = errorResponse.has("message") ? errorResponse.getString("message") : getString(R.string.unkoown_error);
            String formatMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            showAlert(getString(R.string.error), formatMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray para, String apiName, JSONObject extraData) throws JSONException {
        Logger.log(className, "ApiName = " + apiName + " para = " + para + " extra = " + extraData);
        // Dispatches on the API name passed in the request methods above.
        switch (apiName) {
            case "getOnDuty":
                loadingDialog.dismiss();
                // The empty-state text shows exactly when the day has no records.
                if (para.length() == 0) noDataText.setVisibility(View.VISIBLE);
                else noDataText.setVisibility(View.GONE);

                showOnDutyList(para);
                break;
            case "getPlace":
                // Does not dismiss the loading dialog, because fetchOnDuty shows it again at once
                // and the getOnDuty branch dismisses it. colorCode is written into the response
                // objects themselves, so placeArray and placeMap share the coloured objects.
                placeArray = para;
                for (int i = 0; i < para.length(); i++) {
                    JSONObject object = para.optJSONObject(i);
                    int id = object.optInt("id");
                    object.put("colorCode", colorCodes[i % colorCodes.length]);
                    placeMap.put(String.valueOf(id), object);
                }

                selectedDate = DateUtil.getToday(8);
                fetchOnDuty();
                break;
            case "newOnDuty":
                loadingDialog.dismiss();
                // Success means the first element's value is above zero. Otherwise the server's
                // msg is shown if extraData has one, and a generic toast if not. The record list
                // is not reloaded here.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                } else {
                    if(extraData.has("msg"))
                        showAlert("提示", extraData.optString("msg"));
                    else
                        Toast.makeText(this, "新增失敗", Toast.LENGTH_SHORT).show();
                }
                break;
            case "setOnDuty":
                loadingDialog.dismiss();
                // Same success test as the create branch. The date bar is asked to refresh in
                // every case, whatever the result.
                if (para.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
                } else {
                    if(extraData.has("msg"))
                        showAlert("提示", extraData.optString("msg"));
                    else
                        Toast.makeText(this, "刪除失敗", Toast.LENGTH_SHORT).show();
                }
                datePickerFragment.refresh("");
                break;
        }
    }
}
