/*
 * Posts the service-learning hours select under oauth_data/service/lsh through requestPostJson,
 * with the request id and callfn both supplied by the caller.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class ServiceLearnApi extends CommonWebApi {
    public ServiceLearnApi(UploadResultHandler context) {
        super(context);
    }

    /*服務學習時數	/service_learn	 	select*/
    public void loadServiceLearn(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/lsh/service_learn/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

}
