/*
 * Keeps the energy-service paths as public constants, so other classes can post to the same
 * services. Four of the paths are wrapped in methods, each making one requestPostJson call with a
 * fixed tag. The classroom, building and group-control paths have no method in this class. Each
 * method passes the caller's JSON body and callback name on unchanged.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Campus energy management (web-ems) calls of the school dashboard. Each reply comes back to the
 * handler under the name the screen switches on: get_dashboard, getEschno, getEmsGroup and
 * getConditioner. ApiClient sends the air-conditioner screens to the same services.
 */
public class EmsApi extends CommonWebApi {
    /*用電儀表板	/dashboard	 	select*/
    public static final String DASHBOARD_PATH = "web-ems/service/oauth_data/dashboard/select";
    /*學校能源代號	/eschno	 	select*/
    public static final String ESCHNO_PATH = "web-ems/service/oauth_data/eschno/select";
    /*冷氣群組	/ems_group	 	select*/
    public static final String GROUP_PATH = "web-ems/service/oauth_data/ems_group/select";
    /*冷氣狀態	/conditioner	 	select*/
    public static final String CONDITIONER_PATH = "web-ems/service/oauth_data/conditioner/select";
    /*教室	/classroom	 	select*/
    public static final String CLASSROOM_PATH = "web-ems/service/oauth_data/classroom/select";
    /*棟別	/building	 	select*/
    public static final String BUILDING_PATH = "web-ems/service/oauth_data/building/select";
    /*群組控制	/control_by_group_uuids	 	update*/
    public static final String GROUP_CONTROL_PATH = "web-ems/service/oauth_data/control_by_group_uuids/update";

    public EmsApi(UploadResultHandler context) {
        super(context);
    }

    /**
     * A handler that switches on tags must expect "get_dashboard" with its underscore, unlike the
     * camel-case tags beside it.
     */
    public void getDashboard(String tk, JSONObject params, String callfn) {
        requestPostJson("get_dashboard", tk, DASHBOARD_PATH, params, callfn);
    }

    /**
     * Despite the method's name, the path and the tag are those of the school's energy code
     * (eschno). The reply is therefore matched as "getEschno".
     */
    public void getInfo(String tk, JSONObject params, String callfn) {
        requestPostJson("getEschno", tk, ESCHNO_PATH, params, callfn);
    }

    /**
     * The air-conditioner groups come back under "getEmsGroup". GROUP_PATH is public and shared,
     * so changing it also moves every other caller of that path.
     */
    public void getGroup(String tk, JSONObject params, String callfn) {
        requestPostJson("getEmsGroup", tk, GROUP_PATH, params, callfn);
    }

    /** The air-conditioners' power states; the reply is tagged "getConditioner". */
    public void getStatus(String tk, JSONObject params, String callfn) {
        requestPostJson("getConditioner", tk, CONDITIONER_PATH, params, callfn);
    }
}
