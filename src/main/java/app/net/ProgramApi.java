/*
 * Sends web-app_program requests in two forms: the rest/service paths (agency_device, intro,
 * phone_code, program) go through requestPostJsonDefault without a callback name, and the
 * oauth_data select and insert go through requestPostJson with one.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class ProgramApi extends CommonWebApi {
    public ProgramApi(UploadResultHandler context) {
        super(context);
    }

    /*/agency_device*/
    public void loadAgencyDevice(String strPostId, String tk, JSONObject params) {
        String strServer_url = "web-app_program/rest/service/agency_device";
        // Among the rest/service calls, only loadAgencyDevice lets the caller pick the request id.
        requestPostJsonDefault(strPostId, tk, strServer_url, params);
    }

    /*/intro*/
    public void loadIntro(String tk, JSONObject params) {
        String strServer_url = "web-app_program/rest/service/intro";
        requestPostJsonDefault("getIntro", tk, strServer_url, params);
    }

    /*/phone_code*/
    public void loadPhoneCode(String tk, JSONObject params) {
        String strServer_url = "web-app_program/rest/service/phone_code";
        requestPostJsonDefault("getPhoneCode", tk, strServer_url, params);
    }

    /*/program*/
    public void loadProgram(String tk, JSONObject params) {
        String strServer_url = "web-app_program/rest/service/program";
        requestPostJsonDefault("getProgram", tk, strServer_url, params);
    }

    /*超連結設定資料	/link	 	select*/
    public void loadLink(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-app_program/service/oauth_data/link/select";
        // Link settings read under the fixed id "getLink".
        requestPostJson("getLink", tk, strServer_url, params, callfn);
    }

    /*記錄實體二維條碼	/qrcode_sso	 	insert*/
    public void insertQrcodeSsoLink(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-app_program/service/oauth_data/qrcode_sso/insert";
        // Same path and id "insert_qrcode_sso" as RegisterApi.insertQrcodeSso.
        requestPostJson("insert_qrcode_sso", tk, strServer_url, params, callfn);
    }

}
