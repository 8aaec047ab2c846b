/*
 * Sends account and device requests. The scss-server/service/scss/webapi calls go through
 * requestPostJsonDefault with no callback name: crash logs, user-activity records, device lookup,
 * registration and removal, and the city list. deleteAccount, insertAppRegister and getPaperless
 * post to oauth_data/service/scss-app paths through requestPostJson with a callfn.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class AppAccountApi extends CommonWebApi {
    public AppAccountApi(UploadResultHandler context) {
        super(context);
    }

    /*UI 端若當機則將當機訊息發送到 后台*/
    public void insertAppExceptionLog(String tk, JSONObject params) {
        String strServer_url = "scss-server/service/scss/webapi/appexceptionlog/insert";
        // Used for crash reports; the id "app_exception_log" is fixed, so every report goes out
        // under it.
        requestPostJsonDefault("app_exception_log", tk, strServer_url, params);
    }

    /*記錄使用者歷程*/
    public void insertUserRecord(String tk, JSONObject params) {
        String strServer_url = "scss-server/service/scss/webapi/userrecord/insert";
        requestPostJsonDefault("insertUserRecord", tk, strServer_url, params);
    }

    /*取得使用者設備	User_device*/
    public void getUserDevice(String tk, JSONObject params) {
        String strServer_url = "scss-server/service/scss/webapi/userdevice/select";
        requestPostJsonDefault("getUserDevice", tk, strServer_url, params);
    }

    /*刪除使用者設備*/
    public void deleteUserDevice(String tk, JSONObject params) {
        String strServer_url = "scss-server/service/scss/webapi/userdevice/delete";
        requestPostJsonDefault("deleteUserDevice", tk, strServer_url, params);
    }

    /*登錄使用者設備: the device, its push id (regid) and the user's school and role*/
    public void registerDevice(String tk, JSONObject params) {
        // Insert on the userdevice table; getUserDevice and deleteUserDevice use the same table
        // with select and delete.
        String strServer_url = "scss-server/service/scss/webapi/userdevice/insert";
        requestPostJsonDefault("registerDevice", tk, strServer_url, params);
    }

    public void deleteAccount(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/scss-app/app_register/delete";
        // The id here is "delAccount", not the method name; the path is the app_register delete
        // action.
        requestPostJson("delAccount", tk, strServer_url, params, callfn);
    }


    ///scss/webapi/addr_gencity/select
    public void getAddrGencity(String tk, JSONObject params) {
        String strServer_url = "scss-server/service/scss/webapi/addr_gencity/select";
        requestPostJsonDefault("getAddrGencity", tk, strServer_url, params);
    }


    public void insertAppRegister(String strPostId, String tk, JSONObject params, String callfn) {
        // Same path as RegisterApi.insertReg, but the request id comes from the caller.
        String strServer_url = "oauth_data/service/scss-app/app_register/insert";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }


    //掃描條碼送單
    public void getPaperless(String tk, JSONObject params, String callfn) {
        // Select on the paperless endpoint under the fixed id "getPaperless".
        String strServer_url = "oauth_data/service/scss-app/paperless/select";
        requestPostJson("getPaperless", tk, strServer_url, params, callfn);
    }
}
