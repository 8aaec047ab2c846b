/*
 * Posts one lesson's roll-call query through CommonWebApi.requestPostJson. The caller's body,
 * token and callback name are passed on unchanged.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * The roll-call record of one lesson, read for the home cards: the reply's first row carries
 * "abstime" once the lesson's roll call has been taken.
 */
public class AttendanceApi extends CommonWebApi {
    public AttendanceApi(UploadResultHandler context) {
        super(context);
    }

    /*某班某日某節次點名紀錄	/stabsentlsn	 	select*/
    public void sendRequest(String tk, JSONObject params, String callfn, String strPostId) {
        String strServer_url = "web-absent/service/oauth_data/stabsentlsn/select";
        // The tag is the caller's strPostId, not a fixed one, so each lesson's query can carry its
        // own tag and its reply can be matched to it.
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }
}
