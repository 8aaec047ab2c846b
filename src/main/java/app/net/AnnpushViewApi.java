package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Reports that a broadcast post was opened: an "annpush_viewann" record on the point log, the
 * same record/insert the other usage reports use.
 */
public class AnnpushViewApi extends CommonWebApi {
    public AnnpushViewApi(UploadResultHandler context) {
        super(context);
    }

    /*記錄公告已閱讀*/
    public void markViewed(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-edu-point/service/oauth_data/record/insert";
        requestPostJson("markViewed", tk, strServer_url, params, callfn);
    }
}
