/*
 * Turns per-program JSON payloads into flat lists of display notices, each with a title, content
 * and the program key, and refreshes local lookup stores from a server dictionary payload.
 * buildNotices chooses its shaping rules by program key. It reads names from the same caches that
 * syncLists clears and refills. For the lesson program it picks the finished, current and next
 * lesson against the clock, and for user type sch it sends one attendance request per picked
 * lesson through postAttendance. The session user and the application singleton are captured once
 * in the constructor and shared by every method.
 */
package app.notice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import data.ConfigCache;
import data.ClassRepository;
import data.AnnouncementCache;
import data.SchoolCache;
import data.StudentRepository;
import app.session.SessionManager;
import data.ProgramCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.SchoolApp;
import app.core.Logger;

import model.AccountInfo;
import model.UserInfo;

import app.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schteaapp.R;

import app.net.AttendanceApi;
import app.callback.UploadResultHandler;

/**
 * Each instance is bound to one Context, which supplies the caches, preferences, string resources
 * and notification service, and which postAttendance also uses as the upload result handler.
 */
public class NoticeBuilder {
    /**
     * Simple class name, the text after the last dot of the fully qualified name, used as the log
     * tag; for this class it yields NoticeBuilder.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private final UserInfo userInfo;
    private final SchoolApp settings;
    private final Context context;

    /**
     * The session user info and the application singleton are read once here, so a user change
     * after construction is not seen by this instance.
     */
    public NoticeBuilder(Context context) {
        this.context = context;
        userInfo = SessionManager.getInstance(this.context).getUserInfo();
        settings = SchoolApp.getInstance();
    }

    /**
     * Returns a new array of notice objects for the given program key. An unknown key gives an
     * empty array. Any exception inside the switch, including a null key or a missing required
     * field, is printed and replaced by an empty array, so callers never receive a partly built
     * result.
     */
    public JSONArray buildNotices(String progNameEn, JSONArray srcNotices, JSONObject resultData) {
        JSONArray noticeArray = new JSONArray();
        try {
            switch (progNameEn) {
                // Message hub: only entries without read_time become notices, and every notice
                // carries the same role_unread_count from resultData, which optInt defaults to 0
                // when absent.
                case "web-msg_hub": {
                    noticeArray = new JSONArray();
                    int roleUnreadCount = resultData.optInt("role_unread_count");

                    for (int i = 0; i < srcNotices.length(); i++) {
                        JSONObject dataItem = new JSONObject();
                        JSONObject d = srcNotices.getJSONObject(i);
                        if (!d.has("read_time")) {
                            // A missing vle_owen or rawdata falls back to an empty string, which
                            // sends the entry to the account lookup or to the fixed system title
                            // below.
                            String vle_owen = "";
                            if (d.has("vle_owen")) {
                                vle_owen = d.getString("vle_owen");
                            }

                            String rawdata = "";
                            if (d.has("rawdata")) {
                                rawdata = d.getString("rawdata");
                            }
                            String title = "";
                            // Entries from sys_admin take the prog_name of the program registered
                            // under rawdata's module. An empty rawdata, an unknown module or an
                            // empty prog_name all fall back to the same fixed system title.
                            if (vle_owen.equals("sys_admin")) {
                                if (!rawdata.equals("")) {
                                    // rawdata is itself JSON text; if it does not parse, the
                                    // exception empties the whole result.
                                    JSONObject rawdataObj = new JSONObject(rawdata);
                                    String module = "";
                                    if (rawdataObj.has("module")) {
                                        module = rawdataObj.getString("module");
                                    }
                                    HashMap<String, JSONObject> programRegistry = SchoolApp.getInstance().getProgramRegistry();
                                    if (programRegistry.containsKey(module)) {
                                        title = programRegistry.get(module).optString("prog_name");
                                        if (title.equals("")) {
                                            title = "系統訊息";
                                        }
                                    } else {
                                        title = "系統訊息";
                                    }
                                } else {
                                    title = "系統訊息";
                                }
                            } else {
                                // Other senders are looked up by id in the account cache; when no
                                // account is found the title stays empty instead of failing.
                                AccountInfo teaInfo = ConfigCache.getInstance(context).getById(vle_owen);
                                if (teaInfo != null) {
                                    title = teaInfo.getName();
                                }
                            }
                            dataItem.put("title", title);
                            // sms_title, sms_schsnd and id are required; a missing one throws and
                            // empties the whole result.
                            dataItem.put("content", d.getString("sms_title"));
                            dataItem.put("time", d.getString("sms_schsnd"));
                            dataItem.put("prog_name_en", progNameEn);
                            dataItem.put("id", d.getInt("id"));

                            dataItem.put("role_unread_count", roleUnreadCount);
                            noticeArray.put(dataItem);
                        }
                    }

                    // The unread count is stored as the badge number. A count of 0 or less stores
                    // 0 and also cancels every notification this app has posted.
                    if (roleUnreadCount > 0) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putInt("badgenumber", roleUnreadCount);
                        editor.apply();
                    } else {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putInt("badgenumber", 0);
                        editor.apply();

                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancelAll();
                    }
                    break;
                }
                // Daily schedule: notices are sorted by stime, then etime, compared as plain
                // strings, so equal-width values such as 0830 and 0900 sort in clock order.
                case "dailymgt": {
                    List<JSONObject> data = new ArrayList<>();
                    for (int i = 0; i < srcNotices.length(); i++) {
                        data.add(srcNotices.getJSONObject(i));
                    }
                    Collections.sort(data, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            int ret = 0;
                            try {
                                // A missing stime or etime makes this comparison return 0,
                                // treating the pair as equal instead of aborting the sort.
                                int r1 = o1.getString("stime").compareTo(o2.getString("stime"));
                                if (r1 == 0) {
                                    r1 = o1.getString("etime").compareTo(o2.getString("etime"));
                                }
                                ret = r1;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return ret;
                        }
                    });
                    // Built from the sorted list, so the output keeps the sorted order.
                    JSONArray classNoticeArray = new JSONArray(data);
                    Map<String, String> gradeColorMap = new HashMap<>();
                    for (int i = 0; i < classNoticeArray.length(); i++) {
                        JSONObject obj = classNoticeArray.getJSONObject(i);
                        String deptId = obj.getString("dept_id");
                        // The department name comes from the announcement cache, but the edu
                        // department always gets a fixed label instead.
                        obj.put("dept_name", AnnouncementCache.getInstance(context).getDeptName(deptId));
                        if (deptId.equals("edu")) {
                            obj.put("dept_name", "局端公告");
                        }
                        // Each new dept_id gets the next theme color in first-seen order. With
                        // three colors the fourth department gets index 3 % 3 = 0 and the fifth
                        // gets 1, so colors repeat.
                        if (!gradeColorMap.containsKey(deptId)) {
                            String[] colors = settings.getThemeColors();

                            // wrap around when there are more departments than colors
                            int color_index = gradeColorMap.size();
                            if (gradeColorMap.size() >= colors.length) {
                                color_index = gradeColorMap.size() % colors.length;
                            }
                            gradeColorMap.put(deptId, colors[color_index]);
                        }
                    }

                    noticeArray = new JSONArray();
                    for (int i_ntc = 0; i_ntc < classNoticeArray.length(); i_ntc++) {
                        JSONObject item = new JSONObject();
                        JSONObject data_item = classNoticeArray.getJSONObject(i_ntc);
                        String stime = data_item.getString("stime");
                        String etime = data_item.getString("etime");
                        String classname = "";
                        // A preclassname that is null, missing or empty gives no location suffix;
                        // otherwise the homepage_at string resource is put in front of it.
                        if (!(data_item.isNull("preclassname") || data_item.getString("preclassname").equals(""))) {
                            classname = context.getString(R.string.homepage_at) + data_item.getString("preclassname");
                        }
                        String content = "";
                        // The time range text is built only when both times are exactly four
                        // digits. For stime 0830 and etime 0920 it shows 08:30 and 09:20 between
                        // the fixed literals, followed by the location suffix; otherwise content
                        // stays empty.
                        if (stime.matches("[0-9]{4}") && etime.matches("[0-9]{4}")) {
                            content = "今日 " + stime.substring(0, 2) + ":" + stime.substring(2, 4);
                            content = content + " 至 " + etime.substring(0, 2) + ":" + etime.substring(2, 4) + classname;
                        }
                        // Line breaks are removed from the title, and scheduledate is optional and
                        // defaults to an empty string.
                        String tag = data_item.getString("title").replace("\n", "");
                        String scheduledate = "";
                        if (data_item.has("scheduledate")) {
                            scheduledate = data_item.getString("scheduledate");
                        }
                        item.put("title", tag);
                        item.put("content", content);
                        item.put("prog_name_en", progNameEn);
                        item.put("id", data_item.getInt("id"));
                        item.put("scheduledate", scheduledate);
                        noticeArray.put(item);
                    }
                    break;
                }
                // Leave agent: one notice per entry, titled from posname, teaname and
                // reqclassify_name, all of which are required.
                case "web-leave_agent": {
                    noticeArray = new JSONArray();
                    for (int i = 0; i < srcNotices.length(); i++) {
                        JSONObject item = new JSONObject();
                        JSONObject leaveAgentObj = srcNotices.getJSONObject(i);

                        String req_classify_name = leaveAgentObj.getString("reqclassify_name");
                        String teaname = leaveAgentObj.getString("teaname");
                        String posname = leaveAgentObj.getString("posname");
                        String reqstart_date = leaveAgentObj.getString("req_start");
                        String reqend_date = leaveAgentObj.getString("req_end");
                        // req_start and req_end need at least 12 characters. The pairs at
                        // positions 4, 6, 8 and 10 are shown as NN-NN, two spaces, then NN:NN. A
                        // shorter value throws and empties the whole result.
                        String content = reqstart_date.substring(4, 6) + "-" + reqstart_date.substring(6, 8)
                                + "  " + reqstart_date.substring(8, 10) + ":" + reqstart_date.substring(10, 12);
                        content = content + " 至 " + reqend_date.substring(4, 6) + "-" + reqend_date.substring(6, 8)
                                + "  " + reqend_date.substring(8, 10) + ":" + reqend_date.substring(10, 12);
                        item.put("title", posname + " - " + teaname + "   " + req_classify_name);
                        item.put("content", content);
                        item.put("id", leaveAgentObj.getInt("id"));
                        item.put("prog_name_en", progNameEn);
                        noticeArray.put(item);
                    }
                    break;
                }
                // Lesson program: each lesson is first expanded into one copy per teacher, and the
                // copies are then reduced to at most one finished, one current and one upcoming
                // lesson.
                case "web-lsnmgt": {
                    List<JSONObject> items = new ArrayList<>();
                    for (int i = 0; i < srcNotices.length(); i++) {
                        JSONObject d = srcNotices.getJSONObject(i);
                        // chklib defaults to 10 when missing or null. For 20, clscode and actname
                        // are written into subno and subname on the source object, so every
                        // teacher copy below inherits them.
                        String chklib = "10";
                        if (!d.isNull("chklib")) chklib = d.getString("chklib");
                        if (chklib.equals("20")) {
                            d.put("subno", d.opt("clscode"));
                            d.put("subname", d.opt("actname"));
                        }
                        // A lesson without tealist yields no items at all.
                        JSONArray tealist = new JSONArray();
                        if (d.has("tealist")) {
                            tealist = d.getJSONArray("tealist");
                        }
                        for (int j = 0; j < tealist.length(); j++) {
                            // Each teacher gets a separate copy parsed from the lesson's JSON
                            // text, so writing teacher fields changes neither the source nor the
                            // other copies.
                            JSONObject oCpy = new JSONObject(d.toString());
                            JSONObject tea = tealist.getJSONObject(j);
                            String teaname = "";
                            if (!tea.isNull("teaname"))
                                teaname = tea.getString("teaname");
                            int teaid = 0;
                            if (!tea.isNull("teaid"))
                                teaid = tea.getInt("teaid");
                            boolean tag = false;
                            if (!tea.isNull("tag"))
                                tag = tea.getBoolean("tag");

                            // Teachers whose tealib is out are skipped after their fields are
                            // read.
                            if ("out".equals(tea.optString("tealib"))) continue;

                            oCpy.put("teaid", teaid);
                            oCpy.put("teaname", teaname);
                            oCpy.put("tag", tag);
                            items.add(oCpy);
                        }
                    }

                    noticeArray = new JSONArray();

                    Map<String, JSONObject> timeGroup = new HashMap<>();
                    // currentTime is the four characters after the first eight of the 12-character
                    // value from DateUtil, parsed as an int and compared numerically with stime
                    // and etime.
                    String dt = DateUtil.getCurrentDateTime(12);
                    int currentTime = Integer.parseInt(dt.substring(8, 12));
                    // Items are visited in list order and later matches overwrite earlier ones.
                    // With lessons 0800–0850, 0900–0950, 1000–1050, 1100–1150 and 1200–1250 at
                    // 1030, group 0 ends as 0900–0950, group 1 as 1000–1050 and group 2 as
                    // 1100–1150, and 1200–1250 is ignored.
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = new JSONObject();
                        JSONObject d = items.get(i);
                        String chklib = d.optString("chklib");
                        String subname = d.optString("subname");
                        String room_desc = d.optString("room_desc");
                        String stime = "0";
                        String etime = "0";
                        if (!d.isNull("stime")) {
                            stime = d.getString("stime");
                        }
                        if (!d.isNull("etime")) {
                            etime = d.getString("etime");
                        }

                        // Missing times become 0. If parsing fails, whatever parsed before the
                        // failure is kept and the rest stays 0.
                        int sTime = 0;
                        int eTime = 0;
                        try {
                            sTime = Integer.parseInt(stime);
                            eTime = Integer.parseInt(etime);
                        } catch (Exception ignored) {
                        }

                        // 0: finished, 1: in progress, 2: upcoming
                        String time_group_code;
                        // Both bounds are inclusive. At 1030, a lesson from 1000 to 1050 is
                        // current, one from 0900 to 0950 is finished and one from 1100 to 1150 is
                        // upcoming.
                        if (sTime <= currentTime && currentTime <= eTime) {
                            time_group_code = "1";
                        } else if (eTime < currentTime) {
                            time_group_code = "0";
                        } else {
                            time_group_code = "2";
                        }
                        String lesson_time = DateUtil.formatTime(stime) + "-" + DateUtil.formatTime(etime);
                        String content = DateUtil.formatTime(stime) + "-" + DateUtil.formatTime(etime) + " " + d.optString("clsname") + " " + room_desc;
                        // For chklib 20 the class name is left out of content.
                        if (chklib.equals("20")) {
                            content = DateUtil.formatTime(stime) + "-" + DateUtil.formatTime(etime) + " " + room_desc;
                        }
                        item.put("status", time_group_code);
                        item.put("title", subname);
                        item.put("content", content);
                        item.put("lesson", d.optString("lesson"));
                        item.put("clsno", d.optString("clsno"));
                        item.put("prog_name_en", progNameEn);
                        item.put("chklib", chklib);
                        item.put("subno", d.optString("subno"));
                        // The whole teacher copy is attached under data.
                        item.put("data", d);
                        item.put("lesson_desc", d.optString("lesson_desc"));
                        item.put("room_desc", room_desc);
                        item.put("lesson_time", lesson_time);

                        // stop updating once the first upcoming lesson is found
                        if (!timeGroup.containsKey("2"))
                            timeGroup.put(time_group_code, item);
                    }
                    // Output order is finished, then current, then upcoming. When the user type is
                    // sch, each present group also sends an attendance request whose action is
                    // getAbsent followed by the group code.
                    if (timeGroup.containsKey("0")) {
                        JSONObject d = timeGroup.get("0");
                        noticeArray.put(d);

                        if (userInfo.getUserType().equals("sch")) {
                            String chklib = d.getString("chklib");
                            String subno = d.getString("subno");
                            String lesson = d.getString("lesson");
                            String clsno = d.getString("clsno");
                            postAttendance("getAbsent0", lesson, clsno, subno, chklib);
                        }
                    }
                    if (timeGroup.containsKey("1")) {
                        JSONObject d = timeGroup.get("1");
                        noticeArray.put(d);

                        if (userInfo.getUserType().equals("sch")) {
                            String chklib = d.getString("chklib");
                            String subno = d.getString("subno");
                            String lesson = d.getString("lesson");
                            String clsno = d.getString("clsno");
                            postAttendance("getAbsent1", lesson, clsno, subno, chklib);
                        }
                    }
                    if (timeGroup.containsKey("2")) {
                        JSONObject d = timeGroup.get("2");
                        noticeArray.put(d);

                        if (userInfo.getUserType().equals("sch")) {
                            String chklib = d.getString("chklib");
                            String subno = d.getString("subno");
                            String lesson = d.getString("lesson");
                            String clsno = d.getString("clsno");
                            postAttendance("getAbsent2", lesson, clsno, subno, chklib);
                        }
                    } else {
                        // With no upcoming lesson, a placeholder with a fixed message is appended,
                        // so the array always ends with a next-lesson entry. Its status is the
                        // number 2, while real entries carry the string.
                        JSONObject item = new JSONObject();
                        item.put("status", 2);
                        item.put("title", "");
                        item.put("content", "本日已無下一節課程");
                        item.put("prog_name_en", progNameEn);
                        item.put("data", new JSONObject());
                        noticeArray.put(item);
                    }

                    break;
                }
                // Leave agent summary: only the first entry of reqleave_infos is read, and it must
                // exist. One item is listed per department with a nonzero count.
                case "web-leave_agent2": {
                    noticeArray = new JSONArray();
                    JSONObject agent_info = resultData.getJSONArray("reqleave_infos").getJSONObject(0);
                    Logger.log(className, "reqleave_info = " + agent_info);
                    JSONArray depts = agent_info.getJSONArray("depts");
                    for (int i = 0; i < depts.length(); i++) {
                        JSONObject item = new JSONObject();
                        JSONObject leaveAgentObj = depts.getJSONObject(i);

                        // A missing, null or zero count skips the department. The title is the
                        // department name, a colon, then the count.
                        if (leaveAgentObj.isNull("count") || leaveAgentObj.getInt("count") == 0) continue;

                        int count = leaveAgentObj.getInt("count");
                        String dept_id = leaveAgentObj.getString("dept_id");
                        item.put("title", AnnouncementCache.getInstance(context).getDeptName(dept_id) + ":" + count);
                        item.put("content", "");
                        item.put("type", "today");
                        item.put("prog_name_en", progNameEn);
                        noticeArray.put(item);
                    }

                    JSONArray signlogList = new JSONArray();
                    if (resultData.has("signlog_list")) {
                        signlogList = resultData.getJSONArray("signlog_list");
                    }

                    // Counts sign logs whose is_normal_str differs from the fixed normal literal;
                    // an entry without that field counts as abnormal.
                    int exSignlogCount = 0;
                    for (int i = 0; i < signlogList.length(); i++) {
                        JSONObject signlog = signlogList.getJSONObject(i);
                        String is_normal_str = "";
                        if (signlog.has("is_normal_str")) {
                            is_normal_str = signlog.getString("is_normal_str");
                        }
                        if (!is_normal_str.equals("正常")) {
                            exSignlogCount++;
                        }
                    }
                    // The record item is always appended, even when the count is 0 or signlog_list
                    // is absent.
                    JSONObject itemSignlog = new JSONObject();
                    itemSignlog.put("title", context.getString(R.string.leave_agent_signlog_error) + exSignlogCount);
                    itemSignlog.put("content", "");
                    itemSignlog.put("type", "record");
                    itemSignlog.put("prog_name_en", progNameEn);
                    noticeArray.put(itemSignlog);

                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            noticeArray = new JSONArray();
        }

        return noticeArray;
    }

    /**
     * Only the first element of data is used. Each list it holds replaces the matching store's
     * contents through clear and then saveAll, while absent keys leave that store untouched. Null
     * or empty data does nothing, and a first element that is not an object throws JSONException
     * to the caller.
     */
    public void syncLists(JSONArray data, String progNameEn) throws JSONException {
        if (data != null && data.length() > 0) {
            JSONObject dicts = data.getJSONObject(0);
            if (dicts.has("class_list")) {
                JSONArray class_list = dicts.getJSONArray("class_list");
                ClassRepository.getInstance(context).clear();
                ClassRepository.getInstance(context).saveAll(class_list);
            }
            if (dicts.has("dept_list")) {
                JSONArray dept_list = dicts.getJSONArray("dept_list");
                AnnouncementCache.getInstance(context).clear();
                // The department list, and the teacher list below, are saved together with the
                // program key.
                AnnouncementCache.getInstance(context).saveAll(dept_list, progNameEn);
            }
            if (dicts.has("pos_list")) {
                JSONArray pos_list = dicts.getJSONArray("pos_list");
                SchoolCache.getInstance(context).clear();
                SchoolCache.getInstance(context).saveAll(pos_list);
            }
            if (dicts.has("seyear_list")) {
                JSONArray seyear_list = dicts.getJSONArray("seyear_list");
                ProgramCache.getInstance(context).clear();
                ProgramCache.getInstance(context).saveAll(seyear_list);
            }
            if (dicts.has("stu_list")) {
                JSONArray stu_list = dicts.getJSONArray("stu_list");
                StudentRepository.getInstance(context).clear();
                StudentRepository.getInstance(context).saveAll(stu_list);
            }
            if (dicts.has("tea_list")) {
                JSONArray tea_list = dicts.getJSONArray("tea_list");
                ConfigCache.getInstance(context).clear();
                ConfigCache.getInstance(context).saveAll(tea_list, progNameEn);
            }
        }
    }

    /**
     * Sends one attendance request for a lesson, with the school number and the value DateUtil
     * returns for 8 as the lesson date. The base URL and auth code come from the application
     * singleton. The Context must implement UploadResultHandler to receive the result; otherwise
     * the cast fails, the exception is only printed and nothing is sent.
     */
    public void postAttendance(String action, String lesson, String clsno, String subno, String chklib) {
        JSONObject request_data = new JSONObject();
        try {
            request_data.put("schno", userInfo.getSchoolNo());
            request_data.put("lsndate", DateUtil.getCurrentDateTime(8));
            request_data.put("lesson", lesson);
            request_data.put("clsno", clsno);
            request_data.put("subno", subno);
            request_data.put("chklib", chklib);
            AttendanceApi tutorApi = new AttendanceApi((UploadResultHandler) context);
            tutorApi.sendRequest(settings.getTargetUrlBase(), request_data, settings.getAuthCode(), action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
