/*
 * Sends announcement requests: two post to web-announce paths through requestPostJson with a
 * callback name, while loadServerAnnounce uses requestPostJsonDefault on a web-app_program rest
 * path.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class AnnounceApi extends CommonWebApi {
    public AnnounceApi(UploadResultHandler context) {
        super(context);
    }

    /*抓取公告訊息	/temopn	 	select*/
    public void loadAnnounceList(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-announce/service/oauth_data/temopn/select";
        requestPostJson("getAnnounceList", tk, strServer_url, params, callfn);
    }

    /*getServerAnnounce*/
    public void loadServerAnnounce(String tk, JSONObject params) {
        String strServer_url = "web-app_program/rest/service/announce";
        // requestPostJsonDefault takes no callfn, so the fixed id "getServerAnnounce" is the only
        // tag this call carries.
        requestPostJsonDefault("getServerAnnounce", tk, strServer_url, params);
    }

    /*getImpType*/
    public void loadImpType(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-announce/service/oauth_data/temopn_lib/select";
        requestPostJson("getImpType", tk, strServer_url, params, callfn);
    }

}
