/*
 * Posts the timetable query to the lesson-management service with one requestPostJson call. The
 * body and callback name are the caller's, and the tag is fixed.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

/**
 * Timetable (lesson) requests of the lesson-management service; the reply is tagged "newLsnadm".
 */
public class LessonApi extends CommonWebApi {
    public LessonApi(UploadResultHandler context) {
        super(context);
    }

    /*課表	/lsnadm	 	select*/
    public void loadLessons(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-lsnmgt/service/oauth_data/lsnadm/select";
        requestPostJson("newLsnadm", tk, strServer_url, params, callfn);
    }
}
