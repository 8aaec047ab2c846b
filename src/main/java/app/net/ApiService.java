/*
 * Posts the substitute-lesson query with one requestPostJson call of CommonWebApi, which is given
 * the fixed reply tag, the token, the service path, the caller's JSON body and the callback name.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * The education-personnel module: the substitute lessons a teacher was assigned
 * (web-leave_agent; the reply is tagged "getreqmemo").
 */
public class ApiService extends CommonWebApi {
    public ApiService(UploadResultHandler context) {
        super(context);
    }

    /*代課紀錄	/reqmemo	 	select sdate edate*/
    public void getReqMemo(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-leave_agent/service/oauth_data/reqmemo/select";
        requestPostJson("getreqmemo", tk, strServer_url, params, callfn);
    }
}
