/*
 * Resolves a person's photo to a URL and shows it in an ImageView, for students, teachers, the
 * logged-in user's own photo or the "solid" lookup. Each public show helper creates a loader whose
 * fetch method first checks a static map keyed by school number and id holding a uuid and
 * expire_time: a live non-blank uuid becomes a URL at once, a live empty uuid means "no photo",
 * and a miss or expired entry sends a getPersonalPhoto request through UploadBuilder. Both the
 * success and failure handlers answer the UrlCallback and then write the cache, failures storing
 * an empty uuid for fifty minutes so repeat lookups skip the network. The apply methods then load
 * the URL with Glide or show the default icon, leaving views of destroyed Activities alone.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import app.core.SchoolApp;
import app.core.Logger;

import model.UserInfo;

import app.util.DateUtil;
import app.util.RemoteAccessTokenCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.session.SessionManager;

import crypto.CipherHelper;

import tw.com.gartavan.app.scss12.schteaapp.R;

import app.callback.UploadBuilder;

/**
 * Instances carry no fields of their own; all caches are static, so the fresh AvatarLoader each
 * show helper creates still shares entries with every other call.
 */
public class AvatarLoader {

    /**
     * Values here and in the maps below are JSONObjects with "uuid" and "expire_time"; keys are
     * "<schno>_<id>", and for this map the school number is always the session user's.
     */
    private static Map<String, JSONObject> idnoCache = new HashMap<>();
    /**
     * Each kind of id has its own map, so a teacher and a student with the same number at the same
     * school do not collide.
     */
    private static Map<String, JSONObject> teaCache = new HashMap<>();
    private static Map<String, JSONObject> stdCache = new HashMap<>();
    private static Map<String, JSONObject> solidCache = new HashMap<>();

    /**
     * Receives a full photo URL, or null when there is no id, no photo or a failed request.
     */
    public interface UrlCallback {
        void onResult(String url);
    }

    /**
     * The branch is chosen by the session user's type: "std" looks up a student by the user
     * number, "par" looks up a student by the parent id, and any other type looks up a teacher by
     * the user number, always with a null school number so the session school is used. A blank
     * user number returns without touching the view; a non-numeric one makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static void loadPhotoForCurrentUser(ImageView target) {
        final UserInfo currentUserInfo = SessionManager.forContext(SchoolApp.getInstance().getContext()).current();
        final String userType = currentUserInfo.getUserType();
        final String seatNo = currentUserInfo.getUserNo();
        if( StringUtil.isBlank(seatNo) ) {
            return;
        }
        final Integer solid = Integer.valueOf(seatNo);
        switch (userType) {
            case "std":
                AvatarLoader.showStdPhoto(target, null, solid);
                break;
            case "par":
                // The user number is still parsed first, so a "par" user also needs a numeric user
                // number.
                AvatarLoader.showStdPhoto(target, null, Integer.valueOf(currentUserInfo.getParentId()));
                break;
            default:
                AvatarLoader.showTeaPhoto(target, null, solid);
                break;
        }
    }

    /**
     * A blank domain makes fetchSolidPhoto fall back to the app's target base URL and its auth
     * code.
     */
    public static void showSolidPhoto(ImageView target, String domain, String schno, Integer solid) {
        AvatarLoader loader = new AvatarLoader();
        loader.fetchSolidPhoto(domain, schno, solid, url -> applySolidPhoto(target, url));
    }

    /**
     * Passes a null domain, which resolves to the app's own base URL and token.
     */
    public static void showStdPhoto(ImageView target, String schno, Integer stdid) {
        showStdPhotoForDomain(target, null, schno, stdid);
    }

    public static void showStdPhotoForDomain(ImageView target, String domain, String schno, Integer stdid) {
        AvatarLoader loader = new AvatarLoader();
        loader.fetchStdPhotoForDomain(domain, schno, stdid, url -> applyStdPhoto(target, url));
    }

    /**
     * Passes a null domain, which resolves to the app's own base URL and token.
     */
    public static void showTeaPhoto(ImageView target, String schno, Integer teaid) {
        showTeaPhotoForDomain(target, null, schno, teaid);
    }

    public static void showTeaPhotoForDomain(ImageView target, String domain, String schno, Integer teaid) {
        AvatarLoader loader = new AvatarLoader();
        loader.fetchTeaPhotoForDomain(domain, schno, teaid, url -> applyTeaPhoto(target, url));
    }

    /**
     * The key is built from the session school number even for another idno, e.g. school "S01" and
     * idno "X9" give "S01_X9".
     */
    private void cacheIdno(String idno, String uuid, String expireTime) throws JSONException {
        String catchSchno = String.format("%s_%s",getCurrentUser().getSchno(), idno);
        JSONObject cache = new JSONObject();
        cache.put("uuid", uuid);
        cache.put("expire_time", expireTime);
        idnoCache.put(catchSchno, cache);
    }

    /**
     * A blank schno falls back to the session school exactly as getCachedSolid does, so writes and
     * reads meet on the same key, e.g. null schno, session "S01", solid 42 gives "S01_42".
     */
    private void cacheSolid(String schno, Integer solid, String uuid, String expireTime) throws JSONException {
        String actualSchno = StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno;
        String catchSchno = actualSchno + "_" + solid;
        JSONObject cache = new JSONObject();
        cache.put("uuid", uuid);
        cache.put("expire_time", expireTime);
        solidCache.put(catchSchno, cache);
    }

    /**
     * Same key rule as cacheSolid, applied to the student map.
     */
    private void cacheStd(String schno, Integer stdid, String uuid, String expireTime) throws JSONException {
        String actualSchno = StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno;
        String catchSchno = actualSchno + "_" + stdid;
        JSONObject cache = new JSONObject();
        cache.put("uuid", uuid);
        cache.put("expire_time", expireTime);
        stdCache.put(catchSchno, cache);
    }

    /**
     * Same key rule as cacheSolid, applied to the teacher map.
     */
    private void cacheTea(String schno, Integer teaid, String uuid, String expireTime) throws JSONException {
        String actualSchno = StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno;
        String catchSchno = actualSchno + "_" + teaid;
        JSONObject cache = new JSONObject();
        cache.put("uuid", uuid);
        cache.put("expire_time", expireTime);
        teaCache.put(catchSchno, cache);
    }

    /**
     * The destroyed check runs first so nothing is set on a view whose Activity is gone; a blank
     * URL shows icon_account_default directly, otherwise Glide shows that icon as the placeholder
     * while the URL loads.
     */
    private static void applySolidPhoto(ImageView target, String url) {
        if (isActivityDestroyed(target)) return;
        if (StringUtil.isBlank(url)) {
            target.setImageResource(R.drawable.icon_account_default);
        } else {
            Glide.with(target).load(url).placeholder(R.drawable.icon_account_default).into(target);
        }
    }

    /**
     * Same behaviour as applySolidPhoto, used for student photos.
     */
    private static void applyStdPhoto(ImageView target, String url) {
        if (isActivityDestroyed(target)) return;
        if (StringUtil.isBlank(url)) {
            target.setImageResource(R.drawable.icon_account_default);
        } else {
            Glide.with(target).load(url).placeholder(R.drawable.icon_account_default).into(target);
        }
    }

    /**
     * Same behaviour as applySolidPhoto, used for teacher photos.
     */
    private static void applyTeaPhoto(ImageView target, String url) {
        if (isActivityDestroyed(target)) return;
        if (StringUtil.isBlank(url)) {
            target.setImageResource(R.drawable.icon_account_default);
        } else {
            Glide.with(target).load(url).placeholder(R.drawable.icon_account_default).into(target);
        }
    }

    /**
     * Returns null for a miss or an expired entry, removing the expired one, and otherwise the
     * stored uuid, which may be "" to mean "known to have no photo". Expiry is a plain string
     * comparison, so a now value equal to expire_time already counts as expired, and ordering
     * holds only while expire_time uses the same layout as DateUtil.formatNow(12).
     */
    private String getCachedIdno(String idno) throws JSONException {
        String catchSchno = String.format("%s_%s",getCurrentUser().getSchno(), idno);
        Logger.debug("getIdnoCache", catchSchno);
        JSONObject cache = idnoCache.get(catchSchno);
        if( cache == null ) return null;
        String expireTime = cache.getString("expire_time");
        String nowTime = DateUtil.formatNow(12);
        if (nowTime.compareTo(expireTime) >= 0) {
            idnoCache.remove(catchSchno);
            return null;
        } else {
            return cache.getString("uuid");
        }
    }

    private String buildPhotoUrl(String domain, String uuid) {
        String urlBase;
        urlBase = domain;
        return urlBase + "web-root/open/file/d/" + uuid;
    }

    /**
     * Same expiry and return rules as getCachedIdno, with the blank-schno fallback used by
     * cacheSolid.
     */
    private String getCachedSolid(String schno, Integer solid) throws JSONException {
        String actualSchno = StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno;
        String catchSchno = actualSchno + "_" + solid;
        JSONObject cache = solidCache.get(catchSchno);
        if (cache == null) return null;
        String expireTime = cache.getString("expire_time");
        String nowTime = DateUtil.formatNow(12);
        if (nowTime.compareTo(expireTime) >= 0) {
            solidCache.remove(catchSchno);
            return null;
        } else {
            return cache.getString("uuid");
        }
    }

    /**
     * Same expiry and return rules as getCachedIdno, reading the student map.
     */
    private String getCachedStd(String schno, Integer stdid) throws JSONException {
        String actualSchno = StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno;
        String catchSchno = actualSchno + "_" + stdid;
        JSONObject cache = stdCache.get(catchSchno);
        if (cache == null) return null;
        String expireTime = cache.getString("expire_time");
        String nowTime = DateUtil.formatNow(12);
        if (nowTime.compareTo(expireTime) >= 0) {
            stdCache.remove(catchSchno);
            return null;
        } else {
            return cache.getString("uuid");
        }
    }

    /**
     * Same expiry and return rules as getCachedIdno, reading the teacher map.
     */
    private String getCachedTea(String schno, Integer teaid) throws JSONException {
        String actualSchno = StringUtil.isBlank(schno) ? getCurrentUser().getSchno() : schno;
        String catchSchno = actualSchno + "_" + teaid;
        JSONObject cache = teaCache.get(catchSchno);
        if (cache == null) return null;
        String expireTime = cache.getString("expire_time");
        String nowTime = DateUtil.formatNow(12);
        if (nowTime.compareTo(expireTime) >= 0) {
            teaCache.remove(catchSchno);
            return null;
        } else {
            return cache.getString("uuid");
        }
    }

    /**
     * Reads the session on every call, so keys follow whoever is logged in at that moment.
     */
    private UserInfo getCurrentUser() {
        return SessionManager.forContext(SchoolApp.getInstance().getContext()).current();
    }

    private static Boolean isActivityDestroyed(View target) {
        Context ctx = target.getContext();
        // Wrapped contexts are unwrapped until an Activity is found. A view with no Activity behind
        // it, such as one built on the application context, is not treated as destroyed.
        while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        if (ctx instanceof Activity) return ((Activity) ctx).isDestroyed();
        // Unwrapping stops at the first context that is not a ContextWrapper; only a null base
        // context counts as destroyed.
        return ctx == null;
    }

    /**
     * The failure reason is not read. The callback is answered before caching, so the caller hears
     * null even if caching throws; the empty uuid then stays live for fifty minutes from now,
     * during which fetchPersonalPhoto answers null without a request.
     */
    private void onIdnoFailure(UrlCallback callback, JSONObject reason) {
        try {
            String nextExpireTime = DateUtil.addMinutes(DateUtil.formatNow(12), 50);
            callback.onResult(null);
            cacheIdno(getCurrentUser().getIdno(), "", nextExpireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "uuid" or "expire_time" key makes getString throw before the callback runs, so the
     * callback is not called and nothing is cached. A blank uuid is answered as null but cached as
     * given.
     */
    private void onIdnoSuccess(UrlCallback callback, JSONArray resultAry, JSONObject result) {
        try {
            String uuid = result.getString("uuid");
            String expireTime = result.getString("expire_time");
            if (StringUtil.isBlank(uuid)) {
                callback.onResult(null);
            } else {
                callback.onResult(buildPhotoUrl(SchoolApp.getInstance().getTargetUrlBase(), uuid));
            }
            cacheIdno(getCurrentUser().getIdno(), uuid, expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as onIdnoFailure: null first, then an empty uuid cached under this schno and
     * solid for fifty minutes.
     */
    private void onSolidFailure(UrlCallback callback, String schno, Integer solid, JSONObject reason) {
        try {
            String nextExpireTime = DateUtil.addMinutes(DateUtil.formatNow(12), 50);
            callback.onResult(null);
            cacheSolid(schno, solid, "",nextExpireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * URLs are built on the base the request went to, so a photo from another domain points back
     * at that domain.
     */
    private void onSolidSuccess(UrlCallback callback, String actualUrlBase, String schno, Integer solid, JSONArray resultAry, JSONObject result) {
        try {
            String uuid = result.getString("uuid");
            String expireTime = result.getString("expire_time");
            if (StringUtil.isBlank(uuid)) {
                callback.onResult(null);
            } else {
                callback.onResult(buildPhotoUrl(actualUrlBase, uuid));
            }
            cacheSolid(schno, solid, uuid, expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as onIdnoFailure, writing the student map.
     */
    private void onStdFailure(UrlCallback callback, String schno, Integer stdid, JSONObject reason) {
        try {
            String nextExpireTime = DateUtil.addMinutes(DateUtil.formatNow(12), 50);
            callback.onResult(null);
            cacheStd(schno, stdid, "", nextExpireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as onSolidSuccess, writing the student map.
     */
    private void onStdSuccess(UrlCallback callback, String actualUrlBase, String schno, Integer stdid, JSONArray resultAry, JSONObject result) {
        try {
            String uuid = result.getString("uuid");
            String expireTime = result.getString("expire_time");
            if (StringUtil.isBlank(uuid)) {
                callback.onResult(null);
            } else {
                callback.onResult(buildPhotoUrl(actualUrlBase, uuid));
            }
            cacheStd(schno, stdid, uuid, expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as onIdnoFailure, writing the teacher map.
     */
    private void onTeaFailure(UrlCallback callback, String schno, Integer teaid, JSONObject reason) {
        try {
            String nextExpireTime = DateUtil.addMinutes(DateUtil.formatNow(12), 50);
            callback.onResult(null);
            cacheTea(schno, teaid, "", nextExpireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the session user's idno as the cache key, the app's target base URL and its auth code;
     * the request sends an empty parameter object. A JSONException during the cache read falls
     * through to the network request.
     */
    public void fetchPersonalPhoto(UrlCallback callback) {
        try {
            String uuid = this.getCachedIdno(SessionManager.forContext(SchoolApp.getInstance().getContext()).current().getIdno());
            // an empty cached uuid marks a user known to have no photo
            if ("".equals(uuid)) {
                callback.onResult(null);
                return;
            }
            // A null uuid (miss or expiry) skips both returns and reaches the request below.
            if (!StringUtil.isBlank(uuid)) {
                callback.onResult(buildPhotoUrl(SchoolApp.getInstance().getTargetUrlBase(), uuid));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Success arrives through the array callback and failure through the object callback; both
        // end with the callback answered and the cache written.
        new UploadBuilder()
                .setRetryCount(0)
                .setMode(1)
                .setApiGroup("web-app_program/service/oauth_data/personal_photo/select")
                .setApiName("getPersonalPhoto")
                .setPara(new JSONObject())
                .setAccessToken(SchoolApp.getInstance().getAuthCode())
                .setArrayCallback((resultAry, result) -> onIdnoSuccess(callback, resultAry, result))
                .setObjectCallback(reason -> onIdnoFailure(callback, reason))
                .execute();
    }

    /**
     * The token is looked up per resolved domain in RemoteAccessTokenCache, falling back to the
     * app's auth code when none is stored.
     */
    public void fetchSolidPhoto(String s_domain, String schno, Integer solid, UrlCallback callback) {

        String domain = s_domain;
        domain = StringUtil.isBlank(domain) ? SchoolApp.getInstance().getTargetUrlBase() : domain;
        String accsesToken = RemoteAccessTokenCache.getToken(domain);
        accsesToken = accsesToken == null ? SchoolApp.getInstance().getAuthCode() : accsesToken;

        String actualUrlBase = domain.startsWith("http") ? domain : "https://" + domain + "/";


        JSONObject para = new JSONObject();
        try {
            // A null id answers null at once with no cache read and no request.
            if (solid == null) {
                callback.onResult(null);
                return;
            }

            String uuid = this.getCachedSolid(schno, solid);
            if ("".equals(uuid)) {
                callback.onResult(null);
                return;
            }
            if (!StringUtil.isBlank(uuid)) {
                callback.onResult(buildPhotoUrl(actualUrlBase, uuid));
                return;
            }

            // The school number is filled in only after the cache check, because the cache helpers
            // resolve a blank schno on their own.
            if (StringUtil.isBlank(schno)) {
                schno = SessionManager.forContext(SchoolApp.getInstance().getContext()).current().getSchno();
            }

            JSONObject paraJson = new JSONObject();
            paraJson.put("schno", schno);
            paraJson.put("solid", solid);
            // Uses the caller's original domain, not the fallback, so "domain" is sent only when
            // one was given.
            if( !StringUtil.isBlank(s_domain) ) {
                paraJson.put("domain", s_domain);
            }
            Logger.debug("getPersonalPhoto", paraJson.toString());
            // The parameters go out as one string encrypted by CipherHelper under the key "param".
            para.put("param", CipherHelper.getInstance().encrypt(paraJson.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copies into locals that are never reassigned so the lambdas below can capture them,
        // since schno may have been reassigned above.
        String finalActualUrlBase = actualUrlBase;
        String finalSchno = schno;
        new UploadBuilder()
                .setRetryCount(0)
                .setMode(1)
                .setUrlBase(finalActualUrlBase)
                .setAccessToken(accsesToken)
                .setApiGroup("web-app_program/service/oauth_data/personal_photo/select")
                .setApiName("getPersonalPhoto")
                .setPara(para)
                .setArrayCallback((resultAry, result) -> onSolidSuccess(callback, finalActualUrlBase, finalSchno, solid, resultAry, result))
                .setObjectCallback(reason -> onSolidFailure(callback, finalSchno, solid, reason))
                .execute();
    }

    /**
     * Passes a null domain, which resolves to the app's own base URL and token.
     */
    public void fetchStdPhoto(String schno, Integer stdid, UrlCallback callback) {
        fetchStdPhotoForDomain(null, schno, stdid, callback);
    }

    /**
     * Follows fetchSolidPhoto step by step, sending "stdid" and reading and writing the student
     * map.
     */
    public void fetchStdPhotoForDomain(String schDomain, String schno, Integer stdid, UrlCallback callback) {

        String domain = schDomain;
        domain = StringUtil.isBlank(domain) ? SchoolApp.getInstance().getTargetUrlBase() : domain;
        String accsesToken = RemoteAccessTokenCache.getToken(domain);
        accsesToken = accsesToken == null ? SchoolApp.getInstance().getAuthCode() : accsesToken;

        String actualUrlBase = domain.startsWith("http") ? domain : "https://" + domain + "/";


        JSONObject para = new JSONObject();
        try {
            if (stdid == null) {
                callback.onResult(null);
                return;
            }

            String uuid = this.getCachedStd(schno, stdid);
            if ("".equals(uuid)) {
                callback.onResult(null);
                return;
            }
            if (!StringUtil.isBlank(uuid)) {
                callback.onResult(buildPhotoUrl(actualUrlBase, uuid));
                return;
            }

            if (StringUtil.isBlank(schno)) {
                schno = SessionManager.forContext(SchoolApp.getInstance().getContext()).current().getSchno();
            }

            JSONObject paraJson = new JSONObject();
            paraJson.put("schno", schno);
            paraJson.put("stdid", stdid);
            if( !StringUtil.isBlank(schDomain)) {
                paraJson.put("domain", schDomain);
            }
            Logger.debug("getPersonalPhoto", paraJson.toString());
            para.put("param", CipherHelper.getInstance().encrypt(paraJson.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String finalActualUrlBase = actualUrlBase;
        String finalSchno = schno;
        new UploadBuilder()
                .setRetryCount(0)
                .setMode(1)
                .setUrlBase(finalActualUrlBase)
                .setAccessToken(accsesToken)
                .setApiGroup("web-app_program/service/oauth_data/personal_photo/select")
                .setApiName("getPersonalPhoto")
                .setPara(para)
                .setArrayCallback((resultAry, result) -> onStdSuccess(callback, finalActualUrlBase, finalSchno, stdid, resultAry, result))
                .setObjectCallback(reason -> onStdFailure(callback, finalSchno, stdid, reason))
                .execute();
    }

    /**
     * Follows fetchSolidPhoto step by step, sending "teaid" and reading and writing the teacher
     * map.
     */
    public void fetchTeaPhotoForDomain(String schDomain, String schno, Integer teaid, UrlCallback callback) {

        String domain = schDomain;
        domain = StringUtil.isBlank(domain) ? SchoolApp.getInstance().getTargetUrlBase() : domain;
        String accsesToken = RemoteAccessTokenCache.getToken(domain);
        accsesToken = accsesToken == null ? SchoolApp.getInstance().getAuthCode() : accsesToken;

        String actualUrlBase = domain.startsWith("http") ? domain : "https://" + domain + "/";


        JSONObject para = new JSONObject();
        try {
            if (teaid == null) {
                callback.onResult(null);
                return;
            }

            String uuid = this.getCachedTea(schno, teaid);
            if ("".equals(uuid)) {
                callback.onResult(null);
                return;
            }
            if (!StringUtil.isBlank(uuid)) {
                callback.onResult(buildPhotoUrl(actualUrlBase, uuid));
                return;
            }

            if (StringUtil.isBlank(schno)) {
                schno = SessionManager.forContext(SchoolApp.getInstance().getContext()).current().getSchno();
            }

            JSONObject paraJson = new JSONObject();
            paraJson.put("schno", schno);
            paraJson.put("teaid", teaid);
            if( !StringUtil.isBlank(schDomain)) {
                paraJson.put("domain", schDomain);
            }
            Logger.debug("getPersonalPhoto", paraJson.toString());
            para.put("param", CipherHelper.getInstance().encrypt(paraJson.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String finalActualUrlBase = actualUrlBase;
        String finalSchno = schno;
        new UploadBuilder()
                .setRetryCount(0)
                .setMode(1)
                .setUrlBase(finalActualUrlBase)
                .setAccessToken(accsesToken)
                .setApiGroup("web-app_program/service/oauth_data/personal_photo/select")
                .setApiName("getPersonalPhoto")
                .setPara(para)
                .setArrayCallback((resultAry, result) -> onTeaSuccess(callback, finalActualUrlBase, finalSchno, teaid, resultAry, result))
                .setObjectCallback(reason -> onTeaFailure(callback, finalSchno, teaid, reason))
                .execute();
    }

    /**
     * Same as onSolidSuccess, writing the teacher map.
     */
    private void onTeaSuccess(UrlCallback callback, String actualUrlBase, String schno, Integer teaid, JSONArray resultAry, JSONObject result) {
        try {
            String uuid = result.getString("uuid");
            String expireTime = result.getString("expire_time");
            if (StringUtil.isBlank(uuid)) {
                callback.onResult(null);
            } else {
                callback.onResult(buildPhotoUrl(actualUrlBase, uuid));
            }
            cacheTea(schno, teaid, uuid, expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
