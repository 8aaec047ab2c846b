/*
 * Gathers shared lookups and registration calls. Most methods post a JSON params object to a fixed
 * relative path through requestPostJson with a callback name, while those without callfn use
 * requestPostJsonDefault. getAccessToken is the exception: it posts a string map through
 * requestPostString. Paths fall under several prefixes: web-leave_agent, web-app_program,
 * oauth_data/service with forall, scss-app or web-progauth, scss-server and oauth_auth.
 */
package app.net;

import java.util.Map;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class CommonApi extends CommonWebApi {
    public CommonApi(UploadResultHandler context) {
        super(context);
    }

    /*獲取教師資料	/teainfo	 	select*/
    public void loadTeaInfo(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/teainfo/select";
        // loadTeaInfoDetail posts to this same teainfo path under the fixed id "teainfo"; here the
        // caller chooses the id.
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*依學校 msn,獲取學生資料功能清單	/app_program_auth	 	select*/
    public void loadProgramAuth(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-app_program/service/oauth_data/app_program_auth/select";
        requestPostJson("getProgauth_web", tk, strServer_url, params, callfn);
    }

    /*獲取學生在此校職員或教師資料	/teainfo	 	select*/
    public void loadTeaInfoDetail(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/teainfo/select";
        requestPostJson("teainfo", tk, strServer_url, params, callfn);
    }

    /*新北市統一定義鄉鎮市	/new_taipei_area	 	select*/
    public void loadNewTaipeiArea(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/forall/new_taipei_area/select";
        // Area list under oauth_data/service/forall, like bascls and addr_city.
        requestPostJson("getNew_taipei_area", tk, strServer_url, params, callfn);
    }

    /*依 token,經 ap 端所存學生代碼與 access_token 對應表,查
    詢 updated_by 欄位並賦於 jwt_token 參數,並同步存於 ap 端	/app_register	 	select*/
    public void loadAppRegister(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/scss-app/app_register/select";
        // The app_register select is under scss-app, while the update and insert below use the
        // forall prefix.
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*更新 app 註冊資料	/app_register	 	update*/
    public void updateAppRegister(String tk, JSONObject params) {
        String strServer_url = "oauth_data/service/forall/app_register/update";
        // Update and insert of the registration use requestPostJsonDefault, so neither accepts a
        // callback name from the caller.
        requestPostJsonDefault("updateAppRegister", tk, strServer_url, params);
    }

    /*紀錄用戶推播 token 資訊	/app_register	 	insert*/
    public void insertAppRegister(String tk, JSONObject params) {
        String strServer_url = "oauth_data/service/forall/app_register/insert";
        requestPostJsonDefault("insertAppRegister", tk, strServer_url, params);
    }

    /*記錄實體二維條碼	/qrcode_sso	 	insert*/
    public void insertQrcodeSso(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-app_program/service/oauth_data/qrcode_sso/insert";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*更新 token	/app_info_reflash	 	update*/
    public void updateToken(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/scss-app/app_info_reflash/update";
        // Update on app_info_reflash; loadAppInfoReflash reads the same table under the id
        // "App_info_reflash".
        requestPostJson("updateToken", tk, strServer_url, params, callfn);
    }

    //APP INFO REFLASH
    public void loadAppInfoReflash(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/scss-app/app_info_reflash/select";
        requestPostJson("App_info_reflash", tk, strServer_url, params, callfn);
    }

    public void loadSchoolList(String tk, JSONObject params) {
        String strServer_url = "scss-server/service/scss/webapi/client_list/select";
        // The school list comes from scss-server rather than oauth_data, through the default
        // helper.
        requestPostJsonDefault("getSchoolList", tk, strServer_url, params);

    }

    public void loadSchPosition(String strPostId, String tk, JSONObject params, String callfn) {
        // Same path as loadSchPositionDetail; that method fixes the id "schposition", this one
        // takes it from the caller.
        String strServer_url = "oauth_data/service/web-progauth/schposition/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    public void loadSchPositionDetail(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-progauth/schposition/select";
        requestPostJson("schposition", tk, strServer_url, params, callfn);
    }

    public void loadBascls(String tk, JSONObject params) {
        String strServer_url = "oauth_data/service/forall/bascls/select";
        // bascls goes through the default helper without callfn, while loadBascls2 on bascls2
        // passes one.
        requestPostJsonDefault("bascls", tk, strServer_url, params);
    }

    public void loadBascls2(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/forall/bascls2/select";
        requestPostJson("bascls2", tk, strServer_url, params, callfn);
    }

    public void loadAddrCity(String tk, JSONObject params) {
        String strServer_url = "oauth_data/service/forall/addr_city/select";
        requestPostJsonDefault("addr_city", tk, strServer_url, params);
    }


    public void loadBassem3(String tk, JSONObject params) {
        String strServer_url = "oauth_data/service/forall/bassem3/select";
        requestPostJsonDefault("getBassem3", tk, strServer_url, params);
    }

    //取得TOKEN用
    public void getAccessToken(String tk, Map<String, String> params) {
        String strServer_url = "oauth_auth/service/token_exchange";
        // Posts a string map instead of JSON through requestPostString; the path and the id
        // "getTokenExchange" match AuthApi.requestTokenExchangeAuth, which sends its map through
        // startSecretRequest instead.
        requestPostString("getTokenExchange", tk, strServer_url, params);
    }
}
