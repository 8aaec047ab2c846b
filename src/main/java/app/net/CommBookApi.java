/*
 * Two calls to the contact-book service: one reads the parents' signature list, the other inserts
 * a notice to parents who have not signed. Both pass the caller's tag, token, body and callback
 * name to requestPostJson unchanged.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Parents' signatures of the contact book (web-clm2). The caller names the reply's tag.
 */
public class CommBookApi extends CommonWebApi {
    public CommBookApi(UploadResultHandler context) {
        super(context);
    }

    /*家長簽名列表	/hmsign	 	select*/
    public void requestSignList(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-clm2/service/oauth_data/hmsign/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*通知未簽名家長	/hmsign_noti	 	insert*/
    public void requestNotiSign(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-clm2/service/oauth_data/hmsign_noti/insert";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }
}
