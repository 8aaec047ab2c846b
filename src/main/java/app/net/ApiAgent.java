package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * The card entity of the signed-in user, found by the access token (web-card_fill, "method"
 * getEntityByToken); the reply is tagged "getEntity".
 */
public class ApiAgent extends CommonWebApi {
    public ApiAgent(UploadResultHandler context) {
        super(context);
    }

    /*卡片資料	/entity	 	select*/
    public void callApi(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-card_fill/service/oauth_data/entity/select";
        requestPostJson("getEntity", tk, strServer_url, params, callfn);
    }
}
