/*
 * Posts app registration and QR-code records through requestPostJson, each under a fixed id with
 * the caller's callfn.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class RegisterApi extends CommonWebApi {
    public RegisterApi(UploadResultHandler context) {
        super(context);
    }

    /*新增 app 註冊資料	/app_register	 	insert*/
    public void insertReg(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/scss-app/app_register/insert";
        // The same app_register insert path is also reached by AppAccountApi.insertAppRegister,
        // which takes its id from the caller.
        requestPostJson("insertReg", tk, strServer_url, params, callfn);
    }

    /*記錄實體二維條碼	/qrcode_sso	 	insert*/
    public void insertQrcodeSso(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-app_program/service/oauth_data/qrcode_sso/insert";
        requestPostJson("insert_qrcode_sso", tk, strServer_url, params, callfn);
    }

}
