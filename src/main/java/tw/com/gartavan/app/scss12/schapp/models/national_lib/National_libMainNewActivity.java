/*
 * Fills a row list titled 圖書借閱. A class borrowing row is added only when the user has a class, and
 * the SR row is always added. Two library requests then append one row per item. Both answers
 * arrive through onSuccess, told apart by the tag passed as loadAppPath's first argument, so the
 * hot-book and fair rows appear in whatever order the server answers. Failures go to the shared
 * ApiResultHandler.
 */
package tw.com.gartavan.app.scss12.schapp.models.national_lib;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.UploadResultHandler;
import app.core.ApiResultHandler;
import app.core.SchoolApp;
import app.net.LibraryApi;
import app.session.SessionManager;
import base.ModuleRowsActivity;
import model.UserInfo;
import tw.com.gartavan.app.scss12.schapp.models.library.LibFairDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibHotActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibSrActivity;
import tw.com.gartavan.app.scss12.schapp.models.library.LibStdListActivity;

/**
 * The national library module's main screen: the teacher's class's borrowing, the SR levels, the
 * school's hot books and the book fairs, each row opening its screen.
 */
public class National_libMainNewActivity extends ModuleRowsActivity implements UploadResultHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showRows("圖書借閱");
        UserInfo user = SessionManager.getInstance(this).getUserInfo();
        // An empty class number means the user has no class of their own, so the class borrowing
        // row is left out.
        if (!user.getClsNo().isEmpty()) {
            addRow("班級借閱", new Intent(this, LibStdListActivity.class).putExtra("classid", user.getClsNo()));
        }
        addRow("SR分級書目", new Intent(this, LibSrActivity.class));
        try {
            SchoolApp app = SchoolApp.getInstance();
            // The school's hot books, as LibHotActivity asks for them (no type: the whole school).
            new LibraryApi(this).loadAppPath("getHotestBook", app.getTargetUrlBase(), new JSONObject()
                    .put("path", "web-cms_portal/service/oauth_data/l_book/select").put("method", "getHotestBook")
                    .put("schno", user.getSchoolNo()).put("s_row", 1).put("e_row", 10), app.getAuthCode());
            // The book fairs of the user's school; onSuccess treats every answer not tagged
            // getHotestBook as fairs.
            new LibraryApi(this).loadAppPath("getBookFairs", app.getTargetUrlBase(), new JSONObject()
                    .put("path", "web-national_lib/service/oauth_data/l_box_data/select").put("method", "getBookFairs")
                    .put("schno", user.getSchoolNo()), app.getAuthCode());
        } catch (JSONException e) {
            // Both requests sit in one try, so a JSON error while building the first one skips the
            // second as well.
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(JSONArray rows, String from, JSONObject result) {
        // Each answer row becomes one list row. A hot book opens LibHotActivity with its ISBN and
        // the year "all". Any other row is a fair and passes the whole row as JSON text. An empty
        // array adds nothing.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if ("getHotestBook".equals(from)) {
                addRow("熱門：" + row.optString("name_book"), new Intent(this, LibHotActivity.class)
                        .putExtra("no_isbn", row.optString("no_isbn")).putExtra("hot_year", "all"));
            } else {
                addRow("書展：" + row.optString("box_name"), new Intent(this, LibFairDetailActivity.class)
                        .putExtra("object", row.toString()));
            }
        }
    }

    @Override
    public void onFailure(JSONObject item, String failFrom) {
        new ApiResultHandler(this).handleError(item);
    }
}
