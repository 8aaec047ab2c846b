/*
 * Sends the health-room visit query as one JSON POST through CommonWebApi.requestPostJson. The tag
 * is fixed, so two such queries cannot be told apart by their tag.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * The health-room visit list (health_acc) of the student-health module; the reply comes back as
 * "get_health_acc".
 */
public class AppListApi extends CommonWebApi {
    public AppListApi(UploadResultHandler context) {
        super(context);
    }

    /*/health_acc	 	select*/
    public void getAppList(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-stdhealth/service/oauth_data/health_acc/select";
        requestPostJson("get_health_acc", tk, strServer_url, params, callfn);
    }

}
