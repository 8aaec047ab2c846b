/*
 * Wraps the announcement-push (web-annpush) endpoints in two request styles. Reads under
 * rest/oauth_data take the params JSON, encode its text as URL-safe Base64 without line breaks,
 * append it after "?params=" and issue a GET, most passing an empty JSONObject as the params
 * argument; GET methods without callfn use requestGet, those with it use requestGetWithParams.
 * Select, insert, update and delete actions under service/oauth_data instead post the params
 * object through requestPostJson. loadOpnImpts and loadOpnLibs put a caller-supplied id as the
 * last path segment and go through requestJsonWithType with type 0.
 */
package app.net;

import android.util.Base64;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class AnnpushApi extends CommonWebApi {
    public AnnpushApi(UploadResultHandler context) {
        super(context);
    }

    /*公告明細，參數以 Base64 編碼放入網址*/
    public void loadEduAnnpushDetail(String tk, JSONObject params) {
        String strServer_url = "web-annpush/rest/oauth_data/detail/mylist?params=";
        // getBytes() uses the platform default charset, UTF-8 on Android. URL_SAFE swaps '+' and
        // '/' for '-' and '_', and NO_WRAP keeps the output on one line; '=' padding is still
        // emitted. Example: {"a":1} is 7 bytes, so it encodes to 12 characters ending in "==", and
        // an empty {} gives 4 characters ending in "=".
        String str64 = new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        String strGet_url = strServer_url + str64;
        // The data already travels in the query string, so an empty object is passed as the params
        // argument.
        JSONObject params2 = new JSONObject();
        requestGet("getEduAnnpush", tk, strGet_url, params2);
    }

    /*公告明細，參數以 Base64 編碼放入網址*/
    public void loadEduAnnpushDetail(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/rest/oauth_data/detail/mylist?params=";
        String str64 = new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        String strGet_url = strServer_url + str64;
        JSONObject params2 = new JSONObject();
        // Same URL as the overload above; the difference is the call to requestGetWithParams,
        // which also receives callfn.
        requestGetWithParams("getEduAnnpush", tk, strGet_url, params2, callfn);
    }

    /*getEduAnnpush*/
    public void loadEduAnnpush(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/edu_annpush/select";
        // The post counterpart of the detail read: params go unencoded through requestPostJson,
        // under the id "post_getEduAnnpush" rather than "getEduAnnpush".
        requestPostJson("post_getEduAnnpush", tk, strServer_url, params, callfn);
    }

    /*insertEduAnnpush*/
    public void insertEduAnnpush(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/edu_annpush/insert";
        requestPostJson("insertEduAnnpush", tk, strServer_url, params, callfn);
    }


    /*updateEduAnnpush*/
    public void updateEduAnnpush(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/edu_annpush/update";
        // Only this edu_annpush call takes strPostId, so the caller picks the id; the select and
        // insert use fixed ids.
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*getChannel*/
    public void loadChannel(String tk, JSONObject params) {
        String strServer_url = "web-annpush/rest/oauth_data/channel/mylist?params=";
        String str64 = new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        String strGet_url = strServer_url + str64;
        JSONObject params2 = new JSONObject();
        // Channel list: same encoding as the detail read, under the id "getchannel".
        requestGet("getchannel", tk, strGet_url, params2);
    }

    /*getChannel*/
    public void loadChannel(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/rest/oauth_data/channel/mylist?params=";
        String str64 = new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        String strGet_url = strServer_url + str64;
        JSONObject params2 = new JSONObject();
        requestGetWithParams("getchannel", tk, strGet_url, params2, callfn);
    }

    /*getGroup*/
    public void loadGroup(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/group/select";
        requestPostJson("getGroup", tk, strServer_url, params, callfn);
    }

    /*insertGroup*/
    public void insertGroup(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/group/insert";
        requestPostJson("insertGroup", tk, strServer_url, params, callfn);
    }

    public void deleteGroup(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/group/delete";
        // Delete uses the same post helper as select and insert; only the path's action segment
        // decides the operation.
        requestPostJson("deleteGroup", tk, strServer_url, params, callfn);
    }

    /*getIssue*/
    public void loadIssue(String tk, JSONObject params) {
        String strServer_url = "web-annpush/rest/oauth_data/issue/mylist?params=";
        String str64 = new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        String strGet_url = strServer_url + str64;
        // Unlike the channel and detail reads, the original params object is passed here as well
        // as being encoded into the URL.
        requestGet("getissue", tk, strGet_url, params);
    }

    /*getIssue*/
    public void loadIssue(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/rest/oauth_data/issue/mylist?params=";
        String str64 = new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        String strGet_url = strServer_url + str64;
        requestGetWithParams("getissue", tk, strGet_url, params, callfn);
    }

    /*getIssueLib*/
    public void loadIssueLib(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/issue/select";
        requestPostJson("getIssueLib", tk, strServer_url, params, callfn);
    }

    /*getOption*/
    public void loadOption(String tk, JSONObject params, String callfn) {
        // This path has no /mylist segment; the encoded params follow option?params= directly.
        String strServer_url = "web-annpush/rest/oauth_data/option?params=";
        String str64 = new String(Base64.encode(params.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        String strGet_url = strServer_url + str64;
        JSONObject params2 = new JSONObject();
        requestGetWithParams("getOption", tk, strGet_url, params2, callfn);
    }

    /*getSubscribe*/
    public void loadSubscribe(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/subscribe/select";
        requestPostJson("getSubscribe", tk, strServer_url, params, callfn);
    }

    /*insertSubscribe*/
    public void insertSubscribe(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/subscribe/insert";
        requestPostJson("insertSubscribe", tk, strServer_url, params, callfn);

    }


    /*updateSubscribe*/
    public void updateSubscribe(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/subscribe/update";
        requestPostJson("updateSubscribe", tk, strServer_url, params, callfn);

    }

    /*getManager*/
    public void loadManager(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/manager/select";
        requestPostJson("getManager", tk, strServer_url, params, callfn);
    }

    /*updateManager*/
    public void updateManager(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/manager/update";
        requestPostJson("updateManager", tk, strServer_url, params, callfn);
    }

    /*insertManager*/
    public void insertManager(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-annpush/service/oauth_data/manager/insert";
        requestPostJson("insertManager", tk, strServer_url, params, callfn);
    }

    public void loadOpnImpts(String tk, String strsc_sub_id, String callfn) {
        // strsc_sub_id is concatenated as-is onto the path, so it must already be a valid path
        // segment; a null id becomes the text "null".
        String strServer_url = "web-annpush/rest/oauth_data/sent_to_announce/get_impt/" + strsc_sub_id;
        JSONObject params2 = new JSONObject();
        // The type argument 0 is passed unchanged to requestJsonWithType together with an empty
        // params object; its meaning lies in that helper.
        requestJsonWithType("getOpnImpts", tk, strServer_url, params2, callfn, 0);
    }

    public void loadOpnLibs(String tk, String strsc_sub_id, String callfn) {
        String strServer_url = "web-annpush/rest/oauth_data/sent_to_announce/get_lib/" + strsc_sub_id;
        JSONObject params2 = new JSONObject();
        // Same request as loadOpnImpts but on get_lib and under the id "getOpnLibs".
        requestJsonWithType("getOpnLibs", tk, strServer_url, params2, callfn, 0);
    }


}
