package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import androidx.recyclerview.widget.RecyclerView;
import base.BaseActivity;
import app.callback.UploadResultHandler;
import app.util.DateUtil;
import com.zhy.view.flowlayout.TagFlowLayout;
import java.util.ArrayList;
import ui.picker.PickerCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schteaapp.R;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {

    // view
    private EditText reasonEdit, abroadCountryEdit, abroadConnectEdit, abroadMemoEdit, etAddress;
    private RadioButton allDayRadioButton, amRadioButton, pmRadioButton, customRadioButton;

    // data
    private JSONObject leaveDetailJson;
    private JSONArray leaveTypes;
    private String afternoonStartHour;

    private LinearLayout addressBox, approverBox, altDeptLayout, bottomLayout;
    private CheckBox checkBox, allowSubstituteBox;
    private TagFlowLayout tagFlowLayout;
    private AlleTextView clearSubstituteButton;

    private JSONArray altList;

    // 代課堂次清單
    class LeaveAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;
        private final LayoutInflater inflater;
        public LeaveAdapter2(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);

        }

        static void syncHintVisibility(LeaveAdapter2 adapter) {
            adapter.updateHintVisibility();
        }

        // 有任何堂次被選取時才顯示下方群組
        private void updateHintVisibility() {
            // Starts hidden and turns visible on the first selected item. With no items, or none
            // selected, the group stays hidden.
            personLayout.setVisibility(View.GONE);
            for (JSONObject item : (ArrayList<JSONObject>) substituteItems) {
                if (item.optBoolean("is_select")) {
                    personLayout.setVisibility(View.VISIBLE);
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
            JSONObject item = (JSONObject) substituteItems.get(position);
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
            dataStore.clear().cornerRadiusPx(cornerRadium).strokeHex(1.0f, "#dcdcdc").secondaryStrokeHex(1.0f, "#dcdcdc").applyTo(lessonViewHolder.contentLayout);
            dataStore.clear().solidColorHex("#08a292").cornerRadii(cornerRadium, 0, cornerRadium, 0).applyTo(lessonViewHolder.lessonLayout);


            // 設置日期
            lessonViewHolder.dateText.setVisibility(View.GONE);
            String dateText = String.format("代課日期：%s", DateUtil.formatDate(lsndate, true, "93"));
            // A date header shows only on the first row and on each row whose lsn_date differs
            // from the row before it. This assumes substituteItems is ordered by date, otherwise
            // the same date can get several headers.
            if (position == 0) {
                lessonViewHolder.dateText.setVisibility(View.VISIBLE);
                lessonViewHolder.dateText.setText(dateText);
            } else if (position != 0 && !lsndate.equals(((JSONObject) substituteItems.get(position - 1)).optString("lsn_date"))) {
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
                personLayout.setVisibility(View.VISIBLE);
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
                // The text is also cleared so that a recycled holder does not keep a type label
                // from another lesson.
                lessonViewHolder.tutorTypeText.setVisibility(View.GONE);
                lessonViewHolder.tutorTypeText.setText("");
            }
            // 設置check事件
            lessonViewHolder.lessonCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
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
                        // Removal is ignored while dataLoader reports loading, so an assignment is
                        // not cleared halfway through a request.
                        if (dataLoader.isLoading()) return;

                        // These five keys together mark an assigned substitute. Removing all of
                        // them brings the row back to the "未排代" state in onBindViewHolder.
                        item.remove("sub_leader");
                        item.remove("sub_leader_str");
                        item.remove("sub_teaid");
                        item.remove("sub_teaname");
                        item.remove("tealib");

                        // A full refresh is used because removing a substitute can change what
                        // other rows and the teacher list show.
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return substituteItems.size();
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

        ArrayList<JSONObject> teachers = new ArrayList<>();
        ArrayList<JSONObject> filteredTeachers = new ArrayList<>();
        Context context;
        boolean isMyOrgJoinTea = false;
        private final LayoutInflater inflater;

        public LeaveAdapter(Context context, ArrayList<JSONObject> teachers, String title) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setTeachers(teachers, title);
        }

        /**
         * Assigns the chosen teacher to every lesson whose is_select is true. Each of those
         * lessons is then deselected, the list is refreshed, the lower group is hidden and the
         * dialog is closed. If nothing is selected, no item changes but the dialog still closes.
         */
        private void applySubstitute(String subTeaid, String subTeaName) {
            try {
                for (JSONObject item : (ArrayList<JSONObject>) substituteItems) {

                    boolean isSelect = item.optBoolean("is_select");
                    if (isSelect){
                        // The substitute-type code is stored only when checkFirstHalf is checked.
                        // Yes, no and other map to "1", "2" and "3", and no radio checked stores
                        // empty strings. When unchecked, any earlier type is removed, so the row
                        // hides its type label.
                        if (checkFirstHalf.isChecked()){
                            String subLeader;
                            String subLeaderStr;
                            if (radioYes.isChecked()) {
                                subLeader = "1";
                                subLeaderStr = radioYes.getText().toString();
                            } else if (radioNo.isChecked()) {
                                subLeader = "2";
                                subLeaderStr = radioNo.getText().toString();
                            } else if (radioOther.isChecked()) {
                                subLeader = "3";
                                subLeaderStr = radioOther.getText().toString();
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
                        // tealib records the teacher's source: "10" for the external-teacher list
                        // and "00" for the regular list. filterTeachers and onBindViewHolder
                        // compare against these same values, so the three places must stay in
                        // step.
                        item.put("tealib", isMyOrgJoinTea ? "10" : "00");

                        // Deselecting after assignment stops the next pick from overwriting these
                        // lessons unless the user selects them again.
                        item.put("is_select", false);
                    }
                }
                // 更新代課清單
                adapter.notifyDataSetChanged();
                // 隱藏下方群組
                personLayout.setVisibility(View.GONE);
                // 關閉視窗
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void filterTeachers() {
            filteredTeachers.clear();
            // When checkSecondHalf is checked, teachers already in itemMap with a tealib that
            // matches this list's source are left out. Otherwise every teacher is shown.
            if (checkSecondHalf.isChecked()) {

                // 排除已配對的教師
                for (JSONObject teacher : teachers) {
                    // External teachers use "id" and regular teachers use "teaid" as the key, so
                    // the key has to follow isMyOrgJoinTea. It must match the keys used in
                    // itemMap.
                    String teaid = teacher.optString(isMyOrgJoinTea ? "id" : "teaid");
                    if (itemMap.containsKey(teaid)) {
                        String tealib = ((JSONObject) itemMap.get(teaid)).optString("tealib");
                        // && binds tighter than ||, so this reads as (external and "10") or
                        // (regular and "00"). A match in itemMap from the other source does not
                        // exclude the teacher.
                        if (isMyOrgJoinTea && "10".equals(tealib) || !isMyOrgJoinTea && "00".equals(tealib)) {
                            continue;
                        }
                    }
                    filteredTeachers.add(teacher);
                }

            } else {
                // A shallow clone gives a separate list, so a later clear() does not empty
                // teachers itself. The JSONObjects inside are still shared.
                filteredTeachers = (ArrayList<JSONObject>) teachers.clone();
            }

            notifyDataSetChanged();
        }

        public void setTeachers(ArrayList<JSONObject> list, String title) {

            this.teachers = list;
            // The title decides the mode. Only the exact title "外聘教師" switches to external-teacher
            // keys and tealib "10". Any other title, including null, uses the regular mode.
            this.isMyOrgJoinTea = "外聘教師".equals(title);
            // The flag must be set before filtering, because filterTeachers reads isMyOrgJoinTea.
            filterTeachers();
        }

        @Override
        public int getItemCount() {
            // The count must come from filteredTeachers because onBindViewHolder indexes that
            // list. Using teachers here could index past its end.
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
            String teaname = teacher.optString(isMyOrgJoinTea ? "out_name" : "teaname");
            String teaid = teacher.optString(isMyOrgJoinTea ? "id" : "teaid");
            // Rows alternate background colours: even positions are white, odd positions are light
            // grey.
            String color = position % 2 != 0 ? "#f9f9f9" : "#ffffff";
            teacherViewHolder.rowLayout.setBackgroundColor(Color.parseColor(color));

            // 設置圓角和按鈕顏色
            dataStore.clear().colorPairHex("#01a492", "#018472")
                    .cornerRadiusPx(cornerRadium).padding(paddingStart, paddingStart, paddingTop, paddingTop).applyTo(teacherViewHolder.actionButton);

            teacherViewHolder.teacherNameText.setText(teaname);
            // The reason is reset first because holders are recycled. It is shown only when
            // itemMap marks the teacher as already matched for this source.
            teacherViewHolder.cannotSubstituteText.setVisibility(View.GONE);
            teacherViewHolder.cannotSubstituteText.setText("");

            // 設置名字與 reason
            if (itemMap.containsKey(teaid)) {
                String tealib = ((JSONObject) itemMap.get(teaid)).optString("tealib");
                if (isMyOrgJoinTea && "10".equals(tealib) || !isMyOrgJoinTea && "00".equals(tealib)) {
                    // 如果已經配對到了，顯示不可
                    teacherViewHolder.cannotSubstituteText.setVisibility(View.VISIBLE);

                    // 顯示原因
                    String reason = ((JSONObject) itemMap.get(teaid)).optString("reason");
                    teacherViewHolder.cannotSubstituteText.setText(reason);
                }
            }

            // 設置選取和綁定的動作
            teacherViewHolder.actionButton.setVisibility(View.VISIBLE);
            // The button is wired even for teachers marked as unavailable, so the reason shown
            // does not block selection here.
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
