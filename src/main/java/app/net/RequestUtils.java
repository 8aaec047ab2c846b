/*
 * Three methods post to the same pickup resource, choosing select, insert or update at the end of
 * the path. Each passes the caller's tag, token, body and callback name straight to
 * requestPostJson. The path picks the operation, while the body's "method" picks what is read or
 * written.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Requests of the pick-up service (web-pickup): places and duty teachers. The params' "method"
 * names what is read or written (getPlace, getOnDuty, newOnDuty, setOnDuty); the reply comes back
 * under the name the caller gives.
 */
public class RequestUtils extends CommonWebApi {
    public RequestUtils(UploadResultHandler context) {
        super(context);
    }

    /*接送	/pickup	 	select*/
    public void query(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-pickup/service/oauth_data/pickup/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*接送	/pickup	 	insert*/
    public void insert(String strPostId, String tk, JSONObject params, String callfn) {
        // Tag and body are handled as in query; only the operation at the end of the path differs.
        String strServer_url = "web-pickup/service/oauth_data/pickup/insert";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*接送	/pickup	 	update*/
    public void update(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-pickup/service/oauth_data/pickup/update";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }
}
