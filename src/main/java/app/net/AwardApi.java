/*
 * Wraps the award-and-discipline (web-awrd) endpoints under oauth_data/service: each method posts
 * the params object to one fixed path through requestPostJson with a fixed request id and the
 * caller's callfn.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class AwardApi extends CommonWebApi {
    public AwardApi(UploadResultHandler context) {
        super(context);
    }

    /*/awrdappunit	 	select*/
    public void loadAwrdAppUnit(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-awrd/awrdappunit/select";
        // loadAwrdAppUnitAlt posts to this same path; only the id differs ("awrdappunit_select2"),
        // so the id is the one thing that separates the two calls.
        requestPostJson("awrdappunit_select", tk, strServer_url, params, callfn);
    }

    /*/awrdappunit/select*/
    public void loadAwrdAppUnitAlt(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-awrd/awrdappunit/select";
        requestPostJson("awrdappunit_select2", tk, strServer_url, params, callfn);
    }

    /*/awrdappunit	 	insert*/
    public void insertAwrdAppUnit(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-awrd/awrdappunit/insert";
        // Insert and update on awrdappunit mirror the select: same table, with the action taken
        // from the path's last segment.
        requestPostJson("awrdappunit_insert", tk, strServer_url, params, callfn);
    }

    /*/awrdappunit	 	update*/
    public void updateAwrdAppUnit(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-awrd/awrdappunit/update";
        requestPostJson("awrdappunit_update", tk, strServer_url, params, callfn);
    }

    /*獎懲資料庫	/awrd_lib	 	select*/
    public void loadAwrdLib(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-awrd/awrd_lib/select";
        requestPostJson("awrd_lib", tk, strServer_url, params, callfn);
    }

    /*獎懲原因	/awrd_resn	 	select*/
    public void loadAwrdResn(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-awrd/awrd_resn/select";
        requestPostJson("awrd_resn", tk, strServer_url, params, callfn);
    }

    /*/awrd_wholestd	 	select*/
    public void loadAwrdAllData(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-awrd/awrd_wholestd/select";
        // The method name says all data while the path is awrd_wholestd; the id "awrd_all_data"
        // follows the method name.
        requestPostJson("awrd_all_data", tk, strServer_url, params, callfn);
    }

}
