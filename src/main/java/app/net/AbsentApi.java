/*
 * Issues attendance (absence) requests to the server: each method fixes a relative endpoint path
 * and hands it, with the token, a JSON params object and a callback name, to requestPostJson
 * inherited from CommonWebApi. Methods that take strPostId let the caller choose the request id;
 * the rest always send a fixed id such as "getNoti" or "rfidattend". No method keeps state of its
 * own, so calls can be made in any order, and this class passes the params object through
 * unchanged. Most paths sit under web-absent/service/oauth_data and end in the action: select,
 * insert or update.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class AbsentApi extends CommonWebApi {
    public AbsentApi(UploadResultHandler context) {
        super(context);
    }

    /*紀錄應出席日期	/nabsdate	 	select*/
    public void loadAbsentDate(String strPostId, String tk, JSONObject params, String callfn) {
        // The path is relative and ends with the action; joining it to a host is left to
        // requestPostJson. The caller's strPostId is forwarded as the request id.
        String strServer_url = "web-absent/service/oauth_data/nabsdate/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*搜所有訊息或在該節點之下的訊息	/notification	 	select*/
    public void loadNoti(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/notification/select";
        // Fixed id "getNoti": every call of this method is sent under the same id, whatever params
        // are passed.
        requestPostJson("getNoti", tk, strServer_url, params, callfn);
    }

    /*紀錄特殊非上班日時段	/setnabsdate	 	select*/
    public void loadSetAbsentDate(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/setnabsdate/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*紀錄學校各月各週固定課程	/setnyearlsn	 	select*/
    public void loadSetYearLsn(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/setnyearlsn/select";
        requestPostJson("getSetnyearlsn", tk, strServer_url, params, callfn);
    }

    /*/act_statistic	 	select*/
    public void loadActStatistic(String strPostId, String tk, JSONObject params, String callfn) {
        // Unlike the other paths here this one starts with oauth_data/service and names
        // web-stdchk, not web-absent, so it reaches a different service prefix.
        String strServer_url = "oauth_data/service/web-stdchk/act_statistic/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*/stdattend	 	select*/
    public void loadStdAttend(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/stdattend/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*依 itm 獲得此點名方式所屬所有可能符號選項	/selectoption	 	select*/
    public void loadSelectOption(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/selectoption/select";
        // Same endpoint as loadOption; the only difference is that the id comes from the caller
        // instead of the fixed "getoption".
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    public void loadOption(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/selectoption/select";
        requestPostJson("getoption", tk, strServer_url, params, callfn);
    }

    /*紀錄某生某節次異常缺曠類別與時段	/stdleave	 	insert*/
    public void insertStdLeave(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/stdleave/insert";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*新增訊息	/notification	 	insert*/
    public void insertNotification(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/notification/insert";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*/rfidattend	 	select*/
    public void loadRfidAttend(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/rfidattend/select";
        requestPostJson("rfidattend", tk, strServer_url, params, callfn);
    }

    /*/rfidattendgroup	 	select*/
    public void loadRfidAttendGroup(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/rfidattendgroup/select";
        requestPostJson("rfidattendgroup", tk, strServer_url, params, callfn);
    }

    /*修改 RFID 未到時間	/stabsentlsn	 	update*/
    public void updateStAbsentLsn(String tk, JSONObject params, String callfn) {
        // Update actions use the same helper as the selects; only the path's last segment and the
        // fixed id differ.
        String strServer_url = "web-absent/service/oauth_data/stabsentlsn/update";
        requestPostJson("updateStabsentlsn", tk, strServer_url, params, callfn);
    }

    /*/rfidattend	 	update*/
    public void updateRfidAttend(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent/service/oauth_data/rfidattend/update";
        requestPostJson("updaterfidattend", tk, strServer_url, params, callfn);
    }


}
