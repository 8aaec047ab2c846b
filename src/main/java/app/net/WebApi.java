package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Repair (maintenance) requests; the reply is tagged "addMaintain".
 */
public class WebApi extends CommonWebApi {
    public WebApi(UploadResultHandler context) {
        super(context);
    }

    /*新增報修	/maintain	 	insert*/
    public void addMaintain(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-maintain/service/oauth_data/maintain/insert";
        requestPostJson("addMaintain", tk, strServer_url, params, callfn);
    }
}
