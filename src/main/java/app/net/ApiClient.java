package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Requests of the screens that talk to several module services through one client: study
 * courses (web-c_lesson), card payment (web-card_fill), project management (web-edu_pmp) and
 * energy management (web-ems).
 * Each reply comes back to the handler under the method's own name unless its comment says
 * otherwise.
 */
public class ApiClient extends CommonWebApi {
    public ApiClient(UploadResultHandler context) {
        super(context);
    }

    /*能源管理 用電儀表板 (EmsApi.DASHBOARD_PATH)*/
    public void getDashboard(String tk, JSONObject params, String callfn) {
        requestPostJson("get_dashboard", tk, EmsApi.DASHBOARD_PATH, params, callfn);
    }

    /*能源管理 冷氣群組; the reply is tagged "getEmsGroup"*/
    public void getEmsGroups(String tk, JSONObject params, String callfn) {
        requestPostJson("getEmsGroup", tk, EmsApi.GROUP_PATH, params, callfn);
    }

    /*能源管理 教室; the reply is tagged "getEmsClassroom"*/
    public void getEmsClassrooms(String tk, JSONObject params, String callfn) {
        requestPostJson("getEmsClassroom", tk, EmsApi.CLASSROOM_PATH, params, callfn);
    }

    /*能源管理 棟別; the reply is tagged "getBuilding"*/
    public void getBuildings(String tk, JSONObject params, String callfn) {
        requestPostJson("getBuilding", tk, EmsApi.BUILDING_PATH, params, callfn);
    }

    /*能源管理 冷氣狀態; the reply is tagged "getConditioner"*/
    public void getConditioners(String tk, JSONObject params, String callfn) {
        requestPostJson("getConditioner", tk, EmsApi.CONDITIONER_PATH, params, callfn);
    }

    /*能源管理 群組控制 (params carry _group_uuids); the reply is tagged "postControl_by_group_uuids"*/
    public void postControlByGroupUuids(String tk, JSONObject params, String callfn) {
        requestPostJson("postControl_by_group_uuids", tk, EmsApi.GROUP_CONTROL_PATH, params, callfn);
    }

    /*研習列表	/lesson	 	select (params carry the module's view, types); the reply is tagged "getLessons"*/
    public void getLessons(String tk, JSONObject params, String callfn) {
        requestPostJson("getLessons", tk, "web-c_lesson/service/oauth_data/lesson/select", params, callfn);
    }

    /*研習簽到人數	/signnums	 	update*/
    public void updateSignNums(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-c_lesson/service/oauth_data/signnums/update";
        requestPostJson("updateSignNums", tk, strServer_url, params, callfn);
    }

    /*研習報名	/signup	 	insert*/
    public void signUpLesson(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-c_lesson/service/oauth_data/signup/insert";
        requestPostJson("signUpLesson", tk, strServer_url, params, callfn);
    }

    /*取消研習報名	/signup	 	delete*/
    public void cancelSignUp(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-c_lesson/service/oauth_data/signup/delete";
        requestPostJson("cancelSignUp", tk, strServer_url, params, callfn);
    }

    /*研習用餐選擇	/signup	 	update*/
    public void updateMealChoice(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-c_lesson/service/oauth_data/signup/update";
        requestPostJson("updateMealChoice", tk, strServer_url, params, callfn);
    }

    /*補發卡繳費資料	/payment	 	select*/
    public void getPayment(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-card_fill/service/oauth_data/payment/select";
        requestPostJson("getPayment", tk, strServer_url, params, callfn);
    }

    /*線上繳費	/online_pay	 	insert*/
    public void insertOnlinePay(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-card_fill/service/oauth_data/online_pay/insert";
        requestPostJson("insertOnlinePay", tk, strServer_url, params, callfn);
    }

    /*線上繳費結果	/online_pay	 	update*/
    public void updatePayConfirm(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-card_fill/service/oauth_data/online_pay/update";
        requestPostJson("updatePayConfirm", tk, strServer_url, params, callfn);
    }

    /*專案管理 案件統計與類別	/item	 	select; the reply is tagged "getItem"*/
    public void sendStatistic(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-edu_pmp/service/oauth_data/item/select";
        requestPostJson("getItem", tk, strServer_url, params, callfn);
    }

    /*專案管理 人員權限	/person	 	select; the reply is tagged "getPerson"*/
    public void sendPersonInfo(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-edu_pmp/service/oauth_data/person/select";
        requestPostJson("getPerson", tk, strServer_url, params, callfn);
    }

    /*教職員簽到退紀錄	/signlog	 	select; the reply is tagged "getSignlog"*/
    public void getSignLog(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/signlog/select";
        requestPostJson("getSignlog", tk, strServer_url, params, callfn);
    }

    /*假別統計	/statistics	 	select; the reply is tagged "getLeaveAgent"*/
    public void sendRequest(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/statistics/select";
        requestPostJson("getLeaveAgent", tk, strServer_url, params, callfn);
    }

    /*補休時數紀錄	/cpsleave	 	select; the reply is tagged "getCpsleave"*/
    public void getCpsleave(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/cpsleave/select";
        requestPostJson("getCpsleave", tk, strServer_url, params, callfn);
    }

    /*請假日期與時數檢查	/req_cycle_date	 	select; the reply is tagged "req_cycle_date"*/
    public void checkDuplicate(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/req_cycle_date/select";
        requestPostJson("req_cycle_date", tk, strServer_url, params, callfn);
    }

    /*職務代理人是否必填	/req_alt_essential	 	select; the reply is tagged "reruireAlt"*/
    public void loadLeaveInfo(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/req_alt_essential/select";
        requestPostJson("reruireAlt", tk, strServer_url, params, callfn);
    }

    /*當日上下班時間	/attdet	 	select*/
    public void loadAttendanceByDate(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/attdet/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*外聘教師 (依關鍵字)	/reqout	 	select*/
    public void loadDialogReqout(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqout/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*外聘教師	/reqout	 	select*/
    public void requestReqout(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqout/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*假別	/reqclassify	 	select*/
    public void loadLeaveTypes(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqclassify/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*請假資料 (params.method: spectype, reqclassify12object)	/reqleave_data	 	select*/
    public void requestLeaveData(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqleave_data/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*請假工具 (params.method: checkTeacherHasLeave, getUnavailableSubTeacherList2)	/reqleave_tool	 	select*/
    public void requestReqleaveTool(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqleave_tool/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*請假事由	/reqreason	 	select*/
    public void requestReqreason(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqreason/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*教師狀態與職代、導代	/teastatus	 	select*/
    public void requestTeaStatus(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/teastatus/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*請假期間的代課課表	/substitute_class_schedule	 	select*/
    public void requestSubstituteClassSchedule(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/substitute_class_schedule/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*新增假單	/reqleave	 	insert*/
    public void requestNewReqleave(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqleave/insert";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*修改假單	/reqleave	 	update*/
    public void requestSetReqleave(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqleave/update";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }
}
