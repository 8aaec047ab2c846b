package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.cardview.widget.CardView;
import com.google.android.flexbox.FlexboxLayout;

import data.ConfigCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.core.Logger;

import model.TeacherPosition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import model.UserInfo;
import base.BaseActivity;
import app.callback.UploadResultHandler;
import ui.picker.PickerCallback;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultHandler, PickerCallback {
    private FlexboxLayout tagLayout;
    private AlleTextView holdDeptText; // 導護代理處室
    private CardView leaveCard;
    private LinearLayout altLayout;
    private LinearLayout eventDateLayout;
    private UserInfo teacherInfo;
    private RadioButton radioButton;
    private LeaveAdapter adapter2;
    private LinearLayout bottomLayout;
    private LinearLayout attachmentBox;
    private CheckBox checkBox;
    private String startHour;
    private String startMinute;
    private String afternoonStartHour;
    private EditText remarkInput;
    private String amDetachHour;
    private String approverName;
    private String leaveStatus;
    private String addressText;
    private AlleTextView altDeptText;  // 職務代理處室
    private final String logTag;
    private ArrayList<JSONObject> approverList;
    private ArrayList<JSONObject> approverListNew;
    private Map<String, JSONObject> deptMap;
    private JSONObject formData;   // 請假表單資料
    private JSONArray leaveTypes;
    private HashMap<String, String> leaveLimitMap;
    private JSONArray deptArray;
    private JSONArray altPositions;
    private JSONArray holdPositions;
    private int loadCounter;
    private final HashMap<String, JSONObject> submissionCacheMap;
    private JSONArray filteredTypes;
    private JSONArray extraList;
    private final List<String> fixedKeys;
    private int altPosCount;
    private JSONArray cpsArray;
    private JSONArray attachmentArray; //外聘教師

    /**
     * Builds the choice list for the field named by key, shows it as a single-choice dialog, and
     * writes the picked entry into formData and the matching text view. An unknown key returns
     * without showing anything.
     */
    private void showOptionDialog(String key) {

        String []items = {};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (key){
            case "reason":
                builder.setTitle("選擇請假事由");

                // Index 0 is reserved for "其他", so extraList entry i is shown at i+1.
                items = new String[extraList.length()+1];
                items[0] = "其他";
                for (int i = 1 ;i<extraList.length()+1;i++){
                    items[i] = extraList.optJSONObject(i-1).optString("reason");
                }
                break;

            case "leave_sub_type":
                String no = formData.optString("reqclassify_no");
                // Classification "12" lists cpsArray names instead of subtypes. Its click stores
                // the entry's code under "object" and not under spec_type.
                if (no.equals("12")){
                    builder.setTitle("選擇喪亡對象");
                    items = new String[cpsArray.length()];

                    for (int i = 0; i < cpsArray.length(); i++) {
                        JSONObject obj = cpsArray.optJSONObject(i);
                        items[i] = obj.optString("name");
                    }
                }

                else {
                    builder.setTitle("選擇請假子類別");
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
                    items[i] = obj.has("name") ? obj.optString("name") : "";
                }
                break;

            case "hold_dept":
                builder.setTitle("選擇導護代理處室");

                // The list gets one extra slot only when external teachers exist. For example, 5
                // departments and 2 external teachers give 6 items, and index 5 is "外聘教師".
                int nowLength = attachmentArray.length() > 0 ? deptArray.length() + 1 : deptArray.length();
                items = new String[nowLength];
                for(int i = 0; i < deptArray.length(); i++) {
                    JSONObject obj = deptArray.optJSONObject(i);
                    items[i] = obj.has("dept_name") ? obj.optString("dept_name") : "";
                }

                if (attachmentArray.length() > 0){
                    items[deptArray.length()] = "外聘教師";
                }

                break;
            case "hold_name":
                HashMap<String, String> HashMap = new HashMap<>();
                builder.setTitle("選擇導護代理人員");
                StringBuilder constr = new StringBuilder();
                for(int i = 0; i < holdPositions.length(); i++) {
                    JSONObject obj = holdPositions.optJSONObject(i);

                    // Entries come with either pos_id/pos_name or posid/posname keys. Objects
                    // rebuilt below use "posid", so both forms are accepted.
                    String id = obj.has("pos_id") ? obj.optString("pos_id")
                            : obj.has("posid") ? obj.optString("posid") : "";
                    String name = obj.has("pos_name") ? obj.optString("pos_name")
                            : obj.has("posname") ? obj.optString("posname") : "";

                    // 如果 HashMap 中沒有這個 id，就加入
                    if (!HashMap.containsKey(id)) {
                        HashMap.put(id, name);
                        constr.append("'").append(id).append("',");
                    }

                }
                // With no positions, constr is empty and no teacher query runs. If the department
                // is not external either, items stays an empty array and the dialog shows no
                // choices.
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

                    // holdPositions is replaced by one object per teacher, in the same order as
                    // items. The click handler can then use which to index both.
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
                            // The position name comes from the map filled above. It is keyed by
                            // the position id that the query returns.
                            obj.put("posidName", HashMap.get(posid));
                            obj.put("teaid", teacherId);
                            obj.put("teaName", teacherName);
                            holdPositions.put(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }}

                else {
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

                // This works the same way as the hold department list: there is one extra trailing
                // "外聘教師" slot only when attachmentArray is not empty.
                int nownowLength = attachmentArray.length() > 0 ? deptArray.length() + 1 : deptArray.length();
                items = new String[nownowLength];
                for(int i = 0; i < deptArray.length(); i++) {
                    JSONObject obj = deptArray.optJSONObject(i);
                    items[i] = obj.has("dept_name") ? obj.optString("dept_name") : "";
                }

                if (attachmentArray.length()  > 0 ) {
                    items[deptArray.length()] = "外聘教師";
                }

                break;


            case "alt_name":
                HashMap<String, String> alHashMap = new HashMap<>();
                builder.setTitle("選擇職務代理人員");
                StringBuilder constrAl = new StringBuilder();
                for(int i = 0; i < altPositions.length(); i++) {
                    JSONObject obj = altPositions.optJSONObject(i);

                    // The same dual-key lookup as for hold positions applies here, because
                    // altPositions is overwritten with "posid" objects after each query.
                    String id = obj.has("pos_id") ? obj.optString("pos_id")
                            : obj.has("posid") ? obj.optString("posid") : "";
                    String name = obj.has("pos_name") ? obj.optString("pos_name")
                            : obj.has("posname") ? obj.optString("posname") : "";

                    // 如果 HashMap 中沒有這個 id，就加入
                    if (!alHashMap.containsKey(id)) {
                        alHashMap.put(id, name);
                        constrAl.append("'").append(id).append("',");
                    }
                }
                Logger.d(logTag,"constr = " + constrAl);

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

                    items = new String[approverList1.size()];
                    // altPositions now holds teacher entries that line up with items. alt_name
                    // clicks read teaName, posidName, posid and teaid from it.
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
                    // External teachers are listed only when the chosen department text is exactly
                    // "外聘教師". The click handler uses the same text test to pick attachmentArray.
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

        // The click listener is an inner class, so it needs a final copy of items. Clicks for the
        // department and "reason" keys read their label back from it by index.
        final String []labels = items;
        // Passing -1 means no entry is preselected. The value of which in the listener is an index
        // into items. Every branch below relies on items being built in the same order as the
        // array it later indexes.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which ){
                dialog.dismiss();
                try {
                    switch (key){
                        case "leave_type":
                            JSONObject leaveInfo = leaveTypes.optJSONObject(which);
                            String no = leaveInfo.optString("no");
                            String name = leaveInfo.optString("name");
                            // The leave type name goes both to the display text and to
                            // reqclassify_name. reqclassify_no then drives the subtype dialog.
                            cycleDaysText.setText(name);
                            formData.put("reqclassify_name" , name);
                            formData.put("reqclassify_no",no );

                            // A new leave type resets the subtype text and spec_type before the
                            // steps refresh, so a subtype from the previous type is not kept.
                            leaveSubTypeText.setText("選擇請假子類別");
                            formData.remove("spec_type");
                            invokeRefreshSteps();

                            break;
                        case "leave_sub_type":

                            String subNo = formData.optString("reqclassify_no");
                           if(subNo.equals("12")){
                               leaveInfo = cpsArray.optJSONObject(which);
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
                                        String desc = submissionCacheMap.get(subNo).optString("turedate_desc","事實發生日");
                                        dateRangeLayout.setVisibility(View.VISIBLE);
                                        trueonText.setText(desc); }
                                    else{ dateRangeLayout.setVisibility(View.GONE);

                                    }
                                }
                            }
                            break;

                        case "alt_dept":
                            // The label is matched by text rather than by index, because the
                            // external slot sits after the last department. The deptArray lookup
                            // below is only reached for indexes below deptArray.length().
                            String str = labels[which];
                            if ("外聘教師".equals(str)){

                                altDeptText.setText("外聘教師");
                                // "reqout" marks an external substitute. In org.json, putting null
                                // removes the key, so alt_dept_name ends up absent rather than
                                // null.
                                formData.put("alt_dept", "reqout");
                                formData.put("alt_dept_name", null);

                                // Emptying the positions makes the next "alt_name" dialog build no
                                // position list. It then falls through to the external-teacher
                                // list.
                                altPositions = new JSONArray();

                            }
                            else {

                                leaveInfo = deptArray.optJSONObject(which);
                                String deptID = leaveInfo.optString("dept_id");
                                String deptName = leaveInfo.optString("dept_name");

                               // A department without a positions array becomes an empty array.
                               // This keeps the later alt_name loop from dereferencing null.
                               altPositions  = leaveInfo.optJSONArray("positions") == null ? new JSONArray() : leaveInfo.optJSONArray("positions");


                                altDeptText.setText(deptName );
                                formData.put("alt_dept",deptID );
                                formData.put("alt_dept_name",deptName );

                            }

                            // Changing the department clears any substitute picked earlier.
                            // Otherwise a person from the previous department would still be
                            // submitted with the new one.
                            attendanceText.setText("選擇人員");
                            formData.remove("alt_posid");
                            formData.remove("alt_posid_name");
                            formData.remove("req_alt");
                            formData.remove("req_alt_name");
                             break;


                        case "alt_name":
                            attendanceText.setText(labels[which]);
                            name = altDeptText.getText().toString();
                            if ("外聘教師".equals(name)){

                                // For an external substitute, only the attachment's numeric id is
                                // stored. The position and name keys are removed by the null puts.
                                leaveInfo = attachmentArray.optJSONObject(which);
                                formData.put("alt_posid", null);
                                formData.put("alt_posid_name", null);
                                formData.put("req_alt",leaveInfo.optInt("id")  );
                                formData.put("req_alt_name", null);

                                }
                                else{
                                    // getString throws JSONException when a key is missing. The
                                    // catch below then skips the rest of this branch after the
                                    // dialog has already closed.
                                    JSONObject targetObject = altPositions.getJSONObject(which);
                                    String targetName = targetObject.getString("teaName");
                                    String posidName = targetObject.getString("posidName");
                                    String posid = targetObject.getString("posid");
                                    String teaid = targetObject.getString("teaid");

                                    formData.put("alt_posid", posid);
                                    formData.put("alt_posid_name", posidName);
                                    // teaid was produced by String.valueOf on the teacher id, so
                                    // it parses back to an int.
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

                                // This mirrors alt_dept. The external marker is "reqout", and the
                                // department name key is removed by putting null.
                                formData.put("hold_dept", "reqout");
                                formData.put("hold_dept_name", null);
                                holdPositions = new JSONArray();

                            }
                            else {
                                leaveInfo = deptArray.optJSONObject(which);
                                String deptID = leaveInfo.optString("dept_id");
                                String deptName = leaveInfo.optString("dept_name");

                                // A missing positions array is treated as empty, which sends the
                                // next hold_name dialog to the external branch.
                                holdPositions  = leaveInfo.optJSONArray("positions") == null ? new JSONArray() : leaveInfo.optJSONArray("positions");


                                holdDeptText.setText(deptName );
                                formData.put("hold_dept",deptID );
                                formData.put("hold_dept_name",deptName );

                            }


                            // Picking a department resets the chosen hold person. That keeps
                            // req_hold and the department consistent.
                            reqEndTimeText.setText("選擇人員");

                            formData.remove("hold_posid");
                            formData.remove("hold_posid_name");
                            formData.remove("req_hold");
                            formData.remove("req_hold_name");

                            break;

                        case "hold_name":
                            reqEndTimeText.setText(labels[which]);
                            name = holdDeptText.getText().toString();
                            if ("外聘教師".equals(name)){

                                leaveInfo = attachmentArray.optJSONObject(which);
                                // An external hold person keeps only req_hold, taken from
                                // attachmentArray at the same index as the listed out_name.
                                formData.put("hold_posid", null);
                                formData.put("req_hold",leaveInfo.optInt("id")  );
                                formData.put("req_hold_name", null);



                            }
                            else{
                                // The index matches the teacher objects built when this dialog
                                // opened.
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
                            allDayText.setText(labels[which]);
                            // Only "其他" (index 0) shows the free-text remark input. Any listed
                            // reason hides it.
                            if (which==0) {remarkInput.setVisibility(View.VISIBLE);}
                                else { remarkInput.setVisibility(View.GONE); }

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

}
