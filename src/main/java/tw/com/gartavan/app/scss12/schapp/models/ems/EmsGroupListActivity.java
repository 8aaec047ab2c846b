/*
 * Shows a list of rooms and the air conditioners in each. The user can narrow the list by
 * building, group and on/off status and sort it by tapping the header columns; in group mode the
 * screen can also send control requests for one group. Requests go out through ApiClient, and
 * their replies come back to onSuccess or onFailure, which dispatch on the API name to fill the
 * buildings, groups, dashboard counters, classrooms or the shared ConditionerCache.
 * filterAndShowClassrooms joins the current room array with the cached conditioner states, applies
 * the filter and sort fields and rebuilds displayList, which GroupAdapter reads on every bind. A
 * handler task refetches classrooms and conditioner states every two minutes, starting from
 * onResume.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.callback.UploadResultHandler;
import app.core.Logger;
import app.core.NavigationBarFragment;
import app.core.SchoolApp;
import app.net.ApiClient;
import widget.ConditionerCache;
import widget.SheetDialog;

import app.session.SessionManager;

import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * The activity itself is the UploadResultHandler handed to every ApiClient it creates, so all
 * replies arrive here. The static accessors further down let the anonymous listeners and the
 * adapter read and change its fields.
 */
public class EmsGroupListActivity extends AppCompatActivity implements UploadResultHandler {

    /**
     * Simple class name used as the log tag in onSuccess. For example, "a.b.EmsGroupListActivity"
     * becomes "EmsGroupListActivity"; with no dot, lastIndexOf gives -1 and the whole name is
     * kept.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private UserInfo prefs;

    private LinearLayout headerLayout;
    private LinearLayout buildingLayout;
    private LinearLayout groupLayout;

    private CardView editCard;
    private CardView totalButton;
    private CardView openButton;
    private CardView closeButton;

    private AlleTextView totalText;
    private AlleTextView openText;
    private AlleTextView closeText;

    private AlleTextView buildingText;
    private AlleTextView groupText;

    private RecyclerView recyclerView;
    private GroupAdapter adapter;
    private SchoolApp schoolApp;

    private ProgressDialog progressDialog;
    /**
     * Set once from the "isgroup" intent extra in readIntentAndLoad. It decides which room array
     * is shown, which filters apply and who fills the three counters.
     */
    private boolean isGroupMode = false;

    /**
     * In group mode this holds the object read from SchoolApp.getUserInfo(). Its uuid becomes the
     * group sent by addGroupUuid, and its name titles the screen and the edit sheet.
     */
    private JSONObject classroomInfo = new JSONObject();
    /**
     * Rooms that passed the last filter and sort. A new list replaces it on each filter run, and
     * GroupAdapter reads it through getDisplayList every time, so the adapter always sees the
     * latest list.
     */
    private ArrayList<JSONObject> displayList = new ArrayList<JSONObject>();
    /**
     * Last array from the getEmsClassroom reply; it is displayed only outside group mode.
     */
    private JSONArray classrooms = new JSONArray();
    /**
     * Building objects in reply order. buildingNames is one entry longer, with an "all" entry at
     * index 0, so a picker index maps to buildings.get(which - 1).
     */
    private ArrayList<JSONObject> buildings = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> groups = new ArrayList<JSONObject>();

    /**
     * Both arrays stay null until the getBuilding and getEmsGroup replies arrive.
     */
    private String[] buildingNames;
    private String[] groupNames;

    /**
     * An empty string means no filtering on that criterion. buildingFilter and groupFilter hold a
     * uuid; statusFilter holds "1" for rooms with a running conditioner or "0" for rooms with
     * none.
     */
    private String buildingFilter = "";
    private String groupFilter = "";
    /**
     * Empty keeps reply order. "1"/"2" sort by group name, "3"/"4" by the air_on state string, "5"
     * by used_unit_type then used_unit, and any other value sorts that last pair in reverse. Odd
     * codes ascend, even codes descend.
     */
    private String sortMode = "";
    private String statusFilter = "";

    /**
     * Group mode's rooms, taken from the "_rooms" array of classroomInfo; empty when that key is
     * absent.
     */
    private JSONArray rooms = new JSONArray();

    /**
     * Created during construction on the main thread, so refreshTask runs on the UI thread and may
     * touch views and dialogs.
     */
    Handler uiHandler = new Handler();
    /**
     * Self-rescheduling refresh. onResume posts it at once, each run queues the next one 120000 ms
     * (two minutes) later, and onDestroy removes it.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            uiHandler.postDelayed(refreshTask, 120000);
            // Each cycle fetches classrooms with a progress dialog and the conditioner states.
            // Both responses come back through onSuccess.
            reloadClassrooms(EmsGroupListActivity.this);
            pollEmsData();
        }
    };

    /**
     * Sends a control request scoped to the current group. The caller's para gets "_group_uuids",
     * a one-element array holding classroomInfo's uuid, and is then posted through
     * postGroupControl.
     */
    public void addGroupUuid(JSONObject para){

        String uuid = this.classroomInfo.optString("uuid");

        JSONArray group_uuids = new JSONArray();

        group_uuids.put(uuid);
        try {
            para.put("_group_uuids", group_uuids);
        } catch (JSONException e) {
            // If put fails, the exception is only printed and para is still posted without the
            // uuid array.
            e.printStackTrace();
        }

        postGroupControl(para);
    }


    /**
     * Joins rooms with the cached conditioner states, keeps the visible ones, sorts them into
     * displayList and tells the adapter to redraw. Each passed room object gains "air_array" (its
     * conditioners) and "air_on" (their states joined), and later sorting and binding read those
     * keys. Callers are the conditioner and classroom replies, the filter and sort taps, and
     * group-mode start-up.
     */
    private void filterAndShowClassrooms(JSONArray rooms) throws JSONException {
        // 從快取取出資料，沒有就等冷氣狀態
        JSONArray conditioners = ConditionerCache.getInstance().getData();
        // Without cached conditioner data, nothing is filtered yet: the conditioner request that
        // each refresh sends (pollEmsData) calls this method again when its reply arrives.
        if (conditioners == null) {
            return;
        }

        // 處理空調資料
        Map<String, JSONArray> airMap = new HashMap<>();
        // Example: a room with one conditioner running in mode "COOL" and one switched off whose
        // power meter reports "1" gets ",COOL,poweroff". Every value starts with a comma, because
        // the first join begins from an empty string.
        Map<String, String> airOnMap  = new HashMap<>();

        for (int i = 0; i < conditioners.length(); i++) {
            JSONObject air = conditioners.getJSONObject(i);
            String powerState = air.optString("power_state");
            String uuid = air.optString("classroom_uuid");
            String airState = air.optString("mode");
            String powerMeterPowerState = air.optString("power_meter_power_state");

            // A conditioner whose power_state is not "1" has its mode replaced: "poweroff" when
            // its power meter still reports "1", otherwise "connectoff". Only the joined string
            // uses this replacement; the copied object keeps its own mode.
            if (!powerState.equals("1")) {
                airState = powerMeterPowerState.equals("1") ? "poweroff" : "connectoff";
            }
            // The room's existing state string is read first so each conditioner appends to it.
            String airOnStr = airOnMap.containsKey(uuid) ? airOnMap.get(uuid) : "";
            airOnMap.put(uuid, String.format("%s,%s", airOnStr, airState));

            // Each room's array receives a copy built from toString, so later changes to these
            // objects leave the cached conditioner data untouched. Conditioners whose
            // classroom_uuid matches no passed room are collected but never shown.
            if (airMap.containsKey(uuid)) {
                JSONArray airs = airMap.get(uuid);
                airs.put(new JSONObject(air.toString()));
                airMap.put(uuid, airs);
            } else {
                JSONArray airs = new JSONArray();
                airs.put(new JSONObject(air.toString()));
                airMap.put(uuid, airs);
            }
        }

        // 套用篩選條件
        this.displayList = new ArrayList<>();
        int airOnCount = 0;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.getJSONObject(i);

            String uuid = room.optString("uuid");
            // A room without conditioners gets an empty array and an empty air_on, so it counts as
            // off and passes statusFilter "0".
            JSONArray airsInRoom = airMap.containsKey(uuid) ? airMap.get(uuid) : new JSONArray();
            room.put("air_array", airsInRoom);
            room.put("air_on", airOnMap.containsKey(uuid) ? airOnMap.get(uuid) : "");

            // A room counts as on when at least one conditioner has power_state "1"; the meter
            // state plays no part here.
            boolean hasAirOn = false;
            for (int j = 0; j < airsInRoom.length(); j++) {
                if (airsInRoom.getJSONObject(j).optString("power_state").equals("1")) {
                    hasAirOn = true;
                    break;
                }
            }
            // airOnCount covers every passed room, before filtering, and feeds only the group-mode
            // counters below.
            if (hasAirOn) airOnCount++;

            String buildingUuid = room.optString("building_uuid");
            JSONArray groupUuids = room.has("_group_uuids") ? room.optJSONArray("_group_uuids") : new JSONArray();

            boolean isVisible;

            // The status test is true for "", true for "0" when nothing runs, true for "1" when
            // something runs, and false for any other value.
            if (isGroupMode) {
                // 群組模式只看狀態篩選
                isVisible = statusFilter.isEmpty()
                        || (statusFilter.equals("0") ? !hasAirOn : statusFilter.equals("1") && hasAirOn);
            } else {
                boolean matchBuilding  = buildingFilter.isEmpty() || buildingUuid.equals(buildingFilter);
                // Group match is a substring test on the JSON text of _group_uuids. For example,
                // filter "abc" matches a room whose array prints as ["x","abc"].
                boolean matchGroup     = groupFilter.isEmpty() || groupUuids.toString().contains(groupFilter);
                boolean matchStatus    = statusFilter.isEmpty()
                        || (statusFilter.equals("0") ? !hasAirOn : statusFilter.equals("1") && hasAirOn);
                isVisible = matchBuilding && matchGroup && matchStatus;
            }

            if (!isVisible) continue;
            displayList.add(room);
        }

        // 排序
        if (!sortMode.isEmpty()) {
            // The comparator reads sortMode through getSortMode on every comparison. Example for
            // "3": air_on ",COOL" sorts before ",poweroff" because 'c' precedes 'p' when case is
            // ignored.
            Collections.sort(displayList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject s1, JSONObject s2) {
                    if (getSortMode(EmsGroupListActivity.this).equals("1"))
                        return s1.optString("_group_name").compareToIgnoreCase(s2.optString("_group_name"));
                    else if (getSortMode(EmsGroupListActivity.this).equals("2"))
                        return s2.optString("_group_name").compareToIgnoreCase(s1.optString("_group_name"));
                    else if (getSortMode(EmsGroupListActivity.this).equals("3"))
                        return s1.optString("air_on").compareToIgnoreCase(s2.optString("air_on"));
                    else if (getSortMode(EmsGroupListActivity.this).equals("4"))
                        return s2.optString("air_on").compareToIgnoreCase(s1.optString("air_on"));
                    else if (getSortMode(EmsGroupListActivity.this).equals("5")) {
                        // Mode "5" orders by used_unit_type and falls back to used_unit only on
                        // ties. Both are compared as text, so "10" sorts before "9".
                        int compare = s1.optString("used_unit_type")
                                .compareToIgnoreCase(s2.optString("used_unit_type"));
                        return compare == 0 ? s1.optString("used_unit").compareToIgnoreCase(s2.optString("used_unit")) : compare;
                    } else {
                        int compare = s2.optString("used_unit_type")
                                .compareToIgnoreCase(s1.optString("used_unit_type"));
                        return compare == 0 ? s2.optString("used_unit").compareToIgnoreCase(s1.optString("used_unit")) : compare;
                    }
                }
            });
        }

        // Notified after sorting because the adapter reads displayList directly.
        adapter.notifyDataSetChanged();

        // Outside group mode the dashboard reply sets these counters, so they are left alone here.
        // In group mode the total is the whole rooms array, not the filtered count: 5 rooms with 2
        // on show 5, 2 and 3 whatever the status filter.
        if (isGroupMode) {
            totalText.setText(String.format("%d間", rooms.length()));
            openText.setText(String.format("%d間", airOnCount));
            closeText.setText(String.format("%d間", rooms.length() - airOnCount));
        }
    }


    /**
     * Looks up every view in the content layout. setContentView must have run, and the adapter
     * must already exist for setAdapter, which is why initViews creates it first.
     */
    private void bindViews()
    {
        this.headerLayout = (LinearLayout) this.findViewById(R.id.headerLayout);
        this.buildingLayout = (LinearLayout) this.findViewById(R.id.buildLinearLayout);
        this.groupLayout = (LinearLayout) this.findViewById(R.id.groupLinearLayout);

        this.editCard = (CardView) this.findViewById(R.id.editCardView);
        this.totalButton = (CardView) this.findViewById(R.id.totalBtn);
        this.openButton = (CardView) this.findViewById(R.id.openBtn);
        this.closeButton = (CardView) this.findViewById(R.id.closeBtn);

        this.totalText = (AlleTextView) this.findViewById(R.id.totalText);
        this.openText = (AlleTextView) this.findViewById(R.id.openText);
        this.closeText = (AlleTextView) this.findViewById(R.id.closeText);

        this.buildingText = (AlleTextView) this.findViewById(R.id.buildText);
        this.groupText = (AlleTextView) this.findViewById(R.id.groupText);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);

        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Handles the getEmsGroup reply. The dismiss is wrapped so a missing or already closed dialog
     * cannot stop the names from being built; any exception there is dropped.
     */
    private void setGroups(JSONArray groups) throws JSONException
    {
        try {
            this.progressDialog.dismiss();
        }catch (Exception e) {

        }

        this.groups = new ArrayList<JSONObject>();
        // Index 0 holds an "all" entry. With two groups, groupNames has three entries, and picking
        // index 2 selects groups.get(1).
        this.groupNames = new String[groups.length() + 1];
        this.groupNames[0] = "全部";
        for(int i = 0 ; i < groups.length() ; i++)
        {
            JSONObject grp = groups.getJSONObject(i);
            String name = grp.optString("name");
            this.groups.add(grp);
            this.groupNames[i + 1] = name;
        }
    }

    /**
     * Each call replaces progressDialog with a new one, the one shown before is closed. The
     * success, failure and control handlers dismiss whichever dialog is current.
     */
    private void fetchClassroomsWithProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();

        // The reply arrives in onSuccess as "getEmsClassroom", which closes this dialog and
        // refilters.
        new ApiClient(this).getEmsClassrooms(
                schoolApp.getTargetUrlBase(),
                para,
                schoolApp.getAuthCode()
        );
    }

    /**
     * Inflates the column header row and wires its three titles as sort toggles. A tap sets the
     * column's ascending code when nothing is sorted yet or when the column is descending, and its
     * descending code otherwise. The current room array is then refiltered.
     */
    private void setupHeaderToggles() {
        View headerView = LayoutInflater.from(this).inflate(
                R.layout.models_ems_group_header_item, null);
        this.headerLayout.addView(headerView);

        LinearLayout groupNameLayout = (LinearLayout) headerView.findViewById(R.id.groupNameLayout);
        LinearLayout statusTitleLayout = (LinearLayout) headerView.findViewById(R.id.statusTitleLayout);
        AlleTextView groupNameText  = (AlleTextView) headerView.findViewById(R.id.groupNameText);
        AlleTextView statusTitleText = (AlleTextView) headerView.findViewById(R.id.statusTitleText);

        ImageView groupNameIcon = (ImageView) headerView.findViewById(R.id.groupNameIcon);
        ImageView statusTitleIcon = (ImageView) headerView.findViewById(R.id.statusTitleIcon);

        LinearLayout clsNameLayout = (LinearLayout) headerView.findViewById(R.id.clsNameLayout);
        ImageView clsNameIcon = (ImageView) headerView.findViewById(R.id.clsNameIcon);

        groupNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Example: in group mode sortMode starts at "5", which is neither empty nor "2",
                // so the first tap here sorts descending with "2" and a second tap gives "1". Only
                // this title's icon changes.
                if (getSortMode(EmsGroupListActivity.this).isEmpty()) {
                    setSortMode(EmsGroupListActivity.this, "1");
                    groupNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    if (getSortMode(EmsGroupListActivity.this).equals("2")) {
                        setSortMode(EmsGroupListActivity.this, "1");
                        groupNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                    } else {
                        setSortMode(EmsGroupListActivity.this, "2");
                        groupNameIcon.setImageResource(R.drawable.icon_menu_down_white);
                    }
                }
                try {
                    if(isGroupMode(EmsGroupListActivity.this))
                    {
                        refreshList(EmsGroupListActivity.this, getRooms(EmsGroupListActivity.this));
                    }else
                    {
                        refreshList(EmsGroupListActivity.this, getClassrooms(EmsGroupListActivity.this));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Same toggle for the air_on state string, switching between "3" and "4".
        statusTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (getSortMode(EmsGroupListActivity.this).isEmpty()) {
                    setSortMode(EmsGroupListActivity.this, "3");
                    statusTitleIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    if (getSortMode(EmsGroupListActivity.this).equals("4")) {
                        setSortMode(EmsGroupListActivity.this, "3");
                        statusTitleIcon.setImageResource(R.drawable.icon_menu_up_white);
                    } else {
                        setSortMode(EmsGroupListActivity.this, "4");
                        statusTitleIcon.setImageResource(R.drawable.icon_menu_down_white);
                    }
                }
                try {
                    if(isGroupMode(EmsGroupListActivity.this))
                    {
                        refreshList(EmsGroupListActivity.this, getRooms(EmsGroupListActivity.this));
                    }else
                    {
                        refreshList(EmsGroupListActivity.this, getClassrooms(EmsGroupListActivity.this));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same toggle for the unit columns, switching between "5" and "6". Because group mode
        // already starts at "5", the first tap here gives "6", descending.
        clsNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (getSortMode(EmsGroupListActivity.this).isEmpty()) {
                    setSortMode(EmsGroupListActivity.this, "5");
                    clsNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                } else {
                    if (getSortMode(EmsGroupListActivity.this).equals("6")) {
                        setSortMode(EmsGroupListActivity.this, "5");
                        clsNameIcon.setImageResource(R.drawable.icon_menu_up_white);
                    } else {
                        setSortMode(EmsGroupListActivity.this, "6");
                        clsNameIcon.setImageResource(R.drawable.icon_menu_down_white);
                    }
                }
                try {
                    if(isGroupMode(EmsGroupListActivity.this))
                    {
                        refreshList(EmsGroupListActivity.this, getRooms(EmsGroupListActivity.this));
                    }else
                    {
                        refreshList(EmsGroupListActivity.this, getClassrooms(EmsGroupListActivity.this));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the edit card, the building and group pickers and the three status counters. Each
     * choice updates one field and then refilters.
     */
    private void setupClickListeners() {
        // 編輯分組
        editCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the bottom sheet, titled with the current group's name; the card is
                // visible only in group mode.
                SheetDialog _sheetDialog = SheetDialog.newInstance();
                Bundle _args = new Bundle();
                _args.putString("title", getClassroomInfo(EmsGroupListActivity.this).optString("name"));
                _sheetDialog.setArguments(_args);
                _sheetDialog.show(getSupportFragmentManager(), "EmsSheetDialog");
            }
        });

        // 選擇棟別
        buildingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The building picker is visible only outside group mode, so it always refilters
                // classrooms.
                AlertDialog.Builder adb = new AlertDialog.Builder(EmsGroupListActivity.this);
                // 設定對話框標題與內容
                adb.setTitle("請選擇棟別")
                        .setItems(getBuildingNames(EmsGroupListActivity.this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    setBuildingFilter(EmsGroupListActivity.this, "");
                                    getBuildingText(EmsGroupListActivity.this).setText("- 棟別 -");
                                } else {
                                    JSONObject building = (JSONObject) getBuildings(EmsGroupListActivity.this).get(which - 1);
                                    String uuid = building.optString("uuid");
                                    setBuildingFilter(EmsGroupListActivity.this, uuid);
                                    String name = building.optString("building");
                                    getBuildingText(EmsGroupListActivity.this).setText(name);
                                }
                                try {
                                    refreshList(EmsGroupListActivity.this, getClassrooms(EmsGroupListActivity.this));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        // 選擇群組
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder adb = new AlertDialog.Builder(EmsGroupListActivity.this);


                // 設定對話框標題與內容
                adb.setTitle("請選擇組別")
                        .setItems(getGroupNames(EmsGroupListActivity.this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The group uuid stored here is later matched as a substring of
                                // each room's _group_uuids text.
                                if (which == 0) {
                                    setGroupFilter(EmsGroupListActivity.this, "");
                                    getGroupText(EmsGroupListActivity.this).setText("- 群組 -");
                                } else {
                                    JSONObject group = (JSONObject) getGroups(EmsGroupListActivity.this).get(which - 1);
                                    String uuid = group.optString("uuid");
                                    setGroupFilter(EmsGroupListActivity.this, uuid);
                                    String name = group.optString("name");
                                    getGroupText(EmsGroupListActivity.this).setText(name);
                                }
                                try {
                                    refreshList(EmsGroupListActivity.this, getClassrooms(EmsGroupListActivity.this));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNeutralButton("取消", null)
                        .show();
            }
        });

        // 總覽 (重置狀態篩選，顯示全部)
        totalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatusFilter(EmsGroupListActivity.this, "");
                try {
                    if(isGroupMode(EmsGroupListActivity.this))
                    {
                        refreshList(EmsGroupListActivity.this, getRooms(EmsGroupListActivity.this));
                    }else
                    {
                        refreshList(EmsGroupListActivity.this, getClassrooms(EmsGroupListActivity.this));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 開啟數量
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "1" keeps rooms with at least one running conditioner; in group mode it is the
                // only filter applied.
                setStatusFilter(EmsGroupListActivity.this, "1");
                try {
                    if(isGroupMode(EmsGroupListActivity.this))
                    {
                        refreshList(EmsGroupListActivity.this, getRooms(EmsGroupListActivity.this));
                    }else
                    {
                        refreshList(EmsGroupListActivity.this, getClassrooms(EmsGroupListActivity.this));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 關閉數量
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "0" keeps rooms with nothing running, including rooms without any conditioner.
                setStatusFilter(EmsGroupListActivity.this, "0");
                try {
                    if(isGroupMode(EmsGroupListActivity.this))
                    {
                        refreshList(EmsGroupListActivity.this, getRooms(EmsGroupListActivity.this));
                    }else
                    {
                        refreshList(EmsGroupListActivity.this, getClassrooms(EmsGroupListActivity.this));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a progress dialog that setBuildings closes when the "getBuilding" reply arrives.
     * Unlike fetchClassroomsWithProgress, it replaces the field without closing a dialog already
     * shown.
     */
    private void fetchBuildingsWithProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();

        new ApiClient(this).getBuildings(
                schoolApp.getTargetUrlBase(),
                para,
                schoolApp.getAuthCode()
        );
    }

    /**
     * Shows a progress dialog and posts the control request. The "postControl_by_group_uuids"
     * reply closes the dialog and refetches classrooms so the list reflects the change.
     */
    private void postGroupControl(JSONObject para) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        new ApiClient(this).postControlByGroupUuids(
                schoolApp.getTargetUrlBase(),
                para,
                schoolApp.getAuthCode()
        );
    }

    /**
     * Builds a top bar whose back chevron calls onBackClicked. The bar is added to the container
     * on first use and replaces the existing one afterwards, so repeated calls do not stack bars.
     */
    private void setupTopBar(String title)
    {
        NavigationBarFragment topBarFragment = NavigationBarFragment.newInstance(this);
        topBarFragment.addLeftView(
                topBarFragment.createImageView(R.drawable.icon_chevron_left, null, null, -1,
                        this::onBackClicked));
        topBarFragment.setTitle(title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, topBarFragment);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, topBarFragment);
            fragmentTransaction.commit();
        }
    }


    /**
     * The "get_dashboard" reply fills the three counters through showDashboard.
     */
    private void requestDashboard()
    {
        JSONObject para = new JSONObject();

        new ApiClient(this).getDashboard(this.schoolApp.getTargetUrlBase(), para, this.schoolApp.getAuthCode());
    }

    /**
     * 從 Intent 讀取模式，設定 UI 顯示與資料載入方式
     */
    private void readIntentAndLoad() {
        // A missing extra selects the building-and-group list mode.
        this.isGroupMode = getIntent().getBooleanExtra("isgroup", false);

        if (this.isGroupMode) {
            // Group mode starts sorted by unit type and unit, ascending.
            this.sortMode = "5";

            this.buildingLayout.setVisibility(View.GONE);
            this.groupLayout.setVisibility(View.GONE);
            this.editCard.setVisibility(View.VISIBLE);

            // Group mode's data comes from the object stored on SchoolApp as user info;
            // GroupAdapter's row click stores a room there in the same way.
            this.classroomInfo = this.schoolApp.getUserInfo();
            try {
                this.rooms = classroomInfo.has("_rooms")
                        ? classroomInfo.getJSONArray("_rooms")
                        : new JSONArray();
                // This first call shows nothing unless ConditionerCache already holds data;
                // otherwise the list fills when the conditioner reply arrives.
                filterAndShowClassrooms(this.rooms);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.setupTopBar(String.format("%s教室詳情", classroomInfo.optString("name")));

        } else {
            this.buildingLayout.setVisibility(View.VISIBLE);
            this.groupLayout.setVisibility(View.VISIBLE);
            this.editCard.setVisibility(View.GONE);

            // Three requests go out at once, and only the building fetch shows a progress dialog.
            // The classroom list itself waits for the first refresh cycle posted by onResume.
            this.requestDashboard();
            this.fetchBuildingsWithProgress();
            this.requestEmsGroups();

            this.setupTopBar("冷氣使用管理");
        }
    }

    private void requestEmsGroups()
    {
        JSONObject para = new JSONObject();

        new ApiClient(this).getEmsGroups(
                this.schoolApp.getTargetUrlBase(),
                para,
                this.schoolApp.getAuthCode()
        );
    }

    /**
     * Order matters here. schoolApp must be set before readIntentAndLoad uses it, the adapter must
     * exist before bindViews attaches it, and bindViews must run before readIntentAndLoad and the
     * listener setup touch the views.
     */
    private void initViews()
    {
        this.schoolApp = SchoolApp.getInstance();
        this.prefs = SessionManager.getInstance(this).getUserInfo();

        this.adapter = new GroupAdapter(this);

        this.bindViews();
        this.readIntentAndLoad();
        this.setupHeaderToggles();
        this.setupClickListeners();
    }

    private void onBackClicked(View view)
    {
        this.finishActivity();
    }

    /**
     * Handles the getBuilding reply: closes the dialog and rebuilds the building list and names,
     * with index 0 as the "all" entry. The dismiss is unguarded, so progressDialog must be
     * non-null when this reply arrives.
     */
    private void setBuildings(JSONArray buildings) throws JSONException
    {
        this.progressDialog.dismiss();
        this.buildings = new ArrayList<JSONObject>();
        this.buildingNames = new String[buildings.length() + 1];
        this.buildingNames[0] = "全部";
        for(int i = 0 ; i < buildings.length() ; i++)
        {
            JSONObject building = buildings.getJSONObject(i);
            String name = building.optString("building");
            this.buildings.add(building);
            buildingNames[i + 1] = name;
        }
    }


    /**
     * Handles the getConditioner reply. The states go into the shared ConditionerCache first,
     * because filterAndShowClassrooms reads them from there; then whichever array the mode shows
     * is refiltered.
     */
    private void onConditionerLoaded(JSONArray conditioners)
    {
        try {
            this.progressDialog.dismiss();
        }catch (Exception e) {

        }

        // 第一步：存入快取
        ConditionerCache.getInstance().setData(conditioners);

        // 使用正確的資料來源重新過濾顯示
        if (isGroupMode) {
            try {
                filterAndShowClassrooms(this.rooms);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A null classrooms array leaves the list unchanged, but the cache is still updated
            // for the next classroom reply.
            if (this.classrooms == null) return;
            try {
                filterAndShowClassrooms(this.classrooms);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-level static accessors. The anonymous listeners and GroupAdapter read and write the
     * activity's fields through these, always passing the activity itself.
     */
    static JSONArray getRooms(EmsGroupListActivity activitiy)
    {
        return activitiy.rooms;
    }

    static AlleTextView getBuildingText(EmsGroupListActivity activitiy)
    {
        return activitiy.buildingText;
    }

    static ArrayList getBuildings(EmsGroupListActivity activitiy)
    {
        return activitiy.buildings;
    }

    static String[] getBuildingNames(EmsGroupListActivity activitiy)
    {
        return activitiy.buildingNames;
    }

    static ArrayList getGroups(EmsGroupListActivity activitiy)
    {
        return activitiy.groups;
    }

    static JSONObject getClassroomInfo(EmsGroupListActivity activitiy)
    {
        return activitiy.classroomInfo;
    }

    static String[] getGroupNames(EmsGroupListActivity activitiy)
    {
        return activitiy.groupNames;
    }

    static AlleTextView getGroupText(EmsGroupListActivity activitiy)
    {
        return activitiy.groupText;
    }

    static boolean isGroupMode(EmsGroupListActivity activitiy)
    {
        return activitiy.isGroupMode;
    }

    static ArrayList getDisplayList(EmsGroupListActivity activitiy)
    {
        return activitiy.displayList;
    }

    static JSONArray getClassrooms(EmsGroupListActivity activitiy)
    {
        return activitiy.classrooms;
    }

    static String getSortMode(EmsGroupListActivity activitiy)
    {
        return activitiy.sortMode;
    }

    static void setBuildingFilter(EmsGroupListActivity activitiy , String uuid)
    {
        activitiy.buildingFilter = uuid;
    }

    static void setGroupFilter(EmsGroupListActivity activitiy , String uuid)
    {
        activitiy.groupFilter = uuid;
    }

    static void setStatusFilter(EmsGroupListActivity activitiy , String status)
    {
        activitiy.statusFilter = status;
    }

    static void setSortMode(EmsGroupListActivity activitiy , String sortMode)
    {
        activitiy.sortMode = sortMode;
    }

    /**
     * Runs the full filter and sort on the given array; callers pass rooms in group mode and
     * classrooms otherwise.
     */
    static void refreshList(EmsGroupListActivity activitiy , JSONArray rooms) throws JSONException
    {
        activitiy.filterAndShowClassrooms(rooms);
    }

    /**
     * Used by refreshTask to start the classroom fetch with its progress dialog.
     */
    static void reloadClassrooms(EmsGroupListActivity activitiy)
    {
        activitiy.fetchClassroomsWithProgress();
    }

    /**
     * Handles the get_dashboard reply. Only the first object is read, missing keys give 0 through
     * optInt, and an empty array leaves the counters as they were.
     */
    private void showDashboard(JSONArray content) throws JSONException
    {
        if (content.length() > 0) {
            JSONObject data = content.getJSONObject(0); // 取得第一筆資料

            int closeCount = data.optInt("power_off_room_count");
            int roomCount = data.optInt("total_room_count");
            int openCount = data.optInt("power_on_room_count");

            this.totalText.setText(String.format("%d間", roomCount));
            this.openText.setText(String.format("%d間", openCount));
            this.closeText.setText(String.format("%d間", closeCount));
        }
    }

    /**
     * The conditioner states, in both modes: their reply fills the cache the rooms are shown with.
     */
    protected void pollEmsData()
    {
        try {
            JSONObject para = new JSONObject();

            new ApiClient(this).getConditioners(
                    SchoolApp.getInstance().getTargetUrlBase(),
                    para,
                    SchoolApp.getInstance().getAuthCode()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the activity; both the top bar back icon and the back key call this.
     */
    public void finishActivity()
    {
        this.finish();
    }

    /**
     * Closes the current progress dialog and shows the reply's "message", or a generic error
     * string when that key is absent. Text up to and including the first ':' is dropped, so "E12:
     * timeout" shows " timeout"; without a colon, indexOf is -1 and the whole message is kept. Any
     * exception inside, a null progressDialog included, is printed and no alert appears.
     */
    @Override
    public void onFailure(JSONObject error, String apiName)
    {
        try {
            this.progressDialog.dismiss();
            String show_message;
            if (error.has("message")) {
                show_message = error.getString("message");
            } else {
                show_message = this.getString(R.string.unkoown_error);
            }

            show_message = show_message.substring(show_message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(show_message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the activity to SchoolApp.addActivity, then sets the layout that initViews looks its
     * views up in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SchoolApp.getInstance().addActivity(this);
        setContentView(R.layout.models_ems_group_list);
        initViews();
    }

    /**
     * Removing refreshTask ends the two-minute cycle, so no further fetch is queued for a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacks(refreshTask);

        super.onDestroy();
    }


    /**
     * Handles only the first back key event (repeat count 0) by finishing, and returning true
     * stops the default back handling. Other keys go to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.finishActivity();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // 避免重複排程
        this.uiHandler.removeCallbacks(this.refreshTask);
        // Posting without delay starts a cycle at once, so the list and conditioner states are
        // refetched whenever the screen resumes.
        this.uiHandler.post(this.refreshTask);
    }

    /**
     * Dispatches each reply on its API name; unlisted names are ignored. A JSONException thrown by
     * a handler propagates to the caller.
     */
    @Override
    public void onSuccess(JSONArray content, String apiName, JSONObject error) throws JSONException
    {
        Logger.log(this.className, "ApiName = " + apiName + " para = " + content);

        switch (apiName)
        {
            case "getEmsGroup":
                setGroups(content);
                break;
            case "getEmsClassroom":

                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    // Ignore
                }
                // Stored even in group mode, where it is not displayed.
                this.classrooms = content;
                filterAndShowClassrooms(isGroupMode ? this.rooms : content); // a group keeps to its rooms
                break;
            case "getBuilding":
                setBuildings(content);
                break;

            case "get_dashboard":
                showDashboard(content);
                break;
            case "getConditioner":
                onConditionerLoaded(content);
                break;
            case "postControl_by_group_uuids":
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                    // Ignore
                }
                // After a control request succeeds, classrooms are refetched, which shows a new
                // progress dialog.
                this.fetchClassroomsWithProgress();
                break;
            default:{

            }
        }
    }



    /**
     * Binds one row per displayList entry: the group name, the unit text, and one small view for
     * each conditioner in the room's air_array.
     */
    class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final LayoutInflater inflater;

        public GroupAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.models_ems_group_list_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            GroupViewHolder groupviewHolder =  (GroupViewHolder) holder;

            // air_array is read without a check, since every room in displayList got one from
            // filterAndShowClassrooms.
            JSONObject room = (JSONObject) getDisplayList(EmsGroupListActivity.this).get(position);

            String group_name = room.optString("_group_name");
            String used_unit = room.optString("_used_unit");
            String uuid = room.optString("uuid");
            JSONArray airArray  = room.optJSONArray("air_array");

            groupviewHolder.groupNameText.setText(group_name);
            groupviewHolder.usedUnitText.setText(used_unit);

            // Rows are recycled, so the previous room's conditioner views are cleared before the
            // new ones are added.
            groupviewHolder.airLayout.removeAllViews();
            for(int i = 0; i < airArray.length() ; i++)
            {
                try {
                    JSONObject airClj = airArray.getJSONObject(i);

                    View airListItemLayout = this.inflater.inflate(R.layout.models_ems_group_air_list_item, null);

                    CardView workingIcon = (CardView) airListItemLayout.findViewById(R.id.workingIcon);
                    AlleTextView modText = (AlleTextView)airListItemLayout.findViewById(R.id.modText);

                    TextView timeText = (AlleTextView)airListItemLayout.findViewById(R.id.timeText);
                    TextView nameText = (AlleTextView)airListItemLayout.findViewById(R.id.nameText);

                    String device_name = airClj.optString("device_name");
                    String device_mode = airClj.optString("mode");
                    int device_temp;
                    // Shows the measured temperature when that key exists, otherwise the set
                    // temperature. A missing or non-numeric value gives 0 through optInt.
                    if (airClj.has("temperature_measured")) {
                        device_temp = airClj.optInt("temperature_measured");
                    } else {
                        device_temp = airClj.optInt("temperature_set");
                    }
                    String device_powerState = airClj.optString("power_state");
                    String device_turnOnCheck = airClj.optString("power_meter_power_state");

                    nameText.setText(device_name);

                    // A running unit shows its mode, each mode with its own text and icon color.
                    // FAN shows no temperature, and any mode other than FAN, HEAT, AUTO or DRY is
                    // shown as cooling.
                    if(device_powerState.equals("1"))
                    {
                        if(device_mode.equals("FAN"))
                        {
                            modText.setTextColor(Color.parseColor("#a24f98"));
                            modText.setText("送風--"+"\u00B0C");

                            workingIcon.setCardBackgroundColor(Color.parseColor("#a24f98"));

                        }else if(device_mode.equals("HEAT"))
                        {
                            modText.setTextColor(Color.parseColor("#ff89a9"));
                            modText.setText(String.format("暖氣%d\u00B0C", device_temp));

                            workingIcon.setCardBackgroundColor(Color.parseColor("#ff89a9"));

                        }else if(device_mode.equals("AUTO"))
                        {
                            modText.setTextColor(Color.parseColor("#58a300"));
                            modText.setText(String.format("自動%d\u00B0C", device_temp));

                            workingIcon.setCardBackgroundColor(Color.parseColor("#58a300"));
                        }else if(device_mode.equals("DRY"))
                        {
                            modText.setTextColor(Color.parseColor("#FF9D00"));
                            modText.setText(String.format("除濕%d\u00B0C", device_temp));

                            workingIcon.setCardBackgroundColor(Color.parseColor("#FF9D00"));
                        }else
                        {
                            modText.setTextColor(Color.parseColor("#1686d5"));
                            modText.setText(String.format("冷氣%d\u00B0C", device_temp));

                            workingIcon.setCardBackgroundColor(Color.parseColor("#1686d5"));
                        }
                    }else
                    {
                        // A stopped unit is shown as unpowered when its power meter does not
                        // report "1" and as switched off when it does. This matches the
                        // "connectoff" and "poweroff" states that filterAndShowClassrooms joins.
                        if(!device_turnOnCheck.equals("1"))
                        {
                            workingIcon.setCardBackgroundColor(Color.parseColor("#9a9a9a"));
                            modText.setTextColor(Color.parseColor("#9a9a9a"));
                            modText.setText("未通電");

                            timeText.setText("--");
                        }else
                        {
                            workingIcon.setCardBackgroundColor(Color.parseColor("#db6f2c"));
                            modText.setTextColor(Color.parseColor("#db6f2c"));
                            modText.setText("關機");
                            timeText.setText("--");
                        }

                    }

                    groupviewHolder.airLayout.addView(airListItemLayout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A tap stores the room on SchoolApp as user info and opens EmsClsMainActivity in
            // group mode. The listener is set again on every bind, so it always captures the row's
            // current room.
            groupviewHolder.layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    EmsGroupListActivity.this.schoolApp.setUserInfo(room);

                    Intent intent = new Intent(EmsGroupListActivity.this, EmsClsMainActivity.class);
                    intent.putExtra("isgroup", true);
                    EmsGroupListActivity.this.startActivity(intent);
                }
            });
        }

        /**
         * Reads the live displayList size, so the count matches the list that notifyDataSetChanged
         * announced.
         */
        @Override
        public int getItemCount() {
            return getDisplayList(EmsGroupListActivity.this).size();
        }

        /**
         * Holds the row views found once per inflated row, so binding does not search for them
         * again.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder{
            LinearLayout layoutRoot;
            AlleTextView groupNameText;
            AlleTextView usedUnitText;
            LinearLayout airLayout;
            GroupViewHolder(View itemView) {
                super(itemView);
                this.layoutRoot = (LinearLayout) itemView.findViewById(R.id.layout) ;
                this.airLayout = (LinearLayout) itemView.findViewById(R.id.clsAirLayout) ;
                this.groupNameText = itemView.findViewById(R.id.groupNameText);
                this.usedUnitText = itemView.findViewById(R.id.clsText);

            }
        }

    }



}
