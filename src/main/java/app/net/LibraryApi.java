/*
 * Wraps library endpoints: borrowing, overdue records and notices, and book search under
 * oauth_data/service/web-library, and photo, path and degree data under web-national_lib. Every
 * method posts params through requestPostJson with a callfn.
 */
package app.net;

import android.content.Context;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class LibraryApi extends CommonWebApi {

    Context context2;

    public LibraryApi(UploadResultHandler context) {
        super(context);
        // The cast requires the handler to also be an Android Context; any other
        // UploadResultHandler throws ClassCastException here.
        context2 = (Context) context;
    }

    //讀取借閱資料
    public void loadRecord(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-library/record/select";
        requestPostJson("getRecord", tk, strServer_url, params, callfn);
    }

    //讀取逾期資料
    public void loadOverdue(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-library/overdue/select";
        requestPostJson("getOverdue", tk, strServer_url, params, callfn);
    }

    //寄送通知
    public void sendNotification(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-library/overdue/insert";
        // A notice is sent by inserting on the overdue endpoint, under the id "notification".
        requestPostJson("notification", tk, strServer_url, params, callfn);
    }

    //讀取圖書館 l_photo
    public void loadLibPhoto(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-national_lib/service/oauth_data/l_photo/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    //搜尋圖書
    public void loadBookMemo(String tk, JSONObject params, String callfn) {
        String strServer_url = "oauth_data/service/web-library/book/select";
        requestPostJson("getBookMemo", tk, strServer_url, params, callfn);
    }

    //取得圖書館PATH，依 path 參數決定查詢或更新
    public void loadAppPath(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "";

        // optString gives "" when path is absent, which lacks "select" and so picks update. Any
        // value containing "select" anywhere picks select: "select" and "app_path/select" do,
        // "update" and a missing key do not.
        if(params.optString("path").contains("select")){
            strServer_url = "web-national_lib/service/oauth_data/app_path/select";
        }
        else {
            strServer_url = "web-national_lib/service/oauth_data/app_path/update";
        }

        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    //圖書館分級
    public void loadLibraryDegree(String tk, JSONObject params, String callfn) {
        String strServer_url = "web-national_lib/service/oauth_data/degree/select";
        requestPostJson("getLibraryDegree", tk, strServer_url, params, callfn);
    }

}
