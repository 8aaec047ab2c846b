/*
 * Two calls on one statistics service. loadGroups reads the group list under a fixed tag.
 * loadBigdata reads one group's rows under a tag built from the group name, so the replies of
 * several groups in flight stay apart.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * The school statistics of the homepage's "統計" tab: its groups (tag getBigdataGroup), then the
 * rows of each group (tag getBigdata_<group>).
 */
public class BigdataApi extends CommonWebApi {
    public BigdataApi(UploadResultHandler context) {
        super(context);
    }

    /*統計群組	/bigdata_group	 	select*/
    public void loadGroups(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-bigdata/service/oauth_data/bigdata_group/select";
        requestPostJson("getBigdataGroup", tk, strServer_url, params, callfn);
    }

    /*群組統計資料	/bigdata	 	select*/
    public void loadBigdata(String group, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-bigdata/service/oauth_data/bigdata/select";
        // The group only shapes the tag; for group "A" the tag is "getBigdata_A". The body must
        // name the group itself.
        requestPostJson("getBigdata_" + group, tk, strServer_url, params, callfn);
    }
}
