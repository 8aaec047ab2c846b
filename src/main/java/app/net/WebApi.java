/*
 * Posts repair requests through requestPostJson with fixed tags. The insert sends a new request,
 * and the type list is read from a select path of the same module.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Repair (maintenance) requests; the replies are tagged "addMaintain" and "getMaintainTypes".
 */
public class WebApi extends CommonWebApi {
    public WebApi(UploadResultHandler context) {
        super(context);
    }

    /*新增報修	/maintain	 	insert*/
    public void addMaintain(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-maintain/service/oauth_data/maintain/insert";
        requestPostJson("addMaintain", tk, strServer_url, params, callfn);
    }

    /* 報修類別: no path for it is in the tree; this one follows the module's select paths. */
    public void getMaintainTypes(String tk, JSONObject params, String callfn) {
        // Uses the same web-maintain service prefix as addMaintain, so moving that service means
        // changing both paths.
        requestPostJson("getMaintainTypes", tk, "web-maintain/service/oauth_data/lib/select", params, callfn);
    }
}
