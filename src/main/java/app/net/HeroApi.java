/*
 * Posts params for the yl_nsrvhro select under web-heromgt through requestPostJson, with the
 * request id and callback name both supplied by the caller.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class HeroApi extends CommonWebApi {
    public HeroApi(UploadResultHandler context) {
        super(context);
    }

    /*/yl_nsrvhro	 	select*/
    public void loadYlNsrvHro(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-heromgt/service/oauth_data/yl_nsrvhro/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

}
