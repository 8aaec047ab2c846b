/*
 * Both methods post to the same counseling select path through requestPostJson. The caller chooses
 * the tag, and the body carries the query.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Student counseling work (web-counseling). One service answers every query; the "keyword" of
 * the body names the query (getPeoData, getCslCount). The caller names the reply's tag.
 */
public class CounselingApi extends CommonWebApi {
    public CounselingApi(UploadResultHandler context) {
        super(context);
    }

    /*輔導人員資料	/csl	 	select keyword getPeoData*/
    public void requestPeoData(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-counseling/service/oauth_data/csl/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*輔導案件數量	/csl	 	select keyword getCslCount*/
    public void requestCslCount(String strPostId, String tk, JSONObject params, String callfn) {
        // The path is the same as requestPeoData's, so only the body's keyword decides what is
        // returned. Calling either method with keyword getCslCount gets the case count.
        String strServer_url = "web-counseling/service/oauth_data/csl/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }
}
