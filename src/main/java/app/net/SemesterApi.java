/*
 * Reads semester student detail from two paths that differ only in prefix order:
 * oauth_data/service/web-rew_pun versus web-rew_pun/service/oauth_data.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class SemesterApi extends CommonWebApi {
    public SemesterApi(UploadResultHandler context) {
        super(context);
    }

    public void loadSemesterStdDetail(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-rew_pun/semester_std_detail/select";
        requestPostJson("getSemesterStdDetail", tk, strServer_url, params, callfn);
    }

    public void loadSemesterStdDetailWeb(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-rew_pun/service/oauth_data/semester_std_detail/select";
        // Sends the same id "getSemesterStdDetail" as loadSemesterStdDetail, so the id alone does
        // not say which path was used.
        requestPostJson("getSemesterStdDetail", tk, strServer_url, params, callfn);
    }

}
