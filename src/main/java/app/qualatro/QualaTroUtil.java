/*
 * Turns a push-notification payload into the screen to open. handleQualaTroIntent reads the module
 * and action from the JSON and checks the user's permission for that module. It then picks a
 * display name, maps the module string to an internal number, and sets the target activity class
 * and extras on the caller's intent. The intent starts out aimed at QualaTroActivity and keeps
 * that target whenever no module or action branch matches. The qrcode_sso action is handled here
 * instead: it posts an upload whose callbacks call showResponse or showOpenError, and both read
 * the static context saved by the latest handleQualaTroIntent call.
 */
package app.qualatro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.callback.UploadBuilder;
import app.core.Logger;
import app.core.SchoolApp;
import app.util.DeepLinkHandler;
import app.util.ModuleLogger;

import data.PreferenceHelper;
import app.session.SessionManager;
import data.StudentRepository;

import model.ProgramItem;
import model.StudentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelDetailActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelListActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentStdMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushApproveListActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_e_survey.eSurveyMain;
import tw.com.gartavan.app.scss12.schapp.models.c_lesson.C_lessonMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.ClassmgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.classmgt.Classmgt_verification;
import tw.com.gartavan.app.scss12.schapp.models.edu_pmp.EduPmpItemDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.eduhr.EduHRListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ems.EmsSchMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.guard.GuardActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookGroupListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookListActivity;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointListActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent.LeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.leave_agent_new.NewLeaveAgentActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnStudentRollCallActivity;
import tw.com.gartavan.app.scss12.schapp.models.lsnmgt.LsnmgtAnnpushListActivity;
import tw.com.gartavan.app.scss12.schapp.models.lunchmgt.LunchmgtNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.maintain.MaintainActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.models.qualatro.QualaTroActivity;
import tw.com.gartavan.app.scss12.schapp.models.national_lib.National_libMainNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasyStdDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasyStdListActivity;
import tw.com.gartavan.app.scss12.schapp.models.pickup.PickupActivity;
import tw.com.gartavan.app.scss12.schapp.models.scoremgt.ScoremgtMainNewActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.PSRegListActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.StdRecordActivity;
import tw.com.gartavan.app.scss12.schapp.models.survey.SurveyListActivity;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Has only static members. The boolean from handleQualaTroIntent separates a prepared intent
 * (true) from a notification that was blocked or already handled (false).
 */
public class QualaTroUtil {
    /**
     * Holds the context of the latest handleQualaTroIntent call. The upload callbacks read it later
     * to show dialogs, so a response that arrives after a newer call uses the newer context.
     */
    private static Context context;

    /**
     * Handles the array callback of the qrcode_sso upload and reads only param; the response array
     * is never read. A non-blank url wins and is opened with an ACTION_VIEW intent. Failing that,
     * a non-blank error text is shown in a dialog. Failing both, the fixed failure message is
     * shown.
     */
    private static void showResponse(JSONArray response, JSONObject param) {
        try {
            String error = param.optString("error");
            if (!StringUtil.isBlank(param.optString("url"))) {
                // The suffix begins with an ampersand, so it joins a query string the url already
                // has. For example, a url of X?a=1 becomes X?a=1&app=true.
                String url = String.format("%s&app=true", param.getString("url"));
                Intent goToWebSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(goToWebSiteIntent);
            } else if (!StringUtil.isBlank(error)) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage(error)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } else {
                // Reached when param carries neither a url nor an error text. It shows the same
                // fixed message as showOpenError.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.error)
                        .setMessage("開啟失敗")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        } catch (JSONException e) {
            // getString runs only after optString has found a non-blank url. If this exception
            // does fire, nothing is shown to the user.
            e.printStackTrace();
        }

    }

    /**
     * Handles the object callback of the qrcode_sso upload. param is not read, and the dialog
     * always shows the fixed failure message.
     */
    private static void showOpenError(JSONObject param) {
        new AlertDialog.Builder(context)
            .setTitle(R.string.error)
            .setMessage("開啟失敗")
            .setPositiveButton(R.string.confirm, null)
            .show();
    }

    /**
     * 依通知資料設定 intent 要開啟的畫面
     *
     * @return 沒有模組權限或已直接處理(qrcode_sso)時回傳 false
     */
    public static boolean handleQualaTroIntent(Context context, Intent intent, JSONObject data) {

        // Any exception inside this block, including JSONException from getString or put, is
        // printed. The method then skips the module log and returns true with whatever class and
        // extras were set before the failure.
        try {

            // optString and optInt give an empty string and 0 for missing keys. So a payload
            // without module reaches the default permission branch below, and id is 0 when
            // history_table_id is absent.
            String action = data.optString("action");   //通知的功能
            String prog = data.optString("module");     //功能名稱
            int id = data.optInt("history_table_id");
            // Saved before any branch runs so that the qrcode_sso callbacks, which take no context
            // parameter, have one to build their dialogs with.
            QualaTroUtil.context = context;

            // Sets the default target. Every path that sets no other class leaves the intent
            // pointing at QualaTroActivity.
            intent.setClass(context, QualaTroActivity.class);
            // pi is the stored program entry for this module string and may be null. Both the
            // permission checks and the display-name step treat null as a missing entry.
            ProgramItem pi = PreferenceHelper.getInstance(context).getProgram(prog);
            // The identity code of the signed-in user. The value par lets the user skip the
            // permission check for two module strings below.
            String role = SessionManager.getInstance(context).getUser().getIdentity();

            //判斷是不是有取得該模組權限
            switch (prog) {
                // Either library entry unlocks both library module names. Access is refused only
                // when both entries are missing or have permission 0, and a missing entry counts
                // as 0. Example: national_lib absent and web-national_lib with permission 1 give
                // statuses 0 and 1, so the check passes.
                case "national_lib":
                case "web-national_lib":
                    ProgramItem pi_lib_1 = PreferenceHelper.getInstance(context).getProgram("national_lib");
                    String pi_lib_1_status = pi_lib_1 == null ? "0" : pi_lib_1.getPermission();
                    ProgramItem pi_lib_2 = PreferenceHelper.getInstance(context).getProgram("web-national_lib");
                    String pi_lib_2_status = pi_lib_2 == null ? "0" : pi_lib_2.getPermission();
                    if(pi_lib_1_status.equals("0")
                    && pi_lib_2_status.equals("0")) {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;

                case "web-stdbasicmgt":
                case "app-morning_absent":
                    // A par identity passes whatever pi holds. Any other identity needs a stored
                    // entry whose permission is not 0.
                    if(!role.equals("par")
                    && (pi == null || pi.getPermission().equals("0"))) {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;

                // Web-login authorization is forwarded to DeepLinkHandler with only the uuid,
                // identity_code and auth_type fields, and no permission is checked. After the
                // break, module stays -1, so the intent keeps its default class and the method
                // returns true.
                case "app_authorize_weblogin":
                    String uuid = data.optString("uuid");
                    // Only the receipt of uuid and identity_code is logged, never their values;
                    // auth_type is logged in full.
                    Logger.debug("QualaTroUtil", "Notify_Uuid received");
                    String identity_code = data.optString("identity_code");
                    Logger.debug("QualaTroUtil", "Notify_Identity_code received");
                    String auth_type = data.optString("auth_type");
                    Logger.debug("QualaTroUtil", "Notify_Auth_type = " + auth_type);

                    JSONObject param = new JSONObject();
                    param.put("uuid", uuid);
                    param.put("identity_code", identity_code);
                    param.put("auth_type", auth_type);
                    DeepLinkHandler.handle(context, "app_authorize_weblogin", param);
                    break;

                case "web-absent":
                case "web-guard":
                case "web-pickup":
                case "edu_annpush":
                case "app-edu_hr":
                case "app-clm2"://待確認
                case "web-clm2"://待確認
                case "system":
                    //以上模組不檢查權限
                    break;

                default:
                    // Every module string not listed above needs a stored entry whose permission
                    // is not 0. For example, web-lunchmgt with an entry of permission 0 shows the
                    // no-permission toast and returns false before any module-specific class is
                    // set.
                    if(pi == null || pi.getPermission().equals("0")) {
                        Toast.makeText(context, "沒有模組權限", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    break;
            }

            // prog_ch is the display name passed to ModuleLogger at the end. It is the stored
            // program name when pi exists. Otherwise it is a fixed label for the listed unchecked
            // modules, and system shares its label with every unlisted module, including app-clm2
            // and web-clm2.
            String prog_ch = "";
            if (pi == null) {
                switch (prog) {
                    case "system":
                        //其他系統通知
                        prog_ch = "系統訊息";
                        break;
                    case "app-morning_absent":
                        prog_ch = "上課YO";
                        break;
                    case "web-absent":
                        prog_ch = "學生出缺席";
                        break;
                    case "web-guard":
                        prog_ch = "訪客管理";
                        break;
                    case "web-pickup":
                        prog_ch = "幼兒接送";
                        break;
                    case "web-stdbasicmgt":
                        prog_ch = "學生查詢";
                        break;
                    case "edu_annpush":
                        prog_ch = "教育放送臺";
                        break;
                    case "app-edu_hr":
                        prog_ch = "教育104";
                        break;

                    default:
                        prog_ch = "系統訊息";
                        break;
                }
            } else {
                prog_ch = pi.getName();
            }

            // module turns the string into the number that selects a branch below. A string
            // missing from this table keeps -1, which matches no branch, so its intent keeps the
            // default class. Paired strings share one branch: web-clm2 is 4 and app-clm2 is 5, and
            // both reach the clm2 case.
            int module = -1;
            switch (prog) {
                case "system":
                    module = 31;
                    break;
                case "app-morning_absent":
                    module = 19;
                    break;

                case "app-clm2"://待確認用途
                    module = 5;
                    break;
                case "web-clm2"://待確認用途
                    module = 4;
                    break;
                case "web-absent":
                    module = 6;
                    break;
                case "web-guard":
                    module = 9;
                    break;
                case "web-pickup":
                    module = 10;
                    break;
                case "web-stdbasicmgt":
                    module = 14;
                    break;
                case "edu_annpush":
                    module = 13;
                    break;
                case "app-edu_hr":
                    module = 27;
                    break;

                case "web-annpush":
                    module = 1;
                    break;
                case "web-classmgt":
                    module = 0;
                    break;
                case "web-leave_agent":
                    module = 2;
                    break;
                case "app-staff-attendance":
                    module = 3;
                    break;
                case "lunchmgt":
                    module = 12;
                    break;
                case "web-lunchmgt":
                    module = 11;
                    break;
                case "c_lesson":
                    module = 15;
                    break;
                case "web-edu_pmp":
                    module = 16;
                    break;
                case "web-edupmp":
                    module = 17;
                    break;
                case "app-edupmp":
                    module = 18;
                    break;
                case "app-survey123":
                    module = 20;
                    break;
                case "national_lib":
                    module = 7;
                    break;
                case "web-national_lib":
                    module = 8;
                    break;
                case "web-survey123":
                    module = 21;
                    break;
                case "stdhealth":
                    module = 23;
                    break;
                case "app-e-survey":
                    module = 22;
                    break;
                case "web-health":
                    module = 24;
                    break;
                case "web-scoremgt":
                    module = 25;
                    break;
                case "payeasy":
                    module = 26;
                    break;
                case "app-ems":
                    module = 28;
                    break;
                case "web-ipoint":
                    module = 30;
                    break;
                case "web-maintain":
                    module = 29;
                    break;
            }

            //開始為不同模組加上 class name 及設定配對的 action
            String history_key = "";
            // Each module branch inspects action and sets a class and extras only for the actions
            // it lists. An unknown action leaves the default class in place, though extras added
            // before the inner switch remain.
            switch (module) {
                case 0:
                    switch (action) {
                        case "approve":
                            intent.setClass(context, Classmgt_verification.class);
                            break;
                        case "list":
                            intent.setClass(context, ClassmgtNewActivity.class);
                            break;
                    }
                    break;
                case 1:
                    switch (action) {
                        case "detail":
                            intent.setClass(context, AnnpushDetailActivity.class);
                            // id comes from history_table_id and is 0 when that key is missing.
                            intent.putExtra("id", id);
                            break;
                        case "approve":
                            intent.setClass(context, AnnpushApproveListActivity.class);
                            break;
                        case "clublist":
                            intent.setClass(context, LsnmgtAnnpushListActivity.class);
                            try {
                                // The club list screen gets an lsn extra holding a JSON object
                                // with only teaid 0, serialized as a string.
                                JSONObject temp = new JSONObject();
                                intent.putExtra("isFromMsg", true);
                                temp.put("teaid", 0);
                                intent.putExtra("lsn", temp.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                    }
                    break;
                case 2:
                    switch (action) {
                        case "approve":
                            intent.setClass(context, LeaveAgentActivity.class);
                            intent.putExtra("fromMsg", true);
                            intent.putExtra("action", action);
                            break;
                    }
                    break;
                case 3:
                    switch (action) {
                        case "approve":
                        case "approve_overtime":
                        case "approve_overtime2":
                        case "approve_onduty":
                            intent.setClass(context, NewLeaveAgentActivity.class);
                            intent.putExtra("fromMsg", true);
                            intent.putExtra("action", action);
                            break;
                    }
                    break;
                case 4:
                case 5:
                    switch (action) {
                        case "clm2_sign":
                            try {
                                // hmdate is copied only when present; otherwise nowDate is the
                                // empty string. The same rule applies in the main action below.
                                intent.putExtra("nowDate", data.has("hmdate") ? data.getString("hmdate") : "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.setClass(context, HMBookGroupListActivity.class);
                            //家長開啟聯絡簿列表
                            if (SessionManager.getInstance(context).getUser().getIdentity().equals("par")) {
                                intent.setClass(context, HMBookListActivity.class);
                                intent.putExtra("prog_name_en", prog);
                            }
                            break;
                        case "main":
                            try {
                                intent.putExtra("nowDate", data.has("hmdate") ? data.getString("hmdate") : "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.setClass(context, HMBookGroupListActivity.class);
                            break;
                        case "auto_time":
                            intent.setClass(context, HMBookGroupListActivity.class);
                            break;
                    }
                    break;
                case 6:
                    // Added before the action switch, so every module-6 intent carries
                    // prog_name_en, even when no action matches.
                    Bundle bundle = new Bundle();
                    bundle.putString("prog_name_en", prog);
                    intent.putExtras(bundle);

                    switch (action) {
                        case "stdleave_apply"://學生主動請假
                            try {

                                String leave_idno = data.has("leave_idno") ? data.getString("leave_idno") : "";
                                String leave_date = data.has("leave_date") ? data.getString("leave_date") : "";
                                String leave_lesson = data.has("leave_lesson") ? data.getString("leave_lesson") : "";

                                // When no student has this idno, the class stays QualaTroActivity
                                // and none of the leave extras are added. A payload without
                                // leave_idno searches with an empty string.
                                StudentInfo student = StudentRepository.getInstance(context).findByIdno(leave_idno);

                                if (student != null) {
                                    intent.setClass(context, StdLeaveApplyActivity.class);
                                    intent.putExtra("stdid", student.getStdId());
                                    intent.putExtra("isNewView", true);
                                    intent.putExtra("leave_date", leave_date);
                                    intent.putExtra("leave_lesson", leave_lesson);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "morning_stdleave_apply"://學生主動請假
                            try {

                                String leave_date = data.has("leave_date") ? data.getString("leave_date") : "";
                                String leave_absorders = data.has("leave_absorders") ? data.getString("leave_absorders") : "";
                                // optInt gives 0 when history_stdid is missing, and that 0 is
                                // still passed on as stdid.
                                int stdid = data.optInt("history_stdid");

                                intent.setClass(context, StdLeaveApplyActivity.class);
                                intent.putExtra("stdid", stdid);
                                intent.putExtra("isNewView", true);
                                intent.putExtra("leave_date", leave_date);
                                intent.putExtra("leave_absorders", leave_absorders);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "morning_main":
                            intent.setClass(context, MorningAbsentSchoolActivity.class);
                            break;
                        case "morning_rollcall":
                            // history_key is split on underscores into a date, a class id and a
                            // lesson order. Example: D_7_3 sets nowDate D and classid 7, and since
                            // 3 is not -1 it sets rollcall_type 2 with absorder 3. D_7_-1 keeps
                            // rollcall_type 1 and adds no absorder.
                            history_key = data.optString("history_key");
                            Logger.debug("QualaTroUtil", "notifyEvent: at 350 => history_key = " + history_key);
                            String[] arr = history_key.split("_");
                            intent.putExtra("auth", "1");
                            intent.putExtra("nowDate", arr[0]);
                            intent.putExtra("classid", arr[1]);
                            // Writes rollcall_type 1 first as the default, so the later parse only
                            // has to overwrite it.
                            intent.putExtra("rollcall_type", "1");

                            try {
                                // If the third part is missing or not a number, the parse throws
                                // and is caught here. rollcall_type then stays 1 and no absorder
                                // extra is added.
                                int absorder = Integer.parseInt(arr[2]);
                                if (absorder == -1) {
                                    intent.putExtra("rollcall_type", "1");
                                } else {
                                    intent.putExtra("rollcall_type", "2");
                                    intent.putExtra("absorder", absorder);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Set after the parse, so the class applies even when the lesson order
                            // cannot be read.
                            intent.setClass(context, MorningAbsentClassActivity.class);
                            break;
                        case "checkrfidattend":
                            try {
                                intent.setClass(context, AbsentStdMainActivity.class);

                                // A payload without history_stdid falls back to revstdid.
                                Integer stdid_opt = data.optInt("history_stdid");
                                if (!data.has("history_stdid")) {
                                    stdid_opt = data.optInt("revstdid");
                                }

                                intent.putExtra("stdid", stdid_opt);
                                intent.putExtra("action", action);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "viewstdleave"://學生主動請假
                            try {
                                // Looks up the student by history_idno, or by an empty string when
                                // that key is missing. A null result leaves the default class and
                                // adds no stdid.
                                String idno = data.has("history_idno") ? data.getString("history_idno") : "";
                                Logger.debug("QualaTroUtil", "idno = " + idno);
                                StudentInfo student = StudentRepository.getInstance(context).findByIdno(idno);
                                Logger.debug("QualaTroUtil", "student = " + student);
                                if(student != null) {
                                    int stdid = student.getStdId();
                                    intent.setClass(context, AbsentStdMainActivity.class);
                                    intent.putExtra("stdid", stdid);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "rollcall"://待確認
                            try {
                                // Missing rollcall_lesson or rollcall_date keys become empty
                                // strings.
                                String lesson = data.has("rollcall_lesson") ? data.getString("rollcall_lesson") : "";
                                String date = data.has("rollcall_date") ? data.getString("rollcall_date") : "";
                                intent.setClass(context, LsnStudentRollCallActivity.class);
                                intent.putExtra("isFromMsg", true);
                                intent.putExtra("rollcall_lesson", lesson);
                                intent.putExtra("rollcall_date", date);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "auditstdleave":
                            intent.setClass(context, AbsentMainActivity.class);
                            intent.putExtra("isFromMsg", true);
                            // The action name is passed on again as method, together with
                            // isFromMsg.
                            intent.putExtra("method", "auditstdleave");
                            break;
                    }
                    break;
                case 7:
                case 8:
                    switch (action) {
                        case "overdue":
                            intent.setClass(context, National_libMainNewActivity.class);
                            // Modules 7 and 8, the two library module strings, share this overdue
                            // screen.
                            intent.putExtra("fromMsg", true);
                            break;
                    }
                    break;
                case 9:
                    switch (action) {
                        case "detail":
                            intent.setClass(context, GuardActivity.class);
                            break;
                    }
                    break;
                case 10:
                    switch (action) {
                        case "detail":
                            intent.setClass(context, PickupActivity.class);
                            break;
                    }
                    break;
                case 11:
                case 12:
                    switch (action) {
                        case "list":
                            intent.setClass(context, LunchmgtNewActivity.class);
                            // Modules 11 and 12 share this screen, and prog_name_en carries which
                            // of the two lunch module strings sent the notification.
                            intent.putExtra("prog_name_en", prog);
                            break;
                    }
                    break;
                case 13:
                    switch (action) {
                        case "detail":
                            intent.setClass(context, AppChannelDetailActivity.class);
                            // opt returns null for a missing key, and putting null into a
                            // JSONObject drops that key. So the data extra holds only the fields
                            // the payload had.
                            JSONObject temp1 = new JSONObject();
                            temp1.put("channel_name", data.opt("channel_name"));
                            temp1.put("uuid", data.opt("uuid"));
                            intent.putExtra("data", temp1.toString());
                            break;
                        case "channel":
                            intent.setClass(context, AppChannelListActivity.class);
                            JSONObject temp2 = new JSONObject();
                            // The channel and issue actions read the payload's name key and store
                            // it as channel_name or issue_name with a type tag. The detail action
                            // reads channel_name directly and adds no type.
                            temp2.put("channel_name", data.opt("name"));
                            temp2.put("uuid", data.opt("uuid"));
                            temp2.put("type", "channel");
                            intent.putExtra("data", temp2.toString());
                            break;
                        case "issue":
                            intent.setClass(context, AppChannelListActivity.class);
                            JSONObject temp3 = new JSONObject();
                            temp3.put("issue_name", data.opt("name"));
                            temp3.put("uuid", data.opt("uuid"));
                            temp3.put("type", "issue");
                            intent.putExtra("data", temp3.toString());
                            break;
                    }
                    break;
                case 14:
                    switch (action) {
                        case "detail":
                            intent.setClass(context, PSRegListActivity.class);
                            break;
                    }
                    break;
                case 15:
                    switch (action) {
                        case "like_tag":
                            intent.setClass(context, C_lessonMainActivity.class);
                            break;
                    }
                    break;
                case 16:
                case 17:
                case 18:
                    switch (action) {
                        case "detail":
                            // item_uuid from the payload is renamed uuid for the detail screen,
                            // and is the empty string when absent.
                            intent.putExtra("uuid", data.optString("item_uuid"));
                            intent.putExtra("fromMsg", true);
                            intent.setClass(context, EduPmpItemDetailActivity.class);
                            break;
                    }
                    break;
                case 19:
                    switch (action) {
                        case "rollcall"://待確認
                            // Uses the same parsing as the morning_rollcall action of module 6.
                            // For example, a history_key of D_7_3 gives nowDate D, classid 7,
                            // rollcall_type 2 and absorder 3.
                            history_key = data.optString("history_key");
                            Logger.debug("QualaTroUtil", "notifyEvent: at 350 => history_key = " + history_key);
                            String[] arr = history_key.split("_");
                            intent.putExtra("auth", "1");
                            intent.putExtra("nowDate", arr[0]);
                            intent.putExtra("classid", arr[1]);
                            intent.putExtra("rollcall_type", "1");

                            try {
                                int absorder = Integer.parseInt(arr[2]);
                                if (absorder == -1) {
                                    intent.putExtra("rollcall_type", "1");
                                } else {
                                    intent.putExtra("rollcall_type", "2");
                                    intent.putExtra("absorder", absorder);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            intent.setClass(context, MorningAbsentClassActivity.class);
                            break;


                        // Mirrors morning_stdleave_apply of module 6: stdid comes straight from
                        // history_stdid, with no lookup by idno.
                        case "stdleave_apply":
                            try {

                                String leave_date = data.has("leave_date") ? data.getString("leave_date") : "";
                                String leave_absorders = data.has("leave_absorders") ? data.getString("leave_absorders") : "";
                                int stdid = data.optInt("history_stdid");

                                intent.setClass(context, StdLeaveApplyActivity.class);
                                intent.putExtra("stdid", stdid);
                                intent.putExtra("isNewView", true);
                                intent.putExtra("leave_date", leave_date);
                                intent.putExtra("leave_absorders", leave_absorders);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "main":
                            intent.setClass(context, MorningAbsentSchoolActivity.class);
                            break;
                    }
                    break;
                case 20:
                case 21:
                    switch (action) {
                        case "detail":
                            // The detail and survey actions put identical extras and differ only
                            // in the action string they pass through.
                            intent.putExtra("survey_uuid", data.optString("survey_uuid"));
                            intent.putExtra("fromMsg", true);
                            intent.putExtra("action", action);
                            intent.setClass(context, SurveyListActivity.class);
                            break;

                        case "survey":
                            intent.putExtra("survey_uuid", data.optString("survey_uuid"));
                            intent.putExtra("fromMsg", true);
                            intent.putExtra("action", action);
                            intent.setClass(context, SurveyListActivity.class);
                            break;
                    }
                    break;
                case 22:
                    switch (action) {
                        case "detail":
                            intent.putExtra("survey_uuid", data.optString("survey_uuid"));
                            intent.putExtra("fromMsg", true);
                            intent.putExtra("action", action);
                            intent.setClass(context, eSurveyMain.class);
                            break;
                        case "survey":
                            intent.putExtra("survey_uuid", data.optString("survey_uuid"));
                            intent.putExtra("fromMsg", true);
                            // Unlike modules 20 and 21, the survey action is passed on as
                            // dosurvey, while detail keeps its own name.
                            intent.putExtra("action", "dosurvey");
                            intent.setClass(context, eSurveyMain.class);
                            break;
                    }
                    break;
                case 23:
                    switch (action) {
                        case "detail":
                            // A health_new_version key in the app's module map selects the new
                            // record screen; otherwise the old one is used. Either screen requires
                            // the stdhealth entry's permission to differ from 0; otherwise the
                            // default class stays, with the extras already added.
                            boolean isNewHealth = SchoolApp.getInstance().getModuleMap().containsKey("health_new_version");
                            ProgramItem pi_health = PreferenceHelper.getInstance(context).getProgram("stdhealth");

                            // stdid is 0 when the payload lacks it.
                            intent.putExtra("stdid", data.optInt("stdid"));
                            intent.putExtra("fromMsg", true);
                            if(isNewHealth && !"0".equals(pi_health.getPermission())) {
                                intent.setClass(context, StdRecordActivity.class);
                            } else if(!isNewHealth && !"0".equals(pi_health.getPermission())){
                                intent.setClass(context, tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class);
                            }
                            break;
                    }
                    break;
                case 24:
                    switch (action) {
                        case "web_noti":
                            // Makes the same new-or-old choice as module 23, but checks the
                            // web-health entry and sends no stdid.
                            boolean isNewHealth = SchoolApp.getInstance().getModuleMap().containsKey("health_new_version");
                            ProgramItem pi_health = PreferenceHelper.getInstance(context).getProgram("web-health");

                            intent.putExtra("fromMsg", true);
                            if(isNewHealth && !"0".equals(pi_health.getPermission())) {
                                intent.setClass(context, StdRecordActivity.class);
                            } else if(!isNewHealth && !"0".equals(pi_health.getPermission())){
                                intent.setClass(context, tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class);
                            }
                            break;
                    }
                    break;
                case 25:
                    switch (action) {
                        case "online_paper":
                            intent.setClass(context, ScoremgtMainNewActivity.class);
                            break;
                    }
                    break;
                case 26:
                    switch (action) {
                        case "main":
                            intent.setClass(context, PayeasyStdListActivity.class);
                            break;
                        case "detail":
                            intent.setClass(context, PayeasyStdDetailActivity.class);
                            // The detail screen receives the whole payload serialized as a string,
                            // not selected fields.
                            intent.putExtra("data", data.toString());
                            intent.putExtra("from_msg", true);
                            break;
                    }
                    break;
                case 27:
                    switch (action) {
                        case "reqmemo":
                            intent.setClass(context, EduHRListActivity.class);
                            intent.putExtra("show_reqmemo", true);
                            break;
                    }
                    break;
                case 28:
                    switch (action) {
                        case "main":
                            intent.setClass(context, EmsSchMainActivity.class);
                            break;
                    }
                    break;
                case 29:
                    switch (action) {
                        case "main":
                            intent.setClass(context, MaintainActivity.class);
                            // msg_id repeats history_table_id, the same value held in id.
                            intent.putExtra("msg_id", data.optInt("history_table_id"));
                            intent.putExtra("from_msg", true);
                            break;
                    }
                    break;
                case 30:
                    switch (action) {
                        case "permit_point":
                            // Because this case falls through, a module-30 payload whose action is
                            // qrcode_sso also runs the SSO branch below. permit_point itself
                            // matches nothing there.
                            intent.setClass(context, IpointListActivity.class);
                            break;
                    }
                    //沒有 break，接著檢查 qrcode_sso
                case 31:
                    switch (action) {
                        case "qrcode_sso":
                            // getString throws when method or event_uuid is missing. That skips
                            // the upload and ends in the outer catch, which returns true.
                            String method = data.getString("method");
                            String event_uuid = data.getString("event_uuid");
                            JSONObject form_data = new JSONObject();
                            form_data.put("method", method);
                            form_data.put("event_uuid", event_uuid);

                            // Posts method and event_uuid to the qrcode_sso insert endpoint under
                            // the app's API base, with the session token and a retry count of 0.
                            // The array callback goes to showResponse and the object callback to
                            // showOpenError.
                            UploadBuilder upload = new UploadBuilder();
                            upload.setRetryCount(0)
                                    .setMode(1)
                                    .setUrlBase(SchoolApp.getInstance().getApiUrl())
                                    .setAccessToken(SchoolApp.getInstance().getToken())
                                    .setApiGroup("web-app_program/service/oauth_data/qrcode_sso/insert")
                                    .setApiName("qrcode_sso")
                                    .setPara(form_data)
                                    .setArrayCallback((response, param) -> { showResponse(response, param); })
                                    .setObjectCallback((param) -> { showOpenError(param); })
                                    .execute();
                            // Returning false marks the notification as handled here, as the
                            // method's own comment describes, even though the intent still targets
                            // QualaTroActivity.
                            return false;
                    }
                    break;
            }

            // Records the module string and its display name. This is reached only on paths that
            // finish without an early return or a caught exception.
            ModuleLogger.getInstance().logModule(prog, prog_ch);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached both after a normal finish and after an exception caught above.
        return true;
    }
}
