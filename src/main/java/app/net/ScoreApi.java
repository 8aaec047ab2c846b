/*
 * Posts score-management selects (online paper records and statistics) under web-scoremgt through
 * requestPostJson, with the request id and callfn both chosen by the caller.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class ScoreApi extends CommonWebApi {
    public ScoreApi(UploadResultHandler context) {
        super(context);
    }
    /*課程清單/我的評量紀錄	/onlinepaper	 	select*/
    public void loadOnlinePaper(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-scoremgt/service/oauth_data/onlinepaper/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*/statistic	 	select*/
    public void loadStatistic(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-scoremgt/service/oauth_data/statistic/select";
        // Same shape as loadOnlinePaper; only the statistic path differs.
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

}
