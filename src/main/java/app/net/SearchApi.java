/*
 * Wraps school-search endpoints. Methods on web-schsearch/rest/service paths (getPortalLib,
 * getSightList, updateReport) and loadSearchPage post through requestPostJsonDefault; the favorite
 * and schsearch select and update calls post through requestPostJson with the caller's callfn.
 * Every method takes its request id from the caller.
 */
package app.net;

import app.callback.CommonWebApi;
import app.callback.UploadResultHandler;

import org.json.JSONObject;

public class SearchApi extends CommonWebApi {
    public SearchApi(UploadResultHandler context) {
        super(context);
    }

    public void loadPortalLib(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-schsearch/rest/service/getPortalLib";
        requestPostJsonDefault(strPostId, tk, strServer_url, params);
    }

    /*/favorite	 	select*/
    public void loadFavorite(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-schsearch/service/oauth_data/favorite/select";
        // Favorite list read; updateFavorite writes the same table with the update action.
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    public void loadSchSearch(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-schsearch/service/oauth_data/schsearch/select";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*/schsearch	 	update*/
    public void updateSchSearch(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-schsearch/service/oauth_data/schsearch/update";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }

    /*/favorite	 	update*/
    public void updateFavorite(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-schsearch/service/oauth_data/favorite/update";
        requestPostJson(strPostId, tk, strServer_url, params, callfn);
    }


    public void loadSightList(String strPostId, String tk, JSONObject params, String callfn) {
        String strServer_url = "web-schsearch/rest/service/getSightList";
        requestPostJsonDefault(strPostId, tk, strServer_url, params);
    }

    /*getSearchPage*/
    public void loadSearchPage(String strPostId, String tk, String strServer_url, JSONObject params) {
        // The caller supplies the whole relative path, so any endpoint can be reached with the
        // default helper; the path is passed unchanged.
        requestPostJsonDefault(strPostId, tk, strServer_url, params);
    }


    public void updateReport(String strPostId, String tk, JSONObject params, String callfn) {
        // updateReport is a rest/service action, so it goes through the default helper even though
        // it writes.
        String strServer_url = "web-schsearch/rest/service/updateReport";
        requestPostJsonDefault(strPostId, tk, strServer_url, params);
    }
}
