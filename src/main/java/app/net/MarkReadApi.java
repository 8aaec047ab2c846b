/*
 * Reads one message with a single requestPostJson call on the body the caller builds. The tag is
 * fixed, so two reads cannot be told apart by their tag.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Opens one message-hub message of a push notification; reading it on the server marks it read.
 * The reply ("getappmessage2") carries the message row (id, rawdata ...).
 */
public class MarkReadApi extends CommonWebApi {
    public MarkReadApi(UploadResultHandler context) {
        super(context);
    }

    /*訊息通知單筆讀取	/appmessage	 	select*/
    public void getAppMessage(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-msg_hub/service/oauth_data/appmessage/select";
        requestPostJson("getappmessage2", tk, strServer_url, params, callfn);
    }
}
