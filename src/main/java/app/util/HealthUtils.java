/*
 * Turns a health-room record, a JSONObject read with opt calls, into display text, and looks up
 * the module's permissions and titles in the PreferenceHelper program table. The text builders
 * depend only on their arguments, except getReplyUserText, which finds the replier through
 * ConfigCache, and loadPhoto, which hands a URL to Glide. The four position-name fields are shared
 * mutable static state, so a screen that reads them needs them filled before it draws. The title
 * and tip methods are instance methods reached through the lazily created singleton.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import app.core.SchoolApp;
import data.ConfigCache;
import data.PreferenceHelper;
import model.AccountInfo;
import model.ProgramItem;
import tw.com.gartavan.app.scss12.schteaapp.R;

/**
 * Shared helpers of the student-health screens: the module's permissions and titles, the texts
 * built from a health-room record (health_acc row) and the local health tips.
 * <p>
 * A record marks its choices as flag strings: a '1' at position i picks entry i of the matching
 * name list (hsymptom: internal symptoms, asymptom: wounds, bodyparts: body parts, msymptom:
 * handling).
 */
public class HealthUtils {
    /**
     * Created on the first getInstance call; the class has no instance fields, so the singleton
     * only gives access to the instance methods.
     */
    private static HealthUtils instance;

    /**
     * The position names shown on the notice rows of a record. The first two rows the server
     * gives for getNotiPosname fill them: first (tl) the section chief, second (dir) the director.
     * The health screens fill and read firstPosName/secondPosName; the old module tlPosName and
     * dirPosName.
     */
    public static String firstPosName = "";
    public static String secondPosName = "";
    public static String tlPosName = "";
    public static String dirPosName = "";

    /** The background colours of the class cards, one per grade; the list repeats. */
    public static final String[] cardColors = {
            "#4cb6a4", "#5399eb", "#f08c4b", "#9b7fd1", "#e86f7f", "#7fb24c"};

    /** The handling choices of msymptom; position 3 (休息觀察) carries the rest time "mins". */
    private static final String[] handleNames = {"傷科處理", "冰敷", "熱敷", "休息觀察", "通知家長", "家長帶回",
            "校方送醫", "衛生教育", "處理其他"};

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public static synchronized HealthUtils getInstance() {
        if (instance == null) {
            instance = new HealthUtils();
        }
        return instance;
    }

    /** The class id sent to the screen (its "classid" extra), or "" when none was sent. */
    public static String getSendClassId(Context context) {
        // A Context that is not an Activity, such as the application context, has no launching
        // intent, so it yields "".
        if (context instanceof Activity) {
            String classId = ((Activity) context).getIntent().getStringExtra("classid");
            return classId == null ? "" : classId;
        }
        return "";
    }

    /**
     * The permission the signed-in role holds on a program ("stdhealth", "web-health"): 0 none up
     * to 4 full; a program that is not kept counts as 0. The program table holds the programs of
     * the signed-in role only, a parent's as well as a teacher's, so the level is read from it in
     * either case.
     */
    public static int getAuthLevel(Context context, String progNameEn, boolean isParent) {
        ProgramItem item = PreferenceHelper.getInstance(context).getProgram(progNameEn);
        if (item == null) return 0;
        // A permission that is not a whole number, such as "" or "4a", also gives 0 through the
        // catch below.
        try {
            return Integer.parseInt(item.getPermission());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the role holds the health module (web-health) with any permission. */
    public static boolean isHealthModuleEnabled(Context context) {
        // Unlike getAuthLevel, this does not parse: any permission other than exactly "0",
        // including "" or a non-number, counts as enabled.
        ProgramItem item = PreferenceHelper.getInstance(context).getProgram("web-health");
        return item != null && !"0".equals(item.getPermission());
    }

    /**
     * The kind of a visit after the student's name: 內科 when an internal symptom is set, 外科 when
     * a wound is set, both joined when both are; "" when neither is.
     */
    public static String getSymptomTitle(String hsymptom, String asymptom) {
        // A '1' anywhere in a flag string counts, so hsymptom "0010" with asymptom "000" gives 內科;
        // a null or all-'0' string counts as unset.
        boolean inner = hsymptom != null && hsymptom.contains("1");
        boolean outer = asymptom != null && asymptom.contains("1");
        if (inner && outer) return "內科、外科";
        if (inner) return "內科";
        if (outer) return "外科";
        return "";
    }

    /**
     * The handling of a record (msymptom) as text, "冰敷、休息觀察30分鐘"; the rest time "mins" follows
     * 休息觀察: 90 is 1小時30分鐘, 120 is 2小時. "" when nothing is set.
     */
    public static String getMsymptomText(Context context, JSONObject item) {
        // A missing key gives "" from optString, so the loop never runs and the result is "". A
        // missing or unparsable mins gives 0.
        String msymptom = item.optString("msymptom");
        int mins = item.optInt("mins");
        String handle = "";
        // The loop stops at the shorter of the flag string and the name list, so a short flag
        // string leaves the later choices unset.
        for (int i = 0; i < msymptom.length() && i < handleNames.length; i++) {
            if (msymptom.charAt(i) == '1') {
                // Each picked name is prefixed with 、. With msymptom "0101" and mins 30 this
                // builds "、冰敷、休息觀察30分鐘", and the return cuts off the first 、.
                handle = handle.concat(String.format("、%s", handleNames[i]));
                if (i == 3) {
                    // Exactly 60 gives 1小時 because the remainder is 0. Below 60 only minutes show,
                    // so 45 gives 45分鐘 and a missing mins gives 0分鐘.
                    if (mins >= 60) {
                        int min = mins % 60;
                        if (min == 0) {
                            handle = handle.concat(String.format("%s小時", mins / 60));
                        } else {
                            handle = handle.concat(String.format("%s小時%s分鐘", mins / 60, min));
                        }
                    } else {
                        handle = handle.concat(mins + "分鐘");
                    }
                }
            }
        }
        return handle.isEmpty() ? "" : handle.substring(1);
    }

    /**
     * The measured body state of a record: its temperature (heat) as "體溫37.5度"; "" when none was
     * measured (blank, or a value that truncates to 0).
     */
    public static String getBodyStateText(JSONObject item) {
        String heat = item.optString("heat");
        // A missing key counts as blank, because optString returns "" for it.
        if (StringUtil.isBlank(heat)) return "";
        try {
            // The parsed value is truncated, so "0.4" counts as not measured and an unparsable
            // value gives "". The raw string is what gets shown, so "37.50" stays 37.50.
            if ((int) Float.parseFloat(heat) == 0) return "";
        } catch (NumberFormatException e) {
            return "";
        }
        return String.format("體溫%s度", heat);
    }

    /**
     * Who answered a record and when: "王老師 2024/05/01 10:20 回覆"; the name is left out when the
     * staff member is not kept, and "" is given when nobody has answered.
     */
    public static String getReplyUserText(Context context, String replyIdno, String replyTime) {
        // Without a replier id nothing is shown, even when a reply time exists.
        if (StringUtil.isBlank(replyIdno)) return "";
        AccountInfo account = ConfigCache.getInstance(context).findByIdno(replyIdno);
        // The time is formatted before the account check, so both result shapes use the same time
        // text.
        String time = DateUtil.formatDate(replyTime, true, "8");
        if (account == null || StringUtil.isBlank(account.getName())) {
            return String.format("%s 回覆", time);
        }
        return String.format("%s %s 回覆", account.getName(), time);
    }

    /** Shows a record photo (a path on the school's server, or a full URL) in the photo view. */
    public static void loadPhoto(Context context, View photoView, String fileName) {
        ImageView imageView = photoView.findViewById(R.id.img_photo);
        // Anything starting with "http", https included, is used as is. Otherwise the name is
        // appended to the server base with no separator added, so any slash must come from the
        // base or the name.
        String url = fileName.startsWith("http") ? fileName
                : SchoolApp.getInstance().getTargetUrlBase().concat(fileName);
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * The title of a health screen: the name the school gives the program, stdhealth (the health
     * room) when stdHealth is true, else web-health (the health module); the app's own name for
     * it when the program is not kept.
     */
    public String getModuleTitle(Context context, boolean stdHealth) {
        String progNameEn = stdHealth ? "stdhealth" : "web-health";
        ProgramItem item = PreferenceHelper.getInstance(context).getProgram(progNameEn);
        // A kept program whose name is blank falls back to the string resource, the same as a
        // missing program.
        if (item == null || StringUtil.isBlank(item.getName())) {
            return context.getString(stdHealth ? R.string.stdhealth_title : R.string.webhealth_title);
        }
        return item.getName();
    }

    /**
     * Gives the same result as getModuleTitle for the same arguments.
     */
    public String getTitle(Context context, boolean stdHealth) {
        return getModuleTitle(context, stdHealth);
    }

    /**
     * The health tips of one topic ("sight", "tooth", "health"), each {id, question, answer}; an
     * unknown topic has none.
     */
    public List<JSONObject> getQaList(String topic) {
        String[][] qa;
        // A switch on a String throws NullPointerException when topic is null.
        switch (topic) {
            case "sight":
                qa = new String[][]{
                        {"看書或使用3C產品多久要休息？", "每用眼30分鐘，休息10分鐘，看看遠方讓眼睛放鬆。"},
                        {"戶外活動對視力有什麼幫助？", "每天到戶外活動2小時以上，可以減緩近視發生。"},
                        {"多久要檢查一次視力？", "每半年檢查一次視力，發現視力不良要到眼科就醫。"}};
                break;
            case "tooth":
                qa = new String[][]{
                        {"什麼時候要刷牙？", "早晚及飯後都要刷牙，睡前刷牙最重要。"},
                        {"要用什麼牙膏？", "使用含氟1000ppm以上的牙膏，並使用牙線清潔牙縫。"},
                        {"多久要看一次牙醫？", "每半年接受一次口腔檢查與塗氟。"}};
                break;
            case "health":
                qa = new String[][]{
                        {"每天要運動多久？", "每天累積運動60分鐘，每週至少3天做較激烈的運動。"},
                        {"怎麼吃才健康？", "三餐定時定量，多吃蔬菜水果，少喝含糖飲料。"},
                        {"每天要睡多久？", "學童每天應睡足9小時，早睡早起精神好。"}};
                break;
            default:
                // The empty array makes the loop below run zero times, so an unknown topic gives
                // an empty list, not null.
                qa = new String[0][];
                break;
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < qa.length; i++) {
            try {
                JSONObject item = new JSONObject();
                // Ids are 1-based positions within the topic, so every topic's ids start again at
                // 1.
                item.put("id", i + 1);
                item.put("question", qa[i][0]);
                item.put("answer", qa[i][1]);
                list.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
