/*
 * Wraps RFID attendance endpoints under web-absent_rfid/service/oauth_data, plus one contact
 * lookup under web-appmgt. Each method posts params through requestPostJson with a fixed id and
 * the caller's callfn.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class RfidAbsentApi extends CommonWebApi {
    public RfidAbsentApi(UploadResultHandler context) {
        super(context);
    }

    public void updateRfidAbsentComplementForApp(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent_rfid/service/oauth_data/rfid_absent_complement_for_app/update";
        // The for_app complement update is a separate endpoint from rfid_absent_complement, with
        // the id "rfid_absent_complement_for_app".
        requestPostJson("rfid_absent_complement_for_app", tk, strServer_url, params, callfn);
    }

    public void loadRfidAttend(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent_rfid/service/oauth_data/rfid_attend/select";
        // Uses rfid_attend with an underscore; AbsentApi.loadRfidAttend reaches rfidattend under
        // web-absent instead.
        requestPostJson("rfid_attend", tk, strServer_url, params, callfn);

    }

    /*/rfid_absent_complement	 	update*/
    public void updateRfidAbsentComplement(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent_rfid/service/oauth_data/rfid_absent_complement/update";
        requestPostJson("updateRfid_absent_complement", tk, strServer_url, params, callfn);
    }

    /*/rfid_attend_group	 	select*/
    public void loadRfidAttendGroup(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent_rfid/service/oauth_data/rfid_attend_group/select";
        // Group and student reads differ only in path and id; both are selects.
        requestPostJson("rfid_attend_group", tk, strServer_url, params, callfn);
    }

    /*/rfid_attend_student	 	select*/
    public void loadRfidAttendStudent(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent_rfid/service/oauth_data/rfid_attend_student/select";
        requestPostJson("rfid_attend_student", tk, strServer_url, params, callfn);
    }

    public void updateRfidAbsentMissing(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-absent_rfid/service/oauth_data/rfid_absent_missing/update";
        // Missing-record update, sent with the same helper as the selects; only the action segment
        // marks it as a write.
        requestPostJson("updateRfid_absent_missing", tk, strServer_url, params, callfn);
    }

    public void loadAppStdContact(String tk, JSONObject params, String callfn) {
        // The only path here outside web-absent_rfid: it reads appstdcontact through
        // oauth_data/service/web-appmgt.
        String strServer_url = "oauth_data/service/web-appmgt/appstdcontact/select";
        requestPostJson("getappstdcontact", tk, strServer_url, params, callfn);

    }
}
