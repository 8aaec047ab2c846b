package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * The physical card list of the signed-in user (web-card_fill); the reply is tagged "getList".
 */
public class ApiRequest extends CommonWebApi {
    public ApiRequest(UploadResultHandler context) {
        super(context);
    }

    /*實體卡片列表	/card	 	select*/
    public void send(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-card_fill/service/oauth_data/card/select";
        requestPostJson("getList", tk, strServer_url, params, callfn);
    }
}
